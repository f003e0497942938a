/*
 * Draws one log day of hours-of-service entries as a step graph: five labelled status rows below a
 * title bar of hour labels and quarter-hour ticks. Callers must call setLogView, then initChart
 * with the day and its data; zoom, scroll, tap and refresh calls then change the visible window,
 * counted in seconds from the day start, and post a token to a queue. A private paint thread takes
 * each token, locks the surface canvas and runs onDraw, which sizes the layout once per initChart
 * and paints background, ticks and hour lines. Entries then follow one of four paths chosen by
 * edit screen and edit mode, sharing pen colours and symbol-overlap state through fields.
 */
package com.dorderix.hos.ui.hosgraph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IExceptionDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.logview.IHosGraphData;
import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.ILogViewContract;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.common.module.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Display 24 hours HOS of driver with graph.
 * <p/>
 * ---------------------------------
 * | off | charts |
 * |-----------------------------|
 * |sb | charts |
 * |-----------------------------|
 * |driving | charts |
 * |-----------------------------|
 * |on | charts |
 * |-----------------------------|
 * |remark | charts |
 * ---------------------------------
 *
 */
@SuppressWarnings("nls")
public class HosGraphView extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String LOG_TAG = HosGraphView.class.getSimpleName();
    private static final String PAINT_THREAD_NAME = "HOSLogViewPaintThread";

    /**
     * Window length shown before any zoom: 8 × 3600 = 28800 seconds; zoomEightHours returns to it.
     */
    public static final int DEFAULT_DAY_SECONDS = 8 * 60 * 60;
    /**
     * One hour; restoreStatus ignores saved lengths at or below this, so a saved length of exactly
     * 3600 is rejected.
     */
    public static final int MINIMUM_DAY_SECONDS = 60 * 60;

  /**
   * Prefix put before a held-back symbol when more than one symbol was hidden behind the last
   * drawn one, so the drawn text reads as a range.
   */
  private static final String LOG_DETAIL_SYMBOL_HYPHEN = "-";

    /**
     * A display counts as low resolution only when its density is exactly 240 dpi and its width or
     * height is exactly 480 pixels; the title bar is then shrunk to three quarters.
     */
    private static final int LOW_RESOLUTION_SCREEN_DENSITY = 240;
    private static final int LOW_RESOLUTION_SCREEN_SIZE = 480;

    /**
     * The view height is cut into six equal bands: band 0 sits under the title bar and bands 1 to
     * 5 hold the five status labels, so a duty status s is drawn in band s + 1.
     */
    private static final int ROW_COUNT = 6;

    /**
     * Length of the whole log day in seconds; 86400 until initChart measures the real day, which
     * can be 82800 or 90000 when the local clock shifts by an hour.
     */
    private int mFullDaySeconds = 24 * 60 * 60;
    /**
     * Set only by zoomFullDay and restoreStatus, and cleared by every zoom call; while set,
     * initChart widens the window to the new day's full length.
     */
    private boolean mDayZoom = false;

    /**
     * Six hours: windows up to this length zoom in one-hour steps, longer ones in two-hour steps;
     * it is also the 6-hour preset and, doubled, the 12-hour preset.
     */
    private static final int ZOOM_STEP_CHANGE_SECONDS = 6 * 60 * 60;
    private static final int ZOOM_STEP_ONE_HOUR_SECONDS = 1 * 60 * 60;
    private static final int ZOOM_STEP_TWO_HOURS_SECONDS = 2 * 60 * 60;

    /**
     * Visible window length in seconds; zoom keeps it between 3600 and the full day length.
     */
    private int mGraphLengthSeconds = DEFAULT_DAY_SECONDS;
    /**
     * UTC instants of this log day's start and the next day's start, set by initChart; every day
     * offset is measured from the first, and startDraw does nothing while it is null.
     */
    private DTDateTime mDayStartInUtc;
    private DTDateTime mNextDayStartInUtc;

    /**
     * Day offset of the last tap, handed once to the log view by startDraw and then reset; 0 means
     * no pending tap.
     */
    private int mTargetLogDaySeconds = 0;
    /**
     * First visible second of the day; setStartDaySeconds keeps it between 0 and the full day
     * minus the window length.
     */
    private int mGraphStartDaySeconds = 0;

    private final IDriverLogManager mDriverLogManager;
    private ILogViewContract.GraphLogView mLogView;

    private IHosGraphData mHosGraphData;

    /**
     * Drawing happens only on this thread; the flag below ends its loop once the thread wakes
     * after onDestroy.
     */
    private final PaintThread mPaintThread;
    private volatile boolean mRunPainThread;
    /**
     * False after initChart, so the next onDraw recomputes the layout from the current view size.
     */
    private boolean mIsInitialize = false;
    private boolean mIsInspectionMode = false;
    /**
     * Set for the duration of onDraw; zoom and positionAtDaySeconds ignore calls while it is set.
     */
    private boolean mIsPainting = false;

    private final SurfaceHolder mSurfaceHolder;
    /**
     * Unbounded queue of wake-up tokens: each put by startDraw or onDestroy lets the paint thread
     * run one more loop, so several quick requests cause several draws rather than one.
     */
    private final BlockingQueue<Object> mSyncCalls = new LinkedBlockingDeque<Object>();

    /**
     * Finger distance and window length captured when the second finger goes down; each pinch move
     * scales from these, not from the previous move.
     */
    private int mOldLengthSeconds = 0;
    private float mOldDistance = 0;

    /**
     * Edit mode passed to initChart; taken over only while the log view is in edit screen mode, so
     * otherwise it keeps its earlier value.
     */
    private int mLogEditMode;

    private static final int MODE_NORMAL = 2;
    private static final int MODE_ZOOM = 3;
    private static final int MODE_UNTOUCHED = 1;
    /**
     * Starts in single-pointer mode; a pinch switches it to MODE_ZOOM and the first single-pointer
     * event afterwards switches it back.
     */
    private int mTouchMode = MODE_NORMAL;

    private GestureDetector mGestureDetector;

    /**
     * Set by startDraw and cleared by stopDraw; the paint thread skips tokens while it is false.
     */
    private boolean mDrawOk = false;
    private float mGraphWidth;
    private float mGraphHeight;
    private float mTimeLabelW;
    private float mCellHeight;
    private float mStatusLabelW;
    private float mStatusLabelH;
    private float mTitleLabelH;
    /**
     * Recomputed by zoom and restoreStatus as graph width over window length, e.g. 900 px over
     * 28800 s gives 0.03125 px per second.
     */
    private float mPerSecondGraphWidth; // The width for one second.

    /**
     * Tells the narrow span and connector painters whether they draw the original pass (above the
     * row centre) or the current pass (below it); static, so it is shared by every instance.
     */
    private static boolean mOriginal = true;

    /**
     * Colours are static and refilled by initColor in each constructor, so all instances share the
     * values loaded last; mStatusLineColor is also rewritten by the initColorFor methods on each
     * paint pass.
     */
    private static int mOnStatusBackgroundColor;
    private static int mStatusLabelBackgroundColor;
    private static int mStatusLineColor;
    private static int mEventChangeColor;
    private static int mLogDetailLineColor;
    private static int mGridLineColor;
    private static int mViolationGraphColor;
    private static int mNormalGraphColor;
    private static int mOffDutyTreatedAsOnDutyGraphColor;
    private static int mEditedGraphColor;
    private static int mDeletedGraphColor;
    private static int mOriginalGraphColor;

    /**
     * Symbol overlap state for one frame, reset by initLogDetailPaintAttr at the start of each
     * onDraw: whether a symbol is held back, centre x of the last drawn symbol, how many symbols
     * were hidden since, and the latest hidden symbol.
     */
    private boolean mIsOverlap;
    private float mFrontSymbolXPosition;
    private int mOverlapCount;
    private String mLastOverlapSymbol;
    /**
     * Parallel to the all-daily log detail list: the duty status under each detail and the colour
     * of its symbol, filled by the original and current passes of the combined edit mode.
     */
    private List<Integer> mOriginalAndCurrentLogDetailStatusList;
    private List<Integer> mOriginalAndCurrentLogDetailSymbolColorList;
    /**
     * Duty status after each display entry, appended while status entries are walked; read by
     * position in the log detail list when symbols are drawn.
     */
    private List<Integer> mLogDetailStatusList;
    /**
     * Violation entries collected during the walk and repainted afterwards in the violation
     * colour.
     */
    private List<IDriverLogEntry> mViolationEventsList;
    private List<IDriverLogEntry> mInvalidCoDriverInPassengerRemarksList;

    private final Bitmap mTitleBitmap;
    private final Paint mBackgroundPainter;
    private final Paint mStatusLabelBackgroundPainter;
    private final Paint mOnStatusBackgroundPainter;
    private final Paint mStatusEventPainter;
    private final Paint mSpecialDrivingEventPainter;
    private final Paint mEventChangePainter;
    private Paint mLogDetailSymbolLinePainter;
    private final Paint mLogDetailCharPainter;
    private final Paint mDefaultTextPainter;
    private final TextPaint mStatusLabelTextPainter;
    private final Paint mGridLinePainter;

    private final Paint mExceptionPainter;
    /**
     * Side of the square exception marker in raw canvas pixels, not scaled by density.
     */
    private static final float EXCEPTION_BLOCK_WIDTH = 8;
    private static final float EXCEPTION_BLOCK_HEIGHT = 8;
    /**
     * Width and height of the glyph A at the symbol text size; overlap spacing treats every
     * character of a symbol as this wide.
     */
    private final int mLogDetailSymbolWidth;
    private final int mLogDetailSymbolHeight;

    /**
     * Extra space required between symbols; it stays 0 in this code.
     */
    private int mLogDetailSymbolGap;
    private final float mStatusPenWidth;
    private final int mLabelPadding;
    private final float mOriginalAndCurrentStatusPenWidth;

    /**
     * Baseline that centres symbols vertically in the bottom (remark) band: the band centre plus
     * half the glyph height.
     */
    private float mSymbolStartY;
    private String mLastPaintedSymbol;
    private int mHeight;
    private int mWidth;

    /**
     * Colour of the held-back symbol in the combined edit mode, so it can be drawn later in its
     * own colour.
     */
    private int mLastOverlapSymbolColor;

    /**
     * Local hour at which the log day begins; also added to every hour label.
     */
    private int mDayStartHour;

    /** does screen have resolution of 240dpi * (320 x 480) */
    private final boolean mIsLowResolutionDisplay;

    /**
     * Order fixes the layout: label i is drawn in band i + 1, the same band a duty status of value
     * i uses.
     */
    private static final int[] STATUS_TAG_IDS = new int[]{
            R.string.hos_graph_off_duty_label,
            R.string.hos_graph_sleeper_berth_label,
            R.string.hos_graph_driving_label,
            R.string.hos_graph_on_duty_label,
            R.string.hos_graph_remark_label
    };

    /**
     * Loads colours, paints and sizes, registers for surface callbacks and starts the paint thread
     * at once; nothing is drawn until setLogView and initChart have run, because startDraw needs
     * the log view and the day start.
     */
    public HosGraphView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Must come before the paints below, which copy the colour fields when created.
        initColor();

        final Resources resources = getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // e.g. a 240 dpi screen of 320 × 480 qualifies, and so does 480 × 800 because one side is
        // 480; any other density never does.
        mIsLowResolutionDisplay = displayMetrics.densityDpi == LOW_RESOLUTION_SCREEN_DENSITY
                && (displayMetrics.widthPixels == LOW_RESOLUTION_SCREEN_SIZE
                    || displayMetrics.heightPixels == LOW_RESOLUTION_SCREEN_SIZE);

        mDayStartHour = 0;
        mDayStartInUtc = null;
        mNextDayStartInUtc = null;

        // Used by paintRestTimeOfDayAfterEvents to ask whether personal conveyance is still under
        // way.
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);

        // The thread runs from construction until onDestroy, blocked on the token queue between
        // draws.
        mPaintThread = new PaintThread(PAINT_THREAD_NAME);
        mRunPainThread = true;
        mPaintThread.start();

        // Set up paint objects.
        mTitleBitmap = BitmapFactory.decodeResource(resources, R.drawable.log_bkg_tablebar);
        mBackgroundPainter = new Paint();
        mBackgroundPainter.setColor(Color.WHITE);

        mStatusLabelBackgroundPainter = new Paint();
        mStatusLabelBackgroundPainter.setColor(mStatusLabelBackgroundColor);

        mOnStatusBackgroundPainter = new Paint();
        mOnStatusBackgroundPainter.setColor(mOnStatusBackgroundColor);

        mStatusEventPainter = new Paint();
        mStatusEventPainter.setColor(mStatusLineColor);

        mSpecialDrivingEventPainter = new Paint();
        mSpecialDrivingEventPainter.setColor(Color.WHITE);
        mSpecialDrivingEventPainter.setFlags(Paint.ANTI_ALIAS_FLAG);

        mEventChangePainter = new Paint();
        mEventChangePainter.setColor(mStatusLineColor);

        mLogDetailSymbolLinePainter = new Paint();
        mLogDetailSymbolLinePainter.setColor(mLogDetailLineColor);

        final float logDetailLabelTextSize = resources.getDimension(R.dimen.HOS_GRAPH_VIEW_LOG_DETAIL_SYMBOL_TEXT_SIZE);
        mLogDetailCharPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLogDetailCharPainter.setStyle(Paint.Style.STROKE);
        mLogDetailCharPainter.setColor(mLogDetailLineColor);
        mLogDetailCharPainter.setTextSize(logDetailLabelTextSize);

        final float defaultTextSize = resources.getDimension(R.dimen.HOS_GRAPH_VIEW_TITLE_LABEL_TEXT_SIZE);
        mDefaultTextPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDefaultTextPainter.setColor(Color.BLACK);
        mDefaultTextPainter.setTextSize(defaultTextSize);

        final float statusLabelTextSize = resources.getDimension(R.dimen.HOS_GRAPH_VIEW_STATUS_LABEL_TEXT_SIZE);
        mStatusLabelTextPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mStatusLabelTextPainter.setColor(Color.BLACK);
        mStatusLabelTextPainter.setTextSize(statusLabelTextSize);
        mStatusLabelTextPainter.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        mGridLinePainter = new Paint();
        mGridLinePainter.setColor(mGridLineColor);

        mExceptionPainter = new Paint();

        final Rect symbolBounds = new Rect();
        // Measuring a single capital gives the per-character box used for overlap spacing and for
        // centring symbols vertically.
        mLogDetailCharPainter.getTextBounds("A", 0, "A".length(), symbolBounds);

        mLogDetailSymbolWidth = symbolBounds.width();
        mLogDetailSymbolHeight = symbolBounds.height();
        mLogDetailSymbolGap = 0;

        initGesture();

        // Full pen width for normal bars, and the thinner width used when original and current
        // bars share one row.
        mStatusPenWidth = resources.getDimension(R.dimen.HOS_GRAPH_VIEW_STATUS_PEN_WIDTH);
        mLabelPadding = (int) resources.getDimension(R.dimen.HOS_GRAPH_VIEW_LABEL_PADDING);
        mOriginalAndCurrentStatusPenWidth = resources.getDimension(R.dimen.HOS_GRAPH_VIEW_ORIGINAL_AND_CURRENT_STATUS_PEN_WIDTH);
    }

    /**
     * Reads the shared colour fields from resources through this view's context.
     */
    private void initColor()
    {
        final Context context = getContext();
        mStatusLabelBackgroundColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_STATUS_LABEL_BACKGROUND_COLOR);
        mStatusLineColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_STATUS_LINE_COLOR);
        mOnStatusBackgroundColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_STATUS_BACKGROUND_COLOR);
        mGridLineColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_GRIDE_LINE_COLOR);
        mNormalGraphColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_NORMAL_GRAPH_COLOR);
        mEventChangeColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_EVENT_CHANGE_GRAPH_COLOR);
        mViolationGraphColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_INVIOLATION_LINE_COLOR);
        mOffDutyTreatedAsOnDutyGraphColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_OFF_DUTY_TREATED_AS_ON_DUTY_GRAPH_COLOR);
        mLogDetailLineColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_LOG_DETAIL_LINE_COLOR);
        mEditedGraphColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_EDITED_GRAPH_COLOR);
        mDeletedGraphColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_DELETED_GRAPH_COLOR);
        mOriginalGraphColor = ContextCompat.getColor(context, R.color.HOS_GRAPHVIEW_ORIGINAL_GRAPH_COLOR);
    }

    /**
     * Returns false without acting in MODE_UNTOUCHED; multi-pointer events drive pinch zoom and
     * are always consumed; single-pointer events go to the gesture detector in normal mode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (mTouchMode == MODE_UNTOUCHED)
        {
            return false;
        }

        if (event.getPointerCount() > 1)
        {
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_POINTER_DOWN:
                    final int actionIndex = event.getActionIndex();
                    // Only the second finger going down (action index 1) starts a pinch; the
                    // finger distance and current length become the baseline.
                    if (actionIndex == 1)
                    {
                        mOldDistance = spacing(event);
                        mOldLengthSeconds = getLengthSeconds();
                        // Fingers closer than 5 pixels do not enter zoom mode, which also keeps
                        // the ratio below from using a near-zero distance.
                        if (mOldDistance > 5f)
                        {
                            mTouchMode = MODE_ZOOM;
                        }
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mTouchMode == MODE_ZOOM)
                    {
                        final float newDistance = spacing(event);
                        if (newDistance > 5f)
                        {
                            if (mOldDistance > 5f)
                            {
                                // New length is baseline length × old distance / new distance,
                                // e.g. 28800 s with fingers spread from 100 to 200 px asks for
                                // 14400 s; zoom then clamps it between 3600 and the full day.
                                zoom((int) ((mOldDistance / newDistance) * mOldLengthSeconds));
                            }
                        }
                    }

                    break;

                default:
                    break;
            }

            return true;
        } else if (mTouchMode == MODE_NORMAL)
        {
            if (mGestureDetector != null)
            {
                mGestureDetector.onTouchEvent(event);
                return true;
            } else
            {
                return false;
            }
        } else
        {
            // A single pointer outside normal mode means a pinch has just ended; the mode returns
            // to normal and this event is left unconsumed.
            mTouchMode = MODE_NORMAL;
            return false;
        }
    }

    /**
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(SurfaceHolder)
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Surface creation and size changes both request a draw; the paint thread only draws once
        // mDrawOk is set.
        startDraw();
    }

    /**
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        startDraw();
    }

    /**
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Clears mDrawOk so queued tokens are skipped while no surface exists.
        stopDraw();
    }

    /**
     * @see android.view.View#onDraw(Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Runs on the paint thread with the locked surface canvas.
        super.onDraw(canvas);

        // The flag guards against re-entry and tells zoom and positionAtDaySeconds to leave the
        // window alone mid-paint.
        if (mIsPainting == false)
        {
            mIsPainting = true;

            // Layout is computed on the first draw after initChart and reused until the next
            // initChart.
            if (!mIsInitialize)
            {
                mIsInitialize = true;
                mWidth = getWidth();
                mHeight = getHeight();
                mTitleLabelH = getTitleBarHeight();
                mStatusLabelW = calculateStatusLabelWidth();
                mStatusLabelH = mHeight;
                mTimeLabelW = 0;
                mGraphHeight = mHeight;
                mGraphWidth = mWidth - mStatusLabelW - mTimeLabelW;
                mCellHeight = mGraphHeight / ROW_COUNT;
                // e.g. a 1000 px view with a 100 px label column leaves 900 px, which over the
                // default 28800 s is 0.03125 px per second.
                mPerSecondGraphWidth = mGraphWidth / getLengthSeconds();

                // Places symbol baselines so glyphs sit centred in the bottom band.
                mSymbolStartY = mHeight - (mCellHeight / 2) + (mLogDetailSymbolHeight / 2.0f);
            }

            // Overlap state must be reset before symbols are painted, or the last symbol of the
            // previous frame would push this frame's first symbol aside.
            initLogDetailPaintAttr();
            // Later layers draw over earlier ones, so the grid goes first and log entries sit on
            // top.
            paintBackground(canvas);
            paintTick(canvas);
            paintVerticalLine(canvas);

            paintDriverLogEntries(canvas);
            mIsPainting = false;
        }
    }

    /**
     * Public way to request a redraw with the current window and data.
     */
    public void refresh()
    {
        startDraw();
    }

    /**
     * Does nothing until initChart has set the day start and setLogView the log view; otherwise it
     * lets the log view refresh its zoom state and the shown detail, then queues one draw token.
     */
    private void startDraw()
    {
        if (mDayStartInUtc != null && mLogView != null)
        {
            //update the log view
            mLogView.updateZoomStatus();

            // Equivalent to: outside the Canadian operating zone, or the layout already computed;
            // so in that zone the detail is not updated before the first draw after initChart.
            if (!mLogView.isCanadianOperatingZone() || (mLogView.isCanadianOperatingZone() && mIsInitialize))
            {
                // A pending tap selects the detail at that offset and is consumed; otherwise the
                // first detail in the visible window is shown.
                if (mTargetLogDaySeconds > 0)
                {
                    mLogView.showSelectedLogDetail(mTargetLogDaySeconds);
                    mTargetLogDaySeconds = 0;
                } else
                {
                    mLogView.showFirstVisibleLogDetail();
                }

            }

            try
            {
                // mDrawOk is set before the token goes in so the thread does not skip it; put on
                // this unbounded queue only waits when it holds Integer.MAX_VALUE tokens.
                mDrawOk = true;
                mSyncCalls.put(new Object());
            } catch (InterruptedException e)
            {
                Logger.get().e(LOG_TAG, "Exception in put sync object, " + e.getMessage());
            }
        }
    }

    private void stopDraw()
    {
        mDrawOk = false;
    }

    /**
     * Notify log view is destroy and stop paint thread.
     */
    public void onDestroy()
    {
        // Stops drawing, clears the run flag and posts a token so the thread, blocked in take,
        // wakes, skips the draw because mDrawOk is false, and leaves its loop.
        if (mPaintThread == null)
        {
            return;
        }

        stopDraw();

        try
        {
            mRunPainThread = false;
            mSyncCalls.put(new Object());
        } catch (InterruptedException e)
        {
            Logger.get().e(LOG_TAG,
                    "onDestroy(): InterruptedException in put sync object, "
                            + e.getMessage(), e);
        }
    }

    /*
    * Initialize log view.
    *
    * @param selectedDayStartTime selected day
    * @param logEditMode flag of log edit screen
    * @param isInspectionMode flag of Inspection mode log view
    * @param hosGraphData interface of graph data
    * @param dayStartHour hour at which the log day starts
    */
    public void initChart(DTDateTime selectedDayStartTime, int logEditMode, boolean isInspectionMode,
                          IHosGraphData hosGraphData, int dayStartHour)
    {
        // Resets the layout flag so the next draw re-measures, then fixes the day bounds from the
        // selected time's local day start at dayStartHour.
        mIsInitialize = false;
        mDayStartHour = dayStartHour;

        // The day start is found in local time and converted back to UTC, so the day length
        // follows local clock changes.
        selectedDayStartTime = DTUtils.toLocal(selectedDayStartTime);
        final DTDateTime dayStart = selectedDayStartTime.getDayStart(mDayStartHour);
        final DTDateTime dayEnd = dayStart.getNextDay();
        mDayStartInUtc = DTUtils.fromLocal(dayStart);
        mNextDayStartInUtc = DTUtils.fromLocal(dayEnd);
        // Full day length is the offset of the next day start, e.g. 86400, or 90000 for a 25-hour
        // day.
        mFullDaySeconds = getDayOffsetSeconds(mNextDayStartInUtc);
        // After a full-day zoom, or when the old window is longer than the new day (e.g. 90000
        // against a 23-hour day of 82800), the window becomes the whole day.
        if (mDayZoom || getLengthSeconds() > mFullDaySeconds)
        {
            mGraphLengthSeconds = mFullDaySeconds;
        }
        mIsInspectionMode = isInspectionMode;
        mHosGraphData = hosGraphData;

        // Needs setLogView to have been called first; the edit mode is only taken over on the edit
        // screen.
        if (mLogView.isLogEditScreenMode())
        {
            mLogEditMode = logEditMode;
        }

        startDraw();
    }

    /**
     * Get offset time of the time stamp, relative to logical day start.
     *
     * @param timeStamp UTC time stamp.
     * @return Offset seconds relative to {@link #mDayStartInUtc}.
     */
    public int getDayOffsetSeconds(DTDateTime timeStamp)
    {
        // Seconds from mDayStartInUtc to the time stamp as DTTimeSpan reports them, cast to int;
        // span painters clip offsets outside the window.
        final DTTimeSpan timeSpan = new DTTimeSpan(timeStamp, mDayStartInUtc);
        return (int) timeSpan.getTotalSeconds();
    }

    /**
     * Get log view duration of the whole log day.
     *
     * @return Log view duration (seconds).
     */
    public int getFullDaySeconds()
    {
        return mFullDaySeconds;
    }

    /**
     * Get log view duration.
     *
     * @return Log view duration (seconds).
     */
    public int getLengthSeconds()
    {
        return mGraphLengthSeconds;
    }

    /**
     * Get log view start time. This time should be within the duration, and should be before end time.
     *
     * @return Log view start time (seconds).
     */
    public int getStartDaySeconds()
    {
        return mGraphStartDaySeconds;
    }

    /**
     * Set log view start time. If negative number is sent as parameter, this function clips the
     * time to zero. If a value not less than {@link #getFullDaySeconds()} - {@link #getLengthSeconds()}
     * is sent, this function clips and sets the time to {@link #getFullDaySeconds()}
     * - {@link #getLengthSeconds()} seconds.
     *
     * @param seconds Start time (seconds).
     */
    public void setStartDaySeconds(int seconds)
    {
        // e.g. full day 86400 and window 28800: -10 becomes 0, 30000 stays, 70000 becomes 57600;
        // an exact 57600 reaches the last branch and is stored unchanged.
        if (seconds < 0)
        {
            mGraphStartDaySeconds = 0;
        } else if (seconds < getFullDaySeconds() - getLengthSeconds())
        {
            mGraphStartDaySeconds = seconds;
        } else
        {
            mGraphStartDaySeconds = getFullDaySeconds() - getLengthSeconds();
        }
    }

    /**
     * Get graph width
     *
     * @return graph display area width (pixels)
     */
    public float getGraphWidth()
    {
        return mGraphWidth;
    }

    /**
     * Move log view to previous hour, relative to start time as beginning.
     */
    public void previousHour()
    {
        // Moves back one hour, or to 0 when less than an hour lies before the start.
        if (getStartDaySeconds() >= ZOOM_STEP_ONE_HOUR_SECONDS)
        {
            setStartDaySeconds(getStartDaySeconds() - ZOOM_STEP_ONE_HOUR_SECONDS);
            startDraw();
        } else
        {
            setStartDaySeconds(0);
            startDraw();
        }
    }

    /**
     * Move log view to next hour, relative to start time as beginning.
     */
    public void nextHour()
    {
        // Moves forward only while the window ends more than an hour before the day end, e.g. day
        // 86400 and window 28800: an end of 82000 shifts the start by 3600, an end of 82800 does
        // not move at all.
        if (getEndDaySeconds() < (getFullDaySeconds() - ZOOM_STEP_ONE_HOUR_SECONDS))
        {
            setStartDaySeconds(getStartDaySeconds() + ZOOM_STEP_ONE_HOUR_SECONDS);
            startDraw();
        }
    }

    /**
     * Display one zoom step less than the current length.
     */
    public void zoomIn()
    {
        // e.g. 8 h becomes 6 h (two-hour step), then 5 h (one-hour step); zoom stops at one hour.
        zoom(getLengthSeconds() - getZoomStep());
    }

    /**
     * Display one zoom step more than the current length.
     */
    public void zoomOut()
    {
        // e.g. 6 h becomes 7 h, and 7 h becomes 9 h.
        zoom(getLengthSeconds() + getZoomStep());
    }

    /**
     * Zoom in to 6 hours time span.
     */
    public void zoomSixHours()
    {
        zoom(ZOOM_STEP_CHANGE_SECONDS);
    }

    /**
     * Zoom in to 8 hours time span.
     */
    public void zoomEightHours()
    {
        zoom(DEFAULT_DAY_SECONDS);
    }

    /**
     * Zoom in to 12 hours time span.
     */
    public void zoomTwelveHours()
    {
        zoom(ZOOM_STEP_CHANGE_SECONDS * 2);
    }

    /**
     * Zoom to show full day (24 hours) graph.
     */
    public void zoomFullDay()
    {
        zoom(mFullDaySeconds);
        // The flag is set after zoom because zoom clears it.
        mDayZoom = true;
    }

    public boolean isDayZoom()
    {
        return mDayZoom;
    }

    /**
     * Restore start, length and day zoom state if the given values are valid.
     */
    public void restoreStatus(int start, int length, boolean isDayZoom)
    {
        // Rejects windows of one hour or less and windows ending past 90000 s (25 hours);
        // otherwise the start is clamped against the old length before the new length, per-second
        // width and day zoom flag are stored.
        if (length <= MINIMUM_DAY_SECONDS || start + length > 90000)
        {
            return;
        }

        setStartDaySeconds(start);
        mGraphLengthSeconds = length;
        mPerSecondGraphWidth = mGraphWidth / getLengthSeconds();
        mDayZoom = isDayZoom;
    }

    public int getEndDaySeconds()
    {
        return getStartDaySeconds() + getLengthSeconds();
    }

    /**
     * Set up the active log view.
     *
     * @param logView log view
     */
    public void setLogView(ILogViewContract.GraphLogView logView)
    {
        mLogView = logView;
    }

    /**
     * Check offset time of the time stamp, relative to logical day start.
     *
     * @param daySeconds Offset seconds of the time stamp.
     *
     * @return {@code true} if the time stamp is inside the time span.
     */
    public boolean isValidTime(int daySeconds)
    {
        // Inclusive at both ends, so an entry at exactly the window end is still drawn.
        return daySeconds >= getStartDaySeconds() && daySeconds <= getEndDaySeconds();
    }

    /**
     * Zoom log view to show different duration displays. Start time is unchanged.
     *
     * @param seconds Zoom duration (seconds). This should be between
     *                {@link #ZOOM_STEP_ONE_HOUR_SECONDS} and {@link #getFullDaySeconds()}.
     */
    private void zoom(int seconds)
    {
        // Cleared first, so even a call ignored mid-paint ends the full-day state; zoomFullDay
        // sets it again afterwards.
        mDayZoom = false;

        if (mIsPainting)
        {
            return;
        }

        // e.g. 1800 becomes 3600 and 100000 becomes the full day length.
        if (seconds < ZOOM_STEP_ONE_HOUR_SECONDS)
        {
            seconds = ZOOM_STEP_ONE_HOUR_SECONDS;
        } else if (seconds > getFullDaySeconds())
        {
            seconds = getFullDaySeconds();
        }

        mGraphLengthSeconds = seconds;

        // The start stays unless the longer window would run past the day end; then the window is
        // pulled back to end there, e.g. start 70000 with a new 28800 window on an 86400 day moves
        // to 57600.
        if (getEndDaySeconds() >= getFullDaySeconds())
        {
            setStartDaySeconds(getFullDaySeconds() - getLengthSeconds());
        }

        // Must follow the length change so the next draw maps seconds to pixels at the new scale.
        mPerSecondGraphWidth = mGraphWidth / getLengthSeconds();
        startDraw();
    }

    /**
     * Move log detail display to time which correspond to clicked graph position.
     *
     * @param seconds The offset time of the clicked position, relative to start of graph view.
     */
    public void positionAtDaySeconds(int seconds)
    {
        // Ignored mid-paint; otherwise the start is clamped by setStartDaySeconds and a draw is
        // queued.
        if (mIsPainting)
        {
            return;
        }

        setStartDaySeconds(seconds);
        startDraw();
    }

    private float spacing(MotionEvent event)
    {
        // Straight-line distance in pixels between the first two pointers.
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void paintBackground(Canvas canvas)
    {
        // Paint background
        final RectF rect = new RectF(0, mTitleLabelH, mWidth, mGraphHeight);
        // White area from the bottom of the title bar down to the graph height, then the label
        // column over the full height.
        canvas.drawRect(rect, mBackgroundPainter);
        canvas.drawRect(0, 0, mStatusLabelW, mStatusLabelH, mStatusLabelBackgroundPainter);

        for (int i = 0; i < STATUS_TAG_IDS.length; i++)
        {
            final String statusText = getContext().getString(STATUS_TAG_IDS[i]);
            // Each label is centred vertically in band i + 1 and horizontally within the label
            // column width.
            drawText(statusText, (int) mStatusLabelW, mCellHeight + i * mCellHeight + mCellHeight / 2, mStatusLabelTextPainter, canvas, Layout.Alignment.ALIGN_CENTER);
        }

        // Shades band 3, the row of the third label and of duty status 2, across the graph width.
        canvas.drawRect(mStatusLabelW, mCellHeight * 3, mStatusLabelW + mGraphWidth,
                mCellHeight * 4, mOnStatusBackgroundPainter);

        // The bitmap is stretched across the full view width; on low-resolution screens its bottom
        // quarter is cut off rather than squeezed, because the source rectangle uses the shrunk
        // height.
        canvas.drawBitmap(mTitleBitmap, new Rect(0, 0, mTitleBitmap.getWidth(), (int) mTitleLabelH), new Rect(0, 0, mWidth, (int) mTitleLabelH), null);

        // Vertical lines
        canvas.drawLine(mStatusLabelW, 0, mStatusLabelW, mTitleLabelH, mGridLinePainter);
        canvas.drawLine(mStatusLabelW + mGraphWidth, 0, mStatusLabelW + mGraphWidth, mTitleLabelH, mGridLinePainter);

        // Horizontal separators at the tops of bands 2 to 5, across the full width.
        canvas.drawLines(
                new float[]{
                        0, (mCellHeight * 2), mWidth, (2 * mCellHeight),
                        0, (mCellHeight * 3), mWidth, (3 * mCellHeight),
                        0, (mCellHeight * 4), mWidth, (4 * mCellHeight),
                        0, (mCellHeight * 5), mWidth, (5 * mCellHeight)},
                mGridLinePainter
        );
    }

    /**
     * Draw text on canvas with StaticLayout. This method will place text on the canvas with center vertically and with given alignment.
     *
     * @param text      the text to draw
     * @param width     layout width
     * @param centerY   vertical center of the text
     * @param textPaint paint object used to draw text
     * @param canvas    display canvas
     * @param alignment text alignment
     */
    private void drawText(String text, int width, float centerY, TextPaint textPaint, Canvas canvas, Layout.Alignment alignment)
    {

        // Empty text draws nothing; save and restore keep the translation from reaching later
        // drawing.
        if (StringUtils.isEmpty(text)) return;
        canvas.save();

        final StaticLayout staticLayout = new StaticLayout(text,
                textPaint,
                width,
                alignment, 1, 0, false);
        // StaticLayout draws from its own top-left, so the canvas is shifted by centerY less half
        // the layout height to centre the text; multi-line labels wrap at the given width.
        canvas.translate(0, centerY - staticLayout.getHeight() / 2.0f);

        staticLayout.draw(canvas);
        canvas.restore();
    }

    private void drawTitleText(String text, float centerX, float centerY,
                               Paint paint, Canvas canvas)
    {
        // Centres the label on centerX and draws it only if it lies wholly inside the graph area;
        // labels cut by either edge are dropped.
        if (text == null || text.isEmpty()) return;
        final Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        final float labelWidth = r.width();
        final float labelHeight = r.height();
        final float labelStartX = centerX - labelWidth / 2;
        final float labelEndX = centerX + labelWidth / 2;
        if (labelStartX > mStatusLabelW && labelEndX < mStatusLabelW + mGraphWidth)
        {
            // drawText takes a baseline, so half the text height is added to centre the glyphs on
            // centerY.
            canvas.drawText(text, labelStartX, centerY + labelHeight / 2, paint);
        }
    }

    private void paintTick(Canvas canvas)
    {
        // Ticks hang from the title bar bottom: quarter-hour ticks a quarter band long and
        // half-hour ticks half a band long, walked left and then right in quarter-hour steps from
        // the first whole hour inside the window.
        float lineStartY = mTitleLabelH;
        float subLineEndY = mTitleLabelH + mCellHeight / 4;
        float fullLineEndY = mTitleLabelH + mCellHeight / 2;

        // Seconds from the window start to the next whole hour of the day, e.g. start 5400 gives
        // 1800; a start on an hour gives 3600, the following hour.
        int seconds = 60 * 60 - (getStartDaySeconds() % (60 * 60));
        int subTickIndex = 1;
        boolean isPrintSubLine = true;
        // One quarter hour in pixels.
        float distance = 60 * 60 * mPerSecondGraphWidth * 0.25f;
        float lineStartX = mStatusLabelW + mPerSecondGraphWidth * seconds - distance;

        // Walking left from the hour mark alternates short and long: -15 and -45 minutes short,
        // -30 and -60 minutes long.
        while (isTickXCoordinateValid(lineStartX))
        {
            if (isPrintSubLine)
            {
                canvas.drawLine(lineStartX, lineStartY, lineStartX, subLineEndY,
                        mGridLinePainter);
                isPrintSubLine = false;
            } else
            {
                canvas.drawLine(lineStartX, lineStartY, lineStartX, fullLineEndY,
                        mGridLinePainter);
                isPrintSubLine = true;
            }

            lineStartX = lineStartX - distance;
        }

        // Walking right restarts with a short tick at +15 minutes.
        lineStartX = mStatusLabelW + mPerSecondGraphWidth * seconds + distance;
        isPrintSubLine = true;

        while (isTickXCoordinateValid(lineStartX))
        {
            if (isPrintSubLine)
            {
                canvas.drawLine(lineStartX, lineStartY, lineStartX, subLineEndY,
                        mGridLinePainter);

                isPrintSubLine = false;
            } else
            {
                // subTickIndex counts steps since the last hour; at 4 the step lands on a whole
                // hour, which gets no tick here because paintVerticalLine draws a full-height line
                // there.
                if (subTickIndex == 4)
                {
                    subTickIndex = 0;
                } else
                {
                    canvas.drawLine(lineStartX, lineStartY, lineStartX, fullLineEndY,
                            mGridLinePainter);
                }

                isPrintSubLine = true;
            }

            subTickIndex++;
            lineStartX = lineStartX + distance;
        }
    }

  private boolean isTickXCoordinateValid(float lineStartX)
  {
    // Strictly inside the graph area; ticks on either edge are skipped.
    return lineStartX > mStatusLabelW && (lineStartX < (mStatusLabelW + mGraphWidth));
  }

    private void paintVerticalLine(Canvas canvas)
    {
        final Rect txtRect = new Rect();
        // If the text 00 is wider than one hour of graph, only every second label is drawn.
        mDefaultTextPainter.getTextBounds("00", 0, 2, txtRect);
        boolean isPrintStep = false;

        if (txtRect.width() > (mPerSecondGraphWidth * 60 * 60))
        {
            isPrintStep = true;
        }

        // Startup boundary vertical bar.
        canvas.drawLine(mStatusLabelW, mTitleLabelH, mStatusLabelW, mCellHeight * 6, mGridLinePainter);

        int seconds = getStartDaySeconds() % (60 * 60);

        // i runs over whole hours of window length; the line for i = 0 is skipped, and its label,
        // centred at or left of the left edge, is dropped by drawTitleText.
        for (int i = 0; i <= getLengthSeconds(); i += (60 * 60))
        {
            if (i != 0)
            {
                // Vertical bar.
                canvas.drawLine(mStatusLabelW + mPerSecondGraphWidth * (i - seconds),
                        mTitleLabelH, mStatusLabelW + mPerSecondGraphWidth * (i - seconds), mCellHeight * 5, mGridLinePainter);
            }

            // Time label; only every second hour when labels do not fit.
            int displayHoursPeriod = 2 * 60 * 60;
            // The two-hour test counts from the window start, not from midnight, e.g. start 3600
            // labels hours 3, 5, 7 and so on.
            if (!isPrintStep || ((i % displayHoursPeriod) == 0))
            {
                // divide by 2, for set time label verticle.
                drawTitleText(Integer.toString(getLocalHour(i)), mStatusLabelW + mPerSecondGraphWidth * (i - seconds),
                        mTitleLabelH / 2,
                        mDefaultTextPainter, canvas);
            }
        }

        // Show end boundary
        canvas.drawLine(mStatusLabelW + mGraphWidth, mTitleLabelH, mStatusLabelW + mGraphWidth, mCellHeight * 5, mGridLinePainter);
    }

    /**
     * Get local time hour.
     *
     * @param daySeconds seconds between start day and log view start.
     * @return local hour number of the time stamp. (i.e. Hour number of time label).
     */
    private int getLocalHour(int daySeconds)
    {
        // Hours since day start at this window offset, mapped to a clock hour; on a 90000 s day
        // (25 hours) later hours drop by one, on an 82800 s day (23 hours) they rise by one.
        int localHour = (daySeconds + getStartDaySeconds()) / 3600;
        if (getFullDaySeconds() == 90000)
        { // end of Daylight Saving Time (25 hour day)
            // e.g. day start 0 on a 25-hour day: offsets of 2 and 3 hours both read 2; on a
            // 23-hour day an offset of 2 reads 3, so no label 2 appears.
            if (localHour > mDayStartHour + 1)
            { // after 2:00
                localHour = localHour - 1;
            }
        } else if (getFullDaySeconds() == 82800)
        { // start of Daylight Saving Time (23 hour day)
            if (localHour > mDayStartHour + 1)
            { // after 2:00
                localHour = localHour + 1;
            }
        }

        // Day start hour is added and wrapped at 24, e.g. day start 18 and 7 hours in gives 1.
        return (localHour + mDayStartHour) % 24;
    }

    /**
     * Paint of the driver log.
     *
     * @param canvas Display canvas.
     */
    private void paintDriverLogEntries(Canvas canvas)
    {
        // Nothing is painted until initChart supplies data. On the edit screen a day with edits is
        // drawn by the path matching the edit mode, and not at all if no mode matches; every other
        // case draws the single unedited graph.
        if (mHosGraphData != null)
        {
            if (mLogView.isLogEditScreenMode() && mHosGraphData.isEditedForThisDay())
            {
                if (isLogEditOriginalAndCurrentMode())
                {
                    paintLogEditOriginalCurrentMode(canvas);
                } else if (isLogEditCurrentMode())
                {
                    paintLogEditCurrentMode(canvas);
                } else if (isLogEditOriginalMode())
                {
                    paintLogEditOriginalMode(canvas);
                }
            } else
            {
                paintUneditedLogGraph(canvas);
            }
        }
    }

    private void paintLogEditOriginalCurrentMode(Canvas canvas)
    {
        //Painting events change on Current Clicked
        final List<IDriverLogEntry> logDetailsList = mHosGraphData.getAllDailyLogDetailList();
        // Draws original and current logs on one graph. Two lists parallel to all daily log
        // details start at status 0 and the original colour; the original pass and then the
        // current pass write into them, and symbols are drawn last from them.
        final int logDetailSize = logDetailsList.size();

        mOriginalAndCurrentLogDetailStatusList = new ArrayList<Integer>(logDetailSize);
        mOriginalAndCurrentLogDetailSymbolColorList = new ArrayList<Integer>(logDetailSize);

        for (int i = 0; i < logDetailSize; i++)
        {
            mOriginalAndCurrentLogDetailStatusList.add(0);
            mOriginalAndCurrentLogDetailSymbolColorList.add(mOriginalGraphColor);
        }

        // Must be set before each pass, because the narrow span and connector painters read it to
        // put original lines above and current lines below the row centre.
        mOriginal = true;
        List<IDriverLogEntry> driverLogEntryList = mHosGraphData.getOriginalDaily().getDriverLogEntries();
        List<IDriverLogEntry> driverLogDetailList = mHosGraphData.getOriginalDaily().getLogDetailNormalList();

        initColorForEditOriginal();
        // Fresh lists for each pass, since the walk appends to the status list and its index must
        // start at 0.
        mLogDetailStatusList = new ArrayList<Integer>();
        mInvalidCoDriverInPassengerRemarksList = new ArrayList<IDriverLogEntry>();
        mViolationEventsList = new ArrayList<IDriverLogEntry>();

        //Paint Original Events
        paintDriverLogEntries(canvas, driverLogEntryList, mHosGraphData.getOriginalDaily().getInitialDutyStatus());
        //Add Original Log Detail Status
        addOriginalLogDetailStatus(driverLogDetailList, mLogDetailStatusList);

        //Paint Original invalid co-driver in passenger remark event
        paintInvalidCoDriverInPassengerEvent(canvas, driverLogEntryList, mInvalidCoDriverInPassengerRemarksList);

        //Paint Original Violation Events
        paintViolationsEvents(canvas, driverLogEntryList, mViolationEventsList);

        //Painting events change on Edit Clicked
        mOriginal = false;
        // The current pass overwrites statuses and colours of added or updated details; deleted
        // originals keep the deleted colour set in the original pass.
        driverLogEntryList = mHosGraphData.getCurrentDaily().getDriverLogEntries();
        driverLogDetailList = mHosGraphData.getCurrentDaily().getLogDetailNormalList();

        initColorForEdits();
        mLogDetailStatusList = new ArrayList<Integer>();
        mInvalidCoDriverInPassengerRemarksList = new ArrayList<IDriverLogEntry>();
        mViolationEventsList = new ArrayList<IDriverLogEntry>();

        //Paint Current Events
        paintDriverLogEntries(canvas, driverLogEntryList, mHosGraphData.getCurrentDaily().getInitialDutyStatus());
        //Add Current Log Detail Status
        addCurrentLogDetailStatus(driverLogDetailList, mLogDetailStatusList);

        //Paint Current invalid co-driver in passenger remark event
        paintInvalidCoDriverInPassengerEvent(canvas, driverLogEntryList, mInvalidCoDriverInPassengerRemarksList);

        //Paint Current Violation Events
        paintViolationsEvents(canvas, driverLogEntryList, mViolationEventsList);

        //Painting all edited log detail
        paintOriginalAndCurrentEditedLogDetailSymbol(canvas, logDetailsList, mHosGraphData.getAllLogDetailSymbolList(),
                mOriginalAndCurrentLogDetailStatusList);
    }

    private void paintUneditedLogGraph(Canvas canvas)
    {
        // Draws only the current entries; the edit screen uses the original colours and other
        // screens the normal colours.
        List<IDriverLogEntry> driverLogEntryList = mHosGraphData.getCurrentDaily().getDriverLogEntries();
        List<IDriverLogEntry> driverLogDetailList = getLogDetailList();
        // Symbols are generated by position among the kept details rather than read from the data.
        List<String> logDetailSymbolList = getAutoLogDetailSymbolList(driverLogDetailList.size());

        if (mLogView.isLogEditScreenMode())
        {
            initColorForEditOriginal();
        } else
        {
            initColorForNormal();
        }

        mLogDetailStatusList = new ArrayList<Integer>();
        mInvalidCoDriverInPassengerRemarksList = new ArrayList<IDriverLogEntry>();
        mViolationEventsList = new ArrayList<IDriverLogEntry>();

        paintDriverLogEntries(canvas, driverLogEntryList, mHosGraphData.getCurrentDaily().getInitialDutyStatus());
        paintLogDetailSymbol(canvas, driverLogDetailList, logDetailSymbolList, mLogDetailStatusList);

        //Paint invalid co-driver in passenger remark event
        paintInvalidCoDriverInPassengerEvent(canvas, driverLogEntryList, mInvalidCoDriverInPassengerRemarksList);

        //Paint Violation Events
        paintViolationsEvents(canvas, driverLogEntryList, mViolationEventsList);
    }

    /**
     * Get log detail list for graph view. Only log details with record status 1 are kept.
     *
     * @return List of log detail
     */
    private List<IDriverLogEntry> getLogDetailList()
    {
        // Inspection mode reads the inspector detail list, other modes the current daily normal
        // list; order is kept, and adding at index size appends.
        final List<IDriverLogEntry> autoLogDetailList = new ArrayList<IDriverLogEntry>();
        final List<IDriverLogEntry> tempLogDetailList = mIsInspectionMode
                ? mHosGraphData.getDailyLogDetailInspectorList()
                : mHosGraphData.getCurrentDaily().getLogDetailNormalList();

        for (final IDriverLogEntry logDetail : tempLogDetailList)
        {
            if (logDetail.getRecordStatus() == 1)
            {
                autoLogDetailList.add(autoLogDetailList.size(), logDetail);
            }
        }

        return autoLogDetailList;
    }

    /**
     * Paint Original Log Detail.
     *
     * @param canvas Display canvas
     */
    private void paintLogEditOriginalMode(Canvas canvas)
    {
        // Same steps as the unedited path but fed from the original daily log, in the original
        // colours.
        List<IDriverLogEntry> driverLogEntryList = mHosGraphData.getOriginalDaily().getDriverLogEntries();
        List<IDriverLogEntry> driverLogDetailList = mHosGraphData.getOriginalDaily().getLogDetailNormalList();
        List<String> logDetailSymbolList = getAutoLogDetailSymbolList(driverLogDetailList.size());

        initColorForEditOriginal();
        mLogDetailStatusList = new ArrayList<Integer>();
        mInvalidCoDriverInPassengerRemarksList = new ArrayList<IDriverLogEntry>();
        mViolationEventsList = new ArrayList<IDriverLogEntry>();

        paintDriverLogEntries(canvas, driverLogEntryList, mHosGraphData.getOriginalDaily().getInitialDutyStatus());
        paintLogDetailSymbol(canvas, driverLogDetailList, logDetailSymbolList, mLogDetailStatusList);

        //Paint invalid co-driver in passenger remark event
        paintInvalidCoDriverInPassengerEvent(canvas, driverLogEntryList, mInvalidCoDriverInPassengerRemarksList);

        //Paint Violation Events
        paintViolationsEvents(canvas, driverLogEntryList, mViolationEventsList);
    }

    /**
     * Paint Current Edit Log Detail.
     *
     * @param canvas Display canvas
     */
    private void paintLogEditCurrentMode(Canvas canvas)
    {
        List<IDriverLogEntry> driverLogEntryList = mHosGraphData.getCurrentDaily().getDriverLogEntries();
        List<IDriverLogEntry> driverLogDetailList = mHosGraphData.getCurrentDaily().getLogDetailNormalList();
        // Current edits use symbols supplied by the graph data, unlike the other single-log paths,
        // which generate them by index.
        List<String> logDetailSymbolList = mHosGraphData.getCurrentLogDetailSymbolList();

        initColorForEdits();
        mLogDetailStatusList = new ArrayList<Integer>();
        mInvalidCoDriverInPassengerRemarksList = new ArrayList<IDriverLogEntry>();
        mViolationEventsList = new ArrayList<IDriverLogEntry>();

        paintDriverLogEntries(canvas, driverLogEntryList, mHosGraphData.getCurrentDaily().getInitialDutyStatus());
        paintLogDetailSymbol(canvas, driverLogDetailList, logDetailSymbolList, mLogDetailStatusList);

        //Paint invalid co-driver in passenger remark event
        paintInvalidCoDriverInPassengerEvent(canvas, driverLogEntryList, mInvalidCoDriverInPassengerRemarksList);

        //Paint Violation Events
        paintViolationsEvents(canvas, driverLogEntryList, mViolationEventsList);
    }

    /**
     * Adding Original Log Detail Status
     *
     * @param originalLogDetail Original Log detail List
     * @param status            List of Status
     */
    private void addOriginalLogDetailStatus(List<IDriverLogEntry> originalLogDetail, List<Integer> status)
    {
        // For each original detail, finds its position in the all-daily list by comparing local
        // and extra byte forms, and writes there the status found at the detail's own position in
        // the original list.
        final List<IDriverLogEntry> logDetailsList = mHosGraphData.getAllDailyLogDetailList();
        final int originalLogDetailSize = originalLogDetail.size();
        final int logDetailSize = logDetailsList.size();

        for (int i = 0; i < originalLogDetailSize; i++)
        {
            final IDriverLogEntry originalLogDetailEntry = originalLogDetail.get(i);
            int j = 0;

            // j stops at the first match, or reaches the list size when there is none.
            for (IDriverLogEntry logDetailEntry : logDetailsList)
            {
                if (Arrays.equals(logDetailEntry.toLocalBytes(), originalLogDetailEntry.toLocalBytes())
                        && Arrays.equals(logDetailEntry.toLocalExtraBytes(), originalLogDetailEntry.toLocalExtraBytes()))
                {
                    break;
                }
                j++;
            }

            // j is never negative, so only the upper bound matters: an unmatched entry is logged
            // and skipped.
            if (j >= 0 && j < logDetailSize)
            {
                //Update only available elements
                if (j < mOriginalAndCurrentLogDetailStatusList.size())
                {
                    mOriginalAndCurrentLogDetailStatusList.set(j, status.get(i));
                }

                //Also update the remark entry that directly follows this remark
                if (originalLogDetailEntry.getEventType() == 45 && j < (logDetailSize - 1))
                {
                    // A type 45 remark of subtype 100 or 101 also passes its status to the next
                    // all-daily entry when that one is a type 45 remark of subtype 102 or 103; the
                    // j < size - 1 test guards that j + 1 read.
                    final int remarkType = ((IRemarkDriverLogEntry) originalLogDetailEntry).getRemarkSubType();
                    if (remarkType == 101
                            || remarkType == 100)
                    {
                        final IDriverLogEntry nextEntry = logDetailsList.get(j + 1);
                        if (nextEntry.getEventType() == 45)
                        {
                            final int remarkNextType = ((IRemarkDriverLogEntry) nextEntry).getRemarkSubType();
                            if (remarkNextType == 103)
                            {
                                mOriginalAndCurrentLogDetailStatusList.set(j + 1, status.get(i));
                            } else if (remarkNextType == 102)
                            {
                                mOriginalAndCurrentLogDetailStatusList.set(j + 1, status.get(i));
                            }
                        }
                    }
                }

                // Deleted originals are recoloured; other originals keep the default original
                // colour.
                if (originalLogDetailEntry instanceof IDriverLogEntryEdit)
                {
                    final IDriverLogEntryEdit edit = ((IDriverLogEntryEdit) originalLogDetailEntry);
                    if (edit.isDeleted())
                    {
                        mOriginalAndCurrentLogDetailSymbolColorList.set(j, mDeletedGraphColor);
                    }
                }
            } else
            {
                Logger.get().d(LOG_TAG, String.format(Locale.US, "Original log entry not found: %1$S", originalLogDetailEntry.toString()));
            }
        }
    }

    /**
     * Adding Current Log Detail Status
     *
     * @param currentLogDetail Current Log detail List
     * @param status           List of Status
     */
    private void addCurrentLogDetailStatus(List<IDriverLogEntry> currentLogDetail, List<Integer> status)
    {
        // Only added or updated current details change the combined lists, located with indexOf
        // (equals) rather than by bytes; entries absent from the all-daily list are skipped.
        final List<IDriverLogEntry> logDetailsList = mHosGraphData.getAllDailyLogDetailList();
        final int currentLogDetailSize = currentLogDetail.size();

        for (int i = 0; i < currentLogDetailSize; i++)
        {
            final IDriverLogEntry currentLogDetailEntry = currentLogDetail.get(i);
            if (currentLogDetailEntry instanceof IDriverLogEntryEdit)
            {
                final IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit) currentLogDetailEntry;
                if (editEntry.isAdded() || editEntry.isUpdated())
                {
                    final int index = logDetailsList.indexOf(currentLogDetailEntry);
                    if (index >= 0 && index < mOriginalAndCurrentLogDetailStatusList.size())
                    {
                        mOriginalAndCurrentLogDetailStatusList.set(index, status.get(i));
                        mOriginalAndCurrentLogDetailSymbolColorList.set(index, mEditedGraphColor);
                    }
                }
            }
        }
    }

    /**
     * Paint the event graph into <code>canvas</code>
     *
     * @param canvas               Display canvas.
     * @param driverLogEntriesList Driver log modifications for visual representation.
     * @param initialDutyStatus    Duty status before first event.
     */
    private void paintDriverLogEntries(Canvas canvas, List<IDriverLogEntry> driverLogEntriesList, int initialDutyStatus)
    {
        // Walks entries in order, keeping the status in force and the offset where it began; a
        // status change closes the open span and draws the connector, and the span after the last
        // entry is drawn by paintRestTimeOfDayAfterEvents. A null list draws nothing.
        if (driverLogEntriesList == null)
        {
            return;
        }

        int currentDutyStatus = initialDutyStatus;
        // The first span begins at offset 0, the day start, under the initial status.
        int start = 0;
        int stop;
        boolean isSpecialDriving;

        for (int i = 0; i < driverLogEntriesList.size(); i++)
        {
            final IDriverLogEntry logDetailEntry = driverLogEntriesList.get(i);
            stop = getDayOffsetSeconds(logDetailEntry.getTimestamp());

            switch (logDetailEntry.getEventType())
            {
                // Type 41 entries are read as duty status entries; repeating the current status
                // draws nothing and keeps the span open.
                case 41:
                    IDutyStatusDriverLogEntry dutyStatusEntry = (IDutyStatusDriverLogEntry) logDetailEntry;
                    int newDutyStatus = dutyStatusEntry.getDutyStatus();

                    if (newDutyStatus != currentDutyStatus)
                    {
                        // End existing event span.
                        paintEventSpan(currentDutyStatus, start, stop, canvas);
                        // Show the event change.
                        paintEventChange(currentDutyStatus, newDutyStatus, stop, canvas);

                        // Update time and status.
                        start = stop;
                        currentDutyStatus = newDutyStatus;
                    }
                    break;

                // Type 52 entries mark an exception block at their time without ending the span.
                case 52:
                    IExceptionDriverLogEntry exceptionEntry = (IExceptionDriverLogEntry) logDetailEntry;
                    paintExceptionSymbol(stop, exceptionEntry.getExceptionType(), canvas);
                    break;

                // Types 49 and 68 split the span without changing status; the ending span is
                // hatched when the begin/end flag is 1 (type 49) or the event code is 0 (type 68),
                // and the connector from a status to itself is a short tick across the bar.
                case 49:
                case 68:

                    if (logDetailEntry.getEventType() == 49)
                    {
                        IPersonalConveyanceDriverLogEntry personalConveyanceEntry = (IPersonalConveyanceDriverLogEntry) logDetailEntry;
                        isSpecialDriving = (personalConveyanceEntry.getBeginEndFlag() == 1);
                    } else
                    { // yard move
                        IYardMoveDriverLogEntry yardMoveEntry = (IYardMoveDriverLogEntry) logDetailEntry;
                        isSpecialDriving = (yardMoveEntry.getEldAttributes().getEventCode() == 0);
                    }

                    // End existing event span.
                    paintEventSpan(currentDutyStatus, isSpecialDriving, start, stop, canvas);
                    // Show the event change.
                    paintEventChange(currentDutyStatus, currentDutyStatus, stop, canvas);

                    // Update time.
                    start = stop;
                    break;

                // Type 48 entries are skipped in inspection mode; otherwise they get a red block
                // and are kept for the violation pass, then fall through to default, which only
                // breaks.
                case 48:
                    //Only handle violations outside inspection mode
                    if (!mIsInspectionMode)
                    {
                        //Paint Violation Event
                        paintExceptionSymbol(stop, 48, canvas);
                        //Add it to the list for violation event processing
                        mViolationEventsList.add(logDetailEntry);
                    }
                default:
                    break;
            }

            //Added status of Log detail Entry
            if (logDetailEntry instanceof IDisplayInfo)
            {
                mLogDetailStatusList.add(currentDutyStatus);
            }
        }
        // An empty walk still leaves one status, the initial one, so index 0 exists.
        if (mLogDetailStatusList.isEmpty())
        {
            mLogDetailStatusList.add(initialDutyStatus);
        }

        // Paint the rest of the day after the last event.
        paintRestTimeOfDayAfterEvents(canvas, start, currentDutyStatus);
    }

    private void paintRestTimeOfDayAfterEvents(Canvas canvas,
                                               int start,
                                               int currentDutyStatus)
    {

        // Finishes the last span: on the current day the bar stops at now, on a past day it runs
        // to the day end. Part of it may then be blanked with the background paint from a
        // paper-log or lost-connection time.
        final DTDateTime nowInUtc = DTDateTime.now();
        final int nowInSeconds = getDayOffsetSeconds(nowInUtc);

        int stop = getFullDaySeconds();
        final DTDateTime nowInLocal = DTUtils.toLocal(nowInUtc);

        DTDateTime PLMarkEndDate;
        // The blanking end starts as the paper log mode start time, which may be null.
        final DTDateTime PLMarkBeginDate = mHosGraphData.getPaperLogModeStartTime();

        final HOSApplication hosApplication = HOSApplication.getInstance();
        final DTDateTime vehicleLostConnectionTime = hosApplication != null ? hosApplication.getVehicleLostConnectionTime() : null;
        PLMarkEndDate = PLMarkBeginDate != null ? PLMarkBeginDate : null;
        // When getDiffInSeconds between now and the lost-connection time exceeds the configured
        // recovery time and the status is driving or sleeper berth, the end becomes the earlier of
        // the paper log start and the loss time plus recovery, e.g. loss at 10:00 with 600 s gives
        // 10:10.
        if(vehicleLostConnectionTime != null){
            int recoveryTime = Config.getInstance().getHosModule().getBtRecoveryTime();
            if (nowInUtc.getDiffInSeconds(vehicleLostConnectionTime) - recoveryTime > 0){
                if (DutyStatus.isDriveOrSleeperBerth(currentDutyStatus)){
                    final DTDateTime newDate = vehicleLostConnectionTime.getDateOffsetBySeconds(recoveryTime);
                    PLMarkEndDate = PLMarkBeginDate != null ? PLMarkBeginDate.isLess(newDate) ? PLMarkBeginDate : newDate : newDate;
                }
            }
        }



        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        // Same local day as now: draw up to now when no entry has moved the start yet or now is
        // past it; a start later than now leaves stop at 0, which also turns off blanking.
        if (DTUtils.toLocal(mDayStartInUtc)
                .isSameDate(nowInLocal, mDayStartHour))
        {
            // current day.

            if (start == 0 || nowInSeconds > start)
            {
                // The span is hatched when the driver log reports personal conveyance under way at
                // now.
                boolean isOngoingPto = driverLog != null && driverLog.checkLatestPersonalConveyanceStatus(DTUtils.fromLocal(nowInLocal));
                paintEventSpan(currentDutyStatus, isOngoingPto, start, nowInSeconds, canvas);
                stop = nowInSeconds;
            } else
            {
                stop = 0;
            }
        } else
        {
            // past day
            final DTDateTime lastSecondOfTheDay = mNextDayStartInUtc.getDateOffsetBySeconds(-1);

            // Past day: the personal conveyance check uses the day's last second and the span runs
            // to the full day length.
            boolean isOngoingPto = driverLog != null && driverLog.checkLatestPersonalConveyanceStatus(lastSecondOfTheDay);
            paintEventSpan(currentDutyStatus, isOngoingPto, start, stop, canvas);
        }
        // Blanking runs to stop: from offset 0 when the blanking end is before this day, from the
        // blanking end when it falls before the next day start, and not at all for an end at or
        // after that.
        if(PLMarkEndDate != null && PLMarkEndDate.isLess(mDayStartInUtc) && stop > 0){
            paintPlmEventSpan(currentDutyStatus,
                    getDayOffsetSeconds(mDayStartInUtc),
                    stop,
                    canvas, mBackgroundPainter);
        }else if(PLMarkEndDate != null && mNextDayStartInUtc.isGreater(PLMarkEndDate) && stop > 0){
            paintPlmEventSpan(currentDutyStatus,
                    getDayOffsetSeconds(PLMarkEndDate),
                    stop,
                    canvas, mBackgroundPainter);
        }
    }

    private void paintEventSpan(int status, int from, int to, Canvas canvas)
    {
        // Plain span without hatching.
        paintEventSpan(status, false, from, to, canvas);
    }

    /**
     * Print event span according to event type and duration. Between pen start and stop position.
     *
     * @param status           Driver duty status.
     * @param isSpecialDriving special driving event.
     * @param start            Start offset of graph segment.
     * @param stop             End offset of graph segment.
     * @param canvas           display canvas
     */
    private void paintEventSpan(int status, boolean isSpecialDriving,
                                int start,
                                int stop,
                                Canvas canvas)
    {
        // Invalid statuses and spans wholly outside the window are skipped; partly visible spans
        // are clipped by the painters.
        if (!DutyStatus.isValid(status) || start > getEndDaySeconds() || stop < getStartDaySeconds())
        {
            // Not visible, skip processing.
            return;
        }

        // In the combined edit mode both logs share a row, so thinner offset bars are used.
        if (isOriginalAndCurrentEdited())
        {
            //Draw narrow graph if current edit entry exists
            paintNarrowEventSpan(status, isSpecialDriving, start, stop, canvas);
        } else
        {
            paintWideEventSpan(status, isSpecialDriving, start, stop, canvas);
        }
    }

    private void paintWideEventSpan(int status, boolean isSpecialDriving,
                                    int start,
                                    int stop,
                                    Canvas canvas)
    {
        // Line start.
        final float lineStartY = mCellHeight * (status + 1) + mCellHeight / 2 - (mStatusPenWidth / 2);
        // The bar is one pen tall and centred on the row centre, e.g. 40 px bands, status 2 and a
        // 6 px pen give y 137 to 143; x ends are clamped to the graph area.
        float lineStartX = mStatusLabelW + (start - getStartDaySeconds()) * mPerSecondGraphWidth;
        if(lineStartX < mStatusLabelW){
            lineStartX = mStatusLabelW;
        }
        // Line end.
        float lineEndX = mStatusLabelW + (stop - getStartDaySeconds()) * mPerSecondGraphWidth;
        // Crop overflow line end.
        if(lineEndX > mStatusLabelW + mGraphWidth){
            lineEndX = mStatusLabelW + mGraphWidth;
        }

        // Draw the line.
        final RectF rect = new RectF(lineStartX, lineStartY,
                lineEndX, lineStartY + mStatusPenWidth);

        // Uses whatever colour mStatusEventPainter holds now, which the violation and co-driver
        // passes change for their spans.
        canvas.drawRect(new RectF(rect), mStatusEventPainter);

        if (isSpecialDriving)
        {
            // Hatching goes over the filled bar.
            paintDiagonalLines(rect, canvas);
        }
    }

    private void paintDiagonalLines(RectF rect, Canvas canvas)
    {
        // White diagonal strokes, each rising one bar height over one bar height, spaced half a
        // height apart, stroke width a sixth of the height, clipped to the bar and undone by
        // restore.
        float startX = rect.left;
        float stopX = rect.left + rect.width();
        final float startY = rect.top;
        final float distance = rect.height();
        final float halfDistance = distance * 0.5f;
        canvas.save();

        // Clip by rectangle.
        canvas.clipRect(rect);

        // Draw white diagonal dashed lines.
        mSpecialDrivingEventPainter.setStrokeWidth(distance / 6);
        // Starting one height left of the bar lets the first stroke cover the bottom-left corner.
        startX = startX - distance;
        while (startX <= stopX)
        {
            canvas.drawLine(startX, startY + distance, startX + distance, startY, mSpecialDrivingEventPainter);
            startX = startX + halfDistance;
        }

        canvas.restore();
    }

    /**
     * Paint a paper log mode span over the status line with the given painter.
     *
     * @param status            Duty status.
     * @param from              Start offset of graph segment.
     * @param to                End offset of graph segment.
     * @param canvas            Display canvas.
     * @param backgroundPainter painter used for the span.
     */
    private void paintPlmEventSpan(int status,
                                   int from,
                                   int to, Canvas canvas
            ,Paint backgroundPainter)
    {
        // Same geometry as the wide span but with a caller-chosen paint and no hatching; used with
        // the background paint to blank part of a bar.
        if (!DutyStatus.isValid(status) || from > getEndDaySeconds() || to < getStartDaySeconds())
        {
            return;
        }

        int min = from;
        int max = to;

        float pdste = (mStatusPenWidth / 2);

        // Line start.
        final float Y1 = mCellHeight * (status + 1) + mCellHeight / 2 - pdste;
        float X1 = mStatusLabelW + (min - getStartDaySeconds()) * mPerSecondGraphWidth;
        if (X1 < mStatusLabelW)
        {
            X1 = mStatusLabelW;
        }

        // Line end.
        final float Y2 = (Y1 + mStatusPenWidth);
        float X2 = mStatusLabelW + (max - getStartDaySeconds()) * mPerSecondGraphWidth;

        // Crop overflow line end.
        if (X2 > mStatusLabelW + mGraphWidth)
        {
            X2 = mStatusLabelW + mGraphWidth;
        }

        // Draw the line.
        canvas.drawRect(X1, Y1, X2, Y2, backgroundPainter);
    }

    /**
     * Print event span according to event type and duration. Between pen start and stop position.
     *
     * @param status         Duty status.
     * @param isSpecialDriving special driving event.
     * @param start          Start offset of graph segment.
     * @param stop           End offset of graph segment.
     * @param canvas         display canvas
     */
    private void paintNarrowEventSpan(int status, boolean isSpecialDriving,
                                      int start,
                                      int stop, Canvas canvas)
    {
        // Line start.
        final float lineStartY;
        // The original bar sits just above the row centre and the current bar just below, each one
        // thin pen tall, so both show side by side.
        if (mOriginal)
        {
            lineStartY = mCellHeight * (status + 1) + mCellHeight / 2 - mOriginalAndCurrentStatusPenWidth;
        } else
        {
            lineStartY = mCellHeight * (status + 1) + mCellHeight / 2;
        }

        float lineStartX = mStatusLabelW + (start - getStartDaySeconds()) * mPerSecondGraphWidth;
        if(lineStartX < mStatusLabelW){
            lineStartX = mStatusLabelW;
        }

        // Line end.
        float lineEndX = mStatusLabelW + (stop - getStartDaySeconds()) * mPerSecondGraphWidth;
        // Crop overflow line end.
        if(lineEndX > mStatusLabelW + mGraphWidth) {
            lineEndX = mStatusLabelW + mGraphWidth;
        }

        // Draw the line.
        final RectF rect = new RectF(lineStartX, lineStartY, lineEndX, lineStartY + mOriginalAndCurrentStatusPenWidth);
        canvas.drawRect(new RectF(rect), mStatusEventPainter);

        if (isSpecialDriving)
        {
            paintDiagonalLines(rect, canvas);
        }
    }

    /**
     * Print event change symbol.
     *
     * @param from      Start event.
     * @param to        End Event.
     * @param time      Time of the event change.
     * @param canvas display canvas
     */
    private void paintEventChange(int from, int to, int time, Canvas canvas)
    {
        // Connectors at times outside the window or between invalid statuses are skipped.
        if (!DutyStatus.isValid(from) || !DutyStatus.isValid(to) || !isValidTime(time))
        {
            return;
        }

        if (isOriginalAndCurrentEdited())
        {
            paintOriginalAndCurrentEditedEventChange(from, to, time, canvas);
        } else
        {
            paintNormalEventChange(from, to, time, canvas);
        }
    }

    private void paintOriginalAndCurrentEditedEventChange(int from, int to, int time, Canvas canvas)
    {
        // In the combined mode the connector follows its pass, reaching the outer edges of that
        // pass's bars in both rows.
        final float startX = mStatusLabelW + (time - getStartDaySeconds()) * mPerSecondGraphWidth;
        float startY, stopY;

        if (from < to)
        {
            if (!mOriginal)
            {
                startY = (mCellHeight * (from + 1)) + (mCellHeight / 2);
                stopY = (mCellHeight * (to + 1)) + (mCellHeight / 2) + mOriginalAndCurrentStatusPenWidth;
            } else
            {
                startY = (mCellHeight * (from + 1)) + (mCellHeight / 2) - mOriginalAndCurrentStatusPenWidth;
                stopY = (mCellHeight * (to + 1)) + (mCellHeight / 2);
            }
        } else
        {
            if (mOriginal)
            {
                startY = (mCellHeight * (from + 1)) + (mCellHeight / 2);
                stopY = (mCellHeight * (to + 1)) + (mCellHeight / 2) - mOriginalAndCurrentStatusPenWidth;
            } else
            {
                startY = (mCellHeight * (from + 1)) + (mCellHeight / 2) + mOriginalAndCurrentStatusPenWidth;
                stopY = (mCellHeight * (to + 1)) + (mCellHeight / 2);
            }
        }

        canvas.drawLine(startX, startY, startX, stopY, mEventChangePainter);
    }

    private void paintNormalEventChange(int from, int to, int time, Canvas canvas)
    {
        // Joins the two rows at the change time, extended half a pen past each centre to meet the
        // bars' outer edges; from equal to to gives a tick through the bar, e.g. with a 6 px pen
        // from centre + 3 to centre - 3.
        final float startX = mStatusLabelW + (time - getStartDaySeconds()) * mPerSecondGraphWidth;
        float startY, stopY;

        if (from < to)
        {
            startY = (mCellHeight * (from + 1)) + (mCellHeight / 2) - mStatusPenWidth / 2;
            stopY = (mCellHeight * (to + 1)) + (mCellHeight / 2) + mStatusPenWidth / 2;
        } else
        {
            startY = (mCellHeight * (from + 1)) + (mCellHeight / 2) + mStatusPenWidth / 2;
            stopY = (mCellHeight * (to + 1)) + (mCellHeight / 2) - mStatusPenWidth / 2;
        }

        canvas.drawLine(startX, startY, startX, stopY, mEventChangePainter);
    }

    /**
     * Paint Log Detail Symbol.
     *
     * @param canvas              display canvas.
     * @param driverLogDetailList Log Detail List
     */
    private void paintLogDetailSymbol(Canvas canvas, List<IDriverLogEntry> driverLogDetailList,
                                      List<String> logDetailSymbolList, List<Integer> logDetailStatusList)
    {
        // Draws each in-window detail's symbol centred at its time in the bottom band, plus a drop
        // line from its status bar to the top of that band; symbols that would collide with the
        // last drawn one are held back.
        final int logDetailSize = driverLogDetailList.size();
        for (int i = 0; i < logDetailSize; i++)
        {
            final IDriverLogEntry driverLogDetailEntry = driverLogDetailList.get(i);
            final int offsetSeconds = getDayOffsetSeconds(driverLogDetailEntry.getTimestamp());

            if (!isValidTime(offsetSeconds))
            {
                continue;
            }

            final float lineStartX = mStatusLabelW + (offsetSeconds - getStartDaySeconds()) * mPerSecondGraphWidth;
            // Symbols and statuses are read by the detail's index, so the three lists must line
            // up.
            final String symbolString = logDetailSymbolList.get(i);
            final Rect symbolBounds = new Rect();

            float symbolDistance;
            mLogDetailCharPainter.getTextBounds(symbolString, 0, symbolString.length(), symbolBounds);

            // With a symbol held back, room is needed for half the last drawn symbol, the held one
            // (with a hyphen once more than one was hidden) and half of this one.
            if (mIsOverlap)
            {
                // Space needed for the pending overlapped symbols and the current symbol.
                if (mOverlapCount == 1)
                {
                    symbolDistance = (mLastPaintedSymbol.length() / 2.0f + mLastOverlapSymbol.length()
                            + symbolString.length() / 2.0f) * mLogDetailSymbolWidth + mLogDetailSymbolGap;
                } else
                {
                    symbolDistance = (mLastPaintedSymbol.length() / 2.0f + LOG_DETAIL_SYMBOL_HYPHEN.length()
                            + mLastOverlapSymbol.length() + symbolString.length() / 2.0f) * mLogDetailSymbolWidth
                            + mLogDetailSymbolGap;
                }

                // Enough room: the held symbol is drawn right after the last drawn one, then this
                // one at its time. With 6 px glyphs, 1 at x 100, 2 at 102 and 3 at 104 are held
                // and 4 at 200 fits, giving 1-3 and 4.
                if (lineStartX - mFrontSymbolXPosition >= symbolDistance)
                {

                    if (mOverlapCount == 1)
                    {
                        canvas.drawText(mLastOverlapSymbol, mFrontSymbolXPosition + (mLastPaintedSymbol.length() / 2.0f * mLogDetailSymbolWidth), mSymbolStartY, mLogDetailCharPainter);
                    } else
                    {
                        canvas.drawText(LOG_DETAIL_SYMBOL_HYPHEN + mLastOverlapSymbol, mFrontSymbolXPosition + (mLastPaintedSymbol.length() / 2.0f * mLogDetailSymbolWidth), mSymbolStartY, mLogDetailCharPainter);
                    }
                    canvas.drawText(symbolString, lineStartX - symbolBounds.width() / 2.0f, mSymbolStartY, mLogDetailCharPainter);
                    mLastPaintedSymbol = symbolString;
                    mFrontSymbolXPosition = lineStartX;

                    mIsOverlap = false;
                    mOverlapCount = 0;
                } else
                {
                    // Still no room: this symbol replaces the held one and the count grows, so
                    // only the latest hidden symbol is ever shown.
                    mLastOverlapSymbol = symbolString;
                    mOverlapCount++;
                }
            } else
            {
                // No hold: the gap between centres must cover half of each symbol, e.g. two
                // one-character symbols with 6 px glyphs need 6 px.
                symbolDistance = (mLastPaintedSymbol.length() / 2.0f + symbolString.length() / 2.0f)
                        * mLogDetailSymbolWidth + mLogDetailSymbolGap;

                if (lineStartX - mFrontSymbolXPosition >= symbolDistance)
                {
                    canvas.drawText(symbolString, lineStartX - symbolBounds.width() / 2.0f, mSymbolStartY, mLogDetailCharPainter);
                    mLastPaintedSymbol = symbolString;
                    mFrontSymbolXPosition = lineStartX;
                } else
                {
                    mLastOverlapSymbol = symbolString;
                    mIsOverlap = true;
                    mOverlapCount++;
                }
            }

            // The drop line starts half a pen below the centre of the detail's status row, the
            // bar's lower edge, and ends at the top of the remark band.
            final float stopY = mCellHeight * logDetailStatusList.get(i) + mStatusPenWidth / 2 + (mCellHeight / 2) + mCellHeight;
            canvas.drawLine(lineStartX, stopY, lineStartX, mCellHeight * 5, mLogDetailSymbolLinePainter);
        } // end for

        // A symbol still held after the loop is drawn only if it fits before the right edge.
        paintLastOverlapSymbol(canvas);
    }

    /**
     * Paint All Original and Current Edited Log Detail Symbol.
     *
     * @param canvas              display canvas.
     * @param driverLogDetailList Log Detail List
     */
    private void paintOriginalAndCurrentEditedLogDetailSymbol(Canvas canvas, List<IDriverLogEntry> driverLogDetailList,
                                                              List<String> logDetailSymbolList, List<Integer> logDetailStatusList)
    {
        // Same overlap rules as paintLogDetailSymbol, but each symbol and drop line take the
        // colour stored for it, a held symbol keeps its own colour, and any exception ends the
        // loop after logging.
        final int logDetailSize = driverLogDetailList.size();
        float symbolDistance;
        final Rect symbolBounds = new Rect();
        int symbolColor;

        for (int i = 0; i < logDetailSize; i++)
        {
            try
            {
                final IDriverLogEntry driverLogDetailEntry = driverLogDetailList.get(i);
                final int offsetSeconds = getDayOffsetSeconds(driverLogDetailEntry.getTimestamp());

                if (isValidTime(offsetSeconds))
                {
                    // Colours are read by the all-daily detail index.
                    symbolColor = mOriginalAndCurrentLogDetailSymbolColorList.get(i);
                    mLogDetailCharPainter.setColor(symbolColor);

                    final float lineStartX = mStatusLabelW + (offsetSeconds - getStartDaySeconds()) * mPerSecondGraphWidth;
                    final String symbolString = logDetailSymbolList.get(i);

                    // Space needed for the pending overlapped symbols and the current symbol.
                    if (mOverlapCount == 1)
                    {
                        symbolDistance = (mLastPaintedSymbol.length() / 2.0f + mLastOverlapSymbol.length()
                                + symbolString.length() / 2.0f) * mLogDetailSymbolWidth + mLogDetailSymbolGap;
                    } else
                    {
                        symbolDistance = (mLastPaintedSymbol.length() / 2.0f + LOG_DETAIL_SYMBOL_HYPHEN.length()
                                + mLastOverlapSymbol.length() + symbolString.length() / 2.0f) * mLogDetailSymbolWidth
                                + mLogDetailSymbolGap;
                    }

                    mLogDetailCharPainter.getTextBounds(symbolString, 0, symbolString.length(), symbolBounds);

                    // The room computed above from the hold count is only used while a symbol is
                    // held.
                    if (mIsOverlap)
                    {
                        if (lineStartX - mFrontSymbolXPosition >= symbolDistance)
                        {
                            //Paint the pending overlapped symbols in their own color
                            mLogDetailCharPainter.setColor(mLastOverlapSymbolColor);

                            if (mOverlapCount == 1)
                            {
                                canvas.drawText(mLastOverlapSymbol, mFrontSymbolXPosition + (mLastPaintedSymbol.length() / 2.0f * mLogDetailSymbolWidth), mSymbolStartY, mLogDetailCharPainter);
                            } else
                            {
                                canvas.drawText(LOG_DETAIL_SYMBOL_HYPHEN + mLastOverlapSymbol,
                                        mFrontSymbolXPosition + (mLastPaintedSymbol.length() / 2.0f * mLogDetailSymbolWidth),
                                        mSymbolStartY, mLogDetailCharPainter);
                            }

                            // Switch back from the held symbol's colour before drawing the current
                            // one.
                            mLogDetailCharPainter.setColor(symbolColor);

                            canvas.drawText(symbolString, lineStartX - symbolBounds.width() / 2.0f, mSymbolStartY, mLogDetailCharPainter);
                            mLastPaintedSymbol = symbolString;
                            mFrontSymbolXPosition = lineStartX;

                            mIsOverlap = false;
                            mOverlapCount = 0;
                        } else
                        {
                            mLastOverlapSymbol = symbolString;
                            mLastOverlapSymbolColor = symbolColor;
                            mOverlapCount++;
                        }
                    } else
                    {
                        if (lineStartX - mFrontSymbolXPosition >= (mLastPaintedSymbol.length() / 2.0f
                                + symbolString.length() / 2.0f) * mLogDetailSymbolWidth + mLogDetailSymbolGap)
                        {
                            mLogDetailCharPainter.setColor(symbolColor);

                            canvas.drawText(symbolString, lineStartX - symbolBounds.width() / 2.0f, mSymbolStartY, mLogDetailCharPainter);
                            mLastPaintedSymbol = symbolString;
                            mFrontSymbolXPosition = lineStartX;
                        } else
                        {
                            mLastOverlapSymbol = symbolString;
                            mIsOverlap = true;
                            mLastOverlapSymbolColor = symbolColor;
                            mOverlapCount++;
                        }
                    }

                    //Setting color for line drawn for Event change
                    final float stopY = mCellHeight * logDetailStatusList.get(i) + (mCellHeight / 2) + mCellHeight;
                    // The drop line starts at the row centre without the half-pen offset, matching
                    // the thin bars, and takes the symbol's colour, which the line paint keeps
                    // until the next colour set-up.
                    mLogDetailSymbolLinePainter.setColor(symbolColor);

                    canvas.drawLine(lineStartX, stopY, lineStartX, mCellHeight * 5, mLogDetailSymbolLinePainter);
                } // end if
            } catch (Throwable t)
            {
                // Any failure, such as a list shorter than the detail list, is logged and ends the
                // loop; symbols already drawn stay.
                Logger.get().e(LOG_TAG, String.format(Locale.US, "Error by reassign event: %1$S", t));
                break;
            } // end try
        } // end for

        //Setting color to the last painted log detail symbol list
        mLogDetailCharPainter.setColor(mLastOverlapSymbolColor);
        // The char paint was set to the held symbol's colour just before, so a symbol drawn here
        // appears in its own colour.
        paintLastOverlapSymbol(canvas);
    }

    private boolean isOriginalAndCurrentEdited()
    {
        // True only on the edit screen, in the original-and-current mode, for a day with edits;
        // span, connector, violation and co-driver painting all branch on it.
        return mLogView.isLogEditScreenMode()
                && isLogEditOriginalAndCurrentMode()
                && mHosGraphData.isEditedForThisDay();
    }

    /**
     * Generate automatic log detail symbols.
     *
     * @param size number of symbol
     * @return List of Symbol
     */
    private List<String> getAutoLogDetailSymbolList(int size)
    {
        // One symbol per position 0 to size - 1 from the generator resolved from the container;
        // size 0 gives an empty list.
        final List<String> symbolList = new ArrayList<String>();
        final ILogEntryIdGenerator generator = Container.getInstance().resolve(ILogEntryIdGenerator.class);

        for (int i = 0; i < size; i++)
        {
            symbolList.add(generator.generateLogEntryId(i));
        }

        return symbolList;
    }

    private int getZoomStep()
    {
        // Windows of six hours or less step by one hour, longer ones by two.
        return getLengthSeconds() <= ZOOM_STEP_CHANGE_SECONDS ? ZOOM_STEP_ONE_HOUR_SECONDS : ZOOM_STEP_TWO_HOURS_SECONDS;
    }

    private void initLogDetailPaintAttr()
    {
        // Called at the start of each onDraw: nothing held, an empty last symbol at x 0, held
        // colour back to the detail line colour.
        mIsOverlap = false;
        mLastOverlapSymbol = "";
        mFrontSymbolXPosition = 0;
        mLastPaintedSymbol = "";
        mLastOverlapSymbolColor = mLogDetailLineColor;
        mOverlapCount = 0;
    }

    private void paintLastOverlapSymbol(Canvas canvas)
    {
        float xAxisDistance;

        // Draws a symbol still held at the end of a pass when the space from the last drawn centre
        // to the right edge exceeds its width, then clears the hold; otherwise it is not drawn.
        if (mIsOverlap)
        {
            if (mOverlapCount == 1)
            {
                xAxisDistance = ((mLastPaintedSymbol.length() / 2.0f + mLastOverlapSymbol.length()) *
                        mLogDetailSymbolWidth);
            } else
            {
                xAxisDistance = ((mLastPaintedSymbol.length() / 2.0f + LOG_DETAIL_SYMBOL_HYPHEN.length() + mLastOverlapSymbol.length()) *
                        mLogDetailSymbolWidth);
            }

            // mTimeLabelW is 0, so the limit is the view's right edge.
            if (((mWidth - mTimeLabelW) - mFrontSymbolXPosition) > xAxisDistance)
            {
                if (mOverlapCount == 1)
                {
                    canvas.drawText(mLastOverlapSymbol, mFrontSymbolXPosition + (mLastPaintedSymbol.length() / 2.0f * mLogDetailSymbolWidth), mSymbolStartY, mLogDetailCharPainter);
                } else
                {
                    canvas.drawText(LOG_DETAIL_SYMBOL_HYPHEN + mLastOverlapSymbol,
                            mFrontSymbolXPosition + (mLastPaintedSymbol.length() / 2.0f * mLogDetailSymbolWidth),
                            mSymbolStartY, mLogDetailCharPainter);
                }

                // Set current isOverlap value to false
                mIsOverlap = false;
                mOverlapCount = 0;
            }
        }
    }

    /**
     * Print exception symbol according to event data.
     *
     * @param offset  Offset time of the event.
     * @param rtype   exception type
     * @param canvas  display canvas
     */
    private void paintExceptionSymbol(int offset, int rtype, Canvas canvas)
    {
        if (!isValidTime(offset))
        {
            return;
        }

        // The marker starts at the event's x and extends right, resting on the bottom edge of the
        // view.
        final float lineStartX = mStatusLabelW + (offset - getStartDaySeconds()) * mPerSecondGraphWidth;
        final float lineStartY = mHeight - EXCEPTION_BLOCK_HEIGHT;

        // Exception type define color mapping.
        final int color = rtype == 3 ? Color.GREEN : rtype
                == 48 ? Color.RED : Color.MAGENTA;
        // Type 3 is green, 48 red and any other type magenta; the shared exception paint is
        // recoloured on each call.
        mExceptionPainter.setColor(color);

        canvas.drawRect(lineStartX, lineStartY, lineStartX + EXCEPTION_BLOCK_WIDTH, lineStartY
                + EXCEPTION_BLOCK_HEIGHT, mExceptionPainter);
    }

    /**
     * Print violation symbol according to event data.
     *
     * @param logEntryList  Log Entry Events
     * @param violationList Violation list
     * @param canvas        display canvas
     */
    private void paintViolationsEvents(Canvas canvas, List<IDriverLogEntry> logEntryList, List<IDriverLogEntry> violationList)
    {
        // Does nothing on the edit screen; elsewhere driving spans tied to violations are
        // repainted in the violation colour.
        if (isOriginalAndCurrentEdited())
        {
            return;
        }

        if (!mLogView.isLogEditScreenMode())
        {
            mStatusEventPainter.setColor(mViolationGraphColor);

            for (IDriverLogEntry violationEntry : violationList)
            {
                final int violationStartTime = getDayOffsetSeconds(violationEntry.getTimestamp());
                int secondViolationStartTime = 0;
                int currentDutyStatus = 0;
                // The status at the violation comes from the last duty status entry at or before
                // it, or the day's initial status when there is none.
                final IDriverLogEntry logEntry = getFirstDutyStatusChangeEventBeforeCertainEvent(logEntryList, violationEntry);

                //Get the last status before so call initialDutyStatus
                if (logEntry != null)
                {
                    currentDutyStatus = ((IDutyStatusDriverLogEntry) logEntry).getDutyStatus();
                } else
                {
                    currentDutyStatus = mHosGraphData.getCurrentDaily().getInitialDutyStatus();
                }

                // Only a status of 2 is repainted, from the violation to the first later duty
                // status entry that is not 2.
                if (currentDutyStatus == 2)
                {
                    final IDriverLogEntry secondDriverLogEntry = getFirstDutyStatusChangeEventNotDriveAfterCertainEvent(logEntryList, violationEntry);
                    if (secondDriverLogEntry != null)
                    {
                        secondViolationStartTime = getDayOffsetSeconds(secondDriverLogEntry.getTimestamp());
                    } else
                    {
                        // With no such later entry the rest of the day is painted from the
                        // violation in the violation colour, and later violations are not
                        // processed.
                        paintRestTimeOfDayAfterEvents(canvas, violationStartTime, currentDutyStatus);
                        // No later end event; the rest of the day is painted, so stop here
                        break;
                    }

                    paintEventSpan(currentDutyStatus, violationStartTime, secondViolationStartTime, canvas);
                }
            }

            // A violation carried over from the previous day colours status 2 from the day start
            // to the first non-2 duty status entry, or to the day end if there is none.
            if (!mHosGraphData.isPreviousDayViolationEventEnd())
            {
                int currentDutyStatus = mHosGraphData.getCurrentDaily().getInitialDutyStatus();

                if (currentDutyStatus == 2)
                {
                    final IDriverLogEntry firstDriverLogEntry = getFirstDutyStatusChangeEventNotDrive(logEntryList);
                    final int violationStartTime = 0;

                    int secondViolationStartTime = getFullDaySeconds();

                    if (firstDriverLogEntry != null)
                    {
                        secondViolationStartTime = getDayOffsetSeconds(firstDriverLogEntry.getTimestamp());
                    }

                    paintEventSpan(currentDutyStatus, violationStartTime, secondViolationStartTime, canvas);
                }
            }

            // The paint goes back to the pass colour held in mStatusLineColor.
            mStatusEventPainter.setColor(mStatusLineColor);
        }
    }

    /**
     * Print invalid co-driver in passenger symbol according to event data.
     *
     * @param logEntryList           Log Entry Events
     * @param invalidCoDriverInPassengerList Invalid Co Driver In Passenger list
     * @param canvas                 display canvas
     */
    private void paintInvalidCoDriverInPassengerEvent(Canvas canvas,
                                                      List<IDriverLogEntry> logEntryList,
                                                      List<IDriverLogEntry> invalidCoDriverInPassengerList)
    {
        // Colours off-duty spans (status 0) counted as invalid co-driver in passenger time: one
        // per listed remark, plus one from the day start when the previous day's period had not
        // ended.
        mStatusEventPainter.setColor(mOffDutyTreatedAsOnDutyGraphColor);

        // Each span ends at the first later duty status entry or co-driver entry with type flag 1
        // or 2; without one the rest of the day is painted and the loop stops.
        for (IDriverLogEntry invalidCoDriverInPassengerEntry : invalidCoDriverInPassengerList)
        {
            final int invalidCoDriverInPassengerStartTime = getDayOffsetSeconds(invalidCoDriverInPassengerEntry.getTimestamp());
            int invalidCoDriverInPassengerEndTime = 0;

            final IDriverLogEntry logEntry = getFirstEventAfterInvalidCoDriverInPassengerEvent(logEntryList, invalidCoDriverInPassengerEntry);
            if (logEntry != null)
            {
                invalidCoDriverInPassengerEndTime = getDayOffsetSeconds(logEntry.getTimestamp());
                paintEventSpan(0, invalidCoDriverInPassengerStartTime, invalidCoDriverInPassengerEndTime, canvas);
            } else
            {
                paintRestTimeOfDayAfterEvents(canvas, invalidCoDriverInPassengerStartTime, 0);
                break;
            }
        }

        // The carry-over flag comes from the original daily in the combined mode, from the current
        // daily otherwise.
        if (isOriginalAndCurrentEdited())
        {
            // Ends at the first such entry of the day, at any time, or at the day end.
            if (mHosGraphData.getOriginalDaily().isPreviousDayInvalidCoDriverInPassengerEventEnd() == false)
            {
                final IDriverLogEntry logEntry = getFirstEventFlagInvalidCoDriverInPassengerEnd(logEntryList);
                final int currentDutyStatus = 0;
                final int violationStartTime = 0;

                int secondViolationStartTime = getFullDaySeconds();

                if (logEntry != null)
                {
                    secondViolationStartTime = getDayOffsetSeconds(logEntry.getTimestamp());
                }

                paintEventSpan(currentDutyStatus, violationStartTime, secondViolationStartTime, canvas);
            }
        } else
        {
            if (mHosGraphData.getCurrentDaily().isPreviousDayInvalidCoDriverInPassengerEventEnd() == false)
            {
                final IDriverLogEntry logEntry = getFirstEventFlagInvalidCoDriverInPassengerEnd(logEntryList);
                final int currentDutyStatus = 0;
                final int violationStartTime = 0;

                int secondViolationStartTime = getFullDaySeconds();
                if (logEntry != null)
                {
                    secondViolationStartTime = getDayOffsetSeconds(logEntry.getTimestamp());
                }

                paintEventSpan(currentDutyStatus, violationStartTime, secondViolationStartTime, canvas);
            }
        }


        mStatusEventPainter.setColor(mStatusLineColor);
    }

    /**
     * Return first event after the given remark that ends the invalid co-driver in passenger period.
     *
     * @param list      Log Entry Events
     * @param remark Invalid co-driver in passenger entry
     * @return first event
     */
    private IDriverLogEntry getFirstEventAfterInvalidCoDriverInPassengerEvent(List<IDriverLogEntry> list, IDriverLogEntry remark)
    {
        // Returns the first entry strictly after the remark's time that is a duty status entry or
        // a co-driver entry with type flag 2 or 1; null when the remark has no time or nothing
        // matches.
        DTDateTime driverTimestamp = remark.getTimestamp();
        if (driverTimestamp != null)
        {
            for (IDriverLogEntry driverLogEntry : list)
            {
                DTDateTime driverLogEntryTimestamp = driverLogEntry.getTimestamp();
                if (driverLogEntryTimestamp != null
                        && driverLogEntryTimestamp.isGreater(driverTimestamp))
                {

                    if (driverLogEntry instanceof IDutyStatusDriverLogEntry)
                    {
                        //Found the duty status change event
                        return driverLogEntry;
                    } else if (driverLogEntry instanceof ICoDriverDriverLogEntry)
                    {
                        //Co-driver entry with type flag 2 or 1
                        final ICoDriverDriverLogEntry coDriverDriverLogEntry = (ICoDriverDriverLogEntry) driverLogEntry;
                        final int typeFlag = coDriverDriverLogEntry.getTypeFlag();

                        if (typeFlag == 2
                                || typeFlag == 1)
                        {
                            return driverLogEntry;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Return first event that ends the invalid co-driver in passenger period.
     *
     * @param list Log Entry Events
     * @return first event
     */
    private IDriverLogEntry getFirstEventFlagInvalidCoDriverInPassengerEnd(List<IDriverLogEntry> list)
    {
        // Like the method above but without a time limit: the first duty status entry, or
        // co-driver entry flagged 2 or 1, in list order.
        for (IDriverLogEntry driverLogEntry : list)
        {
            if (driverLogEntry instanceof IDutyStatusDriverLogEntry)
            {
                return driverLogEntry;
            } else if (driverLogEntry instanceof ICoDriverDriverLogEntry)
            {
                final ICoDriverDriverLogEntry coDriverDriverLogEntry = (ICoDriverDriverLogEntry) driverLogEntry;
                final int typeFlag = coDriverDriverLogEntry.getTypeFlag();
                if (typeFlag == 2
                        || typeFlag == 1)
                {
                    return driverLogEntry;
                }
            }
        }

        return null;
    }

    /**
     * Return the last duty status change event at or before the given event.
     *
     * @param list      Log Entry Events
     * @param violation Violation Entry
     * @return duty status change event
     */
    private IDriverLogEntry getFirstDutyStatusChangeEventBeforeCertainEvent(List<IDriverLogEntry> list, IDriverLogEntry violation)
    {
        DTDateTime violationTimestamp = violation.getTimestamp();

        if (violationTimestamp != null)
        {
            // Scans from the end, so for a time-ordered list it returns the latest duty status
            // entry at or before the given time; null when none.
            for (int i = list.size() - 1; i >= 0; i--)
            {
                IDriverLogEntry driverLogEntry = list.get(i);

                if (driverLogEntry instanceof IDutyStatusDriverLogEntry)
                {
                    DTDateTime driverLogEntryTimestamp = driverLogEntry.getTimestamp();

                    if (driverLogEntryTimestamp != null
                            && driverLogEntryTimestamp.isLessEq(violationTimestamp))
                    {
                        return driverLogEntry;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Return first non-driving duty status change event after the given event.
     *
     * @param list      Log Entry Events
     * @param violation Violation Entry
     * @return first event
     */
    private IDriverLogEntry getFirstDutyStatusChangeEventNotDriveAfterCertainEvent(List<IDriverLogEntry> list, IDriverLogEntry violation)
    {
        DTDateTime violationTimestamp = violation.getTimestamp();

        if (violationTimestamp != null)
        {
            for (IDriverLogEntry driverLogEntry : list)
            {
                if (driverLogEntry instanceof IDutyStatusDriverLogEntry)
                {
                    final int dutyStatusValue = ((IDutyStatusDriverLogEntry) driverLogEntry).getDutyStatus();
                    DTDateTime timestamp = driverLogEntry.getTimestamp();

                    // First duty status entry in list order whose status is not 2 and whose time
                    // is strictly after the given entry's.
                    if (dutyStatusValue != 2
                            && timestamp != null
                            && timestamp.isGreater(violationTimestamp))
                    {
                        return driverLogEntry;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Return first non-driving duty status change event.
     *
     * @param list Log Entry Events
     * @return first event
     */
    private IDriverLogEntry getFirstDutyStatusChangeEventNotDrive(List<IDriverLogEntry> list)
    {
        // No time limit: the first duty status entry in the list whose status is not 2.
        for (IDriverLogEntry driverLogEntry : list)
        {
            if (driverLogEntry instanceof IDutyStatusDriverLogEntry)
            {
                if (((IDutyStatusDriverLogEntry) driverLogEntry).getDutyStatus() != 2)
                {
                    return driverLogEntry;
                }
            }
        }

        return null;
    }

    private void initGesture()
    {
        // Taps select a log detail by time and scrolls pan the window.
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent event)
            {
                // Taps on the label column are consumed and ignored; the column width is measured
                // afresh from the labels.
                if (event.getX() < calculateStatusLabelWidth())
                {
                    return true;
                }

                // Maps tap x to a day offset, e.g. the middle of a 900 px graph with an 8-hour
                // window starting at 3600 gives 14400 + 3600 = 18000, which startDraw passes on
                // once.
                mTargetLogDaySeconds = (int) ((event.getX() - calculateStatusLabelWidth()) * getLengthSeconds() / getGraphWidth())
                        + getStartDaySeconds();
                startDraw();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // A scroll cancels any pending tap. distanceX is positive when the finger moves
                // left, so the window moves later in the day, e.g. 50 px on a 1000 px graph
                // showing 28800 s shifts it by 1440 s.
                mTargetLogDaySeconds = 0;

                // Ordinary scroll action
                int daySeconds = (int) ((distanceX / getGraphWidth()) * getLengthSeconds()) + getStartDaySeconds();
                positionAtDaySeconds(daySeconds);

                Logger.get().d("Gesture", String.format(Locale.US,
                        "distanceX=%1$f mGraphWidth=%2$f lengthSeconds=%3$d start=%4$d daySeconds=%5$d", distanceX,
                        mGraphWidth, getLengthSeconds(), getStartDaySeconds(), daySeconds));
                return true;
            }
        });
    }

    /**
     * Edited colour for bars, connectors, drop lines and symbols; also sets mStatusLineColor,
     * which the overlay passes restore to.
     */
    private void initColorForEdits()
    {
        //Initialize Graph Color for Edits
        mStatusLineColor = mEditedGraphColor;
        mStatusEventPainter.setColor(mStatusLineColor);
        mEventChangePainter.setColor(mStatusLineColor);
        mLogDetailSymbolLinePainter.setColor(mEditedGraphColor);
        mLogDetailCharPainter.setColor(mEditedGraphColor);
    }

    /**
     * Original colour for bars and connectors; drop lines and symbols use the detail line colour.
     */
    private void initColorForEditOriginal()
    {
        //Initialize Graph Color for Edit Original
        mStatusLineColor = mOriginalGraphColor;
        mStatusEventPainter.setColor(mStatusLineColor);
        mEventChangePainter.setColor(mStatusLineColor);
        mLogDetailSymbolLinePainter.setColor(mLogDetailLineColor);
        mLogDetailCharPainter.setColor(mLogDetailLineColor);
    }

    /**
     * Normal bar colour with a separate connector colour.
     */
    private void initColorForNormal()
    {
        //Initialize Graph Color for Normal
        mStatusLineColor = mNormalGraphColor;
        mStatusEventPainter.setColor(mStatusLineColor);
        mEventChangePainter.setColor(mEventChangeColor);
        mLogDetailSymbolLinePainter.setColor(mLogDetailLineColor);
        mLogDetailCharPainter.setColor(mLogDetailLineColor);
    }

    private boolean isLogEditOriginalMode()
    {
        return mLogEditMode == ILogViewContract.LOG_EDIT_MODE_ORIGINAL;
    }

    private boolean isLogEditCurrentMode()
    {
        return mLogEditMode == ILogViewContract.LOG_EDIT_MODE_CURRENT;
    }

    private boolean isLogEditOriginalAndCurrentMode()
    {
        return mLogEditMode == ILogViewContract.LOG_EDIT_MODE_ORIGINAL_AND_CURRENT;
    }

    /**
     * Widest line of any label, each label split at newlines, plus padding on both sides.
     */
    private int calculateStatusLabelWidth()
    {
        final List<String> labels = new ArrayList<String>();
        final Context context = getContext();
        for (int id : STATUS_TAG_IDS)
        {
            Collections.addAll(labels, context.getString(id).split("\n"));
        }

        final int textWidth = getMaximumTextWidth(mStatusLabelTextPainter, labels);
        return textWidth + mLabelPadding * 2;
    }

    /**
     * Widest text bounds among the items with the given paint; 0 for an empty list.
     */
    public static int getMaximumTextWidth(Paint paint, List<String> items)
    {
        int maximumWidth = 0;
        final Rect bound = new Rect();

        for (String item : items)
        {
            paint.getTextBounds(item, 0, item.length(), bound);
            maximumWidth = Math.max(maximumWidth, bound.width());
        }

        return maximumWidth;
    }

    /**
     * Get the height of the title bar graphic, reduced on low resolution displays.
     *
     * @return title bar height
     */
    private float getTitleBarHeight()
    {
        // Height of the title bitmap, or three quarters of it on low-resolution displays.
        float titleHeight = mTitleBitmap.getHeight();
        if (mIsLowResolutionDisplay)
        {
            final float shrinkFactor = 0.75f;
            titleHeight *= shrinkFactor;
        }
        return titleHeight;
    }

    /**
     * Thread constantly calling {@link HosGraphView#onDraw(android.graphics.Canvas)}. When this
     * view class methods are called, the calling function should send a signal to the thread.
     * Thus, only one {@link HosGraphView#onDraw(Canvas)} can run at one time, reducing concurrency issues.
     */
    private class PaintThread extends Thread
    {
        PaintThread(final String name)
        {
            super(name);
        }

        @Override
        public void run()
        {
            // Each token yields at most one draw; the loop ends when the run flag is found false
            // after a wake, or when the thread is interrupted.
            while (mRunPainThread)
            {
                try
                {
                    // Process when signaled. Normally it waits, and block,
                    // until HosGraphView objects call it.
                    // Once signaled, only single onDraw() call will happen.
                    mSyncCalls.take();
                    // Tokens that arrive while drawing is off are dropped, not kept for later.
                    if (!mDrawOk)
                    {
                        // Surface is not ready to draw.
                        continue;
                    }

                    Canvas canvas = null;
                    try
                    {
                        // Draw logview only when the mSurfaceHolder is valid and canvas is
                        // not null
                        canvas = mSurfaceHolder.lockCanvas();
                        // lockCanvas can return null when the surface is not ready, in which case
                        // nothing is drawn or posted.
                        synchronized (mSurfaceHolder)
                        {
                            if (canvas != null)
                            {
                                onDraw(canvas);
                            }
                        }
                    } finally
                    {
                        if (null != canvas)
                        {
                            // Posting in finally keeps the canvas from staying locked if onDraw
                            // throws.
                            mSurfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                } catch (InterruptedException e)
                {
                    // Stop painting when interrupted.
                    return;
                }
            }
        }
    }
}
