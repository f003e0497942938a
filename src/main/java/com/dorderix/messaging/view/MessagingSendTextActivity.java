/*
 * Drives the compose or reply screen for a plain text message, including saving, updating or
 * deleting drafts. onCreate reads the queue command, the optional reply and draft ids, and the
 * default option flags from the messaging settings; a loaded draft's own flags replace those
 * defaults, and init then wires the views. The option flags and priority are shared state: the
 * options screen's result overwrites them, createNewMessage copies them into a new message, and
 * isMessageOptionSettingChanged compares them with the draft. Leaving by back, cancel or the title
 * bar's home button always passes through startEditExitDraftDialog, which either exits at once or
 * shows a save or delete dialog built in onCreateDialog.
 */
package com.dorderix.messaging.view;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorderix.container.Logger;
import com.dorderix.messaging.BaseMessage;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.MessagingManager;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageBox;
import com.dorderix.messaging.contract.MessagePriority;
import com.dorderix.messaging.contract.MessageSendStatus;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.messaging.contract.QueueCommand;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.service.task.NetTask;

/**
 * The message text send screen.
 */
public class MessagingSendTextActivity extends TitleBarActivity
{
	/**
	 * Becomes the LengthFilter cap on the body editor, so typing or pasting beyond 2000 characters
	 * is cut off.
	 */
	private static final int TEXT_MESSAGE_MAX_CHARACTER_LENGTH     = 2000;
	
	/**
	 * Ties the options screen's result to onActivityResult; other request codes are ignored there.
	 */
	private static final int REQUEST_CODE_MESSAGING_NEW_MESSAGE    = 2;
	
	/**
	 * 從新增/編輯訊息狀態頁面要關閉所有頁面 & 跳轉到Home Screen時的Dialog
	 */
	public static final int DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_DELETE_DRAFT = 268439824;
	
	/**
	 * 從新增/編輯訊息狀態頁面要關閉所有頁面 & 跳轉到Home Screen時的Dialog
	 */
	public static final int DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT = 268439809;
	
	/**
	 * 從新增/編輯訊息狀態頁面要關閉此頁面時的Dialog
	 */
	public static final int DIALOG_CLICK_BACK_BUTTON_TO_DELETE_DRAFT = 268439808;
	
	/**
	 * 從新增/編輯訊息狀態頁面要關閉此頁面時的Dialog
	 */
	public static final int DIALOG_CLICK_BACK_BUTTON_TO_SAVE_DRAFT = 268439569;
	
	//Option menu Constant
	public static final int MESSAGING_SEND_SCREEN_MENU_MESSAGE_OPTIONS_ITEM_ID = 101000101;
	/**
	 * Menu order position passed to menu.add, which sets where the options item sits among other
	 * menu items.
	 */
	public final static int MESSAGING_SEND_SCREEN_MENU_MESSAGE_OPTIONS_ITEM_ORDER = 4;
	
	private MessagingApplication mMessagingApplication;
	/**
	 * Null for a fresh compose until a draft is saved or a send builds a new message; non-null
	 * means a draft exists in the database, which the delete-draft dialog relies on.
	 */
	private IMessage             mSendingMessage;
	private boolean              mNeedAckReceived;
	private boolean              mNeedAckRead;
	private boolean              mNeedReply;
	/**
	 * Set only from the options screen's result; while false, createNewMessage leaves priority
	 * untouched on the new message.
	 */
	private boolean              isUsingCustomMessageRule = false;
	private String               mReplyMessageId;
	/**
	 * Non-empty only when the screen was opened on a saved draft; on send, that database row is
	 * deleted before the new message is stored.
	 */
	private String               mDraftMessageId;
	private EditText             mMessageBodyView;
	private LinearLayout         mMessageReceivedBodyView;
	private TextView             mMessageReceivedTime;
	private TextView             mMessageReceivedPriority;
	private TextView             mMessageReceivedBody;
	private Button               mSendBtn;
	private Button               mCancelBtn;
	private MessagingSaveDraftDialog mSaveDraftMessageDialog;
	
	public static final String QUEUE_COMMAND_KEY = "com.dorderix.messaging.view.queue.command";
	/**
	 * Chooses the title in onCreate, whether the replied-to message is shown in init, and the
	 * branch in createNewMessage; a missing extra reads as 0.
	 */
	private int                mQueueCommand;
	public static final String REPLY_MESSAGE_ID = "com.dorderix.messaging.view.reply.message.id";// (String)
	public static final String MESSAGE_ID       = "com.dorderix.messaging.view.message.id";
	/**
	 * Starts at medium and is replaced by a loaded draft's priority or by the options screen's
	 * result.
	 */
	private int                mMessagePriority = MessagePriority.PRIORITY_MEDIUM;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The messaging settings read just below come from the application this cast returns, so a
		// lookup returning another type would fail here.
		mMessagingApplication = (MessagingApplication) ApplicationManager.getInstance().getApplicationById(65793);
		
