/*
 * Checks JsonParse.getListVersion against a JDK HTTP server on loopback: a JSON version record
 * parses into one MspeakerVersion, while a page that is not JSON and a refused connection both
 * give null.
 */
package com.galvotor.mobilespeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The version record, read over HTTP from a server on this machine. */
public class JsonParseTest {

    @Test
    public void readsTheVersionRecordAndGivesNullOnErrors() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/version", "{\"version\":8,\"url\":\"http://speaker-app.example/download\"}");
        serve(server, "/other", "<html>not the record</html>");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            List<MspeakerVersion> versions = JsonParse.getListVersion(base + "/version");
            assertEquals(1, versions.size());
            assertEquals(8, versions.get(0).currentVersion);
            assertEquals("http://speaker-app.example/download", versions.get(0).downloadUrl);

            assertNull(JsonParse.getListVersion(base + "/other"));
        } finally {
            server.stop(0);
        }

        // Opens and closes a socket on a system-chosen port, so nothing is listening there and the
        // request below cannot connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertNull(JsonParse.getListVersion("http://127.0.0.1:" + closedPort + "/version"));
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sending the exact length gives the response a fixed Content-Length, so the client
            // knows where the body ends.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
