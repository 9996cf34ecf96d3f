/*
 * Holds the app's shared in-memory state in one lazily created instance: the current group id, the
 * lists of activities and groups, a string-keyed preference table, a day comment cache, purchase
 * flags and an IabHelper. Preferences live in a Properties object that loadPrefs fills from the
 * config table and savePrefs writes back row by row, so setPref alone changes only memory. Six
 * listener vectors let screens register for activity, history, group, day comment, date and filter
 * events. Each notify method calls every registered listener in registration order on the caller's
 * thread.
 */
package com.galtaza.ptt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allatori.annotations.Rename;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

@Rename
public class Singleton {

	/**
	 * Created by the first getInstance call and kept for the life of the class, so every caller
	 * shares the same state.
	 */
	private static Singleton instance = null;

	private IabHelper mHelper = null;
	/**
	 * Starts at 1; setCurrentActivityGroup replaces it only with a non-null id of zero or more.
	 */
	private Long currentActivityGroup = 1l;
	/**
	 * Returned by reference from getAllActivities, so a change made by any caller is seen by all
	 * others.
	 */
	private Vector<TTActivity> allActivities = new Vector<TTActivity>();
	private Vector<ActivityGroup> allGroups = new Vector<ActivityGroup>();
	/**
	 * Protected so same-package code reads and writes it directly; nothing in this class changes
	 * it from the empty string.
	 */
	protected String currentActivityFilter = "";
	/**
	 * In-memory copy of the config table's key/value rows; getPref and setPref work only on this
	 * copy until savePrefs writes it out.
	 */
	private Properties prefs = new Properties();
	/**
	 * loadPrefs does not set this flag, so it stays false unless another class sets it.
	 */
	protected boolean loadedPrefs = false;
	/**
	 * Shared across screens because the instance is shared; nothing in this class fills or clears
	 * it.
	 */
	protected HashMap<String, DayComment> dayCommentCache = new HashMap<String, DayComment>();
	protected boolean restoreInProgress = false;
	/**
	 * Neither purchase flag is written to prefs, so both start false in each new process until
	 * their setters run.
	 */
	private boolean iabChecked = false;
	private boolean isFullVersion = false;


	// Listeners
	private Vector<ActivityListener> activityListeners = new Vector<ActivityListener>();
	/**
	 * Unlike activityListeners, the vectors below refuse a second MainActivity listener and keep
	 * the first one; see addHistoryListener.
	 */
	private Vector<HistoryListener> historyListeners = new Vector<HistoryListener>();
	private Vector<GroupListener> groupListeners = new Vector<GroupListener>();
	private Vector<DayCommentListener> dayCommentListeners = new Vector<DayCommentListener>();
	private Vector<GoToDateListener> goToDateListeners = new Vector<GoToDateListener>();
	private Vector<ActivityFilterListener> activityFilterListeners = new Vector<ActivityFilterListener>();

	// UI stuff
	protected boolean toastHistoryViewSwipeHintShown = false;


	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private Singleton() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	protected static Singleton getInstance() {
		if(Singleton.instance == null) {
			Singleton.instance = new Singleton();
		}
		return Singleton.instance;
	}

	protected Long getCurrentActivityGroup() {
		return this.currentActivityGroup;
	}

	/**
	 * A null or negative id is only logged as an error and leaves the current group unchanged.
	 * With save true, id 3 is stored as the string "3" under "current_group" and then every
	 * preference is written to the database.
	 */
	protected void setCurrentActivityGroup(Context c, Long id, boolean save) {
		if(id != null && id >= 0) {
			LogS.d("setCurrentActivityGroup", "Changing to id: " + id);
			this.currentActivityGroup = id;

			if(save) {
				// Store group id in prefs
				this.setPref("current_group", "" + this.currentActivityGroup);
				this.savePrefs(c);
			}
		} else {
			LogS.e("", "Invalid group id to switch to: " + id);
		}
	}

