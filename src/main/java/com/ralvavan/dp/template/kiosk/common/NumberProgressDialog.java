/*
 * AlertDialog that shows a progress bar with a count line such as "3/40" and a bold percentage.
 * Setters called before onCreate store their values in pending fields; onCreate inflates the
 * layout, replays those values into the bar, and later calls go straight to the bar. Each change
 * that affects the numbers goes through scheduleUpdate, which queues one message to a handler that
 * redraws both text views from the bar's current progress and max.
 */
package com.ralvavan.dp.template.kiosk.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

import tr.bimeks.bihaber.R;

public class NumberProgressDialog extends AlertDialog
{
	private ProgressBar progressBar;

	private TextView numberView;

	private TextView percentView;

	/**
	 * Applied with String.format to progress and max; null blanks the count text.
	 */
	private String numberFormatPattern;

	/**
	 * Whole percentages only; null blanks the percent text.
	 */
	private NumberFormat percentFormat;

	private Handler updateHandler;

	private Drawable pendingProgressDrawable;

	private Drawable pendingIndeterminateDrawable;

	/**
	 * Increments made before onCreate add up: two calls of 5 replay as one increment of 10.
	 */
	private int pendingIncrement;

	private int pendingSecondaryIncrement;

	private boolean pendingIndeterminate;

	private CharSequence pendingMessage;

	/*
	 * Creates a new progress dialog with a decimal number format progress
	 * display and a percent format display.
	 */
	public NumberProgressDialog(Context context)
	{
		super(context);
		setupFormats();
	}

	private void setupFormats()
	{

		// The digits are field widths, not argument positions, so progress 3 of max 40 prints
		// "3/40".
		numberFormatPattern = "%1d/%2d";

		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(0);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Created first so that the replayed setters below can queue a refresh; the no-argument
		// Handler binds to the looper of the thread running onCreate.
		updateHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				// Update the number
				int progress = progressBar.getProgress();
				int max = progressBar.getMax();

				if (numberFormatPattern != null)
				{
					String format = numberFormatPattern;
					numberView.setText(String.format(format, progress, max));
				}
				else
				{
					numberView.setText("");
				}

				// Update the percentage
				if (percentFormat != null)
				{
					// Example: progress 3 of max 8 gives 0.375, shown as "38%". With max 0 the
					// double division yields NaN or Infinity rather than throwing.
					double percent = (double) progress / (double) max;
					SpannableString tmp = new SpannableString(percentFormat.format(percent));
					tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					percentView.setText(tmp);
				}
				else
				{
					percentView.setText("");
				}
			}
		};

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.afdptek_progress_dialog, null);
		progressBar = (ProgressBar) view.findViewById(R.id.afdptek_dialog_progress);
		numberView = (TextView) view.findViewById(R.id.afdptek_dialog_progress_number);
		percentView = (TextView) view.findViewById(R.id.afdptek_dialog_progress_percent);
		setView(view);
		// Max is replayed before progress because the bar clamps progress to its current max: with
		// a pending max of 200 and progress of 150, setting progress first against the default max
		// would lose the 150. Only positive numbers and non-null objects are replayed, so a
		// pending zero or negative value is not applied.
		if (pendingMax > 0)
		{
			setMax(pendingMax);
		}
		if (pendingProgress > 0)
		{
			setProgress(pendingProgress);
		}
		if (pendingSecondaryProgress > 0)
		{
			setSecondaryProgress(pendingSecondaryProgress);
		}
		if (pendingIncrement > 0)
		{
			incrementProgressBy(pendingIncrement);
		}
		if (pendingSecondaryIncrement > 0)
		{
			incrementSecondaryProgressBy(pendingSecondaryIncrement);
		}
		if (pendingProgressDrawable != null)
		{
			setProgressDrawable(pendingProgressDrawable);
		}
		if (pendingIndeterminateDrawable != null)
		{
			setIndeterminateDrawable(pendingIndeterminateDrawable);
		}
		if (pendingMessage != null)
		{
			setMessage(pendingMessage);
		}
		// Indeterminate mode is always replayed, so a dialog never set indeterminate ends up
		// determinate.
		setIndeterminate(pendingIndeterminate);
		scheduleUpdate();
		// super.onCreate runs last, after setView has supplied the inflated layout.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Tracks whether the dialog is between onStart and onStop.
		isShown = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		isShown = false;
	}

	public void setProgress(int value)
	{
		// Like the other setters, this one gates on progressBar. Values set before onCreate go to
		// pendingProgress, which only onCreate replays.
		if (progressBar != null)
		{
			progressBar.setProgress(value);
			scheduleUpdate();
		}
		else
		{
			pendingProgress = value;
		}
	}

	public void setSecondaryProgress(int secondaryProgress)
	{
		if (progressBar != null)
		{
			progressBar.setSecondaryProgress(secondaryProgress);
			scheduleUpdate();
		}
		else
		{
			pendingSecondaryProgress = secondaryProgress;
		}
	}

	public void setMax(int max)
	{
		if (progressBar != null)
		{
			progressBar.setMax(max);
			scheduleUpdate();
		}
		else
		{
			pendingMax = max;
		}
	}

	public void incrementProgressBy(int diff)
	{
		if (progressBar != null)
		{
			progressBar.incrementProgressBy(diff);
			scheduleUpdate();
		}
		else
		{
			pendingIncrement += diff;
		}
	}

	public void incrementSecondaryProgressBy(int diff)
	{
		if (progressBar != null)
		{
			progressBar.incrementSecondaryProgressBy(diff);
			scheduleUpdate();
		}
		else
		{
			pendingSecondaryIncrement += diff;
		}
	}

	public void setProgressDrawable(Drawable d)
	{
		if (progressBar != null)
		{
			progressBar.setProgressDrawable(d);
		}
		else
		{
			pendingProgressDrawable = d;
		}
	}

	public void setIndeterminateDrawable(Drawable d)
	{
		if (progressBar != null)
		{
			progressBar.setIndeterminateDrawable(d);
		}
		else
		{
			pendingIndeterminateDrawable = d;
		}
	}

	public void setIndeterminate(boolean indeterminate)
	{
		if (progressBar != null)
		{
			progressBar.setIndeterminate(indeterminate);
		}
		else
		{
			pendingIndeterminate = indeterminate;
		}
	}

	@Override
	public void setMessage(CharSequence message)
	{
		if (progressBar != null)
		{
			super.setMessage(message);
		}
		else
		{
			pendingMessage = message;
		}
	}

	/*
	 * Sets a new number format string that will be used in format String.format
	 * with the two parameters progress and max.
	 * @param format
	 */
	public void setNumberFormatPattern(String format)
	{
		// Takes effect on the next refresh; before onCreate no handler exists, so the new pattern
		// first shows when onCreate schedules its update.
		numberFormatPattern = format;
		scheduleUpdate();
	}

	private int pendingProgress;

	private int pendingMax;
	private int pendingSecondaryProgress;
	private boolean isShown;

	private void scheduleUpdate()
	{
		// Coalesces refreshes: while a message 0 is queued, further calls add nothing, and the one
		// redraw reads the bar's latest values.
		if (updateHandler != null && !updateHandler.hasMessages(0))
		{
			updateHandler.sendEmptyMessage(0);
		}
	}

	public void setViewsVisibility(int visibility)
	{
		// Needs onCreate to have run, since the three views are null before it.
		progressBar.setVisibility(visibility);
		numberView.setVisibility(visibility);
		percentView.setVisibility(visibility);
	}
}
