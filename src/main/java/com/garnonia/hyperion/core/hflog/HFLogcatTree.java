/*
 * Writes log messages to Android logcat as a framed block: a top border, optionally the current
 * thread name, a few caller stack frames, the message text split into lines and size-limited
 * chunks, and a bottom border. For each level (v, i, d, w, e, wtf), the shorter overloads fill in
 * the default tag, a null exception or the configured methodCount and pass to the fullest
 * overload. That overload validates the count and hands off to logMessage, which calls the border,
 * stack-trace and chunk helpers in that order. Every line goes out through logToLogcat. json and
 * xml pretty-print their input and log it at debug level, or at error level when parsing fails.
 * All instances share one static Settings object and one static default tag, both configured
 * through init.
 */
package com.garnonia.hyperion.core.hflog;

import android.text.TextUtils;
import android.util.Log;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HFLogcatTree implements LogTree {

    /**
     * Static, so it is shared by every instance and read on each call; changes made through init()
     * and its chained setters apply to all later log calls.
     */
    private static final Settings settings = new Settings();

    /**
     * Default tag used by overloads that take no tag. getTag also prefixes every other tag with
     * it, so with this value a tag of "Net" appears in logcat as HYPERIONLOGGER-Net. It is
     * replaced only through init(String).
     */
    private static String tag = "HYPERIONLOGGER";


    @Override
    public void v(String message) {
        // This overload has no tag parameter, so tag here resolves to the static default.
        v(tag, message);
    }

    @Override
    public void v(String tag, String message) {
        v(tag, message, settings.methodCount);
    }

    @Override
    public void v(String tag, int methodCount) {
        // The string argument is logged as the message text under the default tag; it is not used
        // as a tag. The same pattern holds for the matching i, d, w, e, wtf, json and xml
        // overloads.
        v(HFLogcatTree.tag, tag, methodCount);
    }

    @Override
    public void v(String tag, String message, int methodCount) {
        // The count is validated before any output, so an out-of-range value throws and nothing
        // from this call reaches logcat.
        checkMethodCount(methodCount);
        logMessage(Log.VERBOSE, tag, message, methodCount);
    }


    @Override
    public void i(String message) {
        i(tag, message);
    }

    @Override
    public void i(String tag, String message) {
        i(tag, message, settings.methodCount);
    }

    @Override
    public void i(String tag, int methodCount) {
        i(HFLogcatTree.tag, tag, methodCount);
    }

    @Override
    public void i(String tag, String message, int methodCount) {
        checkMethodCount(methodCount);
        logMessage(Log.INFO, tag, message, methodCount);
    }


    @Override
    public void d(String message) {
        d(tag, message);
    }

    @Override
    public void d(String tag, String message) {
        d(tag, message, settings.methodCount);
    }

    @Override
    public void d(String tag, int methodCount) {
        d(HFLogcatTree.tag, tag, methodCount);
    }

    @Override
    public void d(String tag, String message, int methodCount) {
        checkMethodCount(methodCount);
        logMessage(Log.DEBUG, tag, message, methodCount);
    }


    @Override
    public void w(String message) {
        w(tag, message);
    }

    @Override
    public void w(String tag, String message) {
        w(tag, message, settings.methodCount);
    }

    @Override
    public void w(String tag, int methodCount) {
        w(HFLogcatTree.tag, tag, methodCount);
    }

    @Override
    public void w(String tag, String message, int methodCount) {
        checkMethodCount(methodCount);
        logMessage(Log.WARN, tag, message, methodCount);
    }


    @Override
    public void e(String message) {
        e(tag, message);
    }

    @Override
    public void e(String tag, String message) {
        // Passing a null exception lets the four-argument overload below do the message
        // defaulting.
        e(tag, message, null, settings.methodCount);
    }

    @Override
    public void e(String tag, int methodCount) {
        checkMethodCount(methodCount);
        // The count is checked here and again in the three-argument overload this calls.
        e(HFLogcatTree.tag, tag, methodCount);
    }

    @Override
    public void e(String tag, String message, int methodCount) {
        checkMethodCount(methodCount);
        e(tag, message, null, methodCount);
    }

    @Override
    public void e(Exception exception) {
        // With no message, the logged text becomes just the exception's toString().
        e(tag, null, exception, settings.methodCount);
    }

    @Override
    public void e(String tag, Exception exception) {
        e(tag, null, exception, settings.methodCount);
    }

    @Override
    public void e(String tag, String message, Exception exception, int methodCount) {
        checkMethodCount(methodCount);
        // When both are present the exception is appended; for example, message "load failed" with
        // new IOException() gives "load failed : java.io.IOException".
        if (exception != null && message != null) {
            message += " : " + exception.toString();
        }
        if (exception != null && message == null) {
            message = exception.toString();
        }
        // When there is neither a message nor an exception, a fixed placeholder is logged instead
        // of null text.
        if (message == null) {
            message = "No message/exception is set";
        }
        logMessage(Log.ERROR, tag, message, methodCount);
    }


    @Override
    public void wtf(String message) {
        wtf(tag, message);
    }

    @Override
    public void wtf(String tag, String message) {
        wtf(tag, message, settings.methodCount);
    }

    @Override
    public void wtf(String tag, int methodCount) {
        wtf(HFLogcatTree.tag, tag, methodCount);
    }

    @Override
    public void wtf(String tag, String message, int methodCount) {
        checkMethodCount(methodCount);
        // logToLogcat writes ASSERT priority with Log.wtf.
        logMessage(Log.ASSERT, tag, message, methodCount);
    }


    @Override
    public void json(String json) {
        json(tag, json);
    }

    @Override
    public void json(String tag, String json) {
        json(tag, json, settings.methodCount);
    }

    public void json(String tag, int methodCount) {
        json(HFLogcatTree.tag, tag, methodCount);
    }

    @Override
    public void json(String tag, String json, int methodCount) {
        //按照json标准格式打印json内容
        checkMethodCount(methodCount);
        // Null or empty input is reported at debug level rather than parsed. Whitespace-only input
        // passes this check, is trimmed below to an empty string, matches neither branch and logs
        // nothing.
        if (TextUtils.isEmpty(json)) {
            d(tag, "Empty or Null json content", methodCount);
            return;
        }

        try {
            // Trimming removes leading whitespace so the first-character test sees the opening
            // brace or bracket.
            json = json.trim();
            // Only the first character picks the parser; input starting with anything else falls
            // past both branches and produces no output.
            if (json.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(json);
                // toString(4) re-serialises with four-space indentation and one entry per line,
                // which logChunk then writes as separate logcat lines.
                String message = jsonObject.toString(4);
                d(tag, message, methodCount);
                return;
            }
            if (json.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(json);
                String message = jsonArray.toString(4);
                d(tag, message, methodCount);
                return;
            }
        } catch (JSONException e) {
            // Parse errors are logged at error level with the raw input appended on the next line,
            // so the malformed text stays visible.
            if (e.getCause() == null) {
                e(tag, "JSONException e.getCause is null\n" + json, methodCount);
            } else {
                e(tag, e.getCause().getMessage() + "\n" + json, methodCount);
            }
        }
    }

    @Override
    public void xml(String xml) {
        xml(tag, xml, settings.methodCount);
    }

    @Override
    public void xml(String tag, String xml) {
        xml(tag, xml, settings.methodCount);
    }

    @Override
    public void xml(String tag, int methodCount) {
        xml(HFLogcatTree.tag, tag, methodCount);
    }

    @Override
    public void xml(String tag, String xml, int methodCount) {
        //按照xml标准格式打印xml内容
        if (TextUtils.isEmpty(xml)) {
            // methodCount is not checked at the top here; the d or e call at the end of each path
            // validates it.
            d(tag, "Empty/Null xml content", methodCount);
            return;
        }
        try {
            // Input and output are in-memory strings. newTransformer() with no stylesheet gives an
            // identity transform, which copies the document and re-serialises it with the output
            // properties set below.
            StreamSource xmlInput = new StreamSource(new StringReader(xml));
            StreamResult xmlOutput = new StreamResult(new StringWriter());

            TransformerFactory factory = TransformerFactory.newInstance();
            //禁止加载外部DTD和样式表，不支持这些属性的实现则忽略
            try {
                // An empty value for these JAXP properties permits no protocol at all for fetching
                // external resources.
                factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            } catch (IllegalArgumentException ignored) {
            }
            Transformer transformer = factory.newTransformer();
            //设置输出xml的缩进对齐
            transformer.setOutputProperty(OutputKeys.INDENT,"yes");
            // The two-space indent width is set through the Apache namespaced property key, since
            // INDENT alone does not fix a width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","2");
            transformer.transform(xmlInput, xmlOutput);

            // replaceFirst adds a line break after the first '>' only; with the XML declaration
            // written by default, this puts the root element on its own line.
            d(tag, xmlOutput.getWriter().toString().replaceFirst(">", ">\n"), methodCount);
        } catch (TransformerException e) {
            // Transformation failures are logged at error level with the cause's message, or a
            // fixed text when there is no cause, followed by the raw input.
            if (e.getCause() == null) {
                e(tag, "JSONException e.getCause is null\n" + xml, methodCount);
            } else {
                e(tag, e.getCause().getMessage() + "\n" + xml, methodCount);
            }
        }
    }

    /**
     * 检查methodCount，
     * 最大为5
     *
     * @param methodCount methodCount
     */
    private static void checkMethodCount(int methodCount) {
        // Accepts 0 through 5 inclusive: 0 passes and prints no frames, while 6 or -1 throws
        // IllegalStateException. Settings.setMethodCount uses the same check.
        if (methodCount < 0 || methodCount > 5) {
            throw new IllegalStateException("methodCount must be > 0 and < 5");
        }
    }

    private static String getTag(String tag) {
        // An empty tag, or one equal to the default, returns just the default so it is never
        // doubled. Any other tag is appended after a hyphen, so "Net" becomes
        // "HYPERIONLOGGER-Net".
        if (TextUtils.isEmpty(tag) || TextUtils.equals(HFLogcatTree.tag, tag)) {
            return HFLogcatTree.tag;
        }
        return HFLogcatTree.tag + "-" + tag;
    }

    /**
     * Return the simple name of a class
     * 返回类名
     *
     * @param name name
     * @return SimpleName
     */
    private static String getSimpleClassName(String name) {
        // With no dot, lastIndexOf returns -1 and substring(0) yields the whole name. "a.b.Foo"
        // yields "Foo", and "a.b.Outer$Inner" yields "Outer$Inner".
        int lastIndex = name.lastIndexOf('.');
        return name.substring(lastIndex + 1);
    }

    /**
     * 找到调用打印函数的位置所在的调用栈
     *
     * @param trace trace
     * @return index
     */
    private static int findCallerIndex(StackTraceElement[] trace) {
        // Skips the first three entries and returns the lowest index whose class is exactly
        // HFLogger; the entry one index higher is the code that called HFLogger. The anonymous
        // broadcaster inside HFLogger has a different class name and never matches. Returns -1
        // when the call did not pass through HFLogger, for example when a tree instance is called
        // directly.
        for (int i = 3; i < trace.length; i++) {
            String className = trace[i].getClassName();
            if (className.equals(HFLogger.class.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Synchronized on the class so that, among calls into this class, one block's borders, frames
     * and chunks are not interleaved with another thread's. Only HFLogLevel.NONE is tested here;
     * any other level logs.
     */
    private synchronized static void logMessage(final int priority, String tag, String message, int methodCount) {
        if (settings.logLevel == HFLogLevel.NONE) {
            return;
        }

        logTopBorder(priority, tag);
        logStackTrace(priority, tag, methodCount);

        // A null or empty message is replaced, so getBytes below never sees null.
        if (TextUtils.isEmpty(message)) {
            message = "Logging message is null";
        }

        // Length is measured in UTF-8 bytes, not chars; 2000 three-byte characters count as 6000
        // bytes and take the chunked path.
        byte[] bytes = new byte[0];
        try {
            bytes = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            HFLogger.e(HFLogcatTree.tag, e);
        }
        int length = bytes.length;

        if (length <= 4000) {
            // The middle border between the stack frames and the message is drawn only when frames
            // were requested.
            if (methodCount > 0 ) {
                logMiddleBorder(priority, tag);
            }
            logChunk(priority, tag, message);
            logBottomBorder(priority, tag);
        } else {
            if (methodCount > 0) {
                logMiddleBorder(priority, tag);
            }
            // Walks the bytes in 4000-byte slices and decodes each slice on its own. For 9500
            // bytes, the slices start at 0, 4000 and 8000 with lengths 4000, 4000 and min(9500 -
            // 8000, 4000) = 1500.
            for (int i = 0; i < length; i += 4000) {
                int count = Math.min(length - i, 4000);
                try {
                    logChunk(priority, tag, new String(bytes, i, count, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    HFLogger.e(HFLogcatTree.tag, e);
                }
            }
            logBottomBorder(priority, tag);
        }

    }


    private static void logTopBorder(int priority, String tag) {
        if (settings.showDivider) {
            logToLogcat(priority, tag, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        }
    }

    private static void logStackTrace(final int priority, final String tag, final int methodCount) {
        // Captured once, so the indices from findCallerIndex and the loop below refer to the same
        // array.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // When enabled, the thread line sits between the top border and the frames and is followed
        // by its own middle border.
        if (settings.showThreadInfo) {
            if (settings.showDivider) {
                logToLogcat(priority, tag, "║ Thread: " + Thread.currentThread().getName());
            } else {
                logToLogcat(priority, tag, "Thread: " + Thread.currentThread().getName());
            }
            logMiddleBorder(priority, tag);
        }
        // The indent prefix grows by three spaces after each frame line, giving each caller a
        // deeper step.
        StringBuffer level = new StringBuffer();
        int callerIndex = findCallerIndex(trace);

        //不能超过调用栈的数量
        int methodCountTemp = methodCount;
        // Clamps the count so no frame is requested past the end of the trace. With length 10,
        // callerIndex 7 and methodCount 5, 12 > 10, so 10 - 7 - 1 = 2 frames print, at indices 9
        // and 8.
        if ((methodCount + callerIndex) > trace.length) {
            methodCountTemp = trace.length - callerIndex - 1;
        }

        // Counts down, so the outermost requested frame prints first and the direct caller of
        // HFLogger (callerIndex + 1) prints last, most indented. With callerIndex -1, the frames
        // come from the start of the trace.
        for (int i = methodCountTemp; i > 0; i--) {
            int stackIndex = callerIndex + i;
            // This covers methodCount + callerIndex equal to the length, which the clamp lets
            // through: with length 10, callerIndex 5 and methodCount 5, index 10 is skipped and 9
            // down to 6 print.
            if (stackIndex >= trace.length) {
                continue;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(settings.showDivider ? '║' : ' ')
                    .append(level.toString())
                    .append(getSimpleClassName(trace[stackIndex].getClassName()))
                    .append(".")
                    .append(trace[stackIndex].getMethodName())
                    .append(" ")
                    .append(" (")
                    .append(trace[stackIndex].getFileName())
                    .append(":")
                    .append(trace[stackIndex].getLineNumber())
                    .append(")");
            level.append("   ");
            logToLogcat(priority, tag, builder.toString());
        }
    }

    private static void logBottomBorder(int priority, String tag) {
        if (settings.showDivider) {
            logToLogcat(priority, tag, "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        }
    }

    private static void logMiddleBorder(int priority, String tag) {
        if (settings.showDivider) {
            logToLogcat(priority, tag, "\u255f\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        }
    }

    private static void logChunk(final int priority, final String tag, final String chunk) {
        // Splitting on the platform line separator makes each line of a multi-line message, such
        // as pretty-printed JSON or XML, its own logcat entry with the side border.
        String chunkSeparator = System.getProperty("line.separator");

        String[] lines = chunk.split(chunkSeparator);
        for (String line : lines) {
            if (settings.showDivider) {
                logToLogcat(priority, tag, "║ " + line);
            } else {
                logToLogcat(priority, tag, line);
            }
        }
    }


    private static void logToLogcat(final int priority, String tag ,String message) {
        // Every line, borders included, goes out under the resolved tag, so a whole block shares
        // one logcat tag.
        tag = getTag(tag);
        switch (priority){
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ASSERT:
                Log.wtf(tag, message);
                break;
            // Unknown priorities fall back to debug.
            default:
                Log.d(tag, message);
        }
    }


    /**
     * Returns the shared Settings for chained configuration without changing the tag.
     */
    public static Settings init() {
        return settings;
    }


    /**
     * Rejects a null tag with NullPointerException and a blank one with IllegalStateException
     * before replacing the static default. The new default then applies to every instance and to
     * getTag's prefixing.
     */
    public static Settings init(String tag) {
        if (tag == null) {
            throw new NullPointerException("tag may not be null");
        }
        if (tag.trim().length() == 0) {
            throw new IllegalStateException("tag may not be empty");
        }
        HFLogcatTree.tag = tag;
        return settings;
    }



    /**
     * Mutable configuration read by logMessage and its helpers on every call. Each setter returns
     * this so calls chain, for example init("App").hideDivider().setMethodCount(0).
     */
    public static class Settings {
        /**
         * The defaults are two caller frames, the thread name shown, box dividers drawn and
         * logging enabled (FULL).
         */
        int methodCount = 2;
        boolean showThreadInfo = true;
        boolean showDivider = true;
        HFLogLevel logLevel = HFLogLevel.FULL;

        public Settings hideThreadInfo() {
            showThreadInfo = false;
            return this;
        }

        public Settings hideDivider() {
            this.showDivider = false;
            return this;
        }

        public Settings setMethodCount(int methodCount) {
            // The same 0-to-5 check as the log methods, so an out-of-range default is never
            // stored.
            checkMethodCount(methodCount);
            this.methodCount = methodCount;
            return this;
        }

        public Settings setLogLevel(HFLogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }
    }
}
