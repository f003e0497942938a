/*
 * Holds the shared state and lifecycle for an application plugged in through IApplication.
 * onCreate has ConfigManager parse the XML configuration, then copies the first attribute set into
 * the fields for id, name, icon, link weight and the foreground and standard flags. The getters
 * serve those values, resolving the name and icon through Android resources. Subclasses supply
 * onSetup and startScreen, and onStart calls startScreen. Before onCreate runs, the getters return
 * the defaults: id 0, the default icon, weight 0 and both flags false.
 */
package com.pelrarel.ignition.application;

import android.content.Context;

import com.dorderix.common.contract.application.IApplication;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.common.http.DataNetworkManager;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.lib.util.HexUtils;
import com.pelrarel.ignition.lib.util.IntegerUtils;
import com.pelrarel.ignition.lib.util.ResIDUtils;

import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

public abstract class BaseApplication implements IApplication
{
    private static final String LOG_TAG = BaseApplication.class.getSimpleName();

    private static final String CONFIG_TAG_ATTRIBUTE = "attributes";
    private static final String CONFIG_TAG_ATTRIBUTE_NAME = "name";
    private static final String CONFIG_TAG_ATTRIBUTE_ID = "id";
    private static final String CONFIG_TAG_ATTRIBUTE_FOREGROUND = "foreground";
    private static final String CONFIG_TAG_ATTRIBUTE_STANDARD = "standard";
    private static final String CONFIG_TAG_ATTRIBUTE_WEIGHT = "weight";
    private static final String CONFIG_TAG_ATTRIBUTE_ICON = "icon";

    /**
     * Field initializers run at construction, so this lookup happens once per instance, before
     * onCreate.
     */
    protected final IDriverLogManager mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
    protected final AppViewHandler mAppViewHandler = AppViewHandler.getInstance();
    public final DataNetworkManager mDataNetworkManager = DataNetworkManager.getInstance(); 

    private String mAppName;
    /**
     * Holds a drawable resource entry name, not an id; getAppIcon turns it into an id. This
     * default stays when the config gives no icon.
     */
    private String mAppIcon = "applink_icon_default";
    private int mAppLinkWeight;
    /**
     * The config never sets this; only setAppLinkNoticeNumber changes it, and it starts at 0.
     */
    private int mAppLinkNoticeNumber;
    private boolean mIsForeground;
    private Integer mAppId = 0;
    /**
     * Volatile, so a flag written by setIsSetUp on one thread is seen by isSetUp on another
     * without locking.
     */
    private volatile boolean mIsSetUp;
    private boolean mIsStandardApp;

    @Override
    public void onCreate(String strXMLConfig)
    {
        // Application's configuration is parsed inside of onCreate method.
        setupLocalConfig(ConfigManager.parseAppLocalConfig(strXMLConfig));
    }

    @Override
    public void onDestroy()
    { }

    @Override
    public void onStart(Context context)
    {
        startScreen(context);
    }
    
    @Override
    public boolean isSetUp()
    {
        return this.mIsSetUp;
    }

    @Override
    public abstract void onSetup();

    @Override
    public void setIsSetUp(boolean isSetUp)
    {
        this.mIsSetUp = isSetUp;
    }

    @Override
    public void runTask()
    { }

    @Override
    public void startOptionListActivity(Context context)
    { }

