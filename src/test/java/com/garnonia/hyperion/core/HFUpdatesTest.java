/*
 * Runs the update library end to end under Robolectric against the shared server from
 * LibraryStandIn. It covers the RN bundle flow (check, download, unzip, apply through the native
 * module, rollback), refusal of a bundle whose checksum differs, the H5 cache cycle (unzip, serve,
 * verify, check, download, replace), and HFUpdater chaining check, download and apply on its own.
 * Every listener appends a short string to one events list, and await polls until an expected
 * string appears, so the assertions are about event text and order. Robolectric records started
 * services without running them, so the unzip service is run by hand where an update needs it.
 */
package com.garnonia.hyperion.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.TestServer;
import com.garnonia.hyperion.core.hfcache.HFCache;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckReplaceListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheDownloadUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheWebViewInterface;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadTaskManager;
import com.garnonia.hyperion.core.hfrnupdate.HFRNUnzipService;
import com.garnonia.hyperion.core.hfrnupdate.HFRNUpdateManager;
import com.garnonia.hyperion.core.hfrnupdate.HFRNUpdater;
import com.garnonia.hyperion.core.hfrnupdate.HFRNUpdaterConfig;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNCheckUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNDownloadUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.utils.HFRNUtils;
import com.garnonia.hyperion.core.hfupdater.HFUpdateListener;
import com.garnonia.hyperion.core.hfupdater.HFUpdater;
import com.garnonia.hyperion.core.hfupdater.HFUpdaterConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.backend.BackendServer;
import stubs.backend.RnUpdateApi;

