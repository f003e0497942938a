/*
 * Reads an option list config from the launching intent, shows its items as a checkable list and
 * returns the config when OK is pressed, or a cancel result otherwise. initialize wires the views
 * from onCreate, onResume re-applies each item's checked flag to the list, and onItemClick toggles
 * items and enables OK only while their states differ from those at start.
 */
package com.pelrarel.ignition.application.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Activity showing a list of checkable options.
 */
public class CheckedListActivity extends TitleBarActivity implements AdapterView.OnItemClickListener 
{
	private ListView m_listView;
	private OptionListConfig m_config;
	private List<OptionListItem> m_list;
	/**
	 * Checked state of each item when the activity was created, used to tell whether the driver
	 * changed anything.
	 */
	private boolean[] m_list_checked;
	
	/**
	 * The same key carries the incoming config and the returned result.
	 */
	public final static String KEY_LIST_CONFIG = "com.TPG.tpMobile.Common.Forms.config";	
	
	private Button btnAccept=null;
		
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_list_with_buttons_layout);
        
        initialize();
    }

	@Override
	protected void onResume() 
	{
		super.onResume();		
		setDefaultChecked();
	}
	
	private void initialize()
    {
		m_listView = (ListView)findViewById(R.id.msg_list);
		
		btnAccept = (Button)findViewById(R.id.common_buttons_layout_btn_left);		
		btnAccept.setText(R.string.btn_ok);
		btnAccept.setEnabled(false);
		
		Button btnCancel = (Button)findViewById(R.id.common_buttons_layout_btn_right);
        btnCancel.setText(R.string.btn_cancel);
		
		Intent intent = getIntent();
		m_config = (OptionListConfig)intent.getParcelableExtra(KEY_LIST_CONFIG);
		
		// Without a config, m_list stays null and neither button gets a listener.
		if(m_config != null)
		{
			m_list  = m_config.getListItems();
			
			m_list_checked = new boolean[m_list.size()];		
			for(int i=0; i<m_list.size(); i++)
			{
				m_list_checked[i] = m_list.get(i).isChecked();				
			}
			
			initTitleBar(true, m_config.getListTitle(), null);
				
			// Only multiple-choice mode sets an adapter and click listener; other modes leave the
			// list empty, so onItemClick never runs.
			if(m_config.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
			{				
				//Context, layout, element id, array.
				m_listView.setAdapter(new ArrayAdapter<OptionListItem>(this, R.layout.common_multiple_choices_list_item,
																		android.R.id.text1, m_list));
	        
		        m_listView.setItemsCanFocus(false);
		        m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		        m_listView.setOnItemClickListener(this);				
			}
			
			btnAccept.setText(m_config.getButtonCaption());
			btnCancel.setText(m_config.getAdditionalButtonCaption());
			
			// Mode 1 shows only OK, mode 2 shows both buttons, and any other value hides both.
			switch(m_config.getButtonMode())
			{			
			case 1:			
				btnCancel.setVisibility(View.GONE);
				break;
				
			case 2:
				break;
				
			default:
				btnAccept.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				break;
			}
			
			btnAccept.setOnClickListener(new View.OnClickListener() 
	        { 
				@Override
				public void onClick(View v) 
	            {
					Intent i = new Intent();				    
					// Returns m_config, whose list items were toggled in onItemClick.
					i.putExtra(KEY_LIST_CONFIG, m_config);
				    setResult(RESULT_OK, i);
				    
				    finish();
	            }
	        }); 
			
			btnCancel.setOnClickListener(new View.OnClickListener() 
	        { 
                @Override
                public void onClick(View v) 
                {
                    setResult(RESULT_CANCELED);				    
                    finish();
                }
	        });		
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		m_list.get(position).setChecked(!m_list.get(position).isChecked());
		
		// The first difference enables OK and stops; if none differs, the last pass leaves it
		// disabled. Example: start [true,false], click item 1 gives [true,true], so i=1 differs
		// and OK is enabled; clicking it again restores the start and disables OK.
		for(int i=0; i<m_list.size(); i++)
		{
			if(m_list.get(i).isChecked() != m_list_checked[i])
			{
				btnAccept.setEnabled(true);
				break;
			}
			else
			{
				btnAccept.setEnabled(false);
			}			
		}
	}
	
	private void setDefaultChecked()
	{	
		// Clearing first makes the widget match the items' flags exactly, including unchecked
		// ones.
		m_listView.clearChoices();
		
		// No list when the activity was started without a config.
		if (m_list == null)
		{
			return;
		}
		
		for(int i=0; i<m_list.size(); i++)
		{
			OptionListItem item = m_list.get(i);

			if ( item != null)
			{
				if(item.isChecked())
					m_listView.setItemChecked(i, true);
			}
		}
	}
}
