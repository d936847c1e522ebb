package cdata.jdbc.zohocreator;

import LorvoVik.dib;
import LorvoVik.qfc;
import LorvoVik.yfc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ZohoCreatorSPResultSet extends yfc implements ResultSet {

  /**
   * Package-private, so only classes in this package can construct it.
   */
  ZohoCreatorSPResultSet(dib meta, qfc conn) throws SQLException {
    super(meta, conn);
  }

}
