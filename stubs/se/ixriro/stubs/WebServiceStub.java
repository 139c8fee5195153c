/*
 * Stand-in for the Runkeeper and Dailymile web services that RunkeeperAccount, DailymileAccount
 * and OAuthUtils call: one small HTTP server on the JDK's com.sun.net.httpserver (no Android
 * classes), run in-process by tests (start(0)) or by hand (java ... se.ixriro.stubs.WebServiceStub
 * [port]). It issues codes and tokens, checks them, and keeps what is posted under new ids.
 * Runkeeper: GET /apps/authorize, POST /apps/token, GET /profile, POST /fitnessActivities
 * (Bearer token). Dailymile: GET /oauth/authorize, POST /oauth/token, GET /people/me.json,
 * POST /entries.json, PUT /entries/{id}/track.json (oauth_token parameter).
 */
package se.ixriro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Every request goes through the synchronized handle, so the code and token maps, the kept
 * collections and the one id counter they share change one request at a time. A code from either
 * authorize path is removed when it is presented at a token path with the authorization_code
 * grant. Any token then works both as a Bearer header and as an oauth_token parameter, whichever
 * service issued it.
 */
public final class WebServiceStub {
    private final HttpServer server;
    /** code -> "client_id redirect_uri" it was issued for */
    private final Map<String, String> codes = new HashMap<String, String>();
    /** token -> user name */
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, Map<Long, String>> kept = new HashMap<String, Map<Long, String>>();
    private long lastId = 0;

    private WebServiceStub(HttpServer server) {
        this.server = server;
        kept.put("fitnessActivities", new TreeMap<Long, String>());
        kept.put("entries", new TreeMap<Long, String>());
        kept.put("tracks", new TreeMap<Long, String>());
    }

    public static WebServiceStub start(int port) throws IOException {
        final WebServiceStub stub = new WebServiceStub(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        stub.server.createContext("/", exchange -> stub.handle(exchange));
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of what was kept in "fitnessActivities", "entries" or "tracks", by id. */
    public synchronized Map<Long, String> kept(String collection) {
        return new TreeMap<Long, String>(kept.get(collection));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String base = "http://127.0.0.1:" + getPort();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearerUser = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        String queryUser = tokens.get(query.get("oauth_token"));
        int status;
        String reply = "";

        if (method.equals("GET") && (path.equals("/apps/authorize") || path.equals("/oauth/authorize"))) {
            String redirect = query.get("redirect_uri");
            if (isEmpty(query.get("client_id")) || !"code".equals(query.get("response_type")) || isEmpty(redirect)) {
                status = 400;
            } else {
                // A code is issued at once, with no sign-in page such as the real services show
                // before redirecting.
                String code = UUID.randomUUID().toString();
                codes.put(code, query.get("client_id") + " " + redirect);
                exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
                status = 302;
            }
        } else if (method.equals("POST") && (path.equals("/apps/token") || path.equals("/oauth/token"))) {
            Map<String, String> form = parseForm(body);
            String client = form.get("client_id");
            String grant = form.get("grant_type");
            String user = null;
            if (!isEmpty(client) && "authorization_code".equals(grant)) {
                String issuedFor = codes.remove(form.get("code"));
                // Every matching code yields the fixed user runner, where the real services would
                // name the account that signed in.
                user = (client + " " + form.get("redirect_uri")).equals(issuedFor) ? "runner" : null;
            } else if (!isEmpty(client) && "password".equals(grant) && !isEmpty(form.get("username"))
                    && !isEmpty(form.get("password"))) {
                user = form.get("username");
            }
            if (user == null) {
                status = 400;
                reply = "{\"error\": \"invalid_grant\"}";
            } else {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                status = 200;
                reply = "{\"access_token\": " + quote(token) + "}";
            }
        } else if (method.equals("GET") && path.equals("/profile")) {
            status = bearerUser == null ? 401 : 200;
            if (bearerUser != null) {
                reply = "{\"profile\": " + quote(base + "/user/" + bearerUser) + ", \"name\": " + quote(bearerUser) + "}";
            }
        } else if (method.equals("POST") && path.equals("/fitnessActivities")) {
            status = bearerUser == null ? 401 : created(exchange, "fitnessActivities", "/fitnessActivities/", body);
        } else if (method.equals("GET") && path.equals("/people/me.json")) {
            status = queryUser == null ? 401 : 200;
            if (queryUser != null) {
                reply = "{\"url\": " + quote(base + "/" + queryUser) + ", \"username\": " + quote(queryUser) + "}";
            }
        } else if (method.equals("POST") && path.equals("/entries.json")) {
            status = queryUser == null ? 401 : created(exchange, "entries", "/entries/", body);
        } else if (method.equals("PUT") && path.matches("/entries/\\d+/track\\.json")) {
            Long id = Long.valueOf(path.split("/")[2]);
            if (queryUser == null) {
                status = 401;
            } else if (!kept.get("entries").containsKey(id)) {
                status = 404;
            } else {
                kept.get("tracks").put(id, body);
                status = 201;
            }
        } else {
            status = 404;
        }

        System.out.println("WebServiceStub: " + method + " " + path + " -> " + status);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private int created(HttpExchange exchange, String collection, String prefix, String body) {
        long id = ++lastId;
        kept.get(collection).put(id, body);
        exchange.getResponseHeaders().set("Location", prefix + id);
        return 201;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        WebServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String address = "http://127.0.0.1:" + stub.getPort();
        System.out.println("Runkeeper and Dailymile stand-in listening at " + address);
        System.out.println("Point the app at it with: -Dixriro.host.api.runkeeper.com=" + address
                + " -Dixriro.host.runkeeper.com=" + address + " -Dixriro.host.api.dailymile.com=" + address);
    }
}
