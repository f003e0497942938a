package com.dorderix.messaging.form;

import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Template metadata plus its top-level fields (pages and repeats).
 */
public class FormTemplate implements IFormTemplate
{
    public static final int TEMPLATE_TYPE_NORMAL = 1;	// normal template type
    public static final int TEMPLATE_TYPE_OTA = 3;
    public static final int TEMPLATE_TYPE_TRIPACTIVITYREPLY = 4;
    public static final int TEMPLATE_TYPE_TRIPCOMPLETED = 5;
    public static final int TEMPLATE_TYPE_TRIPSUSPENDED = 6;
    public static final int TEMPLATE_TYPE_RPCMETHODCALL = 7;
    public static final int TEMPLATE_TYPE_RPCMETHODCALLRESPONSE = 8;
    public static final int TEMPLATE_TYPE_DVIR_INSPECTION = 9;		// DVIR INSPECTION TEMPLATE
    public static final int TEMPLATE_TYPE_DVIR_LAST_INSPECTION = 10;
    public static final int TEMPLATE_TYPE_INVALID = 0;
    public static final int TEMPLATE_TYPE_SCHEDULE = 2;
    
    private final List<IFieldBase> mAllFields = new ArrayList<>();    
    /**
     * Built lazily on first request and never rebuilt, so fields added after that are missing from
     * it until the template is recreated.
     */
    private List<IFormField> mAllFormFields; 	// the global field list collecting from each page 
	private long mFormTemplateId = -1;			// The unique ID for the template.
	private String mCompanyIdentity;			// The company identity for the template.
    private long mOrganizationSid;				// The organization identity for the template.
    private long mCategorySid;					// This identifies the unique ID for a category for the template.
    private List<String> mReplyForms;			// The forms that can be used as responses for this template.
    private boolean mMarkForDelete;				// Defines if the template is to be deleted.
    private long mModifiedBy;					// The user for the last modified/created.
    private DTDateTime mModifiedDate;			// The date this was modified.
    private byte[] mTemplateBody;				// The template body.
    private String mDirection;					// The direction of the message.
    private String mStatus;						// The status of the template.
    private boolean mIsArchivable;				// Defines if forms sent from this template are archived.
    private String mFormTitle;					// The friendly name for the template.
    private String mFormNumber;					// The number given to the template.
    private String mFormVersion;				// The version number for the template.
    private String mDescription;				// The description for the template.
    private int mFormPriority;					// The form priority (1 = Low Priority, 2 = Normal Priority, 3 = High Priority).
    private boolean mIsTesting;					// Defines if this form is In Test.
    private String mScheduledStopType;			// The Schedule Stop Trigger Type for this template.       
    private boolean mIsAutomatedForm;			// Identifies whether or not this template is an automated form
    private String mSubjectDisplayField;		// The field ID that is displayed as the "title" of the form.
    private String mMessageEventTrigger;		// Stores the Message Event Trigger value.
    private long mCheckSum;						// Forms version CheckSum
    private boolean mMarkDeletedForLocal;	
    private int mTemplateType = TEMPLATE_TYPE_NORMAL;	// The form type for this template.
        
    public void addToFieldList(IFieldBase aField)
    {            
        mAllFields.add(aField);                  
    }
    
    public void addFieldList(List<? extends IFieldBase> fieldList)
    {
    	if(fieldList == null || fieldList.size() <= 0)
    	{
    		return;
    	}    	
        mAllFields.addAll(fieldList);
    }
    
    public List<IFormField> getFormFieldList()
    {    	
    	if(mAllFormFields == null) 
    	{
    		mAllFormFields = new ArrayList<IFormField>();
    		for(IFieldBase field : mAllFields)
    		{
    			field.takeAllFormFields(mAllFormFields);
    		}
    	}
    	
    	return mAllFormFields;
    }
    
    public List<IFieldBase> getAllFields()
    {
    	return mAllFields;
    }
    
    public long getFormTemplateId()
    {
    	return mFormTemplateId;
    }
    
    public void setFormTemplateId(long formTemplateId)
    {
    	mFormTemplateId = formTemplateId;
    }
    
	public String getCompanyIdentity() {
		return mCompanyIdentity;
	}

	public void setCompanyIdentity(String companyIdentity) {
		this.mCompanyIdentity = companyIdentity;
	}
	
    public long getOrganizationSid()
    {
    	return mOrganizationSid;
    }
    
    public void setOrganizationSid(long organizationSid)
    {
        mOrganizationSid = organizationSid;
    }
    
    public long getCategorySid()
    {
    	return mCategorySid;
    }
    
    public void setCategorySid(long categorySid)
    {
        mCategorySid = categorySid;
    }
    
    
	public List<String> getReplyForms() {
		 return mReplyForms;
	}

