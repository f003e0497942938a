/*
 * Drives the login screen through a presenter that queues view actions and moves any blocking work
 * onto its own background handler. Start, login presses and mobile-API login broadcasts all end in
 * checkInput and then in a LoginProcessActivity launched for result. Its outcome comes back
 * through result, which ends the login attempt, updates mobile-API login results and either closes
 * the screen, exits, opens device setup or disconnects the OBC. Mobile GPS fixes feed a
 * two-reading motion detector plus an expiry timer, and changes are published as LiveData and
 * pushed to the current view.
 */
package com.pelrarel.ignition.application.login.view.presenter;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.ExitActivity;
import com.pelrarel.ignition.application.login.view.ILoginContract;
import com.pelrarel.ignition.application.login.view.ILoginProcessContract;
import com.pelrarel.ignition.application.login.view.LoginProcessActivity;
import com.pelrarel.ignition.application.login.view.ResetPasswordActivity;
import com.pelrarel.ignition.application.login.worker.ProcessPendingEntriesTask;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.CountDownDialog;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as both a GPS location listener, registered under slot 2 of MobileGPSRequestManager, and an
 * OBC-disconnect progress listener. The fields written on the background handler are also read
 * from view actions and dialog callbacks.
 */
@SuppressWarnings("WeakerAccess")
public class LoginViewModel extends BaseViewModel<ILoginContract.View> implements MobileGPSRequestManager.GpsLocationReceiveListener, LoginApplication.IDisconnectObcProgressListener 
{
	private static final String LOG_TAG = "LoginViewModel";

	/**
	 * Request codes passed to startActivityForResult and matched again in result(); each must stay
	 * distinct.
	 */
	private static final int REQUEST_CODE_EXIT = 1;
	private static final int REQUEST_CODE_PROCESS_LOGIN = 2;

	/**
	 * Dialog id that createDialog recognises; the count is the number of ticks before the resume
	 * dialog resumes by itself.
	 */
	private static final int DIALOG_AUTO_RESUME = 1;
	private static final int DEFAULT_RESUMING_COUNT = 10;

    /**
     * Published from the main thread with setValue inside a view action, so observers only see
     * changes when a view is current.
     */
    private final MutableLiveData<Boolean> mInMotionState = new MutableLiveData<>(); 
	/**
	 * Filled with OBC disconnect status text and cleared to "" once the disconnect finishes.
	 */
	private final MutableLiveData<String> mWarningMessage = new MutableLiveData<>();

	private final ApplicationManager mApplicationManager;
	private final LoginApplication mLoginApplication;
	private final SettingModule mSettingModule;
	private final Config mConfig;
	private final BackgroundHandler mBackgroundHandler;
	
    /**
     * False only for the co-login intent action; it decides co-driver validation, back handling
     * and whether a failed login disconnects the OBC.
     */
    private boolean mIsPrimaryDriver;
    private Driver mDriver;
    
	/**
	 * Set from the login broadcast extras and forwarded to LoginProcessActivity only on devices
	 * that need a Wi-Fi hotspot.
	 */
	private String mVehicleNameForMobileApiLogin;
	private boolean mIsMobileApiLogin;
    /**
     * Credentials kept for the resume dialog, which replays them through showLoginProcess with
     * resuming set to true.
     */
    private String mEnteredDriverId;
	private String mEnteredPassword;
	private boolean mRemember;
	private boolean mAddDriver;

	/**
	 * Motion state starts as stationary; Float.MIN_VALUE is a sentinel meaning no previous speed
	 * reading has been kept.
	 */
	private boolean mIsInMotion = false;
	private float mLastGpsSpeed = Float.MIN_VALUE;
	private Timer mMobileGpsLocationTimer = null;

