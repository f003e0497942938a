/*
 * Lays out one AppLink view per foreground application in a horizontal LinearLayout, padding the
 * links with weighted empty TextViews that share the leftover space. It keeps the created links in
 * a list. The display methods set a UI mode on every link and then repaint them all, and the
 * click-listener methods swap or restore each link's handler.
 */
package com.pelrarel.ignition.application.dashboard.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.common.contract.application.IApplication;
import com.pelrarel.ignition.application.view.AppLink;

import java.util.ArrayList;
import java.util.List;

public class AppLinkWidget
{
	private LinearLayout mAppLinkLayout;
	private List<AppLink> mAppLinkList;
	/**
	 * Holds only the most recently created link; the full set lives in mAppLinkList.
	 */
	private AppLink mAppLink;

	public AppLinkWidget(Context context, Activity mActivity, LinearLayout applinkLayout, List<IApplication> mainApplicationIdList)
	{
		mAppLinkLayout = applinkLayout;
		// mAppLinkList is still null here, so this call only empties the layout of views left by
		// an earlier widget.
		destoryApplinks();
		mAppLinkList = new ArrayList<AppLink>();

		// size counts every application, foreground or not, so spacer placement follows list
		// positions rather than the number of links shown.
		int size = mainApplicationIdList.size();
		for (int i = 0; i < size; i++)
		{
			IApplication app = mainApplicationIdList.get(i);
			if (app.isForegroundApp())
			{
				mAppLink = new AppLink(context, app);
				//If fewer than 4 applinks, surround each with weighted spacers; otherwise only put spacers between them
				if (size < 4)
				{
					// For three foreground apps A, B and C the row becomes spacer, A, spacer, B,
					// spacer, C, spacer; the leading spacer appears only when the first
					// application is in the foreground.
					if (i == 0)
					{
						TextView empty = new TextView(context);
						empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
						applinkLayout.addView(empty);
					}
					mAppLink.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					applinkLayout.addView(mAppLink);

					TextView empty = new TextView(context);
					empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
					applinkLayout.addView(empty);
				}
				else
				{
					mAppLink.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					mAppLink.setGravity(Gravity.CENTER);
					applinkLayout.addView(mAppLink);

					// For five foreground apps the row is A, spacer, B, spacer, C, spacer, D,
					// spacer, E, with no spacer after the last index.
					if (i < size - 1)
					{
						TextView empty = new TextView(context);
						empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
						applinkLayout.addView(empty);
					}
				}
				mAppLinkList.add(mAppLink);
			}
		}
	}

	/**
	 * destroyDrawingCache releases each link's cached drawing before the layout drops all of its
	 * children.
	 */
	private void destoryApplinks()
	{
		if (mAppLinkList != null)
		{
			for (AppLink appLink : mAppLinkList)
			{
				appLink.destroyDrawingCache();
			}
		}

		if (mAppLinkLayout != null)
		{
			mAppLinkLayout.removeAllViews();
		}
	}

	public void repaint()
	{
		for (AppLink appLink : mAppLinkList)
		{
			appLink.repaint();
		}
	}

	public void displayNormalUI()
	{
		for (AppLink appLink : mAppLinkList)
		{
			appLink.displayNormalUI();
		}
		repaint();
	}

	public void displayViolationUI()
	{
		for (AppLink appLink : mAppLinkList)
		{
			appLink.displayViolationUI();
		}
		repaint();
	}

	public void displayInMotionUI()
	{
		for (AppLink appLink : mAppLinkList)
		{
			appLink.displayInMotionUI();
		}
		repaint();
	}

	public void displayCoDriverUseInMotionUI()
	{
		// In co-driver in-motion mode the links keep their normal look.
		for (AppLink appLink : mAppLinkList)
		{
			appLink.displayNormalUI();
		}
		repaint();
	}

	public void setAppLinkOnClickListener(View.OnClickListener l)
	{
		if (mAppLinkList != null)
		{
			for (AppLink appLink : mAppLinkList)
			{
				appLink.setOnClickListener(l);
			}
		}
	}

	public void restoreAppLinkDefaultOnClickListener()
	{
		if (mAppLinkList != null)
		{
			for (AppLink appLink : mAppLinkList)
			{
				appLink.setDefaultOnClickListener();
			}
		}

	}
}
