/*
 * Runs an HTTP client against a local test server under Robolectric, sending requests built with
 * HFRequest.Builder both synchronously through execute and asynchronously through enqueue. setUp
 * gives each test a fresh TestServer and a client aimed at its base address, and tearDown stops
 * that server. Asynchronous answers land in an Answer, which the enqueue helper polls until one
 * arrives. The tests cover echoed GET and form POST requests, 404 errors with the listener's start
 * and end calls, downloads with progress, cookies kept across clients, and a mock handler that
 * answers in place of the network.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.garnonia.hyperion.core.hfasynchttp.http.i.HFCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFMockHandler;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFProgressListener;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFRequestListener;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResponse;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HFHttpClientTest {
    /**
     * Besides the client's base URL, the cookie test uses server.base to build a full URL for a
     * second client that has no base of its own.
     */
    private TestServer server;
    private HFHttpClient client;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        client = new HFHttpClient();
        // Relative URLs such as "/echo" in the tests resolve against this base.
        client.setBaseUrl(server.base);
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    /** Collects one async answer; checks it arrives on the main thread. */
    static class Answer<T> implements HFCallback<T>, Callable<Boolean> {
        /**
         * Holds the result, the marker string "not on main thread", or the exception. It is
         * volatile because callbacks and the polling loop may run on different threads. Null means
         * no answer yet, so a success whose result is null is indistinguishable from a timeout.
         */
        volatile Object value;

        @Override
        public void onSuccess(T result, Map<String, List<String>> headers, HFRequest request) {
            // When the callback is off the main looper, the marker string is stored instead of the
            // result, so the caller's equality assert fails and shows why.
            value = Looper.myLooper() == Looper.getMainLooper() ? result : "not on main thread";
        }

        @Override
        public void onFailed(Exception e, HFRequest request) {
            // The exception itself is stored, so tests can cast it to HFHttpException or check
            // that it is an Exception.
            value = e;
        }

        @Override
        public Boolean call() {
            // This is the stop condition that TestServer.idleUntil polls through the Callable
            // interface.
            return value != null;
        }
    }

    /**
     * Tests pass anonymous subclasses such as new Answer<String>() {}, which keep the type
     * argument in the class's generic superclass, where reflection can read it.
     */
    private <T> Object enqueue(HFRequest request, Answer<T> answer) throws Exception {
        request.enqueue(client, answer);
        // Fails with "timed out" if no callback has set value within the 10000 limit given to
        // idleUntil.
        assertTrue("timed out", TestServer.idleUntil(10000, answer));
        return answer.value;
    }

    @Test
    public void getAndFormPostReturnTheServersAnswer() throws Exception {
        // The builder is built twice, once for each call. The echoed query shows the parameters
        // sorted by name, a before b, with the space encoded as %20. The trailing space is an
        // empty GET body after the query.
        HFRequest.Builder get = new HFRequest.Builder().url("/echo").param("b", "2").param("a", "1 x");
        assertEquals("GET a=1%20x&b=2 ", get.build().execute(client, String.class).result());
        assertEquals("GET a=1%20x&b=2 ", enqueue(get.build(), new Answer<String>() {}));

        HFRequest.Builder post = new HFRequest.Builder().url("/echo").form("name", "Li Lei").post();
        // A POST without query parameters echoes "null" where the query would be, followed by the
        // form body encoded with %20.
        assertEquals("POST null name=Li%20Lei", post.build().execute(client, String.class).result());
        assertEquals("POST null name=Li%20Lei", enqueue(post.build(), new Answer<String>() {}));

        // bytes added under a field name are sent as that form field
        String upload = client.syncUpload("/echo", new HFRequestParam().addUploadByte("photo", "abc".getBytes()), HFHttpClient.RESPONSE_TYPE.STRING).getContentByString();
        // The echoed body is the raw multipart body, so the part header and the bytes appear in it
        // as text.
        assertTrue(upload, upload.contains("name=\"photo\"") && upload.contains("abc"));
    }

    @Test
    public void notFoundIsAnHttpExceptionWithItsCode() throws Exception {
        // Receives one haveError flag per finished request, in order.
        final List<Boolean> errors = new ArrayList<>();
        client.setRequestListener(new HFRequestListener() {
            @Override
            public void onRequestStart(HFRequest request) {
            }

            @Override
            public void onRequestEnd(HFRequest request, boolean haveError) {
                errors.add(haveError);
            }
        });
        HFResult<String> ok = new HFRequest.Builder().url("/echo").build().execute(client, String.class);
        // No route serves /missing, so the server answers 404.
        HFResult<String> missing = new HFRequest.Builder().url("/missing").build().execute(client, String.class);
        assertNull(ok.error());
        assertEquals(404, missing.statusCode());
        // The error carried by the result is an HFHttpException holding the same status code as
        // the result.
        assertEquals(404, ((HFHttpException) missing.error()).getCode());
        // Both synchronous calls reached the listener: the ok call reported no error, the missing
        // one reported an error.
        assertEquals("[false, true]", errors.toString());

        // The asynchronous path reports the same 404 through onFailed rather than onSuccess.
        Object failed = enqueue(new HFRequest.Builder().url("/missing").build(), new Answer<String>() {});
        assertEquals(404, ((HFHttpException) failed).getCode());
    }

    @Test
    public void downloadReportsProgressAndWritesTheFile() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "d/file.bin");
        // The array lets the anonymous listener write back the latest current and total values.
        final long[] last = {0, 0};
        HFRequest request = new HFRequest.Builder().url("/file").downloadTo(target)
                .progress(new HFProgressListener() {
                    @Override
                    public void onProgress(long current, long total) {
                        last[0] = current;
                        last[1] = total;
                    }
                }).build();
        // A successful download's result is the target File, compared in absolute form.
        assertEquals(target.getAbsoluteFile(), enqueue(request, new Answer<File>() {}));
        // /file serves 100 * 1024 = 102400 bytes.
        assertEquals(100 * 1024, target.length());
        // The last progress call has current equal to total, both 102400, so the final chunk was
        // reported.
        assertEquals(100 * 1024, last[0]);
        assertEquals(100 * 1024, last[1]);

        // a synchronous download asked for as a String answers with the written file's path
        File synced = new File(target.getParentFile(), "synced.bin");
        HFSyncResponse response = client.syncDownload("/file", new HFRequestParam().addDownloadFile(synced),
                HFHttpClient.RESPONSE_TYPE.STRING);
        assertEquals(200, response.getStatusCode());
        // The string content is the absolute path of the written file, not the bytes that were
        // downloaded.
        assertEquals(synced.getAbsolutePath(), response.getContentByString());
        assertEquals(100 * 1024, synced.length());

        // a failed download asked for as a String has no result
        HFResult<String> failed = new HFRequest.Builder().url("/missing").downloadTo(new File(target.getParentFile(), "missing.bin"))
                .build().execute(client, String.class);
        assertEquals(404, failed.statusCode());
        // The status code is kept, but nothing is written, so there is no result to report.
        assertNull(failed.result());
    }

    @Test
    public void cookiesSetByTheServerAreSentBack() throws Exception {
        // Cookies go to the default store tied to the application context.
        client.enableDefaultCookie(RuntimeEnvironment.getApplication(), true);
        new HFRequest.Builder().url("/login").build().execute(client, String.class);
        // /login sets the cookie, and /whoami echoes the Cookie header it receives, so the same
        // value coming back proves it was sent.
        assertEquals("session=s42", new HFRequest.Builder().url("/whoami").build().execute(client, String.class).result());

        // a new client with the default cookie store reads the saved cookie back
        HFHttpClient other = new HFHttpClient();
        other.enableDefaultCookie(RuntimeEnvironment.getApplication(), true);
        // The second client shares only the store, not the first client's memory, so the cookie
        // was saved outside that client. It has no base URL and needs the full address.
        assertEquals("session=s42", new HFRequest.Builder().url(server.base + "/whoami").build().execute(other, String.class).result());
    }

    @Test
    public void mockHandlerAnswersInsteadOfTheNetwork() throws Exception {
        // With the server down, any request that reaches the network fails, so a successful answer
        // must come from the mock.
        server.server.stop(0);
        client.setMockHandler(new HFMockHandler() {
            @Override
            public boolean needMock(HFRequest request) {
                // Mocking is chosen per request by URL suffix, so /other below is not mocked.
                return request.url().endsWith("/echo");
            }

            @Override
            public HFResponse mockResponse(final HFRequest request) {
                return new HFResponse() {
                    public HFRequest request() { return request; }
                    public int code() { return 200; }
                    public String message() { return "OK"; }
                    public Map<String, List<String>> headers() { return null; }
                    // A new body is made on each call, so each request reads its own stream.
                    public ResponseBody body() { return ResponseBody.create(MediaType.parse("text/plain"), "mocked"); }
                };
            }
        });
        assertEquals("mocked", new HFRequest.Builder().url("/echo").build().execute(client, String.class).result());
        assertEquals("mocked", enqueue(new HFRequest.Builder().url("/echo").build(), new Answer<String>() {}));
        // The unmocked request goes to the stopped server and comes back through onFailed.
        assertTrue(enqueue(new HFRequest.Builder().url("/other").build(), new Answer<String>() {}) instanceof Exception);
    }
}