	/**
	 * If a registered listener has the same class as the new one and that class name ends with
	 * MainActivity, it is dropped first, so a recreated MainActivity replaces its old instance
	 * instead of both getting events. The listener is then added unless the vector already
	 * contains it by equals, and the result tells whether it was added.
	 */
	protected boolean addActivityListener(ActivityListener listener) {
		LogS.d("Singleton:addActivityListener", listener.toString());

		LogS.d("Singleton:addActivityListener", "Size before: " + this.activityListeners.size());

		// Removals are collected first because removing from activityListeners inside the for-each
		// loop would make its iterator throw ConcurrentModificationException.
		Vector<ActivityListener> listenersToRemove = new Vector<ActivityListener>();
		for(ActivityListener l : this.activityListeners) {
			// Class.toString() gives for example "class com.galtaza.ptt.MainActivity", so equal
			// strings mean the same class name.
			if(l.getClass().toString().equals(listener.getClass().toString())) {
				if(l.getClass().toString().endsWith("MainActivity")) {
					listenersToRemove.add(l);
				}
			}
		}
		for(ActivityListener l : listenersToRemove) {
			LogS.d("Singleton:addActivityListener", "Removed existing listener for class: " + l.getClass().toString());
			this.activityListeners.remove(l);
		}

		boolean added = true;
		// Checked after the purge, so re-adding the very MainActivity object that was just removed
		// succeeds and returns true.
		if(this.activityListeners.contains(listener)) {
			LogS.d("Singleton:addActivityListener", "NOT ADDED");
			added = false;
		} else {
			LogS.d("Singleton:addActivityListener", "ADDED");
			added = this.activityListeners.add(listener);
			LogS.d("Singleton:addActivityListener", "Size after: " + this.activityListeners.size());
		}
		return added;
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	protected boolean removeActivityListener(ActivityListener listener) {
		LogS.d("Singleton:removeActivityListener", listener.toString());

		boolean ret = this.activityListeners.remove(listener);
		return ret;
	}

	/**
	 * Refuses the listener if it is already registered, or if a listener of the same class is
	 * registered and that class name ends with MainActivity; returns true only when it was added.
	 * Listeners of any other class are accepted once per instance.
	 */
	protected boolean addHistoryListener(HistoryListener listener) {
		boolean classFound = false;
		// classFound ends true only when a same-class entry exists and its name ends with
		// MainActivity; entries of other classes never change it.
		for(HistoryListener l : this.historyListeners) {
			if(l.getClass().toString().equals(listener.getClass().toString())) {
				classFound = true;
				// TODO: remove hardcoded value
				if(!l.getClass().toString().endsWith("MainActivity")) {
					classFound = false;
				}
			}
		}

		boolean add = true;
		if(this.historyListeners.contains(listener) || classFound) {
			LogS.d("Singleton:addHistoryListener", "NOT ADDED");
			add = false;
		} else {
			LogS.d("Singleton:addHistoryListener", "ADDED");
			add = this.historyListeners.add(listener);
		}
		return add;
	}

	protected boolean removeHistoryListener(HistoryListener listener) {
		boolean ret = this.historyListeners.remove(listener);
		return ret;
	}

	/**
	 * Same acceptance rule as addHistoryListener, applied to the day comment listeners.
	 */
	protected boolean addDayCommentListener(DayCommentListener listener) {
		boolean classFound = false;
		for(DayCommentListener l : this.dayCommentListeners) {
			if(l.getClass().toString().equals(listener.getClass().toString())) {
				classFound = true;
				// TODO: remove hardcoded value
				if(!l.getClass().toString().endsWith("MainActivity")) {
					classFound = false;
				}
			}
		}

		boolean add = true;
		if(this.dayCommentListeners.contains(listener) || classFound) {
			LogS.d("addDayCommentListener", "NOT ADDED");
			add = false;
		} else {
			LogS.d("addDayCommentListener", "ADDED");
			add = this.dayCommentListeners.add(listener);
		}
		return add;
	}

	protected boolean removeDayCommentListener(DayCommentListener listener) {
		boolean ret = this.dayCommentListeners.remove(listener);
		return ret;
	}

	/**
	 * Same acceptance rule as addHistoryListener, applied to the go-to-date listeners.
	 */
	protected boolean addGoToDateListener(GoToDateListener listener) {
		boolean classFound = false;
		for(GoToDateListener l : this.goToDateListeners) {
			if(l.getClass().toString().equals(listener.getClass().toString())) {
				classFound = true;
				// TODO: remove hardcoded value
				if(!l.getClass().toString().endsWith("MainActivity")) {
					classFound = false;
				}
			}
		}

		boolean add = true;
		if(this.goToDateListeners.contains(listener) || classFound) {
			LogS.d("addGoToDateListener", "NOT ADDED");
			add = false;
		} else {
			LogS.d("addGoToDateListener", "ADDED");
			add = this.goToDateListeners.add(listener);
		}
		return add;
	}

	protected boolean removeGoToDateListener(GoToDateListener listener) {
		boolean ret = this.goToDateListeners.remove(listener);
		return ret;
	}

	/**
	 * Same acceptance rule as addHistoryListener, applied to the filter listeners.
	 */
	protected boolean addActivityFilterListener(ActivityFilterListener listener) {
		boolean classFound = false;
		for(ActivityFilterListener l : this.activityFilterListeners) {
			if(l.getClass().toString().equals(listener.getClass().toString())) {
				classFound = true;
				// TODO: remove hardcoded value
				if(!l.getClass().toString().endsWith("MainActivity")) {
					classFound = false;
				}
			}
		}

		boolean add = true;
		if(this.activityFilterListeners.contains(listener) || classFound) {
			LogS.d("addActivityFilterListener", "NOT ADDED");
			add = false;
		} else {
			LogS.d("addActivityFilterListener", "ADDED");
			add = this.activityFilterListeners.add(listener);
		}
		return add;
	}

	protected boolean removeActivityFilterListener(ActivityFilterListener listener) {
		boolean ret = this.activityFilterListeners.remove(listener);
		return ret;
	}

	/**
	 * Runs each callback synchronously; a listener that registers or unregisters during its
	 * callback makes the Vector iterator throw ConcurrentModificationException, and the same holds
	 * for every notify method here.
	 */
	protected void notifyActivityFilterListenerAboutChangedFilterString(String filter) {
		for(ActivityFilterListener listener : this.activityFilterListeners) {
			listener.filterChanged(filter);
		}
	}

	protected void notifyActivityListenersAboutStartedActivity(Long id) {
		for(ActivityListener listener : this.activityListeners) {
			listener.activityStarted(id);
		}
	}

	protected void notifyActivityListenersAboutStoppedActivity(Long id) {
		for(ActivityListener listener : this.activityListeners) {
			listener.activityStopped(id);
		}
	}

	protected void notifyActivityListenersAboutNewlyCreatedActivity(TTActivity activity) {
		for(ActivityListener listener : this.activityListeners) {
			listener.activityCreated(activity);
		}
	}

	protected void notifyActivityListenersAboutChangedActivity(TTActivity activity) {
		for(ActivityListener listener : this.activityListeners) {
			listener.activityChanged(activity);
		}
	}

	protected void notifyActivityListenersAboutDeletedActivity(Long id) {
		for(ActivityListener listener : this.activityListeners) {
			listener.activityDeleted(id);
		}
	}

	/**
	 * Returns the live vector, not a copy.
	 */
	protected Vector<TTActivity> getAllActivities() {
		return allActivities;
	}

	/**
	 * Replaces the reference; vectors already handed out by getAllActivities keep their old
	 * contents.
	 */
	protected void setAllActivities(Vector<TTActivity> allActivities) {
		this.allActivities = allActivities;
	}

	protected void notifyHistoryListenersAboutDeletedHistoryItem(Long id) {
		for(HistoryListener listener : this.historyListeners) {
			listener.historyItemDeleted(id);
		}
	}

	protected void notifyHistoryListenersAboutDeletedHistoryItemUnit(Long id) {
		for(HistoryListener listener : this.historyListeners) {
			listener.historyItemUnitDeleted(id);
		}
	}

	protected void notifyHistoryListenersAboutChangedHistoryItem(HistoryEntry entry) {
		for(HistoryListener listener : this.historyListeners) {
			listener.historyItemChanged(entry);
		}
	}

	protected void notifyHistoryListenersAboutChangedHistoryItemUnit(HistoryEntryUnit entry) {
		for(HistoryListener listener : this.historyListeners) {
			listener.historyItemUnitChanged(entry);
		}
	}

	protected void notifyHistoryListenersAboutNewlyCreatedHistoryItem(HistoryEntry entry) {
		for(HistoryListener listener : this.historyListeners) {
			listener.historyItemCreated(entry);
		}
	}

	protected void notifyHistoryListenersAboutNewlyCreatedHistoryItemUnit(HistoryEntryUnit entry) {
		for(HistoryListener listener : this.historyListeners) {
			listener.historyItemUnitCreated(entry);
		}
	}

	/**
	 * Gives defaultValue when the key is absent, for example before loadPrefs has run.
	 */
	protected String getPref(String key, String defaultValue) {
		return prefs.getProperty(key, defaultValue);
	}

	/**
	 * Returns the live Properties, so changes made through it are also saved by savePrefs.
	 */
	protected Properties getPrefs() {
		return prefs;
	}

	/**
	 * Changes memory only, so savePrefs is needed to persist it; a null key or value makes
	 * Properties throw NullPointerException.
	 */
	protected void setPref(String key, String value) {
		prefs.setProperty(key, value);
	}

	/**
	 * Copies every config row into prefs and overwrites same-named keys. Rows whose value is null
	 * are skipped, and keys missing from the table keep their in-memory values because prefs is
	 * not cleared first.
	 */
	protected void loadPrefs(Context c) {
		LogS.d("loadPrefs", "Loading preferences");
		DatabaseManager db = new DatabaseManager(c);
		SQLiteDatabase dbConn = db.getReadableDatabase();
		String selectQuery = "SELECT key, value FROM config";

		Cursor cursor = dbConn.rawQuery(selectQuery, null);
		LogS.d("loadPrefs", "Number of prefs: " + cursor.getCount());
		// looping through all rows and adding them to the prefs
		if (cursor.moveToFirst()) {
			do {
				String key = cursor.getString(0);
				String value = cursor.getString(1);

				if(value != null) {
					LogS.d("loadPrefs", "Key: " + key + ", value: " + value);
					prefs.setProperty(key, value);
				}
			} while (cursor.moveToNext());
		}
		// The cursor is closed before the connection it reads from, then the helper.
		cursor.close();

		dbConn.close();
		db.close();
	}

	/**
	 * Writes every key, not only changed ones: each key is first tried as an update of the row
	 * with that key, and if no row matches it is inserted. An insert failure returns -1, which is
	 * logged, and the loop goes on with the next key.
	 */
	protected void savePrefs(Context c) {
		DatabaseManager db = new DatabaseManager(c);
		// get connection
		LogS.d("savePrefs", "Opening DB connection");
		SQLiteDatabase dbConn = db.getWritableDatabase();
		// update each preference, insert it if it doesn't exist yet

		Iterator it = prefs.keySet().iterator();
		while(it.hasNext()) {
			String key = (String) it.next();
			String value = prefs.getProperty(key);

			ContentValues values = new ContentValues();
			values.put("key", key);
			// getProperty returns null only when the stored object is not a String, and such a key
			// is then saved as SQL NULL, which loadPrefs skips on reading.
			if(value == null) {
				values.putNull("value");
			} else {
				values.put("value", value);
			}

			int rowsAffected = dbConn.update("config", values, "key=?", new String[] { key });
			if(rowsAffected == 0) {
				long newRowId = dbConn.insert("config", null, values);
				if(newRowId == -1) {
					LogS.e("savePrefs", "Error while saving preference. Key: \"" + key + "\", value: \"" + value + "\"");
				}
				LogS.d("savePrefs", "New row ID (config): " + newRowId);
			} else {
				LogS.d("savePrefs", "Updated preference. Key: \"" + key + "\", value: \"" + value + "\"");
			}
		}

		dbConn.close();
		db.close();
	}

	protected Vector<ActivityGroup> getAllGroups() {
		return allGroups;
	}

	/**
	 * Like setAllActivities, this swaps the reference rather than changing the old vector.
	 */
	protected void setAllGroups(Vector<ActivityGroup> allGroups) {
		this.allGroups = allGroups;
	}

	protected void notifyGroupListenersAboutDeletedGroup(Long id) {
		for(GroupListener listener : this.groupListeners) {
			listener.groupDeleted(id);
		}
	}

	protected void notifyGroupListenersAboutNewlyCreatedGroup(ActivityGroup group) {
		for(GroupListener listener : this.groupListeners) {
			listener.groupAdded(group);
		}
	}

	protected void notifyGroupListenersAboutChangedGroup(ActivityGroup group) {
		for(GroupListener listener : this.groupListeners) {
			listener.groupChanged(group);
		}
	}

	protected void notifyDayCommentListenersAboutDeletedDayComment(Long id) {
		for(DayCommentListener listener : this.dayCommentListeners) {
			listener.dayCommentDeleted(id);
		}
	}

	protected void notifyDayCommentListenersAboutNewlyCreatedDayComment(DayComment dayComment) {
		for(DayCommentListener listener : this.dayCommentListeners) {
			listener.dayCommentAdded(dayComment);
		}
	}

	protected void notifyDayCommentListenersAboutChangedDayComment(DayComment dayComment) {
		for(DayCommentListener listener : this.dayCommentListeners) {
			listener.dayCommentChanged(dayComment);
		}
	}

	protected void notifyGoToDateListenersAboutGoToDate(Date date) {
		for(GoToDateListener listener : this.goToDateListeners) {
			listener.goToDate(date);
		}
	}

	protected boolean isIabChecked() {
		return iabChecked;
	}

	protected void setIabChecked(boolean iabChecked) {
		this.iabChecked = iabChecked;
	}

	protected boolean isFullVersion() {
		return isFullVersion;
	}

	protected void setFullVersion(boolean isFullVersion) {
		this.isFullVersion = isFullVersion;
	}

	/**
	 * Null until setMHelper is called.
	 */
	public IabHelper getMHelper() {
		return mHelper;
	}

	public void setMHelper(IabHelper mHelper) {
		this.mHelper = mHelper;
	}

}
