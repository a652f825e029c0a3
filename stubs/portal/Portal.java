// Stand-in for the driver portal (driver-portal.example and portal.example), which can't be had here.
// It listens on 127.0.0.1 port 80, where stubs/hosts points both names, and answers what the app asks
// from its own state: the drivers, their bookings and messages, read from stubs/portal.json.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Portal {

    static HttpServer server;
    /** The drivers by account: status, position (lat, lng), pending booking and messages. */
    static JSONObject drivers;

    public static void main(String[] args) throws Exception {
        start();
    }

    /** Reads the data file anew; listens on port 80 the first time. */
    public static synchronized void start() throws Exception {
        drivers = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal.json")), StandardCharsets.UTF_8));
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/app/", Portal::handle);
            server.start();
        }
    }

    public static synchronized JSONObject driver(String account) {
        return drivers.optJSONObject(account);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String page = exchange.getRequestURI().getPath().substring("/app/".length());
        JSONObject answer = new JSONObject();
        try {
            synchronized (Portal.class) {
                JSONObject driver = driver(String.valueOf(query.get("conta")));
                if (driver == null || !answer(page, query, driver, answer)) {
                    answer.put("status", "ERROR").put("code", "404")
                            .put("message", driver == null ? "Conta " + query.get("conta") + " não cadastrada" : "Não encontrado");
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer.optString("code").equals("404") ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Fills the answer to one page for a known driver; false when there is no such page or booking. */
    static boolean answer(String page, Map<String, String> query, JSONObject driver, JSONObject answer) throws JSONException {
        answer.put("code", "200").put("status", driver.getString("status"));
        if (query.containsKey("lat") && query.containsKey("lng")) {
            driver.put("lat", query.get("lat")).put("lng", query.get("lng"));
        }
        JSONObject booking = driver.optJSONObject("booking");
        switch (page) {
            case "auth":
                answer.put("status", "SUCCESS");
                return true;
            case "update.location.php":
                answer.put("booking", booking == null ? "null" : booking.getString("id"));
                if (booking != null) {
                    answer.put("booking_title", booking.getString("title"))
                            .put("booking_details", booking.getString("details"))
                            .put("booking_url", "http://driver-portal.example/app/booking.php?conta="
                                    + URLEncoder.encode(query.get("conta"), StandardCharsets.UTF_8) + "&id=" + booking.getString("id"));
                }
                return true;
            case "update.php":
                Object message = driver.getJSONArray("messages").remove(0);
                answer.put("notification", message == null ? "null" : "1");
                if (message != null) {
                    JSONObject m = (JSONObject) message;
                    answer.put("notification_id", m.getString("id")).put("notification_title", m.getString("title"))
                            .put("notification_data", m.getString("data")).put("notification_url", m.getString("url"));
                }
                return true;
            case "booking.php":
                if (booking == null || !booking.getString("id").equals(query.get("id"))) {
                    return false;
                }
                if ("confirmar".equals(query.get("a"))) {
                    driver.put("status", "3");
                } else if (!"recusar".equals(query.get("a"))) {
                    return false;
                }
                driver.remove("booking");
                answer.put("status", "SUCCESS");
                return true;
            default:
                return false;
        }
    }
}
