package app.soundy.browser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the notify server that AlarmReceiver asks for one notification item; the real one
 * can't be had here. JDK only: it listens on 127.0.0.1 at the port given (0 for a free one),
 * answers /notify/ with the item it was given and res "yes", or res "no" when it has none, and
 * serves that item's thumbnail, the PNG it was given, at /thumb.png, the URL that it puts into
 * notify_thumb (left empty for an item given without one). It keeps the last /notify/ query.
 */
public class NotifyServerStub {

  public final HttpServer server;
  private Map<String, String> item;
  private byte[] thumbnail;
  public String lastQuery;

  public NotifyServerStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/notify/", this::answerNotify);
    server.createContext("/thumb.png", exchange -> send(exchange, "image/png", thumbnail));
    server.start();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The item's notify_* fields, and its thumbnail; a null item makes the answer res "no". */
  public void setItem(Map<String, String> notify, byte[] png) {
    item = notify;
    thumbnail = png;
  }

  public void stop() {
    server.stop(0);
  }

  private void answerNotify(HttpExchange exchange) throws IOException {
    lastQuery = exchange.getRequestURI().getQuery();
    JSONObject answer = new JSONObject();
    try {
      if (item == null) {
        answer.put("res", "no");
      } else {
        JSONObject notify = new JSONObject(item);
        notify.put("notify_thumb", thumbnail == null ? "" : baseUrl() + "/thumb.png");
        answer.put("res", "yes").put("notify", notify);
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
