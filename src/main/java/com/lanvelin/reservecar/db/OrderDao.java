/*
 * Keeps orders in table_order and reads them back per openfire user, by id and type, or by highest
 * id. Like the message DAO, every method opens its own helper's database, runs one statement and
 * closes it. Order ids are stored as text, so each "desc" ordering here compares strings, not
 * numbers.
 */
package com.lanvelin.reservecar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvelin.reservecar.model.Order;

import java.util.ArrayList;

/**
 * 订单的操作类
 */
public class OrderDao {

    /**
     * Created per DAO instance rather than taken from DatabaseHelper.getInstance.
     */
    private DatabaseHelper helper;
    public OrderDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * 插入一条订单，返回刚刚插入订单的订单id
     */
    public String insertOrder(Order order) {
        ContentValues mContentValues;
        SQLiteDatabase mDb = helper.getWritableDatabase();

        mContentValues = new ContentValues();
        // String.valueOf turns a null id into the text "null" rather than a SQL NULL.
        mContentValues.put("order_id", String.valueOf(order.getOrderId()));
        mContentValues.put("user_name", order.getUserName());
        mContentValues.put("user_face", order.getUserFace());
        mContentValues.put("order_createTime", order.getCreateTime());
        mContentValues.put("order_type", order.getOrderType());
        mContentValues.put("user_id", order.getUserId());
        mContentValues.put("openfire_uid", order.getOpenfireUid());
        mContentValues.put("order_bak1", order.getBak1());
        mContentValues.put("order_bak2", order.getBak2());
        mContentValues.put("order_bak3", order.getBak3());
        mContentValues.put("order_bak4", order.getBak4());
        mContentValues.put("order_bak5", order.getBak5());

        // With an id already present the old row stays, and the value returned below is still the
        // id that was passed in.
        mDb.insert("table_order", null, mContentValues);

        mDb.close();
        return mContentValues.getAsString("order_id");
    }

    /**
     * 获取与用户openfire_uid有关的所有订单
     */
    public ArrayList<Order> getOrders(String openfire_uid) {
        ArrayList<Order> orders = new ArrayList<Order>();
        SQLiteDatabase mDb = helper.getWritableDatabase();
        // group by user_id keeps one row per user_id among this user's orders. With no aggregate,
        // SQLite chooses which row of each group is returned. The groups are then sorted by
        // order_id as text, descending.
        Cursor cur = mDb.rawQuery("select * from table_order where openfire_uid=? group by user_id order by order_id desc", new String[]{openfire_uid});
        Order order;
        while (cur.moveToNext()) {
            order = new Order();
            order.setOrderId(cur.getString(cur.getColumnIndex("order_id")));
            order.setUserName(cur.getString(cur.getColumnIndex("user_name")));
            order.setUserFace(cur.getString(cur.getColumnIndex("user_face")));
            order.setCreateTime(cur.getString(cur.getColumnIndex("order_createTime")));
            order.setOrderType(cur.getString(cur.getColumnIndex("order_type")));
            order.setUserId(cur.getString(cur.getColumnIndex("user_id")));
            order.setOpenfireUid(cur.getString(cur.getColumnIndex("openfire_uid")));
            order.setBak1(cur.getString(cur.getColumnIndex("order_bak1")));
            order.setBak2(cur.getString(cur.getColumnIndex("order_bak2")));
            order.setBak3(cur.getString(cur.getColumnIndex("order_bak3")));
            order.setBak4(cur.getString(cur.getColumnIndex("order_bak4")));
            order.setBak5(cur.getString(cur.getColumnIndex("order_bak5")));
            // Adding at index 0 reverses the query order, so the list ends in ascending text order
            // of order_id.
            orders.add(0, order);
        }
        cur.close();
        mDb.close();
        return orders;
    }

    /**
     * 获取单个订单
     */
    public Order getOrder(Order order) {
        SQLiteDatabase mDb = helper.getWritableDatabase();
        // order_id is the primary key, so at most one row can match and the ordering and limit do
        // not change the result.
        Cursor cur = mDb.rawQuery("select * from table_order where order_id=? and order_type=? order by order_id desc limit 1", new String[]{String.valueOf(order.getOrderId()), order.getOrderType()});
        // The parameter is reused: it becomes null here, so the method returns null when no row
        // matches and a new Order, not the argument, when one does.
        order = null;
        while (cur.moveToNext()) {
            order = new Order();
            order.setOrderId(cur.getString(cur.getColumnIndex("order_id")));
            order.setUserName(cur.getString(cur.getColumnIndex("user_name")));
            order.setUserFace(cur.getString(cur.getColumnIndex("user_face")));
            order.setCreateTime(cur.getString(cur.getColumnIndex("order_createTime")));
            order.setOrderType(cur.getString(cur.getColumnIndex("order_type")));
            order.setUserId(cur.getString(cur.getColumnIndex("user_id")));
            order.setOpenfireUid(cur.getString(cur.getColumnIndex("openfire_uid")));
            order.setBak1(cur.getString(cur.getColumnIndex("order_bak1")));
            order.setBak2(cur.getString(cur.getColumnIndex("order_bak2")));
            order.setBak3(cur.getString(cur.getColumnIndex("order_bak3")));
            order.setBak4(cur.getString(cur.getColumnIndex("order_bak4")));
            order.setBak5(cur.getString(cur.getColumnIndex("order_bak5")));
        }
        cur.close();
        mDb.close();
        return order;
    }

    /**
     * 获取刚刚插入数据库的那条订单的id（也就是最新的那条订单id）
     */
    public String getLastOrderId() {
        // Starts at "-1" so an empty table yields that string.
        String mLastId ="-1";
        SQLiteDatabase mDb = helper.getWritableDatabase();
        // Text ordering picks the largest string, not the latest insert: with ids "9" and "10"
        // stored, "9" is returned.
        Cursor mCursor = mDb.rawQuery("select order_id from table_order order by order_id desc limit 1", new String[]{});
        while (mCursor.moveToNext()) {
            mLastId = mCursor.getString(mCursor.getColumnIndex("order_id"));
        }
        mCursor.close();
        mDb.close();
        return mLastId;
    }
}
