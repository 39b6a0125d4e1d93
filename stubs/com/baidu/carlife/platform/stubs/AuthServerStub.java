/*
 * Stand-in for the authentication server, which cannot be had here: an HTTP server on loopback that
 * refuses every request. start() points AuthenticationHelper's setting at it.
 */
package com.baidu.carlife.platform.stubs;

import com.baidu.carlife.platform.AuthenticationHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class AuthServerStub {

    public static HttpServer start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(AuthenticationHelper.SERVER_PROPERTY, "http://"
                + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/auth");
        return server;
    }
}
