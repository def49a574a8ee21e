// Stand-in for the activation portal (https://iptv-portal.example), which can't be had here.
// It serves GET /api/playlists and GET /api/playlist on 127.0.0.1 and always refuses with HTTP
// 403, so the app's trial / activation check stays in force: the app shows its trial screen.
// Run alone: java stubs/portal/PortalStub.java 8080
package portal;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class PortalStub {
    private PortalStub() {
    }

    /** Starts the stand-in on 127.0.0.1 at the given port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String path : new String[] {"/api/playlists", "/api/playlist"}) {
            server.createContext(path, exchange -> {
                byte[] body = "{\"error\":\"device not activated\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(403, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Portal stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
