/*
 * Connects trip stops to a map page shown in a WebView. Page script calls the JavascriptInterface
 * methods for marker count, coordinates, icon file URIs, info-window HTML and the first marker to
 * show, and page clicks are passed on to a listener. Stops come in through a constructor or
 * setStops, and the nested StopClassifier groups those with a valid location into markers by
 * identical coordinates, setting aside stops whose location is invalid. Every marker query takes a
 * marker index into that grouping, not a stop index. Marker icons are drawn from one shared
 * inflated view and cached as PNG files named after the marker's label and status.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.ImageCompressionUtils;
import com.pelrarel.xrsmainlibs.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TripMapInterface{
	/**
	 * The WebView resolves this prefix to the app's drawable resources; the HTML info window joins
	 * it with a name from getMarkerInfoStopStatusIconName.
	 */
	private static final String ANDROID_DRAWABLE_FOLDER_URI_PATH = "file:///android_res/drawable/";

	public interface OnMapWebViewClickListener{
		void onMapWebViewClick();
	}

	private Context mContext;
	private LayoutInflater mInflater;
	private TextView mMarkerInfoView;
	private View mMarkerView;
	private LinearLayout mRawInfoWindowView;
	/**
	 * Stops as last passed to setStops, in their original order; focus indexes refer to positions
	 * in this list.
	 */
	private List<? extends IStop> mStops;
	private StopClassifier mStopsClassifier;
	private boolean mIsPlannedTrip;
	private OnMapWebViewClickListener mMapViewClickListener;

	/**
	 * Passed as a focus index to mean no stop is focused, and returned by getAMallStopMarkerIndex
	 * when no marker must be shown first.
	 */
	public static final int NO_FOCUS_STOP_INDEX = -1;

	private static final String BITMAP_CACHE_PREFIX = "Stop_";
	private static final String BITMAP_CACHE_SUFFIX = ".PNG";
	private static final String STOP_STATUS_ICON_COMPLETE = "img_trip_finish.png";
	private static final String STOP_STATUS_ICON_INPROGRESS = "img_trip_inprogress.png";
	private static final String STOP_STATUS_ICON_NO_START = "img_trip_nostartstop.png";

	public TripMapInterface(Context context){
		this(context, (ITripDetail)null);
	}


	public TripMapInterface(Context context, ITripDetail trip){
		this(context, trip, NO_FOCUS_STOP_INDEX);
	}

	/**
	 * Focus is set before the stops, so setFocusStopIndex skips grouping while mStops is still
	 * null and setStops groups once with the focus already known. A null trip leaves the instance
	 * with no stops.
	 */
	public TripMapInterface(Context context, ITripDetail trip, int focusStopIndex){
		if (context == null){
			throw new IllegalArgumentException("context can't be null!");
		}
		mStopsClassifier = new StopClassifier();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		initMarkerResourse();
		setFocusStopIndex(focusStopIndex);
		if (trip != null){
			setStops(trip.getStops());
		}
	}
	
	public TripMapInterface(Context context, IScheduleStop scheduleStop){
		if (context == null){
			throw new IllegalArgumentException("context can't be null!");
		}
		mStopsClassifier = new StopClassifier();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// A single schedule stop is always the focus, so index 0 is set on the classifier directly
		// before setStops groups it.
		mStopsClassifier.setFocusStopIndex(0);
		initMarkerResourse();
		setStops(scheduleStop);
	}

	public boolean getIsPlannedTrip(){
		return mIsPlannedTrip;
	}

	/**
	 * Only getInvalidateLocationStopsName reads this flag, to choose the label resource for a stop
	 * with no name, site or manual site ID.
	 */
	public void setIsPlannedTrip(boolean isRoutedTrip){
		this.mIsPlannedTrip = isRoutedTrip;
	}

	public List<? extends IStop> getStops() {
		return mStops;
	}

	/**
	 * The single stop is wrapped in a one-element list; null is ignored and the earlier stops
	 * stay.
	 */
	public void setStops(IScheduleStop scheduleStop){
		if(scheduleStop != null){
			List<IStop> stops = new ArrayList<IStop>();
			stops.add(scheduleStop);
			setStops(stops);
		}
	}
	
	/**
	 * The collection must really be a List, or the cast throws ClassCastException. On null or
	 * empty input the classifier is not run again, so marker queries keep answering from the
	 * previous grouping.
	 */
	public void setStops(Collection<? extends IStop> stops){
		mStops = (List<? extends IStop>)stops;
		if(mStops != null && !mStops.isEmpty()){
			mStopsClassifier.classify(mStops);
		}
	}

	/**
	 * Grouping runs again because the stop-to-marker focus mapping is only worked out while
	 * grouping; before any stops are set the index is just stored.
	 */
	public void setFocusStopIndex(int stopIndex){
		mStopsClassifier.setFocusStopIndex(stopIndex);
		if(mStops != null && !mStops.isEmpty()){
			mStopsClassifier.classify(mStops);
		}
	}

	public OnMapWebViewClickListener getMapViewClickListener() {
		return mMapViewClickListener;
	}

	public void setMapViewClickListener(OnMapWebViewClickListener listener) {
		this.mMapViewClickListener = listener;
	}




	@JavascriptInterface
	public float getLatitude(int markIndex){
		return mStopsClassifier.getLatitude(markIndex);
	}


	/**
	 * Like getLatitude, this reads the marker's first stop; 0 is returned for indexes outside the
	 * marker range.
	 */
	@JavascriptInterface
	public float getLongitude(int markIndex){
		return mStopsClassifier.getLongitude(markIndex);
	}

	/**
	 * Gives the marker index that holds the focused stop, or -1 when no focus was set or the
	 * focused stop's location is invalid.
	 */
	@JavascriptInterface
	public int getCurrentFocusStopIndex(){
		return mStopsClassifier.getFocusStopClassifiedIndex();
	}

	@JavascriptInterface
	public int getMarkerCount(){
		return mStopsClassifier.getMarkerCount();
	}

	public List<IStop> getStopsByMarkerIndex(int markIndex){
		return mStopsClassifier.getStopsByMarkerIndex(markIndex);
	}

	public int getStopsCount(){
		return (mStops == null) ? 0 : mStops.size();
	}

	public Bitmap getMarkerIconAsBitMap(int markIndex){
		return generateMarkerIcon(markIndex);
	}

	/**
	 * A cache file with the same label and status is reused, so each icon is drawn and written
	 * only once; for example a single stop with sequence 4 and status 2 maps to Stop_4_2.PNG.
	 * Returns the file URI string, or null for a negative index or an I/O error while writing or
	 * closing.
	 */
	@JavascriptInterface
	public String getMarkerIconAsUriPath(int markIndex){
		if(markIndex < 0){
			return null;
		}
		File file = new File(genBitmapCachePath(markIndex));
		if(!file.exists()){

			Bitmap bitmap = getMarkerIconAsBitMap(markIndex);
			ByteArrayOutputStream bao = null;
			FileOutputStream fo = null;
			try {
				bao = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
				fo = new FileOutputStream(file);
				fo.write(bao.toByteArray());
			} catch (IOException e) {
				SysLog.info(SysLog.SL_MODULE_OTHERS, TripMapInterface.class.getSimpleName(), 
						"Store stop marker icon into SDCard error:" + e.getClass().getSimpleName() + e.getMessage());
				e.printStackTrace();
				return null;
			} finally{
				try {
					if(fo != null){
						fo.close();
					}
					if(bao != null){
						bao.close();
					}
				} catch (IOException e) {
					SysLog.info(SysLog.SL_MODULE_OTHERS, TripMapInterface.class.getSimpleName(), 
							"Store stop marker icon into SDCard error:" + e.getClass().getSimpleName() + e.getMessage());
					e.printStackTrace();
					return null;
				}
			}			
		}
		return Uri.fromFile(file).toString();
	}


	/**
	 * The same LinearLayout comes back on every call, emptied and refilled, so a view from an
	 * earlier call changes when another marker is asked for. Null stops are skipped, and an
	 * out-of-range index yields an empty layout.
	 */
	public View genMarkerInfoWindowAsView(int markIndex){
		List<IStop> stopLists = mStopsClassifier.getStopsByMarkerIndex(markIndex);
		mRawInfoWindowView.removeAllViews();
		for(IStop stop : stopLists){
			View view = createInfoWindowItem(stop);
			if(view == null){
				continue;
			}
			mRawInfoWindowView.addView(view);
		}
		return mRawInfoWindowView;
	}

	/**
	 * Each stop becomes a 23px row with a status icon and a name; the name goes through
	 * TextUtils.htmlEncode so characters like < or & cannot break the markup.
	 */
	@JavascriptInterface
	public String genMarkerInfoWindowAsHtml(int markIndex)
	{
		StringBuilder html = new StringBuilder();
		List<IStop> stopLists = mStopsClassifier.getStopsByMarkerIndex(markIndex);
		html.append("<body><p>");
		html.append("<div style=\"width:100%; height:100%;\">");
		for(IStop stop : stopLists){
			html.append("<div style=\"width:100%; height:23px; ");
			html.append("background: rgba(0,0,0,0);");
			html.append("\">");
			html.append(String.format("<img src=\"%1$s%2$s\" style=\"width:20px; height:20px; float:left\">", 
					ANDROID_DRAWABLE_FOLDER_URI_PATH, 
					getMarkerInfoStopStatusIconName(stop.getStopStatus())));
			html.append(String.format("<div style=\"height:20px; float:left; max-width:200px; margin-left:3px;overflow:hidden; text-overflow:ellipsis; white-space:nowrap;\">%1$s</div></div>",
					TextUtils.htmlEncode(getMarkerInfoWindowStopItemName(stop))));
		}
		html.append("</div>");
		html.append("</p></body>");
		return html.toString();
	}

	@JavascriptInterface
	public void onMapWebViewClick(){
		if(mMapViewClickListener != null){
			mMapViewClickListener.onMapWebViewClick();
		}
	}

	//返回一个用于显示 多个停靠点的初始mark index
	@JavascriptInterface
	public int getAMallStopMarkerIndex(){
		return mStopsClassifier.getAMallStopMarkerIndex();
	}

	public boolean hasInvalidLocationStop (){
		return mStopsClassifier.hasInvalidLocationStop();
	}

	/**
	 * 返回经纬度无效的停靠点名称， 经纬度都无效的停靠点不会显示mark;
	 * @return 返回所有经纬度都无效的停靠点名称，如果不存在则返回空数组
	 */
	public String[] getInvalidateLocationStopsName(){
		// Names follow the order of the invalid-location list. A type 2 stop is cast to StopDetail
		// and its name falls back from stop name to site name to manual site ID, and last to a
		// label with its sequence number. Other types use getStopName without fallback.
		List<IStop> stops = mStopsClassifier.getInvalidateLocationStops();
		String[] stopsName = new String[stops.size()];
		for(int i= 0; i < stops.size(); i++) {
			if(stops.get(i).getStopType() == 2){
				StopDetail stop = (StopDetail) stops.get(i);
				if(!StringUtils.isEmpty(stop.getStopName())) {
					stopsName[i] = stop.getStopName();
				}else if(stop.getSite() != null && !StringUtils.isEmpty(stop.getSite().getSiteName())){
					stopsName[i] = stop.getSite().getSiteName();
				}else if(!StringUtils.isEmpty(stop.getManualSiteID())){
					stopsName[i] = stop.getManualSiteID();
				}else {
					if(mIsPlannedTrip){
						stopsName[i] = mContext.getString(R.string.trip_list_unplanned_stop_item_title_text, stop.getStopSequence(), "");
					}else{
						stopsName[i] = mContext.getString(R.string.trip_list_unplanned_stop_item_name, stop.getStopSequence());
					}
				}
			}else{
				stopsName[i] = stops.get(i).getStopName();
			}

		}
		return stopsName;
	}
	
	/**
	 * The key joins the marker's cache suffix and its combined status, so a status change gives a
	 * new file instead of an old icon; every multi-stop marker with status 3 shares
	 * Stop_mul_3.PNG.
	 */
	private String genBitmapCachePath(int markIndex){
		return new StringBuilder(ImageCompressionUtils.XRS_IMG_PATH)
		.append(File.separator).append(BITMAP_CACHE_PREFIX).append(mStopsClassifier.getStopMapMarkerCacheNameSuffix(markIndex))
		.append("_").append(mStopsClassifier.getStatus(markIndex))
		.append(BITMAP_CACHE_SUFFIX).toString();
	}

	/**
	 * One marker view and one info-window layout are made here and reused by every render; the
	 * drawing cache is enabled so generateMarkerIcon can read the drawn bitmap.
	 */
	private void initMarkerResourse(){
		mMarkerView = mInflater.inflate(R.layout.trip_stop_map_location_marker, null);
		mMarkerInfoView = (TextView)mMarkerView.findViewById(R.id.trip_stop_map_stop_info_textview);
		mMarkerView.setDrawingCacheEnabled(true);
		mRawInfoWindowView = new LinearLayout(mContext);
		mRawInfoWindowView.setOrientation(LinearLayout.VERTICAL);
	}

	private Bitmap generateMarkerIcon(int markIndex){		
		List<IStop> stops = mStopsClassifier.getStopsByMarkerIndex(markIndex);
		if(stops == null || stops.isEmpty()){
			return null;
		}

		List<IStop> stopList = mStopsClassifier.getStopsByMarkerIndex(markIndex);
		// A lone type 1 stop is titled by its own name; any other marker uses the formatted title
		// with its suffix, * for several stops, otherwise the stop sequence.
		String markerTitle = (stopList.size() == 1 && stopList.get(0).getStopType() == 1) ? 
				stopList.get(0).getStopName() :
					mContext.getResources().getString(R.string.trip_detail_map_stop_title_text, 
							mStopsClassifier.getStopMapMarkerTitleSuffix(markIndex));

		// The old cache is destroyed first so buildDrawingCache captures the new text and icon;
		// the bitmap belongs to the view and is replaced on the next call.
		mMarkerView.destroyDrawingCache();
		mMarkerInfoView.setText(markerTitle);
		mMarkerInfoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, getMarkerImageResIdWithStopStatus(mStopsClassifier.getStatus(markIndex)));
		// UNSPECIFIED lets the off-screen view take its natural size, and layout must follow
		// before the drawing cache can be built.
		mMarkerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
		mMarkerView.buildDrawingCache();
		return mMarkerView.getDrawingCache();
	}

	/**
	 * Status values fall into finish, in-progress and not-started groups;
	 * getMarkerInfoStopStatusIconName and getMarkerInfoStopStatusIconResId use the same grouping,
	 * so the three must change together.
	 */
	private int getMarkerImageResIdWithStopStatus(int stopStatus){
		switch(stopStatus){
		case 3:
		case 268500992:
		case 269484032:
			return R.drawable.trip_loction_marker_finish;
		case 2:
		case 268435712:
			return R.drawable.trip_loction_marker_inprogress;
		default:
			return R.drawable.trip_loction_marker_nostart;
		}
	}

	private View createInfoWindowItem(IStop stop){
		if(stop == null){
			return null;
		}
		View view = mInflater.inflate(R.layout.trip_stop_map_marker_info_window_item, null);
		((ImageView)view.findViewById(R.id.trip_stop_map_marker_info_status_image))
		.setImageResource(getMarkerInfoStopStatusIconResId(stop.getStopStatus()));
		((TextView)view.findViewById(R.id.trip_stop_map_marker_info_textView))
		.setText(getMarkerInfoWindowStopItemName(stop));
		return view;
	}

	/**
	 * Type 1 stops show their name, or an empty string when it is missing; other stops show
	 * sequence and name through a planned or unplanned resource chosen by isPlannedStop.
	 */
	private String getMarkerInfoWindowStopItemName(IStop stop){
		if(stop.getStopType() == 1){
			String stopName = stop.getStopName();
			return mContext.getString(R.string.trip_scheduled_stop_map_marker_info_window_item, 
					StringUtils.isEmpty(stopName) ? "" : stopName);
		}else{
			return stop.isPlannedStop() ? mContext.getString(R.string.trip_stop_map_marker_info_window_item, stop.getStopSequence(), stop.getStopName())
					: mContext.getString(R.string.trip_unplanned_stop_map_marker_info_window_item, stop.getStopSequence(), stop.getStopName());
		}
	}

	private String getMarkerInfoStopStatusIconName(int stopStatus){		
		switch(stopStatus){
		case 3:
		case 268500992:
		case 269484032:
			return STOP_STATUS_ICON_COMPLETE;
		case 2:
		case 268435712:
			return STOP_STATUS_ICON_INPROGRESS;
		default:
			return STOP_STATUS_ICON_NO_START;
		}
	}

	private int getMarkerInfoStopStatusIconResId(int stopStatus){		
		switch(stopStatus){
		case 3:
		case 268500992:
		case 269484032:
			return R.drawable.ic_trip_finish;
		case 2:
		case 268435712:
			return R.drawable.ic_trip_inprogress;
		default:
			return R.drawable.ic_trip_nostartstop;
		}
	}

	/**
	 * Groups valid stops into markers by location and maps the focused stop to its marker.
	 */
	private static class StopClassifier//mutil stops 封装处理类
	{
		/**
		 * Valid stops arranged so that all stops of one marker sit next to each other.
		 */
		private List<IStop> mClassifiedStops;
		/**
		 * Entry j is the list position of marker j's first stop. Markers are numbered by first
		 * appearance, but newer markers sit earlier in the list, so marker j spans [entry j, entry
		 * j-1) and marker 0 runs to the list end.
		 */
		private int[] mUnSameStopIndex;
		private int mUnSameCount;
		/**
		 * Index into the original stop order; mFocusStopClassifiedIndex is the marker holding that
		 * stop.
		 */
		private int mFocusStopIndex = -1;  //初始化， 这里主要用 在创建此对象时不初始化，在设置focus stop时初始化；
		private int mFocusStopClassifiedIndex = mFocusStopIndex;
		private static final String HAVE_SAME_SITE_MARKER_TITLE_SUFFIX = "*"; 
		private static final String HAVE_SAME_SITE_MARKER_CACHE_NAME_SUFFIX = "mul";
		private boolean mHasInvalidLocationStop = false;
		private List<IStop> mInvalidLocationStop;

		StopClassifier(List<? extends IStop> stops){			
			classifyStops(stops);
		}

		StopClassifier(){
			this(null);
		}

		void setFocusStopIndex(int stopIndex){
			mFocusStopIndex = stopIndex;
		}

		void classify(List<? extends IStop> stops){
			this.mUnSameCount = 0;
			this.mClassifiedStops = null;
			this.mUnSameStopIndex = null;
			classifyStops(stops);
		}

		/*
		 * 获取某一个location的latitude
		 */
		public float getLatitude(int markIndex){

			return (markIndex < 0 || markIndex > mUnSameCount || mClassifiedStops.isEmpty()) 
					? 0.0f : mClassifiedStops.get(mUnSameStopIndex[markIndex]).getLatitude();
		}

		public float getLongitude(int markIndex){
			//一个位置一般不会有大于一个stops信息(除非是离得很近)，因此默认经纬度返回第一个有效的stop
			return (markIndex < 0 || markIndex >= mUnSameCount || mClassifiedStops.isEmpty()) 
					? 0.0f : mClassifiedStops.get(mUnSameStopIndex[markIndex]).getLongitude();
		}

		int getMarkerCount(){
			return mUnSameCount;
		}

		boolean hasInvalidLocationStop(){
			return mHasInvalidLocationStop;
		}

		/**
		 * Returns a new list with the marker's first stop, then its later same-site stops newest
		 * first. An index out of range gives an empty list.
		 */
		List<IStop> getStopsByMarkerIndex(int markIndex){
			ArrayList<IStop> stopList = new ArrayList<IStop>();
			if(markIndex < 0 || markIndex >= mUnSameCount){
				return stopList;
			}
			int startIndex, endIndex;
			startIndex = mUnSameStopIndex[markIndex];
			// Marker 0 was created first, so it sits last in the list and ends at the list end;
			// marker j ends where marker j-1 begins.
			endIndex = markIndex == 0 ? mClassifiedStops.size() : mUnSameStopIndex[markIndex - 1];
			for(int i = startIndex; i < endIndex; i++){
				stopList.add(mClassifiedStops.get(i));
			}
			return stopList;

		}

		String getStopMapMarkerTitleSuffix(int markIndex){
			if(mUnSameCount < markIndex || markIndex < 0){
				return "";
			}
			if(isMultiStopsOfCurrentIndex(markIndex)){
				return HAVE_SAME_SITE_MARKER_TITLE_SUFFIX;
			}else{
				IStop stop = mClassifiedStops.get(mUnSameStopIndex[markIndex]);
				if(stop.getStopType() == 1){
					return stop.getStopName();
				}
				return Integer.toString(mClassifiedStops.get(mUnSameStopIndex[markIndex]).getStopSequence());
			}

		}

		String getStopMapMarkerCacheNameSuffix(int markIndex){
			if(mUnSameCount < markIndex || markIndex < 0){
				return "";
			}
			if(isMultiStopsOfCurrentIndex(markIndex)){
				return HAVE_SAME_SITE_MARKER_CACHE_NAME_SUFFIX;
			}else{
				IStop stop = mClassifiedStops.get(mUnSameStopIndex[markIndex]);
				if(stop.getStopType() == 1){
					// A hex hash of the name is added so that type 1 stops with the same sequence
					// but different names get different cache files.
					return stop.getStopSequence() + "_" + Integer.toHexString(String.valueOf(stop.getStopName()).hashCode());
				}
				return Integer.toString(mClassifiedStops.get(mUnSameStopIndex[markIndex]).getStopSequence());
			}
		}

		//多个停靠点共用一个marker时，全部完成才返回完成状态
		public int getStatus(int markIndex){
			// For several stops, status 1 or 268435457 keeps the result at 1, and 2 or 268435712
			// sets it to that value (the last one found wins); if every stop has some other status
			// the marker reports 3. There is no range check here, so the marker index must be
			// valid.
			if(isMultiStopsOfCurrentIndex(markIndex)){
				int startIndex = mUnSameStopIndex[markIndex];
				int endIndex = (markIndex == 0) ? mClassifiedStops.size() : mUnSameStopIndex[markIndex - 1];
				int result = 1;
				boolean isAllCompleted = true;
				for(int i = startIndex; i < endIndex; i++){
					IStop stop = mClassifiedStops.get(i);
					if(stop.getStopStatus() == 1 || stop.getStopStatus() == 268435457){
						isAllCompleted = false;
					}else if(stop.getStopStatus() == 2){
						result = 2;
						isAllCompleted = false;
					}else if(stop.getStopStatus() == 268435712){
						result = 268435712;
						isAllCompleted = false;
					}
				}
				return isAllCompleted ? 3 : result;
			}else{
				return mClassifiedStops.get(mUnSameStopIndex[markIndex]).getStopStatus();
			}
		}

		int getFocusStopClassifiedIndex(){
			return mFocusStopClassifiedIndex;
		}

		int getAMallStopMarkerIndex(){
			//先判断当前用户有没有设置 focus stop
			if(mFocusStopIndex != NO_FOCUS_STOP_INDEX && mFocusStopClassifiedIndex != NO_FOCUS_STOP_INDEX){
				return mFocusStopClassifiedIndex;
			}
			//再判断第一个marker是否包含多个stop；
			if(mUnSameCount > 0 && mUnSameStopIndex[0] < (mClassifiedStops.size() - 1) ){
				return 0;
			}
			//判断是否有一个marker index 中间与其他的间隔大于1，也就是说mutil stops, 需要全部显示；比如：50，60，60，70
			for(int i = 1; i < mUnSameCount; i++){
				// For example, head positions 4,3,1,0 in a list of five: 3-1 is 2, so marker 2
				// holds two stops and is returned.
				if(mUnSameStopIndex[i - 1] - mUnSameStopIndex[i] > 1){
					return i;
				}
			}
			//以上情况都不存在，所有的stop单独分开，这个时候什么index 都可以；
			return NO_FOCUS_STOP_INDEX;
		}

		/**
		 * @return 返回所有经纬度都无效的停靠点
		 */
		List<IStop> getInvalidateLocationStops(){
			return mInvalidLocationStop;
		}

		/**
		 * Walk-through with A and C at one location and B elsewhere: after A the list is [A] and
		 * heads are [0]; B does not match marker 0, whose head moves to 1, and goes in at 0,
		 * giving [B,A] and heads [1,0]; C matches marker 0 and goes in at 2, giving [B,A,C], so
		 * marker 0 is A,C.
		 */
		private void classifyStops(List<? extends IStop> stops){
			if(stops == null || stops.isEmpty()){
				return;
			}
			mUnSameCount = 0;
			mClassifiedStops = new ArrayList<IStop>();
			mInvalidLocationStop = new ArrayList<IStop>();
			mUnSameStopIndex = new int [stops.size()];
			mFocusStopClassifiedIndex = -1;
			// The first stop starts marker 0 on its own. The marker focus is seeded from
			// mFocusStopIndex and overwritten when the loop reaches the focused stop.
			if(stops.get(0).isStopLocationValid()){
				mClassifiedStops.add(stops.get(0));
				mUnSameStopIndex[mUnSameCount++] = 0;
				mFocusStopClassifiedIndex = mFocusStopIndex;
			}else{
				mInvalidLocationStop.add(stops.get(0));
				mHasInvalidLocationStop = true;
			}
			for(int i = 1; i < stops.size(); i++){
				IStop stop = stops.get(i);
				if(!stop.isStopLocationValid()){
					if(mFocusStopIndex == i){
						mFocusStopClassifiedIndex = -1;
					}
					mInvalidLocationStop.add(stop);
					mHasInvalidLocationStop = true;
					continue;
				}
				int j = 0;
				for(; j < mUnSameCount; j++){
					int index = mUnSameStopIndex[j];
					IStop mutualStop = mClassifiedStops.get(index);
					if(isInSameSite(mutualStop, stop)){
						// Putting the stop right after the head keeps the marker's stops together;
						// markers checked before j were already shifted, and later markers lie
						// before this position and need no shift.
						mClassifiedStops.add(index + 1, stop);
						if(mFocusStopIndex == i){
							mFocusStopClassifiedIndex = j;
						}
						break;
					}else{
						// No match means the new stop will be inserted ahead of this marker,
						// either at 0 as a new marker or after a newer marker's head, so its head
						// moves one place right.
						mUnSameStopIndex[j]++;
						continue;
					}
				}
				if(j >= mUnSameCount){
					if(mFocusStopIndex == i){
						mFocusStopClassifiedIndex = j;
					}
					mClassifiedStops.add(0, stop);
					mUnSameStopIndex[mUnSameCount++] = 0;
				}
			}	
		}

		private boolean isInSameSite(IStop stop1, IStop stop2){
			if(stop1 == null || stop2 == null || stop1.getStopGeoLocation() == null
					|| stop2.getStopGeoLocation() == null ){
				return false;
			}
			// Both latitude and longitude must differ by less than 1E-7, so stops share a marker
			// only when their coordinates are nearly identical.
			return Math.abs(stop1.getLatitude() - stop2.getLatitude()) < 1E-7
					&& Math.abs(stop1.getLongitude() - stop2.getLongitude()) < 1E-7;
		}

		private boolean isMultiStopsOfCurrentIndex(int markIndex){
			// A marker has several stops when its range is longer than one: for j above 0 the gap
			// to the previous head is more than 1, and for marker 0 its head is not the last list
			// position.
			return ((markIndex > 0 && markIndex < mUnSameCount) &&  (mUnSameStopIndex[markIndex - 1] - mUnSameStopIndex[markIndex]) > 1) ||
					(markIndex == 0 && mUnSameStopIndex[0] != (mClassifiedStops.size() - 1));
		}

	}

}
