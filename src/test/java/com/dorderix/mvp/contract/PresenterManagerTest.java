package com.dorderix.mvp.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.portableioc.PortableIoC;
import com.dorderix.utility.contract.IOsUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.util.TestLogger;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The presenter screens (setup, login, HOS, diagnostics) rest on these rules: one presenter per
 * activity scope that outlives a recreated view, work for the view held until a view is attached,
 * the latest update of each kind replayed to every new view, and the presenter told when its
 * scope ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PresenterManagerTest
{
    /** The screen: a presenter view whose manager is built in onCreate, as the screens do. */
    public static class HostActivity extends FragmentActivity implements IBaseView, IPresenterFactory<ShowPresenter>
    {
        static int sPresentersCreated;
        final List<String> mShown = new ArrayList<>();
        ShowPresenter mPresenter;
        PresenterManager<ShowPresenter, HostActivity> mPresenterManager;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            mPresenterManager = new PresenterManager<>(this, this, this);
        }

        @Override
        protected void onResume()
        {
            super.onResume();
            mPresenterManager.onViewAttached();
        }

        @Override
        protected void onPause()
        {
            mPresenterManager.onViewDetached();
            super.onPause();
        }

        @Override
        public ShowPresenter create()
        {
            sPresentersCreated++;
            return new ShowPresenter();
        }

        @Override
        public void setPresenter(IBasePresenter presenter)
        {
            mPresenter = (ShowPresenter) presenter;
        }

        void show(String text)
        {
            mShown.add(text);
        }
    }

    public static class ShowPresenter extends BasePresenter<HostActivity>
    {
        int mDestroyed;

        void queue(final String text)
        {
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.show(text);
                }
            });
        }

        void update(int key, final String text)
        {
            mViewManager.withViewUpdate(key, new Runnable()
            {
                @Override
                public void run()
                {
                    mView.show(text);
                }
            });
        }

        @Override
        public void onDestroyed()
        {
            mDestroyed++;
        }
    }

    @Before
    public void container()
    {
        PerformanceTimer.init((IOsUtils) Proxy.newProxyInstance(IOsUtils.class.getClassLoader(),
                new Class<?>[]{IOsUtils.class}, (proxy, method, args) -> 0L));
        PortableIoC ioc = new PortableIoC();
        ioc.register(MainHandler.class, c -> new MainHandler());
        Container.init(ioc);
        Logger.init(new TestLogger());
        HostActivity.sPresentersCreated = 0;
    }

    @Test
    public void thePresenterOutlivesARecreatedViewAndEndsWithItsScope()
    {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        ShowPresenter presenter = controller.get().mPresenter;

        controller.recreate();
        assertSame(presenter, controller.get().mPresenter);
        assertEquals(1, HostActivity.sPresentersCreated);
        assertEquals(0, presenter.mDestroyed);

        controller.pause().stop().destroy();
        assertEquals(1, presenter.mDestroyed);
    }

    @Test
    public void workForTheViewWaitsForAViewAndUpdatesReplayOnEachAttach()
    {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        ShowPresenter presenter = controller.get().mPresenter;

        // Attached: the work runs at once.
        presenter.queue("now");
        presenter.update(1, "state A");
        assertEquals(Arrays.asList("now", "state A"), controller.get().mShown);

        // Detached: queued work waits, a newer update of the same key replaces the older one.
        controller.pause();
        presenter.queue("later");
        presenter.update(1, "state B");
        assertEquals(Arrays.asList("now", "state A"), controller.get().mShown);

        // On attach the view gets the latest state first, then the queued work, once each.
        controller.resume();
        assertEquals(Arrays.asList("now", "state A", "state B", "later"), controller.get().mShown);

        // A later attach replays the state but not the work that already ran.
        controller.pause().resume();
        assertEquals(Arrays.asList("now", "state A", "state B", "later", "state B"), controller.get().mShown);
    }
}
