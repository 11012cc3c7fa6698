/*
 * Defines the SQLite schema for the app's local store in four tables: orders keyed by a text
 * order_id, and messages, sessions and system notices keyed by auto-incrementing integers.
 * SQLiteOpenHelper calls onCreate when the database file is first created and onUpgrade when the
 * stored schema version is below VERSION. The upgrade path drops every table and rebuilds it, so
 * older rows are not carried over. Callers either share the instance from getInstance or construct
 * their own helper, and both open the same named database file.
 */
package com.lanvelin.reservecar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 使用单例模式创建SQLite
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATA_BASE_NAME = "qq_byl";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs the next time
     * the database is opened.
     */
    private static final int VERSION = 3;
    /**
     * Set on the first getInstance call and reused after that, so Context arguments on later calls
     * are ignored.
     */
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, DATA_BASE_NAME, null, VERSION);
    }

    /**
     * 获取到数据库的实例
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // synchronized keeps two threads from each creating a helper on the first call.
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // order_id is declared text, so ORDER BY order_id in OrderDao sorts as strings: "9" sorts
        // after "10".
        db.execSQL("Create table IF NOT EXISTS table_order(" +
                "order_id text primary key ," +
                "order_type text," +
                "user_name text," +
                "user_face text," +
                "order_createTime text," +
                "user_id text," +
                "openfire_uid text,"+
                "order_bak1 text," +
                "order_bak2 text," +
                "order_bak3 text," +
                "order_bak4 text," +
                "order_bak5 text);");

        // The autoincrement msg_id gives rising ids, which MessageDao relies on for newest-first
        // paging and for reading back the last inserted id.
        db.execSQL("Create table IF NOT EXISTS table_msg(" +
                "msg_id integer primary key autoincrement," +
                "msg_from text," +
                "msg_to text," +
                "msg_type text," +
                "msg_content text," +
                "msg_iscoming integer," +
                "msg_date text," +
                "msg_isreaded text,"+
                "msg_bak1 text," +
                "msg_bak2 text," +
                "msg_bak3 text," +
                "msg_bak4 text," +
                "msg_bak5 text," +
                "msg_bak6 text);");

        db.execSQL("Create table IF NOT EXISTS table_session(" +
                "session_id integer primary key AUTOINCREMENT," +
                "session_from text," +
                "session_type text," +
                "session_time text," +
                "session_to text," +
                "session_content text," +
                "session_isdispose text);");

        db.execSQL("Create table IF NOT EXISTS table_sys_notice(" +
                "sys_notice_id integer primary key AUTOINCREMENT," +
                "sys_notice_type text," +
                "sys_notice_from text," +
                "sys_notice_from_head text," +
                "sys_notice_content text," +
                "sys_notice_isdispose text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onUpgrade only runs when the file's version is below VERSION, so any older database
        // takes this branch.
        if(3 != oldVersion) {
            db.execSQL("drop table table_order");
            db.execSQL("drop table table_msg");
            db.execSQL("drop table table_session");
            db.execSQL("drop table table_sys_notice");
            // Tables are dropped first because onCreate's IF NOT EXISTS would otherwise keep the
            // old column layout; after this all four tables exist and are empty.
            onCreate(db);
        }
    }
}
