// Stand-in for the app's backend (https://api.example/backend/Earn/), which can't be had here:
// getdata.php, checkout.php and checkout1.php on the JDK's own HTTPS server, listening on 127.0.0.1
// with a key and self-signed certificate for api.example that the JDK's keytool makes at each start.
// PORT is a proxy: each CONNECT to it, whatever host it names, is tunnelled to that server.
// Accounts, keyed by the device's ANDROID_ID, come from a file with a line per user:
//   ANDROID_ID POINTS REFERRAL_POINTS [REFERRED_BY]
// Alone: java stubs/backend/Backend.java PORT ACCOUNTS_FILE
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Backend {

    static class Account {
        long point, videobyref;
        String refby = "";
    }

    static final char[] PASSWORD = "backend".toCharArray();

    final Map<String, Account> accounts = new HashMap<>();
    final Path keyStore = Files.createTempDirectory("backend").resolve("backend.p12");
    final SSLContext tls;
    final HttpsServer server;
    final ServerSocket proxy;

    public Backend(int port, Path accountsFile) throws IOException, GeneralSecurityException, InterruptedException {
        for (String line : Files.readAllLines(accountsFile)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3) continue;
            Account a = new Account();
            a.point = Long.parseLong(f[1]);
            a.videobyref = Long.parseLong(f[2]);
            if (f.length > 3) a.refby = f[3];
            accounts.put(f[0], a);
        }
        tls = selfSigned(keyStore);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/backend/Earn/getdata.php", ex -> reply(ex, getdata(form(ex))));
        server.createContext("/backend/Earn/checkout.php", ex -> reply(ex, checkout(form(ex), "email")));
        server.createContext("/backend/Earn/checkout1.php", ex -> reply(ex, checkout(form(ex), "email", "name", "phnumbr")));
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::tunnel);
        accept.setDaemon(true);
        accept.start();
    }

    // The proxy's port.
    public int port() {
        return proxy.getLocalPort();
    }

    // Trusts the stand-in's certificate.
    public SSLContext sslContext() {
        return tls;
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    static SSLContext selfSigned(Path keyStore) throws IOException, GeneralSecurityException, InterruptedException {
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyStore.toString(), "-storepass", new String(PASSWORD),
                "-keyalg", "RSA", "-validity", "1", "-dname", "CN=api.example", "-ext", "san=dns:api.example")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) >= 0; ) last = last << 8 | c;
                Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pump(in, target.getOutputStream());
                pump(target.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                if (!proxy.isClosed()) e.printStackTrace();
            }
        }
    }

    static void pump(InputStream in, OutputStream out) {
        Thread copy = new Thread(() -> {
            try (in; out) {
                in.transferTo(out);
            } catch (IOException ignored) {
                // the other side closed the tunnel
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    synchronized String getdata(Map<String, String> form) {
        Account a = accounts.getOrDefault(form.getOrDefault("user_id", ""), new Account());
        return "{\"point\": " + quote("" + a.point) + ", \"videobyref\": " + quote("" + a.videobyref)
                + ", \"refby\": " + quote(a.refby) + "}";
    }

    // The points the screen sends in rwrdpnt and refpnt must be the account's own.
    synchronized String checkout(Map<String, String> form, String... required) {
        for (String field : required) {
            if (form.getOrDefault(field, "").isEmpty()) return result("Cashout refused: " + field + " is empty");
        }
        String user = form.getOrDefault("userid", "");
        Account a = accounts.getOrDefault(user, new Account());
        if (!form.getOrDefault("rwrdpnt", "").equals("" + a.point) || !form.getOrDefault("refpnt", "").equals("" + a.videobyref)) {
            return result("Cashout refused: the points sent are not the account's");
        }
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

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("backend stand-in: proxy on 127.0.0.1:" + backend.port()
                + ", certificate in " + backend.keyStore + " (password " + new String(PASSWORD) + ")");
    }
}
