/*
 * Plants a logcat tree into HFLogger and logs one info line, then checks Robolectric's captured
 * log for the framed output under the prefixed tag. After the tree is uprooted, a later line must
 * not be logged.
 */
package com.garnonia.hyperion.core.hflog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HFLoggerTest {

    /**
     * Only INFO entries with exactly this text count, so the frame lines and other levels do not
     * match.
     */
    private static boolean logged(String tag, String line) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(line) && item.type == Log.INFO) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void plantedLogcatTreeLogsFramedLinesUntilUprooted() {
        HFLogcatTree tree = new HFLogcatTree();
        HFLogger.plant(tree);
        HFLogger.i("Net", "first message");
        assertTrue(logged("HYPERIONLOGGER-Net", "║ first message"));
        // The first entry for the tag is the top of the frame, written before the message line.
        assertTrue(ShadowLog.getLogsForTag("HYPERIONLOGGER-Net").get(0).msg.startsWith("╔═"));

        HFLogger.uproot(tree);
        HFLogger.i("Net", "second message");
        assertFalse(logged("HYPERIONLOGGER-Net", "║ second message"));
    }
}
