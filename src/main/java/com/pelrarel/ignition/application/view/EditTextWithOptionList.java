/*
 * Makes an edit field that either takes typed text or opens a dialog for picking from a list of
 * strings, depending on its input mode and option list. Setting the mode or the list re-checks
 * whether taps should open a dialog. When a tap does, the click listener opens a single-choice
 * dialog or a dialog with a typing box above a tappable list, and both write the chosen string
 * back into this field. When the container app is installed, dialogs are pinned to the top of the
 * window, using a height and offset that calculateDialogBoxSizeWhenContainerAppIsPresent must have
 * stored beforehand.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

public class EditTextWithOptionList extends AppCompatEditText
{
   public enum InputMode
   {
      Manual,
      Selection,
      ManualOrSelection
   }

   /**
    * Vertical offset in pixels for dialogs in the container-app layout; it stays 0 until
    * calculateDialogBoxSizeWhenContainerAppIsPresent or the setter runs.
    */
   private int mDialogSelectionTopMargin;
   /**
    * Available height in pixels for dialogs in the container-app layout; a dialog takes 80 percent
    * of it, rounded up.
    */
   private int mDialogSelectionBoxSize;

   private List<String> mOptionList;
   private EditTextWithOptionList.InputMode mInputMode = EditTextWithOptionList.InputMode.Manual;

   /**
    * One listener instance is shared by every attach, and it picks the dialog from the mode read
    * at click time.
    */
   private OnClickListener mClickListener = new OnClickListener()
   {
      public void onClick(View v)
      {
         switch (getInputMode())
         {
            case Manual:
               break;
            case Selection:
               showSelectionDialog();
               break;
            case ManualOrSelection:
               showManualOrSelectionDialog();
               break;
         }
      }
   };

   public EditTextWithOptionList(Context context)
   {
      this(context, null);
   }

   public EditTextWithOptionList(Context context, AttributeSet attrs)
   {
      // Passes the edit-text style attribute so this view gets the default edit-text styling.
      this(context, attrs, R.attr.editTextStyle);
   }

   public EditTextWithOptionList(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   public EditTextWithOptionList.InputMode getInputMode()
   {
      return this.mInputMode;
   }

   public void setInputMode(EditTextWithOptionList.InputMode inputMode)
   {
      this.mInputMode = inputMode;
      setupInputMode();
   }

   public List<String> getOptionList()
   {
      return this.mOptionList;
   }

   public void setOptionList(List<String> optionList)
   {
      this.mOptionList = optionList;
      setupInputMode();
   }

   /**
    * A tap opens a dialog only when the mode is not Manual and the list has at least one entry. In
    * that case the field is made non-focusable, so a tap reaches the listener instead of starting
    * keyboard entry. Otherwise the listener is removed and the field stays focusable. Both setters
    * call this, so they may be called in either order.
    */
   private void setupInputMode()
   {
      boolean disabled = (this.mInputMode == InputMode.Manual)
         || (this.mOptionList == null)
         || (this.mOptionList.size() == 0);
      setFocusable(disabled);
      setOnClickListener(disabled ? null : this.mClickListener);
   }

   private void showManualOrSelectionDialog()
   {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      View lView = inflater.inflate(R.layout.edit_text_option_list, null);
      final AppCompatEditText manualEditText = (AppCompatEditText)lView.findViewById(R.id.edit_text_manual_edit_text);
      manualEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

      final ListView optionListView = (ListView) lView.findViewById(R.id.edit_text_option_list_view);
      // The adapter is backed by the same list, so the position from an item click indexes
      // getOptionList directly.
      ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), R.layout.edit_text_option_list_item_view, getOptionList());
      optionListView.setAdapter(adapter);

      // The typing box starts with the current value, so pressing OK without editing keeps it.
      manualEditText.setText(getText());

      final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.Dorderix_Alert_Dialog)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialogInterface, int i)
            {
               setText(manualEditText.getText());
               dismissDialogAndHideKeyboard(dialogInterface, manualEditText);
            }
         })
         .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialogInterface, int i)
            {
               dismissDialogAndHideKeyboard(dialogInterface, manualEditText);
            }
         })
         .setView(lView)
         .show();

      //if schneider container app present, need to update layout based on the remaining screen real estate
      if (IgnitionGlobals.isSchneiderContainerAppInstalled())
      {
         configureDialogSelectionBoxWhenContainerAppIsPresent(alertDialog);
      }
      else
      {
         alertDialog.getWindow().setSoftInputMode(16);
      }

      // The item listener is attached after show() because it needs the built dialog in order to
      // dismiss it.
      optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
         {
            setText(getOptionList().get(position));
            dismissDialogAndHideKeyboard(alertDialog, manualEditText);
         }
      });
   }

   private void showSelectionDialog()
   {
      // indexOf returns -1 when the current text is not an option, which leaves no item
      // pre-checked; if the list has duplicate entries, the first match is checked.
      int checked = getOptionList().indexOf(getText().toString());
      String[] optionArray = getOptionList().toArray(new String[0]);

      final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.Dorderix_Alert_Dialog)
         .setSingleChoiceItems(optionArray, checked, new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialogInterface, int i)
            {
               // Picking an item commits the value and closes the dialog at once; this dialog has
               // no OK or Cancel buttons.
               setText(getOptionList().get(i));
               dialogInterface.dismiss();
            }
         })
         .show();

      //if schneider container app present, need to update layout based on the remaining screen real estate
      if (IgnitionGlobals.isSchneiderContainerAppInstalled())
      {
         configureDialogSelectionBoxWhenContainerAppIsPresent(alertDialog);
      }
      else
      {
         alertDialog.getWindow().setSoftInputMode(16);
      }
   }

   /**
    * Example: a box size of 900 gives a height of ceil(720.0) = 720, placed the stored top margin
    * below the top. ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
    */
   private void configureDialogSelectionBoxWhenContainerAppIsPresent(AlertDialog dialog)
   {
      WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
      lp.height = (int) Math.ceil(mDialogSelectionBoxSize * .8);
      lp.gravity = Gravity.TOP;
      lp.y = mDialogSelectionTopMargin;

      dialog.getWindow().setAttributes(lp);
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
   }

   /**
    * Subtracts BaseActivity's top padding from the full display height. For example, a 1000 px
    * display with 100 px padding gives a box size of 900 and a margin of 100, so dialogs end up
    * 720 px tall and 100 px down. It must run before a dialog opens for the values to apply.
    */
   public void calculateDialogBoxSizeWhenContainerAppIsPresent(Display display)
   {
      Point size = new Point();
      display.getSize(size);
      int displaySizeHeight = size.y;
      displaySizeHeight -= BaseActivity.getPaddingTop();
      setDialogSelectionBoxSize(displaySizeHeight);
      //use the same margin as the padding top that we have on BaseActivity
      setDialogSelectionTopMargin(BaseActivity.getPaddingTop());

   }

   //The goal with this method is to make sure that the input is being hidden when the dialog gets dismissed
   private void dismissDialogAndHideKeyboard(DialogInterface dialogInterface, View childView)
   {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      // A view that is not attached has no token; hiding is then skipped, but the dialog is still
      // dismissed.
      IBinder windowToken = childView.getWindowToken();
      if(windowToken != null)
      {
         imm.hideSoftInputFromWindow(windowToken, 0);
      }
      dialogInterface.dismiss();
   }

   public int getDialogSelectionTopMargin()
   {
      return mDialogSelectionTopMargin;
   }

   public void setDialogSelectionTopMargin(int mDialogSelectionTopMargin)
   {
      this.mDialogSelectionTopMargin = mDialogSelectionTopMargin;
   }

   public int getDialogSelectionBoxSize()
   {
      return mDialogSelectionBoxSize;
   }

   public void setDialogSelectionBoxSize(int dialogSelectionBoxSize)
   {
      this.mDialogSelectionBoxSize = dialogSelectionBoxSize;
   }
}
