/*
 * Stores chat messages in table_msg and reads them back in pages of 15. Each method opens the
 * database through this DAO's own DatabaseHelper, runs one statement and closes it before
 * returning, so no connection is held between calls. insertMessage calls getLastMessageId after
 * closing, which reopens the database to read the highest msg_id and report it as the new row's
 * id.
 */
package com.lanvelin.reservecar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvelin.reservecar.model.Message2;

import java.util.ArrayList;

/**
 * 消息表操作类
 */
public class MessageDao {

    /**
     * Created per DAO instance rather than taken from DatabaseHelper.getInstance.
     */
    private DatabaseHelper helper;

    public MessageDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public int insertMessage(Message2 msg) {
        ContentValues mContentValues;
        SQLiteDatabase mDb = helper.getWritableDatabase();

        mContentValues = new ContentValues();
        mContentValues.put("msg_from", msg.getFrom());
        mContentValues.put("msg_to", msg.getTo());
        mContentValues.put("msg_type", msg.getType());
        mContentValues.put("msg_content", msg.getContent());
        mContentValues.put("msg_iscoming", msg.getIsComing());
        mContentValues.put("msg_date", msg.getDate());
        mContentValues.put("msg_isreaded", msg.getIsReaded());
        mContentValues.put("msg_bak1", msg.getBak1());
        mContentValues.put("msg_bak2", msg.getBak2());
        mContentValues.put("msg_bak3", msg.getBak3());
        mContentValues.put("msg_bak4", msg.getBak4());
        mContentValues.put("msg_bak5", msg.getBak5());
        mContentValues.put("msg_bak6", msg.getBak6());

        // The row id that insert returns is discarded, and the id reported to the caller comes
        // from the follow-up query.
        mDb.insert("table_msg", null, mContentValues);

        mDb.close();
        // This is the row just inserted as long as no other insert lands between the two calls,
        // because msg_id only grows.
        return getLastMessageId();
    }

    /**
     * @param offset   偏移量,(游标移动方向--->,读取开始位置,读取个数)
     */
    public ArrayList<Message2> getMessages(String to, String from, int offset) {
        ArrayList<Message2> msgs = new ArrayList<Message2>();
        SQLiteDatabase mDb = helper.getWritableDatabase();
        // Pages by 15 rows: offset 0 yields the 15 highest msg_id values and offset 15 the next
        // 15. The first argument is matched against msg_from and the second against msg_to.
        Cursor cur = mDb
                .rawQuery(
                        "select * from table_msg where msg_from=? and msg_to=? order by msg_id desc limit ?,?",
                        new String[]{to, from, offset + "", "15"});
        Message2 message;
        while (cur.moveToNext()) {
            message = new Message2();
            message.setId(cur.getInt(cur.getColumnIndex("msg_id")));
            message.setFrom(cur.getString(cur.getColumnIndex("msg_from")));
            message.setTo(cur.getString(cur.getColumnIndex("msg_to")));
            message.setType(cur.getString(cur.getColumnIndex("msg_type")));
            message.setContent(cur.getString(cur
                    .getColumnIndex("msg_content")));
            message.setIsComing(cur.getInt(cur.getColumnIndex("msg_iscoming")));
            message.setDate(cur.getString(cur.getColumnIndex("msg_date")));
            message.setIsReaded(cur.getString(cur.getColumnIndex("msg_isreaded")));
            message.setBak1(cur.getString(cur.getColumnIndex("msg_bak1")));
            message.setBak2(cur.getString(cur.getColumnIndex("msg_bak2")));
            message.setBak3(cur.getString(cur.getColumnIndex("msg_bak3")));
            message.setBak4(cur.getString(cur.getColumnIndex("msg_bak4")));
            message.setBak5(cur.getString(cur.getColumnIndex("msg_bak5")));
            message.setBak6(cur.getString(cur.getColumnIndex("msg_bak6")));
            // Inserting at index 0 reverses the descending query: ids read as 30, 29 … 16 end up
            // in the list as 16 … 30, oldest first.
            msgs.add(0, message);
        }
        cur.close();
        mDb.close();
        return msgs;
    }


    /**
     * Reads the highest msg_id in the whole table, not per conversation, and returns -1 when the
     * table is empty.
     */
    public int getLastMessageId(){
        int mLastId = -1;
        SQLiteDatabase mDb = helper.getWritableDatabase();
        Cursor mCursor = mDb.rawQuery("select msg_id from table_msg order by msg_id desc limit 1",new String[]{});
        // The query has limit 1, so this loop runs at most once.
        while(mCursor.moveToNext()){
            mLastId = mCursor.getInt(mCursor.getColumnIndex("msg_id"));
        }
        mCursor.close();
        mDb.close();
        return mLastId;
    }
}
