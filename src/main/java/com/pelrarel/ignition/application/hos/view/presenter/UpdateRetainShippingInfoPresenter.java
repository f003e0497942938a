/*
 * Offers to copy shipping entries retained in the driver log into the current ShippingList. The
 * constructor reads the retained entries from the default driver log and immediately queues a
 * confirmation dialog that lists them. result() acts on the answer. With RESULT_OK it posts
 * createShippingInfo to mBackgroundHandler, which shows wait text, converts the entries into
 * Shipping objects and adds and saves them before closing. With RESULT_CANCELED it opens the
 * shipping screen and closes. mRetainedShippingInfo is loaded once and shared by the dialog text
 * and the save, so the entries listed are the ones stored.
 */
package com.pelrarel.ignition.application.hos.view.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.Shipping;
import com.pelrarel.ignition.application.hos.ShippingList;
import com.pelrarel.ignition.application.hos.view.IUpdateRetainShippingInfoContract;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for {@link com.pelrarel.ignition.application.hos.view.IUpdateRetainShippingInfoContract.View}.
 */
public class UpdateRetainShippingInfoPresenter extends BasePresenter<IUpdateRetainShippingInfoContract.View> implements
        IUpdateRetainShippingInfoContract.Presenter
{
    /**
     * Request code for the confirmation dialog; result() ignores any other code.
     */
    private static final int REQUEST_CODE_CONFIRM_PREVIOUS_SHIPPING_INFO_PROMPT = 1;
    /**
     * Key given to withViewUpdate for the wait text shown while saving.
     */
    private static final int WAIT_UPDATE = 1;

    private final Context mApplicationContext;
    private final BackgroundHandler mBackgroundHandler;

    private List<IShipperInfoDriverLogEntry> mRetainedShippingInfo;

    /**
     * Creates a new instance of {@link UpdateRetainShippingInfoPresenter}.
     *
     * @param context {@link Context} used to obtain the application context.
     */
    public UpdateRetainShippingInfoPresenter(Context context)
    {
        // Only the application context is kept; it serves the string lookups for both the dialog
        // text and the wait text.
        mApplicationContext = context.getApplicationContext();
        mBackgroundHandler = new BackgroundHandler(UpdateRetainShippingInfoPresenter.class.getSimpleName());
        mBackgroundHandler.start();
        IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        IDriverLog driverLog = driverLogManager.getDriverLog();
        // A null driver log gives an empty list. In that case the dialog lists no entries, and OK
        // adds nothing before closing.
        mRetainedShippingInfo = (driverLog != null) ? driverLog.getRetainedShippingDriverLogEntries() : new ArrayList<>();

        // Called from the constructor, so the prompt is queued as soon as the presenter exists,
        // before any caller action.
        confirmRetainShippingInfo();
    }

    @Override
    public void onDestroyed()
    {
        mBackgroundHandler.stop();
    }

    @Override
    public void result(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_CONFIRM_PREVIOUS_SHIPPING_INFO_PROMPT)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The adds and saves run on the worker thread, not the caller's.
                mBackgroundHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        createShippingInfo();
                    }
                });
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showShippingScreen();
                        mView.finishDisplay();
                    }
                });
            }
        }
    }

    private void createShippingInfo()
    {
        // The wait text is requested before any add, so it covers the whole save loop.
        mViewManager.withViewUpdate(WAIT_UPDATE, new Runnable()
        {
            @Override
            public void run()
            {
                mView.showWaitText(mApplicationContext.getString(R.string.hos_shipping_info_msg_saving_shipping_info));
            }
        });


        LoginApplication loginApplication = LoginApplication.getInstance();
        ShippingList shippingList = ShippingList.getInstance();
        List<Shipping> shippingInfoList = convertShippingDriverLogEntriesToShippingList(mRetainedShippingInfo);

        // Each Shipping is added and saved on its own. During a co-login the same object is also
        // added to the co-driver list and saved again. For example, two entries during a co-login
        // lead to four add calls and four save calls.
        for (Shipping shipping : shippingInfoList)
        {
            shippingList.add(shipping, true);
            shippingList.save();

            if (loginApplication.isCoLogin())
            {
                shippingList.add(shipping, false);
                shippingList.save();
            }
        }

        // finishDisplay is queued only after every save has returned.
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.finishDisplay();
            }
        });
    }

    /**
     * Utility method that takes a {@link List} of {@link IShipperInfoDriverLogEntry} and returns as {@link List} of
     * {@link Shipping} objects to use for insertion to driver log.
     *
     * @param shipperInfoDriverLogEntryList {@link List} of {@link IShipperInfoDriverLogEntry} objects.
     *
     * @return {@link List} of {@link Shipping} objects to use for insertion.
     */
    public static List<Shipping> convertShippingDriverLogEntriesToShippingList(
            List<IShipperInfoDriverLogEntry> shipperInfoDriverLogEntryList)
    {
        // Types 1 and 2 are built from getShippingInfoOrManifest alone, while types 3 and 4 also
        // pass getCommodity. Every result is built with OPT.ADD. Other types are skipped, so the
        // output can be shorter than the input; for example, input types [1, 5, 3] give two
        // Shipping objects. An empty input gives an empty list.
        List<Shipping> shippingInfoList = new ArrayList<>();
        for (IShipperInfoDriverLogEntry shippingInfo : shipperInfoDriverLogEntryList)
        {
            Shipping shipping;

            // Shipping types: 1 manifest, 2 route, 3 shipper/commodity, 4 load information
            int shippingType = shippingInfo.getShippingType();
            if (shippingType == 1)
            {
                shipping = Shipping.buildManifestNumber(Shipping.OPT.ADD,
                        shippingInfo.getShippingInfoOrManifest());
            }
            else if (shippingType == 3)
            {
                shipping = Shipping.buildShipperCommodity(Shipping.OPT.ADD,
                        shippingInfo.getShippingInfoOrManifest(), shippingInfo.getCommodity());
            }
            else if (shippingType == 2)
            {
                shipping = Shipping.buildRouteNumber(Shipping.OPT.ADD,
                        shippingInfo.getShippingInfoOrManifest());
            }
            else if (shippingType == 4)
            {
                shipping = Shipping.buildLoadInfo(Shipping.OPT.ADD,
                        shippingInfo.getShippingInfoOrManifest(), shippingInfo.getCommodity());
            }
            else
            {
                // Skip shipping info entry that will not be supported for retention
                continue;
            }

            // Each converted entry is stamped with the current time, not the time of the original
            // log entry, so entries converted in one call get times from successive now() calls.
            shipping.setTime(DTDateTime.now());
            shippingInfoList.add(shipping);
        }
        return shippingInfoList;
    }

    private void confirmRetainShippingInfo()
    {
        // The message is the confirmation content line, then the heading line, then one entry per
        // line. For example, a manifest "M1" and a shipper "S" with commodity "C" end the message
        // with "M1\nS/C".
        final String title = mApplicationContext.getString(R.string.hos_shipping_info_confirmation);
        String msg = mApplicationContext.getString(R.string.hos_shipping_info_confirmation_content) + "\n"
                + mApplicationContext.getString(R.string.hos_shipping_information) + "\n";

        List<String> retainedShippingNames = getRetainedShippingList(mRetainedShippingInfo);
        msg += StringUtils.merge(retainedShippingNames.toArray(new String[0]), "\n");

        final String message = msg;
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.confirmRetainedShippingInfo(title, message,
                        UpdateRetainShippingInfoPresenter.REQUEST_CODE_CONFIRM_PREVIOUS_SHIPPING_INFO_PROMPT);
            }
        });
    }

    /**
     * Utility method used to build a {@link List} of {@link String} of shipping information that will be retained.
     *
     * @param entryList {@link List} of {@link IShipperInfoDriverLogEntry} objects to describe.
     *
     * @return {@link List} of {@link String} objects representing the shipping information that will be retained in the
     * order of the given entries.
     */
    private List<String> getRetainedShippingList(List<IShipperInfoDriverLogEntry> entryList)
    {
        List<String> retainedShippingList = new ArrayList<>();
        for (IShipperInfoDriverLogEntry entry : entryList)
        {
            // Shipper/commodity entries show both values
            if (entry.getShippingType() == 3)
            {
                // Only shipper/commodity entries show both values. Load information entries also
                // carry a commodity, but only their first value is shown here.
                retainedShippingList.add(entry.getShippingInfoOrManifest() + "/" + entry.getCommodity());
            }
            else
            {
                retainedShippingList.add(entry.getShippingInfoOrManifest());
            }
        }
        return retainedShippingList;
    }
}
