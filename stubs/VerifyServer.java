// Stand-in for the purchase verification server, a billing service that is not rebuilt here.
// It holds no purchases: it reads each posted form and answers every purchase as expired (unpaid).
// Run: java stubs/VerifyServer.java [port]   (listens on 127.0.0.1, port 8089 by default)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class VerifyServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/verifypurchase", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Verify " + URLDecoder.decode(form, StandardCharsets.UTF_8) + " -> EXPIRED");
            byte[] body = "{\"status\":\"EXPIRED\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Purchase verification stand-in on http://127.0.0.1:" + port + "/api/v1/verifypurchase");
    }
}
