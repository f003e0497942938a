/*
 * Presenter for a confirmation screen that closes the view with RESULT_OK when the user confirms,
 * and with RESULT_CANCELED as soon as a motion event reports the vehicle is moving. The
 * constructor subscribes to VehicleMotionStateChanged and starts a background handler, and
 * onDestroyed stops the handler and unsubscribes, so these two calls bracket the presenter's life.
 * Both ways of closing are handed to mViewManager.withViewQueued instead of calling mView
 * directly.
 */
package com.dorderix.hos.ui.uvareviewconfirm.presenter;

import android.app.Activity;
import android.content.Intent;

import com.dorderix.busevents.contract.application.VehicleMotionStateChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.hos.ui.uvareviewconfirm.IUvaReviewConfirmContract;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.thread.BackgroundHandler;

public class UvaReviewConfirmPresenter extends BasePresenter<IUvaReviewConfirmContract.View>
                                       implements IUvaReviewConfirmContract.Presenter   {

  private static final String LOG_TAG = UvaReviewConfirmPresenter.class.getSimpleName();

  private final BackgroundHandler mBackgroundHandler;

  private final IPubSub mPubSub;

  /**
   * Null events and events that are not in motion are ignored, so only a change into motion closes
   * the screen, reported as a cancel.
   */
  private final IEvent<VehicleMotionStateChanged> mVehicleMotionStateChanged = vehicleMotionStateChanged -> {
    if ((vehicleMotionStateChanged != null) && vehicleMotionStateChanged.isInMotion()) {
      mViewManager.withViewQueued(() -> mView.finishDisplay(Activity.RESULT_CANCELED));
    }
  };

  public UvaReviewConfirmPresenter() {
    Logger.get().i(LOG_TAG, "constructor: UvaReviewConfirmPresenter attached");
    mBackgroundHandler = new BackgroundHandler("UvaReviewPresenter");
    mPubSub = Container.getInstance().resolve(IPubSub.class);
    // Subscribed in Background mode; onDestroyed must unsubscribe this same listener instance,
    // which is why it is held in a final field.
    mPubSub.subscribe(mVehicleMotionStateChanged, Mode.Background);
    mBackgroundHandler.start();
  }

  @Override
  public void onDestroyed() {
    mBackgroundHandler.stop();
    mPubSub.unsubscribe(mVehicleMotionStateChanged);
  }

  @Override
  public void result(int requestCode, int resultCode, Intent data) {
    // Results from other screens are only logged here and change no state.
    Logger.get().d(LOG_TAG, "result(): requestCode=" + requestCode + " resultCode=" + resultCode);
  }

  @Override
  public void uvaReviewConfirmed() {
    mViewManager.withViewQueued(new Runnable() {
      @Override
      public void run() {
        mView.finishDisplay(Activity.RESULT_OK);
      }
    });
  }
}
