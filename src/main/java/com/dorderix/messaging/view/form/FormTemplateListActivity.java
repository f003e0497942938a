/*
 * Shows the driver's manual inbound form templates grouped under category headings, filters them
 * as the driver types, and opens the chosen template in FormMessageEditActivity for sending. At
 * creation getFormList merges the category and template lists from MessageDatabaseHelper into
 * mList, a flat list where each category is followed by its templates, kept in category-name order
 * by addItem. genOptionList turns mList into the rows in mOptionList that the adapter shows. Each
 * edit of the search box posts a message to mHandler, which calls search to rebuild mOptionList
 * from mList and set a new adapter.
 */
package com.dorderix.messaging.view.form;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.QueueCommand;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.form.FormTemplateCategory;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FormTemplateListActivity extends TitleBarActivity
{
	private static final String LOG_TAG = "FormTemplateListActivity";
	/**
	 * Request code for the editor; when that screen returns RESULT_OK, this list finishes as well.
	 */
	private static final int REQUEST_CODE_FINISH_SCREEN = 1;
	private static final String KEY_WORD = "com.dorderix.messaging.view.form.key.word";
	private static final int FORM_TEMPLATE_SEARCH = 1;
	/**
	 * Item id given to category heading rows so the click handler can tell them apart from
	 * template rows.
	 */
	private static final int SEPARATOR_ITEM_ID = -1;

	private ListView mOperationsList;
	private OptionListAdapter mListAdapter;
	/**
	 * Rows currently on screen; search replaces it, and the click handler indexes into it by
	 * position, so it must always be the list behind the current adapter.
	 */
	private List<OptionListItem> mOptionList;
	/**
	 * Master display order, holding IFormTemplateCategory and IFormTemplate objects mixed: each
	 * category is directly followed by its sorted templates. Search reads it but never changes it.
	 */
	private List<Object> mList;
	private TextView mMessageText;
	private EditText mSearchText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messaging_form_message_template_list);

		initTitleBar(true, getString(R.string.messaging_select_form_title), null);
		initialize();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_FINISH_SCREEN)
		{
			if (resultCode == RESULT_OK)
			{
				finish();
			}
		}
	}

	private void initialize()
	{
		mOperationsList = (ListView) findViewById(R.id.list);
		mMessageText = (TextView) findViewById(R.id.search_form_message);

		// Must exist before getFormList runs, because getFormList fills mList through addItem
		// rather than building its own list.
		mList = new ArrayList<Object>();
		mOptionList = getFormList();

		if (mOptionList.isEmpty())
		{
			mMessageText.setText(getResources().getString(R.string.messaging_search_no_form_templates));
			mMessageText.setVisibility(View.VISIBLE);
			mOperationsList.setVisibility(View.GONE);
		}
		else
		{
			mMessageText.setVisibility(View.GONE);
			mOperationsList.setVisibility(View.VISIBLE);
			mListAdapter = new OptionListAdapter(this, R.layout.common_option_list_item, android.R.id.text1, mOptionList, true);
			mOperationsList.setAdapter(mListAdapter);
		}

		mSearchText = (EditText) findViewById(R.id.search_form_edit);
		mSearchText.addTextChangedListener(mTextWatcher);

		mOperationsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Logger.get().v(LOG_TAG, "position: " + position);

				// Heading rows carry no template id, so clicks on them do nothing; template rows
				// carry the form template id as their data.
				if (mOptionList.get(position).getItemId() != SEPARATOR_ITEM_ID)
				{
					getHelpFormTemp(((Long) (mOptionList.get(position).getData())));
				}
			}
		});
	}

	/**
	 * Starts the editor with the template id and a send command, expecting a result so
	 * onActivityResult can close this list once the form is done.
	 */
	private void getHelpFormTemp(long tempId)
	{
		Intent i = new Intent(this, FormMessageEditActivity.class);

		i.putExtra("TEMP_FORM_KEY", tempId);
		i.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_SEND);
		startActivityForResult(i, REQUEST_CODE_FINISH_SCREEN);
	}

	/**
	 * Merges two lists in one pass with a shared templateIndex. This groups correctly only when
	 * categories and templates both come in ascending sid order. Templates whose trigger is
	 * "CancelStop" are dropped inside the merge.
	 */
	private List<OptionListItem> getFormList()
	{
		String driverId = LoginApplication.getInstance().getDriverId();
		IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
		List<IFormTemplateCategory> categoryList = MessageDatabaseHelper.getInstance().getAllFromCategory(driverId);
		List<IFormTemplate> templateList = MessageDatabaseHelper.getInstance().getAllManualInboundFromMessageTemplate(driverId);
		List<IFormTemplate> uncategorizedTemplateList = new ArrayList<IFormTemplate>();

		if ((categoryList != null) && (!categoryList.isEmpty()))
		{
			int templateIndex = 0;

			for (int i = 0; i < categoryList.size(); i++)
			{
				IFormTemplateCategory category = categoryList.get(i);
				List<IFormTemplate> categoriedTemplateList = new ArrayList<IFormTemplate>();

				if ((templateList != null) && (!templateList.isEmpty()))
				{
					for (; templateIndex < templateList.size(); templateIndex++)
					{
						IFormTemplate template = templateList.get(templateIndex);
						// The header lookup runs for every template the merge visits, including
						// the one that stops the inner loop.
						String messageEventTrigger = messaging.getManualFormTemplateHeaderInfoByFormNumber(template.getFormNumber(), driverId).getMessageEventTrigger();

						// Example: categories with sids 2 and 5, templates with sids 1, 2, 5, 7.
						// The sid-1 template goes to uncategorized, sid 2 joins category 2, and
						// sid 5 stops the loop. Category 5 then takes sid 5, sid 7 stops the loop
						// again, and the tail loop below collects sid 7.
						if (template.getCategorySid() == category.getSid())
						{
							if (!messageEventTrigger.equals("CancelStop"))
							{
								categoriedTemplateList.add(template);
							}
						}
						else if (template.getCategorySid() > category.getSid())
						{
							// templateIndex is not advanced, so the next category starts from this
							// same template.
							break;
						}
						else
						{
							if (!messageEventTrigger.equals("CancelStop"))
							{
								uncategorizedTemplateList.add(template);
							}
						}
					}
				}

				// Categories with no templates left get no heading.
				if (!categoriedTemplateList.isEmpty())
				{
					addItem(mList, category, categoriedTemplateList);
				}
			}

			if ((templateList != null) && (!templateList.isEmpty()))
			{
				// Picks up templates whose sid is above every category sid and adds them to the
				// uncategorized group.
				for (; templateIndex < templateList.size(); templateIndex++)
				{
					IFormTemplate template = templateList.get(templateIndex);
					uncategorizedTemplateList.add(template);
				}

				if (!uncategorizedTemplateList.isEmpty())
				{
					// The uncategorized group is a locally made category with only a name, placed
					// by addItem in name order like any other category.
					FormTemplateCategory category = new FormTemplateCategory();

					category.setCategoryName(getResources().getString(R.string.messaging_form_template_uncategorized));
					addItem(mList, category, uncategorizedTemplateList);
				}
			}
		}
		else
		{
			// With no categories, every template goes into the single uncategorized group.
			if ((templateList != null) && (!templateList.isEmpty()))
			{
				FormTemplateCategory category = new FormTemplateCategory();

				category.setCategoryName(getResources().getString(R.string.messaging_form_template_uncategorized));
				addItem(mList, category, templateList);
			}
		}

		return genOptionList(mList);
	}

	private List<OptionListItem> genOptionList(List<Object> objectList)
	{
		List<OptionListItem> itemList = new ArrayList<OptionListItem>();

		if (!objectList.isEmpty())
		{
			// Template rows are numbered 0, 1, 2… in display order, skipping headings, which all
			// share SEPARATOR_ITEM_ID.
			int itemIndex = 0;

			for (Object obj : objectList)
			{
				if (obj instanceof IFormTemplateCategory)
				{
					itemList.add(createFormCategoryItem((IFormTemplateCategory) obj, SEPARATOR_ITEM_ID));
				}
				else if (obj instanceof IFormTemplate)
				{
					itemList.add(createFormTemplateItem((IFormTemplate) obj, itemIndex));
					itemIndex++;
				}
			}
		}

		return itemList;
	}

	/**
	 * An empty keyword restores the full list. Otherwise it walks mList, holds the templates that
	 * match under the current category, and writes a heading and its matches only when the next
	 * category starts or the list ends. This way categories with no match are left out, and the
	 * rows are numbered again from 0.
	 */
	private void search(String keyWord)
	{
		if (StringUtils.isEmpty(keyWord))
		{
			mOptionList = genOptionList(mList);
		}
		else
		{
			List<IFormTemplate> templateList = new ArrayList<IFormTemplate>();
			int itemIndex = 0;
			IFormTemplateCategory currentCategory = null;
			mOptionList = new ArrayList<OptionListItem>();

			for (int i = 0; i < mList.size(); i++)
			{
				Object obj = mList.get(i);

				if (obj instanceof IFormTemplateCategory)
				{
					if (currentCategory != null)
					{
						if (!templateList.isEmpty())
						{
							mOptionList.add(createFormCategoryItem(currentCategory, SEPARATOR_ITEM_ID));

							for (IFormTemplate temp : templateList)
							{
								mOptionList.add(createFormTemplateItem(temp, itemIndex));
								itemIndex++;
							}
						}
					}

					templateList.clear();
					currentCategory = (IFormTemplateCategory) obj;
				}
				else if (obj instanceof IFormTemplate)
				{
					IFormTemplate template = (IFormTemplate) obj;
					String formNumber = formatFormNumber(template.getFormNumber());

					// The match is a case-insensitive substring of the formatted form number or of
					// the title. For example, the keyword "insp" matches a title "Vehicle
					// Inspection".
					if ((formNumber.toUpperCase().indexOf(keyWord.toUpperCase()) != -1)
							|| (template.getFormTitle().toUpperCase().indexOf(keyWord.toUpperCase()) != -1))
					{
						templateList.add(template);
					}
				}

				// Writes out the last category, which has no following category to trigger it. If
				// the last element is itself a category, its template list is still empty here, so
				// nothing is added.
				if (i == mList.size() - 1)
				{
					if (currentCategory != null)
					{
						if (!templateList.isEmpty())
						{
							mOptionList.add(createFormCategoryItem(currentCategory, SEPARATOR_ITEM_ID));

							for (IFormTemplate temp : templateList)
							{
								mOptionList.add(createFormTemplateItem(temp, itemIndex));
								itemIndex++;
							}
						}
					}
				}
			}
		}

		// The empty message tells apart having no templates at all from having no matches for the
		// keyword.
		if (mOptionList.isEmpty())
		{
			if (StringUtils.isEmpty(keyWord))
			{
				mMessageText.setText(getResources().getString(R.string.messaging_search_no_form_templates));
			}
			else
			{
				mMessageText.setText(getResources().getString(R.string.messaging_search_no_results_found));
			}

			mMessageText.setVisibility(View.VISIBLE);
			mOperationsList.setVisibility(View.GONE);
		}
		else
		{
			mMessageText.setVisibility(View.GONE);
			mOperationsList.setVisibility(View.VISIBLE);
			// A new adapter is built on each search because mOptionList is replaced by a new list
			// instead of being changed in place.
			mListAdapter = new OptionListAdapter(this, R.layout.common_option_list_item, android.R.id.text1, mOptionList, true);
			mOperationsList.setAdapter(mListAdapter);
		}
	}

	/**
	 * Row text is form number, three spaces, version, three spaces, title. An empty form number
	 * becomes two spaces. The version is read again from the database by template id: if that
	 * record has no version it shows as two spaces, and if no record is found it is an empty
	 * string.
	 */
	private OptionListItem createFormTemplateItem(IFormTemplate template, int itemIndex)
	{
		String formNumberString = formatFormNumber(template.getFormNumber());

		if (StringUtils.isEmpty(formNumberString))
		{
			formNumberString = "  ";
		}

		String versionString = "  ";
		long formTempIdString = template.getFormTemplateId();
		IFormTemplate tmp = MessageDatabaseHelper.getInstance().getFormTemplate(formTempIdString, LoginApplication.getInstance().getDriverId());

		if (null != tmp)
		{
			String version = tmp.getFormVersion();
			versionString = (!(StringUtils.isEmpty(version))) ? version : versionString;
		}
		else
		{
			versionString = "";
		}

		String titleString = template.getFormTitle();
		String itemString = formNumberString + "   " + versionString + "   " + titleString;
		OptionListItem item = new OptionListItem(itemIndex, itemString, template.getFormTemplateId());
		// The span runs from 0 to both separators plus the number and version, so only the title
		// keeps the default style. For example, number "0012" and version "3" give the length 4 +
		// 1 + 3 * 2 = 11, which covers "0012   3   ".
		item.addSpan(new OptionListItem.TextAppearanceStyleSpanInfo(R.style.Dorderix_Value, 0, formNumberString.length() + versionString.length() + "   ".length()
				* 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE));

		return item;
	}

	private String formatFormNumber(String formNumber)
	{
		return MessageUtils.formatFormNumber(formNumber);
	}

	private OptionListItem createFormCategoryItem(IFormTemplateCategory formCategory, int categoryIndex)
	{
		// Heading rows use the id passed in, which is always SEPARATOR_ITEM_ID here, and no data
		// object.
		OptionListItem item = new OptionListItem(categoryIndex, formCategory.getCategoryName());
		item.addSpan(new OptionListItem.TextAppearanceStyleSpanInfo(R.style.Dorderix_Description, 0, formCategory.getCategoryName().length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE));

		return item;
	}

	/**
	 * Inserts the category just before the first existing category whose name is greater, compared
	 * in upper case, and sorts its templates in place right after it. Example: with [A, a1, C,
	 * c1], adding B puts B and its templates at index 2, giving [A, a1, B, …, C, c1].
	 */
	private void addItem(List<Object> itemList, IFormTemplateCategory newCategory, List<IFormTemplate> templateList)
	{
		if (itemList.isEmpty())
		{
			itemList.add(newCategory);
			Collections.sort(templateList, new FormTemplateComparator());
			itemList.addAll(templateList);
		}
		else
		{
			for (int i = 0; i < itemList.size(); i++)
			{
				Object obj = itemList.get(i);

				if (obj instanceof IFormTemplateCategory)
				{
					if ((((IFormTemplateCategory) obj).getCategoryName().toUpperCase().compareTo(newCategory.getCategoryName().toUpperCase())) > 0)
					{
						itemList.add(i, newCategory);
						Collections.sort(templateList, new FormTemplateComparator());
						itemList.addAll(i + 1, templateList);
						break;
					}
				}

				// No greater category was found by the last element, so the group is appended at
				// the end. The break is needed because the list has just grown, and the loop would
				// otherwise keep running.
				if (i == itemList.size() - 1)
				{
					itemList.add(newCategory);
					Collections.sort(templateList, new FormTemplateComparator());
					itemList.addAll(templateList);
					break;
				}
			}
		}

	}

	/**
	 * Orders templates by form number, shorter numbers first and equal lengths by string order. So
	 * "9" comes before "10", which plain string order would reverse.
	 */
	private class FormTemplateComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			int order = 0;
			IFormTemplate lhsTemplate = (IFormTemplate) lhs;
			IFormTemplate rhsTemplate = (IFormTemplate) rhs;

			if (lhsTemplate.getFormNumber().length() > rhsTemplate.getFormNumber().length())
			{
				order = 1;
			}
			else if (lhsTemplate.getFormNumber().length() == rhsTemplate.getFormNumber().length())
			{
				order = lhsTemplate.getFormNumber().compareTo(rhsTemplate.getFormNumber());
			}
			else
			{
				order = -1;
			}

			return order;
		}

	}

	private TextWatcher mTextWatcher = new TextWatcher()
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
			// Each text change queues a search on mHandler, not a direct call. The search then
			// reads the keyword copied into the bundle at the time of the change.
			Message message = Message.obtain();
			message.what = FORM_TEMPLATE_SEARCH;

			Bundle bundle = new Bundle();
			bundle.putString(KEY_WORD, mSearchText.getText().toString());

			message.setData(bundle);
			mHandler.sendMessage(message);
		}
	};

	/**
	 * Created with the activity, so it is bound to the looper of the thread that constructs the
	 * activity. search therefore runs on that thread, where the views can be changed.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg != null)
			{
				if (msg.what == FORM_TEMPLATE_SEARCH)
				{
					String keyWord = msg.getData().getString(KEY_WORD);
					search(keyWord);
				}
			}
		}

	};
}
