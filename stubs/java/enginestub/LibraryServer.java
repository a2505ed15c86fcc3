/*
 * Each request's method, URI, body and Authorization header go into log, and every route is
 * answered from the catalog. Logins are checked against the catalog and each success replaces the
 * single stored token with a new random one. Audio and images are generated rather than read from
 * the files: GetFile gives silence of the file's length, and the image routes give a plain colour
 * derived from the ID's hash.
 */
package enginestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the library server (another machine's media server) and the Cloudplay service: one
 * small HTTP server on the loopback port of the catalog's server URL, with accounts, files and
 * playlists from the same catalog. Routes: POST /MCWS/v1/Authenticate (Basic auth, answers the
 * token), GET /MCWS/v1/File/GetFile?File=KEY (a silent WAV of the file's duration), GET
 * /MCWS/v1/File/GetImage and /MCWS/v1/Browse/Image (a plain coloured PNG; these two, with
 * GetFile, are also served on the engine's own port 52199), POST
 * /api/v1/user/authenticate, GET /api/v1/playlists and GET /api/v1/playlists/play/ID/playlist.mpl.
 * Every request is kept in log.
 */
public class LibraryServer {
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    static HttpServer server;
    static String mcwsToken, cloudplayToken;

    /** Starts the server once, on the port of the catalog's server URL, and returns its http:// address. */
    public static synchronized String start() throws IOException {
        JSONObject settings = ShadowJNICaller.catalog().optJSONObject("server");
        URI uri = URI.create(settings.optString("url").replaceFirst("^m01ps?://", "http://"));
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
            server.createContext("/", LibraryServer::handle);
            server.start();
            HttpServer engine = HttpServer.create(new InetSocketAddress("127.0.0.1", 52199), 0);
            engine.createContext("/MCWS/v1/", LibraryServer::handle);
            engine.start();
        }
        return "http://localhost:" + uri.getPort();
    }

    static String newToken() {
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return values;
    }

    static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log.add(exchange.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body)
                + (exchange.getRequestHeaders().containsKey("Authorization") ? " auth=" + exchange.getRequestHeaders().getFirst("Authorization") : ""));
        Map<String, String> q = query(uri);
        JSONObject catalog = ShadowJNICaller.catalog();
        try {
            if (path.equals("/MCWS/v1/Authenticate")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String[] login = auth == null || !auth.startsWith("Basic ") ? new String[0]
                        : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                JSONObject accounts = catalog.getJSONObject("server").getJSONObject("accounts");
                if (login.length != 2 || !login[1].equals(accounts.optString(login[0], null))) {
                    send(exchange, 401, "text/plain", "Unauthorized".getBytes());
                    return;
                }
                mcwsToken = newToken();
                send(exchange, 200, "text/xml", ("<?xml version=\"1.0\"?>\n<Response Status=\"OK\">\n<Item Name=\"Token\">" + mcwsToken
                        + "</Item>\n</Response>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/MCWS/v1/File/GetFile")) {
                String[] info = ShadowJNICaller.files.get(Integer.parseInt(q.get("File")));
                send(exchange, info == null ? 404 : 200, "audio/wav", info == null ? new byte[0] : silence(Long.parseLong(info[6])));
            } else if (path.equals("/MCWS/v1/File/GetImage") || path.equals("/MCWS/v1/Browse/Image")) {
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor(new java.awt.Color(String.valueOf(q.get(path.endsWith("GetImage") ? "File" : "ID")).hashCode() & 0x7f7f7f));
                g.fillRect(0, 0, 64, 64);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (path.equals("/api/v1/user/authenticate")) {
                JSONObject account = catalog.getJSONObject("cloudplay"), login = new JSONObject(body);
                if (!account.getString("email").equals(login.optString("email")) || !account.getString("password").equals(login.optString("password"))) {
                    send(exchange, 401, "application/json", "{\"error\":\"invalid credentials\"}".getBytes());
                    return;
                }
                cloudplayToken = newToken();
                send(exchange, 200, "application/json", new JSONObject().put("api_token", cloudplayToken).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/v1/playlists")) {
                if (cloudplayToken == null || !cloudplayToken.equals(q.get("api_token"))) {
                    send(exchange, 401, "application/json", "{\"error\":\"invalid token\"}".getBytes());
                    return;
                }
                JSONArray all = catalog.getJSONObject("cloudplay").getJSONArray("playlists");
                List<JSONObject> chosen = new ArrayList<>();
                for (int n = 0; n < all.length(); ++n) {
                    JSONObject p = all.getJSONObject(n);
                    if (path.equals("/api/v1/playlists") ? p.getString("category").equalsIgnoreCase(q.get("type"))
                            : path.equals("/api/v1/playlists/play/" + p.getInt("id") + "/playlist.mpl")) chosen.add(p);
                }
                if (path.equals("/api/v1/playlists")) {
                    if ("name".equals(q.get("order"))) chosen.sort(Comparator.comparing(p -> p.optString("name")));
                    JSONArray answer = new JSONArray();
                    for (JSONObject p : chosen) answer.put(new JSONObject().put("name", p.getString("name")).put("id", String.valueOf(p.getInt("id"))));
                    send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                } else if (chosen.isEmpty()) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    StringBuilder mpl = new StringBuilder("<MPL Version=\"2.0\">\n");
                    JSONArray keys = chosen.get(0).getJSONArray("files");
                    for (int n = 0; n < keys.length(); ++n) mpl.append("<Item><Field Name=\"Key\">").append(keys.getInt(n)).append("</Field></Item>\n");
                    send(exchange, 200, "text/xml", mpl.append("</MPL>\n").toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A mono 8 kHz mu-law WAV of silence that lasts the given milliseconds. Robolectric has no
     * decoder for it, so ExoPlayer times it on its clock instead of handing it to a fake audio track.
     */
    static byte[] silence(long millis) throws IOException {
        int samples = (int) (millis * 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes());
        writeInt(out, 36 + samples, 4);
        out.write("WAVEfmt ".getBytes());
        writeInt(out, 16, 4);
        writeInt(out, 7, 2);
        writeInt(out, 1, 2);
        writeInt(out, 8000, 4);
        writeInt(out, 8000, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        out.write("data".getBytes());
        writeInt(out, samples, 4);
        for (int n = 0; n < samples; ++n) out.write(0xff);
        return out.toByteArray();
    }

    static void writeInt(OutputStream out, int value, int bytes) throws IOException {
        for (int n = 0; n < bytes; ++n) out.write((value >> (8 * n)) & 0xff);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
