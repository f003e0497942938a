/*
 * Runs a screen where the driver fills in a missing vehicle, trailer and distance fix for one day,
 * taking one request at a time from a queue of requests. The constructor takes the first request
 * off the list, works out which cards to show on a background thread, then queues that state to
 * the view. onViewAttached replays the same state to a newly attached view. Input collects in sets
 * and strings. skipOrValidateAndSave validates it on the background thread, writes driver log
 * entries, and then either finishes with the chosen vehicle or passes the remaining requests on to
 * the next screen.
 */
package com.dorderix.hos.ui.vehicletrailerdistance.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.vehicleselect.VehicleTrailerDistance;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.vehicletrailerdistance.IVehicleTrailerDistanceSelectContract;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.graphiclog.logic.GraphicLogUtils;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared fields are written both from the background handler thread and from view callbacks; view
 * updates always go through mViewManager.withViewQueued.
 */
public class VehicleTrailerDistanceSelectPresenter extends BasePresenter<IVehicleTrailerDistanceSelectContract.View> implements IVehicleTrailerDistanceSelectContract.Presenter
{
    /**
     * Adding is disabled once the set size reaches the cap, so a fifth distinct vehicle turns the
     * vehicle add control off.
     */
    private static final int MAX_VEHICLES = 5;
    private static final int MAX_TRAILERS = 10;
    /**
     * Inclusive bounds checked in validate; 0.1 passes and 900.0 passes, 900.1 fails.
     */
    private static final float MIN_DISTANCE_FIX = 0.1f;
    private static final float MAX_DISTANCE_FIX = 900.0f;
    /**
     * Default and reset value; StringUtils.toFloat also returns it when mDistance cannot be
     * parsed, and the check against 0.0 catches it along with any negative input.
     */
    private static final float INVALID_DISTANCE_FIX = -1.0f;
    private static final float INVALID_DISTANCE_FIX_CHECK = 0.0F;
    /**
     * Compared with the trimmed comment length, so a comment needs at least four non-edge
     * characters.
     */
    private static final int COMMENT_TEXT_MIN_LENGTH = 4;
    /**
     * Passed to showCancelConfirm and matched again in result.
     */
    private static final int REQUEST_CANCEL_EDIT = 1;

    private Context mApplicationContext;
    /**
     * Set last in the background setup, so onViewAttached only replays state once every display
     * field has been computed.
     */
    private boolean mInitialized;

    private boolean mIsPrimaryDriver;
    private IDriverLog mDriverLog;
    /**
     * Same list object the caller passed in; the constructor removes its head, and the rest is
     * handed on to the next screen.
     */
    private List<VehicleTrailerDistance> mVehicleTrailerDistances = new ArrayList<>();
    private VehicleTrailerDistance mVehicleTrailerDistance;
    private DTDateTime mDateLocal;
    private String mDateInfo;
    private String mDriverInfo;
    private boolean mShowVehicleCard;
    private boolean mShowTrailerCard;
    private boolean mShowDistanceCard;
    private boolean mAllowVehicleAdd;
    private boolean mAllowTrailerAdd;
    private boolean mSave;
    /**
     * A set, so adding the same OBD id twice neither duplicates it nor counts toward MAX_VEHICLES.
     */
    private Set<Long> mVehicles;
    /**
     * Holds only the most recently added vehicle; complete reports it when no vehicle existed
     * before.
     */
    private Pair<Long,String> mVehiclesInformation;
    private Set<String> mTrailers;
    /**
     * Filled by validate from mDistance and read by save; it stays -1 until a distance is
     * validated.
     */
    private float mDistanceFix;
    private String mDistance;
    private String mDistanceComment;

    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler( "VehicleTrailerDistanceSelectPresenter" );

    private VehicleTrailerDistanceSelectPresenter()
    {
    }

