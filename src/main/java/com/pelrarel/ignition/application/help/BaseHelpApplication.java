/*
 * Base for help applications in which every entry point opens HelpActivity: the option list, the
 * start screen and both help screen calls. Only one overload also passes a context help path as an
 * intent extra.
 */
package com.pelrarel.ignition.application.help;

import android.content.Context;
import android.content.Intent;

import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.help.view.HelpActivity;

public abstract class BaseHelpApplication extends BaseApplication {

    @Override
    public void onCreate(String strXMLConfig) {
        super.onCreate(strXMLConfig);
    }

    /**
     * Left empty and without a super call, so BaseApplication's own onDestroy is not reached
     * through this class.
     */
    @Override
    public void onDestroy() {
    }

    @Override
    public void startOptionListActivity(Context cContext) {
        cContext.startActivity(new Intent(cContext, HelpActivity.class));
    }

    @Override
    protected void startScreen(Context context) {
        context.startActivity(new Intent(context, HelpActivity.class));
    }

    public void startHelpShowScreen(Context cContext){
        cContext.startActivity(new Intent(cContext, HelpActivity.class));
    }

    public void startHelpShowScreen(Context cContext, String contextHelpPath){
        Intent intent = new Intent(cContext, HelpActivity.class);
        // HelpActivity must read this exact key; the path is passed on unchanged, null included.
        intent.putExtra("com.pelrarel.ignition.application.help.view.contextHelpPath", contextHelpPath);
        cContext.startActivity(intent);
    }

}
