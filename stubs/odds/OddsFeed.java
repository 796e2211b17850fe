// Stand-in for the odds feed that AnalysisActivity requests (its events.url): an HTTP server on
// loopback that answers each GET with the events JSON it is given. Started by hand as
//   java stubs/odds/OddsFeed.java FILE PORT
// and by the tests through start().
package odds;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class OddsFeed {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Serves json on 127.0.0.1 at port (0 takes a free one) until the server is stopped. */
    public static HttpServer start(String json, int port) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
