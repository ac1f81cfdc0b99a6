/*
 * Connects a page's webSocket module to a local MockWebServer whose upgraded socket greets the
 * client, notes what it hears and answers any close. Handlers are registered through callModule
 * before the WebSocket call opens the connection, and each Answer collects what one handler
 * receives. The second test ends the connection by destroying the page, then runs the module's
 * heartbeat task after its socket is gone.
 */
package com.jalredex.education;

import android.content.Intent;

import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.host.Host;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;

/** A page's web socket. */
public class WebSocketTest extends PageHost {

    /** The school's socket server: greets, and notes what it hears. */
    private static class SchoolSocket extends WebSocketListener {
        /**
         * Filled on the server's thread and read by the test thread, hence a copy-on-write list.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            webSocket.send("hello");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            heard.add(text);
            if (text.equals("bye")) {
                // Answering bye by closing with 1000 and a reason gives the first test the code
                // and reason its onclose handler must report.
                webSocket.close(1000, "see you");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            heard.add("closing " + code);
            // Notes the code the client closed with, which is 1001 when the page is destroyed, and
            // completes the close with 1000.
            webSocket.close(1000, null);
        }
    }

    private static Object socket(WeexActivity page, String method, Object argument) throws Exception {
        return page.getMWXSDKInstance().callModule("webSocket", method, argument);
    }

    @Test
    public void openMessagesBothWaysAndClose() throws Exception {
        MockWebServer server = new MockWebServer();
        SchoolSocket school = new SchoolSocket();
        server.enqueue(new MockResponse().withWebSocketUpgrade(school));
        WeexActivity page = open();
        Answer opened = new Answer();
        Answer messages = new Answer();
        Answer closed = new Answer();
        socket(page, "onopen", opened);
        socket(page, "onmessage", messages);
        socket(page, "onclose", closed);
        socket(page, "onerror", new Answer());
        // Handlers are set first and the connection is opened last, so the greeting cannot arrive
        // before onmessage is registered. Replacing http with ws turns the server's URL into a
        // web-socket one.
        socket(page, "WebSocket", server.url("/socket").toString().replace("http", "ws"));

        assertEquals(200, opened.awaitMap().get("code"));
        assertEquals("hello", messages.awaitMap().get("data"));
        socket(page, "send", "bye");
        Map<String, Object> close = closed.awaitMap();
        assertEquals(1000, close.get("code"));
        assertEquals("see you", close.get("reason"));
        assertEquals("bye", school.heard.get(0));
        server.shutdown();
    }

    @Test
    public void aPageWithNoOnopenGetsItsMessagesAndClosingThePageClosesTheSocket() throws Exception {
        MockWebServer server = new MockWebServer();
        SchoolSocket school = new SchoolSocket();
        server.enqueue(new MockResponse().withWebSocketUpgrade(school));
        ActivityController<WeexActivity> controller = open(new Intent(app, WeexActivity.class));
        Answer messages = new Answer();
        socket(controller.get(), "onmessage", messages);
        socket(controller.get(), "WebSocket", server.url("/socket").toString().replace("http", "ws"));
        assertEquals("hello", messages.awaitMap().get("data"));
        // The module instance is read from the Weex instance's modules map, so that its timer task
        // and socket fields can be inspected.
        Object module = ReflectionHelpers.<Map<String, Object>>getField(controller.get().getMWXSDKInstance(), "modules").get("webSocket");
        Host.waitFor(() -> ReflectionHelpers.getField(module, "mTimerTask") != null);
        TimerTask heartbeat = ReflectionHelpers.getField(module, "mTimerTask");

        controller.pause().stop().destroy();
        // Destroying the page closes the socket, which the server sees as code 1001.
        Host.waitFor(() -> school.heard.contains("closing 1001"));
        // the heartbeat falls due as the page goes: there is no socket left to beat on
        Host.waitFor(() -> ReflectionHelpers.getField(module, "mSocket") == null);
        // The captured task, run after mSocket has become null, must return without throwing.
        heartbeat.run();
        server.shutdown();
    }
}
