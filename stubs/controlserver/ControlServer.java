// Stand-in for the app's control server (lease, eligibility and node API). It stands for an
// entitlement server, so it ALWAYS refuses: no route, option or setting ever grants access.
package controlserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ControlServer {
  private static final Map<String, String> ROUTES =
      Map.of(
          "/api/v1/vpn/lease/renew", "POST",
          "/api/v1/vpn/eligibility", "GET",
          "/api/v1/vpn/nodes", "GET");
  private static final String REFUSAL = "{\"allowed\":false,\"reason\":\"not_entitled\"}";

  private final HttpServer server;
  private final List<String> log = new ArrayList<>();

  private ControlServer(HttpServer server) {
    this.server = server;
  }

  public static ControlServer start() throws IOException {
    HttpServer http =
        HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    ControlServer control = new ControlServer(http);
    http.createContext("/", control::handle);
    http.start();
    return control;
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public List<String> log() {
    synchronized (log) {
      return new ArrayList<>(log);
    }
  }

  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String body;
      try (InputStream in = exchange.getRequestBody()) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      synchronized (log) {
        log.add(method + " " + path + (auth == null ? "" : " " + auth) + (body.isEmpty() ? "" : " " + body));
      }
      String expected = ROUTES.get(path);
      if (expected == null) {
        respond(exchange, 404, "{\"error\":\"not_found\"}");
      } else if (!expected.equals(method)) {
        exchange.getResponseHeaders().set("Allow", expected);
        respond(exchange, 405, "{\"error\":\"method_not_allowed\"}");
      } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
        respond(exchange, 401, "{\"error\":\"unauthorized\"}");
      } else {
        respond(exchange, 200, REFUSAL);
      }
    } finally {
      exchange.close();
    }
  }

  private static void respond(HttpExchange exchange, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
