/*
 * Drives HFDataBaseJNI, HFDBResultSetJNI and the sign classes. A database is created, filled in
 * one transaction, queried through a numbered cursor and reopened at a higher version. The sign
 * functions are checked to ignore the order of the parameters. Handles pass by number: create
 * writes the database id into buildNo[0], a query writes its cursor id into the Bundle under
 * cursorIndex, and every later call takes those ids.
 */
package com.garnonia.hyperion.core.hfengine.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.pingan.fstandard.jni.NativeEncryptJNI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HFEngineJniTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void databaseCreatesTableInsertsAndReadsRowsBack() {
        HFDataBaseJNI db = new HFDataBaseJNI();
        HFDBResultSetJNI rs = new HFDBResultSetJNI();
        int[] buildNo = new int[1];
        Bundle created = new Bundle();
        Bundle tables = new Bundle();
        // Version 2 on a new file; tables reports tableExists false because nothing has been
        // created yet.
        assertTrue(db.create(buildNo, "engine.db", folder.getRoot().getPath(), 2, created, tables));
        int id = buildNo[0];
        assertFalse(tables.getBoolean("tableExists"));

        assertTrue(db.ExecDML(id, "CREATE TABLE trip (id INTEGER, city TEXT, fare REAL)"));
        assertTrue(db.isTableExists(id, "trip"));
        assertTrue(db.BeginTransaction(id));
        assertTrue(db.IsInTransaction(id));
        // Two statements go in one call, with a doubled quote inside the second string; both must
        // be in place by the commit.
        assertTrue(db.ExecDML(id, "INSERT INTO trip VALUES (1, '北京', 12.5); INSERT INTO trip VALUES (2, 'Xi''an', 30)"));
        assertTrue(db.CommitTransaction(id));
        // A statement on a missing table reports false rather than throwing.
        assertFalse(db.ExecDML(id, "INSERT INTO nowhere VALUES (1)"));

        Bundle query = new Bundle();
        assertTrue(db.ExecQuery(id, "SELECT id, city, fare FROM trip ORDER BY id", query));
        int cursor = query.getInt("cursorIndex");
        assertEquals(2, rs.GetRowCount(cursor));
        assertEquals(3, rs.GetColumnCount(cursor));
        int city = rs.GetColumnIndexByKey(cursor, "city");
        Bundle value = new Bundle();
        assertTrue(rs.Next(cursor));
        rs.GetStringValue(cursor, city, value);
        assertEquals("北京", value.getString("value"));
        // Columns are also read by position, following the SELECT order: 2 is fare and 0 is id.
        assertEquals(12.5, rs.GetDoubleValue(cursor, 2), 0);
        assertTrue(rs.Next(cursor));
        assertEquals(2, rs.GetIntValue(cursor, 0));
        // Next returns false after the second and last row.
        assertFalse(rs.Next(cursor));
        assertTrue(rs.Close(cursor));

        assertTrue(db.release(id));
        Bundle reopened = new Bundle();
        Bundle tablesAgain = new Bundle();
        // Reopening at version 3 reports the stored version 2 as oldVersion; the id is read again
        // from buildNo rather than reusing the released one.
        assertTrue(db.create(buildNo, "engine.db", folder.getRoot().getPath(), 3, reopened, tablesAgain));
        assertEquals(2, reopened.getInt("oldVersion"));
        assertTrue(tablesAgain.getBoolean("tableExists"));
        assertTrue(db.release(buildNo[0]));
    }

    @Test
    public void signIsTheSameForTheSameParametersInAnyOrder() {
        Map<String, String> first = new LinkedHashMap<>();
        first.put("vTime", "1700000000");
        first.put("appId", "car");
        Map<String, String> second = new HashMap<>();
        second.put("appId", "car");
        second.put("vTime", "1700000000");
        HFSignJNI sign = new HFSignJNI();

        // The same two entries, put in opposite orders into a LinkedHashMap and a HashMap, must
        // give the same sign.
        assertEquals(sign.getSign(first, "/explore/init"), sign.getSign(second, "/explore/init"));
        assertEquals(sign.getSign2(first), sign.getSign2(second));
        // getSign2 returns 32 characters, and changing vTime by one changes it.
        assertEquals(32, sign.getSign2(first).length());
        assertNotEquals(sign.getSign(first, "/explore/init"), sign.getSign(first, "/explore/other"));
        NativeEncryptJNI security = new NativeEncryptJNI();
        assertEquals(security.getParamsSign(first, "token"), security.getParamsSign(second, "token"));
        assertNotEquals(security.getParamsSign(first, "token"), security.getParamsSign(first, "other"));
        second.put("vTime", "1700000001");
        assertNotEquals(sign.getSign2(first), sign.getSign2(second));
    }
}
