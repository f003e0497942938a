/*
 * Shows the form templates a user may reply with, grouped under category headers, and opens the
 * form editor for the one tapped. On creation, the form numbers passed in the intent are looked up
 * for the logged-in driver. They are arranged into mList as category objects, each followed by its
 * templates, and turned into option rows for the list view. Typing in the search box posts a
 * message to a handler, which filters mList by form number or title and rebuilds the rows and
 * adapter. A tap on a template row starts the editor for a result, and an OK result closes this
 * screen as well.
 */
package com.dorderix.messaging.view.form;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.container.Logger;
import com.dorderix.messaging.R;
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

/**
 * Keeps two views of the data: mList holds the full ordered run of category headers and templates
 * built in getFormTemp, while mOptionList holds the rows now shown, which search replaces. Header
 * rows carry SEPARATOR_ITEM_ID (-1) and template rows carry ids counting up from 0, so the click
 * handler can tell them apart by id alone.
 */
public class FormReplyTemplateListActivity extends TitleBarActivity 
{
    /** FormReplyTemplateListActivity tag for logger. */
    private static final String LOG_TAG = "FormTemplateListActivity";
    
    /** Messaging reply form template form key. */
    public static final String MESSAGING_SMART_FORM_REPLY_MESSAGE_FORM_NUMBER = "com.dorderix.messaging.view.form.reply.form";

    /** Messaging reply form template message id key. */
    public static final String MESSAGING_SMART_FORM_TO_BE_REPLY_MESSAGE_ID = "com.dorderix.messaging.view.form.reply.id";    
    
    /** Form template search command ID. */
    private static final int FORM_TEMPLATE_SEARCH = 1;
    
    /** Search key word extra key. */
    private static final String KEY_WORD = "com.dorderix.messaging.view.form.key.word";
    
    /** Separator item ID. */
    private static final int SEPARATOR_ITEM_ID = -1;
    
    /** Option list adapter. */
    private OptionListAdapter mListAdapter;
    
    /** Option list item list. */
    private List<OptionListItem> mOptionList;
    
    /** Template list. */
    private List<Object> mList = new ArrayList<Object>();

    /** Search edit text. */
    private EditText mSearchText;
    
    /** Message Text. */
    private TextView mMessageText;
    
    /** Option List. */
    private ListView mOperationsList;
    
    /** ID of the message being replied to. */
    private String mToBeReplyMessageId;
    
    /** Request code to finish current screen.*/
    private static final int REQUEST_CODE_FINISH_SCREEN = 1;

    /** Reply form template numbers. */
    private String[] mReplyFormTemplate;
    /*
     * (non-Javadoc)
     * @see com.pelrarel.ignition.application.view.TitleBarActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before initialize, because initialize looks up the message text,
        // the list and the search box in it with findViewById.
        setContentView(R.layout.messaging_form_reply_message_template_list);
        
        initTitleBar(true, getString(R.string.messaging_select_reply_form_title), null);

        initialize();
    }
    
    /* (non-Javadoc)
     * @see com.pelrarel.ignition.application.view.TitleBarActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the editor started in getHelpFormTemp closes this list; any
        // other result leaves the user here to pick another template.
        if(requestCode == REQUEST_CODE_FINISH_SCREEN && 
            resultCode == RESULT_OK)
        {
            finish();
        }
    }
    
    
    /**
     * Initialize variables.
     */
    
