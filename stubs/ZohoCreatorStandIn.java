/*
 * A stand-in for Zoho Creator's API and its accounts server, since the real service can't be
 * reached from here; the tests and the README's commands start it on this machine. It serves the
 * calls of shared/zoho-creator-api.md over the reports in a JSON data file: {report: [record, ...]},
 * where a file field names a file beside the data file. Access tokens are the one it is started
 * with and those its own token address issued; uploads are kept in memory.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ZohoCreatorStandIn {

  private final JsonObject reports;
  private final Path folder;
  private final String clientId;
  private final String clientSecret;
  private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
  private final Set<String> codes = ConcurrentHashMap.newKeySet();
  private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
  private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

  /** Arguments: port, data file, access token, OAuth client id, OAuth client secret. */
  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3], args[4]);
    System.out.println("Zoho Creator stand-in on http://localhost:" + server.getAddress().getPort());
  }

  /** Starts it on localhost; port 0 takes a free port. */
  public static HttpServer start(int port, Path dataFile, String token, String clientId, String clientSecret) throws IOException {
    ZohoCreatorStandIn standIn = new ZohoCreatorStandIn(dataFile, token, clientId, clientSecret);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/api/v2/", exchange -> standIn.serve(exchange, standIn::api));
    server.createContext("/oauth/v2/auth", exchange -> standIn.serve(exchange, standIn::authorize));
    server.createContext("/oauth/v2/token", exchange -> standIn.serve(exchange, standIn::token));
    server.start();
    return server;
  }

  private ZohoCreatorStandIn(Path dataFile, String token, String clientId, String clientSecret) throws IOException {
    reports = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
    folder = dataFile.toAbsolutePath().getParent();
    accessTokens.add(token);
    this.clientId = clientId;
    this.clientSecret = clientSecret;
  }

  private interface Handler {
    void handle(HttpExchange exchange) throws IOException;
  }

  private void serve(HttpExchange exchange, Handler handler) throws IOException {
    try (exchange) {
      handler.handle(exchange);
    } catch (RuntimeException e) {
      send(exchange, 500, answer(2000, "The stand-in failed: " + e));
    }
  }

  private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
  }

  private static JsonObject answer(int code, String message) {
    JsonObject answer = new JsonObject();
    answer.addProperty("code", code);
    answer.addProperty("message", message);
    return answer;
  }

  private static Map<String, String> form(String query) {
    Map<String, String> values = new HashMap<>();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      String[] nameValue = pair.split("=", 2);
      values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
    }
    return values;
  }

  /** /api/v2/{owner}/{app}/report/{report}[/{ID}/{field}/download|upload | /{ID}/{subform}.{field}/{subform ID}/download] */
  private void api(HttpExchange exchange) throws IOException {
    if (!accessTokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Zoho-oauthtoken ", ""))) {
      send(exchange, 401, answer(1030, "Authorization Failure. The access token is either invalid or has expired."));
      return;
    }
    // The owner and application parts of the path are never checked, so any names reach the same
    // reports, unlike Zoho Creator, which answers only for an application that exists under that
    // owner.
    String[] path = exchange.getRequestURI().getPath().split("/");
    JsonArray records = path.length > 6 && path[5].equals("report") && reports.has(path[6]) ? reports.getAsJsonArray(path[6]) : null;
    if (records == null) {
      send(exchange, 404, answer(2894, "No report named " + (path.length > 6 ? path[6] : "") + " in this application."));
      return;
    }
    if (path.length == 7) {
      Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
      int from = Integer.parseInt(query.getOrDefault("from", "1"));
      int limit = Math.min(200, Integer.parseInt(query.getOrDefault("limit", "200")));
      JsonArray page = new JsonArray();
      for (int i = from - 1; i >= 0 && i < records.size() && page.size() < limit; i++) {
        page.add(records.get(i));
      }
      JsonObject result = answer(3000, "Success");
      result.add("data", page);
      send(exchange, 200, result);
      return;
    }
    JsonObject record = find(records, path[7]);
    String[] subformField = path[8].split("\\.", 2);
    if (record != null && subformField.length == 2 && path.length == 11 && record.has(subformField[0])) {
      record = find(record.getAsJsonArray(subformField[0]), path[9]);
    }
    String field = subformField[subformField.length - 1];
    String key = String.join("/", path);
    if (record == null || !record.has(field)) {
      send(exchange, 404, answer(2945, "No record " + path[7] + " with the field " + path[8] + " in " + path[6] + "."));
    } else if (path[path.length - 1].equals("upload")) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
      String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
      String part = body.substring(body.indexOf(boundary) + boundary.length(), body.indexOf("\r\n" + boundary + "--"));
      String name = URLDecoder.decode(part.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"), StandardCharsets.UTF_8);
      uploads.put(key.replaceFirst("upload$", "download"), part.substring(part.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1));
      record.addProperty(field, name);
      send(exchange, 200, answer(3000, "File " + name + " uploaded."));
    } else if (uploads.containsKey(key)) {
      send(exchange, 200, uploads.get(key));
    } else {
      send(exchange, 200, Files.readAllBytes(folder.resolve(record.get(field).getAsString())));
    }
  }

  private static JsonObject find(JsonArray records, String id) {
    for (JsonElement record : records) {
      if (record.getAsJsonObject().get("ID").getAsString().equals(id)) {
        return record.getAsJsonObject();
      }
    }
    return null;
  }

  /** The browser's visit: it grants access at once and sends the browser back with a code. */
  private void authorize(HttpExchange exchange) throws IOException {
    // No sign-in or consent page comes first, and response_type and scope are not checked, unlike
    // Zoho's accounts server, which has the user sign in and approve before it redirects.
    Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
    if (!clientId.equals(query.get("client_id")) || query.get("redirect_uri") == null) {
      send(exchange, 400, answer(400, "invalid_client"));
      return;
    }
    String code = UUID.randomUUID().toString();
    codes.add(code);
    String state = query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "";
    String redirect = query.get("redirect_uri");
    exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + state);
    exchange.sendResponseHeaders(302, -1);
  }

  private void token(HttpExchange exchange) throws IOException {
    Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    JsonObject answer = new JsonObject();
    if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
      answer.addProperty("error", "invalid_client");
    } else if ("authorization_code".equals(form.get("grant_type")) && codes.remove(String.valueOf(form.get("code")))) {
      String refreshToken = UUID.randomUUID().toString();
      refreshTokens.add(refreshToken);
      answer.addProperty("refresh_token", refreshToken);
    } else if (!"refresh_token".equals(form.get("grant_type")) || !refreshTokens.contains(String.valueOf(form.get("refresh_token")))) {
      answer.addProperty("error", "authorization_code".equals(form.get("grant_type")) ? "invalid_code" : "invalid_grant");
    }
    if (!answer.has("error")) {
      String accessToken = UUID.randomUUID().toString();
      accessTokens.add(accessToken);
      answer.addProperty("access_token", accessToken);
      answer.addProperty("expires_in", 3600);
    }
    send(exchange, 200, answer);
  }
}
