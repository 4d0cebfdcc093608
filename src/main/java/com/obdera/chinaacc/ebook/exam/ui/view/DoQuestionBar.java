/*
 * Adds every button once, in a fixed order, with a weighted spacer after the clock that pushes the
 * rest to the right edge. Variants are switched only by changing visibility. A Runnable on a
 * main-thread Handler adds one second and reposts itself every 1000 ms while running is true.
 * startTimer resets and starts it, pauseTimer and resumeTimer stop and continue it, and detaching
 * from the window pauses it. Taps go to the Callback, which must be set for any button to act.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.app.util.ScreenUtil;

/**
 * Top bar of the exercise screen. Three variants: answering (back, clock/pause, answer card,
 * commit, more), a member question being looked at (back, error record, delete, solution, more)
 * and a question in the recycle bin (back, restore, delete, solution). The clock counts the
 * seconds spent while it runs; the callback hears every button and every tick.
 */
public class DoQuestionBar extends LinearLayout implements View.OnClickListener {

	public interface Callback {
		void onBack();

		/** true: commit at once without asking. */
		void onCommit(boolean isSubmitMode);

		void onDelete();

		void onPause();

		void onShowMenu();

		void onRestore();

		void onShowAnswerSheet();

		void onShowErrors();

		void onTick(long clockTime);

		void onToggleOption();
	}

	private final TextView backButton;
	private final TextView clockButton;
	private final TextView cardButton;
	private final TextView commitButton;
	private final TextView errorsButton;
	private final TextView deleteButton;
	private final TextView restoreButton;
	private final TextView solutionButton;
	private final TextView menuButton;
	private Callback callback;

	/**
	 * The main looper makes every tick run on the UI thread, where it may change the clock text
	 * and call the callback.
	 */
	private final Handler tickHandler = new Handler(Looper.getMainLooper());
	/** Seconds counted so far. */
	private long seconds;
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			// The count rises by one per tick, so after 75 ticks the clock reads 01:15 and onTick
			// gets 75.
			seconds++;
			showClock();
			if (callback != null) {
				callback.onTick(seconds);
			}
			tickHandler.postDelayed(this, 1000);
		}
	};

	public DoQuestionBar(Context context) {
		this(context, null);
	}

	public DoQuestionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		backButton = addButton("返回");
		clockButton = addButton("00:00");
		// Width 0 with weight 1 makes the empty view take all spare width, keeping back and clock
		// on the left and the other buttons on the right.
		LayoutParams space = new LayoutParams(0, 1, 1);
		addView(new View(context), space);
		errorsButton = addButton("出错记录");
		restoreButton = addButton("还原");
		deleteButton = addButton("删除");
		solutionButton = addButton("解析");
		cardButton = addButton("答题卡");
		commitButton = addButton("交卷");
		menuButton = addButton("更多");
		showDoBar();
	}

	private TextView addButton(String text) {
		TextView button = new TextView(getContext());
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		button.setGravity(Gravity.CENTER);
		int padding = ScreenUtil.dip2px(getContext(), 8);
		button.setPadding(padding, 0, padding, 0);
		button.setOnClickListener(this);
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		return button;
	}

	private void show(View... visible) {
		// The back button and the spacer are not in this list, so every variant keeps them.
		View[] all = { clockButton, errorsButton, restoreButton, deleteButton, solutionButton, cardButton,
				commitButton, menuButton };
		for (View v : all) {
			v.setVisibility(View.GONE);
		}
		for (View v : visible) {
			v.setVisibility(View.VISIBLE);
		}
	}

	public void showDoBar() {
		show(clockButton, cardButton, commitButton, menuButton);
	}

	public void showMemberBar() {
		show(errorsButton, deleteButton, solutionButton, menuButton);
	}

	public void showRecycleBar() {
		show(restoreButton, deleteButton, solutionButton);
	}

	/**
	 * true while answering: the clock and commit show; false once submitted: the solution toggle
	 * shows instead.
	 */
	public void setDoQuestionMode(boolean doMode) {
		// Only these three change; the card and more buttons keep whatever the current variant
		// gave them.
		clockButton.setVisibility(doMode ? View.VISIBLE : View.GONE);
		commitButton.setVisibility(doMode ? View.VISIBLE : View.GONE);
		solutionButton.setVisibility(doMode ? View.GONE : View.VISIBLE);
	}

	public void setDoQuestionBarCallback(Callback callback) {
		this.callback = callback;
	}

	public void startTimer() {
		// If the clock is already running, resumeTimer does nothing and the pending tick goes on,
		// so only the count is reset.
		seconds = 0;
		showClock();
		resumeTimer();
	}

	public void pauseTimer() {
		running = false;
		tickHandler.removeCallbacks(tick);
	}

	public void resumeTimer() {
		// The guard keeps a second tick chain from being posted, which would count two seconds per
		// second.
		if (!running) {
			running = true;
			// The first tick comes a full second after resuming, so a part second run before a
			// pause is not counted.
			tickHandler.postDelayed(tick, 1000);
		}
	}

	/** The clock's value in seconds. */
	public long getClockNowTime() {
		// This and getSpendTime return the same counter.
		return seconds;
	}

	/** Seconds spent on the exercise so far. */
	public long getSpendTime() {
		return seconds;
	}

	private void showClock() {
		// %02d sets only a minimum width: 6000 seconds show as 100:00.
		clockButton.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the tick chain, so no ticks run for a view that has left the window.
		pauseTimer();
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View v) {
		if (callback == null) {
			return;
		}
		if (v == backButton) {
			callback.onBack();
		} else if (v == clockButton) {
			// The clock stops before the host is told; the host has to call resumeTimer to go on.
			pauseTimer();
			callback.onPause();
		} else if (v == cardButton) {
			callback.onShowAnswerSheet();
		} else if (v == commitButton) {
			pauseTimer();
			// The bar always passes false here.
			callback.onCommit(false);
		} else if (v == errorsButton) {
			callback.onShowErrors();
		} else if (v == deleteButton) {
			callback.onDelete();
		} else if (v == restoreButton) {
			callback.onRestore();
		} else if (v == solutionButton) {
			callback.onToggleOption();
		} else if (v == menuButton) {
			callback.onShowMenu();
		}
	}
}
