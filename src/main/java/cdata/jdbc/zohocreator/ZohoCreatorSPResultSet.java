/*
 * Gives procedure results their own JDBC result set type, with all behaviour inherited; the
 * package-private constructor limits creation to same-package code such as the statement.
 */
package cdata.jdbc.zohocreator;

import LorvoVik.ResultTable;
import LorvoVik.ProviderConnection;
import LorvoVik.ProviderResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ZohoCreatorSPResultSet extends ProviderResultSet implements ResultSet {

  ZohoCreatorSPResultSet(ResultTable meta, ProviderConnection conn) throws SQLException {
    super(meta, conn);
  }

}
