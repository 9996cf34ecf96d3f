/*
 * Drives the main screen of a time-tracking app: it lists activities as running or stopped rows
 * with start/stop toggles, shows today's day comment, and shows today's unit-based and time-based
 * history with gap rows and work/rest totals. On creation it sets up in-app billing, loads
 * preferences once, and registers with the Singleton as an activity and history listener; every
 * listener callback calls updateView, which rebuilds the whole layout. A Timer started in onResume
 * and cancelled in onPause also calls updateView on the UI thread, at an interval taken from
 * preferences. Starting an activity or adding a manual entry goes through a purchase check that
 * offers the "unlimited" item once five activities exist. Sub-screens are opened with request
 * codes, and onActivityResult applies what they return: durations, start and end times, unit
 * counts, day comments and quick-pick starts.
 */
package com.galtaza.ptt;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.allatori.annotations.Rename;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements both listener interfaces so that the Singleton can notify this screen of activity and
 * history changes. The notifications are registered in onCreate and removed in onDestroy, and
 * every callback rebuilds the view.
 */
public class MainActivity extends Activity implements ActivityListener,
		HistoryListener {
	/**
	 * Keeps this instance from being added to the Singleton's listener lists twice. It is set
	 * after registration in onCreate and cleared in onDestroy.
	 */
	private boolean registeredListeners = false;
	/**
	 * Set to true around each programmatic setChecked(false) on a stopped row's toggle. The
	 * toggle's change listener checks it and skips the start logic, so resetting the button does
	 * not start the activity again.
	 */
	private boolean ignoreSelectionChangeStarted = false;
	/**
	 * Created in onCreate and closed in onDestroy. onDestroy calls close on it without a null
	 * check, so it must be assigned before the activity can be destroyed.
	 */
	private DatabaseManager db;
	/**
	 * Billing helper built in onCreate and also published through the Singleton. Every purchase
	 * flow in this class launches through it, and onActivityResult hands results to it first.
	 */
	private IabHelper mHelper;

	private void doTheAutoRefresh() {
	}

	/**
	 * Default refresh period in milliseconds (60000, one minute), used when the
	 * auto_refresh_interval preference is absent. onResume converts it to a string so that it can
	 * serve as the default of getPref.
	 */
	private int refreshIntervalMillis = 60000;

	/**
	 * Releases resources in a fixed order: billing helper, database, then the listener
	 * registrations. After this the Singleton no longer calls updateView on this destroyed
	 * instance.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		LogS.d("", "onDestroy");
		// Any IllegalArgumentException from dispose is printed and swallowed, so cleanup goes on
		// with the database and the listeners.
		try {
			if (mHelper != null) {
				mHelper.dispose();
			}
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} finally {
			// Runs whether or not dispose threw, so the reference to the billing helper is dropped
			// in every case.
			mHelper = null;
		}

		db.close();

		// Removes this instance from both listener lists and resets the flag, so that a later
		// onCreate on a new instance registers again.
		Singleton singleton = Singleton.getInstance();
		singleton.removeActivityListener(this);
		singleton.removeHistoryListener(this);
		registeredListeners = false;
	}

	/**
	 * Sets up billing, preferences and listeners. The billing setup and the inventory query finish
	 * asynchronously, so the purchase state can still be unknown while the first updateView runs
	 * from onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 // Shows the licence dialog on every creation of this activity, before the rest of the
		 // setup.
		 EulaDialog eula = new EulaDialog(this);
		 eula.show();

		LogS.d("", "onCreate");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);

		// The do-while runs exactly three times, with i taking the values 1, 2 and 3. Each pass
		// appends the matching part, so the key is the three parts joined in that order.
		int i = 0;
		String base64EncodedPublicKey = "";
		do {
			i++;
			switch (i) {
			case 1:
				base64EncodedPublicKey += "YOUR_BASE64_PUBLIC_KEY_PART_1";
				break;
			case 2:
				base64EncodedPublicKey += "YOUR_BASE64_PUBLIC_KEY_PART_2";
				break;
			case 3:
				base64EncodedPublicKey += "YOUR_BASE64_PUBLIC_KEY_PART_3";
				break;
			}
		} while (i < 3);
		// The helper receives the assembled key. It is shared through the Singleton so that other
		// screens reach this same instance.
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		Singleton.getInstance().setMHelper(mHelper);

		// Setup completes asynchronously. The inventory is queried only when setup succeeds; on
		// failure nothing is recorded, and isIabChecked keeps whatever value the Singleton already
		// held.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result,
								Inventory inventory) {
							// A failed query leaves both purchase flags untouched. Every purchase
							// check in this class applies the five-activity limit only when
							// isIabChecked() returns true, so a failed query means no limit is
							// applied.
							if (!result.isFailure()) {
								// Full version is granted when the inventory holds a purchase of
								// the "unlimited" item. In both branches the state is marked as
								// checked, so the limit logic becomes active either way.
								boolean mIsPremium = inventory
										.hasPurchase("unlimited");
								if (mIsPremium) {
									Singleton.getInstance().setIabChecked(true);
									Singleton.getInstance().setFullVersion(true);
								} else {
									Singleton.getInstance().setIabChecked(true);
									Singleton.getInstance().setFullVersion(
											false);
								}
							}
						}
					};
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});

		// Preferences are loaded once per process, guarded by the Singleton's loadedPrefs flag.
		// The stored current_group, defaulting to "1", is parsed as a Long and becomes the current
		// activity group; a non-numeric value would make Long.valueOf throw NumberFormatException.
		Singleton singleton = Singleton.getInstance();
		if( !Singleton.getInstance().loadedPrefs ) {
			singleton.loadPrefs(getApplicationContext());
			Long initialGroupId = Long.valueOf(singleton.getPref(
					"current_group", "1"));
			singleton.setCurrentActivityGroup(getApplicationContext(),
					initialGroupId, false);
		}

		// Registers for the activity and history callbacks that all trigger updateView. The flag
		// prevents duplicate entries if this code ran again on the same instance.
		if (!registeredListeners) {
			singleton.addActivityListener(this);
			singleton.addHistoryListener(this);
			registeredListeners = true;
		}

		// The database manager is created and closed right away; the field keeps the instance so
		// that onDestroy can call close on it.
		db = new DatabaseManager(this);
		db.close();
	}

	/**
	 * Refreshes the screen at once, then replaces the refresh timer. A cancelled java.util.Timer
	 * or TimerTask cannot be scheduled again, so a fresh pair is built on every resume.
	 */
	protected void onResume() {
		super.onResume();
		LogS.d("MainActivity", "onResume");
		updateView();
		
		// On the first resume these are the instances created with the fields, which were never
		// scheduled; on later resumes they are the pair that onPause stopped.
		timerTask.cancel();
		timer.cancel();
		timer = new Timer();
		// The TimerTask runs on the timer's own thread. updateView touches views, so it is posted
		// to the UI thread with runOnUiThread.
		timerTask = new TimerTask() {
			public void run() {
				LogS.d("MainActivity", "timerTask autoRefresh");
				runOnUiThread(new Runnable() {
		            public void run() {
		                updateView();
		            }
		        });
			}
		};		

		// The preference holds milliseconds as a string; for example "30000" gives a first refresh
		// after 30 s and then one every 30 s. Timer.schedule throws IllegalArgumentException for a
		// period of zero or less or a negative delay, and Long.valueOf throws on non-numeric text.
		String millisecondsString = Singleton.getInstance().getPref(
				"auto_refresh_interval", "" + refreshIntervalMillis);
		Long milliseconds = Long.valueOf(millisecondsString);

		LogS.d("MainActivity", "auto_refresh_interval: " + milliseconds);
		timer.schedule(timerTask, milliseconds, milliseconds);
	}
	
	/**
	 * Stops the periodic refresh while the screen is not in the foreground. onResume builds a new
	 * timer, because this one cannot be reused after cancel.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		LogS.d("MainActivity", "onPause");
		timer.cancel();
	}

	/**
	 * These initial instances exist so that the first onResume has something to cancel. Neither is
	 * scheduled before onResume replaces both.
	 */
	Timer timer = new Timer();
	TimerTask timerTask = new TimerTask() {
		public void run() {
			LogS.d("MainActivity", "timerTask autoRefresh");
			runOnUiThread(new Runnable() {
	            public void run() {
	                updateView();
	            }
	        });
		}
	};

	/**
	 * Starts an activity, asking how when it is in unit mode. tglBtn is the stopped-row toggle
	 * that triggered the start, or null when the call comes from the quick-pick result. A non-unit
	 * activity (unit mode null or 0) is started directly as a timed entry.
	 */
	private void startIt(final TTActivity activity, final ToggleButton tglBtn) {
		if (activity == null) {
			LogS.d("", "Activity parameter is null.");
		} else {
			// The quick-entry count falls back to 1 unless the activity defines a positive
			// default. For example a default of 0 or null yields 1, and 2.5 stays 2.5.
			Double defaultUnitCount = 1D;
			if (activity.getUnitModeDefaultCount() != null
					&& activity.getUnitModeDefaultCount() > 0) {
				defaultUnitCount = activity.getUnitModeDefaultCount();
			}
			final Double defaultUnitCountFinal = defaultUnitCount;

			String defaultUnitCountString = Helpers.doubleFormatterSingleAfterComma
					.format(defaultUnitCount);
			// Strips a trailing ",0" or ".0" from the formatted count for the menu label, so "2.0"
			// shows as "2" and "2,5" stays unchanged. Both separators are accepted because the
			// formatter's output depends on the locale.
			defaultUnitCountString = defaultUnitCountString.replaceFirst(
					"[,.]0$", "");

			boolean isUnitMode = false;
			if (activity.getUnitMode() != null
					&& activity.getUnitMode().intValue() != 0) {
				isUnitMode = true;
			}

			if (isUnitMode == true) {
				// The order of the four items fixes the indexes used in the switch below: 0 time,
				// 1 manual unit entry, 2 standard unit quantity, 3 cancel.
				final CharSequence[] items = {
						getApplicationContext()
								.getString(
										R.string.menu_start_activity_choose_mode_dialog_option_start_as_time),
						getApplicationContext()
								.getString(
										R.string.menu_start_activity_choose_mode_dialog_option_start_as_unit),
						getApplicationContext()
								.getString(
										R.string.menu_start_activity_choose_mode_dialog_option_standard_unit)
								+ " (" + defaultUnitCountString + ")",
						getApplicationContext().getString(R.string.menu_cancel) };

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog dlg = builder
						.setTitle(activity.getDisplayString())
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The 'which' argument contains the index
								// position of the selected item
								switch (which) {
								case 0:
									// Index 0 starts the activity as a normal time-tracked run,
									// ignoring its unit mode.
									Helpers.startActivity(
											getApplicationContext(),
											activity.getId());
									break;
								case 1:
									// Index 1 opens the picker in manual unit entry mode.
									// skipDateEntry is passed as the string "true", not as a
									// boolean, and the activity id and its display name preselect
									// the target.
									Intent intent = new Intent(
											MainActivity.this,
											DatePickerDialogActivity.class);
									intent.putExtra("type", "manual_unit_entry");
									intent.putExtra("skipDateEntry", "true");
									intent.putExtra("activityId",
											activity.getId());
									intent.putExtra("activityDisplayString",
											activity.getDisplayString());
									startActivity(intent);
									break;
								// Index 2 saves a unit entry for today at once, using the default
								// count computed above and an empty comment. Nothing is saved if
								// getDateInt returns null for the current date.
								case 2:
									// Save default quantity to database
									Integer dayInt = Helpers
											.getDateInt(new Date());
									if (dayInt != null) {
										HistoryEntryUnit newEntry = new HistoryEntryUnit();
										newEntry.setActivityId(activity
												.getId());
										newEntry.setComment("");
										newEntry.setCount(defaultUnitCountFinal);
										newEntry.setDateInt(dayInt);
										Helpers.saveHistoryEntryUnit(
												MainActivity.this
														.getApplicationContext(),
												newEntry, false, false);
									}
									break;
								default:
									// Cancel (index 3) unchecks the toggle. The guard flag keeps
									// that change from re-entering the start logic in the row
									// listener.
									ignoreSelectionChangeStarted = true;
									if (tglBtn != null) {
										tglBtn.setChecked(false);
									}
									ignoreSelectionChangeStarted = false;
									break;
								}
							}
						}).create();

				// Choosing any item also dismisses the dialog, so this listener runs after every
				// choice, after a touch outside, and after back. The toggle therefore always ends
				// unchecked, and the guard flag stops the reset from triggering a new start.
				dlg.setCanceledOnTouchOutside(true);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						ignoreSelectionChangeStarted = true;
						if (tglBtn != null) {
							tglBtn.setChecked(false);
						}
						ignoreSelectionChangeStarted = false;
					}
				});
				dlg.show();

			} else {
				Helpers.startActivity(getApplicationContext(),
						activity.getId());
			}
		}
	}

	/**
	 * Rebuilds the whole screen with setContentView, so every row and listener from the previous
	 * call is discarded. It is called by every listener callback, by the refresh timer, and after
	 * comment edits.
	 */
	private void updateView() {
		LogS.d("MainActivity", "updateView");

		// Returns without touching the layout while a restore runs in the background, so the
		// current screen stays as it was.
		if (Singleton.getInstance().restoreInProgress) {
			// Don't try to update the view because a restore operation seems to be running in background
			return;
		}

		List<TTActivity> activityList = Helpers
				.getActivitiesForCurrentActivityGroup(getApplicationContext());

		// No activities are defined, show welcome page
		if (activityList.size() == 0) {
			setContentView(R.layout.welcome);
			WebView web = (WebView) findViewById(R.id.webView1);
			web.loadDataWithBaseURL("fake://fake.de", getApplicationContext()
					.getString(R.string.welcome_html), "text/html", "UTF-8",
					null);
			return;
		}

		// From here the main layout's tables are filled. The stopped and running lists only
		// collect activities so that their sizes can be checked after the loop.
		setContentView(R.layout.activity_main);

		ArrayList<TTActivity> _runningActivities = new ArrayList<TTActivity>();
		ArrayList<TTActivity> _stoppedActivities = new ArrayList<TTActivity>();

		TableLayout tlStarted = (TableLayout) findViewById(R.id.tableLayoutRunningActivities);
		TableLayout tlStopped = (TableLayout) findViewById(R.id.tableLayoutStoppedActivities);

		for (final TTActivity activity : activityList) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("activity_name", activity.getDisplayString());
			hm.put("is_running", activity.getIsRunning());

			// Running activities always go to the upper table. Archived activities are skipped
			// only in the stopped branch, so an archived activity that is running is still listed.
			if (activity.getIsRunning()) {
				LogS.d("MainActivity:UpdateView", "Adding running activity: "
						+ activity.getDisplayString());

				_runningActivities.add(activity);

				TableRow row = (TableRow) View.inflate(this,
						R.layout.tr_activity, null);

				TextView txtItem = (TextView) row.findViewById(R.id.tv_item);
				txtItem.setText(activity.getDisplayString());
				txtItem.setTag(activity);

				// Handle row click
				row.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							v.setBackgroundColor(Color.GRAY);
						else if (event.getAction() == MotionEvent.ACTION_UP
								|| event.getAction() == MotionEvent.ACTION_CANCEL)
							v.setBackgroundColor(Color.TRANSPARENT);

						return false;
					}
				});
				// Reads the activity from the row's tag, which is set further down before the row
				// is added. It opens the activity editor for that id.
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TableRow row = (TableRow) v;
						TTActivity activity = (TTActivity) row.getTag();
						if (activity != null) {
							editActivity(activity.getId());
						}
					}
				});

				// Handle start/stop toggle button
				final ToggleButton tglBtn = (ToggleButton) row
						.findViewById(R.id.tgl_status);
				// A running row's toggle starts checked. Any change to it stops the activity, with
				// no guard flag and no billing check, because stopping is never limited.
				tglBtn.setChecked(activity.getIsRunning());
				tglBtn.setTag(activity);
				tglBtn.setClickable(true);
				tglBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						ToggleButton tglBtn = (ToggleButton) arg0;
						TTActivity activity = (TTActivity) tglBtn.getTag();
						if (activity != null) {
							Helpers.stopActivity(getApplicationContext(),
									activity.getId());
						}
					}
				});

				row.setTag(activity);
				tlStarted.addView(row);
			} else {
				// Ignore archived activities
				if (activity.getIsArchived()) {
					LogS.d("MainActivity:UpdateView",
							"Skipping stopped and archived activity: "
									+ activity.getDisplayString());
				} else {
					LogS.d("MainActivity:UpdateView", "Adding stopped activity: "
							+ activity.getDisplayString());

					_stoppedActivities.add(activity);

					TableRow row = (TableRow) View.inflate(this,
							R.layout.tr_activity, null);

					TextView txtItem = (TextView) row.findViewById(R.id.tv_item);
					txtItem.setText(activity.getDisplayString());
					txtItem.setTag(activity);

					// Handle row click
					row.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN)
								v.setBackgroundColor(Color.GRAY);
							else if (event.getAction() == MotionEvent.ACTION_UP
									|| event.getAction() == MotionEvent.ACTION_CANCEL)
								v.setBackgroundColor(Color.TRANSPARENT);

							return false;
						}
					});
					row.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TableRow row = (TableRow) v;
							TTActivity activity = (TTActivity) row.getTag();
							if (activity != null) {
								editActivity(activity.getId());
							}
						}
					});

					// Handle start/stop toggle button
					final ToggleButton tglBtn = (ToggleButton) row
							.findViewById(R.id.tgl_status);
					tglBtn.setChecked(activity.getIsRunning());
					tglBtn.setTag(activity);
					tglBtn.setClickable(true);
					// Handles starting a stopped activity. It ignores the changes made through
					// setChecked(false) while ignoreSelectionChangeStarted is true, and it runs
					// the purchase check before delegating to startIt.
					tglBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean arg1) {
							if (ignoreSelectionChangeStarted == false) {
								ToggleButton tglBtn = (ToggleButton) arg0;
								final TTActivity activity = (TTActivity) tglBtn
										.getTag();
								if (activity != null) {
									// The limit applies only when billing has been checked, full
									// version is false, and the total number of activities is at
									// least 5. For example, 5 activities without the purchase show
									// the offer dialog, while 4 go straight to startIt; if billing
									// has not been checked, the activity always starts.
									if (Singleton.getInstance().isIabChecked() == true) {
										if (Singleton.getInstance()
												.isFullVersion() == false) {
											// Only 5 activities are allowed. If there are more activities then don't allow to start
											if (Helpers.getNumberOfTotalActivities(getApplicationContext()) >= 5) {
												// Limit activities
												new AlertDialog.Builder(MainActivity.this)
														.setTitle(R.string.get_unlimited_dialog_title)
														.setCancelable(false)
														.setMessage(
																R.string.get_unlimited_dialog_message)
														.setPositiveButton(
																R.string.yes,
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {

																		// Purchase outcome handling. A failure resets the
																		// toggle. The "unlimited" item marks the app as full
																		// version and starts the activity that was tapped.
																		// The test item does the same and is then consumed.
																		// Any other item changes nothing.
																		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
																			public void onIabPurchaseFinished(
																					IabResult result,
																					Purchase purchase) {
																				if (result
																						.isFailure()) {
																					LogS.d("",
																							"Error purchasing: "
																									+ result);
																					// The flag wraps the reset so that unchecking does
																					// not call back into this listener's start logic.
																					ignoreSelectionChangeStarted = true;
																					tglBtn.setChecked(false);
																					ignoreSelectionChangeStarted = false;
																				} else if (purchase
																						.getSku()
																						.equals("unlimited")) {
																					LogS.d("",
																							"unlimited access granted "
																									+ result);
																					AlertDialog.Builder builder = new AlertDialog.Builder(
																							MainActivity.this);
																					builder.setMessage(
																							R.string.activated_dialog_message)
																							.setTitle(
																									R.string.activated_dialog_title)
																							.setPositiveButton(
																									R.string.activated_dialog_button_text,
																									null)
																							.create();
																					builder.show();

																					// Records the purchase in the Singleton at once, so
																					// later checks pass without another inventory query.
																					Singleton.getInstance()
																							.setIabChecked(
																									true);
																					Singleton.getInstance()
																							.setFullVersion(
																									true);
																					startIt(activity,
																							tglBtn);
																				} else if (purchase
																						.getSku()
																						.equals("android.test.purchased")) {
																					LogS.d("",
																							"android.test.purchased purchased successfully"
																									+ result);
																					AlertDialog.Builder builder = new AlertDialog.Builder(
																							MainActivity.this);
																					builder.setMessage(
																							R.string.activated_dialog_message)
																							.setTitle(
																									R.string.activated_dialog_title)
																							.setPositiveButton(
																									R.string.activated_dialog_button_text,
																									null)
																							.create();
																					builder.show();
																					Singleton.getInstance()
																							.setIabChecked(
																									true);
																					Singleton.getInstance()
																							.setFullVersion(
																									true);
																					startIt(activity,
																							tglBtn);

																					// Consumes the test purchase so that the same item
																					// can be bought again; the callback only logs the
																					// result.
																					Purchase p = purchase;
																					if (p != null) {
																						mHelper.consumeAsync(
																								p,
																								new IabHelper.OnConsumeFinishedListener() {
																									public void onConsumeFinished(
																											Purchase purchase,
																											IabResult result) {
																										LogS.d("",
																												"onConsumeFinished: "
																														+ result);
																									}
																								});
																					}
																				}
																			}
																		};

																		// Launches the purchase flow with request code
																		// 10001; onActivityResult passes that result to
																		// mHelper.handleActivityResult first. When another
																		// async billing operation is marked as in progress,
																		// the helper's flag is cleared first so that the
																		// launch is not blocked.
																		if (mHelper.mAsyncInProgress == false) {
																			mHelper.launchPurchaseFlow(
																					MainActivity.this,
																					"unlimited",
																					10001,
																					mPurchaseFinishedListener,
																					"YOUR_DEVELOPER_PAYLOAD");
																		} else {
																			if (mHelper != null) {
																				mHelper.flagEndAsync();
																			}
																			mHelper.launchPurchaseFlow(
																					MainActivity.this,
																					"unlimited",
																					10001,
																					mPurchaseFinishedListener,
																					"YOUR_DEVELOPER_PAYLOAD");
																		}
																	}
																})
														.setNegativeButton(
																R.string.no,
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// Declining resets the toggle under the guard flag
																		// and explains that the activity was not started.
																		ignoreSelectionChangeStarted = true;
																		tglBtn.setChecked(false);
																		ignoreSelectionChangeStarted = false;
																		AlertDialog.Builder builder = new AlertDialog.Builder(
																				MainActivity.this);
																		builder.setMessage(
																				R.string.get_unlimited_dialog_cancelled_message)
																				.setPositiveButton(
																						R.string.ok,
																						null)
																				.create();
																		builder.show();
																	}
																}).show();
											} else {
												startIt(activity, tglBtn);
											}
										} else {
											startIt(activity, tglBtn);
										}
									} else {
										startIt(activity, tglBtn);
									}
								}
							}
						}
					});

					row.setTag(activity);
					tlStopped.addView(row);
				}
			}
		}

		// Check if we have any running activities, if not then don't show top
		// area
		if (_runningActivities.size() == 0) {
			LogS.d("MainActivity:UpdateView",
					"No running activity, hiding top view.");

			TextView runningHeader = (TextView) findViewById(R.id.textViewRunningHeader);
			TextView runningHint = (TextView) findViewById(R.id.textViewHint);

			runningHeader.setVisibility(View.GONE);
			runningHint.setVisibility(View.VISIBLE);
		}

		// Check for comment
		// Show comment of the day in first row
		final DayComment dayComment = Helpers.getDayComment(
				getApplicationContext(), new Date());
		final TextView dayCommentTextView = (TextView) findViewById(R.id.textViewDayComment);

		if (dayComment != null) {
			LogS.d("MainActivity:UpdateView",
					"Found comment of the day: " + dayComment.getComment());
			dayCommentTextView.setText(dayComment.getComment());
			dayCommentTextView.setVisibility(View.VISIBLE);
		} else {
			LogS.d("MainActivity:UpdateView", "Found no comment of the day.");
			dayCommentTextView.setVisibility(View.GONE);
		}

		// Handle comment click
		dayCommentTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				final CharSequence[] items = {
						getApplicationContext().getString(R.string.menu_edit),
						getApplicationContext()
								.getString(R.string.menu_delete),
						getApplicationContext()
								.getString(R.string.menu_cancel) };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				AlertDialog dlg = builder
						.setTitle(MainActivity.this
								.getString(R.string.day_comment))
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The 'which' argument contains the index
								// position of the selected item
								switch (which) {
								case 0:
									// Passes the comment id, which editDayComment parses back into
									// the date it stands for.
									editDayComment(dayComment.getId(),
											dayComment.getActivityGroupId());
									break;
								case 1:
									// Delete
									new AlertDialog.Builder(MainActivity.this)
											.setTitle(
													R.string.dlgDeleteDayCommentTitle)
											.setMessage(
													R.string.dlgDeleteDayCommentMessage)
											.setPositiveButton(
													R.string.yes,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															// After a confirmed delete the screen is rebuilt
															// directly, so the comment line disappears.
															Helpers.deleteDayComment(
																	getApplicationContext(),
																	dayComment
																			.getId(),
																	dayComment
																			.getActivityGroupId());
															updateView();
														}

													}).setNegativeButton(R.string.no, null)
											.show();
									break;
								default:
									break;
								}
							}
						}).create();

				dlg.setCanceledOnTouchOutside(true);
				dlg.show();
			}
		});

		// The unit table must be built first: it computes the unit work and rest sums and the unit
		// row count, which updateHistoryTable reads for its summary row and for the no-history
		// hint.
		updateHistoryTableUnit();
		updateHistoryTable();
	}

	/**
	 * Opens an editor for the comment of the day encoded in id. The id is the date formatted with
	 * fullDateDigitsForIntegerFormatter, the same formatter onActivityResult uses to build it, so
	 * parsing ""+id gives back that day. If parsing fails, no dialog is shown.
	 */
	private void editDayComment(final Long id, final Long activityGroupId) {
		final Long dateCommentId = id;
		if (dateCommentId != null) {
			Date commentDay = null;
			try {
				commentDay = Helpers.fullDateDigitsForIntegerFormatter
						.parse("" + id);

			} catch (ParseException e) {
				e.printStackTrace();
				return;
			}

			// When a comment already exists, the text field is prefilled with it and
			// commentExisted is passed to saveDayComment, so that the existing comment is updated
			// rather than added again.
			String currentComment = "";
			DayComment existingComment = Helpers.getDayComment(
					getApplicationContext(), commentDay);
			boolean commentExisted = false;
			if (existingComment != null) {
				commentExisted = true;
				currentComment = existingComment.getComment();
			}
			final boolean commentExistedFinal = commentExisted;

			final EditText input = new EditText(this);
			input.setText(currentComment);

			AlertDialog alertToShow = new AlertDialog.Builder(this)
					.setTitle(
							getApplicationContext()
									.getString(R.string.day_comment))
					.setMessage(Helpers.fullDateFormatter.format(commentDay))
					.setView(input)
					.setPositiveButton(
							getApplicationContext().getString(R.string.save),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Editable value = input.getText();
									String newComment = value.toString();
									// Empty input saves nothing, so clearing the text and pressing
									// save leaves the old comment in place; removal goes through
									// the delete option.
									if (newComment.length() > 0) {
										boolean error = false;
										// ';' and '|' are not allowed in comments
										if (newComment.contains(";")
												|| newComment.contains("|")) {
											error = true;
											AlertDialog.Builder builder = new AlertDialog.Builder(
													MainActivity.this);
											builder.setMessage(
													R.string.comment_invalid_characters)
													.setPositiveButton(
															R.string.ok, null)
													.create();
											builder.show();
										}

										if (error == false) {
											DayComment newDayComment = new DayComment();
											newDayComment.setId(dateCommentId);
											newDayComment
													.setComment(newComment);
											// The comment is stored under the group currently
											// selected in the Singleton.
											newDayComment
													.setActivityGroupId(Singleton
															.getInstance()
															.getCurrentActivityGroup());
											Helpers.saveDayComment(
													getApplicationContext(),
													newDayComment,
													commentExistedFinal, false,
													true);

											LogS.d("editDayComment",
													"Saving comment for day: "
															+ value.toString());
											updateView();
										}
									}
								}
							})
					.setNegativeButton(
							getApplicationContext().getString(R.string.menu_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Canceled.
								}
							}).create();
			// Opens the soft keyboard together with the dialog so that typing can start at once.
			alertToShow.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			alertToShow.show();
		}
	}

	/**
	 * Results go to the billing helper first; it returns true for the purchase flow it started,
	 * and nothing else is done then. Other results are matched against the request codes used in
	 * this class, and each branch acts only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
		} else {
			super.onActivityResult(requestCode, resultCode, data);

			// Result of ChangeDurationActivity, started from a history row with code 83925016. The
			// -1 defaults of the missing extras are turned into null, and both values must be
			// present before anything is changed.
			if (requestCode == 83925016 && resultCode == RESULT_OK) {
				Long entryId = data.getLongExtra("entryId", -1);
				if (entryId == -1) {
					entryId = null;
				}

				Long newMillis = data.getLongExtra("change_duration_result", -1);
				if (newMillis == -1) {
					newMillis = null;
				}

				String from = data.getStringExtra("from");
				LogS.d("MainActivity:onActivityResult", "from: " + from);
				boolean fromStart = true;
				// The caller's "from" extra selects the anchor: "end" keeps the end time and moves
				// the start back; anything else, including a missing value, keeps the start and
				// moves the end.
				if (from != null && "end".equals(from)) {
					fromStart = false;
				}

				if (entryId != null && newMillis != null) {
					LogS.d("MainActivity:onActivityResult", "Changing duration of item #"
							+ entryId + " to "
							+ Helpers.getDurationStringAsHours(newMillis, true));
					HistoryEntry thisEntry = Helpers.getHistoryItem(
							getApplicationContext(), entryId);
					if (thisEntry != null) {
						// For example, with start 09:00 and newMillis 5400000 (1.5 h), the end
						// becomes 10:30; anchored at an end of 12:00, the start would become 10:30
						// instead. The entry is saved as an update.
						if (fromStart == true) {
							thisEntry.setEndTime(new Date(thisEntry
									.getStartTime().getTime() + newMillis));
						} else {
							thisEntry.setStartTime(new Date(thisEntry
									.getEndTime().getTime() - newMillis));
						}
						Helpers.saveHistoryEntry(getApplicationContext(),
								thisEntry, true, false);
					}
				}
			}

			// New start time from the picker opened with code 2947298. Both extras use -1 as the
			// "missing" value.
			if (requestCode == 2947298 && resultCode == RESULT_OK) {
				Long entryId = data.getLongExtra("entryId", -1);
				if (entryId == -1) {
					entryId = null;
				}

				Long newStartTimeInMillis = data.getLongExtra("newTime", -1);
				if (newStartTimeInMillis == -1) {
					newStartTimeInMillis = null;
				}

				if (entryId != null && newStartTimeInMillis != null) {
					Date newStartTime = new Date(newStartTimeInMillis);
					LogS.d("MainActivity:onActivityResult", "Changing start time of item #"
							+ entryId + " to " + newStartTime);
					HistoryEntry thisEntry = Helpers.getHistoryItem(
							getApplicationContext(), entryId);
					if (thisEntry != null) {
						boolean errorOccurred = false;
						// For a running entry the only rule is that the start cannot lie in the
						// future. For a stopped entry the start must be strictly before the end:
						// with an end of 10:00, a new start of 10:00 is rejected.
						if (thisEntry.isRunning() == true) {
							// Don't allow start time in the future
							Date now = new Date();
							if (now.getTime() < newStartTime.getTime()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										this);
								builder.setMessage(
										R.string.start_time_cannot_be_in_the_future_for_running_activities)
										.setPositiveButton(R.string.ok, null)
										.create();
								builder.show();
								errorOccurred = true;
							}
						} else {
							// Don't allow start time after end time
							if (thisEntry.getEndTime().getTime() <= newStartTime
									.getTime()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										this);
								builder.setMessage(
										R.string.start_time_must_be_before_end_time)
										.setPositiveButton(R.string.ok, null)
										.create();
								builder.show();
								errorOccurred = true;
							}
						}

						// The entry is saved only when neither check failed; otherwise the message
						// is the only result.
						if (errorOccurred == false) {
							thisEntry.setStartTime(newStartTime);
							Helpers.saveHistoryEntry(getApplicationContext(),
									thisEntry, true, false);
						}
					}
				}
			}

			// Quick-pick result from code 230633. The chosen activity is loaded with its full data
			// and started through startIt with no toggle, so the unit-mode choice dialog can still
			// appear.
			if (requestCode == 230633 && resultCode == RESULT_OK) {
				Long activityIdToStart = data.getLongExtra("activityId", -1);
				if (activityIdToStart != null && activityIdToStart > -1) {
					TTActivity activity = Helpers.getCompleteActivity(
							getApplicationContext(), activityIdToStart);
					if (activity != null) {
						startIt(activity, null);
					}
				}
			}

			// New unit count from the picker opened with code 27437311. A returned value of -1 is
			// read as "no value", and anything below 1 is raised to 1, so 0.5 is stored as 1.
			if (requestCode == 27437311 && resultCode == RESULT_OK) {
				
				Long entryId = data.getLongExtra("entryId", -1);
				Double newUnitCount = data.getDoubleExtra("newUnitCount", -1);
				if (entryId == -1) {
					entryId = null;
				}
				if (newUnitCount == -1) {
					newUnitCount = null;
				}
				if (newUnitCount != null && newUnitCount < 1) {
					newUnitCount = 1D;
				}
				if (entryId != null && newUnitCount != null) {
					LogS.d("MainActivity:onActivityResult", "Changing unit count of entry id #"
							+ entryId + " to " + newUnitCount);
					HistoryEntryUnit thisUnitEntry = Helpers
							.getHistoryItemUnit(getApplicationContext(), entryId);
					if (thisUnitEntry != null) {
						thisUnitEntry.setCount(newUnitCount);
						Helpers.saveHistoryEntryUnit(getApplicationContext(),
								thisUnitEntry, true, false);
					}
				}
			}

			// New end time from code 2947299. The end must be strictly after the start: with a
			// start of 09:00, an end of 09:00 or earlier shows the error and nothing is saved.
			if (requestCode == 2947299 && resultCode == RESULT_OK) {
				Long entryId = data.getLongExtra("entryId", -1);
				if (entryId == -1) {
					entryId = null;
				}

				Long newEndTimeInMillis = data.getLongExtra("newTime", -1);
				if (newEndTimeInMillis == -1) {
					newEndTimeInMillis = null;
				}

				if (entryId != null && newEndTimeInMillis != null) {
					Date newEndTime = new Date(newEndTimeInMillis);
					LogS.d("MainActivity:onActivityResult", "Changing end time of item #" + entryId
							+ " to " + newEndTime);
					HistoryEntry thisEntry = Helpers.getHistoryItem(
							getApplicationContext(), entryId);
					if (thisEntry != null) {
						// Don't allow end time before start time
						if (thisEntry.getStartTime().getTime() >= newEndTime
								.getTime()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setMessage(
									R.string.end_time_must_be_after_start_time)
									.setPositiveButton(R.string.ok, null)
									.create();
							builder.show();
						} else {
							thisEntry.setEndTime(newEndTime);
							Helpers.saveHistoryEntry(getApplicationContext(),
									thisEntry, true, false);
						}
					}
				}
			}

			// Day picked for a new day comment (code 2712073). The day is turned into the numeric
			// comment id with the same formatter editDayComment parses, and then the same edit
			// dialog flow follows.
			if (requestCode == 2712073 && resultCode == RESULT_OK) {
				Long dayInMillis = data.getLongExtra("newTime", -1);
				if (dayInMillis == -1) {
					dayInMillis = null;
				}

				if (dayInMillis != null) {
					Date commentDay = new Date(dayInMillis);
					final Long dateCommentId = Long.valueOf(Helpers.fullDateDigitsForIntegerFormatter
							.format(commentDay));
					if (dateCommentId != null) {
						String currentComment = "";
						DayComment existingComment = Helpers.getDayComment(
								getApplicationContext(), commentDay);
						boolean commentExisted = false;
						if (existingComment != null) {
							commentExisted = true;
							currentComment = existingComment.getComment();
						}
						final boolean commentExistedFinal = commentExisted;

						final EditText input = new EditText(this);
						input.setText(currentComment);

						AlertDialog alertToShow = new AlertDialog.Builder(this)
								.setTitle(
										getApplicationContext().getString(
												R.string.day_comment))
								.setMessage(
										Helpers.fullDateFormatter
												.format(commentDay))
								.setView(input)
								.setPositiveButton(
										getApplicationContext()
												.getString(R.string.save),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												Editable value = input
														.getText();
												String newComment = value
														.toString();
												// As in editDayComment, empty text saves nothing,
												// and ';' or '|' show an error instead of saving.
												if (newComment.length() > 0) {

													boolean error = false;
													// ';' and '|' are not allowed in comments
													if (newComment
															.contains(";")
															|| newComment
																	.contains("|")) {
														error = true;
														AlertDialog.Builder builder = new AlertDialog.Builder(
																MainActivity.this);
														builder.setMessage(
																R.string.comment_invalid_characters)
																.setPositiveButton(
																		R.string.ok,
																		null)
																.create();
														builder.show();
													}

													if (error == false) {
														DayComment newDayComment = new DayComment();
														newDayComment
																.setId(dateCommentId);
														newDayComment
																.setComment(newComment);
														newDayComment
																.setActivityGroupId(Singleton
																		.getInstance()
																		.getCurrentActivityGroup());
														Helpers.saveDayComment(
																getApplicationContext(),
																newDayComment,
																commentExistedFinal,
																false, true);

														LogS.d("MainActivity:onActivityResult",
																"Saving comment for day: "
																		+ value.toString());
														updateView();
													}
												}
											}
										})
								.setNegativeButton(
										getApplicationContext().getString(
												R.string.menu_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Canceled.
											}
										}).create();
						alertToShow
								.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						alertToShow.show();
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Dispatches menu choices. Every handled item returns true, and unknown ids fall through to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Returns true with no action of its own.
		case R.id.action_add: {
			break;
		}
		case R.id.action_add_new_activity: {
			addNewActivity();
			break;
		}
		case R.id.action_add_manual_entry: {
			// Check if we have an activity, if not show message that at least
			// one activity is needed to add a manual entry

			if (Singleton.getInstance().getAllActivities().size() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.create_activity_first_dialog_title);
				builder.setMessage(R.string.create_activity_first_dialog_message)
						.setPositiveButton(R.string.ok, null).create();
				builder.show();
			} else {
				addNewManualEntry();
			}

			break;
		}
		case R.id.action_add_manual_unit_entry: {
			// Check if we have any activity with unit mode enabled, if not
			// display dialog
			Vector<String> choices = Helpers.getAllActivitiesAsStringVector(true);
			// A null or empty list from the helper shows the explanation instead of the unit entry
			// screen.
			if (choices == null || choices.size() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.create_activity_first_dialog_title);
				builder.setMessage(R.string.create_activity_with_units_first_dialog_message)
						.setPositiveButton(R.string.ok, null).create();
				builder.show();
			} else {
				addNewManualUnitEntry();
			}
			break;
		}
		// Picks a day, starting at today, and returns it with code 2712073; onActivityResult then
		// opens the comment editor for that day.
		case R.id.action_add_day_comment: {
			// Add comment
			// Show date picker
			Date today = new Date();
			Intent intent = new Intent(this, DatePickerDialogActivity.class);
			intent.putExtra("type", "date");
			intent.putExtra("nextText", getString(R.string.next_dialog));
			intent.putExtra("title", getString(R.string.qdp_title_start_date));
			intent.putExtra("timeInMillis", today.getTime());
			startActivityForResult(intent, 2712073);
			break;
		}
		case R.id.action_search: {
			showQuickPick();
			break;
		}
		case R.id.action_history: {
			showHistory();
			break;
		}
		case R.id.action_uncharged: {
			showUncharged();
			break;
		}
		case R.id.action_settings: {
			showSettings();
			break;
		}
		case R.id.action_mail_report: {
			showMailReport();
			break;
		}
		case R.id.action_archive: {
			showArchive();
			break;
		}
		case R.id.action_groups: {
			showGroups();
			break;
		}
		case R.id.action_backup: {
			showBackup();
			break;
		}
		// Closes this screen; onPause and onDestroy then stop the timer and unregister the
		// listeners.
		case R.id.action_finish: {
			finish();
			break;
		}
		default: {
			result = super.onOptionsItemSelected(item);
		}
		}

		return result;
	}

	/**
	 * Uses code 230633 so that the chosen activity comes back to onActivityResult to be started.
	 */
	private void showQuickPick() {
		Intent intent = new Intent(this, QuickPickActivity.class);
		startActivityForResult(intent, 230633);
	}

	private void showMailReport() {
		Intent intent = new Intent(this, SendMailActivity.class);
		startActivity(intent);
	}

	private void showBackup() {
		Intent intent = new Intent(this, BackupActivity.class);
		startActivity(intent);
	}

	private void showGroups() {
		Intent intent = new Intent(this, GroupsActivity.class);
		startActivity(intent);
	}

	private void showHistory() {
		Intent intent = new Intent(this, HistoryActivity.class);
		startActivity(intent);
	}

	private void showUncharged() {
		Intent intent = new Intent(this, UnchargedActivityWithTabs2.class);
		startActivity(intent);
	}

	private void showArchive() {
		Intent intent = new Intent(this, ArchiveActivity.class);
		startActivity(intent);
	}

	private void showSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the manual time entry picker, behind the same five-activity purchase check as starting
	 * from a toggle. Unlike that dialog, this one is cancelable, and dismissing it with back does
	 * nothing.
	 */
	private void addNewManualEntry() {
		if (Singleton.getInstance().isIabChecked() == true) {
			if (Singleton.getInstance().isFullVersion() == false) {
				// Only 5 activities are allowed. If there are more activities
				// then don't allow to start
				if (Helpers
						.getNumberOfTotalActivities(getApplicationContext()) >= 5) {
					// Limit activities
					new AlertDialog.Builder(this)
							.setTitle(R.string.get_unlimited_dialog_title)
							.setMessage(R.string.get_unlimited_dialog_message)
							.setPositiveButton(
									R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
												public void onIabPurchaseFinished(
														IabResult result,
														Purchase purchase) {
													// A failed purchase only logs here, because there is
													// no toggle state to undo.
													if (result.isFailure()) {
														LogS.d("",
																"Error purchasing: "
																		+ result);
													} else if (purchase
															.getSku().equals(
																	"unlimited")) {
														LogS.d("",
																"unlimited access granted "
																		+ result);
														AlertDialog.Builder builder = new AlertDialog.Builder(
																MainActivity.this);
														builder.setMessage(
																R.string.activated_dialog_message)
																.setTitle(
																		R.string.activated_dialog_title)
																.setPositiveButton(
																		R.string.activated_dialog_button_text,
																		null)
																.create();
														builder.show();
														// After a successful purchase the flags are set and
														// the manual entry screen opens directly, so the
														// user does not have to choose the menu item again.
														Singleton.getInstance()
																.setIabChecked(
																		true);
														Singleton.getInstance()
																.setFullVersion(
																		true);
														Intent intent = new Intent(
																MainActivity.this,
																DatePickerDialogActivity.class);
														startActivity(intent);
													} else if (purchase
															.getSku()
															.equals("android.test.purchased")) {
														LogS.d("",
																"android.test.purchased purchased successfully"
																		+ result);

														AlertDialog.Builder builder = new AlertDialog.Builder(
																MainActivity.this);
														builder.setMessage(
																R.string.activated_dialog_message)
																.setTitle(
																		R.string.activated_dialog_title)
																.setPositiveButton(
																		R.string.activated_dialog_button_text,
																		null)
																.create();
														builder.show();
														Singleton.getInstance()
																.setIabChecked(
																		true);
														Singleton.getInstance()
																.setFullVersion(
																		true);
														Intent intent = new Intent(
																MainActivity.this,
																DatePickerDialogActivity.class);
														startActivity(intent);

														// The test item is consumed after granting access,
														// so it can be purchased again.
														Purchase p = purchase;
														if (p != null) {
															mHelper.consumeAsync(
																	p,
																	new IabHelper.OnConsumeFinishedListener() {
																		public void onConsumeFinished(
																				Purchase purchase,
																				IabResult result) {
																			LogS.d("",
																					"onConsumeFinished: "
																							+ result);
																		}
																	});
														}
													}
												}
											};

											// Same launch as for the toggle: code 10001 is routed
											// back through onActivityResult to the helper, and a
											// pending async flag is cleared first.
											if (mHelper.mAsyncInProgress == false) {
												mHelper.launchPurchaseFlow(
														MainActivity.this,
														"unlimited",
														10001,
														mPurchaseFinishedListener,
														"YOUR_DEVELOPER_PAYLOAD");
											} else {
												if (mHelper != null) {
													mHelper.flagEndAsync();
												}
												mHelper.launchPurchaseFlow(
														MainActivity.this,
														"unlimited",
														10001,
														mPurchaseFinishedListener,
														"YOUR_DEVELOPER_PAYLOAD");
											}
										}
									})
							.setNegativeButton(
									R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Declining only shows the cancellation message; no
											// entry screen opens.
											AlertDialog.Builder builder = new AlertDialog.Builder(
													MainActivity.this);
											builder.setMessage(
													R.string.get_unlimited_dialog_cancelled_message)
													.setPositiveButton(
															R.string.ok, null)
													.create();
											builder.show();
										}
									}).show();
				} else {
					Intent intent = new Intent(this,
							DatePickerDialogActivity.class);
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(this, DatePickerDialogActivity.class);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(this, DatePickerDialogActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Same flow as addNewManualEntry, but every path that opens the picker sets type to
	 * "manual_unit_entry", so unit entry is always requested.
	 */
	private void addNewManualUnitEntry() {
		if (Singleton.getInstance().isIabChecked() == true) {
			if (Singleton.getInstance().isFullVersion() == false) {
				// Only 5 activities are allowed. If there are more activities
				// then don't allow to start
				if (Helpers
						.getNumberOfTotalActivities(getApplicationContext()) >= 5) {
					// Limit activities
					new AlertDialog.Builder(this)
							.setTitle(R.string.get_unlimited_dialog_title)
							.setMessage(R.string.get_unlimited_dialog_message)
							.setPositiveButton(
									R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
												public void onIabPurchaseFinished(
														IabResult result,
														Purchase purchase) {
													if (result.isFailure()) {
														LogS.d("",
																"Error purchasing: "
																		+ result);
													} else if (purchase
															.getSku().equals(
																	"unlimited")) {
														LogS.d("",
																"unlimited access granted "
																		+ result);
														AlertDialog.Builder builder = new AlertDialog.Builder(
																MainActivity.this);
														builder.setMessage(
																R.string.activated_dialog_message)
																.setTitle(
																		R.string.activated_dialog_title)
																.setPositiveButton(
																		R.string.activated_dialog_button_text,
																		null)
																.create();
														builder.show();
														Singleton.getInstance()
																.setIabChecked(
																		true);
														Singleton.getInstance()
																.setFullVersion(
																		true);
														Intent intent = new Intent(
																MainActivity.this,
																DatePickerDialogActivity.class);
														intent.putExtra("type",
																"manual_unit_entry");
														startActivity(intent);
													} else if (purchase
															.getSku()
															.equals("android.test.purchased")) {
														LogS.d("",
																"android.test.purchased purchased successfully"
																		+ result);

														AlertDialog.Builder builder = new AlertDialog.Builder(
																MainActivity.this);
														builder.setMessage(
																R.string.activated_dialog_message)
																.setTitle(
																		R.string.activated_dialog_title)
																.setPositiveButton(
																		R.string.activated_dialog_button_text,
																		null)
																.create();
														builder.show();
														Singleton.getInstance()
																.setIabChecked(
																		true);
														Singleton.getInstance()
																.setFullVersion(
																		true);
														Intent intent = new Intent(
																MainActivity.this,
																DatePickerDialogActivity.class);
														intent.putExtra("type",
																"manual_unit_entry");
														startActivity(intent);

														Purchase p = purchase;
														if (p != null) {
															mHelper.consumeAsync(
																	p,
																	new IabHelper.OnConsumeFinishedListener() {
																		public void onConsumeFinished(
																				Purchase purchase,
																				IabResult result) {
																			LogS.d("",
																					"onConsumeFinished: "
																							+ result);
																		}
																	});
														}
													}
												}
											};

											if (mHelper.mAsyncInProgress == false) {
												mHelper.launchPurchaseFlow(
														MainActivity.this,
														"unlimited",
														10001,
														mPurchaseFinishedListener,
														"YOUR_DEVELOPER_PAYLOAD");
											} else {
												if (mHelper != null) {
													mHelper.flagEndAsync();
												}
												mHelper.launchPurchaseFlow(
														MainActivity.this,
														"unlimited",
														10001,
														mPurchaseFinishedListener,
														"YOUR_DEVELOPER_PAYLOAD");
											}
										}
									})
							.setNegativeButton(
									R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													MainActivity.this);
											builder.setMessage(
													R.string.get_unlimited_dialog_cancelled_message)
													.setPositiveButton(
															R.string.ok, null)
													.create();
											builder.show();
										}
									}).show();
				} else {
					Intent intent = new Intent(this,
							DatePickerDialogActivity.class);
					intent.putExtra("type", "manual_unit_entry");
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(this, DatePickerDialogActivity.class);
				intent.putExtra("type", "manual_unit_entry");
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(this, DatePickerDialogActivity.class);
			intent.putExtra("type", "manual_unit_entry");
			startActivity(intent);
		}
	}

	private void addNewActivity() {
		Intent intent = new Intent(this, NewActivity.class);
		startActivity(intent);
	}

	/**
	 * The activity id is passed as a Long extra under "activityId".
	 */
	private void editActivity(Long activityId) {
		Intent intent = new Intent(this, EditActivity.class);
		intent.putExtra("activityId", activityId);
		startActivity(intent);
	}

	/**
	 * The history entry id is passed under "id".
	 */
	private void editHistoryItem(Long id) {
		Intent intent = new Intent(this, EditHistoryItem.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	/**
	 * Listener callback; the started id is not used, because the whole screen is rebuilt.
	 */
	@Override
	@Rename
	public void activityStarted(Long id) {
		LogS.d("MainActivity", "activityStarted");
		updateView();
	}

	@Override
	@Rename
	public void activityStopped(Long id) {
		LogS.d("MainActivity", "activityStopped");
		updateView();
	}

	/**
	 * A newly created activity that is marked as running is also started, unless a restore is in
	 * progress. The view is rebuilt in both cases.
	 */
	@Override
	@Rename
	public void activityCreated(TTActivity activity) {
		LogS.d("com.galtaza.ptt: MainActivity", "activityCreated");

		// If newly created activity is set to run, then also start it
		if (activity.getIsRunning() == true && !Singleton.getInstance().restoreInProgress) {
			LogS.d("MainActivity",
					"Newly created activity is set to run, starting...");
			Helpers.startActivity(getApplicationContext(), activity.getId());
		}

		updateView();
	}

	@Override
	@Rename
	public void activityDeleted(Long id) {
		LogS.d("MainActivity", "activityDeleted");
		updateView();
	}

	/**
	 * Unit-based totals in seconds (count times the unit value in seconds) for today, split into
	 * work and break entries. They are written by updateHistoryTableUnit and read by
	 * updateHistoryTable, which converts them to milliseconds.
	 */
	private Double currentHistoryTableUnitWorkSum = 0D;
	private Double currentHistoryTableUnitNonWorkSum = 0D;
	/**
	 * Number of today's unit entries; updateHistoryTable uses it to decide whether to show the
	 * no-history hint.
	 */
	private int currentHistoryTableUnitRowCount = 0;

	/**
	 * Rebuilds today's unit table and recomputes the unit sums. The row count is replaced by the
	 * new list size, so all three values describe the latest load.
	 */
	private void updateHistoryTableUnit() {
		currentHistoryTableUnitWorkSum = 0D;
		currentHistoryTableUnitNonWorkSum = 0D;

		LogS.d("MainActivity", "Updating history table unit");

		ArrayList<HistoryEntryUnit> _entries = new ArrayList<HistoryEntryUnit>();

		// Load history
		List<HistoryEntryUnit> historyList = Helpers.getHistoryUnit(
				getApplicationContext(), HistoryFilter.TODAY_VIEW, null, null);

		currentHistoryTableUnitRowCount = historyList.size();

		TableLayout tl = (TableLayout) findViewById(R.id.tableLayoutUnit);
		// Clears the table first because this method also runs on its own, from the row dialog's
		// dismiss listener, on the same layout; without clearing, rows would be duplicated.
		tl.removeAllViews();

		// Add header if we have at least one row
		if (historyList.size() > 0) {
			TableRow rowHeader = (TableRow) View.inflate(this,
					R.layout.tr_history_unit_header, null);
			rowHeader.setBackgroundColor(Color.parseColor("#E0E0E0"));

			tl.addView(rowHeader);
			tl.setVisibility(View.VISIBLE);
		} else {
			// No rows, hide header
			tl.setVisibility(View.GONE);
		}

		for (HistoryEntryUnit entry : historyList) {
			_entries.add(entry);

			// Update sum of unit based durations
			if (entry.getUnitMode() != null
					&& entry.getUnitMode().intValue() == 2) {
				if (entry.getIsBreak() == true) {
					currentHistoryTableUnitNonWorkSum += (entry.getCount() * entry
							.getUnitValueInSeconds().intValue());
				} else {
					currentHistoryTableUnitWorkSum += (entry.getCount() * entry
							.getUnitValueInSeconds().intValue());
				}
			}

			// The row index passed to the helper is the list size after adding, so the first entry
			// gets 1.
			TableRow row = Helpers.getHistoryRowForHistoryEntryUnit(
					getApplicationContext(), entry, _entries.size());
			final Long entryId = entry.getId();
			final Long activityId = entry.getActivityId();
			final Double unitCount = entry.getCount();

			registerForContextMenu(row);

			// Shows the row as selected (light gray) and offers delete, change count, comment and
			// cancel. Dismissing the dialog rebuilds the unit table, which also clears the
			// highlight.
			final View.OnClickListener onClickListener = new View.OnClickListener() {
				public void onClick(final View arg0) {
					LogS.d("MainActivity:RowListener", " Clicked Unit ID: "
							+ String.valueOf(entryId));
					arg0.setBackgroundColor(Color.LTGRAY);

					final CharSequence[] items = {
							getApplicationContext()
									.getString(R.string.menu_delete),
							getApplicationContext().getString(
									R.string.menu_change_unit_count),
							getApplicationContext().getString(
									R.string.menu_change_comment_sub),
							getApplicationContext()
									.getString(R.string.menu_cancel) };

					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					AlertDialog dlg = builder
							.setTitle("")
							.setItems(items,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The 'which' argument contains the index
											// position of the selected item
											switch (which) {
											// Deletion goes through a confirmation dialog and
											// calls the helper with both the entry id and its
											// activity id; this branch does not redraw the screen
											// itself.
											case 0:
												// Delete
												new AlertDialog.Builder(
														MainActivity.this)
														.setTitle(
																R.string.dlgDeleteEntryTitle)
														.setMessage(
																R.string.dlgDeleteEntryMessage)
														.setPositiveButton(
																R.string.yes,
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		Helpers.deleteHistoryUnitEntry(
																				getApplicationContext(),
																				entryId,
																				activityId);
																	}

																})
														.setNegativeButton(
																R.string.no,
																null).show();
												break;
											case 1:
												// Opens the picker in unit_count mode, preset with
												// the current count; the new value returns with code
												// 27437311.
												Intent intent = new Intent(
														MainActivity.this,
														DatePickerDialogActivity.class);
												intent.putExtra("entryId",
														entryId);
												intent.putExtra("activityId",
														activityId);
												intent.putExtra("type",
														"unit_count");
												intent.putExtra(
														"nextText",
														getString(R.string.save));
												intent.putExtra(
														"title",
														getString(R.string.qdp_title_unit_count));
												intent.putExtra("unitCount",
														unitCount);
												startActivityForResult(intent, 27437311);

												break;
											case 2: {
												final HistoryEntryUnit thisItem = Helpers
														.getHistoryItemUnit(
																getApplicationContext(),
																entryId);
												// The entry is reloaded by id so that the comment
												// shown and edited is the stored one; if it no
												// longer exists, no comment menu appears.
												final String currentComment = thisItem == null ? null : thisItem
														.getComment();

												if (thisItem != null) {
													final CharSequence[] items = {
															getApplicationContext()
																	.getString(
																			R.string.menu_edit),
															getApplicationContext()
																	.getString(
																			R.string.menu_delete),
															getApplicationContext()
																	.getString(
																			R.string.copy),
															getApplicationContext()
																	.getString(
																			R.string.paste),
															getApplicationContext()
																	.getString(
																			R.string.menu_cancel) };

													AlertDialog.Builder builder = new AlertDialog.Builder(
															MainActivity.this);
													AlertDialog dlg = builder
															.setTitle(
																	getApplicationContext()
																			.getString(
																					R.string.global_comment))
															.setItems(
																	items,
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			// The 'which' argument contains the index
																			// position of the selected item
																			switch (which) {
																			// Edit opens a text field preset with the current
																			// comment. A neutral button deletes the comment
																			// after confirmation, and save stores the new text.
																			case 0: {
																				// Edit
																				final EditText input = new EditText(
																						MainActivity.this);
																				input.setText(currentComment);

																				AlertDialog alertToShow = new AlertDialog.Builder(
																						MainActivity.this)
																						.setTitle(
																								getApplicationContext()
																										.getString(
																												R.string.global_comment))
																						.setMessage(
																								Helpers.getActivityName(thisItem
																										.getActivityId()))
																						.setView(
																								input)
																						.setNeutralButton(
																								getApplicationContext()
																										.getString(
																												R.string.menu_delete),
																								new DialogInterface.OnClickListener() {
																									public void onClick(
																											DialogInterface dialog,
																											int whichButton) {
																										// Delete
																										// Ano you're sure?
																										new AlertDialog.Builder(
																												MainActivity.this)
																												.setTitle(
																														R.string.dlgDeleteComment)
																												.setMessage(
																														R.string.dlgDeleteCommentMessage)
																												.setPositiveButton(
																														R.string.yes,
																														new DialogInterface.OnClickListener() {
																															public void onClick(
																																	DialogInterface dialog,
																																	int which) {
																																// Deleting a comment stores an empty string rather
																																// than null.
																																thisItem
																																		.setComment("");
																																Helpers.saveHistoryEntryUnit(
																																		getApplicationContext(),
																																		thisItem,
																																		true,
																																		false);

																																LogS.d("MainActivity:changeComment",
																																		"Deleting comment for entry id # "
																																				+ thisItem
																																						.getId());
																																Toast.makeText(
																																		getApplicationContext(),
																																		getApplicationContext()
																																				.getString(
																																						R.string.menu_comment_toast_deleted),
																																		Toast.LENGTH_SHORT)
																																		.show();
																															}

																														})
																												.setNegativeButton(
																														R.string.no,
																														null)
																												.show();

																									}
																								})
																						.setPositiveButton(
																								getApplicationContext()
																										.getString(
																												R.string.save),
																								new DialogInterface.OnClickListener() {
																									public void onClick(
																											DialogInterface dialog,
																											int whichButton) {
																										Editable value = input
																												.getText();
																										String newComment = value
																												.toString();

																										// Typed text with ';' or '|' is refused with a
																										// message. Empty text is accepted here, which also
																										// clears the comment.
																										boolean error = false;
																										// ';' and '|' are not allowed in comments
																										if (newComment
																												.contains(";")
																												|| newComment
																														.contains("|")) {
																											error = true;
																											AlertDialog.Builder builder = new AlertDialog.Builder(
																													MainActivity.this);
																											builder.setMessage(
																													R.string.comment_invalid_characters)
																													.setPositiveButton(
																															R.string.ok,
																															null)
																													.create();
																											builder.show();
																										}

																										if (error == false) {
																											thisItem.setComment(newComment);
																											Helpers.saveHistoryEntryUnit(
																													getApplicationContext(),
																													thisItem,
																													true,
																													false);

																											LogS.d("MainActivity:changeComment",
																													"Saving comment for entry id # "
																															+ thisItem
																																	.getId()
																															+ ": "
																															+ newComment);
																											updateView();
																										}
																									}
																								})
																						.setNegativeButton(
																								getApplicationContext()
																										.getString(
																												R.string.menu_cancel),
																								new DialogInterface.OnClickListener() {
																									public void onClick(
																											DialogInterface dialog,
																											int whichButton) {
																										// Canceled.
																									}
																								})
																						.create();
																				alertToShow
																						.getWindow()
																						.setSoftInputMode(
																								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
																				alertToShow
																						.show();
																			}
																				break;
																			case 1:
																				// Delete
																				// Ano you're sure?
																				new AlertDialog.Builder(
																						MainActivity.this)
																						.setTitle(
																								R.string.dlgDeleteComment)
																						.setMessage(
																								R.string.dlgDeleteCommentMessage)
																						.setPositiveButton(
																								R.string.yes,
																								new DialogInterface.OnClickListener() {
																									public void onClick(
																											DialogInterface dialog,
																											int which) {
																										thisItem.setComment("");
																										Helpers.saveHistoryEntryUnit(
																												getApplicationContext(),
																												thisItem,
																												true,
																												false);

																										LogS.d("MainActivity:changeComment",
																												"Deleting comment for entry id # "
																														+ thisItem
																																.getId());
																										Toast.makeText(
																												getApplicationContext(),
																												getApplicationContext()
																														.getString(
																																R.string.menu_comment_toast_deleted),
																												Toast.LENGTH_SHORT)
																												.show();
																									}

																								})
																						.setNegativeButton(
																								R.string.no,
																								null)
																						.show();
																				break;
																			case 2:

																				// Copies the comment as plain text, labelled with
																				// the global comment string, and confirms with a
																				// toast.
																				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
																				if (clipboard != null) {
																					ClipData clip = ClipData
																							.newPlainText(
																									getApplicationContext()
																											.getString(
																													R.string.global_comment),
																									currentComment);
																					clipboard
																							.setPrimaryClip(clip);
																					LogS.d("MainActivity:changeComment",
																							"Copied comment for entry id # "
																									+ thisItem
																											.getId());
																					Toast.makeText(
																							getApplicationContext(),
																							getApplicationContext()
																									.getString(
																											R.string.menu_comment_toast_copied),
																							Toast.LENGTH_SHORT)
																							.show();
																				}

																				break;
																			// Pastes the text of the first clip item as the
																			// comment. When the clipboard is empty, or its first
																			// item has no text, a toast reports that there is no
																			// data and the entry is unchanged.
																			case 3: {
																				ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
																				getApplicationContext()
																						.getContentResolver();
																				if (clipboard2 != null) {
																					ClipData clip2 = clipboard2
																							.getPrimaryClip();
																					if (clip2 != null) {
																						String text = null;

																						ClipData.Item item = clip2
																								.getItemAt(0);

																						// Gets the text of the first
																						// ClipData Item
																						CharSequence sequence = item
																								.getText();

																						if (sequence != null) {
																							// If the Sequence from the Item is not
																							// null, use it as a String
																							text = sequence
																									.toString();
																						}
																						if (text != null) {
																							thisItem.setComment(text);
																							Helpers.saveHistoryEntryUnit(
																									getApplicationContext(),
																									thisItem,
																									true,
																									false);

																							LogS.d("MainActivity:changeComment",
																									"Pasting comment for entry id # "
																											+ thisItem
																													.getId());
																							Toast.makeText(
																									getApplicationContext(),
																									getApplicationContext()
																											.getString(
																													R.string.menu_comment_toast_pasted),
																									Toast.LENGTH_SHORT)
																									.show();
																						} else {
																							Toast.makeText(
																									getApplicationContext(),
																									getApplicationContext()
																											.getString(
																													R.string.menu_comment_toast_no_clipboard_data),
																									Toast.LENGTH_SHORT)
																									.show();
																						}
																					} else {
																						Toast.makeText(
																								getApplicationContext(),
																								getApplicationContext()
																										.getString(
																												R.string.menu_comment_toast_no_clipboard_data),
																								Toast.LENGTH_SHORT)
																								.show();
																					}
																				}
																			}
																				break;
																			default:
																				break;
																			}
																		}
																	})
															.create();

													dlg.setCanceledOnTouchOutside(true);
													dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
														public void onDismiss(
																DialogInterface dialog) {
															updateHistoryTable();
														}
													});
													dlg.show();
												}
												break;
											}
											default:
												break;
											}
										}
									}).create();

					dlg.setCanceledOnTouchOutside(true);
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							updateHistoryTableUnit();
						}
					});
					dlg.show();
				}
			};

			row.setOnClickListener(onClickListener);

			tl.addView(row);
		}
	}

	/**
	 * Rebuilds today's time-based history: header, one row per entry, gap rows between entries,
	 * and a summary row that also adds the unit sums computed by updateHistoryTableUnit. It is
	 * also called alone from several dismiss listeners.
	 */
	private void updateHistoryTable() {
		LogS.d("MainActivity", "Updating history table");

		ArrayList<HistoryEntry> _entries = new ArrayList<HistoryEntry>();

		// Load history
		List<HistoryEntry> historyList = Helpers.getHistory(
				getApplicationContext(), HistoryFilter.TODAY_VIEW, null, null);

		TableLayout tl = (TableLayout) findViewById(R.id.tableLayout);
		tl.removeAllViews();

		// Add header if we have at least one row
		if (historyList.size() > 0) {
			TableRow rowHeader = (TableRow) View.inflate(this,
					R.layout.tr_history_header, null);

			TextView txtStartTimeHeader = (TextView) rowHeader
					.findViewById(R.id.txtStartTime);
			TextView txtEndTimeHeader = (TextView) rowHeader
					.findViewById(R.id.txtEndTime);
			TextView txtActivityHeader = (TextView) rowHeader
					.findViewById(R.id.txtLevel);

			// Shifts the "to" header right by 59 dp, converted to pixels with the screen density;
			// a density of 2.0 gives 118 px.
			RelativeLayout.LayoutParams marginParams = new RelativeLayout.LayoutParams(
					txtEndTimeHeader.getLayoutParams());

			int marginDp = 59;
			float density = getApplicationContext().getResources()
					.getDisplayMetrics().density;
			int margin = (int) (marginDp * density); // margin in pixels
			marginParams.setMargins(margin, 0, 0, 0);
			txtEndTimeHeader.setLayoutParams(marginParams);

			txtStartTimeHeader.setText(getApplicationContext().getString(
					R.string.table_header_from));
			txtEndTimeHeader.setText(getApplicationContext().getString(
					R.string.table_header_to));
			txtActivityHeader.setText(getApplicationContext().getString(
					R.string.table_header_activity));

			rowHeader.setBackgroundColor(Color.parseColor("#E0E0E0"));

			tl.addView(rowHeader);
		}

		// Totals in milliseconds, split by the entry's break flag into rest and work.
		Long totalTimeMillisWork = 0L;
		Long totalTimeMillisRest = 0L;
		final Date now = new Date();

		Date lastEndDate = null;
		Long lastHistoryItemId = null;

		for (HistoryEntry entry : historyList) {

			final Date lastEndDateFinalCopy = lastEndDate;

			_entries.add(entry);

			// Update sum
			if (entry.getEndTime() != null
					&& entry.getEndTime().getTime() > 0L) {
				if (entry.getIsBreak() == true) {
					totalTimeMillisRest += (entry.getEndTime().getTime() - entry
							.getStartTime().getTime());
				} else {
					totalTimeMillisWork += (entry.getEndTime().getTime() - entry
							.getStartTime().getTime());
				}
			} else {
				if (entry.getIsBreak() == true) {
					// Still running
					totalTimeMillisRest += (now.getTime() - entry
							.getStartTime().getTime());
				} else {
					totalTimeMillisWork += (now.getTime() - entry
							.getStartTime().getTime());
				}
			}

			// Compares this entry's start with the previous entry's end. No gap is possible after
			// the first entry or after an entry whose end is null.
			if (lastEndDate != null && entry.getStartTime() != null) {
				Long millisGap = entry.getStartTime().getTime()
						- lastEndDate.getTime();

				// Don't show below 1 minute and not above 10 hours
				if (millisGap > (60 * 1000) && millisGap < (10 * 60 * 60 * 1000)) {
					LogS.d("updateHistoryTable", "FOUND A GAP (" + millisGap
							+ ")");

					// The gap row is added before this entry's row, so it sits between the two
					// entries it separates. It keeps the ids on both sides and the gap length.
					if (lastHistoryItemId != null) {
						HistoryGap gap = new HistoryGap();
						gap.durationInMillis = entry.getStartTime().getTime()
								- lastEndDate.getTime();
						gap.historyEntryIdBefore = lastHistoryItemId;
						gap.historyEntryIdAfter = entry.getId();

						TableRow row = (TableRow) View.inflate(this,
								R.layout.tr_history_gap, null);

						TextView txtEndTime = (TextView) row
								.findViewById(R.id.txtEndTime);
						txtEndTime.setText(Helpers
								.getDurationStringFromMillis(gap.durationInMillis));
						row.setTag(gap);
						row.setBackgroundColor(Color.parseColor("#F7CBCB"));

						// Offers three ways to fill the gap: extend the earlier entry's end to
						// this entry's start, extend this entry's start back to the earlier end,
						// or create a new entry covering the gap. Dismissing the menu rebuilds the
						// table.
						final View.OnClickListener onClickListener = new View.OnClickListener() {
							public void onClick(final View arg0) {
								arg0.setBackgroundColor(Color.LTGRAY);
								final CharSequence[] items = {
										getApplicationContext()
												.getString(
														R.string.gap_action_extend_previous),
										getApplicationContext()
												.getString(
														R.string.gap_action_extend_following),
										getApplicationContext()
												.getString(
														R.string.gap_action_assign_new),
										getApplicationContext().getString(
												R.string.menu_cancel) };

								AlertDialog.Builder builder = new AlertDialog.Builder(
										MainActivity.this);
								AlertDialog dlg = builder
										.setTitle(
												getApplicationContext()
														.getString(
																R.string.history_item_gap_name))
										.setItems(
												items,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// The 'which' argument
														// contains the index
														// position of the
														// selected item
														switch (which) {
														// The previous entry's end is moved forward to the
														// start of the entry after the gap.
														case 0:
															// Extend previous
															// entry's end time
															// with this gap
															extendEndTime(
																	gap.historyEntryIdBefore,
																	entry.getStartTime());
															break;
														// Uses the copy of the previous end taken at the
														// start of this iteration, because lastEndDate
														// changes as the loop goes on.
														case 1:
															// Extend following
															// entry's start
															// time to cover this
															// gap
															extendStartTime(
																	gap.historyEntryIdAfter,
																	lastEndDateFinalCopy);
															break;
														case 2:
															// Show list of
															// activities,
															// select one,
															// create entry and
															// save
															final Vector<String> choices = Helpers
																	.getAllActivitiesAsStringVector();
															final String[] choicesString = new String[choices
																	.size()];

															int index = 0;
															for (String choice : choices) {
																choicesString[index] = choice;
																index++;
															}

															AlertDialog.Builder builder = new AlertDialog.Builder(
																	MainActivity.this);
															AlertDialog dlg = builder
																	.setTitle(
																			getApplicationContext()
																					.getString(
																							R.string.gap_action_assign_new))
																	.setItems(
																			choicesString,
																			new DialogInterface.OnClickListener() {
																				public void onClick(
																						DialogInterface dialog,
																						int which) {
																					String chosenActivityString = choicesString[which];
																					Long chosenActivityId = Helpers
																							.findActivityIdByDisplayString(chosenActivityString);
																					if (chosenActivityId != null) {
																						LogS.d("Gap handler",
																								"Assigning new activity: "
																										+ chosenActivityString);
																						// The new entry spans exactly the gap, from the
																						// previous end to the following start, and is saved
																						// as a new entry.
																						HistoryEntry e = new HistoryEntry();
																						e.setActivityId(chosenActivityId);
																						e.setStartTime(lastEndDateFinalCopy);
																						e.setEndTime(entry
																								.getStartTime());
																						Helpers.saveHistoryEntry(
																								getApplicationContext(),
																								e,
																								false,
																								false);
																					}
																				}
																			})
																	.create();

															dlg.setCanceledOnTouchOutside(true);
															dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
																public void onDismiss(
																		DialogInterface dialog) {
																	updateHistoryTable();
																}
															});
															dlg.show();
															break;
														default:
															break;
														}
													}

													private void extendStartTime(
															Long historyEntryIdAfter,
															Date timeToExtendStartTo) {
														LogS.d("extendStartTime",
																"Extending start time");
														Helpers.extendHistoryEntryStartTime(
																getApplicationContext(),
																historyEntryIdAfter,
																timeToExtendStartTo);
													}

													private void extendEndTime(
															Long historyEntryId,
															Date timeToExtendEndTo) {
														LogS.d("extendEndTime",
																"Extending end time");
														Helpers.extendHistoryEntryEndTime(
																getApplicationContext(),
																historyEntryId,
																timeToExtendEndTo);
													}
												}).create();

								dlg.setCanceledOnTouchOutside(true);
								dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
									public void onDismiss(DialogInterface dialog) {
										updateHistoryTable();
									}
								});
								dlg.show();
							}
						};

						registerForContextMenu(row);

						row.setOnClickListener(onClickListener);
						tl.addView(row);
					}
				}
			}

			// Updated only after the gap check, so that the next iteration compares its start
			// against this entry's end and id.
			lastEndDate = entry.getEndTime();
			lastHistoryItemId = entry.getId();

			TableRow row = Helpers.getHistoryRowForHistoryEntry(
					getApplicationContext(), entry, _entries.size());
			final Long entryId = entry.getId();
			final Long activityId = entry.getActivityId();
			// A null duration marks an entry whose duration cannot be edited here; the
			// change-duration option then shows an explanation instead of opening the editor.
			final Long durationInMillis = entry.getDurationInMillis(true);

			registerForContextMenu(row);

			// Highlights the row and offers edit, delete, restart, change duration, start time,
			// end time, comment and cancel. The item order fixes the indexes 0 to 7 in the switch,
			// and dismissing the menu rebuilds this table.
			final View.OnClickListener onClickListener = new View.OnClickListener() {
				public void onClick(final View arg0) {
					LogS.d("MainActivity:RowListener", " Clicked ID: "
							+ String.valueOf(entryId));
					arg0.setBackgroundColor(Color.LTGRAY);
					final CharSequence[] items = {
							getApplicationContext().getString(
									R.string.menu_edit),
							getApplicationContext().getString(
									R.string.menu_delete),
							getApplicationContext().getString(
									R.string.menu_restart),
							getApplicationContext().getString(
									R.string.menu_change_duration),
							getApplicationContext().getString(
									R.string.menu_change_start_time),
							getApplicationContext().getString(
									R.string.menu_change_end_time),
							getApplicationContext().getString(
									R.string.menu_change_comment_sub),
							getApplicationContext().getString(
									R.string.menu_cancel) };

					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					AlertDialog dlg = builder.setTitle("")
							.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The 'which' argument contains the index
									// position of the selected item
									switch (which) {
									case 0:
										editHistoryItem(entryId);
										break;
									case 1:
										// Delete
										new AlertDialog.Builder(
												MainActivity.this)
												.setTitle(
														R.string.dlgDeleteEntryTitle)
												.setMessage(
														R.string.dlgDeleteEntryMessage)
												.setPositiveButton(
														R.string.yes,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																Helpers.deleteHistoryEntry(
																		getApplicationContext(),
																		entryId,
																		activityId);
															}

														})
												.setNegativeButton(R.string.no,
														null).show();
										break;
									// Restart stops the activity and then starts it again, in that
									// order.
									case 2:
										// Restart
										Helpers.stopActivity(
												getApplicationContext(),
												activityId);
										Helpers.startActivity(
												getApplicationContext(),
												activityId);
										break;
									case 3:
										// Change duration
										if (durationInMillis != null) {
											Intent intent = new Intent(
													MainActivity.this,
													ChangeDurationActivity.class);
											intent.putExtra("entryId", entryId);
											intent.putExtra("millis",
													durationInMillis);
											startActivityForResult(intent, 83925016);
										} else {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													MainActivity.this);
											builder.setTitle("");
											builder.setMessage(
													R.string.cannot_change_duration_of_running_activity)
													.setPositiveButton(
															R.string.ok, null)
													.create();
											builder.show();
										}
										break;
									case 4:
										// Change start time
										Intent intent = new Intent(
												MainActivity.this,
												DatePickerDialogActivity.class);
										intent.putExtra("entryId", entryId);
										intent.putExtra("type", "time");
										intent.putExtra("nextText",
												getString(R.string.save));
										intent.putExtra(
												"title",
												getString(R.string.qdp_title_start_time));
										intent.putExtra("timeInMillis", entry
												.getStartTime().getTime());
										startActivityForResult(intent, 2947298);
										break;
									case 5:
										// Change end time

										// Don't allow for running activities
										if (entry.isRunning()) {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													MainActivity.this);
											builder.setTitle("");
											builder.setMessage(
													R.string.cannot_change_end_time_of_running_activity)
													.setPositiveButton(
															R.string.ok, null)
													.create();
											builder.show();
										} else {
											Intent intentEndTime = new Intent(
													MainActivity.this,
													DatePickerDialogActivity.class);
											intentEndTime.putExtra("entryId",
													entryId);
											intentEndTime.putExtra("type",
													"time");
											intentEndTime.putExtra("nextText",
													getString(R.string.save));
											intentEndTime
													.putExtra(
															"title",
															getString(R.string.qdp_title_end_time));
											intentEndTime.putExtra(
													"timeInMillis", entry
															.getEndTime()
															.getTime());
											startActivityForResult(
													intentEndTime, 2947299);
										}
										break;
									case 6: {
										// Reloads the entry and offers the same comment menu as
										// for unit entries, saving through saveHistoryEntry
										// instead.
										final HistoryEntry thisItem = Helpers
												.getHistoryItem(
														getApplicationContext(),
														entryId);
										final String currentComment = thisItem == null ? null : thisItem
												.getComment();

										if (thisItem != null) {

											final CharSequence[] items = {
													getApplicationContext()
															.getString(
																	R.string.menu_edit),
													getApplicationContext()
															.getString(
																	R.string.menu_delete),
													getApplicationContext()
															.getString(
																	R.string.copy),
													getApplicationContext()
															.getString(
																	R.string.paste),
													getApplicationContext()
															.getString(
																	R.string.menu_cancel) };

											AlertDialog.Builder builder = new AlertDialog.Builder(
													MainActivity.this);
											AlertDialog dlg = builder
													.setTitle(
															getApplicationContext()
																	.getString(
																			R.string.global_comment))
													.setItems(
															items,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// The 'which' argument contains the index
																	// position of the selected item
																	switch (which) {
																	case 0: {
																		// Edit
																		final EditText input = new EditText(
																				MainActivity.this);
																		input.setText(currentComment);

																		AlertDialog alertToShow = new AlertDialog.Builder(
																				MainActivity.this)
																				.setTitle(
																						getApplicationContext()
																								.getString(
																										R.string.global_comment))
																				.setMessage(
																						Helpers.getActivityName(thisItem
																								.getActivityId()))
																				.setView(
																						input)
																				.setNeutralButton(
																						getApplicationContext()
																								.getString(
																										R.string.menu_delete),
																						new DialogInterface.OnClickListener() {
																							public void onClick(
																									DialogInterface dialog,
																									int whichButton) {
																								// Delete
																								// Ano you're sure?
																								new AlertDialog.Builder(
																										MainActivity.this)
																										.setTitle(
																												R.string.dlgDeleteComment)
																										.setMessage(
																												R.string.dlgDeleteCommentMessage)
																										.setPositiveButton(
																												R.string.yes,
																												new DialogInterface.OnClickListener() {
																													public void onClick(
																															DialogInterface dialog,
																															int which) {
																														thisItem.setComment("");
																														Helpers.saveHistoryEntry(
																																getApplicationContext(),
																																thisItem,
																																true,
																																false);

																														LogS.d("MainActivity:changeComment",
																																"Deleting comment for entry id # "
																																		+ thisItem
																																				.getId());
																														Toast.makeText(
																																getApplicationContext(),
																																getApplicationContext()
																																		.getString(
																																				R.string.menu_comment_toast_deleted),
																																Toast.LENGTH_SHORT)
																																.show();
																													}

																												})
																										.setNegativeButton(
																												R.string.no,
																												null)
																										.show();

																							}
																						})
																				.setPositiveButton(
																						getApplicationContext()
																								.getString(
																										R.string.save),
																						new DialogInterface.OnClickListener() {
																							public void onClick(
																									DialogInterface dialog,
																									int whichButton) {
																								Editable value = input
																										.getText();
																								String newComment = value
																										.toString();

																								// Comments with ';' or '|' are refused with a
																								// message; any other text, including empty text, is
																								// saved and the screen is rebuilt.
																								boolean error = false;
																								// ';' and '|' are not allowed in comments
																								if (newComment
																										.contains(";")
																										|| newComment
																												.contains("|")) {
																									error = true;
																									AlertDialog.Builder builder = new AlertDialog.Builder(
																											MainActivity.this);
																									builder.setMessage(
																											R.string.comment_invalid_characters)
																											.setPositiveButton(
																													R.string.ok,
																													null)
																											.create();
																									builder.show();
																								}

																								if (error == false) {
																									thisItem.setComment(newComment);
																									Helpers.saveHistoryEntry(
																											getApplicationContext(),
																											thisItem,
																											true,
																											false);

																									LogS.d("MainActivity:changeComment",
																											"Saving comment for entry id # "
																													+ thisItem
																															.getId()
																													+ ": "
																													+ newComment);
																									updateView();
																								}
																							}
																						})
																				.setNegativeButton(
																						getApplicationContext()
																								.getString(
																										R.string.menu_cancel),
																						new DialogInterface.OnClickListener() {
																							public void onClick(
																									DialogInterface dialog,
																									int whichButton) {
																								// Canceled.
																							}
																						})
																				.create();
																		alertToShow
																				.getWindow()
																				.setSoftInputMode(
																						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
																		alertToShow
																				.show();
																	}
																		break;
																	case 1:
																		// Delete
																		// Ano you're sure?
																		new AlertDialog.Builder(
																				MainActivity.this)
																				.setTitle(
																						R.string.dlgDeleteComment)
																				.setMessage(
																						R.string.dlgDeleteCommentMessage)
																				.setPositiveButton(
																						R.string.yes,
																						new DialogInterface.OnClickListener() {
																							public void onClick(
																									DialogInterface dialog,
																									int which) {
																								thisItem.setComment("");
																								Helpers.saveHistoryEntry(
																										getApplicationContext(),
																										thisItem,
																										true,
																										false);

																								LogS.d("MainActivity:changeComment",
																										"Deleting comment for entry id # "
																												+ thisItem
																														.getId());
																								Toast.makeText(
																										getApplicationContext(),
																										getApplicationContext()
																												.getString(
																														R.string.menu_comment_toast_deleted),
																										Toast.LENGTH_SHORT)
																										.show();
																							}

																						})
																				.setNegativeButton(
																						R.string.no,
																						null)
																				.show();
																		break;
																	case 2:

																		// Copies the comment to the clipboard as plain text
																		// and confirms with a toast.
																		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
																		if (clipboard != null) {
																			ClipData clip = ClipData
																					.newPlainText(
																							getApplicationContext()
																									.getString(
																											R.string.global_comment),
																							currentComment);
																			clipboard
																					.setPrimaryClip(clip);
																			LogS.d("MainActivity:changeComment",
																					"Copied comment for entry id # "
																							+ thisItem
																									.getId());
																			Toast.makeText(
																					getApplicationContext(),
																					getApplicationContext()
																							.getString(
																									R.string.menu_comment_toast_copied),
																					Toast.LENGTH_SHORT)
																					.show();
																		}

																		break;
																	// Only the first clip item's text is used. A clip
																	// without text shows the "no clipboard data" toast
																	// and leaves the comment unchanged.
																	case 3: {
																		ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
																		getApplicationContext()
																				.getContentResolver();
																		if (clipboard2 != null) {
																			ClipData clip2 = clipboard2
																					.getPrimaryClip();
																			if (clip2 != null) {
																				String text = null;

																				ClipData.Item item = clip2
																						.getItemAt(0);

																				// Gets the text of the first
																				// ClipData Item
																				CharSequence sequence = item
																						.getText();

																				if (sequence != null) {
																					// If the Sequence from the Item is not
																					// null, use it as a String
																					text = sequence
																							.toString();
																				}
																				if (text != null) {
																					thisItem.setComment(text);
																					Helpers.saveHistoryEntry(
																							getApplicationContext(),
																							thisItem,
																							true,
																							false);

																					LogS.d("MainActivity:changeComment",
																							"Pasting comment for entry id # "
																									+ thisItem
																											.getId());
																					Toast.makeText(
																							getApplicationContext(),
																							getApplicationContext()
																									.getString(
																											R.string.menu_comment_toast_pasted),
																							Toast.LENGTH_SHORT)
																							.show();
																				} else {
																					Toast.makeText(
																							getApplicationContext(),
																							getApplicationContext()
																									.getString(
																											R.string.menu_comment_toast_no_clipboard_data),
																							Toast.LENGTH_SHORT)
																							.show();
																				}
																			} else {
																				Toast.makeText(
																						getApplicationContext(),
																						getApplicationContext()
																								.getString(
																										R.string.menu_comment_toast_no_clipboard_data),
																						Toast.LENGTH_SHORT)
																						.show();
																			}
																		}
																	}
																		break;
																	default:
																		break;
																	}
																}
															}).create();

											dlg.setCanceledOnTouchOutside(true);
											dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
												public void onDismiss(
														DialogInterface dialog) {
													updateHistoryTable();
												}
											});
											dlg.show();
										}
										break;
									}
									default:
										break;
									}
								}
							}).create();

					dlg.setCanceledOnTouchOutside(true);
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							updateHistoryTable();
						}
					});
					dlg.show();
				}
			};

			row.setOnClickListener(onClickListener);

			tl.addView(row);
		}

		// Add summary row if we have at least one row
		if (historyList.size() > 0) {
			TableRow row = (TableRow) View.inflate(this,
					R.layout.tr_main_today_summary, null);
			TextView txtSum = (TextView) row.findViewById(R.id.txtSum);
			TextView txtRest = (TextView) row.findViewById(R.id.txtRest);

			txtSum.setTypeface(Typeface.MONOSPACE);
			txtRest.setTypeface(Typeface.MONOSPACE);

			// Adds the unit sums, converted from seconds to milliseconds, to the timed totals: 900
			// s of unit work adds 900000 ms.
			if (currentHistoryTableUnitWorkSum != null
					&& currentHistoryTableUnitWorkSum > 0) {
				Long sumMillisOfUnitBasedEntries = (long) (currentHistoryTableUnitWorkSum * 1000);
				totalTimeMillisWork += sumMillisOfUnitBasedEntries;
			}

			if (currentHistoryTableUnitNonWorkSum != null
					&& currentHistoryTableUnitNonWorkSum > 0) {
				Long sumMillisOfUnitBasedEntries = (long) (currentHistoryTableUnitNonWorkSum * 1000);
				totalTimeMillisRest += sumMillisOfUnitBasedEntries;
			}

			String sumWork = getResources().getString(
					R.string.history_header_work);

			// Each total is formatted as hours and left-padded with spaces to width 5. Both labels
			// use a monospace font so that the columns line up.
			sumWork += Helpers.padLeft(
					Helpers.getDurationStringAsHours(totalTimeMillisWork,
							false), 5, ' ');
			txtSum.setText(sumWork);

			String sumRest = getResources().getString(
					R.string.history_header_other);
			sumRest += Helpers.padLeft(
					Helpers.getDurationStringAsHours(totalTimeMillisRest,
							false), 5, ' ');
			txtRest.setText(sumRest);
			tl.addView(row);
		}

		LogS.d("MainActivity", "Entry count: " + _entries.size());

		// No history entries, highlight help
		if (_entries.size() == 0 && currentHistoryTableUnitRowCount <= 0) {
			TextView noHistoryHint = (TextView) findViewById(R.id.textViewHintNoHistory);
			noHistoryHint.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Like the other callbacks below, it ignores its argument and rebuilds the whole screen.
	 */
	@Override
	@Rename
	public void historyItemDeleted(Long id) {
		LogS.d("MainActivity", "historyItemDeleted");
		updateView();
	}

	@Override
	@Rename
	public void activityChanged(TTActivity activity) {
		LogS.d("MainActivity", "activityChanged");
		updateView();
	}

	@Override
	@Rename
	public void historyItemChanged(HistoryEntry entry) {
		LogS.d("MainActivity", "historyItemChanged");
		updateView();
	}

	@Override
	@Rename
	public void historyItemCreated(HistoryEntry entry) {
		LogS.d("MainActivity", "historyItemCreated");
		updateView();
	}

	/**
	 * Unit entry created elsewhere; the rebuild recomputes the unit sums and the summary row.
	 */
	@Override
	@Rename
	public void historyItemUnitCreated(HistoryEntryUnit entry) {
		// Update views
		LogS.d("MainActivity", "historyItemUnitCreated");
		updateView();
	}

	@Override
	@Rename
	public void historyItemUnitChanged(HistoryEntryUnit entry) {
		// Update views
		LogS.d("MainActivity", "historyItemUnitChanged");
		updateView();
	}

	@Override
	public void historyItemUnitDeleted(Long id) {
		LogS.d("MainActivity", "historyItemUnitDeleted");
		updateView();
	}

}
