/*
 * Runs the application on a random port and drives its WebSocket endpoint at /msg/socket through a
 * plain client. Each test opens a fresh connection first, and every text frame the client receives
 * lands in a queue that tests read in arrival order. The tests cover the greeting, heart-beat
 * replies, silence on other input, and pushes through WebSocketUtil.sendMsg.
 */
package com.example.websocketdemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.example.websocketdemo.demos.web.WebSocketUtil;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebSocketServerTest {
    @LocalServerPort
    private int port;
    /**
     * Filled on the client's receiving thread and drained by next(), so tests can wait for frames
     * without polling in a loop.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Reassigned by every connect() call, so a test that reconnects must keep the earlier session
     * itself.
     */
    private Session session;

    @BeforeEach
    void connect() throws Exception {
        Endpoint client = new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                // The handler is added in onOpen, before connectToServer returns, so the greeting
                // sent on open is queued rather than dropped.
                session.addMessageHandler(String.class, received::add);
            }
        };
        session = ContainerProvider.getWebSocketContainer().connectToServer(client,
                ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/msg/socket"));
    }

    /**
     * The client sees the close before the server's onClose has run, and all tests share id "1".
     */
    @AfterEach
    void close() throws Exception {
        session.close();
        // Gives the server time to unregister id "1" before the next test connects under it.
        Thread.sleep(300);
    }

    private String next() throws InterruptedException {
        // Yields null after five seconds with no frame, so a missing reply fails the assertion
        // instead of hanging the test.
        return received.poll(5, TimeUnit.SECONDS);
    }

    private void send(String msg) throws Exception {
        session.getBasicRemote().sendText(msg);
    }

    @Test
    void greetsOnConnectAndAnswersHeartBeat() throws Exception {
        assertEquals("连接成功！", next());
        send("{\"type\":\"heart_beat\"}");
        JSONObject answer = JSONObject.parseObject(next());
        assertEquals("heart_beat_response", answer.get("type"));
        // The reply carries a numeric time and the user id the server gave this connection.
        assertTrue(answer.get("time") instanceof Number);
        assertEquals("1", answer.get("user_id"));
    }

    @Test
    void ignoresAllButHeartBeat() throws Exception {
        // Drains the greeting so that the next poll sees only replies to the messages below.
        next();
        send("not json");
        send("{\"type\":\"other\"}");
        send("");
        send("{\"type\":\"heart_beat\"}");
        // Replies come in order, so an answer to any of the first three would arrive first.
        assertEquals("heart_beat_response", JSONObject.parseObject(next()).get("type"));
    }

    @Test
    void sendMsgPushesToConnectedUserOnly() throws Exception {
        next();
        // The greeting can arrive before the endpoint's own blocking send has returned.
        Thread.sleep(200);
        // Nothing is connected as "2", so this must not reach the client, and the next frame must
        // be "hello".
        WebSocketUtil.sendMsg("2", "nobody");
        WebSocketUtil.sendMsg("1", "hello");
        assertEquals("hello", next());
    }

    @Test
    void closedConnectionLeavesRegistry() throws Exception {
        next();
        Session older = session;
        // Opens a second connection, which also registers under id "1".
        connect();
        next();
        Thread.sleep(200);
        // The newer connection has replaced the older under id "1", so the older's close must not remove it.
        older.close();
        // Waits for the server to handle the older connection's close.
        Thread.sleep(300);
        WebSocketUtil.sendMsg("1", "hello");
        assertEquals("hello", next());
        close();
        // No session holds "1" now; any exception from pushing to a departed user would fail the
        // test.
        WebSocketUtil.sendMsg("1", "after close");
    }
}
