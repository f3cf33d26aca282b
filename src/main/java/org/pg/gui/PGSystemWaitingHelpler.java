/*
 * Shows and hides a full-screen translucent busy overlay, a spinner beside a text, over the
 * current activity. Both entry points may be called from any thread and post their work to the UI
 * thread. A single static reference tracks the overlay, and creating one first removes the
 * previous one, so at most one exists.
 */
package org.pg.gui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.pg.publish.PublishActivity;

/**
 * 系统等待界面
 */
public class PGSystemWaitingHelpler
{
	private static View sWaitingView = null;

	public static void InvokeCreateSystemWaitingMessage(final String text)
	{
		final Activity activity = (Activity) PublishActivity.getContext();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				CreateWaitingView(activity, text);
			}
		});
	}

	public static void InvokeRemoveSystemWaitingMessage()
	{
		Activity activity = (Activity) PublishActivity.getContext();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				RemoveWaitingView();
			}
		});
	}

	private static void CreateWaitingView(Activity activity, String text)
	{
		// Removing first keeps a single overlay, even when create is called twice in a row.
		RemoveWaitingView();
		LinearLayout group = new LinearLayout(activity);
		group.setOrientation(LinearLayout.HORIZONTAL);
		group.setGravity(Gravity.CENTER);
		// ARGB 0x80000000 is black with alpha 128 of 255, about half opaque.
		group.setBackgroundColor(0x80000000);
		group.addView(new ProgressBar(activity));

		TextView msgText = new TextView(activity);
		msgText.setTextColor(Color.WHITE);
		msgText.setText(text);
		group.addView(msgText);

		// MATCH_PARENT in both directions makes the overlay cover the content area, added above
		// the views already there.
		activity.addContentView(group, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		sWaitingView = group;
	}

	private static void RemoveWaitingView()
	{
		// The view is detached only if it still has a parent; the reference is cleared either way.
		if (sWaitingView != null && sWaitingView.getParent() != null) {
			((ViewGroup) sWaitingView.getParent()).removeView(sWaitingView);
		}
		sWaitingView = null;
	}
}
