package com.galtaza.ptt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tests: a fresh Singleton, the start through the EULA, dialogs and screen text. */
class TestSupport {

	/** The Singleton outlives a test in Robolectric's class loader: each test starts with a new one. */
	static void resetSingleton() {
		try {
			Field instance = Singleton.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the main screen as a user does on a new install: the EULA shows, and its accept button is pressed. */
	static ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("the EULA shows", eula);
		click(eula, DialogInterface.BUTTON_POSITIVE);
		return controller;
	}

	static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The texts that a screen shows, one a line, in the order of its views. */
	static String screenText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		dump(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void dump(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof WebView) {
			sb.append(android.text.Html.fromHtml(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data)).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
