/*
 * Shows the inspection menu as a list whose entries come from InspectionViewModel's live data, and
 * passes each tap back to the view model. The view model then calls the IInspectionContract.View
 * methods here to open the follow-up screens. The launch intent's mode, short-way command, app id
 * and inspection item reach the view model through start() only on a fresh launch, not when the
 * activity is rebuilt from saved state. Screens opened for a result report back through
 * onActivityResult to the view model's result(). showDropTrailerScreen opens this same activity
 * again in mode 2, which titles it as a drop trailer inspection.
 */
package com.pelrarel.ignition.application.dvir.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.dvir.view.form.InspectionFormMessageEditActivity;
import com.pelrarel.ignition.application.dvir.view.form.InspectionPreviousReviewActivity;
import com.pelrarel.ignition.application.dvir.view.viewmodel.InspectionViewModel;
import com.pelrarel.ignition.application.hos.view.HOSDSManualLocationActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.inspect.InspectionItem;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class InspectionActivity extends BaseDvirTitleBarActivity implements IInspectionContract.View
{
    private static final String LOG_TAG = InspectionActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate; other screens that open this activity must use these
     * exact strings.
     */
    public static final String KEY_INSPECTION_ITEMS_MODE = "com.pelrarel.ignition.application.dvir.view.InspectionActivity.KEY_INSPECTION_ITEMS_MODE";
    public static final String KEY_SHORT_WAY = "com.pelrarel.ignition.application.dvir.view.InspectionActivity.KEY_SHORT_WAY";
    public static final String KEY_INSPECTION_ITEM = "com.pelrarel.ignition.application.dvir.view.InspectionActivity.KEY_INSPECTION_ITEM";
    /**
     * Default app id when the caller puts no app id extra; it is handed to the view model
     * unchanged.
     */
    public static final int NULL_APP_ID = -1;

    /**
     * The adapter is built over this same list instance, so the observer must clear and refill it
     * in place; assigning a new list would leave the adapter showing the old entries.
     */
    private final List<OptionListItem> mOptionList = new ArrayList<>();
    private OptionListAdapter mOptionListAdapter;
    private InspectionViewModel mViewModel;

    public InspectionActivity()
    {
        // Stops the base class from supplying its default view model, since onCreate creates
        // InspectionViewModel and registers it with initViewModel.
        mUseDefaultViewModel = false;
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_option_list);
        Logger.get().d(LOG_TAG, "onCreate() Starting");

        // A missing extra gives 0, which updateTitle treats as the plain select-inspection title.
        int inspectionItemsMode = getIntent().getIntExtra(KEY_INSPECTION_ITEMS_MODE, 0);

        // The title bar starts with the select-inspection text, and updateTitle replaces it at
        // once for modes 1 and 2.
        initTitleBar(true, getString(R.string.dvir_select_inspection), null);
        updateTitle(inspectionItemsMode);
        // ViewModelProvider returns the same instance when the activity is recreated, such as on
        // rotation, so the menu state outlives the activity object.
        mViewModel = new ViewModelProvider(this).get(InspectionViewModel.class);
        initViewModel(mViewModel, this);
        // The adapter must exist before the observer below is registered, because onChanged calls
        // notifyDataSetChanged on it.
        initialize();

        mViewModel.getMenuListLiveData().observe(this, new Observer<List<OptionListItem>>()
        {
            @Override
            public void onChanged(List<OptionListItem> optionListItems)
            {
                mOptionList.clear();
                mOptionList.addAll(optionListItems);
                mOptionListAdapter.notifyDataSetChanged();
            }
        });

        // On recreation the retained view model has already started, so calling start() again
        // would restart the inspection flow.
        if (savedInstanceState == null)
        {
            int scan_command = getIntent().getIntExtra(KEY_SHORT_WAY, 0);
            // This key is a literal, not one of the constants above, and showDropTrailerScreen
            // writes the same literal; the two must stay identical.
            int appId = getIntent().getIntExtra("IInspectionContract.KEY_APP_ID", NULL_APP_ID);
            // Null when the caller passes no inspection item; the view model receives the null as
            // it is.
            InspectionItem shortWayDutyItem = getIntent().getParcelableExtra(KEY_INSPECTION_ITEM);
            mViewModel.start(inspectionItemsMode, scan_command, appId, shortWayDutyItem);
        }
    }

    /**
     * Called when an activity launched exits
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded, and the view model matches it to the requestId it passed to
        // one of the show methods below.
        mViewModel.result(requestCode, resultCode, data);
    }

    /**
     * Init (called in onCreate)
     */
    private void initialize()
    {
        mOptionListAdapter = new OptionListAdapter(this, R.layout.common_option_list_item,
                                                   android.R.id.text1, mOptionList);
        final ListView listView = (ListView) findViewById(R.id.list);
        if (listView != null)
        {
            listView.setAdapter(mOptionListAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
                {
                    // Ignores a tap on a position that has no entry in the backing list.
                    if (position >= mOptionList.size())
                    {
                        return;
                    }
                    mViewModel.menuSelectionClick(mOptionList.get(position));
                }
            });
        }
    }

    /**
     * Initialize/Update activity title based on inspection items mode.
     */
    private void updateTitle(int inspectionItemsMode)
    {
        // For example, mode 2 from showDropTrailerScreen gives the drop trailer title, and 0 or
        // any other value gives select inspection.
        if (inspectionItemsMode == 1)
        {
            updateTitleName(getString(R.string.dvir_hook_trailer));
        }
        else if (inspectionItemsMode == 2)
        {
            updateTitleName(getString(R.string.dvir_drop_trailer));
        }
        else
        {
            updateTitleName(getString(R.string.dvir_select_inspection));
        }
    }

    /*--------------------------------------------------------------------------------------*/
    /* implementation of IInspectionContract.View interface                                 */
    /*--------------------------------------------------------------------------------------*/

    public void showInspectionFormMessageEditScreen(IInspectionContract.View view, boolean isVehicle, int requestId)
    {
        // The result returns to this activity's onActivityResult under requestId, and from there
        // to the view model.
        Intent intent = new Intent(view.getContext(), InspectionFormMessageEditActivity.class);
        // The isVehicle flag is sent under the tractor key that the form edit screen reads.
        intent.putExtra("com.XATA.Ignition.App.Driver.View.isTractor", isVehicle);

        startActivityForResult(intent, requestId);
    }

    /**
     * show manual location input screen for dvir
     */
    public void showPromptForManualLocationScreen(IInspectionContract.View view, int requestId)
    {
        Intent intent = new Intent(view.getContext(), HOSDSManualLocationActivity.class);
        Bundle bundleData = new Bundle();
        // Sends a timeout of 0, lets the driver cancel the prompt, and supplies the DVIR prompt
        // text.
        bundleData.putInt("BUNDLE_INPUT_TIMEOUT", 0);
        bundleData.putBoolean("BUNDLE_MANUAL_LOCATION_CANCELLABLE", true);
        bundleData.putCharSequence("BUNDLE_MANUAL_LOCATION_PROMPT",
                                   getString(R.string.dvir_manual_location_input_prompt));
        intent.putExtras(bundleData);

        startActivityForResult(intent, requestId);
    }

    /**
     * show select trailer screen, will wait for the result
     */
    public void showSelectTrailerScreen(IInspectionContract.View view, int requestId)
    {
        Intent intent = new Intent(view.getContext(), InspectionTrailerSelectorActivity.class);
        startActivityForResult(intent, requestId);
    }

    /**
     * show previous dvir report screen, will wait for the result
     */
    public void showPreviousInspectionScreen(IInspectionContract.View view, int requestId)
    {
        Intent intent = new Intent(view.getContext(), InspectionPreviousReviewActivity.class);
        startActivityForResult(intent, requestId);
    }

    /**
     * show confirm screen, will wait for the result
     */
    public void showInspectionConfirmScreen(IInspectionContract.View view, int requestId)
    {
        Intent intent = new Intent(view.getContext(), InspectionConfirmActivity.class);
        startActivityForResult(intent, requestId);
    }

    /**
     * show drop trailer inspection screen for other activity
     */
    public void showDropTrailerScreen(IInspectionContract.View view, int appId)
    {
        // Started without a result, so this screen is not told when the drop trailer inspection
        // ends. The new instance has no short-way extra, so its scan command is 0.
        Intent intent = new Intent(view.getContext(), InspectionActivity.class);
        intent.putExtra("IInspectionContract.KEY_APP_ID", appId);
        intent.putExtra(KEY_INSPECTION_ITEMS_MODE, 2);
        startActivity(intent);
    }
}
