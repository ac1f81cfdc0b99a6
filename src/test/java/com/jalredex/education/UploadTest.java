/*
 * Before each test, starts a MockWebServer, points HttpApi.SERVER at it, and writes a small
 * homework.jpg into the cache directory. A page's uploadFile must post the file as the multipart
 * part files to /teach/oss/upload/ plus the type, and hand the parsed JSON to an Answer.
 * HttpRequest itself must report failure for an error status, an unparsable body, or a nonzero
 * status field. Queued responses are served in order, one per request.
 */
package com.jalredex.education;

import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.host.Host;
import com.jalredex.education.weex.http.HttpApi;
import com.jalredex.education.weex.http.api.HttpConnectListener;
import com.jalredex.education.weex.http.api.HttpRequest;
import com.jalredex.education.weex.http.api.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Uploading a file to the school's server. */
public class UploadTest extends PageHost {
    private MockWebServer server;
    private File file;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        // server.url("/") ends in a slash. Removing it keeps paths such as /teach/oss/upload/image
        // from starting with a double slash.
        HttpApi.SERVER = server.url("/").toString().replaceAll("/$", "");
        file = new File(app.getCacheDir(), "homework.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("picture bytes".getBytes("UTF-8"));
        }
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFileIsPostedUnderFilesAndTheOutcomeComesBack() throws Exception {
        // The first call gets the status 0 reply and the second the status 3 reply, in queue
        // order.
        server.enqueue(new MockResponse().setBody("{\"status\":0,\"message\":\"ok\",\"data\":{\"file_id\":\"7\",\"file_url\":\"/f/7.jpg\"}}"));
        server.enqueue(new MockResponse().setBody("{\"status\":3,\"message\":\"too large\"}"));
        WeexActivity page = open();
        Answer answer = new Answer();
        call(page, "uploadFile", "file://" + file.getPath(), "image", answer);
        Map<String, Object> outcome = answer.awaitMap();
        // status comes back as an Integer and data as a nested map.
        assertEquals(0, outcome.get("status"));
        assertEquals("/f/7.jpg", ((Map<String, Object>) outcome.get("data")).get("file_url"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /teach/oss/upload/image HTTP/1.1", request.getRequestLine());
        String body = request.getBody().readUtf8();
        // The part is named files and keeps the file's own name as filename.
        assertTrue(body.contains("name=\"files\"; filename=\"homework.jpg\""));
        assertTrue(body.contains("picture bytes"));

        // Values are cleared so that awaitMap reads the second outcome, not the first.
        answer.values.clear();
        call(page, "uploadFile", file.getPath(), "video", answer);
        outcome = answer.awaitMap();
        assertEquals(3, outcome.get("status"));
        assertEquals("too large", outcome.get("message"));
        assertEquals("/teach/oss/upload/video", server.takeRequest().getPath());
    }

    @Test
    public void onlyAParsedBodyWithStatusZeroSucceeds() {
        server.enqueue(new MockResponse().setResponseCode(502));
        server.enqueue(new MockResponse().setBody("not json"));
        server.enqueue(new MockResponse().setBody("{\"status\":5,\"message\":\"没有权限\"}"));
        List<String> outcomes = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // A final copy is needed for the lambda, as the loop counter changes.
            final int outcomeCount = i;
            new HttpRequest(server.url("/upload").toString(), null, Arrays.asList(file)).executeHttpRequest(
                    new HttpConnectListener<Object>() {
                        @Override
                        public void onRequestSucceed(HttpResponse<Object> response) {
                            outcomes.add("succeed " + response.getRequestCode());
                        }

                        @Override
                        public void onRequestFailure(HttpResponse<Object> response) {
                            outcomes.add("failure " + response.getRequestCode() + " " + response.getRequestMsg());
                        }
                    });
            // Each request is awaited before the next, so each takes the matching queued response.
            Host.waitFor(() -> outcomes.size() == outcomeCount);
        }
        // A 502 fails with code 502 and a server-error message, a non-JSON body fails with code
        // 10003, and status 5 fails with code 5 and the server's own message.
        assertEquals(Arrays.asList("failure 502 服务器错误，状态码：502", "failure 10003 数据解析错误", "failure 5 没有权限"), outcomes);
    }
}
