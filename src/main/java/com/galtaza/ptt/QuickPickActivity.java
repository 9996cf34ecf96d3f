/*
 * Lists the current group's activities in display order so the user can pick one to start or drag
 * one to a new position. A drag ends in the drop listener, which rotates the shared activities
 * list, refreshes the adapter and writes each item's new index as its display order. A tap maps
 * the row to an activity id and returns it to the caller as the 'activityId' extra with RESULT_OK.
 * When purchases have been checked, the app is not the full version and five or more activities
 * exist, the 'unlimited' in-app purchase is offered first. onActivityResult hands the purchase
 * flow's result to the shared IabHelper.
 */
package com.galtaza.ptt;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

public class QuickPickActivity extends ListActivity {

	/**
	 * Set from getListView in onCreate, so the layout's list must be a TouchInterceptor; the drop
	 * listener uses it to reach the adapter.
	 */
	private TouchInterceptor mList;
	/**
	 * Moves the item at from to position to by shifting every item in between one step toward
	 * from. For example, [A,B,C,D] with from 1 and to 3 becomes [A,C,D,B]; from 3 and to 1 gives
	 * [A,D,B,C]; from equal to to leaves the list unchanged.
	 */
	private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
		public void drop(int from, int to) {

			LogS.d("", "Droplisten from:" + from + " to:" + to);

			// A direction of -1 walks down for an upward move and 1 walks up for a downward move.
			// The loop stops when i reaches to, so i + direction never passes to.
			int direction;
			direction = -1;
			int loop_start = from;
			int loop_end = to;
			if (from < to) {
				direction = 1;
			}

			// The dragged item is kept here before the loop overwrites its slot.
			TTActivity target = activities.get(from);
			LogS.d("", "target: " + target);
			for (int i = loop_start; i != loop_end; i += direction) {
				LogS.d("", "replacing: " + activities.get(i));
				LogS.d("", "     with: " + activities.get(i + direction));
				activities.set(i, activities.get(i + direction));
			}
			activities.set(to, target);

			LogS.d("", "Changed list is: " + activities.toString());
			
			((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();

			// Update the display order in the database - all activities,
			// from first to last
			for (TTActivity a : activities) {

				// Every item's index is rewritten, not only the moved one, since a single drag
				// shifts all items between from and to.
				Helpers.updateActivityDisplayOrder(getApplicationContext(), a
						.getId(), activities.indexOf(a));

			}

		}
	};
	
	/**
	 * Shared by onCreate, the drop listener and onListItemClick; the adapter wraps this same list,
	 * so its order is the on-screen order.
	 */
	private List<TTActivity> activities = null;

	public void onDestroy() {
		super.onDestroy();
	}	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.quick_pick);

		activities = Helpers.getActivitiesForCurrentActivityGroup(this.getApplicationContext());
		// Sorting by the stored display order shows the positions saved by earlier drags.
		Collections.sort(activities, new DisplayOrderComparator());

		ArrayAdapter adp = new ArrayAdapter<TTActivity>(this,
				R.layout.quick_pick_row, activities);
		this.setListAdapter(adp);

		mList = (TouchInterceptor) getListView();
		mList.setDropListener(mDropListener);

