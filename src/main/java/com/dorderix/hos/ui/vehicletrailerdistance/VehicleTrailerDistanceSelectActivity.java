/*
 * Screen where the driver picks vehicles from the fleet, types trailer IDs, and enters a distance
 * and comment. Each input is forwarded to a VehicleTrailerDistanceSelectPresenter, and the
 * activity draws whatever that presenter pushes back. onCreate reads the intent extras, wires
 * every widget, and builds the PresenterManager last, and create() passes the extras read earlier
 * to the presenter. All listeners share the mNotifyPresenter flag, which setters clear while they
 * change widgets so their own edits are not reported back as user input. The screen ends through
 * finishDisplay with a result intent, or by starting a fresh copy of itself for the remaining
 * entries.
 */
package com.dorderix.hos.ui.vehicletrailerdistance;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorderix.container.Container;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.contract.vehicleselect.VehicleTrailerDistance;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.vehicletrailerdistance.presenter.VehicleTrailerDistanceSelectPresenter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.IVehicleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VehicleTrailerDistanceSelectActivity extends BaseHOSTitleBarActivity
    implements IVehicleTrailerDistanceSelectContract.View, IPresenterFactory<IVehicleTrailerDistanceSelectContract.Presenter> {

  /**
   * Extra holding the VehicleTrailerDistance entries still to handle, which create() passes to the
   * presenter.
   */
  public static final String KEY_VEHICLE_TRAILER_DISTANCES = "KEY_VEHICLE_TRAILER_DISTANCES";

  /**
   * Read with a default of true when the intent lacks it.
   */
  public static final String KEY_IS_PRIMARY_DRIVER = "KEY_IS_PRIMARY_DRIVER";

  private boolean mIsPrimaryDriver;

  /**
   * Stays null when the intent has no extras, and is passed to the presenter as is.
   */
  private List<VehicleTrailerDistance> mVehicleTrailerDistances;

  private TextView mDriverInfoTextView;

  private TextView mDateTextView;

  private Button mSaveSkipButton;

  private IVehicleTrailerDistanceSelectContract.Presenter mPresenter;

  private EditText mDistanceEditText;
  private EditText mDistanceCommentEditText;
  private Spinner mVehicleSelectSpinner;
  private Button mVehicleAddButton;
  private TextView mVehicleList;
  private EditText mTrailerEditText;
  private Button mTrailerAddButton;
  private TextView mTrailerList;
  private TextView mVehicleErrorTextView;

  /**
   * Gate checked by every listener. It is false until onCreate has wired all widgets, and briefly
   * false inside each setter, so text set by the presenter does not loop back as a distanceChanged
   * or distanceCommentChanged call.
   */
  private boolean mNotifyPresenter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vehicle_trailer_distance_select_activity);

    initTitleBar(false, getString(R.string.vehicle_trailer_distance_title), null);
    setNeedOptionMenu(false, null);

    // Locate UI components.
    final Intent intent = getIntent();
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // The cast is unchecked, so an extra of the wrong type only fails later, where the list is
      // used.
      mVehicleTrailerDistances = Objects.uncheckedCast(extras.getSerializable(KEY_VEHICLE_TRAILER_DISTANCES));
    }
    mIsPrimaryDriver = intent.getBooleanExtra(KEY_IS_PRIMARY_DRIVER, true);
    mDateTextView = findViewById(R.id.current_date_text_view);
    mDriverInfoTextView = findViewById(R.id.driver_info_text_view);
    findViewById(R.id.hos_rule_text_view).setVisibility(View.GONE);  // No rule here

    // Setup vehicle selection
    mVehicleSelectSpinner = findViewById(R.id.vehicle_select_spinner);
    mVehicleErrorTextView = findViewById(R.id.vehicle_error_textview);

    // One spinner item for each vehicle in the fleet; ArrayAdapter labels each item with
    // VehicleInfoDisplay.toString(), which is the vehicle name.
    final List<VehicleInfoDisplay> displays = new ArrayList<>();
    for (IVehicleInfo vehicleInfo : Fleet.getInstance().getAllVehicleInfoList()) {
      displays.add(new VehicleInfoDisplay(vehicleInfo.getSerialNumber(), vehicleInfo.getName()));
    }
    final ArrayAdapter<VehicleInfoDisplay> arrayAdapter = new ArrayAdapter<>(VehicleTrailerDistanceSelectActivity.this, R.layout.simple_spinner_item, displays);
    arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    mVehicleSelectSpinner.setAdapter(arrayAdapter);
    mVehicleAddButton = findViewById(R.id.vehicle_add_button);
    mVehicleAddButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mNotifyPresenter) {
          final VehicleInfoDisplay display = (VehicleInfoDisplay)mVehicleSelectSpinner.getSelectedItem();
          // With an empty fleet the spinner has no selection, and nothing is sent.
          if (display != null) {
            mPresenter.addVehicle(display.mSerialNumber, display.mDisplayText);
          }
        }
      }
    });
    mVehicleList = findViewById(R.id.vehicle_list);

    // Setup trailer selection
    mTrailerEditText = findViewById(R.id.trailer_edit_text);
    mTrailerAddButton = findViewById(R.id.trailer_add_button);
    mTrailerAddButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mNotifyPresenter) {
          // The trailer text is sent exactly as typed, even when empty, and this field is not
          // cleared here.
          mPresenter.addTrailer(mTrailerEditText.getText().toString());
        }
      }
    });
    mTrailerList = findViewById(R.id.trailer_list);

    // Setup distance
    mDistanceEditText = findViewById(R.id.distance_edit_text);
    mDistanceEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Also checks mPresenter, which is null until setPresenter runs.
        if (mNotifyPresenter && (mPresenter != null)) {
          mPresenter.distanceChanged(editable.toString());
        }
      }
    });
    mDistanceCommentEditText = findViewById(R.id.distance_comment_edit_text);
    mDistanceCommentEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (mNotifyPresenter && (mPresenter != null)) {
          mPresenter.distanceCommentChanged(editable.toString());
        }
      }
    });
    final ImageButton commentClearButton = findViewById(R.id.distance_comment_clear_button);
    commentClearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing goes through the text watcher above, so the presenter receives
        // distanceCommentChanged with an empty string.
        mDistanceCommentEditText.setText("");
      }
    });

    // Setup save and cancel buttons
    mSaveSkipButton = findViewById(R.id.log_editor_save_skip_button);
    mSaveSkipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mNotifyPresenter) {
          // The keyboard is dismissed before control passes to the presenter, because the call may
          // close this screen.
          dismissSoftwareKeyboard();
          mPresenter.skipOrValidateAndSave();
        }
      }
    });
    Button cancelButton = findViewById(R.id.log_editor_cancel_button);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mNotifyPresenter) {
          dismissSoftwareKeyboard();
          mPresenter.cancel();
        }
      }
    });

    // Set only after every listener is attached, so no callback reaches the presenter during
    // setup.
    mNotifyPresenter = true;

    // Built after the extras are stored, because create() reads mIsPrimaryDriver and
    // mVehicleTrailerDistances.
    mPresenterManager = new PresenterManager<>(this, this, this);
  }

  @Override
  public void onBackPressed() {
    // Back is ignored; the cancel button closes this screen.
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // No menu items.
    return false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results of screens and dialogs launched from here reach the presenter through this call.
    mPresenter.result(requestCode, resultCode, data);
  }

  @Override
  public void finishDisplay(int resultCode, Long newVehicleSerialNumber, String newVehicleId) {
    final Intent intent = new Intent();
    // Each extra is added only when it is non-null, so a caller can receive an intent with
    // neither.
    if (newVehicleSerialNumber != null) {
      intent.putExtra("LogEditorPresenter.KEY_SERIAL_NUMBER", newVehicleSerialNumber);
    }
    if (newVehicleId != null) {
      intent.putExtra("LogEditorPresenter.KEY_VEHICLE_ID", newVehicleId);
    }
    setResult(resultCode, intent);
    finish();
  }

  @Override
  public void setDriverInfo(String driverInfo) {
    mDriverInfoTextView.setText(driverInfo);
  }

  @Override
  public void setDateInfo(String dateInfo) {
    mDateTextView.setText(dateInfo);
  }

  @Override
  public void showNextVehicleTrailerDistanceSelect(boolean isPrimary, List<VehicleTrailerDistance> remainingVehicleTrailerDistances) {
    // Launch a new VehicleTrailerDistanceSelectActivity, then finish this screen immediately.
    final Intent intent = new Intent(this, VehicleTrailerDistanceSelectActivity.class);
    intent.putExtra(KEY_IS_PRIMARY_DRIVER, isPrimary);
    // Copied into an ArrayList of Parcelable for the intent; a null list would throw here.
    intent.putParcelableArrayListExtra(KEY_VEHICLE_TRAILER_DISTANCES, new ArrayList<Parcelable>(remainingVehicleTrailerDistances));
    // FLAG_ACTIVITY_FORWARD_RESULT makes the new activity return its result to whoever started
    // this one, so across a chain of these screens the original caller receives one result.
    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    startActivity(intent);
    finish();
    // Turns off the transition animation, so swapping to the next screen looks like the content
    // changing in place.
    overridePendingTransition(0, 0);
  }

  /**
   * Method for changing the button text to "Save".
   */
  @Override
  public void showSave() {
    mSaveSkipButton.setText(getString(R.string.btn_save));
  }

  /**
   * Method for changing the button text to "Skip".
   */
  @Override
  public void showSkip() {
    mSaveSkipButton.setText(getString(R.string.btn_skip));
  }

  @Override
  public void showDistanceError(String errorMessage) {
    // The flag is cleared so changes made while showing the error are not reported as user edits.
    // A message both shows the error and focuses the field, while a null or empty message only
    // clears the error.
    mNotifyPresenter = false;
    mDistanceEditText.setError(errorMessage);
    if (StringUtils.hasContent(errorMessage)) {
      mDistanceEditText.requestFocus();
    }
    mNotifyPresenter = true;
  }

  @Override
  public void setDistance(String distance) {
    mNotifyPresenter = false;
    mDistanceEditText.setText(distance);
    mNotifyPresenter = true;
  }

  @Override
  public void showDistanceCommentError(String errorMessage) {
    mNotifyPresenter = false;
    mDistanceCommentEditText.setError(errorMessage);
    if (StringUtils.hasContent(errorMessage)) {
      mDistanceCommentEditText.requestFocus();
    }
    mNotifyPresenter = true;
  }

  @Override
  public void setDistanceComment(String comment) {
    mNotifyPresenter = false;
    mDistanceCommentEditText.setText(comment);
    mNotifyPresenter = true;
  }

  @Override
  public void showTrailerError(String errorMessage) {
    mNotifyPresenter = false;
    mTrailerEditText.setError(errorMessage);
    if (StringUtils.hasContent(errorMessage)) {
      mTrailerEditText.requestFocus();
    }
    mNotifyPresenter = true;
  }

  @Override
  public void setTrailers(Set<String> trailers) {
    // Trailers are listed one per line, in the set's iteration order.
    String trailerString = StringUtils.merge(new ArrayList<String>(trailers), "\n");
    mNotifyPresenter = false;
    mTrailerList.setText(trailerString);
    mNotifyPresenter = true;
  }

  @Override
  public void setVehicles(Set<Long> vehicles) {
    List<String> vehicleNames = new ArrayList<>();
    for (Long serialNumber : vehicles) {
      // Each serial number is turned into its tractor name through Fleet, giving one line per
      // vehicle.
      vehicleNames.add(Fleet.getInstance().getTractorName(serialNumber));
    }
    String vehicleString = StringUtils.merge(vehicleNames, "\n");
    mNotifyPresenter = false;
    mVehicleList.setText(vehicleString);
    mNotifyPresenter = true;
  }

  @Override
  public void showVehicleError(String errorMessage) {
    mNotifyPresenter = false;
    mVehicleErrorTextView.setError(errorMessage);
    // With a message, the spinner is tinted red, the list shows the error, and the error text is
    // made visible and focused. Otherwise the tint returns to gray, the list error is cleared, and
    // the error text is hidden.
    if (StringUtils.hasContent(errorMessage)) {
      mVehicleList.setError(errorMessage);
      mVehicleSelectSpinner.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
      mVehicleErrorTextView.setVisibility(View.VISIBLE);
      mVehicleErrorTextView.requestFocus();
    } else {
      mVehicleSelectSpinner.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
      mVehicleList.setError(null);
      mVehicleErrorTextView.setVisibility(View.GONE);
    }
    mNotifyPresenter = true;
  }

  @Override
  public void showVehicleCard(boolean show) {
    // GONE rather than INVISIBLE, so a hidden card takes no layout space; the trailer and distance
    // cards behave the same way.
    findViewById(R.id.vehicle_card).setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override
  public void showTrailerCard(boolean show) {
    findViewById(R.id.trailer_card).setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override
  public void showDistanceCard(boolean show) {
    findViewById(R.id.distance_card).setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override
  public void enableVehicleAdd(boolean enable) {
    mVehicleAddButton.setEnabled(enable);
  }

  @Override
  public void enableTrailerAdd(boolean enable) {
    mTrailerAddButton.setEnabled(enable);
  }

  @Override
  public void showCancelConfirm(int requestCode) {
    // The title and message are fixed strings for this screen, and requestCode is passed through
    // unchanged.
    Container.getInstance().resolve(IHosUi.class).showCancelConfirm(this, getString(R.string.vehicle_trailer_distance_cancel_title),
        getString(R.string.vehicle_trailer_distance_cancel_message), requestCode);
  }

  @Override
  public IVehicleTrailerDistanceSelectContract.Presenter create() {
    // mVehicleTrailerDistances may be null here when the intent carried no extras.
    return new VehicleTrailerDistanceSelectPresenter(this, mIsPrimaryDriver, mVehicleTrailerDistances);
  }

  @Override
  public void setPresenter(IBasePresenter iBasePresenter) {
    // The cast is unchecked; any later text-watcher callback that sees mPresenter set will reach
    // this presenter.
    mPresenter = (IVehicleTrailerDistanceSelectContract.Presenter)Objects.uncheckedCast(iBasePresenter);
  }

  /**
   * Spinner item that pairs a vehicle serial number with its name. toString returns the name as
   * the visible label, and the add button's click handler sends both fields to addVehicle.
   */
  private static class VehicleInfoDisplay {
    private final long mSerialNumber;
    private final String mDisplayText;

    VehicleInfoDisplay(long serialNumber, String displayText) {
      mSerialNumber = serialNumber;
      mDisplayText = displayText;
    }

    @Override
    public String toString() {
      return mDisplayText;
    }
  }
}