    /**
     * Sets up application configurations.
     *
     * @param strLocalConfig is the configuration attribute map.
     */
    private void setupLocalConfig(Map<String, String> strLocalConfig)
    {
        // Only the first map of the attributes list is used. The list must hold at least one
        // entry, or get(0) throws.
        List<Map<String, String>> appLocalConfig = ConfigManager.splitStrConfigToList(strLocalConfig.get(CONFIG_TAG_ATTRIBUTE));
        Map<String, String> elem = appLocalConfig.get(0);

        String appIdStr = elem.get(CONFIG_TAG_ATTRIBUTE_ID);
        // The id attribute is hex text, turned into bytes and read as an int in little-endian
        // order, so the first byte becomes the least significant one.
        int appId = HexUtils.byteToHexInt(HexUtils.hexStringToByteArray(appIdStr), ByteOrder.LITTLE_ENDIAN);
        String appName = elem.get(CONFIG_TAG_ATTRIBUTE_NAME);
        Logger.get().v(LOG_TAG, appName + "," + appIdStr + "," + appId);
        String appIcon = elem.get(CONFIG_TAG_ATTRIBUTE_ICON);
        String appLinkWeight = elem.get(CONFIG_TAG_ATTRIBUTE_WEIGHT);
        String isForeground = elem.get(CONFIG_TAG_ATTRIBUTE_FOREGROUND);
        String isStandardApp = elem.get(CONFIG_TAG_ATTRIBUTE_STANDARD);

        // When the decoded id counts as empty, mAppId keeps its earlier value, which is 0 on a
        // fresh instance.
        if (!IntegerUtils.isEmpty(appId))
        {
            this.setAppId(appId);
        }
        else
        {
            Logger.get().e(LOG_TAG, "setupLocalConfig(): Xml config app ID attribute is null");
        }

        if (!StringUtils.isEmpty(appName))
        {
            this.setAppName(appName);
        }
        else
        {
            // Each warning is labelled by looking up the decoded id; an unknown id puts the
            // fallback sentence in the log instead of a name.
            Logger.get().w(LOG_TAG, "setupLocalConfig(): " + ApplicationID.getApplicationNameById(appId) + " Xml config app name attribute is null");
        }

        if (!StringUtils.isEmpty(appIcon))
        {
            this.setAppIcon(appIcon);
        }
        else
        {
            Logger.get().w(LOG_TAG, "setupLocalConfig(): " + ApplicationID.getApplicationNameById(appId) + " Xml config app icon attribute is null");
        }

        // A missing weight is skipped without a log and leaves the field at 0. A non-numeric
        // weight makes parseInt throw NumberFormatException out of onCreate.
        if (!StringUtils.isEmpty(appLinkWeight))
        {
            this.setAppLinkWeight(appLinkWeight);
        }

        if (!StringUtils.isEmpty(isForeground))
        {
            // parseBoolean gives true only for "true" in any letter case, so a value such as "yes"
            // sets the flag to false instead of being rejected.
            this.setIsForeground(Boolean.parseBoolean(isForeground));
        }
        else
        {
            Logger.get().e(LOG_TAG, "setupLocalConfig(): " + ApplicationID.getApplicationNameById(appId) + " Xml config app foreground attribute is null");
        }

        if (!StringUtils.isEmpty(isStandardApp))
        {
            this.setIsStandardApp(Boolean.parseBoolean(isStandardApp));
        }
        else
        {
            Logger.get().e(LOG_TAG, "setupLocalConfig(): " + ApplicationID.getApplicationNameById(appId) + " Xml config app standard attribute is null");
        }

        // The summary reads the raw attribute strings again, so it shows what the XML held even
        // where a setter was skipped; it leaves out the standard flag.
        Logger.get().i(LOG_TAG, "setupLocalConfig(): " + "application's local config: " +
                "name= " + elem.get(CONFIG_TAG_ATTRIBUTE_NAME) +
                ", id=" + appId +
                ", icon=" + elem.get(CONFIG_TAG_ATTRIBUTE_ICON) +
                ", weight=" + elem.get(CONFIG_TAG_ATTRIBUTE_WEIGHT) +
                ", foreground=" + elem.get(CONFIG_TAG_ATTRIBUTE_FOREGROUND));
    }

    @Override
    public Integer getAppId()
    {
        return this.mAppId;
    }

    @Override
    public String getAppName()
    {
        Context context = IgnitionApp.getContext();
        // mAppName is a string resource entry name; it is mapped to a resource id, then to the
        // localized text for the current context.
        return context.getString(ResIDUtils.getStringResID(context, this.mAppName));
    }

    @Override
    public int getAppIcon()
    {
        Context context = IgnitionApp.getContext();
        return ResIDUtils.getDrawableResID(context, this.mAppIcon);
    }

    public void  setIsStandardApp(boolean isStandardApp)
    {
        this.mIsStandardApp = isStandardApp;
    }

    @Override
    public boolean isForegroundApp()
    {
        return this.mIsForeground;
    }

    @Override
    public boolean isStandardApp()
    {
        return this.mIsStandardApp;
    }

    @Override
    public int getAppLinkWeight()
    {
        return this.mAppLinkWeight;
    }

    @Override
    public void setAppLinkNoticeNumber(int mAppLinkNoticeNumber)
    {
        this.mAppLinkNoticeNumber = mAppLinkNoticeNumber;
    }

    @Override
    public int getAppLinkNoticeNumber()
    {
        return this.mAppLinkNoticeNumber;
    }

    private void setAppId(Integer appId)
    {
        this.mAppId = appId;
    }

    private void setAppName(String appName)
    {
        this.mAppName = appName;
    }

    private void setAppIcon(String appIcon)
    {
        if (!StringUtils.isEmpty(this.mAppIcon)) // FIXME: This is ALWAYS true.
        {
            this.mAppIcon = appIcon;
        }
    }

    private void setAppLinkWeight(String appLinkWeight)
    {
        this.mAppLinkWeight = Integer.parseInt(appLinkWeight);
    }

    public void setIsForeground(boolean isForeground)
    {
        this.mIsForeground = isForeground;
    }

    /**
     * onStart calls this with the context it receives; each subclass decides which screen to open.
     */
    protected abstract void startScreen(Context context);
}