		// Register to receive context menus when the user selects items within
		// the activity
		registerForContextMenu(mList);

	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row text is mapped back to an id. A null result returns nothing and leaves the
		// screen open.
		String selection = activities.get(position).toString();
		final Long activityIdToStart = Helpers.findActivityIdByDisplayString(selection);
		if (activityIdToStart != null) {
			
			// When purchases have not been checked, the else branch below returns the selection
			// with no activity limit applied.
			if (Singleton.getInstance().isIabChecked()) {

				// Without the unlimited version the user may not go beyond five activities
				if(!Singleton.getInstance().isFullVersion() &&
					Helpers.getNumberOfTotalActivities(getApplicationContext()) >= 5) {
				
	                // Offer the user the chance to get unlimited version:	
					new AlertDialog.Builder(this)
					.setTitle(R.string.get_unlimited_dialog_title)
					.setMessage(R.string.get_unlimited_dialog_message)
					.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
		                    // The listener built here decides what happens when the 'unlimited'
		                    // purchase flow ends.
		                    public void onClick(DialogInterface dialog, int which) {
						
		                    	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
		                    					= new IabHelper.OnIabPurchaseFinishedListener() {
		                            public void onIabPurchaseFinished(IabResult result, 
		                                    Purchase purchase) 
		                            {
		                               // A failed or cancelled purchase closes the screen without
		                               // setting a result, so the caller gets no activity id.
		                               if (result.isFailure()) {
		                                finish();
		                               }      
		                               else if (purchase.getSku().equals("unlimited")) {
		  					          // On an 'unlimited' purchase the full-version flags are set
		  					          // in Singleton, and the id is returned only when the
		  					          // confirmation button is pressed.
		  					          AlertDialog.Builder builder = new AlertDialog.Builder(QuickPickActivity.this);
								      builder.setMessage(R.string.activated_dialog_message)
								  	    .setTitle(R.string.activated_dialog_title)
								  	    .setPositiveButton(R.string.activated_dialog_button_text,
								  	    		new DialogInterface.OnClickListener() {
		                                    public void onClick(DialogInterface dialog, int which) {
		                                    	// Return the selected activityId to the caller
		                                    	Intent resultIntent = new Intent();
		                                    	resultIntent.putExtra("activityId", activityIdToStart);
		                                    	setResult(RESULT_OK, resultIntent);
		                                    	finish();
		                                    }
		  					          })
		  	    			     .create();
								      builder.show(); 
								              Singleton.getInstance().setIabChecked(true);
								              Singleton.getInstance().setFullVersion(true);

		                               } 
		                                    else if (purchase.getSku().equals("android.test.purchased"))
		                                    {
		                                        // The test SKU is handled like the real one, but it
		                                        // is also consumed afterwards so the test item can
		                                        // be bought again.
		                                        LogS.d("", "android.test.purchased purchased successfully" + result);
		                                            
				   					          AlertDialog.Builder builder = new AlertDialog.Builder(QuickPickActivity.this);
										      builder.setMessage(R.string.activated_dialog_message)
										  	    .setTitle(R.string.activated_dialog_title)
										  	    .setPositiveButton(R.string.activated_dialog_button_text,
										  	    		new DialogInterface.OnClickListener() {
				                                    public void onClick(DialogInterface dialog, int which) {
				                                    	// Return the selected activityId to the caller
				                                    	Intent resultIntent = new Intent();
				                                    	resultIntent.putExtra("activityId", activityIdToStart);
				                                    	setResult(RESULT_OK, resultIntent);
				                                    	finish();
				                                    }
				  					          })
		          	    			      .create();
										      builder.show(); 
										      
										      Singleton.getInstance().setIabChecked(true);
										      Singleton.getInstance().setFullVersion(true);
										      
										      
									          if (purchase != null) {   // Consume the purchase
										            	Singleton.getInstance().getMHelper().consumeAsync(purchase, 
									                                    new IabHelper.OnConsumeFinishedListener() {
									                        public void onConsumeFinished(Purchase purchase, IabResult result) 
									                        {      // Purchase was consumed               
									                            LogS.d("", "onConsumeFinished: " + result);        
									                        }
									                });
									          }
									          
									          
		                                    }
		                            }
		                            }; 
		
			                        // Without a helper, the yes button does nothing further and
			                        // the screen stays open.
			                        IabHelper mHelper = Singleton.getInstance().getMHelper();
			                        if (mHelper != null) {
			                      		// If the helper still marks an async operation in
			                      		// progress, that flag is ended first so a new purchase
			                      		// flow can be launched.
			                      		if (mHelper.mAsyncInProgress) {
			                  	      		if (mHelper != null) mHelper.flagEndAsync();
			                      		}

			                      		// Request code 10001 comes back through onActivityResult,
			                      		// which hands it to this helper.
			                      		mHelper.launchPurchaseFlow(QuickPickActivity.this, "unlimited", 10001,
			                      				mPurchaseFinishedListener, 
			                                    "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");	
			                        }
		
		                    }
					})
		
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						// Declining shows a notice, then closes the screen without a result once
						// it is acknowledged.
						public void onClick(DialogInterface dialog, int which) {
		                    
							AlertDialog.Builder builder = new AlertDialog.Builder(QuickPickActivity.this);
							builder.setMessage(R.string.get_unlimited_dialog_cancelled_message)
						     .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) {
		                                    	finish();
				                      }
		                         })
							     .create();
							  builder.show(); 
								
		                    }
					})
					.show();

				} else {
					// Continue with user licence unchanged
					Intent resultIntent = new Intent();
					// Reached for the full version or with fewer than five activities in total;
					// for example, four activities on the free version still return the id
					// directly.
					resultIntent.putExtra("activityId", activityIdToStart);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
				
			}
			else {
				// Purchases have not been checked - return the selection unchanged
				Intent resultIntent = new Intent();
				resultIntent.putExtra("activityId", activityIdToStart);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		
		} else {
			LogS.d("QDP:onListItemClick", "activityIdToStart is null.");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.quick_pick, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		switch(item.getItemId()) {
		   // Cancel closes without calling setResult, so the caller sees no selection.
		   case R.id.action_cancel:
				finish();
			   break;
		   default:
			   handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{    
	    // The purchase flow started in onListItemClick returns here, and handleActivityResult
	    // reports whether the result belonged to it.
	    super.onActivityResult(requestCode, resultCode, data);
	    // Pass on the activity result to the helper for handling
	    if (!Singleton.getInstance().getMHelper().handleActivityResult(requestCode, resultCode, data)) {
	    	// not handled, so handle it normally
	        super.onActivityResult(requestCode, resultCode, data);
	    }    
	}		

}