/** RN bundle updates, the offline web cache and the combined updater against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HFUpdatesTest {
    private static BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because listeners may append from background threads while await reads
     * it; its contents also appear in timeout messages.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void standIn() {
        server = LibraryStandIn.get();
    }

    @Before
    public void freshDownloads() {
        // HFDownloadTaskManager is a shared singleton, so it is stopped before each test to keep
        // tests from affecting one another.
        HFDownloadTaskManager.getInstance().stop();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Waits up to 10000 ms for done to become true. On timeout the failure message lists the
        // events collected so far, which shows how far the flow got.
        assertTrue("timed out: " + events, TestServer.idleUntil(10000, done));
    }

    private boolean has(String event) {
        // Matches whole entries only, so "check 1" does not match "check 10".
        return events.contains(event);
    }

    /** Runs the unzip service the updater started, as the system would. */
    private void runUnzipService() throws Exception {
        // The updater starts the service asynchronously after the download, so this waits for it
        // to appear. getNextStartedService then removes it from the queue, so a later check sees
        // only newer starts.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(HFRNUnzipService.class, intent).create().startCommand(0, 1);
    }

    private HFRNUpdater rnUpdater(String serverUrl) {
        // Each test builds its own updater with the test app id and key and the given server URL.
        return new HFRNUpdater(new HFRNUpdaterConfig.Builder(RnUpdateApi.APP_ID, RnUpdateApi.APP_KEY)
                .serverUrl(serverUrl).build(), app);
    }

    private HFRNCheckUpdateListener checkListener() {
        return new HFRNCheckUpdateListener() {
            public void onRNUpdateCheckSuccess(int version, long size, String description, int priority) {
                // The version is part of the text, so await can wait for a specific version.
                events.add("check " + version);
            }

            public void onRNUpdateCheckFailure(int errorCode, String errorMessage) {
                events.add("check failed " + errorCode);
            }

            public void onNoRNUpdate() {
                events.add("no update");
            }
        };
    }

    private HFRNDownloadUpdateListener downloadListener() {
        return new HFRNDownloadUpdateListener() {
            public void onRNUpdateDownloadSuccess() {
                events.add("downloaded");
            }

            public void onRNUpdateDownloadFailure(int errorCode, String errorMessage) {
                events.add("download failed " + errorCode);
            }

            // Progress and retry notices are ignored; only the end of the download matters to
            // these tests.
            public void onRNUpdateDownloadProgress(long currentSize, long totalSize) {
            }

            public void onRNUpdateDownloadRetry(int retries) {
            }
        };
    }

    @Test
    public void rnUpdateIsPatchedAppliedAndRolledBack() throws Exception {
        HFRNUpdater updater = rnUpdater(server.origin() + RnUpdateApi.V1_PATH);
        // Before any update the bundle URL points at the bundle packaged in the app's assets.
        assertEquals("assets://index.android.bundle", updater.getBundleUrl());

        // Order matters: downloadUpdate follows a completed check, and the download is reported
        // only after the unzip service has run. That is why runUnzipService comes before waiting
        // for "downloaded".
        updater.checkUpdate(new HFHttpClient(), checkListener());
        await(() -> has("check 1"));
        updater.downloadUpdate(downloadListener());
        runUnzipService();
        await(() -> has("downloaded"));
        // The JS side applies it through the native module, as the bridge calls a @ReactMethod.
        NativeModule module = updater.getReactPackage().createNativeModules(new ReactApplicationContext(app)).get(0);
        assertEquals("HFRNUpdater", module.getName());
        Method applyUpdate = module.getClass().getMethod("applyUpdate", Callback.class);
        applyUpdate.setAccessible(true);
        // The callback's first argument is a map; its "code" entry is recorded, and the test
        // expects -204.
        applyUpdate.invoke(module, (Callback) args -> events.add("js apply " + ((Map<?, ?>) args[0]).get("code")));
        await(() -> has("js apply -204"));

        String bundleUrl = updater.getBundleUrl();
        // After applying, the bundle URL is the unzipped file under the app's data directory
        // rather than the asset.
        assertEquals(new File(app.getApplicationInfo().dataDir, "HFRNUpdater/JSBundle/index.android.bundle").getPath(), bundleUrl);
        String js = new String(Files.readAllBytes(new File(bundleUrl).toPath()), StandardCharsets.UTF_8);
        // The content shows that the written bundle is the version 1 script.
        assertTrue(js, js.contains("var bundleVersion = 1;") && js.contains("'Hello, ' + name + '!'"));

        // rollbackBundle returns true, and the URL falls back to the packaged asset.
        assertTrue(HFRNUpdateManager.getInstance(app).rollbackBundle());
        assertEquals("assets://index.android.bundle", updater.getBundleUrl());
    }

    @Test
    public void rnBundleWhoseMd5DiffersIsRefused() throws Exception {
        // Uses the V2 server address that LibraryStandIn put into this system property.
        HFRNUpdater updater = rnUpdater(System.getProperty("hfrnupdate.serverV2Dbg"));
        // The server alters its next bundle so that its checksum no longer matches. The download
        // must then fail with -400, no unzip service may start, and the bundle URL must not
        // change.
        RnUpdateApi.of(server).tamperNext();
        updater.checkUpdate(new HFHttpClient(), checkListener());
        await(() -> has("check 1"));
        updater.downloadUpdate(downloadListener());
        await(() -> has("download failed -400"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("assets://index.android.bundle", updater.getBundleUrl());
    }

    @Test
    public void unreadablePackageInfoDoesNotBlockTheCheck() throws Exception {
        HFRNUpdater updater = rnUpdater(server.origin() + RnUpdateApi.V1_PATH);
        File info = HFRNUtils.getPackageInfoFile(app);
        info.getParentFile().mkdirs();
        Files.write(info.toPath(), "not a package".getBytes());
        File bundle = HFRNUtils.getLocalBundleFile(app);
        bundle.getParentFile().mkdirs();
        Files.write(bundle.toPath(), "var bundleVersion = 0;".getBytes());
        updater.checkUpdate(new HFHttpClient(), checkListener());
        await(() -> has("check 1"));
    }

    /** A WebView that lets HFCache hand loads back to it. */
    static class CacheWebView extends WebView implements HFCacheWebViewInterface {
        CacheWebView(Context context) {
            super(context);
        }

        public void superLoadUrl(String url) {
            loadUrl(url);
        }

        public void superPostUrl(String url, byte[] postData) {
            postUrl(url, postData);
        }
    }

    /**
     * Reads the whole response stream as UTF-8 text.
     */
    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void webCacheServesCheckedFilesAndReplacesUpdates() throws Exception {
        HFCache cache = new HFCache(app, "reservecar", new HFHttpClient());
        cache.addHFCachePlugin(new HFCachePlugin("demo", "local://demo/"));
        cache.initCache((pluginId, ok) -> events.add("unzipped " + pluginId + " " + ok));
        await(() -> has("unzipped demo true"));
        CacheWebView web = new CacheWebView(app);
        cache.loadUrl(web, "local://demo/index.html", true);
        assertTrue(body(cache.shouldInterceptRequest(web, "local://demo/index.html")).contains("bundled version 1"));

        // Overwrites a served file on disk. The next request for it gets an empty body, not the
        // altered text, so files are checked before they are served.
        Files.write(new File(app.getFilesDir(), "hfcache/demo/current/js/app.js").toPath(), "tampered".getBytes());
        assertEquals("", body(cache.shouldInterceptRequest(web, "local://demo/js/app.js")));

        cache.setCheckUpdateListener(new HFCacheCheckUpdateListener() {
            public void onHasH5Update(String id, String version, long size, String description, int priority) {
                events.add("h5 update " + version);
            }

            public void onNoH5Update(String id) {
                events.add("no h5 update");
            }

            public void onH5CheckUpdateFinish() {
                events.add("h5 checked");
            }

            public void onH5UpdateCheckFailure(String id, int code) {
                events.add("h5 check failed " + code);
            }
        });
        // Checks every registered plugin. "h5 checked" marks the end of the whole check, after
        // which the test asserts that version 2 was found.
        cache.checkUpdate(cache.getPluginIdList());
        await(() -> has("h5 checked"));
        assertTrue(events.toString(), has("h5 update 2"));
        cache.downloadUpdate("demo", new HFCacheDownloadUpdateListener() {
            public void onH5UpdateNoUndownload(String id) {
            }

            public void onH5UpdateDownloadProgress(String id, long current, long total) {
            }

            public void onH5UpdateDownloadSuccess(String id) {
                events.add("h5 downloaded");
            }

            public void onH5UpdateDownloadFailure(String id, int code) {
                events.add("h5 download failed " + code);
            }

            public void onH5UpdateDownloadRetry(String id, int retries) {
            }
        }, false);
        await(() -> has("h5 downloaded"));
        // checkReplace is asserted right after it returns, with no await, so the replace must have
        // completed by then.
        cache.checkReplace(cache.getPluginIdList(), new HFCacheCheckReplaceListener() {
            public void onH5UpdateNeedReplace(String id) {
            }

            public void onH5UpdateNoNeedReplace(String id) {
            }

            public void onH5UpdateReplaceSuccess(String id) {
                events.add("h5 replaced");
            }

            public void onH5UpdateReplaceFailure(String id, int code) {
                events.add("h5 replace failed " + code);
            }
        }, false);
        assertTrue(events.toString(), has("h5 replaced"));
        // Once replaced, the same URL serves the version 2 script.
        assertTrue(body(cache.shouldInterceptRequest(web, "local://demo/js/app.js")).contains("pluginVersion = 2"));

        // a self-updating plugin with no files yet is checked too, instead of its check waiting forever
        events.clear();
        cache.addHFCachePlugin(new HFCachePlugin("nozip", "local://nozip/").setAutoUpdate(true));
        cache.loadUrl(web, "local://nozip/index.html", true);
        await(() -> has("h5 checked"));
    }

    @Test
    public void updaterChecksDownloadsAndAppliesAnRnUpdate() throws Exception {
        HFRNUpdater rn = rnUpdater(server.origin() + RnUpdateApi.V1_PATH);
        // HFUpdater is a singleton. Its listener chains the steps: a successful check calls
        // downloadUpdate and a successful download calls applyUpdate, so one checkUpdate runs the
        // whole flow.
        final HFUpdater updater = HFUpdater.getInstance();
        updater.setUpdaterConfig(new HFUpdaterConfig.Builder(RnUpdateApi.APP_ID, "1.0").httpClient(new HFHttpClient()).build());
        updater.setUpdateListener(new HFUpdateListener() {
            public void onCheckUpdateSuccess(Set<Integer> checked, Set<Integer> toDownload, Set<String> descriptions, int maxPriority, long totalSize) {
                events.add("checked " + toDownload);
                updater.downloadUpdate(app);
            }

            public void onCheckUpdateFail(Set<Integer> failed) {
                events.add("check failed " + failed);
            }

            public void onDownloadUpdateProgress(long downloaded, long total) {
            }

            public void onDownloadUpdateSuccess(Set<Integer> downloaded) {
                events.add("downloaded " + downloaded);
                updater.applyUpdate(app);
            }

            public void onDownloadUpdateFail(Set<Integer> failed) {
                events.add("download failed " + failed);
            }

            public void onApplyUpdateSuccess(Set<Integer> applied) {
                events.add("applied " + applied);
            }

            public void onApplyUpdateFail(Set<Integer> failed) {
                events.add("apply failed " + failed);
            }
        });
        // with no RN updater set, the check finishes once and leaves the updater free for the next one
        updater.setRNUpdater(null);
        updater.checkUpdate(app, HFUpdater.RN_UPDATE);
        await(() -> has("checked []"));
        updater.setRNUpdater(rn);
        updater.checkUpdate(app, HFUpdater.RN_UPDATE);
        await(() -> has("checked [2]"));
        // The download only completes once the unzip service runs, and only then does the listener
        // apply.
        runUnzipService();
        await(() -> has("applied [2]"));
        // The first four events must appear in exactly this order; later entries are not checked.
        assertEquals("[checked [], checked [2], downloaded [2], applied [2]]", events.subList(0, 4).toString());
        assertTrue(rn.getBundleUrl().endsWith("HFRNUpdater/JSBundle/index.android.bundle"));
    }
}
