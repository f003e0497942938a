/*
 * Speaks text through Android TextToSpeech, falling back first to a pre-recorded asset clip played
 * with MediaPlayer and then to an AppSounds beep. create marks the shared instance usable and,
 * unless the device model is listed in an asset XML, posts a TTS data check to the current view.
 * resetTts builds the engine, and its onInit callback finishes the setup. speak stores each
 * request in fields, with mNeedSpeak as the pending flag, so onInit or resetTts(false) can finish
 * a request made before the engine was ready. shutDown releases both players and returns to the
 * state before create.
 */
package com.pelrarel.ignition.common.sound;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Text to speech wrapper.
 */
public class TTSSounds implements TextToSpeech.OnInitListener
{
  private static final String LOG_TAG = "TTSSounds";
  
  private static final String TAG_DEVICES = "devices";
  private static final String TAG_DEVICE_NAME = "name";
  private static final String WARNING_VO_PATH = "sounds/%1$s/";
  private static final String DEFAULT_LANG = "en";

  /**
   * The single shared instance, created on the first getInstance call.
   */
  private static TTSSounds mTtsSounds;
  private MediaPlayer mPlayer;
  private TextToSpeech mTts;
  /**
   * Set by callers through setCurrentId and cleared by stop and shutDown, after which isCurrentId
   * matches only the empty string.
   */
  private String mCurrentId  = "";
  /**
   * True after onInit succeeds or after resetTts(true). Cleared when init, the data check or
   * posting the check fails.
   */
  private boolean mTtsAvailable = false;
  private boolean mIsCreated = false;
  private boolean mIsTtsEnable = false;
  /**
   * Marks a request from speak that is still waiting for the engine; sayTts and playPreRecordSound
   * clear it.
   */
  private boolean mNeedSpeak = false;
  private String mTtsText = "";
  private String mPreRecordSoundName = "";
  private int mSoundId;
  private Locale mLocale = new Locale(DEFAULT_LANG);

  private TTSSounds()
  {
  }
  
  public static TTSSounds getInstance()
  {
    if(mTtsSounds == null)
    {
      mTtsSounds = new TTSSounds();
    }
    return mTtsSounds;
  }
  
  public void create()
  {
    Logger.get().d(LOG_TAG, "create()");
    // Does nothing while an engine exists, so repeated calls neither reset flags nor repeat the
    // data check.
    if(mTts == null)
    {
      mIsCreated = true;
      if(isTtsEnable())
      {
        mIsTtsEnable = true;
        checkTts();
      }
    }
  }
  
  /**
   * After this, speak skips both TTS and clips and only plays AppSounds beeps until create runs
   * again.
   */
  public void shutDown()
  {
    this.mIsCreated = false;
    this.mTtsAvailable =false;
    this.mIsTtsEnable = false;
    this.mNeedSpeak = false;
    this.mCurrentId = "";
    
    if(mTts != null)
    {
      mTts.stop();
      mTts.shutdown();
      mTts = null;
    }
    
    if(mPlayer != null)
    {
      mPlayer.stop();
      mPlayer.release();
      mPlayer = null;
    }
  }

  /**
   * Halts playback but keeps the engine and player for later requests.
   */
  public void stop()
  {
    this.mCurrentId = "";
    if(mTts != null)
    {
      mTts.stop();
    }
    if(mPlayer != null)
    {
      mPlayer.stop();
    }
  }
  
  @Override
  public void onInit(int status)
  {
    if (status == TextToSpeech.SUCCESS)
    {
      mTtsAvailable = true;
      // Only a request left pending by speak is said here; its language is applied now because it
      // could not be set before the engine existed.
      if(mNeedSpeak)
      {
        // an empty language falls back to the default language
        if (mLocale == null || "".endsWith(mLocale.getLanguage()))
        {
          mTts.setLanguage(new Locale(DEFAULT_LANG));
        }
        else
        {
          mTts.setLanguage(mLocale);
        }
        sayTts();
      }
    }
    else
    {
      Logger.get().w(LOG_TAG, "Could not init TextToSpeech. status=" + status);
      mTtsAvailable = false;
      // A player is created here so that clip playback and isSpeaking have one ready.
      mPlayer = new MediaPlayer();
      if(mNeedSpeak)
      {
        playPreRecordSound(mSoundId, mLocale, mPreRecordSoundName, mTtsText);
      }
    }
  }
  
