package com.example.websocketdemo.demos.web;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static registry from user id to endpoint, shared by all connections.
 */
public class WebSocketUtil {
    private static ConcurrentHashMap<String, WebSocketServer> webSocketMap = new ConcurrentHashMap<>();

    /**
     * Adding under an existing id replaces the earlier endpoint.
     */
    public static void addServer(String userId, WebSocketServer webSocketServer) {
        webSocketMap.put(userId, webSocketServer);
    }

    /**
     * Removes the entry only while it is still this endpoint, so a newer one under the same id stays.
     */
    public static void removeServer(String userId, WebSocketServer webSocketServer){
        if (webSocketMap.containsKey(userId)){
            webSocketMap.remove(userId, webSocketServer);
        }

    }

    /**
     * Unknown ids are skipped silently. Send errors go to the caller.
     */
    public static void sendMsg(String userId, String msg) throws IOException {
        WebSocketServer webSocketServer = webSocketMap.get(userId);
        if (null != webSocketServer) {
            webSocketServer.sendMessage(msg);
        }
    }
}
