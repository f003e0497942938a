/*
 * Stores one string setting in a private SharedPreferences file and reads it back, both on
 * background tasks. After init supplies a Context, setValueX writes the value and getValueX hands
 * the stored string to an ISPCallback; each call reopens the file through setSp.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.configuration;

import static com.dorderix.platform.ot.logger.android.handler.impl.configuration.model.ConfigValues.SP_NAME;
import static com.dorderix.platform.ot.logger.android.handler.impl.configuration.model.ConfigValues.valueX;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.configuration.callback.ISPCallback;

public class ConfigRetriever implements IConfigRetriever {
    private static ConfigRetriever mConfigRetriever;
    private volatile SharedPreferences sp;
    private Context mContext;
    private String TAG = this.getClass().getName().toString();
    private ConfigRetriever() {
    }

    public static ConfigRetriever getInstance(){
        if (mConfigRetriever == null){
            mConfigRetriever = new ConfigRetriever();
        }
        return mConfigRetriever;
    }

    /**
     * Must run before setValueX or getValueX, since setSp dereferences this Context.
     */
    public void init(Context context){
        mContext = context;
    }

    private void setSp(){
        sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void setValueX(String value) {
        setSp();
        AsyncTask.execute(()-> {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(valueX, value);
                    // commit blocks until the write finishes, which is tolerable off the caller's
                    // thread; its result is only logged.
                    boolean writtenSuccess = editor.commit();
                    Log.d(TAG,"writte file success = " + writtenSuccess);
                }
        );
    }

    @Override
    public void getValueX(ISPCallback callback) {
        setSp();
        AsyncTask.execute(()->{
            String valueXFromSp = sp.getString(valueX, "");
            Log.d(TAG,"read value  = " + valueXFromSp);
            // Runs on the background thread, and gets an empty string when nothing was stored.
            callback.readConfigCompleted(valueXFromSp);
        });
    }

}
