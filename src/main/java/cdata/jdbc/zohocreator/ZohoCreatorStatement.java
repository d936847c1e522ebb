/*
 * Creates JDBC statements over a provider connection and turns procedure result tables into the
 * driver's own result set type.
 */
package cdata.jdbc.zohocreator;

import LorvoVik.ResultTable;
import LorvoVik.ProviderConnection;
import LorvoVik.ProviderStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ZohoCreatorStatement extends ProviderStatement implements Statement {

  public ZohoCreatorStatement(ProviderConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // Passes a fixed 2 ahead of the caller's type, concurrency and holdability values, which go to
    // the base class unchanged.
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  protected ResultSet createProcedureResult(ResultTable meta) throws SQLException {
    return new ZohoCreatorSPResultSet(meta, connection);
  }

}
