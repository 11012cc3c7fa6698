/*
 * Stand-in for libhfenginelib, the native engine of com.garnonia.hyperion.core.hfengine.jni
 * (loaded by EngineLibLoader), which is not in the project. It exports each declared native method:
 * - HFEngineCommonJNI: the engine version; the log switch (when on, the engine prints to stderr).
 * - HFDataBaseJNI: databases handed on to SQLite. create opens (or makes) path/dbName, writes the
 *   instance id to buildNo[0], sets the schema version (PRAGMA user_version) and puts "oldVersion"
 *   and "newVersion" in resultBundle and "tableExists" (the database already had tables) in
 *   tableExistsBundle. ExecQuery keeps the query as a result set and puts its "cursorIndex" in
 *   resultBundle; failures put "errorMsg" there.
 * - HFDBResultSetJNI: the result set of a query (cursor before the first row until Next).
 *   GetStringValue puts "value", GetBlobValue fills buf and puts the blob's "length".
 * - HFSignJNI: getSign = MD5 hex of the api path and the sorted key=value params, getSign2 of the
 *   params alone (sign.h).
 * - HFNetworkJniTest: hands the URL to HFAsyncHttpClient, whose result comes back through
 *   HFHttpCallback (printed when the log is on).
 */
#include <sqlite3.h>
#include "sign.h"

#define ENGINE_VERSION "1.0.0"
#define MAX_DATABASES 16
#define MAX_RESULT_SETS 64
#define NET_TIMEOUT_MS 30000

#define LOG(...) do { if (logOn) { fprintf(stderr, "hfengine: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static int logOn;
static struct { char *path; sqlite3 *db; } databases[MAX_DATABASES];
static struct { sqlite3_stmt *stmt; int row; } resultSets[MAX_RESULT_SETS];

/* ---- common ---- */

JNIEXPORT jstring JNICALL Java_com_garnonia_hyperion_core_hfengine_jni_HFEngineCommonJNI_getEngineVersion(
        JNIEnv *env, jclass cls)
{
    char version[64];
    snprintf(version, sizeof version, "%s (SQLite %s)", ENGINE_VERSION, sqlite3_libversion());
    return (*env)->NewStringUTF(env, version);
}

JNIEXPORT void JNICALL Java_com_garnonia_hyperion_core_hfengine_jni_HFEngineCommonJNI_setEngineLogStatus(
        JNIEnv *env, jclass cls, jboolean status)
{
    logOn = status;
}

/* ---- helpers ---- */

static jmethodID bundleMethod(JNIEnv *env, jobject bundle, const char *name, const char *signature)
{
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bundle), name, signature);
}
#define BUNDLE_PUT(env, bundle, method, signature, key, value) do { if ((bundle) != NULL) \
        (*env)->CallVoidMethod(env, bundle, bundleMethod(env, bundle, method, signature), \
                (*env)->NewStringUTF(env, key), value); } while (0)
#define putInt(env, b, k, v) BUNDLE_PUT(env, b, "putInt", "(Ljava/lang/String;I)V", k, (jint) (v))
#define putBoolean(env, b, k, v) BUNDLE_PUT(env, b, "putBoolean", "(Ljava/lang/String;Z)V", k, (jboolean) (v))
#define putString(env, b, k, v) BUNDLE_PUT(env, b, "putString", "(Ljava/lang/String;Ljava/lang/String;)V", k, (jobject) (v))

static sqlite3 *database(jint id)
{
    return id >= 0 && id < MAX_DATABASES ? databases[id].db : NULL;
}

static sqlite3_stmt *resultSet(jint index)
{
    return index >= 0 && index < MAX_RESULT_SETS ? resultSets[index].stmt : NULL;
}

/* Runs every statement of sql (UTF-16, as Java holds it); SQLITE_OK or the failing code. */
static int exec16(sqlite3 *db, const jchar *sql, int bytes)
{
    const void *tail = sql;
    const char *end = (const char *) sql + bytes;
    int rc = SQLITE_OK;
    while (rc == SQLITE_OK && (const char *) tail < end) {
        sqlite3_stmt *stmt = NULL;
        rc = sqlite3_prepare16_v2(db, tail, (int) (end - (const char *) tail), &stmt, &tail);
        if (stmt == NULL)
            break;
        while ((rc = sqlite3_step(stmt)) == SQLITE_ROW)
            ;
        sqlite3_finalize(stmt);
        if (rc == SQLITE_DONE)
            rc = SQLITE_OK;
    }
    if (rc != SQLITE_OK)
        LOG("%s", sqlite3_errmsg(db));
    return rc;
}

