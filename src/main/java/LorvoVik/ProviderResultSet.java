/*
 * Copies a ResultTable into H2's SimpleResultSet. Each column is declared VARCHAR with precision
 * Integer.MAX_VALUE and scale 0, and the columns are declared before the rows are added in table
 * order, so each row's values line up with them.
 */
package LorvoVik;

import java.sql.SQLException;
import java.sql.Types;
import org.h2.tools.SimpleResultSet;

/**
 * A forward-only, read-only result set over a ResultTable; every column is text.
 */
public class ProviderResultSet
  extends SimpleResultSet
{
  public ProviderResultSet(ResultTable meta, ProviderConnection connection)
    throws SQLException
  {
    for (String column : meta.columns) {
      addColumn(column, Types.VARCHAR, Integer.MAX_VALUE, 0);
    }
    for (Object[] row : meta.rows) {
      addRow(row);
    }
  }
}
