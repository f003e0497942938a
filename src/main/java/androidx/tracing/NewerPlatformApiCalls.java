/*
 * Static wrappers that each forward their arguments unchanged to one platform or Material
 * component call: a constructor, a getter, a setter or a type check. The class keeps no state, so
 * the methods can be called in any order. The exception helpers are meant to be used together:
 * test an Object with isForegroundServiceStartNotAllowedException, cast it with
 * asForegroundServiceStartNotAllowedException, then read it with getMessage.
 */
package androidx.tracing;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.content.res.loader.ResourcesLoader;
import android.graphics.drawable.Drawable;
import android.media.session.MediaSessionManager;
import android.net.Uri;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

import dalvik.system.DelegateLastClassLoader;

public final class NewerPlatformApiCalls {
    /**
     * Unchecked cast: throws ClassCastException unless obj is a
     * ForegroundServiceStartNotAllowedException, so call isForegroundServiceStartNotAllowedException first.
     */
    public static ForegroundServiceStartNotAllowedException asForegroundServiceStartNotAllowedException(Object obj) {
        return (ForegroundServiceStartNotAllowedException) obj;
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        // The id, name and importance reach the NotificationChannel constructor unchanged; nothing
        // is checked here.
        return new NotificationChannel(id, name, importance);
    }

    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static ResourcesLoader newResourcesLoader() {
        return new ResourcesLoader();
    }

    /**
     * Returns the foreground drawable the view currently holds, or null if none has been set.
     */
    public static Drawable getForeground(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static DelegateLastClassLoader newDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        // The new loader looks up classes in dexPath before delegating to parent.
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static String getMessage(ForegroundServiceStartNotAllowedException foregroundServiceStartNotAllowedException) {
        return foregroundServiceStartNotAllowedException.getMessage();
    }

    /**
     * Empty bodies here and in noOp2() and noOp3() do nothing; calling them has no effect.
     */
    public static void noOp1() {
    }

    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean isCluster) {
        // A true value marks the app bar as a keyboard navigation cluster; false clears that mark.
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static void setOutlineAmbientShadowColor(BottomAppBar bottomAppBar, int color) {
        // The color is a packed ARGB int and is passed through unchanged.
        bottomAppBar.setOutlineAmbientShadowColor(color);
    }

    public static boolean isForegroundServiceStartNotAllowedException(Object obj) {
        // Returns false for null, even though the cast in
        // asForegroundServiceStartNotAllowedException would let null through without throwing.
        return obj instanceof ForegroundServiceStartNotAllowedException;
    }

    public static void noOp2() {
    }

    public static void setOutlineSpotShadowColor(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineSpotShadowColor(color);
    }

    public static void noOp3() {
    }
}
