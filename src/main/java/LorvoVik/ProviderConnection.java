/*
 * Carries the connection properties and turns driver work into HTTPS requests. api adds the
 * account path and access token, send performs the request, and json parses the answer and turns
 * an API error code into an SQLException. getRecords pages through a report for SELECT statements.
 * callOperation serves stored procedures by downloading or uploading record files, or by building
 * OAuth addresses and asking the accounts server for tokens through token. createStatement checks
 * the closed flag that close sets and hands this connection to ZohoCreatorStatement; most other
 * Connection methods throw SQLFeatureNotSupportedException.
 */
package LorvoVik;

import cdata.jdbc.zohocreator.ZohoCreatorStatement;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.Executor;

/**
 * The connection: holds the connection properties (names in any case) and makes the calls to Zoho
 * Creator's API and accounts server.
 */
public class ProviderConnection
  implements Connection
{
  /**
   * Records asked for per request, and the size below which a page counts as the last; for 450
   * records getRecords asks from 1, 201 and 401, and stops on the third page of 50.
   */
  static final int PAGE_SIZE = 200;
  /**
   * Case-insensitive order lets prop find "url" under "URL"; two names that differ only in case
   * share one entry, and the one put later supplies the value.
   */
  private final Map<String,String> props = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  /**
   * One client serves every request this connection makes.
   */
  private final HttpClient http = HttpClient.newHttpClient();
  /**
   * Set by close; read by createStatement, isClosed and isValid.
   */
  private boolean closed;
  
  public ProviderConnection(Map<?,?> properties)
  {
    // Names and values are stored through toString, so any key and value type works; a null name
    // or value throws NullPointerException here.
    properties.forEach((name, value) -> props.put(name.toString(), value.toString()));
  }
  
  private String prop(String name, String defaultValue)
  {
    return props.getOrDefault(name, defaultValue);
  }
  
  static String enc(String value)
  {
    // URLEncoder writes a space as "+" and a literal plus as "%2B", so replacing "+" touches only
    // spaces and makes the result usable in paths as well as queries: "a b+c" becomes "a%20b%2Bc".
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }
  
  /**
   * Joins name and value pairs into an encoded query or form; a pair with a null value is left out.
   */
  static String form(String... pairs)
  {
    StringJoiner joined = new StringJoiner("&");
    // Arguments are read as name, value, name, value; only values are encoded, so names must
    // already be fit for a query. form("from", "1", "limit", "200") gives "from=1&limit=200".
    for (int i = 0; i < pairs.length; i += 2) {
      // Dropping null values lets callers pass unset properties straight in; if every value is
      // null the result is the empty string.
      if (pairs[i + 1] != null) {
        joined.add(pairs[i] + "=" + enc(pairs[i + 1]));
      }
    }
    return joined.toString();
  }
  
  private HttpResponse<byte[]> send(HttpRequest.Builder request, String uri)
    throws SQLException
  {
    try
    {
      // Sets the URI on the caller's builder and blocks until the whole body has arrived as bytes;
      // the status is not checked here.
      return http.send(request.uri(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }
    catch (IOException|IllegalArgumentException e)
    {
      throw new SQLException("Cannot reach " + uri + ": " + e, e);
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag that catching cleared, so code further up can still see that
      // the thread was interrupted.
      Thread.currentThread().interrupt();
      throw new SQLException("Interrupted while calling " + uri, e);
    }
  }
  
  /**
   * Parses a JSON answer and turns a code other than 3000 into the API's message.
   */
  private static JsonObject json(HttpResponse<byte[]> response)
    throws SQLException
  {
    JsonObject answer;
    try
    {
      // The body is decoded as UTF-8; text that is not JSON, or JSON that is not an object, makes
      // Gson throw a RuntimeException, which the catch below turns into an SQLException.
      answer = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
    catch (RuntimeException e)
    {
      throw new SQLException("Zoho Creator answered HTTP " + response.statusCode() + " with no JSON", e);
    }
    // An answer without "code" is accepted as it is, whatever its HTTP status; callers that need a
    // status check must check it themselves, as api does.
    if (answer.has("code") && answer.get("code").getAsInt() != 3000)
    {
      // The error text comes from "message", else from "description", else it is empty.
      String message = answer.has("message") ? answer.get("message").getAsString() : answer.has("description") ? answer.get("description").getAsString() : "";
      throw new SQLException("Zoho Creator refused the request (code " + answer.get("code") + "): " + message);
    }
    return answer;
  }
  
  /**
   * Calls {URL}/api/v2/{AccountOwner}/{AppName}/{path} with the access token; an answer that is not
   * HTTP 200 is read as an error.
   */
  private HttpResponse<byte[]> api(String path, HttpRequest.Builder request)
    throws SQLException
  {
    // AccountOwner and AppName are encoded here, but path is appended raw, so callers encode their
    // own pieces. With owner "owner1", app "my app" and path "report/All?from=1&limit=200", the
    // address is the URL property followed by /api/v2/owner1/my%20app/report/All?from=1&limit=200.
    String uri = prop("URL", "https://creator.zoho.com") + "/api/v2/" + enc(prop("AccountOwner", "")) + "/" + enc(prop("AppName", "")) + "/" + path;
    // Every API call carries the access token after the "Zoho-oauthtoken " prefix; with no
    // OAuthAccessToken property the header ends after the prefix.
    HttpResponse<byte[]> response = send(request.header("Authorization", "Zoho-oauthtoken " + prop("OAuthAccessToken", "")), uri);
    if (response.statusCode() != 200) {
      // Parsing first means a JSON error answer is thrown with the API's own code and message, and
      // a body that is not JSON throws json's message. Only a body that parses with no code, or
      // with code 3000, falls through to the generic status message.
      json(response);
      throw new SQLException("Zoho Creator answered HTTP " + response.statusCode() + " for " + uri);
    }
    return response;
  }
  
  /**
   * Every record of a report, PAGE_SIZE a request until a short page, stopping at maxRows when it
   * is above 0.
   */
  List<JsonObject> getRecords(String report, int maxRows)
    throws SQLException
  {
    List<JsonObject> records = new ArrayList<>();
    for (int from = 1;; from += PAGE_SIZE)
    {
      // Pages are requested with a 1-based from and a limit of PAGE_SIZE, and each answer's "data"
      // array is appended in order.
      List<JsonElement> page = json(api("report/" + enc(report) + "?" + form("from", "" + from, "limit", "" + PAGE_SIZE), HttpRequest.newBuilder())).getAsJsonArray("data").asList();
      page.forEach(record -> records.add(record.getAsJsonObject()));
      // The limit is checked after each whole page, so the last page can overshoot and be cut:
      // with maxRows 250, two pages bring 400 records and the first 250 are returned as a subList
      // view.
      if (maxRows > 0 && records.size() >= maxRows) {
        return records.subList(0, maxRows);
      }
      // When the total is an exact multiple of PAGE_SIZE, the loop ends only after one more
      // request.
      if (page.size() < PAGE_SIZE) {
        return records;
      }
    }
  }
  
  /**
   * Runs a stored procedure's operation with its inputs (names in any case) and returns its outputs.
   */
  Map<String,String> callOperation(String operation, Map<String,String> in)
    throws SQLException
  {
    // Outputs are keyed case-insensitively, so the statement can read them under the names its
    // script declares, in any case.
    Map<String,String> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // An AccountsServer input overrides the connection property, which overrides the default; only
    // the OAuth cases use this base.
    String accounts = in.getOrDefault("AccountsServer", prop("AccountsServer", "https://accounts.zoho.com")) + "/oauth/v2/";
    switch (operation)
    {
    // Both download cases share this code; the subform case only lengthens the field path.
    case "DownloadFile": 
    case "DownloadFileFromSubForm": 
      String field = enc(in.get("FieldLinkName"));
      if (operation.equals("DownloadFileFromSubForm")) {
        // With SubFormLinkName "Items", FieldLinkName "Photo" and SubFormRecordID "42", the field
        // part becomes "Items.Photo/42".
        field = enc(in.get("SubFormLinkName")) + "." + field + "/" + enc(in.get("SubFormRecordID"));
      }
      // record(in) supplies report/<report>/<record>/, so the path reads, for example,
      // report/Orders/7/Items.Photo/42/download. api has already turned any non-200 answer into an
      // exception, so the body is taken as the file's bytes.
      byte[] data = api(record(in) + field + "/download", HttpRequest.newBuilder()).body();
      // With FilePath the bytes go to that file and FileData stays unset; without it they are
      // returned in FileData.
      if (in.get("FilePath") != null) {
        write(Path.of(in.get("FilePath")), data);
      } else {
        // Encoding NONE, in any case, decodes the bytes as UTF-8 text; any other value, or none,
        // gives Base64, which carries binary content without loss.
        out.put("FileData", "NONE".equalsIgnoreCase(in.get("Encoding")) ? new String(data, StandardCharsets.UTF_8) : Base64.getEncoder().encodeToString(data));
      }
      out.put("Status", "Success");
      return out;
    case "UploadFile": 
      if (in.get("FilePath") == null) {
        throw new SQLException("UploadFile needs FilePath: the file to upload");
      }
      Path file = Path.of(in.get("FilePath"));
      // FileName defaults to the last element of FilePath, so "/tmp/a.pdf" uploads as "a.pdf".
      String name = in.getOrDefault("FileName", file.getFileName().toString());
      // The boundary must not occur inside the body; appending nanoTime gives each call its own
      // boundary.
      String boundary = "----ZohoCreatorUpload" + System.nanoTime();
      // Builds one form-data part named file: the filename is percent-encoded with enc, and a
      // blank line separates the part headers from the raw bytes.
      byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + enc(name) + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
      // The closing delimiter is the boundary with two trailing dashes, after the line break that
      // ends the file bytes.
      byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
      // The whole file is read into memory before the request is built; head, file bytes and tail
      // are sent as one body.
      HttpRequest.Builder upload = HttpRequest.newBuilder().header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, read(file), tail)));
      // The upload answer must carry a "message" field, which becomes the Message output; FileName
      // and FilePath echo what was used.
      out.put("Message", json(api(record(in) + enc(in.get("FieldLinkName")) + "/upload", upload)).get("message").getAsString());
      out.put("FileName", name);
      out.put("FilePath", in.get("FilePath"));
      return out;
    case "GetOAuthAuthorizationURL": 
      // Builds the address only and sends no request; form leaves out pairs whose value is null,
      // such as an unset OAuthClientId, Scope, CallbackUrl or State.
      out.put("URL", accounts + "auth?" + form("response_type", "code", "client_id", prop("OAuthClientId", null), "scope", in.get("Scope"), "redirect_uri", in.get("CallbackUrl"), "access_type", "offline", "state", in.get("State")));
      return out;
    case "GetOAuthAccessToken": 
      // Checked here so that a missing code fails before any request is sent.
      if (in.get("Verifier") == null) {
        throw new SQLException("GetOAuthAccessToken needs the Verifier: the code that the authorization URL's callback receives");
      }
      // CallbackUrl is sent again along with the code; form drops it when it is null.
      return token(accounts, out, "grant_type", "authorization_code", "redirect_uri", in.get("CallbackUrl"), "code", in.get("Verifier"));
    case "RefreshOAuthAccessToken": 
      // The given refresh token is put in first so it stays in the outputs when the answer brings
      // no new one; token overwrites it when the answer does.
      out.put("OAuthRefreshToken", in.get("OAuthRefreshToken"));
      return token(accounts, out, "grant_type", "refresh_token", "refresh_token", in.get("OAuthRefreshToken"));
    }
    // Reached for any name not handled above, including case variants, since a switch on strings
    // is case-sensitive.
    throw new SQLException("The driver does not support the operation " + operation);
  }
  
  private static String record(Map<String,String> in)
  {
    // Both parts are encoded, and the trailing slash lets callers append the field path directly.
    return "report/" + enc(in.get("ReportLinkName")) + "/" + enc(in.get("RecordID")) + "/";
  }
  
  private Map<String,String> token(String accounts, Map<String,String> out, String... grant)
    throws SQLException
  {
    // The grant pairs come first, then the client id and secret from the connection properties;
    // each of those two is left out when unset.
    String body = form(grant) + "&" + form("client_id", prop("OAuthClientId", null), "client_secret", prop("OAuthClientSecret", null));
    // Posts to the token endpoint under the accounts base; json is applied without a status check,
    // so the "error" field, checked next, is what marks a refusal here.
    JsonObject answer = json(send(HttpRequest.newBuilder().header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)), accounts + "token"));
    if (answer.has("error")) {
      throw new SQLException("The accounts server refused the token request: " + answer.get("error").getAsString());
    }
    // access_token and expires_in must be present; refresh_token is added only when the answer has
    // one.
    out.put("OAuthAccessToken", answer.get("access_token").getAsString());
    if (answer.has("refresh_token")) {
      out.put("OAuthRefreshToken", answer.get("refresh_token").getAsString());
    }
    out.put("ExpiresIn", answer.get("expires_in").getAsString());
    return out;
  }
  
  private static byte[] read(Path file)
    throws SQLException
  {
    try
    {
      return Files.readAllBytes(file);
    }
    catch (IOException e)
    {
      throw new SQLException("Cannot read the file " + file + ": " + e, e);
    }
  }
  
  private static void write(Path file, byte[] data)
    throws SQLException
  {
    try
    {
      // With no open options, Files.write creates the file, or truncates and overwrites an
      // existing one.
      Files.write(file, data);
    }
    catch (IOException e)
    {
      throw new SQLException("Cannot write the file " + file + ": " + e, e);
    }
  }
  
  public Statement createStatement()
    throws SQLException
  {
    // Defaults to forward-only, read-only and CLOSE_CURSORS_AT_COMMIT, the same values the
    // two-argument form fills in.
    return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }
  
  public Statement createStatement(int type, int concurrency)
    throws SQLException
  {
    return createStatement(type, concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }
  
  public Statement createStatement(int type, int concurrency, int holdability)
    throws SQLException
  {
    if (closed) {
      throw new SQLException("The connection is closed");
    }
    // ZohoCreatorStatement receives this connection and the three requested settings unchanged.
    return new ZohoCreatorStatement(this, type, concurrency, holdability);
  }
  
  public void close()
  {
    // Only sets the flag, so calling it again has no further effect.
    closed = true;
  }
  
  public boolean isClosed()
  {
    return closed;
  }
  
  public boolean isValid(int timeout)
  {
    // Makes no request and answers at once: true until close is called, whatever the timeout.
    return !closed;
  }
  
  public SQLWarning getWarnings()
  {
    // No warnings are ever collected, so this is always null and clearWarnings has nothing to
    // clear.
    return null;
  }
  
  public void clearWarnings() {}
  
  public <T> T unwrap(Class<T> type)
    throws SQLException
  {
    return unwrap(this, type);
  }
  
  /**
   * Wrapper.unwrap for the driver's classes, which wrap nothing but themselves.
   */
  static <T> T unwrap(Object self, Class<T> type)
    throws SQLException
  {
    // unwrap(Connection.class) returns this; a type the object does not implement throws rather
    // than returning null.
    if (type.isInstance(self)) {
      return type.cast(self);
    }
    throw new SQLException("Not a wrapper for " + type);
  }
  
  public boolean isWrapperFor(Class<?> type)
  {
    // Agrees with unwrap: true exactly when unwrap would return rather than throw.
    return type.isInstance(this);
  }
  
  /**
   * The remaining Connection methods are not supported and throw SQLFeatureNotSupportedException.
   */
  public PreparedStatement prepareStatement(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public CallableStatement prepareCall(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String nativeSQL(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setAutoCommit(boolean autoCommit) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean getAutoCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void commit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void rollback() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public DatabaseMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setReadOnly(boolean readOnly) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isReadOnly() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setCatalog(String catalog) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String getCatalog() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setTransactionIsolation(int level) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getTransactionIsolation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Map<String,Class<?>> getTypeMap() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setTypeMap(Map<String,Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setHoldability(int holdability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Savepoint setSavepoint() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Savepoint setSavepoint(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void rollback(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * The two setClientInfo methods declare only SQLClientInfoException, so they throw that type
   * instead.
   */
  public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public String getClientInfo(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Properties getClientInfo() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setSchema(String schema) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String getSchema() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void abort(Executor executor) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getNetworkTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
