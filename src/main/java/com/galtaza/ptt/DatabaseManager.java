/*
 * Creates and migrates the app's SQLite database through Android's SQLiteOpenHelper. The helper
 * calls onCreate when the file does not exist yet, and onUpgrade when the stored schema version is
 * below the version passed to the constructor. onCreate builds the whole version-3 schema in one
 * pass and adds one activity group row. onUpgrade runs only the steps that a given old version
 * lacks, each guarded by an oldVersion check. The two paths must stay in step: a table, index or
 * column added to one needs the matching statement in the other, or fresh and upgraded installs
 * end up with different schemas.
 */
package com.galtaza.ptt;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allatori.annotations.Rename;

/**
 * Class for handling the database.
 * 
 */
@Rename
public class DatabaseManager extends SQLiteOpenHelper {

	/**
	 * Version of the database scheme
	 */
	private final static int DATABASE_VERSION = 3;
	
	/**
	 * Database name
	 */
	private final static String DATABASE_NAME = new String("ptt.db");
	
	/**
	 * Constructor
	 * @param context Application context
	 */
	public DatabaseManager(Context context) {
		// Passing version 3 here decides which path runs when the database is first opened. A
		// missing ptt.db goes through onCreate, and a file stored at version 1 or 2 goes through
		// onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the database structure when it is called first.
	 * @param db Database
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        LogS.d("DatabaseManager.onCreate", "Creating database.");
		db.execSQL("CREATE TABLE activity_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, name TEXT NOT NULL, properties TEXT, reserved1 TEXT, reserved2 REAL, reserved3 REAL, reserved4 INTEGER)");
		// Seeds one activity group with an empty name and uuid '0'. Because the table is fresh,
		// AUTOINCREMENT gives this row _id 1.
		db.execSQL("INSERT INTO activity_groups (name, uuid) values ('', '0')");
		// Here the unit_mode through unit_display_order columns come before the reserved columns,
		// while onUpgrade appends them at the end. Column positions therefore differ between fresh
		// and upgraded databases, and only reads by column name see the same layout in both.
		db.execSQL("CREATE TABLE activities (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, activity_group INTEGER, display_order INTEGER, is_running INTEGER, is_archived INTEGER, is_chargeable INTEGER, is_break INTEGER, cost_rate_id INTEGER, level1 TEXT NOT NULL, level2 TEXT, level3 TEXT, level4 TEXT, annotation1 TEXT, annotation2 TEXT, annotation3 TEXT, properties TEXT, unit_mode INTEGER, unit_mode_default_action INTEGER, unit_mode_default_count REAL DEFAULT 1.00, unit_value_seconds INTEGER, unit_display_mode INTEGER, unit_summary_mode1 INTEGER, unit_summary_mode2 INTEGER, unit_display_order INTEGER, reserved1 INTEGER, reserved2 INTEGER, reserved3 TEXT, reserved4 TEXT, reserved5 REAL)");
		db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, activity_id INTEGER, start_time REAL, start_offset REAL, end_time REAL, end_offset REAL, comment TEXT, charged INTEGER, ignore_charged INTEGER, custom_charge INTEGER, custom_charge_duration INTEGER, properties TEXT, shift_id INTEGER)");
		db.execSQL("CREATE TABLE config (key TEXT, value TEXT)");
		// The composite key allows one row per _id within each activity group, so the same _id may
		// appear once for each group.
		db.execSQL("CREATE TABLE daily_comment (_id INTEGER, comment TEXT, flag1 INTEGER, activity_group INTEGER, PRIMARY KEY (_id, activity_group))");
		db.execSQL("CREATE TABLE unit_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, date INTEGER, activity_id INTEGER, count REAL DEFAULT 1.00, multiplier REAL DEFAULT 1.00, comment TEXT, charged INTEGER, ignore_charged INTEGER, custom_charge INTEGER, custom_charge_count INTEGER, custom_charge_multiplier REAL DEFAULT 1.00, properties TEXT, shift_id INTEGER)");
		db.execSQL("CREATE INDEX idx_unit_history_date ON unit_history ( date DESC )");
	}

	/**
	 * Called when the database version is not current. New scheme steps are called depending on the database version number. 
	 * @param db Database
	 * @param oldVersion Old version number
	 * @param newVersion New version number
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogS.d("DatabaseManager.onUpgrade", "Old version: " + oldVersion + ", new version: " + newVersion);
        
        // The version checks are separate ifs, not else-if, so steps accumulate in order. An old
        // version of 1 runs both blocks, first daily_comment and then unit_history, while an old
        // version of 2 runs only the second block.
        if (oldVersion < 2) {
            LogS.d("DatabaseManager.onUpgrade", "Adding table daily_comment.");
        	db.execSQL("CREATE TABLE daily_comment (_id INTEGER, comment TEXT, flag1 INTEGER, activity_group INTEGER, PRIMARY KEY (_id, activity_group))");        
        }

        if (oldVersion < 3) {
            LogS.d("DatabaseManager.onUpgrade", "Adding table unit_history.");
        	// This DDL is identical to the one in onCreate, so upgraded and fresh databases share
        	// the unit_history layout.
        	db.execSQL("CREATE TABLE unit_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, date INTEGER, activity_id INTEGER, count REAL DEFAULT 1.00, multiplier REAL DEFAULT 1.00, comment TEXT, charged INTEGER, ignore_charged INTEGER, custom_charge INTEGER, custom_charge_count INTEGER, custom_charge_multiplier REAL DEFAULT 1.00, properties TEXT, shift_id INTEGER)");
            LogS.d("DatabaseManager.onUpgrade", "Adding index for date on unit_history.");
        	db.execSQL("CREATE INDEX idx_unit_history_date ON unit_history ( date DESC )");

            LogS.d("DatabaseManager.onUpgrade", "Adding new columns to table activities");
        	// Existing activity rows get NULL in each new column, except unit_mode_default_count,
        	// which SQLite fills with its declared default of 1.00.
        	db.execSQL("ALTER TABLE activities ADD COLUMN unit_mode INTEGER");
        	db.execSQL("ALTER TABLE activities ADD COLUMN unit_mode_default_action INTEGER");
        	db.execSQL("ALTER TABLE activities ADD COLUMN unit_mode_default_count REAL DEFAULT 1.00");
        	db.execSQL("ALTER TABLE activities ADD COLUMN unit_value_seconds INTEGER");
        	db.execSQL("ALTER TABLE activities ADD COLUMN unit_display_mode INTEGER");
        	db.execSQL("ALTER TABLE activities ADD COLUMN unit_summary_mode1 INTEGER");
        	db.execSQL("ALTER TABLE activities ADD COLUMN unit_summary_mode2 INTEGER");
        	db.execSQL("ALTER TABLE activities ADD COLUMN unit_display_order INTEGER");
        }
	}
}
