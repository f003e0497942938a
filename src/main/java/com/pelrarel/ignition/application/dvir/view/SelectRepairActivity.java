/*
 * Lets the user mark which reported defects were repaired, then steers the certify-repair steps.
 * Defect ids from the intent become list rows that all start checked; unchecking a row marks that
 * defect as not repaired. Accept stores the checked ids on the DvirApplication. If every row is
 * still checked, it goes to detail input and then a final certification prompt. Otherwise it asks
 * a yes/no safety question, then detail input, then RepairConfirmActivity. onActivityResult chains
 * these steps by request code, and mRemainDefCnt picks the branch. Each step ends in close with
 * RESULT_OK or RESULT_FIRST_USER.
 */
package com.pelrarel.ignition.application.dvir.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class SelectRepairActivity extends BaseDvirTitleBarActivity implements OnItemClickListener{
    
    /**
     * Incoming extra holding the defect ids to list.
     */
    public static final String KEY_DEFECT_ID_LIST = "SelectRepairActivity.KEY_DEFECT_ID_LIST";
    /**
     * Outgoing extra that gives RepairConfirmActivity the number of unrepaired defects.
     */
    public static final String KEY_DEFECT_COUNT = "SelectRepairActivity.KEY_DEFECT_COUNT";
    
    /**
     * Request codes that tell onActivityResult which child step has returned.
     */
    private static final int REQUEST_INPUT_REPAIR_DETAIL = 1;
    private static final int REQUEST_REPAIR_CERTIFICATION = 2;
    private static final int REQUEST_SAFETY_CONFIRMATION = 3;
    private static final int REQUEST_REPAIR_CONFIRMATION = 4;
    
    /**
     * One row per defect id, in the same order; checked means repaired.
     */
    private ArrayList<OptionListItem> mOptionList;
    private ArrayList<Integer> mDefectIdList;
    private DvirApplication mDvirApp;
    
    private ListView mListView;
    private Button mAcceptBtn;
    
    private CheckedAdapter mAdapter;
    
    /**
     * Count of unchecked rows. It stays 0 until a row is toggled, since all rows start checked,
     * and only onItemClick updates it.
     */
    private int mRemainDefCnt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_with_buttons_layout);
        initialize();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_INPUT_REPAIR_DETAIL)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // The details are stored on the shared application so later steps and the event
                // can use them.
                mDvirApp.setWorkPerformed(data.getStringExtra(RepairDetailInputActivity.KEY_WORK_PERFORMED));
                mDvirApp.setRepairedBy(data.getStringExtra(RepairDetailInputActivity.KEY_REPAIRED_BY));
                mDvirApp.setRepairedDt(new DTDateTime(data.getLongExtra(RepairDetailInputActivity.KEY_REPAIR_DATE, -1l)));
                                
                // With no defects left, the final certification prompt follows. Otherwise
                // RepairConfirmActivity shows the remaining count and creates the event itself.
                if(mRemainDefCnt == 0)
                {
                    startRepairCertification();
                }
                else
                {
                    startRepairConfirmation();
                }
            }
            else if(resultCode == Activity.RESULT_FIRST_USER)
            {
                close(Activity.RESULT_FIRST_USER);
            }
        }
        else if(requestCode == REQUEST_REPAIR_CERTIFICATION)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // Every defect was repaired, so the asset is marked safe before the event is
                // created here.
                mDvirApp.setAssetSafe(true);
                mDvirApp.createCertifyRepairEvent();
                close(Activity.RESULT_OK);
            }
            else if(resultCode == Activity.RESULT_CANCELED)
            {
                close(Activity.RESULT_FIRST_USER);
            }
        }
        else if(requestCode == REQUEST_SAFETY_CONFIRMATION)
        {            
            // Any result other than OK, including back, records the asset as not safe; detail
            // input follows either way.
            if(resultCode == Activity.RESULT_OK)
            {
                mDvirApp.setAssetSafe(true);
            }
            else
            {
                mDvirApp.setAssetSafe(false);
            }
            
            inputRepairInfo();
        }
        else if(requestCode == REQUEST_REPAIR_CONFIRMATION)
        {
            // RepairConfirmActivity has already created the event on OK, so this only closes.
            if(resultCode == Activity.RESULT_OK)
            {                
                close(Activity.RESULT_OK);
            } 
            else if(resultCode == Activity.RESULT_FIRST_USER)
            {                
                close(Activity.RESULT_FIRST_USER);
            } 
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Toggles the model's flag; CHOICE_MODE_MULTIPLE toggles the ListView's own checkmark, so
        // the two stay in step.
        mOptionList.get(position).setChecked(!mOptionList.get(position).isChecked());
        mRemainDefCnt = getDefectsCount();
        // Accept stays enabled only while at least one row is checked. Example: 3 rows with 3
        // unchecked gives 3 < 3, which is false, so Accept is disabled.
        mAcceptBtn.setEnabled(mRemainDefCnt<mOptionList.size());
    }
    
    private void close(int result)
    {
        setResult(result);
        this.finish();       
    }

    private void initialize()
    {
        // Fetched first, because getOptionList reads the repair vehicle type through
        // getDefectNames.
        mDvirApp = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
        
        initTitleBar(true, getString(R.string.dvir_certify_repair_title_select_repairs_made), null);  
        
        Intent intent = getIntent();
        
        mDefectIdList = intent.getIntegerArrayListExtra(KEY_DEFECT_ID_LIST);
        if (mDefectIdList != null)
        {
            mOptionList = getOptionList(mDefectIdList);
        }
        
        mListView = (ListView) findViewById(R.id.msg_list);
        
        mAcceptBtn = (Button) findViewById(R.id.common_buttons_layout_btn_left);
        mAcceptBtn.setText(R.string.btn_accept);
        mAcceptBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked ids are saved before branching, so both paths work with the same
                // selection.
                mDvirApp.setRepairedDefectIds(getRepairedDefectIds());
                // No unchecked rows means every defect was repaired, so the safety question is
                // skipped.
                if(mRemainDefCnt == 0)
                {
                    inputRepairInfo();
                }
                else
                {
                    startSafetyConfirmation();
                }
            }
        });
        
        Button cancel = (Button) findViewById(R.id.common_buttons_layout_btn_right);
        cancel.setText(R.string.btn_cancel);
        cancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
               close(Activity.RESULT_FIRST_USER);
            }
        });
        
        mAdapter = new CheckedAdapter(this, R.layout.common_multiple_choices_list_item, android.R.id.text1, mOptionList);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Multiple-choice mode together with setChecked shows a checkmark for every row checked in
        // the model, which is all rows at start.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setChecked();
        
    }
    
    /**
     * Only vehicle type 1 yields a name list; other types return null, and getOptionList then
     * labels rows with "".
     */
    private List<String> getDefectNames(ArrayList<Integer> defectIdList)
    {
        List<String> names = null;
        if(mDvirApp.getRepairVehicleType() == 1)
        {
            names = getVehicleDefectNames(defectIdList);
        }

        return names;
    }
    
    private ArrayList<OptionListItem> getOptionList(ArrayList<Integer> defectIdList)
    {
        ArrayList<OptionListItem> optionList = new ArrayList<OptionListItem>();
        
        List<String> defectNames = getDefectNames(defectIdList);
        
        int count = defectIdList.size();

        OptionListItem item;
        for(int i = 0; i < count; i++)
        {
            // Names are matched to ids by index, so the name list must be at least as long as the
            // id list.
            item = new OptionListItem(defectIdList.get(i), (defectNames != null) ? defectNames.get(i) : "");
            item.setChecked(true);
            optionList.add(item);
        }

        return optionList;
    }
    
    /**
     * Returns exactly one entry per id, which keeps defectNames.get(i) in range in getOptionList.
     */
    private List<String> getVehicleDefectNames(ArrayList<Integer> defectIdList)
    {
        // One empty name per defect id
        List<String> names = new ArrayList<String>();
        String defName = "";
        for(Integer id: defectIdList)
        {
            names.add(defName);
        }
        
        return names;
    }
    
    /**
     * Counts unchecked rows, that is, defects left unrepaired; 4 rows with 1 unchecked gives 1.
     */
    private int getDefectsCount()
    {
        int removeNum = 0;
        int count = mOptionList.size();
        for(int i =0; i < count; i++)
        {
            if(!mOptionList.get(i).isChecked())
            {
                removeNum++;
            }
        }

        return removeNum;
    }
    
    /**
     * Collects the ids of checked rows, in list order.
     */
    private List<Integer> getRepairedDefectIds()
    {
        List<Integer> repairedDefectIds = new ArrayList<Integer>();
        int count = mOptionList.size();
        OptionListItem item;
        for(int i =0; i < count; i++)
        {
            item = mOptionList.get(i);
            if(item.isChecked())
            {
                repairedDefectIds.add(item.getItemId());
            }
        }

        return repairedDefectIds;
    }
    
    private void inputRepairInfo()
    {
        Intent intent = new Intent(this, RepairDetailInputActivity.class);
        this.startActivityForResult(intent, REQUEST_INPUT_REPAIR_DETAIL);
    }
    
    private void startRepairCertification()
    {
        // Shows a confirm screen whose message names the repairer; it must run after detail input
        // has set getRepairedBy. Its result arrives under REQUEST_REPAIR_CERTIFICATION.
        startConfirmActivityCannotGoBack(true, 
                getString(R.string.dvir_certify_repair_title_repair_certification), 
                null, 
                false, 
                getString(R.string.dvir_certify_repair_repair_certification_msg, mDvirApp.getRepairedBy()), 
                getString(R.string.btn_confirm),
                getString(R.string.btn_cancel),
                REQUEST_REPAIR_CERTIFICATION);
    }
    
    private void startSafetyConfirmation()
    {
        // Yes/No answers come back as OK and not-OK under REQUEST_SAFETY_CONFIRMATION. The message
        // includes the lower-case vehicle name.
        startConfirmActivityCannotGoBack(true, 
                getString(R.string.dvir_certify_repair_title_safety_confirmation), 
                null, 
                false, 
                getString(R.string.dvir_certify_repair_safety_confirmation_msg, getLowercaseVehicleName()), 
                getString(R.string.btn_yes),
                getString(R.string.btn_no),
                REQUEST_SAFETY_CONFIRMATION);
    }
    
    private void startRepairConfirmation()
    {
        Intent intent = new Intent(this, RepairConfirmActivity.class);
        // The remaining count decides whether RepairConfirmActivity shows the defective or the
        // satisfactory condition.
        intent.putExtra(KEY_DEFECT_COUNT, mRemainDefCnt);
        this.startActivityForResult(intent, REQUEST_REPAIR_CONFIRMATION);
    }
    
    private String getLowercaseVehicleName()
    {
        String vehicleName = "";
        // Only type 1 gets a name; other types leave the message with an empty string.
        if(mDvirApp.getRepairVehicleType() == 1)
        {
            vehicleName = getString(R.string.inspection_lower_case_vehicle);  
        }
        
        return vehicleName;        
    }
    
    private void setChecked()
    {
        // Clears first, so only rows checked in the model end up checked.
        mListView.clearChoices();
        
        int count = mOptionList.size();
        
        OptionListItem entry;
        for(int i = 0; i < count; i++)
        {
            entry = mOptionList.get(i);
            // Null entries are skipped instead of dereferenced.
            if(entry != null && entry.isChecked() )
            {
                mListView.setItemChecked(i, true);
            }
        }     
    }
    
    /**
     * Renders each row's label into a CheckedTextView; the checkmark state comes from the
     * ListView's choice state, not from this adapter.
     */
    private class CheckedAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        private int mResource;

        private int mCheckedTextResourceId;

        private List<OptionListItem> mList;

        public CheckedAdapter(Context context, int layoutResourceId, int checkedTextResourceId, List<OptionListItem> list)
        {
            mInflater = LayoutInflater.from(context);
            mResource = layoutResourceId;
            mCheckedTextResourceId = checkedTextResourceId;
            mList = list;
        }

        @Override
        public int getCount()
        {
            // A null list gives zero rows.
            return (mList == null) ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself, not the OptionListItem; row data is read from mList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            if (view == null)
            {
                // Inflates only when no recycled view is offered; otherwise the recycled row is
                // relabelled.
                view = mInflater.inflate(mResource, null);
            }

            CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(mCheckedTextResourceId);
            // If the layout lacks the text id, the row is returned without a label.
            if (checkedTextView != null)
            {
                checkedTextView.setText(mList.get(position).getLabel());
            }

            return view;
        }

    }
}
