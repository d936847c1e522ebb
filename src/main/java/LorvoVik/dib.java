package LorvoVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a result: its column names and its rows, one value a column.
 */
public class dib
{
  final List<String> columns;
  final List<Object[]> rows = new ArrayList();
  
  dib(List<String> columns)
  {
    this.columns = columns;
  }
}
