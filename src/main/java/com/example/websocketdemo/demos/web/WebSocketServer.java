/*
 * Serves WebSocket connections on /msg/socket and answers JSON heartbeats. Opening a connection
 * stores its session, registers the endpoint with WebSocketUtil under a user id and sends a
 * greeting; closing drops that registration. Incoming text is parsed as JSON, and only messages
 * whose type is heart_beat get a reply carrying the current time in milliseconds and the user id.
 */
package com.example.websocketdemo.demos.web;

import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ServerEndpoint("/msg/socket")
@Component
public class WebSocketServer {
    private static final Logger log = LoggerFactory.getLogger(WebSocketServer.class);
    private Session session;
    private String userId = null;
    private String type = null;

    @OnOpen
    public void onOpen(Session session) {
        this.session = session;
        // Every connection gets the same id, so each new one replaces the previous registry entry.
        this.userId = "1";
        WebSocketUtil.addServer(this.userId, this);
        try {
            this.sendMessage("连接成功！");
        } catch (IOException e) {
            // A failed greeting is rethrown unchecked rather than logged.
            throw new RuntimeException(e);
        }
    }

    @OnClose
    public void onClose() {
        WebSocketUtil.removeServer(this.userId, this);
    }


    @OnError
    public void onError(Session session, Throwable error) {
        log.error("用户错误:" + this.userId + ",原因:" + error.getMessage());
        error.printStackTrace();
    }


    @OnMessage
    public void onMessage(Session session, String msg) {
        // If parsing throws, this empty object stays, its type reads as null, and no heartbeat is
        // sent.
        JSONObject msgObj = new JSONObject();
        try {
            msgObj = JSONObject.parseObject(msg);
        } catch (JSONException e) {
            log.error("不支持的消息");
        }
        if (msgObj != null && "heart_beat".equals(msgObj.get("type"))) {
            sendHeartbeat();
        }

    }

    private void sendHeartbeat() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "heart_beat_response");
        jsonObject.put("time", System.currentTimeMillis());
        jsonObject.put("user_id", userId);
        try {
            sendMessage(jsonObject.toJSONString());
        } catch (IOException e) {
            log.error("用户:" + this.userId + ",网络异常!!!!!!");
        }
    }

    public void sendMessage(String message) throws IOException {
        // This is a blocking send, and the session is null until onOpen has run.
        this.session.getBasicRemote().sendText(message);
    }
}
