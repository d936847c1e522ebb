/*
 * Starts the ZohoCreatorStandIn server on a free port over stubs/zoho-data.json and checks SELECT
 * reading through the JDBC driver. OAuthTest and ProcedureTest call startStandIn and stopStandIn
 * and reuse the static server and url. Their tests replace the test-token text and the port inside
 * url, so its format must stay as it is. rows turns a whole result into text so one string
 * comparison checks it.
 */
import static org.junit.jupiter.api.Assertions.*;

import cdata.jdbc.zohocreator.ZohoCreatorDriver;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryTest {

  static HttpServer server;
  static String url;

  @BeforeAll
  static void startStandIn() throws Exception {
    server = ZohoCreatorStandIn.start(0, Path.of("stubs/zoho-data.json"), "test-token", "client", "secret");
    url = "jdbc:zohocreator:URL=http://localhost:" + server.getAddress().getPort() + ";AccountOwner=jsmith;AppName=hr;OAuthAccessToken=test-token";
  }

  @AfterAll
  static void stopStandIn() {
    server.stop(0);
  }

  /**
   * Gives a header of column names joined by |, then one line per row with each row starting with
   * a newline, so an empty result gives the header alone; a SQL NULL shows as the text null.
   */
  static String rows(ResultSet results) throws SQLException {
    StringBuilder text = new StringBuilder();
    int columns = results.getMetaData().getColumnCount();
    for (int i = 1; i <= columns; i++) {
      text.append(i > 1 ? "|" : "").append(results.getMetaData().getColumnName(i));
    }
    while (results.next()) {
      for (int i = 1; i <= columns; i++) {
        text.append(i > 1 ? "|" : "\n").append(results.getString(i));
      }
    }
    return text.toString();
  }

  @Test
  void selectStarGivesTheReportsRecordsWithFieldsInApiOrder() throws Exception {
    try (Connection connection = DriverManager.getConnection(url)) {
      // The Lead lookup must come back as the raw JSON text of its object, not flattened into
      // columns.
      assertEquals("ID|Title|Lead\n2001|Engine|{\"ID\":\"1001\",\"display_value\":\"Ada Lovelace\"}",
          rows(connection.createStatement().executeQuery("SELECT * FROM Projects")));
    }
  }

  @Test
  void selectFieldsThroughExecuteInAnyCase() throws Exception {
    try (Statement statement = DriverManager.getConnection(url).createStatement()) {
      // execute must return true for a query and accept lower case and a trailing space and
      // semicolon.
      assertTrue(statement.execute("select Email, ID from Employees ;"));
      assertEquals("Email|ID\nada@example.com|1001\nalan@example.com|1002", rows(statement.getResultSet()));
    }
  }

  @Test
  void readsEveryPageAndStopsAtMaxRows(@TempDir Path folder) throws Exception {
    // Builds 401 records, two full pages of 200 and one more, so the driver must ask for a third
    // page holding a single record.
    StringBuilder records = new StringBuilder("{\"Big\": [{\"ID\": \"1\"}");
    for (int id = 2; id <= 401; id++) {
      records.append(", {\"ID\": \"").append(id).append("\"}");
    }
    Files.writeString(folder.resolve("big.json"), records.append("]}"));
    HttpServer big = ZohoCreatorStandIn.start(0, folder.resolve("big.json"), "test-token", "client", "secret");
    try (Statement statement = DriverManager.getConnection(url.replace("" + server.getAddress().getPort(), "" + big.getAddress().getPort())).createStatement()) {
      ResultSet results = statement.executeQuery("SELECT ID FROM Big");
      for (int id = 1; id <= 401; id++) {
        assertTrue(results.next());
        assertEquals("" + id, results.getString("ID"));
      }
      assertFalse(results.next());
      statement.setMaxRows(250);
      // With MaxRows 250 the driver must stop partway through the second page.
      assertTrue(rows(statement.executeQuery("SELECT ID FROM Big")).endsWith("\n249\n250"));
    } finally {
      big.stop(0);
    }
  }

  @Test
  void refusedCallsAndUnreadSqlTellWhatIsWrong() throws Exception {
    Statement statement = DriverManager.getConnection(url).createStatement();
    Statement wrongToken = DriverManager.getConnection(url.replace("test-token", "stale")).createStatement();
    assertTrue(assertThrows(SQLException.class, () -> wrongToken.executeQuery("SELECT * FROM Employees")).getMessage().contains("access token is either invalid"));
    // Messages must carry the server's 401 text, a report name it lacks, a field the report lacks,
    // and the driver's own refusal of anything but SELECT.
    assertTrue(assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM Staff")).getMessage().contains("No report named Staff"));
    assertTrue(assertThrows(SQLException.class, () -> statement.executeQuery("SELECT ID, Phone FROM Employees")).getMessage().contains("has no field Phone"));
    assertTrue(assertThrows(SQLException.class, () -> statement.executeQuery("DELETE FROM Employees")).getMessage().contains("reads only SELECT"));
  }

  @Test
  void connectTakesOnlyItsUrlsAndPropertiesAddToThem() throws Exception {
    // connect must return null, not throw, for another subprotocol's URL, so DriverManager can try
    // other drivers.
    assertNull(new ZohoCreatorDriver().connect("jdbc:other:URL=x", new Properties()));
    Properties token = new Properties();
    token.setProperty("OAuthAccessToken", "test-token");
    // The token leaves the url and comes from Properties instead; the select works only if the
    // driver merges both.
    try (Connection connection = DriverManager.getConnection(url.replace(";OAuthAccessToken=test-token", ""), token)) {
      assertTrue(rows(connection.createStatement().executeQuery("SELECT ID FROM Projects")).endsWith("2001"));
    }
  }
}
