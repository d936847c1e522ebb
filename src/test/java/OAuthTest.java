/*
 * Drives the driver's OAuth procedures against the ZohoCreatorStandIn server, which the
 * AccountsServer property also makes the accounts host. QueryTest's static server and url are
 * reused, so QueryTest.startStandIn must run first. One connection with client id and secret runs
 * every EXEC. The whole-flow test follows the authorization URL, trades the code for tokens,
 * refreshes them and proves each access token through a new connection.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OAuthTest {

  static Statement statement;

  @BeforeAll
  static void startStandIn() throws Exception {
    QueryTest.startStandIn();
    String accounts = "AccountsServer=http://localhost:" + QueryTest.server.getAddress().getPort();
    statement = DriverManager.getConnection(QueryTest.url + ";OAuthClientId=client;OAuthClientSecret=secret;" + accounts).createStatement();
  }

  @AfterAll
  static void stopStandIn() {
    QueryTest.stopStandIn();
  }

  /**
   * Runs the query and returns one column of its first row; a result with no rows fails the test
   * rather than giving null.
   */
  static String one(String sql, String column) throws SQLException {
    ResultSet results = statement.executeQuery(sql);
    assertTrue(results.next());
    return results.getString(column);
  }

  @Test
  void authorizationUrlCarriesClientRedirectScopeAndState() throws Exception {
    String url = one("EXEC GetOAuthAuthorizationURL CallbackUrl='http://localhost/back?x=1', State='a&b c'", "URL");
    // Scope values are joined by %20, and the callback and state are percent-encoded so their own
    // ?, =, & and spaces stay inside one parameter each.
    assertTrue(url.startsWith("http://localhost:" + QueryTest.server.getAddress().getPort() + "/oauth/v2/auth?response_type=code&client_id=client&scope=ZohoCreator.report.READ%20ZohoCreator.meta.application.READ%20"), url);
    assertTrue(url.endsWith("&redirect_uri=http%3A%2F%2Flocalhost%2Fback%3Fx%3D1&access_type=offline&state=a%26b%20c"), url);
  }

  @Test
  void theWholeFlowGivesTokensThatTheApiAccepts() throws Exception {
    HttpResponse<Void> redirect = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(one("EXEC GetOAuthAuthorizationURL CallbackUrl='http://localhost/back?x=1', State='a&b c'", "URL"))).build(), HttpResponse.BodyHandlers.discarding());
    String location = redirect.headers().firstValue("Location").orElseThrow();
    // The server encodes state again with URLEncoder, which turns the space into + rather than the
    // %20 that was sent.
    assertTrue(location.startsWith("http://localhost/back?x=1&code=") && location.endsWith("&state=a%26b+c"), location);
    // Keeps only the text after code= up to the next & or the end.
    String code = location.replaceFirst(".*code=([^&]*).*", "$1");
    ResultSet tokens = statement.executeQuery("EXEC GetOAuthAccessToken AuthMode='WEB', CallbackUrl='http://localhost/back?x=1', Verifier='" + code + "'");
    assertTrue(tokens.next());
    assertEquals("3600", tokens.getString("ExpiresIn"));
    assertSelectWorksWith(tokens.getString("OAuthAccessToken"));
    String refreshToken = tokens.getString("OAuthRefreshToken");
    ResultSet refreshed = statement.executeQuery("EXEC RefreshOAuthAccessToken OAuthRefreshToken='" + refreshToken + "'");
    assertTrue(refreshed.next());
    assertEquals(refreshToken, refreshed.getString("OAuthRefreshToken"));
    assertSelectWorksWith(refreshed.getString("OAuthAccessToken"));
  }

  static void assertSelectWorksWith(String token) throws SQLException {
    // Swaps the fixed token in QueryTest's url for the given one, so the select passes only if the
    // server accepts a token it issued.
    String url = QueryTest.url.replace("test-token", token);
    assertTrue(QueryTest.rows(DriverManager.getConnection(url).createStatement().executeQuery("SELECT ID FROM Projects")).endsWith("2001"));
  }

  @Test
  void aWrongOrMissingVerifierIsRefused() {
    // Each refusal must arrive as an SQLException carrying the cause: invalid_code for an unknown
    // code, invalid_grant for an unknown refresh token, and a message naming Verifier for APP mode
    // without one.
    assertTrue(assertThrows(SQLException.class, () -> one("EXEC GetOAuthAccessToken Verifier='guessed'", "OAuthAccessToken")).getMessage().contains("invalid_code"));
    assertTrue(assertThrows(SQLException.class, () -> one("EXEC GetOAuthAccessToken AuthMode='APP'", "OAuthAccessToken")).getMessage().contains("needs the Verifier"));
    assertTrue(assertThrows(SQLException.class, () -> one("EXEC RefreshOAuthAccessToken OAuthRefreshToken='old'", "OAuthAccessToken")).getMessage().contains("invalid_grant"));
  }
}