    private void initialize()
    {
        // Both values are read from the starting intent's extras bundle, so the caller must supply
        // extras; the message id is passed on unchanged to the editor on every tap.
        mToBeReplyMessageId = this.getIntent().getExtras().getString(MESSAGING_SMART_FORM_TO_BE_REPLY_MESSAGE_ID);
        
        mReplyFormTemplate = this.getIntent().getExtras().getStringArray(MESSAGING_SMART_FORM_REPLY_MESSAGE_FORM_NUMBER);
        mMessageText = (TextView) findViewById(R.id.search_form_message);
        mOperationsList = (ListView) findViewById(R.id.messagign_reply_form_list);
        
        // A null or empty array of form numbers skips all database work and leads to the "no form
        // templates" message below.
        if(mReplyFormTemplate != null && mReplyFormTemplate.length != 0)
        {
        	mOptionList = getFormTemp();
        }
        else
        {
        	mOptionList = new ArrayList<OptionListItem>();
        }
        
        // Either branch settles which of the two views is visible; an adapter is only created here
        // when there are rows, and search later creates its own.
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
        // The watcher is attached even when the list starts empty, so typing always runs search
        // against mList.
        mSearchText.addTextChangedListener(mTextWatcher);
        
        mOperationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) 
            {
                Logger.get().v(LOG_TAG, "position: " + position);
                // The position indexes mOptionList, which stays in step with the adapter because
                // search replaces both together. Header rows carry id -1 and are ignored; a
                // template row's data is its form template id, set in createFormTemplateItem.
                if(mOptionList.get(position).getItemId() != SEPARATOR_ITEM_ID)
                {
                    // Help Form Template Type
                	getHelpFormTemp("TEMP_FORM_KEY", (Long)mOptionList.get(position).getData());
                }
            }
        });
    }
    
    /**
     * Builds the reply form template list grouped by category.
     */
    private List<OptionListItem> getFormTemp()
    {
        // With no categories for the driver, every template goes under one uncategorized header in
        // request order. Otherwise each template is matched to a category by categorySid, and each
        // category is kept once. Both lists are then sorted by sid so that a single cursor can
        // walk the templates category by category.
        String driverId = LoginApplication.getInstance().getDriverId();
        List<IFormTemplate> filteredFormTemplateList = new ArrayList<IFormTemplate>();
        List<IFormTemplateCategory> categoryList = MessageDatabaseHelper.getInstance().getAllFromCategory(driverId);
        List<IFormTemplate> uncategorizedFormTemplateList = new ArrayList<IFormTemplate>();
        List<IFormTemplateCategory> filteredCategoryList = new ArrayList<IFormTemplateCategory>();
        
        if(categoryList == null || categoryList.isEmpty())
        {
	    	for (String formNumber : mReplyFormTemplate)
			{
	    		IFormTemplate templateHead = MessageDatabaseHelper.getInstance().getManualFormTemplateHeaderInfoByFormNumber(formNumber,
			            driverId);
		        filteredFormTemplateList.add(templateHead);
			}
	        if(!filteredFormTemplateList.isEmpty())
	        {
	            // The header is a new FormTemplateCategory holding only the uncategorized name;
	            // genOptionList turns it into a separator row.
	            FormTemplateCategory category = new FormTemplateCategory();
	            category.setCategoryName(getResources().getString(R.string.messaging_form_template_uncategorized));
	            mList.add(category);
	            for(int i = 0; i < filteredFormTemplateList.size();i++)
	            {
	                mList.add(filteredFormTemplateList.get(i));
	            }
	        }
        }
        else
        {
        	for (String formNumber : mReplyFormTemplate)
			{
	    		IFormTemplate templateHead = MessageDatabaseHelper.getInstance().getManualFormTemplateHeaderInfoByFormNumber(formNumber,
			           driverId);
	    		
	    		if (templateHead != null)
	    		{
	    			boolean categoryMatched = false;
	    			
	    			// Stops at the first category with the same sid; a template whose sid matches
	    			// none of the driver's categories falls to uncategorizedFormTemplateList
	    			// instead.
	    			for (IFormTemplateCategory category : categoryList)
	    			{
	    				if (templateHead.getCategorySid() == category.getSid())
	    				{
	    					categoryMatched = true;
	    					
	    					boolean categoryFound = false;
	    					
	    					// Several templates can share a category, so the category is added to
	    					// filteredCategoryList only the first time; for example, templates
	    					// with sids 5, 5 and 7 yield categories 5 and 7.
	    					for (IFormTemplateCategory _category : filteredCategoryList)
	    					{
	    						if (_category.getSid() == templateHead.getCategorySid())
	    						{
	    							categoryFound = true;
	    							
	    							break;
	    						}
	    					}
	    					
	    					if (!categoryFound)
	    					{
		    					filteredCategoryList.add(category);
	    					}
			    			
	    					filteredFormTemplateList.add(templateHead);
	    					
		    				break;
	    				}
	    			}
	    			
	    			// Templates without a known category are listed as uncategorized
	    			if (!categoryMatched)
	    			{
	    				uncategorizedFormTemplateList.add(templateHead);
	    			}
	    		}
			}
	    	
	    	// Sorting templates and categories by the same ascending sid lets the merge below use
	    	// one cursor, count, that never goes back. Collections.sort is stable, so templates
	    	// with equal sids keep their request order, and the ordering by name happens later in
	    	// addItem.
	    	Collections.sort(filteredFormTemplateList, new FormTemplateSortByCategoryIdComparator());

	    	
	    	Collections.sort(filteredCategoryList, new FormTemplateCategoryComparator());
	    	
	        if(!filteredCategoryList.isEmpty())
	        {
	            // count lives outside the category loop, so each category resumes where the
	            // previous one stopped. Example: template sids 3, 3, 8 and categories 3, 8.
	            // Category 3 takes indices 0 and 1 and stops at index 2 because 8 > 3. Category 8
	            // then starts at index 2 and takes it.
	            int count = 0;
	            
	            for (int i = 0; i < filteredCategoryList.size(); i++)
	            {
	                IFormTemplateCategory category = filteredCategoryList.get(i);
	                
	                List<IFormTemplate> filteredTempList = new ArrayList<IFormTemplate>();
	                
	                if (!filteredFormTemplateList.isEmpty())
	                {
		                for (; count < filteredFormTemplateList.size(); count++)
		                {
		                	IFormTemplate template = filteredFormTemplateList.get(count);
		                    
		                    if (template.getCategorySid() == category.getSid())
		                    {
		                        filteredTempList.add(template);
		                    }
		                    else if (template.getCategorySid() > category.getSid())
		                    {
		                    	break;
		                    }
		                    else
		                    {
		                    	// A template whose sid is below the current category's sid was
		                    	// passed over by every earlier category, so it is set aside as
		                    	// uncategorized.
		                    	uncategorizedFormTemplateList.add(template);
		                    }
		                }
	                }
	                
                	if(!filteredTempList.isEmpty())
                	{
                		// addItem places each category by name rather than by sid, so the final
                		// header order is alphabetical; categories whose group came out empty get
                		// no header.
                		addItem(mList, category, filteredTempList);
                	}
	            }
	            
	            if (!filteredFormTemplateList.isEmpty())
	            {
	            	// Templates from count onward were not taken by any category and join the
	            	// uncategorized group.
	            	for(int i = count; i < filteredFormTemplateList.size(); i++)
	            	{
	            		uncategorizedFormTemplateList.add(filteredFormTemplateList.get(i));
	            	}
	            	
	            	// The uncategorized header is added after every addItem call, so it always
	            	// sits at the end of mList, with its templates left in the order they were
	            	// collected rather than sorted.
	            	if (!uncategorizedFormTemplateList.isEmpty())
	            	{
	            		IFormTemplateCategory category = new FormTemplateCategory();
	                    category.setCategoryName(getResources().getString(R.string.messaging_form_template_uncategorized));
	                    mList.add(category);
	                    mList.addAll(uncategorizedFormTemplateList);
	            	}
	            }
	        }
	        else
	        {
	            // Reached when no template matched a driver category; the unmatched templates are
	            // listed under one uncategorized header.
	            if(!uncategorizedFormTemplateList.isEmpty())
	            {
		    		IFormTemplateCategory uncategorizedFormTemplateCategory = new FormTemplateCategory();
		    		uncategorizedFormTemplateCategory.setCategoryName(getResources().getString(R.string.messaging_form_template_uncategorized));
		    		mList.add(uncategorizedFormTemplateCategory);
		    		
		    		for(int i = 0; i < uncategorizedFormTemplateList.size(); i++)
		            {
		                IFormTemplate template = uncategorizedFormTemplateList.get(i);
		                
		                mList.add(template);
		            }
	            }

	            if(!filteredFormTemplateList.isEmpty())
	            {
	                IFormTemplateCategory uncategorizedFormTemplateCategory = new FormTemplateCategory();
	                uncategorizedFormTemplateCategory.setCategoryName(getResources().getString(R.string.messaging_form_template_uncategorized));
	                mList.add(uncategorizedFormTemplateCategory);
	                
	                for(int i = 0; i < filteredFormTemplateList.size(); i++)
	                {
	                	IFormTemplate template = filteredFormTemplateList.get(i);
	                    
	                    mList.add(template);
	                }
	            }
	        }
        }
        // mList is a field that this method appends to, so it is built once per initialize; search
        // reads it afterwards as the full source list.
        return genOptionList(mList);
    }
    
    /**
     * Generates the option list items.
     */
    private List<OptionListItem> genOptionList(List<Object> list)
    {
        List<OptionListItem> newList = new ArrayList<OptionListItem>();
        if(!list.isEmpty())
        {
            // Template rows are numbered 0, 1, 2 in list order, skipping headers; for example,
            // header, A, B, header, C gives ids -1, 0, 1, -1, 2.
            int id = 0;
            for(Object item : list)
            {
                if(item instanceof IFormTemplateCategory)
                {
                    OptionListItem optionListItem = createFormCategoryItem((IFormTemplateCategory) item, SEPARATOR_ITEM_ID);
                    newList.add(optionListItem);
                }
                else if(item instanceof IFormTemplate)
                {
                    OptionListItem optionListItem = createFormTemplateItem((IFormTemplate) item, id);
                    newList.add(optionListItem);
                    id++;
                }
            }
        }
        
        return newList;
    }
    
    /**
     * Opens the form message editor to reply with the given form template.
     * 
     * @param tempType the form template type.
     * @param tempId the ID of a form template.
     */
    
    private void getHelpFormTemp(String tempType, long tempId)
    {
        Intent formEditIntent = new Intent(this, FormMessageEditActivity.class);
        // The template id is stored under the key passed in tempType, which the click handler
        // sets; the queue command and the reply message id tell the editor to build a reply.
        formEditIntent.putExtra(tempType, tempId);
        // Queue command for creating a message
        formEditIntent.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_REPLY);
        formEditIntent.putExtra("com.dorderix.messaging.view.form.reply.message.id", mToBeReplyMessageId);
        
        // Started for a result with REQUEST_CODE_FINISH_SCREEN so that onActivityResult can close
        // this list when the editor returns OK.
        startActivityForResult(formEditIntent, REQUEST_CODE_FINISH_SCREEN);
    }
    
    /**
     * Create form template item.
     */
    private OptionListItem createFormTemplateItem(IFormTemplate template, int id)
    {
        String formNumber = MessageUtils.formatFormNumber(template.getFormNumber());
        IFormTemplate formTemplateHead = MessageDatabaseHelper.getInstance().getFormTemplate(template.getFormTemplateId(), LoginApplication.getInstance().getDriverId());
        // The version comes from a second lookup by template id. If that lookup finds a header but
        // the version is blank, two spaces keep the columns aligned; if it finds nothing, the
        // version stays empty.
        String formVersion = "";
        
        if(formTemplateHead != null)
        {
        	formVersion = formTemplateHead.getFormVersion();
            
            if (StringUtils.isEmpty(formVersion))
            {
            	formVersion = "  ";
            }
        }
        
        String title = template.getFormTitle();
        // The row text is the number, version and title joined by three spaces each, with the
        // template id as the row's data for the click handler.
        OptionListItem item = new OptionListItem(id, formNumber + "   " + formVersion + "   " + title, template.getFormTemplateId());
        // The Value style spans the number, the version and both separators, so only the title
        // keeps the default look. Example: number "12" and version "1.0" give a span of 2 + 3 + 6
        // = 11 characters, ending just before the title.
        item.addSpan(new OptionListItem.TextAppearanceStyleSpanInfo(R.style.Dorderix_Value, 0, formNumber.length() + formVersion.length() + ("   ".length() * 2), Spannable.SPAN_INCLUSIVE_EXCLUSIVE));
        return item;
    }
    
    /**
     * Create form template Category item.
     */
    private OptionListItem createFormCategoryItem(IFormTemplateCategory category, int id)
    {
        // Header rows carry the id passed in, which both callers give as SEPARATOR_ITEM_ID, and
        // the whole category name gets the Description style.
        OptionListItem item = new OptionListItem(id, category.getCategoryName());
        item.addSpan(new OptionListItem.TextAppearanceStyleSpanInfo(R.style.Dorderix_Description, 0, category.getCategoryName().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE));
        return item;
    }
    
    /**
     * Add one category and its items after sorting.
     */
    private void addItem(List<Object> list, IFormTemplateCategory category, List<IFormTemplate> itemsList)
    {
        // Inserts the category before the first existing header whose name is greater, ignoring
        // case, or at the end if there is none. Its templates follow right after it, sorted by
        // FormTemplateComparator. Example: with headers "Fuel" and "Stops", adding "Loads" puts it
        // just before "Stops".
        if(list.isEmpty())
        {
            list.add(category);
            Collections.sort(itemsList, new FormTemplateComparator());
            for(IFormTemplate item:itemsList)
            {
                list.add(item);
            }
        }
        else
        {
            for(int j = 0; j < list.size(); j++)
            {
                Object listItem = list.get(j);
                if(listItem instanceof IFormTemplateCategory
                        && ((IFormTemplateCategory) listItem).getCategoryName().toUpperCase().compareTo(category.getCategoryName().toUpperCase()) > 0)
                {
                    list.add(j, category);
                    Collections.sort(itemsList, new FormTemplateComparator());
                    for(IFormTemplate item:itemsList)
                    {
                        // j is advanced before each insert so the templates land in order directly
                        // behind the new header, ahead of the header it was placed before.
                        j++;
                        list.add(j, item);
                    }
                    break;
                }
                else if(j == list.size() - 1)
                {
                    // Reaching the last element without finding a greater header means the new
                    // category sorts after all existing ones.
                    list.add(category);
                    Collections.sort(itemsList, new FormTemplateComparator());
                    for(IFormTemplate item:itemsList)
                    {
                        list.add(item);
                    }
                    break;
                }
            }
            
        }
    }
    
    /**
     * An empty string rebuilds all rows from mList. Otherwise the loop walks mList and collects
     * matching templates under the current header, turning a header and its matches into rows when
     * the next header is met or at the last element. Headers with no matches are dropped, and
     * template ids restart at 0 for the filtered rows.
     */
    private void search(String searchStr)
    {
        IFormTemplateCategory category = null;
        List<IFormTemplate> templateList;
        
        if(StringUtils.isEmpty(searchStr))
        {
            mOptionList = genOptionList(mList); 
        }
        else
        {
            templateList = new ArrayList<IFormTemplate>();
            mOptionList = new ArrayList<OptionListItem>();
            int id = 0;
            
            for(int i = 0; i < mList.size(); i++)
            {
                Object item = mList.get(i);
                if(item instanceof IFormTemplateCategory)
                {
                    if(category != null)
                    {
                        if(!templateList.isEmpty())
                        {
                            OptionListItem optionListItem = createFormCategoryItem(category, SEPARATOR_ITEM_ID);
                            mOptionList.add(optionListItem);
                            for(IFormTemplate template : templateList)
                            {
                                OptionListItem itemOp = createFormTemplateItem(template, id);
                                mOptionList.add(itemOp);
                                id++;
                            }
                        }
                    }
                    
                    // Starts a fresh group for the header just reached; the previous group, if it
                    // had matches, was already turned into rows above.
                    templateList.clear();
                    
                      category = (IFormTemplateCategory)item;
                        
                }
                else if(item instanceof IFormTemplate)
                {
                    IFormTemplate template = (IFormTemplate) item;
                    // The match is a case-insensitive substring of the formatted form number or of
                    // the title; for example, "rep" matches the title "Daily Report".
                    if (MessageUtils.formatFormNumber(template.getFormNumber()).toUpperCase().indexOf(searchStr.toUpperCase()) != -1 ||
                            template.getFormTitle().toUpperCase().indexOf(searchStr.toUpperCase()) != -1)
                    {
                        templateList.add(template);
                    }
                }
                
                // The last element has no following header to trigger output, so the final group
                // is written here.
                if(i == mList.size() - 1)
                {
                    if(category != null)
                    {
                        if(!templateList.isEmpty())
                        {
                            OptionListItem optionListItem = createFormCategoryItem(category, SEPARATOR_ITEM_ID);
                            mOptionList.add(optionListItem);
                            for(IFormTemplate template : templateList)
                            {
                                OptionListItem itemOp = createFormTemplateItem(template, id);
                                mOptionList.add(itemOp);
                                id++;
                            }
                        }
                    }
                }
            }
        }
        // An empty result shows "no form templates" for an empty search and "no results"
        // otherwise; whenever there are rows, a new adapter is made and set.
        if(mOptionList.isEmpty())
        {
            if(StringUtils.isEmpty(searchStr))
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
            mListAdapter = new OptionListAdapter(this, R.layout.common_option_list_item, android.R.id.text1, mOptionList, true);
            mOperationsList.setAdapter(mListAdapter);
        }
    }
    
    /**
     * Created with the no-argument constructor, the handler uses the looper of the thread that
     * constructs the activity, so search runs there in a later loop turn instead of inside the
     * text-change callback.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) 
        {
            super.handleMessage(msg);
            String searchStr = "";
            if(msg!=null)
            {
                switch(msg.what)
                {
                case FORM_TEMPLATE_SEARCH:
                    // The text arrives in the bundle under KEY_WORD, where the watcher put it.
                    searchStr = msg.getData().getString(KEY_WORD);
                    search(searchStr);
                    break;
                }
            }
        };
    };
    
    /** The TextWatcher to watch the search string. */
    private TextWatcher mTextWatcher = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {
            // Each change sends one message carrying the whole current text, read from mSearchText
            // rather than from s; queued messages run in order, so the last search reflects the
            // latest text.
            Message msg = Message.obtain();
            msg.what = FORM_TEMPLATE_SEARCH;
            
            Bundle data = new Bundle();
            data.putString(KEY_WORD, mSearchText.getText().toString());
            msg.setData(data);
            
            mHandler.sendMessage(msg);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            
        }
    };
    
    
    
    /** Form template Category Comparator. */
    private class FormTemplateCategoryComparator implements Comparator<Object>
    {

        @Override
        public int compare(Object category1, Object category2)
        {
            // Orders categories by ascending sid, only so that they line up with the sid-sorted
            // templates in getFormTemp.
            IFormTemplateCategory c1 = (IFormTemplateCategory)category1;
            IFormTemplateCategory c2 = (IFormTemplateCategory)category2;
            if (c1.getSid() > c2.getSid())
            {
                return 1;
            }
            else if (c1.getSid() == c2.getSid())
            {
                return 0;
            }
            else
            {
                return -1;
            }
        }
        
    }
    
    /** Form template Comparator. */
    private class FormTemplateComparator implements Comparator<Object>
    {

        public int compare(Object formTemplate1, Object formTemplate2)
        {
            IFormTemplate f1 = (IFormTemplate)formTemplate1;
            IFormTemplate f2 = (IFormTemplate)formTemplate2;
            
            // Shorter form numbers come first, and numbers of equal length compare ignoring case,
            // so "9" sorts before "10" and "a7" before "B2".
            if (f1.getFormNumber().length() > f2.getFormNumber().length())
            {
                return 1;
            }
            else if (f1.getFormNumber().length() == f2.getFormNumber().length())
            {
                if(f1.getFormNumber().toUpperCase().compareTo(f2.getFormNumber().toUpperCase()) > 0)
                {
                    return 1;
                }
                else if(f1.getFormNumber().toUpperCase().compareTo(f2.getFormNumber().toUpperCase()) < 0)
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
            	return -1;
            }
            
        }
        
    }
    
  
    
    /** Form Template sort by Category id Comparator. */
    private class FormTemplateSortByCategoryIdComparator implements Comparator<Object>
    {
        public int compare(Object formTemplate1, Object formTemplate2)
        {
            IFormTemplate f1 = (IFormTemplate)formTemplate1;
            IFormTemplate f2 = (IFormTemplate)formTemplate2;
            
            // Null templates sort ahead of all others; non-null ones go by ascending categorySid,
            // and equal sids compare as 0.
            if(f1 == null && f2 == null)
            {
            	return 0;
            }
            else if(f2 == null && f1 != null)
            {
            	return 1;
            }
            else if(f1 == null && f2 != null)
            {
            	return -1;
            }
            else if (f1.getCategorySid() > f2.getCategorySid())
            {
                return 1;
            }
            else if (f1.getCategorySid() == f2.getCategorySid())
            {
                return 0;
            }
            else
            {
                return -1;
            }
        }
    }
}