static jboolean execJava(JNIEnv *env, sqlite3 *db, jstring sql)
{
    if (db == NULL || sql == NULL)
        return JNI_FALSE;
    const jchar *chars = (*env)->GetStringChars(env, sql, NULL);
    int rc = exec16(db, chars, (*env)->GetStringLength(env, sql) * 2);
    (*env)->ReleaseStringChars(env, sql, chars);
    return rc == SQLITE_OK;
}

/* The integer in the first column of sql's first row, 0 if there is none. */
static int queryInt(sqlite3 *db, const char *sql)
{
    sqlite3_stmt *stmt;
    int value = 0;
    if (sqlite3_prepare_v2(db, sql, -1, &stmt, NULL) == SQLITE_OK) {
        if (sqlite3_step(stmt) == SQLITE_ROW)
            value = sqlite3_column_int(stmt, 0);
        sqlite3_finalize(stmt);
    }
    return value;
}

/* Whether id names a database made by create and not yet released (open or closed). */
static int knownDatabase(jint id)
{
    return id >= 0 && id < MAX_DATABASES && databases[id].path != NULL;
}

/* ---- HFDataBaseJNI ---- */

#define DB(name) Java_com_garnonia_hyperion_core_hfengine_jni_HFDataBaseJNI_##name

JNIEXPORT jboolean JNICALL DB(create)(JNIEnv *env, jobject self, jintArray buildNo, jstring dbName,
        jstring path, jint version, jobject resultBundle, jobject tableExistsBundle)
{
    jint id = 0;
    while (id < MAX_DATABASES && databases[id].path != NULL)
        id++;
    if (id == MAX_DATABASES) {
        putString(env, resultBundle, "errorMsg", (*env)->NewStringUTF(env, "too many databases"));
        return JNI_FALSE;
    }
    const char *name = (*env)->GetStringUTFChars(env, dbName, NULL);
    const char *dir = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    char *file = malloc(strlen(name) + (dir == NULL ? 0 : strlen(dir)) + 2);
    if (dir == NULL || *dir == '\0')
        strcpy(file, name);
    else
        sprintf(file, "%s/%s", dir, name);
    (*env)->ReleaseStringUTFChars(env, dbName, name);
    if (dir != NULL)
        (*env)->ReleaseStringUTFChars(env, path, dir);

    sqlite3 *db;
    if (sqlite3_open(file, &db) != SQLITE_OK) {
        LOG("open %s: %s", file, sqlite3_errmsg(db));
        putString(env, resultBundle, "errorMsg", (*env)->NewStringUTF(env, sqlite3_errmsg(db)));
        sqlite3_close(db);
        free(file);
        return JNI_FALSE;
    }
    databases[id].path = file;
    databases[id].db = db;
    (*env)->SetIntArrayRegion(env, buildNo, 0, 1, &id);

    int oldVersion = queryInt(db, "PRAGMA user_version");
    if (oldVersion != version) {
        char pragma[48];
        snprintf(pragma, sizeof pragma, "PRAGMA user_version = %d", (int) version);
        sqlite3_exec(db, pragma, NULL, NULL, NULL);
    }
    int tables = queryInt(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table'");
    putInt(env, resultBundle, "oldVersion", oldVersion);
    putInt(env, resultBundle, "newVersion", version);
    putBoolean(env, tableExistsBundle, "tableExists", tables > 0);
    LOG("database %d: %s, version %d -> %d", (int) id, file, oldVersion, (int) version);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL DB(open)(JNIEnv *env, jobject self, jint id)
{
    if (!knownDatabase(id))
        return JNI_FALSE;
    if (databases[id].db == NULL && sqlite3_open(databases[id].path, &databases[id].db) != SQLITE_OK) {
        sqlite3_close(databases[id].db);
        databases[id].db = NULL;
    }
    return databases[id].db != NULL;
}

JNIEXPORT jboolean JNICALL DB(close)(JNIEnv *env, jobject self, jint id)
{
    sqlite3 *db = database(id);
    if (db == NULL)
        return JNI_FALSE;
    /* close_v2: result sets still open stay readable until they are closed */
    sqlite3_close_v2(db);
    databases[id].db = NULL;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL DB(release)(JNIEnv *env, jobject self, jint id)
{
    if (!knownDatabase(id))
        return JNI_FALSE;
    DB(close)(env, self, id);
    free(databases[id].path);
    databases[id].path = NULL;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL DB(ExecQuery)(JNIEnv *env, jobject self, jint id, jstring sql, jobject resultBundle)
{
    sqlite3 *db = database(id);
    if (db == NULL || sql == NULL)
        return JNI_FALSE;
    jint index = 0;
    while (index < MAX_RESULT_SETS && resultSets[index].stmt != NULL)
        index++;
    if (index == MAX_RESULT_SETS) {
        putString(env, resultBundle, "errorMsg", (*env)->NewStringUTF(env, "too many open result sets"));
        return JNI_FALSE;
    }
    const jchar *chars = (*env)->GetStringChars(env, sql, NULL);
    sqlite3_stmt *stmt = NULL;
    int rc = sqlite3_prepare16_v2(db, chars, (*env)->GetStringLength(env, sql) * 2, &stmt, NULL);
    (*env)->ReleaseStringChars(env, sql, chars);
    if (rc != SQLITE_OK || stmt == NULL) {
        LOG("query: %s", sqlite3_errmsg(db));
        putString(env, resultBundle, "errorMsg", (*env)->NewStringUTF(env, sqlite3_errmsg(db)));
        return JNI_FALSE;
    }
    resultSets[index].stmt = stmt;
    resultSets[index].row = 0;
    putInt(env, resultBundle, "cursorIndex", index);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL DB(ExecDML)(JNIEnv *env, jobject self, jint id, jstring sql)
{
    return execJava(env, database(id), sql);
}

JNIEXPORT jboolean JNICALL DB(isTableExists)(JNIEnv *env, jobject self, jint id, jstring tableName)
{
    sqlite3 *db = database(id);
    sqlite3_stmt *stmt;
    if (db == NULL || tableName == NULL
            || sqlite3_prepare_v2(db, "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", -1, &stmt, NULL) != SQLITE_OK)
        return JNI_FALSE;
    const jchar *name = (*env)->GetStringChars(env, tableName, NULL);
    sqlite3_bind_text16(stmt, 1, name, (*env)->GetStringLength(env, tableName) * 2, SQLITE_TRANSIENT);
    (*env)->ReleaseStringChars(env, tableName, name);
    jboolean exists = sqlite3_step(stmt) == SQLITE_ROW;
    sqlite3_finalize(stmt);
    return exists;
}

JNIEXPORT jboolean JNICALL DB(IsInTransaction)(JNIEnv *env, jobject self, jint id)
{
    sqlite3 *db = database(id);
    return db != NULL && !sqlite3_get_autocommit(db);
}

static jboolean execPlain(sqlite3 *db, const char *sql)
{
    if (db == NULL)
        return JNI_FALSE;
    if (sqlite3_exec(db, sql, NULL, NULL, NULL) != SQLITE_OK) {
        LOG("%s: %s", sql, sqlite3_errmsg(db));
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL DB(BeginTransaction)(JNIEnv *env, jobject self, jint id)
{
    return execPlain(database(id), "BEGIN");
}

JNIEXPORT jboolean JNICALL DB(RollbackTransaction)(JNIEnv *env, jobject self, jint id)
{
    return execPlain(database(id), "ROLLBACK");
}

JNIEXPORT jboolean JNICALL DB(CommitTransaction)(JNIEnv *env, jobject self, jint id)
{
    return execPlain(database(id), "COMMIT");
}

/* ---- HFDBResultSetJNI ---- */

#define RS(name) Java_com_garnonia_hyperion_core_hfengine_jni_HFDBResultSetJNI_##name

JNIEXPORT jboolean JNICALL RS(Next)(JNIEnv *env, jobject self, jint index)
{
    sqlite3_stmt *stmt = resultSet(index);
    if (stmt == NULL || sqlite3_step(stmt) != SQLITE_ROW)
        return JNI_FALSE;
    resultSets[index].row++;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL RS(Close)(JNIEnv *env, jobject self, jint index)
{
    sqlite3_stmt *stmt = resultSet(index);
    if (stmt == NULL)
        return JNI_FALSE;
    sqlite3_finalize(stmt);
    resultSets[index].stmt = NULL;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL RS(GetIntValue)(JNIEnv *env, jobject self, jint index, jint column)
{
    sqlite3_stmt *stmt = resultSet(index);
    return stmt == NULL ? 0 : sqlite3_column_int(stmt, column);
}

JNIEXPORT jdouble JNICALL RS(GetDoubleValue)(JNIEnv *env, jobject self, jint index, jint column)
{
    sqlite3_stmt *stmt = resultSet(index);
    return stmt == NULL ? 0 : sqlite3_column_double(stmt, column);
}

JNIEXPORT void JNICALL RS(GetStringValue)(JNIEnv *env, jobject self, jint index, jint column, jobject resultBundle)
{
    sqlite3_stmt *stmt = resultSet(index);
    const jchar *text = stmt == NULL ? NULL : sqlite3_column_text16(stmt, column);
    jstring value = text == NULL ? NULL : (*env)->NewString(env, text, sqlite3_column_bytes16(stmt, column) / 2);
    putString(env, resultBundle, "value", value);
}

JNIEXPORT void JNICALL RS(GetBlobValue)(JNIEnv *env, jobject self, jint index, jint column, jbyteArray buf, jobject resultBundle)
{
    sqlite3_stmt *stmt = resultSet(index);
    const void *blob = stmt == NULL ? NULL : sqlite3_column_blob(stmt, column);
    int length = blob == NULL ? 0 : sqlite3_column_bytes(stmt, column);
    int room = buf == NULL ? 0 : (*env)->GetArrayLength(env, buf);
    if (length > 0 && room > 0)
        (*env)->SetByteArrayRegion(env, buf, 0, length < room ? length : room, blob);
    putInt(env, resultBundle, "length", length);
}

JNIEXPORT jint JNICALL RS(GetColumnCount)(JNIEnv *env, jobject self, jint index)
{
    sqlite3_stmt *stmt = resultSet(index);
    return stmt == NULL ? 0 : sqlite3_column_count(stmt);
}

JNIEXPORT jint JNICALL RS(GetRowCount)(JNIEnv *env, jobject self, jint index)
{
    sqlite3_stmt *stmt = resultSet(index);
    if (stmt == NULL)
        return 0;
    /* count by running the query again, then step back to the current row */
    int rows = 0;
    sqlite3_reset(stmt);
    while (sqlite3_step(stmt) == SQLITE_ROW)
        rows++;
    sqlite3_reset(stmt);
    for (int i = 0; i < resultSets[index].row; i++)
        sqlite3_step(stmt);
    return rows;
}

JNIEXPORT jint JNICALL RS(GetColumnIndexByKey)(JNIEnv *env, jobject self, jint index, jstring fieldName)
{
    sqlite3_stmt *stmt = resultSet(index);
    if (stmt == NULL || fieldName == NULL)
        return -1;
    const char *name = (*env)->GetStringUTFChars(env, fieldName, NULL);
    int found = -1;
    for (int i = 0; i < sqlite3_column_count(stmt) && found < 0; i++)
        if (strcmp(sqlite3_column_name(stmt, i), name) == 0)
            found = i;
    (*env)->ReleaseStringUTFChars(env, fieldName, name);
    return found;
}

/* ---- HFSignJNI ---- */

JNIEXPORT jstring JNICALL Java_com_garnonia_hyperion_core_hfengine_jni_HFSignJNI_getSign(
        JNIEnv *env, jobject self, jobject paramMap, jstring api)
{
    return sign_params(env, paramMap, api, NULL);
}

JNIEXPORT jstring JNICALL Java_com_garnonia_hyperion_core_hfengine_jni_HFSignJNI_getSign2(
        JNIEnv *env, jobject self, jobject paramMap)
{
    return sign_params(env, paramMap, NULL, NULL);
}

/* ---- HFNetworkJniTest and HFHttpCallback ---- */

static void request(JNIEnv *env, const char *method, jstring url, jint netHandle)
{
    jclass client = (*env)->FindClass(env, "com/garnonia/hyperion/core/hfasynchttp/http/HFAsyncHttpClient");
    if (client == NULL)
        return;
    jobject instance = (*env)->NewObject(env, client, (*env)->GetMethodID(env, client, "<init>", "()V"));
    if (instance != NULL)
        (*env)->CallVoidMethod(env, instance,
                (*env)->GetMethodID(env, client, method, "(Ljava/lang/String;II)V"), url, NET_TIMEOUT_MS, netHandle);
}

JNIEXPORT void JNICALL Java_com_garnonia_hyperion_core_hfengine_jni_HFNetworkJniTest_geturl(
        JNIEnv *env, jclass cls, jstring url, jint netHandle)
{
    request(env, "get", url, netHandle);
}

JNIEXPORT void JNICALL Java_com_garnonia_hyperion_core_hfengine_jni_HFNetworkJniTest_posturl(
        JNIEnv *env, jclass cls, jstring url, jint netHandle)
{
    request(env, "post", url, netHandle);
}

JNIEXPORT jint JNICALL Java_com_garnonia_hyperion_core_hfengine_jni_HFHttpCallback_onFailCallback(
        JNIEnv *env, jclass cls, jint hashCode, jstring errMsg, jthrowable throwable, jint httpCode)
{
    const char *message = errMsg == NULL ? NULL : (*env)->GetStringUTFChars(env, errMsg, NULL);
    LOG("request %d failed, http %d: %s", (int) hashCode, (int) httpCode, message == NULL ? "" : message);
    if (message != NULL)
        (*env)->ReleaseStringUTFChars(env, errMsg, message);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garnonia_hyperion_core_hfengine_jni_HFHttpCallback_onSuccessCallback(
        JNIEnv *env, jclass cls, jint hashCode, jstring data, jint httpCode)
{
    const char *text = data == NULL ? NULL : (*env)->GetStringUTFChars(env, data, NULL);
    LOG("request %d done, http %d: %s", (int) hashCode, (int) httpCode, text == NULL ? "" : text);
    if (text != NULL)
        (*env)->ReleaseStringUTFChars(env, data, text);
    return 0;
}
