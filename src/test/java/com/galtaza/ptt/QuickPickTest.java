/*
 * Tests the quick pick list that main opens from its search menu item. The test finds what the
 * pick returns, and main then starts the activity with that id, that dragging a row reorders the
 * list and keeps the new order for later starts, and that in the free version a pick leads into
 * upgrade dialogs instead. The open method stores main and its request intent in fields, so a test
 * can hand the pick's result back to main through receiveResult.
 */
package com.galtaza.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QuickPickTest {

	/**
	 * Both are set by open and are null until it runs.
	 */
	private MainActivity main;
	private Intent request;

	@Before
	public void setUp() {
		TestSupport.resetSingleton();
	}

	private QuickPickActivity open() {
		main = TestSupport.startMain().get();
		shadowOf(main).clickMenuItem(R.id.action_search);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The request code that main is expected to use when it starts the pick for a result.
		assertEquals(230633, started.requestCode);
		request = started.intent;
		return Robolectric.buildActivity(QuickPickActivity.class, request).setup().get();
	}

	/**
	 * Each adapter item's string form, in list order, separated by single spaces.
	 */
	private static String names(QuickPickActivity qp) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < qp.getListAdapter().getCount(); i++) {
			sb.append(qp.getListAdapter().getItem(i)).append(' ');
		}
		return sb.toString().trim();
	}

	private static void pick(QuickPickActivity qp, int position) {
		// A null view is enough because the list's item-click listener is given the position.
		qp.getListView().performItemClick(null, position, 0);
		TestSupport.idle();
	}

	/**
	 * Sends one touch event at the row's vertical centre, two pixels in from the list's right
	 * edge. The row is looked up among the list's laid-out children, so position must be a visible
	 * row.
	 */
	private static void touch(ListView list, int action, int position) {
		View row = list.getChildAt(position);
		MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
				list.getWidth() - 2, row.getTop() + row.getHeight() / 2, 0);
		list.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void pickedActivityIsStartedOnTheMainScreen() {
		MainScreenTest.activity("Alpha", null, null);
		TTActivity beta = MainScreenTest.activity("Beta", null, null);
		QuickPickActivity qp = open();
		assertEquals("Alpha Beta", names(qp));
		pick(qp, 1);
		assertTrue(qp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(qp).getResultCode());
		Intent data = shadowOf(qp).getResultIntent();
		assertEquals(beta.getId().longValue(), data.getLongExtra("activityId", -1));

		shadowOf(main).receiveResult(request, Activity.RESULT_OK, data);
		TestSupport.idle();
		assertTrue(Helpers.isActivityStarted(RuntimeEnvironment.getApplication(), beta.getId()));
	}

	@Test
	public void draggingARowSavesTheDisplayOrder() {
		MainScreenTest.activity("Alpha", null, null);
		MainScreenTest.activity("Beta", null, null);
		MainScreenTest.activity("Gamma", null, null);
		QuickPickActivity qp = open();
		ListView list = qp.getListView();
		assertTrue(list instanceof TouchInterceptor);
		// Dragging the first row down to the third position moves Alpha below Beta and Gamma.
		touch(list, MotionEvent.ACTION_DOWN, 0);
		touch(list, MotionEvent.ACTION_MOVE, 2);
		touch(list, MotionEvent.ACTION_UP, 2);
		assertEquals("Beta Gamma Alpha", names(qp));

		// A second pick started without main's intent reads the order saved by the drag.
		qp = Robolectric.buildActivity(QuickPickActivity.class).setup().get();
		assertEquals("the order is saved", "Beta Gamma Alpha", names(qp));
		shadowOf(qp).clickMenuItem(R.id.action_cancel);
		assertTrue(qp.isFinishing());
	}

	@Test
	public void freeVersionLimitsThePick() {
		// Five activities in the free version; the first pick then opens a dialog instead of
		// returning a result.
		for (String name : new String[] { "A", "B", "C", "D", "E" }) {
			MainScreenTest.activity(name, null, null);
		}
		QuickPickActivity qp = open();
		pick(qp, 0);
		// Declining shows a cancelled-purchase message and keeps the list open; confirming that
		// message finishes it as cancelled.
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(qp.getString(R.string.get_unlimited_dialog_cancelled_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(qp.isFinishing());
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(qp.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(qp).getResultCode());

		qp = Robolectric.buildActivity(QuickPickActivity.class).setup().get();
		pick(qp, 0);
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue("the purchase ends unpaid", qp.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(qp).getResultCode());

		// With the full-version flag set, the same pick returns RESULT_OK at once; the Singleton
		// reset keeps this flag out of other tests.
		Singleton.getInstance().setFullVersion(true);
		qp = Robolectric.buildActivity(QuickPickActivity.class).setup().get();
		pick(qp, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(qp).getResultCode());
	}
}
