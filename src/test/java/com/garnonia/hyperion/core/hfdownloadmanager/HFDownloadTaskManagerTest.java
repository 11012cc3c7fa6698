/*
 * Runs six downloads through the shared download manager against a TestServer. It checks that
 * every task ends in success, that the last one writes the full 100 KiB file and reports progress
 * 100, and that the connection count is back at zero.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HFDownloadTaskManagerTest {

    @Test
    public void sixQueuedDownloadsAllFinish() throws Exception {
        TestServer server = new TestServer();
        // Atomic counters keep the counts right whichever thread the listener is called on.
        final AtomicInteger succeeded = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();
        // The manager is one shared instance; its client is set before any task is added.
        HFDownloadTaskManager manager = HFDownloadTaskManager.getInstance();
        manager.setHttpClient(new HFHttpClient());
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        HFDownloadListener listener = new HFDownloadListener() {
            public void onSuccess(int statusCode, Map<String, List<String>> headers, File saveFile) {
                succeeded.incrementAndGet();
            }

            public void onFailure(int statusCode, Map<String, List<String>> headers, Throwable throwable, File saveFile) {
                failed.incrementAndGet();
            }

            public void onProgress(long current, long total) {
            }

            public void onRetry(int retryCount) {
            }
        };
        for (int i = 0; i < 6; i++) {
            // Each task has its own id t0..t5, URL /file0../file5 and file f0..f5 in the cache
            // directory, and every URL gets the same /file answer.
            manager.addDownloadTask(manager.requestTask("t" + i, server.base + "/file" + i, new File(dir, "f" + i).getPath(), listener));
        }
        // The wait ends once all six tasks have reported either way, so a failure ends it too; the
        // exact count of successes after the wait then catches that failure.
        assertTrue("timed out", TestServer.idleUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return succeeded.get() + failed.get() == 6;
            }
        }));
        // Stopped with no delay once all six tasks have reported.
        server.server.stop(0);
        assertEquals(6, succeeded.get());
        assertTrue(manager.isTaskSuccess("t5"));
        // A finished task must read progress 100, and its file must be exactly 102400 bytes.
        assertEquals(100, manager.getTaskProgress("t5"));
        assertEquals(100 * 1024, new File(dir, "f5").length());
        assertEquals(0, manager.getConnNum());
    }
}
