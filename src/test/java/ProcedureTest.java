/*
 * Runs the driver's file procedures through EXEC on one shared statement against QueryTest's
 * server, and checks the message of each failure. Expected contents are read from text files under
 * stubs/, a relative path, so the tests must run from the project folder. The server is started
 * once for the class, so any record change made by one test stays for the tests after it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcedureTest {

  static Statement statement;

  @BeforeAll
  static void startStandIn() throws Exception {
    QueryTest.startStandIn();
    statement = DriverManager.getConnection(QueryTest.url).createStatement();
  }

  @AfterAll
  static void stopStandIn() {
    QueryTest.stopStandIn();
  }

  /**
   * Executes and moves to the first row, failing the test if there is none.
   */
  static ResultSet exec(String sql) throws SQLException {
    ResultSet results = statement.executeQuery(sql);
    assertTrue(results.next());
    return results;
  }

  @Test
  void downloadFileWritesTheFileToFilePath(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("resume.txt");
    ResultSet results = exec("EXEC DownloadFile ReportLinkName = 'Employees', RecordID = '1001', FieldLinkName = 'Resume', FilePath = '" + file + "'");
    assertEquals("Success", results.getString("Status"));
    assertNull(results.getString("FileData"));
    // Expects the server's file for this record to be stubs/ada-resume.txt.
    assertEquals(Files.readString(Path.of("stubs/ada-resume.txt")), Files.readString(file));
  }

  @Test
  void downloadFileGivesFileDataInBase64OrAsText() throws Exception {
    String resume = Files.readString(Path.of("stubs/ada-resume.txt"));
    // Lower-case keywords and names and a trailing semicolon must be accepted; without Encoding
    // the data must come back in Base64.
    ResultSet base64 = exec("execute downloadfile reportlinkname='Employees', recordid='1001', fieldlinkname='Resume';");
    assertEquals(resume, new String(Base64.getDecoder().decode(base64.getString("FileData"))));
    assertEquals(resume, exec("EXEC DownloadFile ReportLinkName='Employees', RecordID='1001', FieldLinkName='Resume', Encoding='NONE'").getString("FileData"));
  }

  @Test
  void downloadFileFromSubFormGivesTheSubformRecordsFile() throws Exception {
    // The server reads the Skills.Certificate path segment as subform and field and looks up 5001
    // inside record 1001's Skills array.
    ResultSet results = exec("EXEC DownloadFileFromSubForm ReportLinkName='Employees', RecordID='1001', SubFormLinkName='Skills', FieldLinkName='Certificate', SubFormRecordID='5001', Encoding='NONE'");
    assertEquals(Files.readString(Path.of("stubs/ada-certificate.txt")), results.getString("FileData"));
  }

  @Test
  void uploadFileSendsAFileThatDownloadsBack(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("new.txt"), "new resume");
    // The doubled quote in the SQL literal stands for one, so the file name must arrive with a
    // single apostrophe.
    ResultSet results = exec("EXEC UploadFile ReportLinkName='Employees', RecordID='1002', FieldLinkName='Resume', FilePath='" + file + "', FileName='Alan''s resume.txt'");
    assertEquals("Alan's resume.txt|" + file, results.getString("FileName") + "|" + results.getString("FilePath"));
    assertTrue(results.getString("Message").contains("uploaded"));
    // Record 1002 stays changed for this class: the server keeps the uploaded bytes in memory for
    // the matching download path and sets the Resume field to the new name, which the later select
    // reads.
    assertEquals("new resume", exec("EXEC DownloadFile ReportLinkName='Employees', RecordID='1002', FieldLinkName='Resume', Encoding='NONE'").getString("FileData"));
    assertTrue(QueryTest.rows(statement.executeQuery("SELECT Resume FROM Employees")).endsWith("\nAlan's resume.txt"));
  }

  @Test
  void proceduresTheDriverCannotRunSayWhy() {
    // Each message must name its cause: a missing required input, an unknown procedure, one the
    // driver does not support, the local path it could not read, and the server's code 2945 for a
    // field the record lacks.
    assertTrue(assertThrows(SQLException.class, () -> exec("EXEC DownloadFile ReportLinkName='Employees', FieldLinkName='Resume'")).getMessage().contains("needs the input RecordID"));
    assertTrue(assertThrows(SQLException.class, () -> exec("EXEC DropReport Name='Employees'")).getMessage().contains("No stored procedure named DropReport"));
    assertTrue(assertThrows(SQLException.class, () -> exec("EXEC CreateSchema TableName='Employees'")).getMessage().contains("does not support the procedure CreateSchema"));
    assertTrue(assertThrows(SQLException.class, () -> exec("EXEC UploadFile ReportLinkName='Employees', RecordID='1002', FieldLinkName='Resume', FilePath='no/such.txt'")).getMessage().contains("no/such.txt"));
    assertTrue(assertThrows(SQLException.class, () -> exec("EXEC DownloadFile ReportLinkName='Employees', RecordID='1001', FieldLinkName='Phone'")).getMessage().contains("code 2945"));
  }
}
