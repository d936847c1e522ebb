/*
 * Reads the SQL text passed to execute with three patterns and routes it. A SELECT fetches report
 * records through the connection's getRecords and flattens them into a ResultTable for
 * ProviderResultSet. An EXEC parses the quoted inputs, loads the procedure's XML script from
 * ScriptCatalog and adds the declared defaults. It then runs the named operation through
 * callOperation and hands the one-row ResultTable to the subclass's createProcedureResult. Each
 * execute first closes the previous result set, and a maxRows set beforehand limits the next
 * SELECT.
 */
package LorvoVik;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The statement: reads SELECT * FROM report, SELECT field, ... FROM report, and EXEC procedure
 * Input = 'value', ...
 */
public abstract class ProviderStatement
  implements Statement
{
  /**
   * Matched against the whole text, case-insensitively: group 1 is "*" or a comma-separated list
   * of words, group 2 is the report, and only a trailing semicolon may follow; "select Name, Email
   * from Contacts;" gives "Name, Email" and "Contacts".
   */
  private static final Pattern SELECT = Pattern.compile("(?is)\\s*SELECT\\s+(\\*|\\w+(?:\\s*,\\s*\\w+)*)\\s+FROM\\s+(\\w+)\\s*;?\\s*");
  /**
   * Group 1 is the procedure name after EXEC or EXECUTE; the lazy group 2 keeps the rest but
   * leaves out the trailing spaces and semicolon, so "EXEC P A = 'x';" gives " A = 'x'".
   */
  private static final Pattern EXEC = Pattern.compile("(?is)\\s*EXEC(?:UTE)?\\s+(\\w+)(.*?)\\s*;?\\s*");
  /**
   * \G ties each match to the end of the previous one, so inputs must follow each other with
   * nothing between them; '' inside the quotes stands for one quote, and the comma between inputs
   * is optional.
   */
  private static final Pattern INPUT = Pattern.compile("\\G\\s*(\\w+)\\s*=\\s*'((?:[^']|'')*)'\\s*,?");
  protected final ProviderConnection connection;
  private final int resultSetType;
  private final int resultSetConcurrency;
  private final int resultSetHoldability;
  private ResultSet resultSet;
  private int fetchSize;
  /**
   * 0 or below means no limit, as getRecords reads it.
   */
  private int maxRows;
  private boolean closed;
  
  protected ProviderStatement(ProviderConnection connection, int kind, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
  {
    this.connection = connection;
    this.resultSetType = resultSetType;
    this.resultSetConcurrency = resultSetConcurrency;
    this.resultSetHoldability = resultSetHoldability;
  }
  
  /**
   * The result of a stored procedure, made by the driver's own statement class.
   */
  protected abstract ResultSet createProcedureResult(ResultTable meta)
    throws SQLException;
  
  public ResultSet executeQuery(String sql)
    throws SQLException
  {
    // An accepted SELECT or EXEC always leaves a result set, so the return is never null when no
    // exception is thrown.
    execute(sql);
    return resultSet;
  }
  
  public boolean execute(String sql)
    throws SQLException
  {
    if (closed) {
      throw new SQLException("The statement is closed");
    }
    // Closing and clearing the previous result first means a failed execute leaves no result set
    // behind.
    getMoreResults();
    Matcher select = SELECT.matcher(sql);
    Matcher exec = EXEC.matcher(sql);
    if (select.matches()) {
      resultSet = new ProviderResultSet(select(select.group(2), select.group(1)), connection);
    } else if (exec.matches()) {
      resultSet = createProcedureResult(procedure(exec.group(1), exec.group(2)));
    } else {
      throw new SQLException("The driver reads only SELECT * FROM <report>, SELECT <field>, ... FROM <report> and EXEC <procedure> <input> = '<value>', ...; not: " + sql);
    }
    // Always true: every accepted statement yields a result set, never an update count.
    return true;
  }
  
  private ResultTable select(String report, String fieldList)
    throws SQLException
  {
    List<JsonObject> records = connection.getRecords(report, maxRows);
    Set<String> fields = new LinkedHashSet<>();
    // The columns for "*" are the union of keys over all fetched records in first-seen order, so a
    // field missing from the early records comes after the others.
    records.forEach(record -> fields.addAll(record.keySet()));
    // A named list keeps its order and any repeats: "SELECT a, a FROM r" gives two columns named
    // a.
    List<String> columns = fieldList.equals("*") ? new ArrayList<>(fields) : List.of(fieldList.split("\\s*,\\s*"));
    for (String column : columns) {
      // Skipped when the report returned no records, so any names then give an empty result with
      // those columns; otherwise each name must appear, in exact case, in at least one record.
      if (!records.isEmpty() && !fields.contains(column)) {
        throw new SQLException("The report " + report + " has no field " + column + "; its fields are " + fields);
      }
    }
    ResultTable result = new ResultTable(columns);
    for (JsonObject record : records)
    {
      Object[] row = new Object[columns.size()];
      for (int i = 0; i < row.length; i++)
      {
        JsonElement value = record.get(columns.get(i));
        // Missing keys and JSON null become SQL NULL; primitives give their text (3 gives "3",
        // true gives "true"); arrays and objects give their JSON, for example {"a":1}.
        row[i] = value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
      }
      result.rows.add(row);
    }
    return result;
  }
  
  /**
   * Runs the catalog's script NAME.RSB: its inputs, with their defaults, go to the operation that
   * it names, and its outputs make the one row of the result.
   */
  private ResultTable procedure(String name, String inputList)
    throws SQLException
  {
    // Case-insensitive so that inputs match the script's declarations in any case; a repeated
    // input keeps its last value.
    Map<String,String> in = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    Matcher input = INPUT.matcher(inputList);
    int end = 0;
    while (input.find())
    {
      // Undoubles quotes: 'It''s' yields It's.
      in.put(input.group(1), input.group(2).replace("''", "'"));
      // end records how far the inputs have been read, so any text the pattern cannot read is
      // caught below.
      end = input.end();
    }
    // For " A = 'x', B = y" the first match ends after the comma and " B = y" is reported; an
    // empty list passes with end 0.
    if (end < inputList.length()) {
      throw new SQLException("Cannot read the inputs of " + name + ": expected <input> = '<value>', ... at: " + inputList.substring(end));
    }
    Document script;
    String operation;
    try
    {
      String text = ScriptCatalog.getDefault().getScript(name + ".RSB");
      // A null from getScript means no script of that name exists.
      if (text == null) {
        throw new SQLException("No stored procedure named " + name);
      }
      script = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
      // Takes the value attribute of the first element whose attr is operationName; when there is
      // no such element, XPath returns the empty string, which is checked below.
      operation = XPathFactory.newInstance().newXPath().evaluate("//*[@attr='operationName']/@value", script);
    }
    catch (SQLException e)
    {
      // Rethrown as it is, so the "No stored procedure" message is not wrapped again by the catch
      // below.
      throw e;
    }
    catch (Exception e)
    {
      throw new SQLException("Cannot read the script of " + name + ": " + e, e);
    }
    if (operation.isEmpty()) {
      throw new SQLException("The driver does not support the procedure " + name);
    }
    NodeList inputs = script.getElementsByTagName("input");
    for (int i = 0; i < inputs.getLength(); i++)
    {
      Element declared = (Element)inputs.item(i);
      String inputName = declared.getAttribute("name");
      // An input that was not given takes its declared default; if it has none and is marked
      // required="true", the procedure fails before any request. Inputs that were given are kept,
      // whether declared or not.
      if (!in.containsKey(inputName) && declared.hasAttribute("default")) {
        in.put(inputName, declared.getAttribute("default"));
      } else if (!in.containsKey(inputName) && "true".equals(declared.getAttribute("required"))) {
        throw new SQLException("The procedure " + name + " needs the input " + inputName);
      }
    }
    Map<String,String> out = connection.callOperation(operation, in);
    NodeList outputs = script.getElementsByTagName("output");
    List<String> columns = new ArrayList<>();
    for (int i = 0; i < outputs.getLength(); i++) {
      columns.add(((Element)outputs.item(i)).getAttribute("name"));
    }
    ResultTable result = new ResultTable(columns);
    // The script's output names, in document order, are the columns of the single row; an output
    // the operation did not set is null.
    result.rows.add(columns.stream().map(out::get).toArray());
    return result;
  }
  
  public ResultSet getResultSet()
  {
    return resultSet;
  }
  
  public int getUpdateCount()
  {
    // -1 because a result is always a result set, never an update count.
    return -1;
  }
  
  public boolean getMoreResults()
    throws SQLException
  {
    // At most one result per execute: this closes the current one and always reports that there
    // are no more.
    if (resultSet != null) {
      resultSet.close();
    }
    resultSet = null;
    return false;
  }
  
  public Connection getConnection()
  {
    return connection;
  }
  
  public int getResultSetType()
  {
    return resultSetType;
  }
  
  public int getResultSetConcurrency()
  {
    return resultSetConcurrency;
  }
  
  public int getResultSetHoldability()
  {
    return resultSetHoldability;
  }
  
  public int getFetchSize()
  {
    return fetchSize;
  }
  
  public void setFetchSize(int rows)
  {
    fetchSize = rows;
  }
  
  public int getMaxRows()
  {
    return maxRows;
  }
  
  public void setMaxRows(int max)
  {
    // Not checked here; any value of 0 or below turns the limit off in getRecords.
    maxRows = max;
  }
  
  public SQLWarning getWarnings()
  {
    return null;
  }
  
  public void clearWarnings() {}
  
  public void close()
    throws SQLException
  {
    // Closes the open result set before marking the statement closed; a second call finds nothing
    // left to close.
    getMoreResults();
    closed = true;
  }
  
  public boolean isClosed()
  {
    return closed;
  }
  
  public <T> T unwrap(Class<T> type)
    throws SQLException
  {
    return ProviderConnection.unwrap(this, type);
  }
  
  public boolean isWrapperFor(Class<?> type)
  {
    return type.isInstance(this);
  }
  
  /**
   * The remaining Statement methods throw SQLFeatureNotSupportedException.
   */
  public int executeUpdate(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getMaxFieldSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setMaxFieldSize(int max) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setEscapeProcessing(boolean enable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getQueryTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setQueryTimeout(int seconds) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void cancel() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setCursorName(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setFetchDirection(int direction) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void addBatch(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void clearBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int[] executeBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean getMoreResults(int current) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean execute(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setPoolable(boolean poolable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isPoolable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void closeOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isCloseOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
