/*
 * Reads and writes conversation summaries in table_session through one writable connection taken
 * from the shared DatabaseHelper at construction and kept for the DAO's life. A session is
 * identified by its session_from/session_to pair. insertSession adds a row, and updateSession
 * rewrites type, time and content on the rows matching that pair.
 */
package com.lanvelin.reservecar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvelin.reservecar.model.Session;

/**
 * 会话数据库操作类
 */
public class SessionDao {

    /**
     * This class never closes it, and every SessionDao reuses the shared helper's connection.
     */
    private SQLiteDatabase db;

    public SessionDao(Context context) {
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * The first argument is compared to session_from and the second to session_to; the result is
     * true once any row matches.
     */
    public boolean hasSession(String to, String from) {
        Cursor cursor = db.query("table_session", new String[]{"*"}, "session_from = ? and session_to = ?", new String[]{to, from}, null, null, null);
        boolean has_flag = false;
        while (cursor.moveToNext()) {
            has_flag = true;
        }
        cursor.close();
        return has_flag;
    }

    /**
     * 插入一条新的会话
     */
    public long insertSession(Session session) {
        long insert_flag = 0;
        // A session whose to equals its from is not stored and 0 is returned; a null to throws
        // NullPointerException here.
        if (session.getTo().equals(session.getFrom())) {
            return 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("session_from", session.getFrom());
        cv.put("session_time", session.getTime());
        cv.put("session_content", session.getContent());
        cv.put("session_to", session.getTo());
        cv.put("session_type", session.getType());
        cv.put("session_isdispose", session.getIsDispose());
        // insert returns the new row id, or -1 if the insert fails.
        insert_flag = db.insert("table_session", null, cv);
        return insert_flag;
    }

    /**
     * 更新会话
     * 更新内容：会话类型、最新一条消息的时间、最新一条消息的内容
     */
    public long updateSession(Session session) {
        long update_flag = 0;
        ContentValues cv = new ContentValues();
        cv.put("session_type", session.getType());
        cv.put("session_time", session.getTime());
        cv.put("session_content", session.getContent());
        // Returns the number of rows changed, so 0 means no session with this from/to pair exists.
        update_flag = db.update("table_session", cv, "session_from = ? and session_to = ?", new String[]{session.getFrom(), session.getTo()});
        return update_flag;
    }
}
