package com.garnonia.hyperion.core.hfengine.jni;

import android.os.Bundle;

/**
 * 传递数据库操作数据
 *
 */
public class HFDataBaseJNI extends EngineLibLoader {

    /**
     * 释放数据库
     */
    public native boolean release(int dbClassInstanceId);

    /**
     * 打开数据库
     */
    public native boolean open(int dbClassInstanceId);

    /**
     * 创建数据库
     * @param dbName 数据库名
     * @param path 数据库父路径
     * @param version 数据库版本号
     */
    public native boolean create(int[] buildNo, String dbName, String path, int version, Bundle resultBundle, Bundle tableExistsBundle);

    /**
     * 关闭数据库连接
     */
    public native boolean close(int dbClassInstanceId);

    /**
     * 查询
     */
    public native boolean ExecQuery(int dbClassInstanceId, String dataSQL, Bundle resultBundle);

    /**
     * 执行DML语句
     */
    public native boolean ExecDML(int dbClassInstanceId, String dataSQL);

    /**
     * 判断表是否已存在
     */
    public native boolean isTableExists(int dbClassInstanceId, String tableName);

    /**
     * 判断数据库是否在事务中
     */
    public native boolean IsInTransaction(int dbClassInstanceId);

    /**
     * 开启事务
     */
    public native boolean BeginTransaction(int dbClassInstanceId);

    /**
     * 回滚事务
     */
    public native boolean RollbackTransaction(int dbClassInstanceId);

    /**
     * 事务提交
     */
    public native boolean CommitTransaction(int dbClassInstanceId);
}
