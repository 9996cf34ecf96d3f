package com.galtaza.ptt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start: runs the app in Robolectric as Android starts it (the launcher activity of
 * the manifest), prints the EULA, presses its accept button and prints the main screen.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("Starting " + launch.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("=== Dialog: " + shadowOf(eula).getTitle() + " ===");
		System.out.println(shadowOf(eula).getMessage());
		System.out.println("[" + eula.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
				+ eula.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
		System.out.println("Pressing " + eula.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		TestSupport.click(eula, DialogInterface.BUTTON_POSITIVE);

		System.out.println("=== Main screen ===");
		System.out.println(TestSupport.screenText(activity));
	}
}