		setContentView(R.layout.messaging_send_basic_message);
		
		mNeedAckReceived = mMessagingApplication.getMessageSettings().isNeedAcknowledgeReceived();
		mNeedAckRead = mMessagingApplication.getMessageSettings().isNeedAcknowledgeRead();
		mNeedReply = mMessagingApplication.getMessageSettings().isNeedReply();
		
		Bundle extras = this.getIntent().getExtras();
		// Assumes the launching intent carries extras; getExtras() returns null when it has none.
		mQueueCommand = extras.getInt(QUEUE_COMMAND_KEY);
		
		mReplyMessageId = extras.getString(REPLY_MESSAGE_ID);
		
		mDraftMessageId = extras.getString(MESSAGE_ID);
		
		if (!StringUtils.isEmpty(mDraftMessageId))
		{
			// 之前已存為草稿訊息，故讀取資料庫資料
			mSendingMessage = MessageDatabaseHelper.getInstance().getMessageById(mDraftMessageId);
			// Reached only when a draft id was passed, and expects the database to return that
			// draft; these four reads make the draft's own options win over the settings defaults.
			mNeedAckReceived = mSendingMessage.isNeedAcknowledgeReceived();
			mNeedAckRead = mSendingMessage.isNeedAcknowledgeRead();
			mNeedReply = mSendingMessage.isNeedReplied();
			mMessagePriority = mSendingMessage.getMessagePriority();
		}
		
		// Only send and reply set a title; any other command leaves initTitleBar uncalled here.
		switch (mQueueCommand)
		{
			case QueueCommand.COMMAND_SEND: // compose
				//init TitleBar
				this.initTitleBar(true, this.getString(R.string.messaging_send_basic_message_title), null);
				break;
				
			case QueueCommand.COMMAND_REPLY: // reply
				//init TitleBar
				this.initTitleBar(true, this.getString(R.string.messaging_reply_basic_message_title), null);
				break;
		}
		
		init();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean bSuper = super.onCreateOptionsMenu(menu);
		
		int groupId = Menu.NONE;
		
        // Adds the options item after super has built the menu; whether the menu shows still
        // depends on super's return value.
        menu.add(groupId, MESSAGING_SEND_SCREEN_MENU_MESSAGE_OPTIONS_ITEM_ID, MESSAGING_SEND_SCREEN_MENU_MESSAGE_OPTIONS_ITEM_ORDER, this.getString(R.string.messaging_create_message_menu_options));
        
        return bSuper;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for every item, including ones this method does not handle, after letting
		// super process it first.
		super.onOptionsItemSelected(item);
		
