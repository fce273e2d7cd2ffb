/*
 * Builds and migrates the SQLite schema that every DAO in the database2 package opens through its
 * own instance of this helper. A fresh install runs onCreate, which creates all five tables
 * directly in their version-3 form. Older files go through onUpgrade, which applies each version
 * step in turn, and newer files are stepped back by onDowngrade. Table and column names are
 * repeated as literals in the DAOs, so a rename here must be made there too.
 */
package com.eldanor.sidebar.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ACISidebar.db";
    /**
     * Raising this number makes the framework call onUpgrade on existing files with the old value,
     * so each new version needs a matching step there.
     */
    private static final int DATABASE_VERSION = 3;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // One row per dashboard widget: widget_type holds an enum constant name and dashboard_pos
        // the display order.
        String QUERY_CREATE_DASHBOARD_WIDGETS = "CREATE TABLE dashboard_widgets (" +
                "_id INTEGER PRIMARY KEY," +
                "widget_type TEXT," +
                "dashboard_pos INTEGER," +
                "created INTEGER" +
                ");";

        String QUERY_CREATE_WIDGET_CONFIGS = "CREATE TABLE widget_configs (" +
                "_id INTEGER PRIMARY KEY," +
                "widget_id INTEGER," +
                "param TEXT," +
                "value TEXT," +
                "position INTEGER," +
                "created INTEGER" +
                ");";

        String QUERY_CREATE_APP_GROUPS = "CREATE TABLE app_groups (" +
                "_id INTEGER PRIMARY KEY," +
                "group_name TEXT," +
                "position INTEGER," +
                "deletable INTEGER," +
                "visible INTEGER," +
                "group_type TEXT," +
                "order_type TEXT," +
                "created INTEGER" +
                ");";

        // Links a package to a row of app_groups through group_id, with position giving its order
        // inside that group.
        String QUERY_CREATE_APP_GROUP_CONTENT = "CREATE TABLE app_group_content (" +
                "_id INTEGER PRIMARY KEY," +
                "group_id INTEGER," +
                "package TEXT," +
                "position INTEGER," +
                "created INTEGER" +
                ");";

        String QUERY_CREATE_APP_DATA = "CREATE TABLE app_data (" +
                "_id INTEGER PRIMARY KEY," +
                "package TEXT," +
                "label TEXT" +
                ");";

        // Create tables
        db.execSQL(QUERY_CREATE_DASHBOARD_WIDGETS);
        db.execSQL(QUERY_CREATE_WIDGET_CONFIGS);
        db.execSQL(QUERY_CREATE_APP_GROUPS);
        db.execSQL(QUERY_CREATE_APP_GROUP_CONTENT);
        db.execSQL(QUERY_CREATE_APP_DATA);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log("onDowngrade() called with: oldVersion = [" + oldVersion + "], newVersion = [" + newVersion + "]");

        // Only a version-3 file has app_data and the two app_groups columns added by
        // migrateToVersion3, so only then are they removed.
        if (oldVersion > 2) {
            db.execSQL("DROP TABLE IF EXISTS app_data");
            db.execSQL("ALTER TABLE app_groups DROP COLUMN group_type;");
            db.execSQL("ALTER TABLE app_groups DROP COLUMN order_type;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log("onUpgrade() called with: oldVersion = [" + oldVersion + "], newVersion = [" + newVersion + "]");

        // Steps are cumulative: a version-1 file runs both blocks, rebuilding widget_configs and
        // then applying the version-3 changes, while a version-2 file runs only the second block.
        if (oldVersion < 2) {
            recreateWidgetConfigs(db);
        }

        if (oldVersion < 3) {
            migrateToVersion3(db);
        }
    }

    /**
     * Drops and recreates widget_configs, so every stored widget configuration is lost in this
     * step.
     */
    private void recreateWidgetConfigs(SQLiteDatabase db) {

        String QUERY_DROP_WIDGET_CONFIGS = "DROP TABLE IF EXISTS widget_configs";
        db.execSQL(QUERY_DROP_WIDGET_CONFIGS);

        String QUERY_CREATE_WIDGET_CONFIGS = "CREATE TABLE widget_configs (" +
                "_id INTEGER PRIMARY KEY," +
                "widget_id INTEGER," +
                "param TEXT," +
                "value TEXT," +
                "position INTEGER," +
                "created INTEGER" +
                ");";
        db.execSQL(QUERY_CREATE_WIDGET_CONFIGS);

    }

    /**
     * app_data is dropped before being recreated, so any rows it held are discarded; existing
     * app_groups rows get NULL in the new columns, which the enum fromCode methods read as CUSTOM.
     */
    private void migrateToVersion3(SQLiteDatabase db) {

        String ALTER_APP_GROUPS = "ALTER TABLE app_groups ADD COLUMN %s %s;";
        String DROP_APP_DATA = "DROP TABLE IF EXISTS app_data";

        String QUERY_CREATE_APP_DATA = "CREATE TABLE app_data (" +
                "_id INTEGER PRIMARY KEY," +
                "package TEXT," +
                "label TEXT" +
                ");";

        // Recreate app_data and add the new app_groups columns
        db.execSQL(DROP_APP_DATA);
        db.execSQL(QUERY_CREATE_APP_DATA);
        db.execSQL(String.format(ALTER_APP_GROUPS, "group_type", "TEXT"));
        db.execSQL(String.format(ALTER_APP_GROUPS, "order_type", "TEXT"));

    }

    private void log(String message) {
    }

}
