package LorvoVik;

import java.sql.SQLException;
import java.sql.Types;
import org.h2.tools.SimpleResultSet;

/**
 * A forward-only, read-only result set over a dib; every column is text.
 */
public class yfc
  extends SimpleResultSet
{
  public yfc(dib meta, qfc connection)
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