  public void speak(String ttsText, Locale locale, String preRecordSoundName, int id)
  {
    // Semicolons become spaces in the stored text used by sayTts, while the fallbacks below get
    // the raw argument.
    mTtsText = ttsText.replaceAll(";", " ");
    mPreRecordSoundName = preRecordSoundName;
    mSoundId = id;
    mLocale = locale;
    // Not created leads to a beep; created with TTS disabled for this model leads to a clip; TTS
    // enabled uses the engine, or a data check when the engine is not ready yet.
    if(mIsCreated)
    {
      if(mIsTtsEnable)
      {
        mNeedSpeak = true;
        if(isTtsAvailable())
        {
          int result = TextToSpeech.LANG_AVAILABLE;
          if(locale != null)
          {
            Logger.get().i(LOG_TAG, "Say TTS.[language=" + locale.getLanguage() + "]");
            if ("".endsWith(locale.getLanguage()))
            {
              result = mTts.setLanguage(new Locale(DEFAULT_LANG));
            }
            else
            {
              result = mTts.setLanguage(locale);
            }
            // A missing or unsupported language triggers a new data check instead of speaking, and
            // mNeedSpeak stays true so the request can still be finished later.
            if (result == TextToSpeech.LANG_MISSING_DATA)
            {
              Logger.get().w(LOG_TAG, "Lanuage data is missing.[language=" + locale.getLanguage() + "]");
              checkTts();
            }
            else if (result == TextToSpeech.LANG_NOT_SUPPORTED)
            {
              Logger.get().w(LOG_TAG, "Language is not supported.[language=" + locale.getLanguage() + "]");
              checkTts();
            }
            else
            {
              sayTts();
            }
          }
          else
          {
            Logger.get().w(LOG_TAG, "Can't get the language. locale is null");
            playPreRecordSound(id, locale, preRecordSoundName, ttsText);
          }
        }
        else
        {
          // With the engine not ready, the request stays pending until onInit or resetTts(false)
          // handles it.
          checkTts();
        }
      }
      else
      {
        Logger.get().w(LOG_TAG, "TTS engine is invalid.");
        playPreRecordSound(id, locale, preRecordSoundName, ttsText);
      }
    }
    else 
    {
      playAppSounds(id, ttsText);
    }
  }
  
  public void setCurrentId(String currentId)
  {
    this.mCurrentId = currentId;
  }
  
  public boolean isCurrentId(String currentId)
  {
    return mCurrentId.equals(currentId);
  }
  
  public boolean isSpeaking()
  {
    // True if the engine is speaking or the player is playing a clip.
    boolean result = false;
    if(isTtsAvailable())
    {
      result = mTts.isSpeaking();
    }
    if(mPlayer != null)
    {
      result |= mPlayer.isPlaying();
    }
    return result;
  }
  
