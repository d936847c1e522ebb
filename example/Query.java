/*
 * Connects with the JDBC URL in args[0], runs args[1] as a query, and prints a header line of
 * column names followed by one line per row, all tab-separated; try-with-resources closes the
 * result set, statement and connection in reverse order.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** Runs the SQL given as the second argument on the connection URL given as the first. */
public class Query {

  public static void main(String[] args) throws Exception {
    try (Connection connection = DriverManager.getConnection(args[0]);
        Statement statement = connection.createStatement();
        ResultSet results = statement.executeQuery(args[1])) {
      int columns = results.getMetaData().getColumnCount();
      for (int i = 1; i <= columns; i++) {
        System.out.print((i > 1 ? "\t" : "") + results.getMetaData().getColumnName(i));
      }
      System.out.println();
      while (results.next()) {
        for (int i = 1; i <= columns; i++) {
          System.out.print((i > 1 ? "\t" : "") + results.getString(i));
        }
        System.out.println();
      }
    }
  }
}