		int id = item.getItemId();
		// Handle item selection
		if (id == MESSAGING_SEND_SCREEN_MENU_MESSAGE_OPTIONS_ITEM_ID) // createMessage options
		{
			// Passes the current flags and priority so the options screen opens showing what this
			// screen holds now.
			Intent intent = new Intent(this, MessagingMenuOptionActivity.class);
			intent.putExtra("com.dorderix.messaging.view.received", mNeedAckReceived);
			intent.putExtra("com.dorderix.messaging.view.read", mNeedAckRead);
			intent.putExtra("com.dorderix.messaging.view.reply", mNeedReply);
			intent.putExtra("com.dorderix.messaging.view.priority", mMessagePriority);
			startActivityForResult(intent, REQUEST_CODE_MESSAGING_NEW_MESSAGE);
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			case REQUEST_CODE_MESSAGING_NEW_MESSAGE:
				if (resultCode == RESULT_OK)
				{
					Bundle extras = data.getExtras();
					// Each extra falls back to false when absent; a missing priority extra reads
					// as 0 through getInt.
					isUsingCustomMessageRule = extras.getBoolean("com.dorderix.messaging.view.using_require", false);
					mNeedReply = extras.getBoolean("com.dorderix.messaging.view.reply", false);
					mNeedAckRead = extras.getBoolean("com.dorderix.messaging.view.read", false);
					mNeedAckReceived = extras.getBoolean("com.dorderix.messaging.view.received", false);
					mMessagePriority = extras.getInt("com.dorderix.messaging.view.priority");
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		startEditExitDraftDialog(false);
	}
	
	private void startEditExitDraftDialog(boolean isJumpToHomeScreen)
	{
		// Three outcomes: an existing draft whose body was cleared offers deletion; a non-empty
		// body that is new, differs from the draft, or comes with changed options offers saving;
		// anything else exits at once. Example: draft body "abc" edited to "abd" offers saving,
		// left as "abc" with the same options just exits, and a fresh screen left empty also just
		// exits.
		if (mSendingMessage != null && StringUtils.isEmpty(mMessageBodyView.getText().toString()))
		{
			// 若訊息內容被清空，則刪除草稿
			if (isJumpToHomeScreen)
			{
				this.showDialog(DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_DELETE_DRAFT);
			}
			else
			{
				this.showDialog(DIALOG_CLICK_BACK_BUTTON_TO_DELETE_DRAFT);
			}
		}
		else if (!StringUtils.isEmpty(mMessageBodyView.getText().toString()) && (mSendingMessage == null || !mSendingMessage.getMessageBody().equals(mMessageBodyView.getText().toString()) || isMessageOptionSettingChanged()))
		{
			// 若原先草稿訊息或一開始訊息內容未被清空但與編輯內容不符，或改變訊息選項設定，則存為草稿
			if (isJumpToHomeScreen)
			{
				this.showDialog(DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT);
			}
			else
			{
				this.showDialog(DIALOG_CLICK_BACK_BUTTON_TO_SAVE_DRAFT);
			}
		}
		else
		{
			// 若原先草稿訊息或一開始訊息內容與編輯內容相符，且訊息選項設定相符，則直接推出
			if (isJumpToHomeScreen)
			{
				// Calls the parent version because this class overrides jumpToHomeScreen to come
				// back here, which would show the dialog again.
				super.jumpToHomeScreen();// 直接跳到Home screen
			}
			else
			{
				this.finish();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		super.onCreateDialog(id);
		// Reset so an unknown id returns null, which showDialog treats as no dialog.
		mSaveDraftMessageDialog = null;
		
		switch (id)
		{
			// Button ID YES/NO處理(存為草稿)
			// ============================================================================
			case DIALOG_CLICK_BACK_BUTTON_TO_SAVE_DRAFT:
			case DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT:
			{
				//確定
				View.OnClickListener onClickLeftBtnListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mSendingMessage != null)
						{
							// 若原先已為草稿訊息，因修改內容未儲存，故存檔
							mSendingMessage.setMessageBody(mMessageBodyView.getText().toString());
							// An existing draft is updated in place with the current body, flags
							// and priority, keeping its message id.
							mSendingMessage.setNeedReplied(mNeedReply);
							mSendingMessage.setNeedAcknowledgeRead(mNeedAckRead);
							mSendingMessage.setNeedAcknowledgeReceived(mNeedAckReceived);
							mSendingMessage.setMessagePriority(mMessagePriority);
							MessageDatabaseHelper.getInstance().update(mSendingMessage);
						}
						else
						{
							// 若原先尚未有草稿訊息，故新增一筆草稿訊息的內容
							mSendingMessage = createNewMessage();
							mSendingMessage.setMessageBox(MessageBox.BOX_DRAFT);
							MessageDatabaseHelper.getInstance().save(mSendingMessage);
						}
						
						// removeDialog drops the cached dialog so the next showDialog runs
						// onCreateDialog again and builds fresh listeners for that id.
						removeDialog(id);
						
						if (id == DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT)
						{
							// 直接跳到Home screen
							MessagingSendTextActivity.super.jumpToHomeScreen();
						}
						else
						{
							MessagingSendTextActivity.this.finish();
						}
					}
				};
				
				//取消
				View.OnClickListener onClickRightBtnListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Choosing not to save still leaves the screen; only the dialog's
						// dismissal path keeps the user on it.
						removeDialog(id);
						
						if (id == DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT)
						{
							// 直接跳到Home screen
							MessagingSendTextActivity.super.jumpToHomeScreen();
						}
						else
						{
							MessagingSendTextActivity.this.finish();
						}
					}
				};
				
				String message = this.getString(R.string.messaging_draft_save_dialog_notification_info_save);
				mSaveDraftMessageDialog = new MessagingSaveDraftDialog(this, id, onClickLeftBtnListener, onClickRightBtnListener, message);
				
				break;
			}
			
