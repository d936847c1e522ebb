package cdata.jdbc.zohocreator;

import LorvoVik.dib;
import LorvoVik.qfc;
import LorvoVik.zfc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ZohoCreatorStatement extends zfc implements Statement {

  public ZohoCreatorStatement(qfc connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // Type, concurrency and holdability pass through unchanged; every instance passes the same
    // constant 2.
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  protected ResultSet createProcedureResult(dib meta) throws SQLException {
    return new ZohoCreatorSPResultSet(meta, connection);
  }

}
