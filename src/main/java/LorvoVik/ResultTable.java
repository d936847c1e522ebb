/*
 * Hands a statement's columns and rows to a result set; rows start empty and callers append arrays
 * sized to the columns.
 */
package LorvoVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a result: its column names and its rows, one value a column.
 */
public class ResultTable
{
  final List<String> columns;
  final List<Object[]> rows = new ArrayList<>();
  
  ResultTable(List<String> columns)
  {
    this.columns = columns;
  }
}