  public void playPreRecordSound(int id, Locale locale, String preRecordSoundName, String ttsText)
  {
    if (StringUtils.isEmpty(preRecordSoundName))
    {
      playAppSounds(id, ttsText);
    }
    else
    {
      try 
      {
        String pathVoiceFile = "";
        // get the file path
        if(locale != null && !"".equals(locale.getLanguage()))
        {
          pathVoiceFile = String.format(WARNING_VO_PATH, locale.getLanguage());
        }
        else
        {
          pathVoiceFile = String.format(WARNING_VO_PATH, DEFAULT_LANG);
        }
        
        if(mPlayer == null)
        {
          mPlayer  = new MediaPlayer();
        }  
        AssetFileDescriptor descriptor = IgnitionApp.getContext().getAssets().openFd(pathVoiceFile + preRecordSoundName);
        try
        {
          // reset lets the same player take a new source after an earlier clip.
          mPlayer.reset();
          mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getDeclaredLength());
        }
        finally
        {
          // Closed in finally so the descriptor is released even when reset or setDataSource
          // throws.
          descriptor.close();
        }
        mPlayer.prepare();
        mPlayer.start();
      }
      catch(Exception exp)
      {
        // Any failure, such as a missing asset or a prepare error, falls back to a beep.
        Logger.get().e(LOG_TAG, "Play text failed.[ttsText=" + ttsText + "]", exp);
        playAppSounds(id, ttsText);
      }
    }
    // Cleared on every path, so a pending request is played at most once.
    this.mNeedSpeak = false;
  }
  
  private boolean isTtsAvailable()
  {
    return (mTts != null && mTtsAvailable);
  }
  
  private void sayTts()
  {
    // QUEUE_FLUSH drops any speech still queued so only the latest text is heard; the instance
    // hash string serves as the utterance id.
    int result = mTts.speak(mTtsText, TextToSpeech.QUEUE_FLUSH, null,  this.hashCode()+"");
    if(result == TextToSpeech.ERROR)
    {
      Logger.get().e(LOG_TAG, "Speak text failed.[ttsText=" + mTtsText + "]");
      playPreRecordSound(mSoundId, mLocale, mPreRecordSoundName, mTtsText);
    }
    mNeedSpeak = false;
  }
  
  private void playAppSounds(int id, String ttsText)
  {
    // Negative ids such as -1 play SND_WARNING; AppSounds.play itself ignores ids past its table.
    if(id > -1)
    {
      AppSounds.play(id, ttsText, IgnitionApp.getContext());
    }
    else
    {
      AppSounds.play(AppSounds.SND_WARNING, ttsText, IgnitionApp.getContext());
    }
  }

  /**
   * Returns false only when the asset lists the current Build.MODEL. Any error while opening or
   * parsing, including a missing devices element, leaves it true so TTS stays enabled.
   */
  private boolean isTtsEnable()
  {
    Logger.get().v(LOG_TAG, "parseStateXML");
    boolean result = true;
    String deviceName = Build.MODEL;
    InputStream inputStream = null;
    try 
    {
      inputStream = IgnitionApp.getContext().getResources().getAssets().open("xml/tts_disable_device.xml");
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(inputStream);
      
      Element docElement = doc.getDocumentElement();
      NodeList nl = docElement.getElementsByTagName(TAG_DEVICES).item(0).getChildNodes();    
      if(nl != null)
      {
        for(int i = 0 ; i < nl.getLength(); i++)
        {
          Node rootNode = nl.item(i);
          // Text and comment children have no attributes and are skipped by the null check below.
          NamedNodeMap rootNodeAtt = rootNode.getAttributes();
          String deviceConfigName = rootNodeAtt == null ? "" : (rootNodeAtt.getNamedItem(TAG_DEVICE_NAME) == null ? "" : rootNodeAtt.getNamedItem(TAG_DEVICE_NAME).getNodeValue());
          if(rootNodeAtt != null && deviceConfigName.equals(deviceName))
          {
            result =  false;
            break;
          }
        }
      }
    }
    catch (Exception e) 
    {
      Logger.get().e(LOG_TAG, "Error occurred in parseStateXML.", e);
    }
    finally
    {
      if(inputStream != null)
      {
        try 
        {
          inputStream.close();
        } 
        catch (IOException e) 
        {
          Logger.get().e(LOG_TAG, "Error occurred in close inputStream.", e); 
        }
      }
    }
    return result;
  }

  private void checkTts()
  {
    try 
    {
      final Intent checkIntent = new Intent();
      checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);   
      // Starting the check activity needs a view, so the work is posted to the current one instead
      // of running here.
      AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
      {
        @Override
        public void execute(IBaseContract.View view)
        {
          PackageManager pm = view.getContext().getPackageManager();
          if(checkIntent.resolveActivity(pm) != null)
          {
            Logger.get().d(LOG_TAG, "checkTts() calling startActivityForResult() to check the TextToSpeech Engine");
            view.startActivityForResult(checkIntent, 32771);
          }
          else
          {
            mTtsAvailable = false;
            Logger.get().e(LOG_TAG, "Unable to handle TTS status check.");
          }
        }
      });
    }
    catch (Exception e) 
    {
      this.mTtsAvailable = false;
      Logger.get().e(LOG_TAG, "Error occurred when check tts.", e);
    }
  }
  
  /**
   * true shuts down any old engine and builds a new one whose onInit receives the init status;
   * mTtsAvailable is set at once, before onInit runs. false marks TTS unavailable and plays any
   * pending request as a clip or beep.
   */
  public void resetTts(boolean result)
  {
    if(result)
    {
      if(mTts != null)
      {
        mTts.stop();
        mTts.shutdown();
      }
      mTts = new TextToSpeech(IgnitionApp.getContext(), this);
      mTtsAvailable = true;
    }
    else
    {
      mTtsAvailable = false;
      if(mNeedSpeak)
      {
        Logger.get().e(LOG_TAG, "Speak text failed.[ttsText=" + mTtsText + "]");
        playPreRecordSound(mSoundId, mLocale, mPreRecordSoundName, mTtsText);
      }
    }
  }
}
