// Stand-in for the purchase verification server, on 127.0.0.1: the purchase check stays in
// force, so it refuses every purchase. It keeps each request's query for the tests.
package gameside;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VerifyServer {
    public final List<String> queries = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public VerifyServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = "refused".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
    }

    public void stop() {
        server.stop(0);
    }
}