	/**
	 * Runs on a local "ILoginContract.LOGIN" broadcast: it closes every view above this one,
	 * records the vehicle name and mobile-API flag, then starts an automated login.
	 */
	private final BroadcastReceiver mLoginBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			AppViewHandler.getInstance().finishViewsUntilGivenView(LoginViewModel.this);
			mVehicleNameForMobileApiLogin = intent.getStringExtra("IVehicleContract.VEHICLE_NAME_API_COMMAND");
			mIsMobileApiLogin = intent.getBooleanExtra("ILoginProcessContract.KEY_IS_MOBILE_API_LOGIN", false);
			doMobileApiLogin();
		}
	};

	/**
	 * Registers the broadcast receiver and the GPS listener; onCleared undoes both, so the two
	 * must stay paired.
	 */
	public LoginViewModel(Application application) 
	{
		super(application);

		mApplicationManager = ApplicationManager.getInstance();
		mLoginApplication = LoginApplication.getInstance();
		mConfig = Config.getInstance();
		mSettingModule = mConfig.getSettingModule();
		
		// Serial worker thread; most session and login-application calls go through it rather than
		// the caller's thread.
		mBackgroundHandler = new BackgroundHandler("LoginViewModel");
		mBackgroundHandler.start();

		IntentFilter loginFilter = new IntentFilter("ILoginContract.LOGIN");
		LocalBroadcastManager.getInstance(mApplicationContext).registerReceiver(mLoginBroadcastReceiver, loginFilter);

		// If a mobile-API logout is still pending when the login screen is built, it is reported
		// as finished with result 0 for the current logout generation.
		if(mLoginApplication != null && mLoginApplication.isMobileApiLoggingOut()) {
			mLoginApplication.setLogoutResults(0, mLoginApplication.getLogoutGeneration());
		}
		MobileGPSRequestManager.getInstance().registerReceiver(2, this);
	}
	
	/**
	 * Prepares the form on the background thread for one of three actions: primary login, co-login
	 * or resume. It queues view actions to fill the driver ID, the remember box and the add-driver
	 * option, then either the auto-resume dialog or a GPS-enable prompt.
	 */
	public void start(final String action) {
		mBackgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				// Any action other than the co-login one, including resume or null, is treated as
				// a primary-driver login.
				mIsPrimaryDriver = !"LoginActivity.INTENT_ACTION_CO_LOGIN".equals(action);
				final boolean isResume = "LoginActivity.INTENT_ACTION_RESUME".equals(action);

				mRemember = mLoginApplication.checkRemember(mIsPrimaryDriver);
				mAddDriver = mSettingModule.isAllowAddDriverDevice();

				// Without remember or resume the latest driver is not loaded, so a blank Driver is
				// created and the ID field starts empty.
				if(mRemember || isResume) {
					mDriver = mLoginApplication.getLatestDriver(mIsPrimaryDriver);
				}
				
				if(mDriver == null) {
					mDriver = new Driver(mIsPrimaryDriver);
				}
				
				// notNullStr keeps a null ID out of the view and out of mEnteredDriverId.
				final String driverId = StringUtils.notNullStr(mDriver.getId());
				setEnteredDriverId(driverId); 
				addViewAction(new IViewAction<ILoginContract.View>() {
					@Override
					public void execute(ILoginContract.View view) {
						view.initDriverId(driverId);
						view.setRemember(mRemember);
						view.showAddDriver(mAddDriver);
					}
				});

				// On resume the stored password is kept so the countdown dialog can log in again
				// with no typing.
				if (isResume) {
					final String password = StringUtils.notNullStr(mDriver.getPassword());
					setEnteredPassword(password);
					addViewAction(new IViewAction<ILoginContract.View>() {
						@Override
						public void execute(ILoginContract.View view) {
							view.startDialogBox(null, null, DIALOG_AUTO_RESUME, null, null);
						}
					});
				}
				else {
					// The GPS prompt is only offered on a fresh login and only when the GPS
					// provider is turned off.
					MobileGPSRequestManager mobileGPSRequestManager = MobileGPSRequestManager.getInstance();
					if (!mobileGPSRequestManager.isGpsProviderEnabled()) {
						final String title = mApplicationContext.getString(R.string.login_confirm_enable_gps_title);
						final String content = mApplicationContext.getString(R.string.login_confirm_enable_gps_prompt);
						addViewAction(new IViewAction<ILoginContract.View>() {
							@Override
							public void execute(ILoginContract.View view) {
								view.startDialogBox(
										title,
										content,
										IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,
										mApplicationContext.getString(R.string.btn_yes),
										mApplicationContext.getString(R.string.btn_no)
								);
							}
						});
					}
				}
			}
		});
	}

    public LiveData<Boolean> getInMotionState() {
        return mInMotionState;
    }
    
    public LiveData<String> getWarningMessage() {
        return mWarningMessage;
    }
	
    /**
     * Unregisters in the reverse order of the constructor and stops the worker thread before the
     * base class clears its state.
     */
    @Override
    public void onCleared() 
    {
    	MobileGPSRequestManager.getInstance().unRegisterReceiver(2);
    	
    	LocalBroadcastManager.getInstance(mApplicationContext).unregisterReceiver(mLoginBroadcastReceiver);

    	mBackgroundHandler.stop();
		super.onCleared();
	}

	public Driver getDriver() {
		return mDriver;
	}

	/**
	 * Sets the driver and role without running start(), for example when the caller already holds
	 * a Driver.
	 */
	public void setDriverAndAction(Driver driver, String action) {
		mIsPrimaryDriver = !"LoginActivity.INTENT_ACTION_CO_LOGIN".equals(action);
		mDriver = driver;
	}

	/**
	 * Hands this view model to the task, which receives the OBC disconnect callbacks below.
	 */
	public void checkPendingEntriesAndObcDisconnect() {
		new ProcessPendingEntriesTask(mLoginApplication, this).start();
	}
	
	/**
	 * Only the exit and login-process request codes are handled; anything else is ignored. Results
	 * are processed on the background handler.
	 */
	public void result(final int requestCode, final int resultCode, final Intent data) 
	{		
		switch (requestCode) {
		case REQUEST_CODE_EXIT: {
				mBackgroundHandler.post(new Runnable() {
					@Override
					public void run() {
						// Exits only when the exit screen confirmed; a cancelled exit leaves the
						// login screen up.
						if (resultCode == ExitActivity.RESULT_OK) {
							exitApplication();
						}	
					}
				});
				break;
			}
			
		case REQUEST_CODE_PROCESS_LOGIN: {
			mBackgroundHandler.post(new Runnable() {
				@Override
				public void run() {
					switch (resultCode) {
					case ILoginProcessContract.RESULT_CODE_DRIVER_LOGIN: {	// driver login
						// Driver and co-driver success post a second runnable to the same serial
						// handler, so they run after any work already queued.
						mBackgroundHandler.post(new Runnable() {
							@Override
							public void run() {
								Logger.get().d(LOG_TAG, "result() case REQUEST_CODE_PROCESS_LOGIN case ILoginProcessContract.RESULT_CODE_DRIVER_LOGIN");
								mLoginApplication.endLoginAttempt();
								addViewAction(new IViewAction<ILoginContract.View>() {
									@Override
									public void execute(ILoginContract.View view) {
										view.finishDisplay(Activity.RESULT_OK);
										mApplicationManager.onStart(view.getContext());
									}
								});
								// After a primary login, a trip start that was put off is resumed
								// on whichever view is current once login succeeds.
								if (Config.getInstance().getSettingModule().isTripAppEnabled()) {
									AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>() {
										@Override
										public void execute(IBaseContract.View view) {
											TripApplication.getInstance().resumeStartedDelay(view.getContext());
										}
									});
								}
							}
						});
						break;
					}

					case ILoginProcessContract.RESULT_CODE_CO_DRIVER_LOGIN: {	// co-driver login
						mBackgroundHandler.post(new Runnable() {
							@Override
							public void run() {
								Logger.get().d(LOG_TAG, "result() case REQUEST_CODE_PROCESS_LOGIN case ILoginProcessContract.RESULT_CODE_CO_DRIVER_LOGIN");
								mLoginApplication.endLoginAttempt();
								addViewAction(new IViewAction<ILoginContract.View>() {
									@Override
									public void execute(ILoginContract.View view) {
										view.finishDisplay(Activity.RESULT_OK);
										mApplicationManager.onStart(view.getContext());
									}
								});
							}
						});
						break; 
					}

					// Unlike the two driver cases, this runs at once on the current handler pass;
					// its log line is written when the view action runs.
					case ILoginProcessContract.RESULT_CODE_LOAD_UNFINISHED_SESSION_COMPLETE:	// unfinished session loaded
						mLoginApplication.endLoginAttempt();
						addViewAction(new IViewAction<ILoginContract.View>() {
							@Override
							public void execute(ILoginContract.View view) {
								Logger.get().d(LOG_TAG, "result() case REQUEST_CODE_PROCESS_LOGIN case ILoginProcessContract.RESULT_CODE_LOAD_UNFINISHED_SESSION_COMPLETE");
								view.finishDisplay(Activity.RESULT_OK);
								mApplicationManager.onStart(view.getContext());
							}
						});
						break;
						
					case ILoginProcessContract.RESULT_CODE_EXIT_APPLICATION: {
						mLoginApplication.endLoginAttempt();
						// A mobile-API login in progress is told the attempt ended with result 2
						// before the app exits.
						if (mLoginApplication.isMobileApiLoggingIn()) {
							mLoginApplication.setLoginResults(2);
						}
						exitApplication();
						break;
					}

					case ILoginProcessContract.RESULT_CODE_DEVICE_SETUP: {
						mLoginApplication.endLoginAttempt();
						// The cast assumes the application registered under APP_ID_SETTINGS is a
						// SettingsApplication.
						final SettingsApplication settingsApplication = (SettingsApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_SETTINGS);
						addViewAction(new IViewAction<ILoginContract.View>() {
							@Override
							public void execute(ILoginContract.View view) {
								view.finishDisplay(Activity.RESULT_CANCELED);
								settingsApplication.startDeviceSetupScreen(view.getContext());
							}
						});

						if (mLoginApplication.isMobileApiLoggingIn()) {
							mLoginApplication.setLoginResults(2);
						}
						break;
					}

					case ILoginProcessContract.RESULT_CODE_GO_BACK: {
						mLoginApplication.endLoginAttempt();
						doBack();
						break;
					}

					// Plain cancel and validation-cancel share one path: end the attempt,
					// disconnect only for a primary driver, close with RESULT_CANCELED and report
					// 2 to a mobile-API login.
					case Activity.RESULT_CANCELED:
					case ILoginProcessContract.RESULT_CODE_VALIDATE_CONFIRM_CANCEL:
						finishUnsuccessfulLoginAttempt();
						addViewAction(new IViewAction<ILoginContract.View>() {
							@Override
							public void execute(ILoginContract.View view) {
								view.finishDisplay(Activity.RESULT_CANCELED);
							}
						});
						if (mLoginApplication.isMobileApiLoggingIn()) {
							mLoginApplication.setLoginResults(2);
						}
						break;
					case ILoginProcessContract.RESULT_CODE_LOGIN_FAILED: {
						finishUnsuccessfulLoginAttempt();
						if (mLoginApplication.isMobileApiLoggingIn()) {
							// The connect result comes from the returned intent and defaults to 2
							// when the extra is missing; data is read only when a mobile-API login
							// is in progress.
							final int connectResult = data.getIntExtra(
									"IScanVehicleContract.KEY_CONNECT_RESULT",
									2);
							mLoginApplication.setLoginResults(connectResult);
						}
						break;
					}
					
					case ILoginProcessContract.RESULT_CODE_LOAD_UNFINISHED_SESSION_FAILED:
						mLoginApplication.endLoginAttempt();
						break;
						
					case ILoginProcessContract.RESULT_CODE_CANCEL_AMG_CONNECTION:	// AMG connection cancelled
						// Cancelling the AMG connection always disconnects the OBC, whether the
						// driver is primary or co-driver.
						Logger.get().d(LOG_TAG, "result(): ILoginProcessContract.RESULT_CODE_CANCEL_AMG_CONNECTION, ending the login attempt and calling disconnectObc()");
						mLoginApplication.endLoginAttempt();
						disconnectObc();
						break;

					default:
						// Unknown result codes still end the login attempt, so an attempt is not
						// left open.
						Logger.get().w(LOG_TAG, "result() case REQUEST_CODE_PROCESS_LOGIN: unrecognized resultCode " + resultCode);
						mLoginApplication.endLoginAttempt();
						break;
					}
				}
			});
			break;
		}
		}
	}
	
	public void setRemember(boolean remember) {
		mRemember = remember;
	}

	/**
	 * Opens the reset-password screen and passes the typed ID along only when it has at least two
	 * characters, the same minimum checkInput uses; for example "A" is dropped and "AB" is passed.
	 */
	public void forgotPassword(final String driverId)
	{
		addViewAction(new IViewAction<ILoginContract.View>() {
			@Override
			public void execute(ILoginContract.View view) {
				Intent intent = new Intent(view.getContext(), ResetPasswordActivity.class);
				if (StringUtils.hasContent(driverId)) {
					if (driverId.length() >= 2) {
						intent.putExtra("LoginAppConstant.KEY_DRIVER_ID", driverId);
					}
				}
				view.startActivity(intent);
			}
		});
	}

	/**
	 * Builds only the auto-resume countdown dialog and returns null for any other id. The left
	 * button and the countdown end both resume with the stored credentials; the right button drops
	 * the unfinished session.
	 */
	public Dialog createDialog(Context context, int id) {
		if (id == DIALOG_AUTO_RESUME) {
			final CountDownDialog resumeDialog = new CountDownDialog(context);
			resumeDialog.setTitle(mApplicationContext.getString(R.string.login_confirm_dialog_title_resuming));
			resumeDialog.setContent(mApplicationContext.getString(R.string.login_confirm_dialog_msg_resuming));
			
			resumeDialog.setLeftBtnOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stored credentials are read when the action runs, not when the dialog
					// was built.
					addViewAction(new IViewAction<ILoginContract.View>() {
						@Override
						public void execute(ILoginContract.View view) {
							showLoginProcess(view, mIsPrimaryDriver, mEnteredDriverId, mEnteredPassword, true);	// resuming
						}
					});
				}
			});
			
			resumeDialog.setRighhtBtnOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the unfinished session and relaunching the session run on the
					// worker thread, off the click thread.
					mBackgroundHandler.post(new Runnable() {
						@Override
						public void run() {
							mLoginApplication.clearUnfinishedSession();
							IgnitionSession.getInstance().launch();
						}
					});
				}
			});
			
			resumeDialog.setCountDownListener(new CountDownDialog.CountDownListener() {
				@Override
				public void onUpdate() {
					// Shows the remaining count in brackets, for example "[7]" three ticks into
					// the default count of 10.
					String msg = "[" + resumeDialog.getCount() + "]";
					resumeDialog.setMsg(msg);
				}
			}, DEFAULT_RESUMING_COUNT);
			
			resumeDialog.setPostCountDownListener(new CountDownDialog.PostCountDownListener() {
				@Override
				public void onPostCountDown() {
					addViewAction(new IViewAction<ILoginContract.View>() {
						@Override
						public void execute(ILoginContract.View view) {
							showLoginProcess(view, mIsPrimaryDriver, mEnteredDriverId, mEnteredPassword, true);	// resuming
						}
					});
				}
			});
			
			return resumeDialog;
		}
		return null;
	}

	private void exitApplication() {
		mApplicationManager.exitApplication();
	}
	
	public void setEnteredDriverId(String driverId) {
		mEnteredDriverId = driverId;
	}

	public void setEnteredPassword(String enteredPin) {
		mEnteredPassword = enteredPin;
	}
	
	/**
	 * Validation and the launch of the login process happen on the worker thread, never in the
	 * click handler.
	 */
	public void loginPressed(final String enteredDriverId, final String enteredPassword) {
		mBackgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				doLogin(enteredDriverId, enteredPassword);
			}
		});
	}

	public void externalLoginPressed() {
		// Does nothing when no launch intent exists for the configured package.
		Intent intent = mApplicationContext.getPackageManager().getLaunchIntentForPackage(IgnitionGlobals.getMilesAheadPackageName());
		if (intent != null) {
			// We found the activity now start the activity
			mApplicationContext.startActivity(intent);
		}
	}

	/**
	 * A primary driver minimises the app rather than leaving login; a co-driver only closes this
	 * screen as cancelled.
	 */
	public void doBack() {
		if (mIsPrimaryDriver) {
			addViewAction(new IViewAction<ILoginContract.View>() {
				@Override
				public void execute(ILoginContract.View view) {
					IgnitionApp.minimizeIgnition(view.getActivity());
				}
			});
		} else {
			addViewAction(new IViewAction<ILoginContract.View>() {
				@Override
				public void execute(ILoginContract.View view) {
					view.finishDisplay(Activity.RESULT_CANCELED);
				}
			});
		}
	}

    /**
     * Takes a mobile GPS fix and decides motion from two readings in a row. Each valid fix
     * restarts a timer that drops to stationary if no new fix comes within the GPS age limit.
     * Invalid or null fixes are ignored and do not restart the timer.
     */
    @Override
    public void onLocationReceived(GpsLocation gpsLocation) 
    {
    	if(gpsLocation != null && gpsLocation.isValidGps()) {
    		// With motion detection turned off, the state is reset and the timer cancelled, but no
    		// change is pushed to the view.
    		if (!mSettingModule.isGpsMotionDetectionEnabled()) {
    			mLastGpsSpeed = Float.MIN_VALUE;
    			mIsInMotion = false;
    			
    			if (mMobileGpsLocationTimer != null) {
    				mMobileGpsLocationTimer.cancel();
    				mMobileGpsLocationTimer = null;
    			}
    			return;
    		}

    		boolean isAllowCoDriverWhileInMotion = mConfig.getHosModule().isAllowCoDriverWhileMotion();
    		// A co-driver who may log in while moving leaves the motion state untouched, with no
    		// timer.
    		if (!mIsPrimaryDriver && isAllowCoDriverWhileInMotion) {
    			return;
    		}

    		// Only one timer is ever live; each valid fix cancels the previous timer and starts a
    		// new one.
    		if (mMobileGpsLocationTimer != null) {
    			mMobileGpsLocationTimer.cancel();
    		}
            
            mMobileGpsLocationTimer = new Timer();
            TimerTask locationNotReceivedTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; it only changes state when motion was being
                    // reported, then posts the change so LiveData is set from the view action.
                    if (mIsInMotion) {
                        Logger.get().d(LOG_TAG, "locationNotReceivedTask.run(): mobile GPS wait time has expired - indicating we are not in motion");

        	            mLastGpsSpeed = Float.MIN_VALUE;
        	            mIsInMotion = false;

                        AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>() {
                            @Override
                            public void execute(IBaseContract.View view) {
                                mInMotionState.setValue(mIsInMotion);
                                view.onMotionStateChanged(mIsInMotion);
                            }
                        });
                    }
                }
            };
            // The age limit is in seconds; for example 30 becomes a 30000 ms wait before motion is
            // dropped.
            long timerDelay = MobileGPSRequestManager.getInstance().getMobileGpsAgeLimit() * 1000L;  //in milliseconds
            mMobileGpsLocationTimer.schedule(locationNotReceivedTask, timerDelay);
            
            boolean wasInMotion = mIsInMotion;
            final float gpsSpeed = gpsLocation.getGpsSpeedMph();
            
            // Motion is only decided once a previous speed reading is available
            if(mLastGpsSpeed != Float.MIN_VALUE)
            {
	            // A sort of hysteresis: with a minimum of 5 mph, readings 3 then 7 leave the state
	            // as it was, 7 then 8 mean moving, and 4 then 2 mean stopped. The first fix after
	            // a reset only records its speed.
	            final float minSpeedConsideredInMotion = mSettingModule.getMinGPSSpeedRegardedAsMotion();
	            if(mLastGpsSpeed >= minSpeedConsideredInMotion && gpsSpeed >= minSpeedConsideredInMotion) {
					// speed exceeds min including our most recent update and the previous one too - definitely in motion
					mIsInMotion = true;
				}
				else if(mLastGpsSpeed < minSpeedConsideredInMotion && gpsSpeed < minSpeedConsideredInMotion) {
					// speed under min for both our most recent speed and its' predecessor - definitely not in motion
					mIsInMotion = false;
				}
            }
            
            // Saved even when no decision was made, so the next fix compares against this one.
            mLastGpsSpeed = gpsSpeed;	// Save the speed value so the next guard will work
            
            // The view hears about the change only when the state really flipped.
            if (wasInMotion != mIsInMotion) {
                AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>() {
                    @Override
                    public void execute(IBaseContract.View view) {
                        mInMotionState.setValue(mIsInMotion);
                        view.onMotionStateChanged(mIsInMotion);
                    }
                });
            }
        }
    }

	/**
	 * Provider changes are ignored; a lost provider shows up as the expiry timer firing.
	 */
	@Override     
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}	// do nothing, let the timer do its' job

	/**
	 * postValue is used because disconnect progress may be reported off the main thread.
	 */
	@Override
	public void onDisconnectProgress(String statusMessage) {
		mWarningMessage.postValue(statusMessage);
	}

	/**
	 * Clears the warning text, then may wipe the device registration and restart.
	 */
	@Override
	public void onDisconnectComplete() {
		mWarningMessage.postValue("");
		processClearDeviceRegistration();
	}

	/**
	 * Passes this object as the progress listener so onDisconnectProgress and onDisconnectComplete
	 * come back here.
	 */
	private void disconnectObc() {
		mBackgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				mLoginApplication.disconnectObc(LoginViewModel.this);
			}
		});
	}

	/**
	 * A co-driver's failed login does not disconnect the OBC, because the primary driver's
	 * connection is still in use.
	 */
	private void finishUnsuccessfulLoginAttempt() {
		mLoginApplication.endLoginAttempt();
		if(mIsPrimaryDriver) {
			Logger.get().d(LOG_TAG, "result(): Unsuccessful primary driver login, ending the login attempt and calling disconnectObc()");
			disconnectObc();
		}
		else {
			Logger.get().d(LOG_TAG, "result(): Unsuccessful co-driver login, preserving the primary-driver OBC session");
		}
	}

	/**
	 * Automated login for a mobile-API command: it uses the command session's driver only when
	 * nobody is logged in and a mobile-API login is pending, otherwise it reports result 2.
	 */
	private void doMobileApiLogin() {
 		mBackgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mLoginApplication != null) {
					if(!mLoginApplication.isLogin() && mLoginApplication.isMobileApiLoggingIn()) {
						Driver driver = mLoginApplication.getCommandDriverSession().getDriver();
						final String enteredDriverId = driver.getId();
						final String enteredPassword = driver.getPassword();

						// The view and stored credentials are only updated when both values are
						// non-null; doLogin still runs, and checkInput then rejects null values
						// with a dialog.
						if (enteredDriverId != null && enteredPassword != null) {
							mEnteredDriverId = enteredDriverId;
							mEnteredPassword = enteredPassword;

							addViewAction(new IViewAction<ILoginContract.View>() {
								@Override
								public void execute(ILoginContract.View view) {
									view.initDriverId(enteredDriverId);
								}
							});
						}

						doLogin(enteredDriverId, enteredPassword);
					} else {
						if (mLoginApplication.isMobileApiLoggingIn()) {
							mLoginApplication.setLoginResults(2);
						}
					}
				}
			}
		});
	}

	private void processClearDeviceRegistration()
	{
		// Acts only when the global clear-registration flag is set; the session file is removed
		// before the app restarts through exitApplication(true).
		if(IgnitionGlobals.getClearDeviceRegistrationFlag()) {
			mBackgroundHandler.post(new Runnable() {
				@Override
				public void run() {
					Logger.get().v(LOG_TAG, "processClearDeviceRegistration(): removing device session file");
					DeviceSession.getInstance().removeSessionFile();
					Logger.get().v(LOG_TAG, "processClearDeviceRegistration(): restarting app");
					ApplicationManager.getInstance().exitApplication(true);
				}
			});
		}
	}

	/**
	 * Launches the login process only if checkInput accepts the credentials; a rejection has
	 * already queued its own dialog.
	 */
	private void doLogin(final String enteredDriverId, final String enteredPassword) {
		if (checkInput(enteredDriverId, enteredPassword)) {
			addViewAction(new IViewAction<ILoginContract.View>() {
				@Override
				public void execute(ILoginContract.View view) {
					showLoginProcess(view, mIsPrimaryDriver, enteredDriverId, enteredPassword, false);	// not resuming
				}
			});
		}
	}

	/**
	 * Starts LoginProcessActivity for result under REQUEST_CODE_PROCESS_LOGIN, so its outcome goes
	 * back through result(). The final flag tells it to load the unfinished session.
	 */
	private void showLoginProcess(ILoginContract.View view, boolean isPrimaryDriver, String enteredDriverId, String enteredPassword, boolean loadUnfinishedSession) {
		Intent intent = new Intent(view.getContext(), LoginProcessActivity.class);
		intent.putExtra("ILoginProcessContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
		intent.putExtra("ILoginProcessContract.KEY_ENTERED_DRIVER_ID", enteredDriverId);
		intent.putExtra("ILoginProcessContract.KEY_ENTERED_PASSWORD", enteredPassword);
		intent.putExtra("ILoginProcessContract.KEY_LOAD_UNFINISHED_SESSION", loadUnfinishedSession);

		// The vehicle name and mobile-API flag are added only for mobile-API logins on hotspot
		// devices; otherwise the process screen gets neither extra.
		if (mIsMobileApiLogin && DeviceUtils.deviceRequiresWifiHotspot()) {
			intent.putExtra("IVehicleContract.VEHICLE_NAME_API_COMMAND", mVehicleNameForMobileApiLogin);
			intent.putExtra("ILoginProcessContract.KEY_IS_MOBILE_API_LOGIN", mIsMobileApiLogin);
		}
		view.startActivityForResult(intent, REQUEST_CODE_PROCESS_LOGIN);
	}

	/**
	 * Checks run in order and stop at the first failure, each queuing its own alert: driver ID
	 * length, then password length, then whether a co-driver used the primary driver's ID.
	 */
	private boolean checkInput(String driverId, String pin) {
		// The remember choice is saved before validation, so it is stored even when the input is
		// rejected.
		mLoginApplication.doRemember(mIsPrimaryDriver, mRemember);

		// Driver IDs need at least two characters; for example "7" fails here and "72" passes on.
		if(StringUtils.isEmpty(driverId) || driverId.length() < 2) {
			addViewAction(new IViewAction<ILoginContract.View>() {
				@Override
				public void execute(ILoginContract.View view) {
                    view.startDialogBox(mApplicationContext.getString(R.string.login_title_fail_login), mApplicationContext.getString(R.string.login_toast_null_driver_id), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, null, null);
				}
			});
			return false;
		}
		else if(driverId.equals("")) {
			addViewAction(new IViewAction<ILoginContract.View>() {
				@Override
				public void execute(ILoginContract.View view) {
					SettingsApplication.showDiagnosticsScreen(view.getContext());
				}
			});
			return false;
		}
		else if(StringUtils.isEmpty(pin) || pin.length() < 4) {
			// Passwords need at least four characters; for example "123" fails and "1234" passes.
			addViewAction(new IViewAction<ILoginContract.View>() {
				@Override
				public void execute(ILoginContract.View view) {
                    view.startDialogBox(mApplicationContext.getString(R.string.login_title_fail_login), mApplicationContext.getString(R.string.login_toast_null_driver_password), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, null, null);
				}
			});
			return false;
		}
		else if(!mIsPrimaryDriver && driverId.equalsIgnoreCase(mLoginApplication.getDriverId())) {
			// Compares the ID without regard to case against the logged-in driver, so "ab12" is
			// refused for a co-driver when "AB12" is the primary.
			addViewAction(new IViewAction<ILoginContract.View>() {
				@Override
				public void execute(ILoginContract.View view) {
                    view.startDialogBox(mApplicationContext.getString(R.string.login_title_fail_login), mApplicationContext.getString(R.string.login_toast_multiply_driver_pin), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, null, null);
				}
			});
			return false;
		}
		
		return true;
	}

	/**
	 * With no exit code configured the app exits at once; otherwise ExitActivity must return
	 * RESULT_OK through result() first.
	 */
	public void onExitClicked() {
		if(StringUtils.isEmpty(Config.getInstance().getLoginModule().getExitCode())) {
			mBackgroundHandler.post(new Runnable() {
				@Override
				public void run() {
					exitApplication();
				}
			});
		}
		else {
			addViewAction(new IViewAction<ILoginContract.View>() {
				@Override
				public void execute(ILoginContract.View view) {
					view.startActivityForResult(new Intent(view.getContext(), ExitActivity.class), REQUEST_CODE_EXIT);
				}
			});
		}
	}
}