	public void setReplyForms(List<String> replyForms) {
		this.mReplyForms = replyForms;
	}
	
    public boolean getMarkForDelete()
    {    	
    	return mMarkForDelete;
    }
        
    public void setMarkForDelete(boolean markForDelete)
    {
    	mMarkForDelete = markForDelete;
    }
    
    /**
     * The int overloads treat only 1 as true; every other value, including 2, gives false.
     */
    public void setMarkForDelete(int markForDelete)
    {    	    
        boolean flg = (markForDelete == 1);
    	mMarkForDelete = flg;
    }
    
    public long getModifiedBy()
    {
    	return mModifiedBy;
    }
    
    public void setModifiedBy(long modifiedBy)
    {
        mModifiedBy = modifiedBy;
    }
    
    
    public DTDateTime getModifiedDate()
    {
    	return mModifiedDate;
    }
    
    public void setModifiedDate(DTDateTime modifiedDate)
    {
        mModifiedDate = modifiedDate;
    }
    
    public byte[] getTemplateBody()
    {
    	return mTemplateBody;
    }
    
    public void setTemplateBody(byte[] templateBody)
    {
    	mTemplateBody = templateBody;
    }
    
    public String getDirection()
    {
    	return mDirection;
    }
    
    public void setDirection(String direction)
    {
        mDirection = direction;
    }
    
    public String getStatus()
    {
    	return mStatus;
    }
    
    public void setStatus(String status)
    {
        mStatus = status;
    }
    
    /// <summary>
    /// Indicates whether the messages of this template should be archived
    /// </summary>
    public boolean isArchivable()
    {
    	return mIsArchivable;
    }
        
    public void setIsArchivable(boolean isArchivable)
    {
    	mIsArchivable = isArchivable;
    }

    public void setIsArchivable(int isArchivable)
    {
    	boolean flg = (isArchivable == 1);
    	mIsArchivable = flg;
    }

    /// Form title
    public String getFormTitle()
    {
    	return mFormTitle;
    }
        
    /// Form title
    public void setFormTitle(String formTitle)
    {
    	mFormTitle = formTitle;
    }
    
    /// Whether this template is the RPC method call system form
    public boolean isFormRPCCallMessage()
    {
    	// Only the exact, case-sensitive form number marks the RPC call form; a null number gives
    	// false.
    	return "Sys_1000".equals(mFormNumber);
    }

    /// Form number
    public String getFormNumber()
    {
    	return mFormNumber;   
    }
        
    /// Form number
    public void setFormNumber(String formNumber)
    {
    	mFormNumber = formNumber;
    }

    /// Form version
    public String getFormVersion()
    {
    	return mFormVersion;   
    }
        
    /// Form version
    public void setFormVersion(String formVersion)
    {
    	mFormVersion = formVersion;
    }

    /// Form description
    public String getDescription()
    {
    	return mDescription;   
    }
        
    /// Form description
    public void setDescription(String description)
    {
    	mDescription = description;    	
    }

    /// Form priority (High/Normal/Low)
    public int getFormPriority()
    {
    	return mFormPriority;
    }
    
    /// Form priority (High/Normal/Low)
    public void setFormPriority(int priority)
    {
    	mFormPriority = priority;
    }
    
    /// Form priority as String 
    public void setFormPriority(String priority)
    {
    	// Only the exact strings High, Normal and Low are mapped (3, 2, 1); empty or anything else
    	// gives Normal (2).
    	if(StringUtils.isEmpty(priority))
    	{
    		mFormPriority = 2;
    	}
    	else if (priority.equals("High"))
        {
    		mFormPriority = 3;
        }
        else if (priority.equals("Normal"))
        {
        	mFormPriority = 2;
        }
        else if (priority.equals("Low"))
        {
        	mFormPriority = 1;
        }
        else
        {
        	mFormPriority = 2;
        }
    }
    
    /**
     * User assigned boolean to set the message form as in-test or not
     */
    public boolean isTesting()
    {
    	return mIsTesting;
    }
        
    public void setIsTesting(boolean isTesting)
    {
    	mIsTesting = isTesting;
    }

    /**
     * User assigned boolean to set the message form as in-test or not
     */
    public void setIsTesting(int isTesting)
    {
    	boolean flg = (isTesting == 1);
    	mIsTesting = flg;
    }
    
    /// Schedule Stop Type assigned to message form
    public String getScheduledStopType()
    {
    	return mScheduledStopType;
    }
        
    public void setScheduledStopType(String scheduledStopType)
    {
    	mScheduledStopType = scheduledStopType;    	
    }

