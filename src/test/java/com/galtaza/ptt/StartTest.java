/*
 * Checks the EULA gate on the main screen. Accepting closes the dialog and leaves main open on its
 * welcome page, and a later start shows no EULA. Declining shows a warning whose positive button
 * finishes main, and the next start asks again.
 */
package com.galtaza.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestSupport.resetSingleton();
	}

	@Test
	public void eulaUntilAcceptedThenMainScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.eula), shadowOf(eula).getMessage().toString());

		TestSupport.click(eula, DialogInterface.BUTTON_POSITIVE);
		assertFalse(eula.isShowing());
		// With no activities saved, main shows the web view welcome page.
		assertNotNull("welcome page while there are no activities", main.findViewById(R.id.webView1));
		assertFalse(main.isFinishing());

		// Clearing the latest dialog means a null afterwards proves the second start showed none
		// at all.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull("accepted once, the EULA no longer shows", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void decliningTheEulaWarnsAndCloses() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.eula_cancel_warning_title), shadowOf(warning).getTitle().toString());
		TestSupport.click(warning, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull("declined, the EULA shows again", ShadowAlertDialog.getLatestAlertDialog());
	}
}
