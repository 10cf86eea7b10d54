/*
 * Static helpers that hide or show the soft keyboard through InputMethodManager. Hiding needs a
 * window token, taken from the focused view, an EditText or any attached view. Showing needs the
 * EditText that should take input and can run at once or after a delay on the main thread.
 */
package com.valmevan.lestorage.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.valmevan.lestorage.MyApplication;

public class InputMethodUtils {
	
	public static void hideKeyboard(Activity activity) {
		// getCurrentFocus() returns null when nothing has focus; the window's decor view is used then.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focused = activity.getCurrentFocus();
		if (focused == null) {
			focused = activity.getWindow().getDecorView();
		}
		// HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED on screen.
		imm.hideSoftInputFromWindow(focused.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) MyApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the application context, so any attached view works. Hiding is skipped when
		// isActive reports no active input connection.
		boolean isOpen = imm.isActive();
		if(isOpen) {
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

	public static void showKeyboard(Context context, EditText editText){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null EditText is ignored. showSoftInput takes effect only when the view can take
		// focus.
		if (editText != null) {
			imm.showSoftInput(editText,0);
		}
	}

	public static void showKeyboard(Context context, EditText editText, int delayMillis){
		if (editText != null) {
			// Posted to the main looper, so it can be called from any thread. The delay lets the
			// EditText gain focus and attach before showSoftInput runs. A null EditText posts
			// nothing.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText,0);
				}
			},delayMillis);
		}
	}
}
