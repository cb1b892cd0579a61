/*
 * Stand-in for the chat server's reply endpoint (POST /push/reply), which can't be had here. It
 * serves HTTPS with the key pair that javax.net.ssl.trustStore names (link.sh makes it, and the
 * tests' argLine maps the reply URL's host to this machine). It knows the reply keys it issued: an
 * unknown key gets 401; a text holding a link, 403; otherwise the message is delivered (kept in
 * delivered) and answered 200.
 */
package chat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ReplyServer {
    static final Pattern LINK = Pattern.compile("(?i)(https?://|www\\.)\\S");

    /** A delivered reply. */
    public record Message(String from, String to, String text) {}

    public final List<Message> delivered = new CopyOnWriteArrayList<>();
    private final Map<String, String> uidByKey = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public ReplyServer(int port) throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/push/reply", this::reply);
        server.start();
    }

    /** Issues a reply key for a user, as the app's web page would receive it. */
    public String issueKey(String uid) {
        String key = UUID.randomUUID().toString();
        uidByKey.put(key, uid);
        return key;
    }

    public void stop() { server.stop(0); }

    private void reply(HttpExchange x) throws IOException {
        int code = 405;
        if ("POST".equals(x.getRequestMethod())) {
            try {
                JSONObject b = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String from = uidByKey.get(b.optString("k")), to = b.getString("to"), text = b.getString("text");
                if (from == null) code = 401;
                else if (LINK.matcher(text).find()) code = 403;
                else { delivered.add(new Message(from, to, text)); code = 200; }
            } catch (Exception e) { code = 400; }
        }
        x.sendResponseHeaders(code, -1);
        x.close();
    }
}