			// Button ID YES/NO處理(刪除草稿)
			// ============================================================================
			case DIALOG_CLICK_BACK_BUTTON_TO_DELETE_DRAFT:
			case DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_DELETE_DRAFT:
			{
				//確定
				View.OnClickListener onClickLeftBtnListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 刪除準備發送訊息資料
						MessageDatabaseHelper.getInstance().deleteMessage(mSendingMessage.getMessageId());
						
						removeDialog(id);
						
						if (id == DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_DELETE_DRAFT)
						{
							// 直接跳到Home screen
							MessagingSendTextActivity.super.jumpToHomeScreen();
						}
						else
						{
							MessagingSendTextActivity.this.finish();
						}
					}
				};
				
				//取消
				View.OnClickListener onClickRightBtnListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						removeDialog(id);
						
						if (id == DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_DELETE_DRAFT)
						{
							// 直接跳到Home screen
							MessagingSendTextActivity.super.jumpToHomeScreen();
						}
						else
						{
							MessagingSendTextActivity.this.finish();
						}
					}
				};
				
				String message = this.getString(R.string.messaging_draft_save_dialog_notification_info_delete);
				mSaveDraftMessageDialog = new MessagingSaveDraftDialog(this, id, onClickLeftBtnListener, onClickRightBtnListener, message);
				
				break;
			}
		}// End Of Switch
		
		return mSaveDraftMessageDialog;
	}
	
	
	private void init()
	{
		mMessageBodyView = (EditText) findViewById(R.id.messaging_send_body_content);
		if (mSendingMessage != null)
		{
			mMessageBodyView.setText(mSendingMessage.getMessageBody());
		}
		// The limit is set after the draft body is put into the editor.
		mMessageBodyView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(TEXT_MESSAGE_MAX_CHARACTER_LENGTH) });
		
		mMessageReceivedBodyView = (LinearLayout) findViewById(R.id.messaging_reply_message_received_body_content);
		if (mQueueCommand == QueueCommand.COMMAND_REPLY) // reply
		{
			IMessage replyMsg = MessageDatabaseHelper.getInstance().getMessageById(mReplyMessageId);
			// Form-type messages leave the received-message panel in its layout-defined
			// visibility; only other types fill and show it.
			if (replyMsg.getMessageType() != MessageType.TYPE_FORM)
			{
				mMessageReceivedBodyView.setVisibility(View.VISIBLE);
				
				//根據messageId顯示EROSS發送訊息時間
				mMessageReceivedTime = (TextView) findViewById(R.id.messaging_reply_message_received_time);
				DTDateTime date = DTUtils.toLocal(replyMsg.getSentTime());
				// Converts the sent time to local time before formatting as month/day/year with a
				// 12-hour clock and am/pm marker.
				mMessageReceivedTime.setText(date.toString("MM/dd/yyyy hh:mm ap"));
				
				mMessageReceivedPriority = (TextView) findViewById(R.id.messaging_reply_message_received_priority);
				// Only low and high set text and colour; any other priority, including medium,
				// keeps the layout's defaults for this view.
				switch (replyMsg.getMessagePriority())
				{
					case MessagePriority.PRIORITY_LOW: // low
						mMessageReceivedPriority.setText(IgnitionApp.getStringByResId(R.string.messaging_priority_low));
						mMessageReceivedPriority.setTextColor(ContextCompat.getColor(this, R.color.MESSAGING_FONT_COLOR_GRAY));
						break;
					case MessagePriority.PRIORITY_HIGH: // high
						mMessageReceivedPriority.setText(IgnitionApp.getStringByResId(R.string.messaging_priority_high));
						mMessageReceivedPriority.setTextColor(ContextCompat.getColor(this, R.color.COMMON_FONT_COLOR_RED));
						break;
				}
				
				mMessageReceivedBody = (TextView) findViewById(R.id.messaging_reply_message_received_body);
				mMessageReceivedBody.setText(replyMsg.getMessageBody());
			}
		}
		
		mSendBtn = (Button) findViewById(R.id.common_buttons_layout_btn_left);
		// Disabled at start when the editor is empty, such as a fresh compose; a loaded draft body
		// enables it.
		if (StringUtils.isEmpty(mMessageBodyView.getText().toString()))
		{
			mSendBtn.setEnabled(false);
		}
		
		mMessageBodyView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Keeps the send button's state matching the editor after every edit, so clearing
				// the text disables sending again.
				mSendBtn.setEnabled(!StringUtils.isEmpty(mMessageBodyView.getText().toString()));
			}
		});
		
		mSendBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Rechecks the body at click time as well as through the button's enabled state.
				if (!StringUtils.isEmpty(mMessageBodyView.getText().toString()))
				{
					if (!StringUtils.isEmpty(mDraftMessageId))
					{
						// 若原先存有草稿訊息內容，則刪除草稿訊息內容
						MessageDatabaseHelper.getInstance().deleteMessage(mDraftMessageId);
					}
					// Sending always builds a fresh message rather than reusing the loaded draft
					// object, whose row was deleted just above.
					mSendingMessage = createNewMessage();
					MessageDatabaseHelper.getInstance().save(mSendingMessage);
					MessagingManager.getInstance().enqueue(mSendingMessage, mQueueCommand);
					
					//對回覆訊息寫入replyTime
					IMessage replyMessage = MessageDatabaseHelper.getInstance().getMessageById(mSendingMessage.getReplyMessageID());
					if (replyMessage != null)
					{
						replyMessage.setReplyTime(DTDateTime.now());
						ContentValues values = new ContentValues();
						// Writes only the replied-time column, as a millisecond value from
						// getTime(), instead of rewriting the whole row.
						values.put("MESSAGE_REPLIED_TIME", replyMessage.getReplyTime().getTime());
						MessageDatabaseHelper.getInstance().update(replyMessage.getMessageId(), values);
					}
					
					// 非Normal 需直接送出
					if (mSendingMessage.getMessagePriority() != MessagePriority.PRIORITY_LOW)
					{
						// Any priority other than low asks the network task to handle driver
						// messages at once; low priority waits for its normal handling.
						NetTask.forceHandleDriverMessageAsap();
					}
					MessagingApplication.getInstance().onStart(MessagingSendTextActivity.this);
					// Finishes directly after sending, so no draft dialog is shown.
					MessagingSendTextActivity.this.finish();
				}
			}
		});
		
		mCancelBtn = (Button) findViewById(R.id.common_buttons_layout_btn_right);
		mCancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel follows the same draft checks as the back button.
				startEditExitDraftDialog(false);
			}
		});
	}
	
	private IMessage createNewMessage()
	{
		// All three branches set the body, sending status, flags, outbox and logged-in driver id;
		// reply also stores the replied-to id, and unknown commands are treated like compose.
		IMessage message = new BaseMessage();
		
		switch (mQueueCommand)
		{
			case QueueCommand.COMMAND_SEND: // compose
				message.setMessageBody(mMessageBodyView.getText().toString());
				message.setSendStatus(MessageSendStatus.STATUS_SENDING);
				message.setNeedAcknowledgeReceived(mNeedAckReceived);
				message.setNeedAcknowledgeRead(mNeedAckRead);
				message.setNeedReplied(mNeedReply);
				if (isUsingCustomMessageRule)
				{
					message.setMessagePriority(mMessagePriority);
					Logger.get().v("MessagingNewBasicActivity", "mMessagePriority : " + mMessagePriority);
				}
				message.setMessageBox(MessageBox.BOX_OUTBOX);
				message.setDriverId(LoginApplication.getInstance().getDriverId());
				break;
			
			case QueueCommand.COMMAND_REPLY: // reply
				message.setReplyMessageID(mReplyMessageId);
				message.setMessageBody(mMessageBodyView.getText().toString());
				message.setSendStatus(MessageSendStatus.STATUS_SENDING);
				message.setNeedAcknowledgeReceived(mNeedAckReceived);
				message.setNeedAcknowledgeRead(mNeedAckRead);
				message.setNeedReplied(mNeedReply);
				if (isUsingCustomMessageRule)
				{
					message.setMessagePriority(mMessagePriority);
				}
				message.setMessageBox(MessageBox.BOX_OUTBOX);
				message.setDriverId(LoginApplication.getInstance().getDriverId());
				break;
			
			default:
				message.setMessageBody(mMessageBodyView.getText().toString());
				message.setSendStatus(MessageSendStatus.STATUS_SENDING);
				message.setNeedAcknowledgeReceived(mNeedAckReceived);
				message.setNeedAcknowledgeRead(mNeedAckRead);
				message.setNeedReplied(mNeedReply);
				if (isUsingCustomMessageRule)
				{
					message.setMessagePriority(mMessagePriority);
				}
				message.setMessageBox(MessageBox.BOX_OUTBOX);
				message.setDriverId(LoginApplication.getInstance().getDriverId());
				break;
		}
		return message;
	}
	
	private boolean isMessageOptionSettingChanged()
	{
		// Compares the three flags and priority with the draft; any single mismatch makes the
		// draft count as changed.
		if (mSendingMessage.isNeedAcknowledgeRead() != mNeedAckRead || mSendingMessage.isNeedAcknowledgeReceived() != mNeedAckReceived || mSendingMessage.isNeedReplied() != mNeedReply || mSendingMessage.getMessagePriority() != mMessagePriority)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 關閉所有頁面 & 跳轉到Home Screen
	 */
	@Override
	protected void jumpToHomeScreen()
	{
		// Sends the title bar's home action through the draft checks; the real jump happens later
		// via super.jumpToHomeScreen.
		startEditExitDraftDialog(true);
	}
	
}
