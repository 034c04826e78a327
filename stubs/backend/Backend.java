// Stand-in for the app's backend (http://api.example/backend/Earn/), which can't be had here:
// getdata.php, checkout.php and checkout1.php on the JDK's own HTTP server, listening on 127.0.0.1.
// Accounts, keyed by the device's ANDROID_ID, come from a file with a line per user:
//   ANDROID_ID POINTS REFERRAL_POINTS [REFERRED_BY]
// Alone: java stubs/backend/Backend.java PORT ACCOUNTS_FILE
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {

    static class Account {
        long point, videobyref;
        String refby = "";
    }

    final Map<String, Account> accounts = new HashMap<>();
    final HttpServer server;

    public Backend(int port, Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3) continue;
            Account a = new Account();
            a.point = Long.parseLong(f[1]);
            a.videobyref = Long.parseLong(f[2]);
            if (f.length > 3) a.refby = f[3];
            accounts.put(f[0], a);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/backend/Earn/getdata.php", ex -> reply(ex, getdata(form(ex))));
        server.createContext("/backend/Earn/checkout.php", ex -> reply(ex, checkout(form(ex), "email")));
        server.createContext("/backend/Earn/checkout1.php", ex -> reply(ex, checkout(form(ex), "email", "name", "phnumbr")));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized String getdata(Map<String, String> form) {
        Account a = accounts.getOrDefault(form.getOrDefault("user_id", ""), new Account());
        return "{\"point\": " + quote("" + a.point) + ", \"videobyref\": " + quote("" + a.videobyref)
                + ", \"refby\": " + quote(a.refby) + "}";
    }

    // The balance is the stand-in's own, not the points the screen sends in rwrdpnt and refpnt.
    synchronized String checkout(Map<String, String> form, String... required) {
        for (String field : required) {
            if (form.getOrDefault(field, "").isEmpty()) return result("Cashout refused: " + field + " is empty");
        }
        String user = form.getOrDefault("userid", "");
        Account a = accounts.getOrDefault(user, new Account());
        double dollars = (a.point + a.videobyref) / 1000.0;
        if (dollars < 10) return result(String.format("Cashout refused: $%.4f is under the $10 minimum", dollars));
        List<String> details = new ArrayList<>();
        for (String field : required) details.add(form.get(field));
        System.out.println("cashout request recorded: " + user + String.format(" $%.4f ", dollars) + details);
        a.point = 0;
        a.videobyref = 0;
        return result(String.format("Cashout of $%.4f to %s accepted", dollars, String.join(", ", details)));
    }

    static String result(String words) {
        return "{\"result\": " + quote(words) + "}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void reply(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("backend stand-in on 127.0.0.1:" + backend.port());
    }
}
