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

/**
 * Static wrappers that keep each newer-platform API call in its own method, so a caller can guard
 * the call with an SDK level check before it is reached.
 */
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Unchecked cast: throws ClassCastException unless obj is a
     * ForegroundServiceStartNotAllowedException, so call m_3 first.
     */
    public static ForegroundServiceStartNotAllowedException m(Object obj) {
        return (ForegroundServiceStartNotAllowedException) obj;
    }

    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static ResourcesLoader m() {
        return new ResourcesLoader();
    }

    public static Drawable m(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    public static MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    /**
     * Unlike the default parent-first lookup, this loader searches dexPath before delegating to
     * parent.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static String m(ForegroundServiceStartNotAllowedException foregroundServiceStartNotAllowedException) {
        return foregroundServiceStartNotAllowedException.getMessage();
    }

    /**
     * Empty bodies here and in m$1() and m$2() do nothing; calling them has no effect.
     */
    public static void m_2() {
    }

    /**
     * The boolean parameter is named android but is only the cluster flag passed through.
     */
    public static void m(AppBarLayout appBarLayout, boolean android) {
        appBarLayout.setKeyboardNavigationCluster(android);
    }

    public static void m(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineAmbientShadowColor(color);
    }

    public static boolean m_3(Object obj) {
        return obj instanceof ForegroundServiceStartNotAllowedException;
    }

    public static void m$1() {
    }

    public static void m$1(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineSpotShadowColor(color);
    }

    public static void m$2() {
    }
}
