/*
 * connect splits the text after PREFIX at semicolons into properties, merges in the given
 * Properties, and builds a ProviderConnection from the result; the static block registers an
 * instance with DriverManager when the class loads.
 */
package cdata.jdbc.zohocreator;

import LorvoVik.ProviderConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver's start, registered in META-INF/services/java.sql.Driver. URLs are
 * jdbc:zohocreator:Name=Value;Name=Value, and the Properties handed to connect add to them.
 */
public class ZohoCreatorDriver implements Driver {

  static final String PREFIX = "jdbc:zohocreator:";

  static {
    try {
      DriverManager.registerDriver(new ZohoCreatorDriver());
    } catch (SQLException e) {
      // A failed registration fails class loading, so the driver is never loaded without being
      // registered.
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      // Returning null, not throwing, tells DriverManager to try other drivers for a URL that
      // belongs to them.
      return null;
    }
    Properties props = new Properties();
    for (String pair : url.substring(PREFIX.length()).split(";")) {
      // Split only at the first "=", so values may contain "=": "A=x=y" gives A the value "x=y";
      // pieces without "=" are skipped.
      String[] nameValue = pair.split("=", 2);
      if (nameValue.length == 2) {
        props.setProperty(nameValue[0].trim(), nameValue[1].trim());
      }
    }
    if (info != null) {
      // Added after the URL pairs, so a property given here replaces one of the same name from the
      // URL.
      props.putAll(info);
    }
    return new ProviderConnection(props);
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
