package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.dorderix.messaging.contract.view.IViewWidget;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;

/**
 * Abstract Widget class for Dashboard display and Applications/Summary display.
 */
public abstract class Widget extends LinearLayout implements IViewWidget
{
   /**
    * The ids are boxed and may stay null until set by the owner; nothing here checks them.
    */
   private Integer mWidgetID;
   private Integer mApplicationID;
   protected Context mContext;


   public Widget(final Context context)
   {
      super(context);
      mContext = context;
   }

   public Context getParentContext()
   {
      return mContext;
   }

   public void setWidgetID(final Integer id)
   {
      mWidgetID = id;
   }

   public Integer getWidgetID()
   {
      return mWidgetID;
   }

   public void setApplicationID(final Integer id)
   {
      mApplicationID = id;
   }

   public Integer getApplicationID()
   {
      return mApplicationID;
   }

   @Override public View getView()
   {
      return this;
   }

   @Override
   public void setWidgetOnClickListener(final View.OnClickListener clickListener)
   {
      this.setOnClickListener(clickListener);
   }

   @Override public abstract View.OnClickListener getWidgetClickListener();

   @Override
   public void restoreWidgetOnClickListener()
   {
      // Reinstalls the widget's own listener after setWidgetOnClickListener replaced it with a
      // temporary one.
      this.setOnClickListener(getWidgetClickListener());
   }

   /**
    * This method checks to see if the UI is in inMotion, violation, disconnected or normal mode and
    * displays the matching UI.
    *
    * @see #setUIColorForScreenMode()
    */
   @Override public void setUIColorForScreenMode()
   {
      // The order sets the priority when several modes hold: in motion beats violation, violation
      // beats disconnected, and normal applies only when none hold.
      if (DashboardApplication.isCurrentUiModeInMotion())
      {
         displayInMotionUI();
      }
      else if (DashboardApplication.isCurrentUiModeViolation())
      {
         displayViolationUI();
      }
      else if (DashboardApplication.isCurrentUiInDisconnected())
      {
         displayInDisconnectedUI();
      }
      else
      {
         displayNormalUI();
      }
   }

   /**
    * This method sets the UI for InDisconnected Mode.
    *
    * @see #displayInDisconnectedUI()
    */
   @Override public void displayInDisconnectedUI()
   {
      // Subclasses should override to provide custom disconnected UI.
   }

   /**
    * This method sets the UI for InMotion Mode.
    *
    * @see #displayInMotionUI()
    */
   @Override public abstract void displayInMotionUI();

   /**
    * This method sets the UI for Normal(default) Mode.
    *
    * @see #displayNormalUI()
    */
   @Override public abstract void displayNormalUI();

   /**
    * This method sets the UI for Violation Mode.
    *
    * @see #displayViolationUI()
    */
   @Override public abstract void displayViolationUI();

   /**
    * Paints the Widget.
    *
    * @see #paint()
    */
   @Override public abstract void paint();

   @Override public abstract void repaint();

}