    /**
     * Defines if the message form is automated or not
     */
    public boolean isAutomatedForm()
    {
    	return mIsAutomatedForm;
    }
        
    public void setIsAutomatedForm(boolean isAutomatedForm)
    {
    	mIsAutomatedForm = isAutomatedForm;
    }
    
    public void setIsAutomatedForm(int isAutomatedForm)
    {
    	boolean flag = (isAutomatedForm == 1);
    	mIsAutomatedForm = flag;
    }
    
    /**
     * Predefined subject display field of a message form
     */
    public String getSubjectDisplayField()
    {
    	return mSubjectDisplayField;
    }
        
    public void setSubjectDisplayField(String subjectDisplayField)
    {
    	mSubjectDisplayField = subjectDisplayField;    	
    }

    public String getMessageEventTrigger() {
		return mMessageEventTrigger;
	}

	public void setMessageEventTrigger(String messageEventTrigger) {
		this.mMessageEventTrigger = messageEventTrigger;
	}

	public long getCheckSum() {
		return mCheckSum;
	}

	public void setCheckSum(long checkSum) {
		this.mCheckSum = checkSum;
	}

	public boolean isMarkDeletedForLocal() {
		return mMarkDeletedForLocal;
	}

	public void setMarkDeletedForLocal(boolean markDeletedForLocal) {
		this.mMarkDeletedForLocal = markDeletedForLocal;
	}

	public void setMarkDeletedForLocal(int markDeletedForLocal) {
		this.mMarkDeletedForLocal = (markDeletedForLocal == 1);
	}
	
	public void sort()
	{
				
        if (!mAllFields.isEmpty())
        {
            for (IFieldBase field : mAllFields)
            {                
                // Each field sorts its children before the top level is sorted by page and then
                // sequence.
                field.sort();
            }

            Collections.sort(mAllFields, new FormFieldComparator());
        }
		
	}
	
	/**
     * 	Funtion Description: 
     * 		get a formField by fieldName	     
     *	@param	fieldName 
     *			The name of the formField
     *	@retval	the FormField if found or null if failed
     */
	public IFormField getFormFieldByFieldName(String fieldName)
	{
		// Returns the first match in field order, so call sort first if page order matters.
		if(StringUtils.isEmpty(fieldName) || mAllFields.isEmpty())
		{
			return null;
		}
		
		IFormField formField = null;
		for(IFieldBase field : mAllFields)
		{			
			formField = field.getFormFieldByFieldName(fieldName);
			
			if(formField != null)
			{
				return formField;
			}
		}
		return null;
	}

	@Override
	public int getTemplateType()
	{		
		return mTemplateType;
	}

	@Override
	public void setTemplateType(int templateType)
	{		
		mTemplateType = templateType;
	}

	@Override
	public boolean isScheduledStop() 
	{		
		return (mTemplateType == TEMPLATE_TYPE_SCHEDULE);
	}

	@Override
	public boolean isNormalVisibleForm() 
	{			
		return (mTemplateType == TEMPLATE_TYPE_NORMAL || mTemplateType == TEMPLATE_TYPE_OTA 
				|| mTemplateType == TEMPLATE_TYPE_TRIPACTIVITYREPLY
				|| mTemplateType == TEMPLATE_TYPE_TRIPCOMPLETED
				|| mTemplateType == TEMPLATE_TYPE_TRIPSUSPENDED);
	}
	
	@Override
	public boolean isInspectionForm()
	{
	   // Checks the DVIR inspection type.
	   return (mTemplateType == TEMPLATE_TYPE_DVIR_INSPECTION);
	}

	@Override
	public boolean isLastInspectionForm() 
	{			
		// Checks the DVIR last inspection type.
		return (mTemplateType == TEMPLATE_TYPE_DVIR_LAST_INSPECTION);
	}

	@Override
	public boolean IsTemplateParseSuccess()
	{
		// The id starts at -1, so a template counts as parsed only once a positive id has been
		// set.
		return (mFormTemplateId > 0);
	}
	
	/**
	 * Orders fields by page id, then by sequence, e.g. page 1 seq 5 comes before page 2 seq 1;
	 * equal page and sequence compare as 0.
	 */
	public static class FormFieldComparator implements Comparator<IFieldBase>
    {
		@Override
		public int compare(IFieldBase lhs, IFieldBase rhs)
		{        
			if (lhs.getPageId() < rhs.getPageId())
			{
				return -1;
			}
			else if (lhs.getPageId() == rhs.getPageId())
			{
				if (lhs.getSequence() < rhs.getSequence())
				{
					return -1;
				}
				else if (lhs.getSequence() == rhs.getSequence())
				{
					return 0;
				}
			}
		
			return 1;
		}
    }

}
