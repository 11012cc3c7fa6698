package com.garnonia.hyperion.core.hfengine.jni;

import android.os.Bundle;

/**
 * 传递DB ResultSet对象数据
 *
 */
public class HFDBResultSetJNI extends EngineLibLoader {

    /**
     * 结果集ResultSet是否还有下一条数据
     */
    public native boolean Next(int dbCursorIndex);

    /**
     * 关闭ResultSet
     */
    public native boolean Close(int dbCursorIndex);

    /**
     * 获取ResultSet的任意列的integer值
     */
    public native int GetIntValue(int dbCursorIndex, int columnIndex);

    /**
     * 获取ResultSet的任意列的double值
     */
    public native double GetDoubleValue(int dbCursorIndex, int columnIndex);


    /**
     * 获取ResultSet的任意列的String值
     */
    public native void GetStringValue(int dbCursorIndex, int columnIndex, Bundle resultBundle);

    /**
     * 获取ResultSet的任意列的blob值
     */
    public native void GetBlobValue(int dbCursorIndex, int columnIndex, byte[] buf, Bundle resultBundle);

    /**
     * 获取ResultSet的总列数
     */
    public native int GetColumnCount(int dbCursorIndex);

    /**
     * 获取ResultSet的总行数
     */
    public native int GetRowCount(int dbCursorIndex);

    /**
     * 根据列字段获取ResultSet的列索引
     */
    public native int GetColumnIndexByKey(int dbCursorIndex, String fieldName);
}
