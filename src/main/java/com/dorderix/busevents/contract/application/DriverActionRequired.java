/*
 * Callback event asking the driver to take an action, identified by an ID and an action string
 * with a notification priority. It can also carry a dialog title, dialog text and confirm and
 * cancel button labels, and getDataString flattens all seven values into keyed parameters.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.utility.StringUtils;

public class DriverActionRequired implements ICallbackEventData {

  private final static int CURRENT_EVENT_VERSION = 1;

  public static final String EVENT_NAME = "driveractionrequired";
  private static final String KEY_ID = "id";
  private static final String KEY_ACTION = "action";
  private static final String KEY_PRIORITY = "priority";
  private static final String KEY_DIALOG_TITLE = "dialogtitle";
  private static final String KEY_DIALOG_TEXT = "dialogtext";
  private static final String KEY_CONFIRM_BTN_TEXT = "confirmbtntext";
  private static final String KEY_CANCEL_BTN_TEXT = "cancelbtntext";

  private final String mId;
  private final String mAction;
  private final int mNotificationPriority;

  /**
   * The dialog fields are set only by the seven-argument constructor and stay null when the
   * three-argument one is used.
   */
  private String mDialogTitle;
  private String mDialogText;
  private String mConfirmBtnText;
  private String mCancelBtnText;

  public DriverActionRequired(String id, String action, int notificationPriority)
  {
    mId = id;
    mAction = action;
    mNotificationPriority = notificationPriority;
  }

  public DriverActionRequired(String id, String action, int notificationPriority, String dialogTitle, String dialogText, String confirmBtnText, String cancelBtnText)
  {
    // Delegates so that the ID, action and priority are set the same way by both constructors.
    this(id, action, notificationPriority);

    mDialogTitle = dialogTitle;
    mDialogText = dialogText;
    mConfirmBtnText = confirmBtnText;
    mCancelBtnText = cancelBtnText;
  }

  @Override
  public String getEventName() {
      return EVENT_NAME;
  }

  @Override
  public String getDataString() {
    StringBuilder sb = new StringBuilder();
    StringUtils.appendParameter(sb, KEY_ID, mId);
    StringUtils.appendParameter(sb, KEY_ACTION, mAction);
    StringUtils.appendParameter(sb, KEY_DIALOG_TITLE, mDialogTitle);
    StringUtils.appendParameter(sb, KEY_DIALOG_TEXT, mDialogText);
    StringUtils.appendParameter(sb, KEY_CONFIRM_BTN_TEXT, mConfirmBtnText);
    StringUtils.appendParameter(sb, KEY_CANCEL_BTN_TEXT, mCancelBtnText);
    // Priority goes last even though its key is declared third, so the order is id, action, the
    // four dialog fields, then priority; the dialog fields are passed to appendParameter even when
    // null.
    StringUtils.appendParameter(sb, KEY_PRIORITY, mNotificationPriority);
    return sb.toString();
  }

  @Override
  public int getEventVersion() {
      return CURRENT_EVENT_VERSION;
  }
}
