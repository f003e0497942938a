/*
 * Lists the logged-in driver and, when a co-driver is logged in, the co-driver, and hands the
 * tapped choice to a presenter that generates a file. A flag read from the launching intent is
 * passed along with the choice. The activity acts as the presenter factory through create and
 * receives the presenter in setPresenter. The click handler needs that presenter by the time a row
 * is tapped. showToast and finishDisplay are the view callbacks through which the presenter can
 * show a message or close the screen.
 */
package com.pelrarel.ignition.application.hos.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.hos.view.presenter.DriverSelectErodsPresenter;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class DriverSelectErodsActivity
        extends TitleBarActivity
        implements IDriverSelectErodsContract.View, IPresenterFactory<IDriverSelectErodsContract.Presenter>
{
    private IDriverSelectErodsContract.Presenter mPresenter;
    private int mSelectedDriver;
    /**
     * Intent extra key for the boolean passed to generateFile; a missing key or missing extras
     * leave it false.
     */
    public static String IS_CANADIAN_ERODS_KEY = "IS_CANADIAN_ERODS_KEY";

    private boolean isCanadianErods = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_option_list);

        initTitleBar(true,
                getString(R.string.hos_select_driver_name),
                null);

        if(getIntent().getExtras() != null)
        {
            isCanadianErods = getIntent().getExtras().getBoolean(IS_CANADIAN_ERODS_KEY);
        }

        init();

        // Created after the list is built; mPresenter is read only when a row is tapped, not
        // during init.
        mPresenterManager = new PresenterManager<>(this, this, this);
    }

    private void init()
    {
        ListView listView = (ListView) findViewById(R.id.list);

        List<OptionListItem> optionListItems = new ArrayList<OptionListItem>();

        LoginApplication loginApplication = LoginApplication.getInstance();

        // The item ids do not choose the driver; list position does, with position 0 always the
        // primary driver.
        OptionListItem primaryDriverItem = new OptionListItem(18, loginApplication.getDriverName());
        optionListItems.add(primaryDriverItem);

        // The co-driver row is added only for a co-login, so a single driver sees one row.
        if (loginApplication.isCoLogin())
        {
            OptionListItem secondaryDriverItem = new OptionListItem(19, loginApplication.getCoDriverName());
            optionListItems.add(secondaryDriverItem);
        }

        OptionListAdapter optionListAdapter = new OptionListAdapter(this,
                R.layout.common_option_list_item,
                android.R.id.text1,
                optionListItems,
                true);

        listView.setAdapter(optionListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 passes true for the primary driver and position 1 passes false for
                // the co-driver; the Canadian flag from the intent is passed unchanged.
                mSelectedDriver = position;
                mPresenter.generateFile(mSelectedDriver == 0, isCanadianErods);
            }
        });
    }



    @Override
    public void setPresenter(IBasePresenter presenter)
    {
        // Narrows the generic presenter to this contract's type without a checked cast.
        mPresenter = Objects.uncheckedCast(presenter);
    }

    @Override
    public IDriverSelectErodsContract.Presenter create()
    {
        // Factory method that builds this screen's presenter.
        return new DriverSelectErodsPresenter();
    }

    @Override
    public void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finishDisplay()
    {
        finish();
    }
}