    public VehicleTrailerDistanceSelectPresenter(Context applicationContext, boolean isPrimaryDriver, List<VehicleTrailerDistance> vehicleTrailerDistances)
    {
        this();

        mInitialized = false;
        mApplicationContext = applicationContext;
        mIsPrimaryDriver = isPrimaryDriver;
        // Chooses the primary or co-driver log according to isPrimaryDriver.
        mDriverLog = Container.getInstance().resolve( IDriverLogManager.class ).getDriverLog( mIsPrimaryDriver );
        mVehicleTrailerDistances = vehicleTrailerDistances;
        // The list must be non-empty; removing index 0 from an empty list throws
        // IndexOutOfBoundsException.
        mVehicleTrailerDistance = mVehicleTrailerDistances.remove( 0 );
        mDateLocal = mVehicleTrailerDistance.getDateLocal();
        mVehicles = new HashSet<>();
        mTrailers = new HashSet<>();
        mDistanceFix = INVALID_DISTANCE_FIX;
        mDistance = "";
        mDistanceComment = "";

        mBackgroundHandler.start();
        // Formats the driver and date text and decides card visibility off the calling thread,
        // then queues the results to the view.
        mBackgroundHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                mDriverInfo = GraphicLogUtils.getDriverInfo( mIsPrimaryDriver );
                mDateInfo = mDateLocal.toString( "yyyy-MM-dd" );
                // A card is shown only for data the day does not already have; the distance card
                // also needs the request to ask for a distance.
                mShowVehicleCard = !mVehicleTrailerDistance.isVehicleExists();
                mShowTrailerCard = !mVehicleTrailerDistance.isTrailerExists();
                if(mVehicleTrailerDistance.isNeedDistance())
                {
                    mShowDistanceCard = !mVehicleTrailerDistance.isDistanceFixExists();
                }
                else
                {
                    mShowDistanceCard = false;
                }
                mAllowVehicleAdd = true;
                mAllowTrailerAdd = true;
                mInitialized = true;

                // Queued, so it is applied whenever a view is or becomes attached.
                mViewManager.withViewQueued( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.setDateInfo( mDateInfo );
                        mView.setDriverInfo( mDriverInfo );
                        mView.showVehicleCard( mShowVehicleCard );
                        mView.showTrailerCard( mShowTrailerCard );
                        mView.showDistanceCard( mShowDistanceCard );
                        mView.enableVehicleAdd( mAllowVehicleAdd );
                        mView.enableTrailerAdd( mAllowTrailerAdd );
                        mView.setVehicles( mVehicles );
                        mView.setTrailers( mTrailers );
                        mView.setDistance( mDistance );
                        mView.setDistanceComment( mDistanceComment );

                    }
                } );

                updateSave();
            }
        } );
    }

    @Override
    public void onDestroyed()
    {

    }

    @Override
    public void onViewAttached( IBaseView view )
    {
        super.onViewAttached( view );

        // If setup is still running, nothing is replayed here, because the background task queues
        // the full state itself when it finishes.
        if ( mInitialized )
        {
            mViewManager.withViewQueued( new Runnable()
            {
                @Override
                public void run()
                {
                    mView.setDateInfo( mDateInfo );
                    mView.setDriverInfo( mDriverInfo );
                    mView.showVehicleCard( mShowVehicleCard );
                    mView.showTrailerCard( mShowTrailerCard );
                    mView.showDistanceCard( mShowDistanceCard );
                    mView.enableVehicleAdd( mAllowVehicleAdd );
                    mView.enableTrailerAdd( mAllowTrailerAdd );
                    mView.setVehicles( mVehicles );
                    mView.setTrailers( mTrailers );
                    mView.setDistance( mDistance );
                    mView.setDistanceComment( mDistanceComment );
                }
            } );
            updateSave();
        }
    }

    @Override
    public void skipOrValidateAndSave()
    {
        // Runs on the background thread, so validation and log writes stay off the UI thread.
        mBackgroundHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                // With nothing to save (no vehicles, no trailers, no distance needed) the screen
                // moves on without validating or writing.
                if ( mSave )
                {
                    // On failure an error is already queued to the view and the screen stays open
                    // for correction.
                    if ( validate() )
                    {
                        save();

                        complete();
                    }
                }
                else
                {
                    complete();
                }
            }
        } );
    }

    @Override
    public void addVehicle(final long linkedObd, final String vehicleName)
    {
        // A duplicate id leaves the set unchanged but still replaces mVehiclesInformation with the
        // new name.
        mVehicles.add( linkedObd );
        mVehiclesInformation = Pair.create( linkedObd, vehicleName );

        // For example, after the fifth distinct vehicle, size 5 is not below 5, so adding is
        // disabled.
        mAllowVehicleAdd = mVehicles.size() < MAX_VEHICLES;

        mViewManager.withViewQueued( new Runnable()
        {
            @Override
            public void run()
            {
                // Clears any "vehicle needed" error left over from an earlier validation.
                mView.showVehicleError( null );
                mView.setVehicles( mVehicles );
                mView.enableVehicleAdd( mAllowVehicleAdd );
            }
        } );

        updateSave();
    }

    @Override
    public void addTrailer(final String trailer)
    {
        // Blank names are ignored, but names are stored untrimmed, so "T1" and " T1" count as two
        // trailers; the argument must be non-null.
        if ( trailer.trim().length() > 0 )
        {
            mTrailers.add( trailer );

            mAllowTrailerAdd = mTrailers.size() < MAX_TRAILERS;

            mViewManager.withViewQueued( new Runnable()
            {
                @Override
                public void run()
                {
                    mView.showTrailerError( null );
                    mView.setTrailers( mTrailers );
                    mView.enableTrailerAdd( mAllowTrailerAdd );
                }
            } );

            updateSave();
        }
    }

    @Override
    public void distanceChanged(String s)
    {
        // Only stored here; parsing and range checks happen in validate at save time.
        mDistance = s.trim();
    }

    @Override
    public void distanceCommentChanged(String s)
    {
        mDistanceComment = s.trim();
    }

    @Override
    public void result(int requestCode, int resultCode, Intent data)
    {
        // Handles only the cancel confirmation; a declined confirmation leaves all input as it
        // was.
        if ( requestCode == REQUEST_CANCEL_EDIT )
        {
            if ( resultCode == Activity.RESULT_OK )
            {
                // Discards all input and finishes with RESULT_CANCELED, so the remaining queued
                // requests are not shown.
                mVehicles.clear();
                mAllowVehicleAdd = true;

                mTrailers.clear();
                mAllowTrailerAdd = true;

                mDistanceFix = INVALID_DISTANCE_FIX;
                mDistance = "";
                mDistanceComment = "";

                mViewManager.withViewQueued( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.finishDisplay( Activity.RESULT_CANCELED, null, null );
                    }
                } );

                updateSave();
            }
        }
    }

    @Override
    public void cancel()
    {
        // Only asks the view to confirm; the answer comes back through result with
        // REQUEST_CANCEL_EDIT.
        mViewManager.withViewQueued( new Runnable()
        {
            @Override
            public void run()
            {
                mView.showCancelConfirm(REQUEST_CANCEL_EDIT);
            }
        } );
    }

    /**
     * Checks vehicle, then trailer, then distance, stopping at the first failure, so errors for
     * later sections are not updated on that pass. Each section is checked only when the request
     * needs it and the day lacks it.
     */
    private boolean validate()
    {
        if ( mVehicleTrailerDistance.isNeedVehicle() && !mVehicleTrailerDistance.isVehicleExists() )
        {
            if ( mVehicles.isEmpty() )
            {
                mViewManager.withViewQueued( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showVehicleError( mApplicationContext.getString( R.string.need_vehicle_error_message ) );
                    }
                } );

                return false;
            }
            else
            {
                mViewManager.withViewQueued( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showVehicleError( null );
                    }
                } );
            }
        }

        if ( mVehicleTrailerDistance.isNeedTrailer() && !mVehicleTrailerDistance.isTrailerExists() )
        {
            if ( mTrailers.isEmpty() )
            {
                mViewManager.withViewQueued( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showTrailerError( mApplicationContext.getString( R.string.need_trailer_error_message ) );
                    }
                } );

                return false;
            }
            else
            {
                mViewManager.withViewQueued( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showTrailerError( null );
                    }
                } );
            }
        }

        if(mVehicleTrailerDistance.isNeedDistance() && !mVehicleTrailerDistance.isDistanceFixExists())
        {
            // Example: "abc" parses to -1, which is below 0, so a format error is shown. "0" gives
            // a range error, because it is under 0.1. "950" gives a range error because it is over
            // 900. "12.5" passes.
            mDistanceFix = StringUtils.toFloat( mDistance, INVALID_DISTANCE_FIX );
            if ( mDistanceFix < INVALID_DISTANCE_FIX_CHECK )
            {
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showDistanceError(mApplicationContext.getString(R.string.distance_format_error));
                    }
                });

                return false;
            }
            else if ( mDistanceFix < MIN_DISTANCE_FIX || mDistanceFix > MAX_DISTANCE_FIX )
            {
                mViewManager.withViewQueued( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showDistanceError( mApplicationContext.getString( R.string.distance_range_error, MIN_DISTANCE_FIX, MAX_DISTANCE_FIX ) );
                    }
                } );

                return false;
            }

            // The comment was trimmed in distanceCommentChanged, so "ab  " counts as two
            // characters and fails.
            if(mDistanceComment.length() < COMMENT_TEXT_MIN_LENGTH) {
                mViewManager.withViewQueued( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showDistanceCommentError( mApplicationContext.getString( R.string.distance_comment_validation_error,
                                        COMMENT_TEXT_MIN_LENGTH ) );
                    }
                } );
                return false;
            }
            else
            {
                mViewManager.withViewQueued( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showDistanceCommentError( null );
                    }
                } );
            }
        }

        return true;
    }

    /**
     * Writes the input to the driver log. Entries are timed from one second after the day's start,
     * found with the driver log's day start hour and converted from local time.
     */
    private void save()
    {
        IDriverLogUtils driverLogUtils = Container.getInstance().resolve( IDriverLogUtils.class );
        DTDateTime date = DTUtils.fromLocal( mVehicleTrailerDistance.getDateLocal().getDayStart( mDriverLog.getDayStartHour() ).getDateOffsetBySeconds( 1 ) );
        // save vehicles, each as a pair of entries one second apart, starting at the day start
        DTDateTime vehicleDate = date;
        // Each vehicle takes two seconds; for example, two vehicles get entries at base, +1, +2
        // and +3 seconds. The two calls differ only in the last argument, 1 and then 0.
        for(long vehicle:mVehicles)
        {
            driverLogUtils.createVehicleAssociationDriverLogEntry( mDriverLog, vehicleDate, vehicle, -1f, 1, 0, 1 );
            vehicleDate = vehicleDate.getDateOffsetBySeconds( 1 );

            driverLogUtils.createVehicleAssociationDriverLogEntry( mDriverLog, vehicleDate, vehicle, -1f, 1, 0, 0 );
            vehicleDate = vehicleDate.getDateOffsetBySeconds( 1 );
        }
        // save trailers as hook/drop remarks, also starting at the day start
        DTDateTime trailerDate = date;
        // Each trailer gets a hook remark and then a drop remark one second later. The trailer
        // times restart at the same base time, so they overlap the vehicle entry times.
        for(String trailer:mTrailers)
        {
            String message = mApplicationContext.getString( R.string.inspection_hos_trailer_remark_hook_trailer, trailer );
            driverLogUtils.createRemarkDriverLogEntryTypeDetail( mDriverLog, trailerDate, 13, 130, message );
            trailerDate = trailerDate.getDateOffsetBySeconds( 1 );

            message = mApplicationContext.getString( R.string.inspection_hos_trailer_remark_drop_trailer, trailer );
            driverLogUtils.createRemarkDriverLogEntryTypeDetail( mDriverLog, trailerDate, 13, 131, message );
            trailerDate = trailerDate.getDateOffsetBySeconds( 1 );
        }
        if(mVehicleTrailerDistance.isNeedDistance() && !mVehicleTrailerDistance.isDistanceFixExists())
        {
            // Once validate has passed, the value is at least 0.1, so this holds whenever the
            // distance section was required.
            if(mDistanceFix >= MIN_DISTANCE_FIX)
            {
                // Written at the base time, the same moment as the first vehicle and trailer
                // entries.
                driverLogUtils.createDistanceFix( mDriverLog, date, 2, mDistanceFix, mDistanceComment );
            }
        }
    }

    /**
     * When no requests remain, finishes with RESULT_OK and a vehicle to report; otherwise hands
     * the rest of the queue to the next select screen.
     */
    private void complete()
    {
        if ( mVehicleTrailerDistances.isEmpty() )
        {
            mViewManager.withViewQueued( new Runnable()
            {
                @Override
                public void run()
                {
                    Long newVehicleLinkedObdId = null;
                    String vehicleNumber = null;
                    // Reports the currently linked unit if the day already had a vehicle, or else
                    // the last vehicle added; if neither applies, both values stay null.
                    if(mVehicleTrailerDistance.isVehicleExists())
                    {
                        newVehicleLinkedObdId = VehicleApplication.getLinkedObc().getSerialNoLong();
                        vehicleNumber = VehicleApplication.getLinkedObc().getVehicleName();
                    }
                    else if(mVehiclesInformation!=null)
                    {
                        newVehicleLinkedObdId = mVehiclesInformation.first;
                        vehicleNumber = mVehiclesInformation.second;
                    }

                    mView.finishDisplay( Activity.RESULT_OK, newVehicleLinkedObdId, vehicleNumber );
                }
            } );
        }
        else
        {
            mViewManager.withViewQueued( new Runnable()
            {
                @Override
                public void run()
                {
                    mView.showNextVehicleTrailerDistanceSelect( mIsPrimaryDriver, mVehicleTrailerDistances );
                }
            } );
        }
    }

    private void updateSave()
    {
        // Needing a distance alone makes the button read save, even when a distance fix already
        // exists; validate then skips the distance check, and save writes only the vehicles and
        // trailers that were added.
        mSave = mVehicles.size() > 0 || mTrailers.size() > 0 || mVehicleTrailerDistance.isNeedDistance();

        mViewManager.withViewQueued( new Runnable()
        {
            @Override
            public void run()
            {
                if ( mSave )
                {
                    mView.showSave();
                }
                else
                {
                    mView.showSkip();
                }
            }
        } );
    }
}
