/*
 * Turns JSON UI events and JSON layout templates into Android screens, broadcasts, Yoga flexbox
 * views, dialogs, chimes and text-to-speech. showScreen starts an activity chosen by the event's
 * frameName and then plays audio on a separate thread, while updateScreen and hideScreen broadcast
 * the event locally to receivers keyed by frame name. render picks a portrait or landscape
 * template, and renderTemplateToNative walks it key by key through formatView and applyFormat,
 * which create child views through addObjects and set Yoga node properties, converting plain
 * numbers from dp to pixels. Resource strings resolve either to packaged resources or to files
 * under the dynamic resources path of DriveManager.latestInstance, which several methods read.
 */
package com.pridatra.providers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatra.AlertActivity;
import com.pridatra.DashboardActivity;
import com.pridatra.DriveManager;
import com.pridatra.NoParameterCallback;
import com.pridatra.RecallActivity;
import com.pridatra.WebFrameActivity;
import com.pridatra.internal.JDrive;
import com.pridatra.internal.Log;
import com.facebook.soloader.SoLoader;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaWrap;
import com.facebook.yoga.android.YogaLayout;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUiProvider extends UiProvider
{
	private final String TAG = "AndroidUiProvider";
	private final String resourceTag = "@res/";
	private final String fileTag = "@file/";

	private TextToSpeech tts;
	/**
	 * Set only by the engine's init callback; playSpeech does nothing while this is false, so
	 * speech requested before initialization finishes is dropped.
	 */
	private boolean ttsReady = false;

	public AndroidUiProvider(Context context)
	{
		super(context);

		// The engine initializes asynchronously, so readiness is reported later through this
		// listener rather than by the constructor.
		tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int status)
			{
				if (status == TextToSpeech.SUCCESS)
					ttsReady = true;
				else
				{
					ttsReady = false;
					JDrive.instance().log(TAG, null, "Failed to initialized text to speech engine");
				}
			}
		});
	}

	@Override
	public void finalize()
	{
		if (tts != null) 
		{
		    tts.stop();
		    tts.shutdown();
		}
	}

	@Override
	public void showScreen(final String uiEvent)
	{
		displayScreen(uiEvent);
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				playAudio(uiEvent);
			}
		});
		thread.start();
	}

	@Override
	public void updateScreen(String uiEvent) 
	{
		sendUpdateIndent(uiEvent);
	}

	@Override
	public void hideScreen(String uiEvent) 
	{
		sendUpdateIndent(uiEvent);
	}
	
	private void sendUpdateIndent(String uiEvent)
	{
		String frameName;
		try {
			JSONObject json = new JSONObject(uiEvent);
			// A missing frameName yields the action "com.pridatra.providers.ui." with nothing
			// after it. A parse failure sends no broadcast at all.
			frameName = json.optString("frameName", "");
		} catch (JSONException e) {
			//No need for an exception here
			return;
		}

		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(mContext);
		// Receivers are addressed by frame name, for example frame "dashboard" becomes
		// "com.pridatra.providers.ui.dashboard". The raw event travels as the "uiEvent" extra.
		Intent intent = new Intent(String.format("com.pridatra.providers.ui.%s", frameName));
		intent.putExtra("uiEvent", uiEvent);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	protected void displayScreen(String uiEvent)
	{
		String frameName = null;

		try {
			JSONObject json = new JSONObject(uiEvent);
			frameName = json.optString("frameName", "alert");
		} catch (JSONException e) {
		}

		Class intentClass;

		// "recall" and "dashboard" get their own activities; "alert" and every other name open
		// AlertActivity, with its close timer stopped first.
		switch (frameName) {
		case "recall":
			intentClass = RecallActivity.class;
			break;
		case "dashboard":
			intentClass = DashboardActivity.class;
			break;
		case "alert":
			intentClass = AlertActivity.class;
			AlertActivity.stopCloseTimer();
			break;
		default:
			intentClass = AlertActivity.class;
			AlertActivity.stopCloseTimer();
			break;
		}
		Intent intent = new Intent(mContext, intentClass);
		// NEW_TASK allows starting from a context that is not an activity; SINGLE_TOP hands the
		// intent to an instance already on top instead of creating another.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("uiEvent", uiEvent);
		mContext.startActivity(intent);
	}

	@Override
	protected void displayPopup(String popupType, String content, final JSONObject clickAction,
								View view) {
		switch (popupType)
		{
			case "WEB":
				Intent intent = new Intent(view.getContext(), WebFrameActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("url", content);
				mContext.startActivity(intent);
				break;
			case "TEXT":
				// Set context to first view found that is not YogaLayout.
				try {
					// Climbs until the view is not a YogaLayout and neither is its parent, so the
					// dialog is built on a context from outside the Yoga tree. The catch covers a
					// chain that runs out of parents.
					while (view instanceof YogaLayout || view.getParent() instanceof YogaLayout) {
						view = (View) view.getParent();
					}
				} catch (NullPointerException e) {
					Log.warn(TAG, "Failed to find containing view to use as context for " +
							"displaying TEXT help AlertDialog.");
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				// An optional "showHelpText" object overrides the title and the button label. The
				// button listener is empty because the dialog dismisses itself when a button is
				// clicked.
				JSONObject options = clickAction.optJSONObject("showHelpText");
				String title = "More Information";
				String buttonLabel = "Done";
				if (options != null) {
					title = options.optString("title", "More Information");
					buttonLabel = options.optString("dismissButtonLabel", "Done");
				}
				builder.setMessage(content);
				builder.setTitle(title);
				builder.setPositiveButton(buttonLabel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				builder.create().show();
				break;
			case "NONE":
				break;
			default:
				JDrive.instance().raiseException("OPTIONS", "Unexpected value of '" +
						popupType + "' found for 'popupType' option while rendering popup.", -1);
				Log.warn(TAG, "Requested to show unknown popup type.");
		}
	}

	@Deprecated
	public Object render(String frameName, int width, int height, Activity activity) {
		return render(frameName);
	}

	@Override
	@Deprecated
	public Object render(String frameName, int width, int height) {
		// The size arguments are ignored; rendering depends only on the frame name and the current
		// orientation.
		return render(frameName);
	}

	/**
	 * Render the native components associated with a frame
	 * @param frameName name of the frame to find. Must be a key in the frames
	 * @return the YogaLayout object associated with a frame
	 */
	@Override
	public ViewGroup render(String frameName) {
		// The template is chosen per orientation: landscape when the configuration reports it,
		// portrait otherwise. If no template is found, null is returned after logging.
		String orientation = "portrait";
		if (Configuration.ORIENTATION_LANDSCAPE ==
				mContext.getResources().getConfiguration().orientation)
			orientation = "landscape";

		final JSONObject template = getTemplateByName(frameName, orientation);
		if (null != template) {
			return renderTemplateToNative(template);
		}
		Log.exception(TAG, "Unable to find the layout template.");
		return null;
	}

	@Override
	protected ViewGroup renderTemplateToNative(JSONObject template)
	{
		YogaLayout root = null;

		try {
			// Loads the native libraries that YogaLayout depends on; this must happen before the
			// first layout is constructed.
			SoLoader.init(mContext, false);
			root = new YogaLayout(mContext);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			root.setLayoutParams(params);
			// getJSONObject throws JSONException when "root" is missing, which the catch below
			// logs, so that case returns an empty root layout.
			if (null != template.getJSONObject("root"))
				formatView(root, root.getYogaNode(),
						(JSONObject) template.getJSONObject("root"));
		} catch (JSONException e) {
			Log.exception(TAG, e.getMessage());
		} catch (Exception e) {
			Log.exception(TAG, e.getMessage());
		}
		return root;
	}

	@Override
	protected void playChime(String audibleName, final NoParameterCallback callback)
	{

		String resourceName = getAudibleResourceName(audibleName, DriveManager.latestInstance.dynamicResourcesPath);
		if (null == resourceName) {
			callback.callback();
			return;
		}

		int repeatCount = getAudibleRepeat(audibleName);
		// Also catches a resolved name that is empty, treating it like a missing chime.
		if (resourceName == null || resourceName.isEmpty()) {
			callback.callback();
			return;
		}

		if (resourceName.startsWith(resourceTag)) {
			String name = resourceName.substring(resourceTag.length());
			final AudioNotifier notifier = new AudioNotifier(callback);
			// getIdentifier returns 0 when no raw resource has this name.
			final int raw = mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName());
			notifier.playRawFile(mContext, raw, repeatCount);
		} else if (resourceName.startsWith(fileTag)) {
			String name = resourceName.substring(fileTag.length());
			// File chimes are played only if the file exists under the dynamic resources path;
			// otherwise the chime is skipped and the callback runs at once.
			File file = new File(DriveManager.latestInstance.dynamicResourcesPath, name);
			if (file.exists()) {
				AudioNotifier audioNotifier = new AudioNotifier(callback);
				audioNotifier.playExtFile(mContext, file.getPath(), repeatCount);
			} else {
				callback.callback();
			}
		} else {
			callback.callback();  //skip play
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void playSpeech(String tag)
	{
		if (ttsReady) 
		{	
			// figure out what language text should be spoken in
			String lang = JDrive.instance().getStringOption("lang");
			String text = getSpeechText(tag);
			if (text == null || text.trim().length() <= 0 || !isStandardLanguage(lang))
			{
				Log.warn("AndroidUiProvider.playSpeech", "Not able to find text for " +
					"speaking in requested language, trying fallback language.");
				text = getSpeechText(tag, true);
				lang = "en";
			}
			
			if (text == null || text.trim().length() <= 0)
			{
				Log.warn("AndroidUiProvider.playSpeech", "Not able to find text for " +
					"speaking in requested or in fallback language.");
				return;
			}

			// try to configure tts engine to speak requested language
			boolean status = setTtsLanguage(tts, lang);
			
			if (!status)
			{
				Log.warn("AndroidUiProvider.playSpeech", "Not able to find voice for " +
					"speaking in language matching text.");

				// try to fall back to English
				if (lang == "en")
				{
					Log.warn("AndroidUiProvider.playSpeech", "Not able to find voice for " +
						"speaking in fallback language.");
					return;
				}
				
				// The requested-language text cannot be spoken with an English voice, so the
				// English fallback text replaces it.
				text = getSpeechText(tag, true);

				if (text == null || text.trim().length() <= 0)
				{
					Log.warn("AndroidUiProvider.playSpeech", "Had to fall back to English voice, " +
						"but matching English text not found.");
					return;					
				}

				status = setTtsLanguage(tts, "en");

				if (!status)
				{
					Log.warn("AndroidUiProvider.playSpeech", "Not able to find voice for " +
						"speaking in fallback language.");
					return;
				}
			}
			
			// make Android tts engine say speech
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	private boolean setTtsLanguage(TextToSpeech ttsEngine, String lang) 
	{
		// Any result other than missing data or not supported counts as success, which includes a
		// match on the language alone without the country.
		int result = ttsEngine.setLanguage(new Locale(lang));
		
		// if valid locale, return true
		if (result != TextToSpeech.LANG_MISSING_DATA &&
			result != TextToSpeech.LANG_NOT_SUPPORTED)
		{
			return true;
		}

		return false;
	}

	private boolean isStandardLanguage(String str)
	{
		// Case-insensitive prefix test, so "EN-us", "fr" and "es_MX" pass while "de" and null
		// fail.
		if (str != null && (str.toLowerCase().startsWith("en") ||
			str.toLowerCase().startsWith("fr") ||
			str.toLowerCase().startsWith("es")))
		{
			return true;
		}
		
		return false;
	}

	private int dp_to_px(float dp)
	{
		float density = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest for positive values: at density 1.5, 15
		// dp gives 22.5 + 0.5 = 23 px. Negative values truncate toward zero, so -3 dp gives -4.5 +
		// 0.5 = -4 px.
		return (int)(dp * density + 0.5f);
	}

	private void formatView(View view, YogaNode node, JSONObject content) throws JSONException
	{
		for (Iterator<?> keys = content.keys(); keys.hasNext();)
		{
			String key = (String) keys.next();
			applyFormat(view, node, key, content);
		}
	}

	/*
	 * add the view to the layout and return its yoga node
	 */
	private YogaNode addView(YogaLayout parent, View view)
	{
		// The node is looked up only after the child is attached, because the layout gives the
		// child its node when the view is added.
		parent.addView(view);
		return parent.getYogaNodeForView(view);
	}

	private void addObjects(YogaLayout layout, JSONArray objects) throws JSONException
	{
		if (objects == null)
			return;
		for (int i=0; i < objects.length(); i++)
		{
			JSONObject content = (JSONObject) objects.getJSONObject(i);
			String type = content.getString("type");
			
			if ("layout".equals(type)) {
				YogaLayout layout2 = new YogaLayout(mContext);
				formatView(layout2, layout2.getYogaNode(), content);
				layout.addView(layout2);
			} else {
				View view = createView(content);
				if (view != null) {
					YogaNode node = addView(layout, view);
					formatView(view, node, content);
				}
			}
		}
	}

	private View createView(JSONObject view) throws JSONException
	{
		View v = null;
		String type = view.getString("type");
		switch (type)
		{
			case "button":
				v = new Button(mContext);
				break;
			case "image":
				v = new ImageView(mContext);
				break;
			case "text":
				v = new TextView(mContext);
				break;
			default:
				// ignore unknown widget types
				break;
		}
		return v;
	}


	private void applyFormat(View view, YogaNode node, String key, JSONObject content) throws JSONException
	{
		Object value = content.opt(key);
		if (value == null)
			return;

		if (value instanceof String)
		{
			String tmpval = (String) value;
			switch (key)
			{
				case "background":
					setBackground(view, tmpval);
					break;
				case "backgroundColor":
					view.setBackgroundColor(Color.parseColor(tmpval));
					break;
				case "img":
					setImageFromBase64((ImageView) view, tmpval);
					break;
				case "imgName_v2":
					setImage((ImageView) view, tmpval);
					break;
				case "imgName":
					if (!content.has("imgName_v2")) // use imgName_v2 if available, fall back to imgName otherwise
						setImage((ImageView) view, tmpval);
					break;
				case "text":
					setText((TextView) view, tmpval);
					break;
				case "textColor":
					((TextView) view).setTextColor(Color.parseColor(tmpval));
					break;
				case "linkColor":
					((TextView) view).setLinkTextColor(Color.parseColor(tmpval));
					break;
				case "textStyle":
					setTextStyle((TextView) view, tmpval);
					break;
				case "textAlignment":
					setTextAlignment((TextView) view, tmpval);
					break;
				case "yg_direction":
					setDirection(node, tmpval);
					break;
				case "yg_PositionType":
					setPositionType(node, tmpval);
					break;
				case "yg_justifyContent":
					setJustifyContent(node, tmpval);
					break;
				case "yg_alignItems":
					setAlignItems(node, tmpval);
					break;
			}
		}
		// "size" and "yg_size" behave identically. "objects" requires the view to be a YogaLayout,
		// and "mobile" applies a nested object onto the same view and node.
		switch (key)
		{
			case "textSize":
				((TextView) view).setTextSize(content.getInt("textSize"));
				break;
			case "yg_size":
				setSize(node, (JSONObject)content.getJSONObject("yg_size"));
				break;
			case "size":
				setSize(node, (JSONObject)content.getJSONObject("size"));
				break;
			case "yg_maxSize":
				setMaxSize(node, (JSONObject)content.getJSONObject("yg_maxSize"));
				break;
			case "yg_minSize":
				setMinSize(node, (JSONObject)content.getJSONObject("yg_minSize"));
				break;
			case "position":
				setPosition(node, (JSONObject)content.getJSONObject("position"));
				break;
			case "clickAction":
				view.setOnClickListener(new ClickActionListener(
					(JSONObject) content.getJSONObject("clickAction")));
				break;
			case "yg_flexGrow":
				if (node != null) {
					node.setFlexGrow((float) content.getDouble("yg_flexGrow"));
				}
				break;
			case "yg_flexShrink":
				if (node != null) {
					node.setFlexShrink((float) content.getDouble("yg_flexShrink"));
				}
				break;
			case "yg_flexWrap":
				if (node != null) {
					// A true value turns on wrapping; false sets no wrap explicitly rather than
					// leaving the node's setting unchanged.
					node.setWrap(content.getBoolean("yg_flexWrap") ?
							YogaWrap.WRAP : YogaWrap.NO_WRAP);
				}
				break;
			case "yg_flexBasis":
				if (node != null) {
					node.setFlexBasis((float) content.getDouble("yg_flexBasis"));
				}
				break;
			case "yg_padding":
				setPadding(node, (JSONObject)content.getJSONObject("yg_padding"));
				break;
			case "yg_margins":
				setMargins(node, (JSONObject)content.getJSONObject("yg_margins"));
				break;
			case "yg_borders":
				setBorders(node, (JSONObject)content.getJSONObject("yg_borders"));
				break;
			case "objects":
				addObjects((YogaLayout) view, (JSONArray)content.getJSONArray("objects"));
				break;
			case "mobile":
				formatView(view, node, (JSONObject)content.getJSONObject("mobile"));
				break;
			}
	}

	private void setText(TextView view, String text)
	{
		if (view == null || text == null || text.isEmpty())
			return;

		view.setText(text);
	}

    private void setSize(YogaNode node, JSONObject content) throws JSONException
    {
    	if (node == null)
    		return;
    	setWidth(node, content);
    	setHeight(node, content);
    }

    private void setMaxWidth(YogaNode node, JSONObject content) throws JSONException
    {
    	if (node == null)
    		return;
    	if (content.has("w")) {
			String sval = content.getString("w");
			if (sval.endsWith("px")) {
				node.setMaxWidth(Integer.parseInt(sval.substring(0, sval.length() - 2)));
			} else if (sval.endsWith("%")) {
				node.setMaxWidthPercent(Integer.parseInt(sval.substring(0, sval.length() - 1)));
			} else {
				int dp = dp_to_px(Integer.parseInt(sval));
				node.setMaxWidth(dp);
			}
		}
    }

    private void setMinWidth(YogaNode node, JSONObject content) throws JSONException
    {
    	if (node == null)
    		return;
    	if (content.has("w")) {
			String sval = content.getString("w");
			if (sval.endsWith("px")) {
				node.setMinWidth(Integer.parseInt(sval.substring(0, sval.length() - 2)));
			} else if (sval.endsWith("%")) {
				node.setMinWidthPercent(Integer.parseInt(sval.substring(0, sval.length() - 1)));
			} else {
				int dp = dp_to_px(Integer.parseInt(sval));
				node.setMinWidth(dp);
			}
		}
    }

    private void setMaxHeight(YogaNode node, JSONObject content) throws JSONException
    {
    	if (node == null)
    		return;
    	if (content.has("h")) {
			String sval = content.getString("h");
			if (sval.endsWith("px")) {
				node.setMaxHeight(Integer.parseInt(sval.substring(0, sval.length() - 2)));
			} else if (sval.endsWith("%")) {
				node.setMaxHeightPercent(Integer.parseInt(sval.substring(0, sval.length() - 1)));
			} else {
				int dp = dp_to_px(Integer.parseInt(sval));
				node.setMaxHeight(dp);
			}
		}
    }

    private void setMinHeight(YogaNode node, JSONObject content) throws JSONException
    {
    	if (node == null)
    		return;
    	if (content.has("h")) {
			String sval = content.getString("h");
			if (sval.endsWith("px")) {
				node.setMinHeight(Integer.parseInt(sval.substring(0, sval.length() - 2)));
			} else if (sval.endsWith("%")) {
				node.setMinHeightPercent(Integer.parseInt(sval.substring(0, sval.length() - 1)));
			} else {
				int dp = dp_to_px(Integer.parseInt(sval));
				node.setMinHeight(dp);
			}
		}
    }

    private void setMaxSize(YogaNode node, JSONObject content) throws JSONException
    {
    	if (node == null)
    		return;
    	setMaxWidth(node, content);
    	setMaxHeight(node, content);
    }

    private void setMinSize(YogaNode node, JSONObject content) throws JSONException
    {
    	if (node == null)
    		return;
    	setMinWidth(node, content);
    	setMinHeight(node, content);
    }

	private Bitmap GetBitmapFromFile(String filename)
	{
		File imgFile = new File(DriveManager.latestInstance.dynamicResourcesPath, filename);
		String path = imgFile.getPath();
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmap = BitmapFactory.decodeFile(path, options);

		return bitmap;
	}

	private Drawable GetDrawableFromFile(String filename)
	{
		File imgFile = new File(DriveManager.latestInstance.dynamicResourcesPath, filename);
		return Drawable.createFromPath(imgFile.getPath());
	}

	private void setBackground(View view, String resourceName)
	{
		if (view == null || resourceName == null || resourceName.isEmpty())
			return;

		resourceName = getResourceTypeAndName(resourceName, DriveManager.latestInstance.dynamicResourcesPath);
		if (resourceName.startsWith(resourceTag)) {
			resourceName = resourceName.substring(resourceTag.length());
			int backgroundId = mContext.getResources().getIdentifier(resourceName, "drawable", mContext.getPackageName());
			view.setBackgroundResource(backgroundId);
		} else if (resourceName.startsWith(fileTag)) {
			String name = resourceName.substring(fileTag.length());
			Drawable drawable = GetDrawableFromFile(name);
			view.setBackground(drawable);
		} else {
			// otherwise treat the value as a drawable name
			int backgroundId = mContext.getResources().getIdentifier(resourceName, "drawable", mContext.getPackageName());
			view.setBackgroundResource(backgroundId);
		}
	}

    private void setImage(ImageView view, String resourceName)
    {
    	if (view == null || resourceName == null || resourceName.isEmpty())
    		return;

		resourceName = getResourceTypeAndName(resourceName, DriveManager.latestInstance.dynamicResourcesPath);

		if (resourceName.startsWith(resourceTag)) {
			resourceName = resourceName.substring(resourceTag.length());
			int backgroundId = mContext.getResources().getIdentifier(resourceName, "drawable", mContext.getPackageName());
			view.setImageResource(backgroundId);
		} else if (resourceName.startsWith(fileTag)){
			String name = resourceName.substring(fileTag.length());
			Bitmap bitmap = GetBitmapFromFile(name);
			view.setImageBitmap(bitmap);
		} else {
			// otherwise treat the value as a drawable name
			int backgroundId = mContext.getResources().getIdentifier(resourceName, "drawable", mContext.getPackageName());
			view.setBackgroundResource(backgroundId);
		}
	}

	private void setImageFromBase64(ImageView view, String encodedImage)
    {
    	if (view == null || encodedImage == null || encodedImage.isEmpty())
    		return;
        byte[] decodedString = Base64.decode(encodedImage, 0);
        Bitmap androidImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    	view.setImageBitmap(androidImage);
    }

    private void setTextStyle(TextView view, String style)
    {
    	// A null typeface with a style keeps the default family; an unknown style leaves the text
    	// untouched.
    	switch (style)
    	{
    		case "bold":
    			view.setTypeface(null, Typeface.BOLD);
    			break;
    		case "italic":
    			view.setTypeface(null, Typeface.ITALIC);
    			break;
    		case "bold-italic":
    			view.setTypeface(null, Typeface.BOLD_ITALIC);
    			break;
    	}
    }

    private void setTextAlignment(TextView view, String alignment)
    {
    	// setGravity replaces the whole gravity, so "hcenter" also drops any vertical centering;
    	// "left" and "right" map to START and END, which swap in right-to-left layouts.
    	switch (alignment)
    	{
    		case "center":
    			view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    			break;
    		case "hcenter":
    			view.setGravity(Gravity.CENTER_HORIZONTAL);
    			break;
    		case "vcenter":
    			view.setGravity(Gravity.CENTER_VERTICAL);
    			break;
    		case "left":
    			view.setGravity(Gravity.START);
    			break;
    		case "right":
    			view.setGravity(Gravity.END);
    			break;
    	}
    }

    private void setDirection(YogaNode node, String direction)
    {
    	if (node == null)
    		return;
    	// A leading "r" selects the reversed direction; unknown values leave the node unchanged.
    	switch (direction)
    	{
    		case "row":
    			node.setFlexDirection(YogaFlexDirection.ROW);
    			break;
    		case "rrow":
    			node.setFlexDirection(YogaFlexDirection.ROW_REVERSE);
    			break;
    		case "column":
    			node.setFlexDirection(YogaFlexDirection.COLUMN);
    			break;
    		case "rcolumn":
    			node.setFlexDirection(YogaFlexDirection.COLUMN_REVERSE);
    			break;
    	}
    }

   private void setPositionType(YogaNode node, String position)
    {
    	if (node == null)
    		return;
    	// Any value other than "absolute", compared case-insensitively, gives relative
    	// positioning.
    	if (position.equalsIgnoreCase("absolute"))
    		node.setPositionType(YogaPositionType.ABSOLUTE);
    	else // default to relative
    		node.setPositionType(YogaPositionType.RELATIVE);
    }

    private void setMargins(YogaNode node, JSONObject margins) throws JSONException
    {
    	if (node == null)
    		return;
    	if (margins.has("l")) {
			int margin = margins.getInt("l");
			node.setMargin(YogaEdge.LEFT, dp_to_px(margin));
		}
		if (margins.has("t")) {
			int margin = margins.getInt("t");
			node.setMargin(YogaEdge.TOP, dp_to_px(margin));
		}
		if (margins.has("r")) {
			int margin = margins.getInt("r");
			node.setMargin(YogaEdge.RIGHT, dp_to_px(margin));
		}
		if (margins.has("b")) {
			int margin = margins.getInt("b");
			node.setMargin(YogaEdge.BOTTOM, dp_to_px(margin));
		}
		if (margins.has("a")) {
			int margin = margins.getInt("a");
			node.setMargin(YogaEdge.ALL, dp_to_px(margin));
		}
		if (margins.has("s")) {
			int margin = margins.getInt("s");
			node.setMargin(YogaEdge.START, dp_to_px(margin));
		}
		if (margins.has("e")) {
			int margin = margins.getInt("e");
			node.setMargin(YogaEdge.END, dp_to_px(margin));
		}
		if (margins.has("h")) {
			int margin = margins.getInt("h");
			node.setMargin(YogaEdge.HORIZONTAL, dp_to_px(margin));
		}
		if (margins.has("v")) {
			int margin = margins.getInt("v");
			node.setMargin(YogaEdge.VERTICAL, dp_to_px(margin));
		}
    }

    private void setPadding(YogaNode node, JSONObject padding) throws JSONException
   	{
    	if (node == null)
    		return;
    	if (padding.has("l")) {
			int pad = padding.getInt("l");
			node.setPadding(YogaEdge.LEFT, dp_to_px(pad));
		}
		if (padding.has("t")) {
			int pad = padding.getInt("t");
			node.setPadding(YogaEdge.TOP, dp_to_px(pad));
		}
		if (padding.has("r")) {
			int pad = padding.getInt("r");
			node.setPadding(YogaEdge.RIGHT, dp_to_px(pad));
		}
		if (padding.has("b")) {
			int pad = padding.getInt("b");
			node.setPadding(YogaEdge.BOTTOM, dp_to_px(pad));
		}
		if (padding.has("a")) {
			int pad = padding.getInt("a");
			node.setPadding(YogaEdge.ALL, dp_to_px(pad));
		}
		if (padding.has("s")) {
			int pad = padding.getInt("s");
			node.setPadding(YogaEdge.START, dp_to_px(pad));
		}
		if (padding.has("e")) {
			int pad = padding.getInt("e");
			node.setPadding(YogaEdge.END, dp_to_px(pad));
		}
		if (padding.has("h")) {
			int pad = padding.getInt("h");
			node.setPadding(YogaEdge.HORIZONTAL, dp_to_px(pad));
		}
		if (padding.has("v")) {
			int pad = padding.getInt("v");
			node.setPadding(YogaEdge.VERTICAL, dp_to_px(pad));
		}
   	}

	private void setBorders(YogaNode node, JSONObject border) throws JSONException
	{
		if (node == null)
			return;
		if (border.has("l")) {
			int pad = border.getInt("l");
			node.setBorder(YogaEdge.LEFT, dp_to_px(pad));
		}
		if (border.has("t")) {
			int pad = border.getInt("t");
			node.setBorder(YogaEdge.TOP, dp_to_px(pad));
		}
		if (border.has("r")) {
			int pad = border.getInt("r");
			node.setBorder(YogaEdge.RIGHT, dp_to_px(pad));
		}
		if (border.has("b")) {
			int pad = border.getInt("b");
			node.setBorder(YogaEdge.BOTTOM, dp_to_px(pad));
		}
		if (border.has("a")) {
			int pad = border.getInt("a");
			node.setBorder(YogaEdge.ALL, dp_to_px(pad));
		}
		if (border.has("s")) {
			int pad = border.getInt("s");
			node.setBorder(YogaEdge.START, dp_to_px(pad));
		}
		if (border.has("e")) {
			int pad = border.getInt("e");
			node.setBorder(YogaEdge.END, dp_to_px(pad));
		}
		if (border.has("h")) {
			int pad = border.getInt("h");
			node.setBorder(YogaEdge.HORIZONTAL, dp_to_px(pad));
		}
		if (border.has("v")) {
			int pad = border.getInt("v");
			node.setBorder(YogaEdge.VERTICAL, dp_to_px(pad));
		}
	}

	private void setPosition(YogaNode node, JSONObject pos) throws JSONException
    {
    	if (node == null)
    		return;
    	if (pos.has("l")) {
			int pad = pos.getInt("l");
			node.setPosition(YogaEdge.LEFT, dp_to_px(pad));
		}
		if (pos.has("t")) {
			int pad = pos.getInt("t");
			node.setPosition(YogaEdge.TOP, dp_to_px(pad));
		}
		if (pos.has("r")) {
			int pad = pos.getInt("r");
			node.setPosition(YogaEdge.RIGHT, dp_to_px(pad));
		}
		if (pos.has("b")) {
			int pad = pos.getInt("b");
			node.setPosition(YogaEdge.BOTTOM, dp_to_px(pad));
		}
		if (pos.has("s")) {
			int pad = pos.getInt("s");
			node.setPosition(YogaEdge.START, dp_to_px(pad));
		}
		if (pos.has("e")) {
			int pad = pos.getInt("e");
			node.setPosition(YogaEdge.END, dp_to_px(pad));
		}
    }

	private void setAlignItems(YogaNode node, String alignment)
	{
		if (node == null)
    		return;
		switch (alignment)
    	{
    		case "start":
    			node.setAlignItems(YogaAlign.FLEX_START);
    			break;
    		case "center":
    			node.setAlignItems(YogaAlign.CENTER);
    			break;
    		case "end":
    			node.setAlignItems(YogaAlign.FLEX_END);
    			break;
    		case "stretch":
    			node.setAlignItems(YogaAlign.STRETCH);
    			break;
    		case "spaceBetween":
    			node.setAlignItems(YogaAlign.SPACE_BETWEEN);
    			break;
    		case "spaceAround":
    			node.setAlignItems(YogaAlign.SPACE_AROUND);
    			break;
    		case "baseline":
    			node.setAlignItems(YogaAlign.BASELINE);
    			break;
    	}
	}

    private void setJustifyContent(YogaNode node, String justification)
    {
    	if (node == null)
    		return;
    	switch (justification)
    	{
    		case "start":
    			node.setJustifyContent(YogaJustify.FLEX_START);
    			break;
    		case "center":
    			node.setJustifyContent(YogaJustify.CENTER);
    			break;
    		case "end":
    			node.setJustifyContent(YogaJustify.FLEX_END);
    			break;
    		case "spaceBetween":
    			node.setJustifyContent(YogaJustify.SPACE_BETWEEN);
    			break;
    		case "spaceAround":
    			node.setJustifyContent(YogaJustify.SPACE_AROUND);
    			break;
    	}
    }

    private void setWidth(YogaNode node, JSONObject content) throws JSONException
    {
    	if (node == null)
    		return;
    	if (content.has("w")) {
			String sval = content.getString("w");
			if (sval.endsWith("px")) {
				node.setWidth(Integer.parseInt(sval.substring(0, sval.length() - 2)));
			} else if (sval.endsWith("%")) {
				node.setWidthPercent(Integer.parseInt(sval.substring(0, sval.length() - 1)));
			} else {
				int dp = dp_to_px(Integer.parseInt(sval));
				node.setWidth(dp);
			}
		}
    }

    private void setHeight(YogaNode node, JSONObject content) throws JSONException
    {
    	if (node == null)
    		return;
    	if (content.has("h")) {
			String sval = content.getString("h");
			if (sval.endsWith("px")) {
				node.setHeight(Integer.parseInt(sval.substring(0, sval.length() - 2)));
			} else if (sval.endsWith("%")) {
				node.setHeightPercent(Integer.parseInt(sval.substring(0, sval.length() - 1)));
			} else {
				int dp = dp_to_px(Integer.parseInt(sval));
				node.setHeight(dp);
			}
		}
    }

	private class ClickActionListener implements View.OnClickListener
	{
		private JSONObject clickAction;

		public ClickActionListener(JSONObject action)
		{
			clickAction = action;
		}

		@Override
		public void onClick(View view)
		{
			emitEvents(clickAction.optJSONArray("emitEvents"));
			executeScript(clickAction.optString("executeScript"));
			String popupType = JDrive.instance().getStringOption("popupType");
			// The URL comes from "openUrl", else "url", else "".
			String popupContent = clickAction.optString("openUrl", clickAction.optString("url"));
			// The popup type comes from a global option rather than from the click action. "WEB"
			// with a URL is passed through unchanged; "WEB" without one, or "TEXT", uses
			// "showHelpText" content as a TEXT popup if present and empty type and content
			// otherwise; any other type keeps its value with empty content. For example, "WEB"
			// with url "" and showHelpText {"content":"Hi"} shows a text dialog reading "Hi".
			if (popupType.equals("WEB") && !popupContent.isEmpty()) {

			} else if (popupType.equals("WEB") || popupType.equals("TEXT")) {
				JSONObject options = clickAction.optJSONObject("showHelpText");
				if (options != null) {
					popupContent = options.optString("content", "");
					popupType = "TEXT";
				} else {
					popupType = "";
					popupContent = "";
				}
			} else {
				popupContent = "";
			}
			displayPopup(popupType, popupContent, clickAction, view);

			// Climbs to the outermost YogaLayout ancestor, takes the content view of that
			// ancestor's parent, and finishes the activity that owns its context. A broken chain
			// raises NullPointerException, which is swallowed so that nothing is finished.
			if (clickAction.optBoolean("closesAlert", false)) {
				Activity activity = null;
				// Navigate up until you find the outer layout.
				try {
					View viewCopy = view;
					while (viewCopy.getParent() instanceof YogaLayout)
						viewCopy = (View) viewCopy.getParent();
					activity = (Activity) ((View) viewCopy.getParent()).
							findViewById(android.R.id.content).getContext();
				} catch (NullPointerException e) {}

				if (null != activity)
					activity.finish();
			}
		}

		private void emitEvents(@Nullable JSONArray emitObjects) {
			// Entries that are not objects are skipped; the others are emitted as JSON text in
			// array order.
			if (null == emitObjects)
				return;

			for (int idx = 0; idx < emitObjects.length(); ++idx) {
				JSONObject emitObject = emitObjects.optJSONObject(idx);
				if (null != emitObject)
					JDrive.instance().emit(emitObject.toString());
			}
		}

		private void executeScript(@Nullable String js) {
			// optString yields "" for a missing key, so a click without "executeScript" runs
			// nothing.
			if (null == js || js.equals(""))
				return;

			JDrive.instance().execute(js, null);
		}
	}
}
