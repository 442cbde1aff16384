/*
 * Stand-in for the chat server that the SDK talks to. The real one is the maker's and can't be had
 * here, so this is a small working replacement: an HTTPS server on localhost, with the self-signed
 * keystore stubs/localhost.p12 (password "localhost", which the test JVM trusts), that answers only
 * the calls the SDK makes, from what it is sent and what it has stored:
 *   POST /api/init/                               a bot it knows gets a new user: code "000", flb_uid, token
 *   POST /api/user/set_attributes/device_android  stores the posted variables on user_id
 *   POST /api/update/token                        stores push_token on flb_user_id if token matches
 */
package chatserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatServer {

    private static final String KEYSTORE = "stubs/localhost.p12";
    private static final char[] PASSWORD = "localhost".toCharArray();

    private final HttpsServer server;
    private final Set<String> bots;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private interface Handler {
        JSONObject handle(JSONObject request) throws JSONException;
    }

    /** Starts on localhost at the given port (0: any free one), knowing the given bot ids. */
    public ChatServer(int port, String... bots) throws Exception {
        this.bots = Set.of(bots);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/init/", exchange -> answer(exchange, this::init));
        server.createContext("/api/user/set_attributes/device_android", exchange -> answer(exchange, this::setAttributes));
        server.createContext("/api/update/token", exchange -> answer(exchange, this::updateToken));
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The paths called so far, in order. */
    public List<String> calls() {
        return calls;
    }

    /** A user made by init: bot_id, token, push_token, params and the stored variables. */
    public JSONObject user(String flbUid) {
        return users.get(flbUid);
    }

    private JSONObject init(JSONObject request) throws JSONException {
        String botId = request.optString("bot_id");
        if (!bots.contains(botId)) {
            return failure("Unknown bot " + botId);
        }
        String flbUid = UUID.randomUUID().toString();
        JSONObject user = new JSONObject()
                .put("bot_id", botId)
                .put("token", UUID.randomUUID().toString())
                .put("push_token", request.opt("push_token"))
                .put("params", request.opt("params"));
        users.put(flbUid, user);
        return new JSONObject().put("code", "000").put("flb_uid", flbUid).put("token", user.getString("token"));
    }

    private JSONObject setAttributes(JSONObject request) throws JSONException {
        JSONObject user = users.get(request.optString("user_id"));
        if (user == null || !user.getString("bot_id").equals(request.optString("bot_id"))) {
            return failure("Unknown user");
        }
        user.put("variables", request.getJSONObject("variables"));
        return new JSONObject().put("code", "000");
    }

    private JSONObject updateToken(JSONObject request) throws JSONException {
        JSONObject user = users.get(request.optString("flb_user_id"));
        if (user == null || !user.getString("token").equals(request.optString("token"))) {
            return failure("Unknown user or token");
        }
        user.put("push_token", request.getString("push_token"));
        return new JSONObject().put("code", "000");
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("code", "001").put("message", message);
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        calls.add(exchange.getRequestURI().getPath());
        int status = 200;
        byte[] body;
        try {
            String request = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            body = handler.handle(new JSONObject(request)).toString().getBytes(UTF_8);
        } catch (JSONException e) {
            status = 400;
            body = e.getMessage().getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
