/*
 * Stand-in for the Gowalla API, whose server no longer exists: a small HTTP server on loopback
 * that works from a data file of users (users.json beside this file). It serves the OAuth2 login
 * page, the authorization-code and refresh grants, access tokens that expire after the data
 * file's lifetime, and the signed API calls the app makes (/users/me, a user's friends list and
 * details, photos), answering 401 for an unknown or expired access token. start() runs one on a
 * free port and points the app at it through the system property gowalla.server.
 */
package gowalla;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GowallaServer {

  public static final File DATA_FILE = new File("stubs/gowalla/users.json");

  static final Pattern USER_PATH = Pattern.compile("/users/(\\d+)(/friends)?");
  static final Pattern PHOTO_PATH = Pattern.compile("/photos/(\\d+)\\.png");

  static GowallaServer running;

  final HttpServer server;
  final String url;
  JSONObject data;
  /** code -> {user id, redirect uri}; each code is used once */
  final Map<String, String[]> codes = new HashMap<>();
  /** refresh token -> user id */
  final Map<String, String> refreshTokens = new HashMap<>();
  /** access token -> user id */
  final Map<String, String> accessTokens = new HashMap<>();
  /** access token -> expiry, in milliseconds since the epoch */
  final Map<String, Long> expiries = new HashMap<>();

  GowallaServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /**
   * Starts this JVM's server once, pointing the app at it, and loads the data file afresh.
   */
  public static synchronized GowallaServer start() throws IOException, JSONException {
    if (running == null) {
      running = new GowallaServer();
      System.setProperty("gowalla.server", running.url);
    }
    running.load(DATA_FILE);
    return running;
  }

  public synchronized void load(File file) throws IOException, JSONException {
    data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }

  /** Lets every access token handed out so far expire now. */
  public synchronized void expireAccessTokens() {
    expiries.replaceAll((token, expiry) -> 0L);
  }

  synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
      Matcher photo = PHOTO_PATH.matcher(path);
      JSONObject photoOwner = photo.matches() ? user(photo.group(1)) : null;
      if (path.equals("/api/oauth/new") && exchange.getRequestMethod().equals("POST")) {
        login(exchange, parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      } else if (path.equals("/api/oauth/new")) {
        if (!query.getOrDefault("client_id", "").equals(data.getString("client_id"))) {
          send(exchange, 400, "text/plain", "Unknown client".getBytes(StandardCharsets.UTF_8));
        } else {
          sendPage(exchange, query, "");
        }
      } else if (path.equals("/api/oauth/token")) {
        token(exchange, query);
      } else if (photoOwner != null) {
        sendPhoto(exchange, photoOwner);
      } else {
        api(exchange, path, query.get("oauth_token"));
      }
    } catch (JSONException e) {
      send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /** The login form: the user signs in and allows or denies the app. */
  void sendPage(HttpExchange exchange, Map<String, String> fields, String message) throws IOException {
    String page = "<html><body><p>" + message + "</p><form method=\"post\" action=\"/api/oauth/new\">"
        + "<input type=\"hidden\" name=\"client_id\" value=\"" + escape(fields.get("client_id")) + "\">"
        + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(fields.get("redirect_uri")) + "\">"
        + "<input name=\"username\"><input type=\"password\" name=\"password\">"
        + "<button name=\"decision\" value=\"allow\">Allow</button>"
        + "<button name=\"decision\" value=\"deny\">Deny</button></form></body></html>";
    send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
  }

  void login(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
    String redirectUri = form.get("redirect_uri");
    if ("deny".equals(form.get("decision"))) {
      redirect(exchange, redirectUri + "?error=access_denied");
      return;
    }
    JSONArray users = data.getJSONArray("users");
    for (int i = 0; i < users.length(); i++) {
      JSONObject user = users.getJSONObject(i);
      if (user.optString("username").equals(form.get("username")) && user.optString("password").equals(form.get("password"))) {
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] {user.getString("id"), redirectUri});
        redirect(exchange, redirectUri + "?code=" + code);
        return;
      }
    }
    sendPage(exchange, form, "Wrong username or password.");
  }

  void token(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
    if (!data.getString("client_id").equals(query.get("client_id")) || !data.getString("client_secret").equals(query.get("client_secret"))) {
      sendJson(exchange, 401, new JSONObject().put("error", "invalid_client"));
      return;
    }
    String userId = null;
    if ("authorization_code".equals(query.get("grant_type"))) {
      String[] grant = codes.remove(query.get("code"));
      if (grant != null && grant[1].equals(query.get("redirect_uri"))) {
        userId = grant[0];
      }
    } else if ("refresh_token".equals(query.get("grant_type"))) {
      userId = refreshTokens.remove(query.get("refresh_token"));
    }
    if (userId == null) {
      sendJson(exchange, 400, new JSONObject().put("error", "invalid_grant"));
      return;
    }
    long lifetime = data.getLong("access_token_lifetime");
    String accessToken = UUID.randomUUID().toString();
    String refreshToken = UUID.randomUUID().toString();
    accessTokens.put(accessToken, userId);
    expiries.put(accessToken, System.currentTimeMillis() + lifetime * 1000);
    refreshTokens.put(refreshToken, userId);
    sendJson(exchange, 200, new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).put("expires_in", lifetime));
  }

  void api(HttpExchange exchange, String path, String accessToken) throws IOException, JSONException {
    Long expiry = expiries.get(accessToken);
    if (expiry == null || expiry <= System.currentTimeMillis()) {
      sendJson(exchange, 401, new JSONObject().put("error", "invalid_token"));
      return;
    }
    Matcher userPath = USER_PATH.matcher(path);
    JSONObject user = path.equals("/users/me") ? user(accessTokens.get(accessToken))
        : userPath.matches() ? user(userPath.group(1)) : null;
    if (user == null) {
      sendJson(exchange, 404, new JSONObject().put("error", "not_found"));
    } else if (path.equals("/users/me")) {
      sendJson(exchange, 200, details(user).put("friends_url", "/users/" + user.getString("id") + "/friends"));
    } else if (userPath.group(2) != null) {
      JSONArray friends = new JSONArray();
      JSONArray ids = user.optJSONArray("friends");
      for (int i = 0; ids != null && i < ids.length(); i++) {
        JSONObject friend = user(ids.getString(i));
        friends.put(new JSONObject().put("url", "/users/" + friend.getString("id"))
            .put("first_name", friend.optString("first_name")).put("last_name", friend.optString("last_name"))
            .put("image_url", photoUrl(friend)).put("hometown", friend.optString("hometown")));
      }
      sendJson(exchange, 200, new JSONObject().put("users", friends));
    } else {
      sendJson(exchange, 200, details(user));
    }
  }

  JSONObject user(String id) throws JSONException {
    JSONArray users = data.getJSONArray("users");
    for (int i = 0; i < users.length(); i++) {
      if (users.getJSONObject(i).getString("id").equals(id)) {
        return users.getJSONObject(i);
      }
    }
    return null;
  }

  /** A user's public details: everything in the data file but the sign-in and friends. */
  JSONObject details(JSONObject user) throws JSONException {
    JSONObject details = new JSONObject(user.toString());
    details.remove("username");
    details.remove("password");
    details.remove("friends");
    details.remove("photo_color");
    return details.put("url", "/users/" + user.getString("id")).put("image_url", photoUrl(user));
  }

  String photoUrl(JSONObject user) throws JSONException {
    return url + "/photos/" + user.getString("id") + ".png";
  }

  /** A user's photo: a square in the user's colour. */
  void sendPhoto(HttpExchange exchange, JSONObject user) throws IOException {
    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    int rgb = Color.decode("#" + user.optString("photo_color", "808080")).getRGB();
    for (int y = 0; y < 64; y++) {
      for (int x = 0; x < 64; x++) {
        image.setRGB(x, y, rgb);
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    send(exchange, 200, "image/png", png.toByteArray());
  }

  static Map<String, String> parse(String encoded) {
    Map<String, String> values = new HashMap<>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String pair : encoded.split("&")) {
        String[] parts = pair.split("=", 2);
        values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
    }
    return values;
  }

  static String escape(String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  static void redirect(HttpExchange exchange, String location) throws IOException {
    exchange.getResponseHeaders().set("Location", location);
    exchange.sendResponseHeaders(302, -1);
    exchange.close();
  }

  static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
    send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

}
