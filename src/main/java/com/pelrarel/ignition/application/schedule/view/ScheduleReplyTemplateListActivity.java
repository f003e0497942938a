/*
 * Lets the driver pick a form template to reply with, either to a stop message or to a trip
 * activity, and opens the form editor for the chosen one. initialize reads the intent extras and
 * builds mList, an ordered mix of category headers and templates, using getFormTemp, addItem and
 * compareTemplate. genOptionList turns mList into list rows and ticks templates already replied
 * to. A confirmed edit records the row position in mPositionSet. While the screen is resumed, a
 * Timer sends a message every few seconds through mHandler, and refresh rebuilds the rows from the
 * unchanged mList and re-ticks the recorded positions.
 */
package com.pelrarel.ignition.application.schedule.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.schedule.view.adapter.ScheduleReplyTemplateListAdapter;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is a list of replyTemplate when replying message
 */
public class ScheduleReplyTemplateListActivity extends TitleBarActivity
{
    private static final String LOG_TAG = "ScheduleReplyTemplateListActivity";
    public static final String REPLY_MESSAGE_PARENT_STOP      = ScheduleReplyTemplateListActivity.class.getName() + ".REPLY_MESSAGE_PARENT_STOP";
    public static final String REPLY_MESSAGE_GRANDPARENT_TRIP = ScheduleReplyTemplateListActivity.class.getName() + ".REPLY_MESSAGE_GRANPARENT_TRIP";
    public static final String INTENT_KEY_REPLY_ACTIVITY_ID = ScheduleReplyTemplateListActivity.class.getName() +".INTENT_KEY_REPLY_ACTIVITY_ID";
    public static final String INTENT_KEY_REPLY_ACTIVITY_IS_PLANNED = ScheduleReplyTemplateListActivity.class.getName() + ".INTENT_KEY_REPLY_ACTIVITY_IS_PLANNED";
    public static final String INTENT_KEY_REPLY_UNPLANNED_ACTIVITY = ScheduleReplyTemplateListActivity.class.getName() + ".INTENT_KEY_REPLY_UNPLANNED_ACTIVITY";
    /**
     * Key for the ID of the stop message being replied to; when it is absent or empty, initialize
     * switches the screen to activity-reply mode.
     */
    public static final String SCHEDULE_REPLY_MESSAGE_ID = "com.pelrarel.ignition.application.schedule.view.schedule.reply.message.id";
    /**
     * Key for the list of form numbers offered as reply templates; each one is resolved to a
     * template header in getFormTemp.
     */
    public static final String SCHEDULE_REPLY_MESSAGE_FORM_NUMBER = "com.pelrarel.ignition.application.schedule.view.schedule.reply.message.form.number";
    private static final int START_FORM_MESSAGE_EDIT_ACTIVITY_REQUEST_CODE = 1;
    private static final int REPLY_TEMPLATE_LIST_TYPE_SCHEDULE_STOP_REPLY = 0;
    /**
     * Category headers and templates in display order, filled once by getFormTemp and reread by
     * every refresh, so row positions stay stable between rebuilds.
     */
    private final List<Object> mList = new ArrayList<Object>();
    private static final int REPLY_TEMPLATE_LIST_TYPE_ACTIVITY_REPLY     = 1;
    /**
     * Selects how rows are ticked and which title is shown; it stays in stop-reply mode unless
     * initialize finds no message ID.
     */
    private int mReplyTemplateListType = REPLY_TEMPLATE_LIST_TYPE_SCHEDULE_STOP_REPLY;
    private List<String> mReplyFormTemplate;
    private String mToBeReplyMessageId;
    private String mToBeReplyActivityID;
    private boolean mIsPlannedActivity;
    private ActivityDetail mUnPlannedActivity;
    private IStopDetail mParentStop;
    private ITripDetail mGrandParentTrip;
    private List<OptionListItem> mOptionList;
    private ScheduleReplyTemplateListAdapter mListAdapter;
    /**
     * Row positions whose form edit ended with RESULT_OK; refresh reapplies the tick to these
     * after each rebuild, because a rebuilt row starts from the service's replied state.
     */
    private final Set<Integer> mPositionSet = new HashSet<Integer>();
    /**
     * Row whose form editor is open, or -1 for none; onActivityResult uses it to know which row to
     * tick.
     */
    private int mCurrentSelectedPosition = -1;
    private Timer mRefreshTimer;
    // refresh period in seconds
    private static final int REFRESH_PERIOD = 10;
    private static final int SCHEDULE_REPLY_TEMPLATE_LIST_REFRESH = 1;
    private static final String STATE_KEY_CURRENT_SELECTED_POSITION = ScheduleReplyTemplateListActivity.class.getName() + ".STATE_KEY_CURRENT_SELECTED_POSITION";
    /**
     * The no-argument Handler is bound to the looper of the thread that creates the activity,
     * which is the main thread, so refresh touches the adapter on the UI thread even though the
     * timer fires on its own thread.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg != null)
            {
                switch (msg.what)
                {
                    case SCHEDULE_REPLY_TEMPLATE_LIST_REFRESH:
                        refresh();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Restores the row whose editor was open, so a result delivered after the activity is
            // recreated still ticks the right row.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_KEY_CURRENT_SELECTED_POSITION, -1);
        }

        setContentView(R.layout.schedule_reply_template_list);

        initTitleBar(true, getString(R.string.schedule_reply_template_list_title), null);
        initialize();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with stopTimer in onPause, so a new Timer exists only while the screen is in the
        // foreground.
        startTimer();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stopTimer();
    }

    @Override
    protected void onDestroy()
    {
        // stopTimer cancels the timer and sets it to null, so calling it again after onPause does
        // nothing.
        stopTimer();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_CURRENT_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        // Hands the unplanned activity back to the caller, including any version updated by the
        // form editor; the value may be null. It is set before super.onBackPressed because that
        // call finishes the activity.
        intent.putExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY", mUnPlannedActivity);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent parentIntent)
    {
        super.onActivityResult(requestCode, resultCode, parentIntent);

        if (requestCode == START_FORM_MESSAGE_EDIT_ACTIVITY_REQUEST_CODE)
        {
            if (parentIntent != null)
            {
                // The updated unplanned activity is taken even when the edit was cancelled, so
                // replies recorded on it are kept either way.
                ActivityDetail unPlannedActivity = (ActivityDetail) parentIntent.getSerializableExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY");
                if (unPlannedActivity != null)
                {
                    mUnPlannedActivity = unPlannedActivity;
                }
            }
            if (resultCode == RESULT_OK)
            {
                // Expects mCurrentSelectedPosition to be a valid row, set by the click handler or
                // restored from saved state; the position is remembered so the tick survives later
                // refreshes.
                mPositionSet.add(mCurrentSelectedPosition);
                mOptionList.get(mCurrentSelectedPosition).setChecked(true);
                mListAdapter.setMessageList(mOptionList);
            }
            else
            {
                // A cancelled edit clears the selection, so no row is ticked for it.
                mCurrentSelectedPosition = -1;
            }
        }
    }

    /**
     * Initialize this activity.
     */
    private void initialize()
    {
        Intent intent = getIntent();
        mReplyFormTemplate = intent.getStringArrayListExtra(SCHEDULE_REPLY_MESSAGE_FORM_NUMBER);

        mToBeReplyActivityID = intent.getStringExtra(INTENT_KEY_REPLY_ACTIVITY_ID);
        // An activity counts as planned unless the caller says otherwise; the flag is passed to
        // the trip lookup and to the form editor.
        mIsPlannedActivity = intent.getBooleanExtra(INTENT_KEY_REPLY_ACTIVITY_IS_PLANNED, true);
        mToBeReplyMessageId = intent.getStringExtra(SCHEDULE_REPLY_MESSAGE_ID);
        mUnPlannedActivity = (ActivityDetail) intent.getSerializableExtra(INTENT_KEY_REPLY_UNPLANNED_ACTIVITY);
        mParentStop = (IStopDetail) intent.getSerializableExtra(REPLY_MESSAGE_PARENT_STOP);
        mGrandParentTrip = (ITripDetail) intent.getSerializableExtra(REPLY_MESSAGE_GRANDPARENT_TRIP);
        // Choosing the mode here, before the rows are built, matters because genOptionList reads
        // mReplyTemplateListType to decide how to test whether a template was already replied to.
        if (StringUtils.isEmpty(mToBeReplyMessageId))
        {
            mReplyTemplateListType = REPLY_TEMPLATE_LIST_TYPE_ACTIVITY_REPLY;
            updateTitleName(getString(R.string.trip_activity_reply_form_select_name));
        }

        TextView replyMessageText = (TextView) findViewById(R.id.schedule_reply_message);
        ListView replyMessageList = (ListView) findViewById(R.id.schedule_reply_form_list);
        if (mReplyFormTemplate == null || mReplyFormTemplate.size() == 0)
        {
            // With no form numbers, no lookup is made and the empty-list message is shown.
            mOptionList = new ArrayList<OptionListItem>();
        }
        else
        {
            mOptionList = getFormTemp();
        }
        if (mOptionList.isEmpty())
        {
            if (mReplyTemplateListType == REPLY_TEMPLATE_LIST_TYPE_ACTIVITY_REPLY)
            {
                replyMessageText.setText(this.getResources().getString(R.string.trip_activity_reply_form_select_no_reply_form));
            }
            else
            {
                replyMessageText.setText(this.getResources().getString(R.string.schedule_reply_template_list_no_activities));
            }
            replyMessageText.setVisibility(View.VISIBLE);
            replyMessageList.setVisibility(View.GONE);
        }
        else
        {
            replyMessageText.setVisibility(View.GONE);
            replyMessageList.setVisibility(View.VISIBLE);
            // The adapter is created only when there are rows; startTimer runs only for a
            // non-empty list, so refresh never runs without an adapter.
            mListAdapter = new ScheduleReplyTemplateListAdapter(this, mOptionList);
            replyMessageList.setAdapter(mListAdapter);
        }

        replyMessageList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                Logger.get().v(LOG_TAG, "position: " + position);
                // Guards against positions past the end of the rows, such as a header or footer
                // row of the ListView.
                if (position >= mOptionList.size())
                {
                    return;
                }
                // Category rows are separators and open nothing; template rows hold the template
                // ID as their data, set in createFormTemplateItem.
                if (!mOptionList.get(position).isSeparator())
                {
                    mCurrentSelectedPosition = position;
                    startFormMessageEditActivity((Long) mOptionList.get(position).getData());
                }
            }
        });
    }

    /**
     * Builds the reply form template list, grouped by category.
     * 
     * @return option list items for the form templates
     */
    private List<OptionListItem> getFormTemp()
    {
        IMessaging messagingService = Container.getInstance().resolve(IMessaging.class);
        String driverId = LoginApplication.getInstance().getDriverId();
        List<IFormTemplateCategory> categories = messagingService.getAllFromCategory(driverId);
        List<IFormTemplate> tempList = new ArrayList<IFormTemplate>();
        // Without any categories, every resolved template goes into one uncategorized group with
        // no status filter. Each template is inserted before the first entry that compareTemplate
        // ranks above it, or appended when there is none, which keeps the group in ascending
        // order.
        if (categories == null || categories.isEmpty())
        {
            for (String formNumber : mReplyFormTemplate)
            {
                IFormTemplate template = messagingService.getManualFormTemplateHeaderInfoByFormNumber(formNumber, driverId);
                if (tempList.isEmpty())
                {
                    tempList.add(template);
                }
                else
                {
                    for (int i = 0; i < tempList.size(); i++)
                    {
                        if (compareTemplate(tempList.get(i), template))
                        {
                            // Inserting at i shifts the larger entry right; the break is needed
                            // because the list has just grown and the loop bound would change.
                            tempList.add(i, template);
                            break;
                        }
                        else if (i == tempList.size() - 1)
                        {
                            tempList.add(template);
                            break;
                        }
                    }
                }
            }
            if (!tempList.isEmpty())
            {
                // The uncategorized header is a fresh category object from the service, named from
                // resources, and is added only when the group has at least one template.
                IFormTemplateCategory unCategory = messagingService.getNewFormTemplateCategory();
                unCategory.setCategoryName(this.getResources().getString(
                        R.string.messaging_form_template_uncategorized));
                mList.add(unCategory);
                mList.addAll(tempList);
            }
        }
        else
        {
            for (String formNumber : mReplyFormTemplate)
            {
                IFormTemplate template = messagingService.getManualFormTemplateHeaderInfoByFormNumber(formNumber, driverId);
                boolean isActive = false;
                boolean isContain = false;
                // When categories exist, only templates whose status equals "Active", ignoring
                // case, are kept; missing templates are skipped too.
                if(template != null && template.getStatus().equalsIgnoreCase("Active"))
                {
                    isActive = true;
                }
                else
                {
                    continue;
                }
                for (IFormTemplateCategory category : categories)
                {
                    // Matching is by category sid; addItem places the template under that
                    // category's header and creates the header in name order if it is not there
                    // yet.
                    if (template.getCategorySid() == category.getSid() && isActive)
                    {
                        addItem(mList, category, template);
                        isContain = true;
                        break;
                    }
                }
                // Active templates with no matching category are sorted the same way into the
                // uncategorized group, which is appended after all named categories.
                if (!isContain)
                {
                    if (tempList.isEmpty())
                    {
                        tempList.add(template);
                    }
                    else
                    {
                        for (int i = 0; i < tempList.size(); i++)
                        {
                            if (compareTemplate(tempList.get(i), template))
                            {
                                tempList.add(i, template);
                                break;
                            }
                            else if (i == tempList.size() - 1)
                            {
                                tempList.add(template);
                                break;
                            }
                        }
                    }
                }
            }
            if (!tempList.isEmpty())
            {
                IFormTemplateCategory unCategory = messagingService.getNewFormTemplateCategory();
                unCategory.setCategoryName(this.getResources().getString(
                        R.string.messaging_form_template_uncategorized));
                mList.add(unCategory);
                mList.addAll(tempList);
            }
        }
        return genOptionList(mList);
    }

    /**
     * Each entry of templateList becomes one row: categories give separator rows and templates
     * give checkable rows. The row position is the entry's index in templateList, and index
     * advances for every entry, including ones that produce no row.
     */
    private List<OptionListItem> genOptionList(List<Object> templateList)
    {
        List<OptionListItem> optionList = new ArrayList<OptionListItem>();
        if (templateList != null && !templateList.isEmpty())
        {
            int index = 0;
            for (Object item : templateList)
            {
                if (item instanceof IFormTemplateCategory)
                {
                    optionList.add(createFormCategoryItem((IFormTemplateCategory) item, index));
                }
                else if (item instanceof IFormTemplate)
                {
                    // The replied test depends on the mode: an unplanned activity's own
                    // replied-form IDs, a planned activity looked up in the active trip, or the
                    // stop message's reply record in the messaging service.
                    if (mReplyTemplateListType == REPLY_TEMPLATE_LIST_TYPE_ACTIVITY_REPLY)
                    {
                        if (mUnPlannedActivity != null)
                        {
                            optionList.add(createFormTemplateItem((IFormTemplate) item, index,
                                    isTemplateConducted((IFormTemplate) item, mUnPlannedActivity)));
                        }
                        else
                        {
                            optionList.add(createFormTemplateItem((IFormTemplate) item, index,
                                    isTemplateConducted((IFormTemplate) item)));
                        }
                    }
                    else
                    {
                        optionList.add(createFormTemplateItem((IFormTemplate) item, index,
                                isTemplateConducted((IFormTemplate) item, mToBeReplyMessageId)));
                    }
                }
                index++;
            }
        }
        return optionList;
    }

    /**
     * Start the form message edit activity for the selected template
     */
    private void startFormMessageEditActivity(long formTemplateId)
    {
        // The template ID and the whole reply context go to the messaging service, which builds
        // the editor intent; the boolean after the activity ID tells it whether this is an
        // activity reply.
        Intent intent = Container.getInstance().resolve(IMessaging.class).getFormMessageEditIntent(this,
                mToBeReplyActivityID,
                (mReplyTemplateListType == REPLY_TEMPLATE_LIST_TYPE_ACTIVITY_REPLY),
                mUnPlannedActivity,
                formTemplateId,
                mIsPlannedActivity,
                mToBeReplyMessageId,
                mParentStop,
                mGrandParentTrip,
                true);
        startActivityForResult(intent, START_FORM_MESSAGE_EDIT_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Builds the row label as form number, three spaces, version, three spaces, title. The version
     * is read from the full template fetched by ID; it becomes two spaces when that template has
     * no version and an empty string when the lookup returns null.
     */
    private OptionListItem createFormTemplateItem(IFormTemplate formTemplate, int position,
            boolean isChecked)
    {
        IMessaging messagingService = Container.getInstance().resolve(IMessaging.class);
        String spaceDivider = "   ";
        String formNumber = messagingService.formatFormNumber(formTemplate.getFormNumber());
        IFormTemplate template = messagingService.getFormTemplate(formTemplate.getFormTemplateId(), LoginApplication.getInstance().getDriverId());
        String formVersion;
        if (template != null)
        {
            formVersion = template.getFormVersion();
            if (StringUtils.isEmpty(formVersion))
            {
                formVersion = "  ";
            }
        }
        else
        {
            formVersion = "";
        }
        String templateName = formNumber + spaceDivider + formVersion + spaceDivider + formTemplate.getFormTitle();

        OptionListItem item = new OptionListItem(position, templateName, formTemplate.getFormTemplateId());
        item.setSeparator(false);
        item.setChecked(isChecked);
        // The value style covers everything before the title. For example, a 4-character number
        // and version "1.0" give 4 + 3 + 2 * 3 = 13 characters styled, ending just before the
        // title starts.
        item.addSpan(new OptionListItem.TextAppearanceStyleSpanInfo(R.style.Dorderix_Value, 0, formNumber.length() + formVersion.length() + spaceDivider.length() * 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE));
        return item;
    }

    private OptionListItem createFormCategoryItem(IFormTemplateCategory category, int position)
    {
        OptionListItem item = new OptionListItem(position, category.getCategoryName());
        item.setSeparator(true);
        return item;
    }

    /**
     * Inserts template into tempList, which is ordered as blocks of a category header followed by
     * its templates. Headers are ordered by upper-cased name, and a new header goes before the
     * first header that sorts after it. Example: [A, a1, C, c1] plus B with b1 becomes [A, a1, B,
     * b1, C, c1].
     */
    private void addItem(List<Object> tempList, IFormTemplateCategory category,
            IFormTemplate template)
    {
        if (tempList.isEmpty())
        {
            // An empty list gets the header and the template directly, because the loop below
            // would not run.
            tempList.add(category);
            tempList.add(template);
        }
        else
        {
            for (int i = 0; i < tempList.size(); i++)
            {
                Object listItem = tempList.get(i);
                if (listItem instanceof IFormTemplateCategory)
                {
                    if (((IFormTemplateCategory) listItem).getCategoryName().toUpperCase()
                            .compareTo(category.getCategoryName().toUpperCase()) > 0)
                    {
                        // The post-increment places the header at i and the template right after
                        // it at i + 1.
                        tempList.add(i++, category);
                        tempList.add(i, template);
                        break;
                    }
                    else if (((IFormTemplateCategory) listItem).getCategoryName().compareTo(category.getCategoryName()) == 0)
                    {
                        // Scans the block after the header: the template goes before the next
                        // header, before the first template that compareTemplate ranks above it,
                        // or at the very end if the block is the last one.
                        while (++i < tempList.size())
                        {
                            listItem = tempList.get(i);
                            if (listItem instanceof IFormTemplateCategory)
                            {
                                tempList.add(i, template);
                                break;
                            }
                            else if (listItem instanceof IFormTemplate)
                            {
                                if (compareTemplate((IFormTemplate) listItem, template))
                                {
                                    tempList.add(i, template);
                                    break;
                                }
                            }
                            if (i == tempList.size() - 1)
                            {
                                tempList.add(template);
                                break;
                            }
                        }
                        // Leaves the outer loop once the template has been placed in an existing
                        // block.
                        break;
                    }
                }
                // Reaching the last entry with no later-named header and no matching one means
                // this category sorts last, so its header and template are appended.
                if (i == tempList.size() - 1)
                {
                    tempList.add(category);
                    tempList.add(template);
                    break;
                }
            }
        }
    }

    /**
     * Returns true when template should come after anotherTemplate. Shorter form numbers come
     * first, so "3" precedes "12" because length 1 is less than 2. Equal lengths compare as
     * strings, and equal numbers fall back to the upper-cased title.
     */
    private boolean compareTemplate(IFormTemplate template, IFormTemplate anotherTemplate)
    {
        if(template != null && anotherTemplate != null)
        {
            if (template.getFormNumber().length() > anotherTemplate.getFormNumber().length())
            {
                return true;
            }
            else if (template.getFormNumber().length() == anotherTemplate.getFormNumber().length())
            {
                int compareResult = template.getFormNumber().compareTo(anotherTemplate.getFormNumber());
                if (compareResult > 0
                        ||(compareResult == 0
                        && getTemplateName(template).toUpperCase().compareTo(getTemplateName(anotherTemplate).toUpperCase()) > 0))
                {
                    return true;
                }
            }
        }
        else
        {
            // A non-null template ranks after a null one, so a null inserted by the callers moves
            // ahead of every non-null entry; two nulls, or a null first argument, give false.
            if (template != null)
            {
                return true;
            }
        }
        return false;

    }

    private String getTemplateName(IFormTemplate formTemplate)
    {
        return formTemplate.getFormTitle();
    }

    private boolean isTemplateConducted(IFormTemplate template, String replyMessageId)
    {
        IMessaging messagingService = Container.getInstance().resolve(IMessaging.class);
        // Stop-reply mode asks the messaging service whether this message was already answered
        // with this form number.
        return messagingService.isStopMessageReplied(replyMessageId, template.getFormNumber());
    }
    private boolean isTemplateConducted(IFormTemplate template)
    {
        // check activity replied form ID;
        TripApplication tripApplication = TripApplication.getInstance();
        // Looks up the planned or unplanned activity in the active trip by the ID from the intent;
        // its result is used without a null check, and a template counts as replied when its ID is
        // among the activity's replied form IDs.
        IActivityDetail activity = tripApplication.getActivityFromActiveTripById(mToBeReplyActivityID, mIsPlannedActivity);
        if(activity.getRepliedFormIds() != null && !activity.getRepliedFormIds().isEmpty())
        {
            return activity.getRepliedFormIds().contains(template.getFormTemplateId());
        }
        return false;
    }
    private boolean isTemplateConducted(IFormTemplate template, ActivityDetail mUnPlannedActivity)
    {
        // check activity replied form ID;
        ActivityDetail activity = mUnPlannedActivity;
        // Uses the unplanned activity passed in, which onActivityResult keeps current, so new
        // replies show after the next refresh.
        if(activity != null && activity.getRepliedFormIds() != null && !activity.getRepliedFormIds().isEmpty())
        {
            return activity.getRepliedFormIds().contains(template.getFormTemplateId());
        }
        return false;
    }
    private void startTimer()
    {
        // An empty list has no adapter and nothing to refresh, so no timer is created. Otherwise
        // the first run is immediate and later runs follow every REFRESH_PERIOD * 1000 = 10000 ms.
        if(!mOptionList.isEmpty())
        {
            TimerTask task = new RefreshTimerTask();
            mRefreshTimer = new Timer();
            mRefreshTimer.schedule(task, 0, REFRESH_PERIOD * 1000);
        }
    }

    private void stopTimer()
    {
        try
        {
            if (mRefreshTimer != null)
            {
                mRefreshTimer.cancel();
                mRefreshTimer = null;
            }
        }
        catch (Exception e)
        {
            // A failure while cancelling is only logged, so pausing or destroying the activity
            // goes on.
            SysLog.error(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, "stopTimer", e);
        }
    }

    private class RefreshTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the Timer's own thread, so the work is posted to mHandler rather than done
            // here.
            Message msg = Message.obtain();
            msg.what = SCHEDULE_REPLY_TEMPLATE_LIST_REFRESH;
            mHandler.sendMessage(msg);
        }
    }
    private void refresh()
    {
        // Rebuilding from mList re-reads the replied state, so templates answered elsewhere become
        // ticked. The positions in mPositionSet still match, because mList is not changed after
        // initialize.
        mOptionList = genOptionList(mList);
        for(Integer position:mPositionSet)
        {
            mOptionList.get(position).setChecked(true);
        }
        mListAdapter.setMessageList(mOptionList);
    }
}
