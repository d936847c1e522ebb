/*
 * Serves the text of built-in scripts by catalog name and script file name, from tables built once
 * when the class loads. The static block fills a static map from upper-cased catalog name to a map
 * of upper-cased file name to script XML. open picks a catalog out of it and returns an instance
 * pointing at that shared inner map, or at an empty one for an unknown name. getScript, hasScript
 * and getScriptNames then read only that instance's map, upper-casing requested names so
 * lower-case requests match the upper-case keys. The tables are written only during class
 * initialization.
 */
package LorvoVik;

import java.util.Enumeration;
import java.util.Hashtable;

public class ScriptCatalog
{
  /**
   * Only the static block writes this map, so after class initialization it holds a single
   * catalog. Every ScriptCatalog opened for that name reads the same inner table object rather
   * than a copy.
   */
  private static Hashtable<String,Hashtable<String,String>> catalogs = new Hashtable<>();
  /**
   * Starts as an empty table, and an instance keeps it when open finds no catalog of the given
   * name; otherwise open overwrites it with the shared table.
   */
  private Hashtable<String,String> scripts = new Hashtable<>();
  
  // Built-in scripts of each catalog, keyed by upper-case catalog and script file names
  static
  {
    Hashtable<String,String> scripts = new Hashtable<>();
    // The table is registered before it is filled. That works because the map stores the
    // reference, so the puts below land in the registered table.
    catalogs.put("ZohoCreator".toUpperCase(), scripts);
    
    // Connection test: sets operationName to testconnection and pushes to the shared provider
    // operation-caller op that most scripts here hand their work to.
    scripts.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\"><rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\"></rsb:info><rsb:set attr=\"operationName\" value=\"testconnection\"/> <rsb:push op=\"zohocreatoradoProviderOperationCaller\" /></rsb:script>");
    // Generic data table: accepts any input through the * wildcard plus a required Table name, and
    // pushes to the provider caller without setting operationName.
    scripts.put("SYS_DATA.RSD", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\">    <rsb:info title=\"Sys_Data\" description=\"This is a system table that provides data from the specified ZohoCreator List. Normally you do not use this table directly. It is used when you access data from custom lists.\">        <input name=\"*\"                     desc=\"Input varies depending on the table.\" />        <input name=\"Table\" required=\"true\" desc=\"The name of the table.\"               />    </rsb:info>    <rsb:push op=\"zohocreatoradoProviderOperationCaller\"/></rsb:script>");
    // Index listing: declares nine result attributes, from IndexName to SortOrder, and takes a
    // TableName input. It pushes to coreListIndexes instead of the provider caller, again with no
    // operationName.
    scripts.put("SYS_INDEXES.RSD", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\">  <rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\">    <attr name=\"IndexName\"                    desc=\"The name of the index.\" />    <attr name=\"ColumnName\"                   desc=\"The name of the column.\" />    <attr name=\"CatalogName\"                  desc=\"The name of the catalog.\" />    <attr name=\"SchemaName\"                   desc=\"The name of the schema.\" />    <attr name=\"TableName\"                    desc=\"The name of the table.\" />    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\"/>    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\"  />    <attr name=\"Type\"                         desc=\"The type of the column.\" />    <attr name=\"SortOrder\"                    desc=\"The order used in the collation of the index.\" />        <input name=\"TableName\" desc=\"The name of the table to list indexes for.\" />  </rsb:info>  <rsb:push op=\"coreListIndexes\" /></rsb:script>");
    // Schema listing: sets operationName to listschemasop. Unlike its neighbours, it uses a call
    // element with a nested push rather than a push with an op attribute.
    scripts.put("SYS_SCHEMAS.RSD", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\">  <rsb:info title=\"sys_schemas\" description=\"This lists the available schemas.\">  </rsb:info>      <rsb:set attr=\"operationName\" value=\"listschemasop\"/>   <rsb:call op=\"zohocreatoradoProviderOperationCaller\" >     <rsb:push/>   </rsb:call></rsb:script>");
    // Column metadata: five attributes, two of them boolean, with TableName and SchemaName inputs;
    // operationName is listtablecolumns.
    scripts.put("SYS_TABLECOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\"><rsb:info title=\"sys_tablecolumns\" description=\"This is a system table that lists the metadata of the table columns.\"><attr name=\"ColumnName\"                                 desc=\"The name of the column.\"                  /><attr name=\"IsKey\"             xs:type=\"boolean\"        desc=\"Whether or not the column is a key.\"      /><attr name=\"SystemDataType\"                             desc=\"The data type of the column.\"             /><attr name=\"IsReadOnly\"        xs:type=\"boolean\"        desc=\"Whether or not the column is read-only.\"  /><attr name=\"Description\"                                desc=\"The description of the column.\"           /><input name=\"TableName\"                                 desc=\"The name of the table to describe.\"       />  <input name=\"SchemaName\"                                desc=\"The schema containing the given table.\" /></rsb:info><rsb:set attr=\"operationName\" value=\"listtablecolumns\" /><rsb:push op=\"zohocreatoradoProviderOperationCaller\" /></rsb:script>");
    // Table listing: written with an api prefix under a different namespace and an explicit XML
    // Schema namespace for xs, unlike the rsb scripts. It has six attributes, the last named
    // TableType# as it stands, and operationName listtables.
    scripts.put("SYS_TABLES.RSD", "<api:script xmlns:api=\"http://lang.example/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><api:info title=\"Sys_Tables\" desc=\"This is a system table that provides a list of tables.\">         <attr   name=\"Id\"            desc=\"The id of the column.\"        />         <attr   name=\"SchemaName\"    desc=\"The name of the Schema.\"      />         <attr   name=\"CatalogName\"   desc=\"The name of the Catalogue.\"   />         <attr   name=\"Type\"          desc=\"type of columns\"              />         <attr   name=\"TableName\"     desc=\"The name of the table.\"       />         <attr   name=\"TableType#\"    desc=\"The type of the table.\"       />     </api:info>     <api:set attr=\"operationName\" value=\"listtables\" />     <api:push op=\"zohocreatoradoProviderOperationCaller\" /></api:script>");
    // Schema generator: maps GetOp, PostOp, MergeOp and DeleteOp all to the provider caller, then
    // calls coreCreateSchema with its output bound to the item toout and pushes that item. Only
    // TableName is required; FileName, SimplifyNames and FileStream are optional, and Result and
    // FileData are the outputs. The four backslashes in the Java literal become two in the stored
    // text.
    scripts.put("CREATESCHEMA.RSB", "<api:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\">  <api:info title=\"CreateSchema\"                  description=\"Creates a schema definition of a table in ZohoCreator.\">    <input  name=\"TableName\"      required=\"true\" description=\"The name of the table.\"                                                                                                                        />    <input  name=\"FileName\"                       description=\"The full file path and name of the schema to generate, required if the location connection property is not set. Ex:'C:\\\\scripts\\\\Employee.rsd'\" />    <input  name=\"SimplifyNames\"                  description=\"Whether to output simple names for columns or not. Default is to simplify.\"                                                                    />    <input  name=\"FileStream\"                     description=\"OutputStream to write the created schema. Only returned if FileName is not set.\"  streamoutput=\"true\"                                          />      <output name=\"Result\"                         description=\"Whether or not the schema was successfully downloaded.\"                                                                                        />    <output name=\"FileData\"                       description=\"The generated schema encoded in base64. Only returned if FileName and FileStream is not set.\"                                                  />  </api:info>  <api:set attr=\"GetOp\"     value=\"zohocreatoradoProviderOperationCaller\"/>  <api:set attr=\"PostOp\"    value=\"zohocreatoradoProviderOperationCaller\"/>  <api:set attr=\"MergeOp\"   value=\"zohocreatoradoProviderOperationCaller\"/>  <api:set attr=\"DeleteOp\"  value=\"zohocreatoradoProviderOperationCaller\"/>  <api:call op=\"coreCreateSchema\" out=\"toout\">    <api:push item=\"toout\"/>  </api:call></api:script>");
    // File download: ReportLinkName, RecordID and FieldLinkName are required. Per its own
    // descriptions, the file goes to FilePath, else to FileStream, else comes back in FileData,
    // encoded as NONE or BASE64 with BASE64 the default. The \t escapes put literal tab characters
    // into the text.
    scripts.put("DOWNLOADFILE.RSB", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\">  <rsb:info title=\"DownloadFile\"        description=\"To Download a File.\">    <input  name=\"ReportLinkName\"      xs:type=\"string\"    required=\"true\"  description=\"Specify Report Link Name to upload the attachment.\"               />    <input  name=\"RecordID\"            xs:type=\"string\"    required=\"true\"  description=\"Specify Record  Id to upload the attachment.\"                     />\t<input  name=\"FieldLinkName\"       xs:type=\"string\"    required=\"true\"  description=\"Specify Field Link Name of the report to upload the attachment.\"  />\t<input  name=\"FilePath\"            xs:type=\"string\"    required=\"false\" description=\"Location where it needs to be downloaded\"                         />    <input  name=\"Encoding\"            xs:type=\"String\"                     description=\"The FileData input encoding type.\"       values=\"NONE,BASE64\"   default=\"BASE64\"   />    <input  name=\"FileStream\"                                               description=\"An instance of an output stream where file data is written to. Only used if FilePath is not provided.\"     streamoutput=\"true\" />    <output name=\"FileData\"            xs:type=\"string\"                     description=\"If the FilePath and FileStream are not provided, this contains the content of the file.\"                                           />    <output name=\"Status\"              xs:type=\"string\"                     description=\"The status of the operation\"                                      />  </rsb:info> <rsb:set attr=\"operationName\"           value=\"DownloadFile\" /> <rsb:push op=\"zohocreatoradoProviderOperationCaller\" />\t</rsb:script>");
    // Subform variant of the download: adds required SubFormLinkName and SubFormRecordID to the
    // same three required inputs, giving five. It keeps the same optional FilePath, Encoding and
    // FileStream and the same FileData and Status outputs.
    scripts.put("DOWNLOADFILEFROMSUBFORM.RSB", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\">  <rsb:info title=\"DownloadFileFromSubForm\"   description=\"To Download a File from a SubForm.\">    <input  name=\"ReportLinkName\"      xs:type=\"string\"    required=\"true\"     description=\"Specify Report Link Name to upload the attachment.\"                />\t<input  name=\"RecordID\"            xs:type=\"string\"    required=\"true\"     description=\"Specify Record  Id to upload the attachment.\"                      />\t<input  name=\"SubFormLinkName\"     xs:type=\"string\"    required=\"true\"     description=\"subform-LinkName.\"                                                 />\t<input  name=\"FieldLinkName\"       xs:type=\"string\"    required=\"true\"     description=\"Specify Field Link Nameto upload the attachment.\"                  />\t<input  name=\"SubFormRecordID\"     xs:type=\"string\"    required=\"true\"     description=\"Specify Subform Record ID of the report to upload the attachment.\" />    <input  name=\"FilePath\"            xs:type=\"string\"    required=\"false\"    description=\"Location where it needs to be downloaded\"                          />    <input  name=\"Encoding\"            xs:type=\"String\"                        description=\"The FileData input encoding type.\"       values=\"NONE,BASE64\"   default=\"BASE64\"   />    <input  name=\"FileStream\"                                                  description=\"An instance of an output stream where file data is written to. Only used if FilePath is not provided.\"      streamoutput=\"true\" />    <output name=\"FileData\"            xs:type=\"string\"                        description=\"If the FilePath and FileStream are not provided, this contains the content of the file.\"                                            />    <output name=\"Status\"              xs:type=\"string\"                        description=\"The status of the operation\"                                       />  </rsb:info> <rsb:set attr=\"operationName\"           value=\"DownloadFileFromSubForm\" />    <rsb:push op=\"zohocreatoradoProviderOperationCaller\" />\t</rsb:script>");
    // Token retrieval: AuthMode takes APP or WEB with APP as the default, and Scope defaults to a
    // space-separated list of eight permissions. CallbackUrl, Verifier, State and AccountsServer
    // are optional, and the outputs are the access token, the refresh token and ExpiresIn. Some
    // desc values use single quotes, which XML accepts as attribute delimiters.
    scripts.put("GETOAUTHACCESSTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\"><rsb:info title=\"GetOAuthAccessToken\" description=\"Gets an authentication token from ZohoCreator.\">  <input name=\"AuthMode\"         values=\"APP,WEB\" default=\"APP\"   desc=\"The type of authentication mode to use. Select App for getting authentication tokens via a windows forms app. Select Web for getting authentication tokens via a Web app.\"                                                                                                                                                                                                />  <input name=\"Scope\"                                             desc=\"A comma-separated list of permissions to request from the user. Please check the ZohoCreator API for a list of available permissions.\"     default=\"ZohoCreator.report.READ ZohoCreator.meta.application.READ ZohoCreator.meta.form.READ ZohoCreator.form.CREATE ZohoCreator.report.CREATE ZohoCreator.report.UPDATE ZohoCreator.report.DELETE ZohoCreator.dashboard.READ\"/>  <input name=\"CallbackUrl\"                                       desc=\"The URL the user will be redirected to after authorizing your application. This value must match the Redirect URL you have specified in the AzureDevOps app settings. Only needed when the Authmode parameter is Web.\"                                                                                                                                                    />  <input name=\"Verifier\"                                          desc=\"The verifier returned from ZohoCRM after the user has authorized your app to have access to their data. This value will be returned as a parameter to the callback URL.\"                                                                                                                                                                                                  />  <input name=\"State\"                                             desc=\"This field indicates any state that may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to Zoho authorization server and back. Uses include redirecting the user to the correct resource in your site, using nonces, and mitigating cross-site request forgery.\"       />  <input name=\"AccountsServer\"                                    desc=\"This field indicates the full Account Server URL.\"                                                                                                                                                                                                                                                                                                                        />  <output name=\"OAuthAccessToken\"  \t                              desc=\"The access token used for communication with ZohoCreator.\"                                                                                                                                                                                                                                                                                                                />  <output name=\"OAuthRefreshToken\"                                desc=\"The OAuth refresh token. This is the same as the access token in the case of ZohoCreator.\"                                                                                                                                                                                                                                                                                />  <output name=\"ExpiresIn\"         \t                              desc='The remaining lifetime on the access token. A -1 denotes that it will not expire.'                                                                                                                                                                                                                                                                                        /></rsb:info><rsb:set attr=\"operationName\"           value=\"GetOAuthAccessToken\" /><rsb:push op=\"zohocreatoradoProviderOperationCaller\" /></rsb:script>");
    // Authorization URL: takes CallbackUrl, State and the same default Scope as
    // GETOAUTHACCESSTOKEN.RSB, and returns a single URL output. Unlike that script, it uses
    // description rather than desc on its inputs.
    scripts.put("GETOAUTHAUTHORIZATIONURL.RSB", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\"><rsb:info title=\"GetOAuthAuthorizationURL\" description=\"Gets the authorization URL that must be opened separately by the user to grant access to your application. Only needed when developing Web apps. You will request the OAuthAccessToken from this URL.\"><input name=\"CallbackUrl\" \t\t  description=\"The URL the user will be redirected to after authorizing your application. This value must match the Redirect URL in the ZohoCreator app settings.\"                                                                                                                                                                                                                            /><input name=\"Scope\" \t\t      description=\"A comma-separated list of scopes to request from the user. Please check the ZohoCreator API documentation for a list of available permissions.\" default=\"ZohoCreator.report.READ ZohoCreator.meta.application.READ ZohoCreator.meta.form.READ ZohoCreator.form.CREATE ZohoCreator.report.CREATE ZohoCreator.report.UPDATE ZohoCreator.report.DELETE ZohoCreator.dashboard.READ\"/><input name=\"State\"               description=\"Indicates any state which may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to the ZohoCreator authorization server and back. Uses include redirecting the user to the correct resource in your site, nonces, and cross-site-request-forgery mitigations.\"                /><output name=\"URL\"                description=\"The authorization URL, entered into a Web browser to obtain the verifier token and authorize your app.\"                                                                                                                                                                                                                                                                        /></rsb:info><rsb:set attr=\"operationName\"           value=\"GetOAuthAuthorizationURL\" /><rsb:push op=\"zohocreatoradoProviderOperationCaller\" /></rsb:script>");
    // Token refresh: the only input, OAuthRefreshToken, is required, and the outputs match those
    // of the access-token script.
    scripts.put("REFRESHOAUTHACCESSTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\"><rsb:info title=\"RefreshOAuthAccessToken\" description=\"Refreshes the OAuth access token used for authentication with ZohoCreator.\"><input  name=\"OAuthRefreshToken\"    required=\"true\" desc=\"Set this to the token value that expired.\"                                                                                                /><output name=\"OAuthAccessToken\"                     desc='The authentication token returned from ZohoCreator. This can be used in subsequent calls to other operations for this particular service.'/><output name=\"OAuthRefreshToken\"                    desc='This is the same as the access token.'                                                                                                    /><output name=\"ExpiresIn\"                            desc='The remaining lifetime on the access token.'                                                                                              /></rsb:info><rsb:set attr=\"operationName\"           value=\"RefreshOAuthAccessToken\" /><rsb:push op=\"zohocreatoradoProviderOperationCaller\" /></rsb:script>");
    // File upload: needs the same three required identifiers as the download. Per its
    // descriptions, the data comes from FilePath or, failing that, from a Content stream marked
    // streaminput together with a FileName. It returns FileName, FilePath and Message. Several
    // inputs write name= with a space before the quote, which XML allows.
    scripts.put("UPLOADFILE.RSB", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\">  <rsb:info title=\"UploadFile\"    description=\"Uploads any file \">    <input  name= \"ReportLinkName\"      xs:type=\"string\"    required=\"true\"  description=\"Specify Report Link Nameto upload the attachment.\"                />\t<input  name= \"RecordID\"            xs:type=\"string\"    required=\"true\"  description=\"Specify Record  Id to upload the attachment.\"                     />\t<input  name= \"FieldLinkName\"       xs:type=\"string\"    required=\"true\"  description=\"Specify Field Link Name of the report to upload the attachment.\"  />\t<input  name= \"FilePath\"            xs:type=\"string\"    required=\"false\" description=\"Specify the location of the attachment to upload.\"                />\t<input  name= \"FileName\"            xs:type=\"string\"    required=\"false\" description=\"Specify the file name with the extension in case of Content is provided\"       />    <input  name= \"Content\"                                 required=\"false\" description=\"The content as InputStream to be uploaded when FilePath is not specified.\"      streaminput=\"true\"   />       <output name=\"FileName\"             xs:type=\"string\"                      description=\"The name of the file.\"                                           />\t<output name=\"FilePath\"             xs:type=\"string\"                      description=\"The file path.\"                                                  />    <output name=\"Message\"              xs:type=\"string\"                      description=\"The status message of the operation.\"                            />  </rsb:info>    <rsb:set attr=\"operationName\"           value=\"UploadFile\" />    <rsb:push op=\"zohocreatoradoProviderOperationCaller\" /></rsb:script>");
    // License activation: marked hidden through other:ishidden with an empty description. It
    // requires ProductKey and FileLocation and pushes to coreInstallLicense.
    scripts.put("SYS_ACTIVATELICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\">  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>  </rsb:info>  <rsb:push op=\"coreInstallLicense\"/></rsb:script>");
    // Metadata cache clearing, also hidden: CacheType lists All, Tables, Views, TableColumns,
    // Procedures and ProcedureParameters. Name is described as the table or procedure name, and
    // the work goes to coreClearMetadataCache.
    scripts.put("SYS_CLEARMETADATACACHE.RSB", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\">  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />    <input name=\"Name\" desc=\"The table or procedure name.\"/>  </rsb:info>  <rsb:push op=\"coreClearMetadataCache\"/></rsb:script>");
    // Trial license install: hidden like the activation script and pushed to the same
    // coreInstallLicense op. It differs from that script only in its inputs, Name, Email and
    // FileLocation, all required.
    scripts.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\">  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>  </rsb:info>  <rsb:push op=\"coreInstallLicense\"/></rsb:script>");
    // Extension columns: marked internal rather than hidden, with one string attribute,
    // NextPageToken, of column size 255 tagged other:extension api_call. It contains no push or
    // call element.
    scripts.put("SYS_EXTENSIONCOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.engine.example/ns/engine/2\">  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />  </rsb:info></rsb:script>");
  }
  
  /**
   * Private, so instances come only from open or getDefault.
   */
  private ScriptCatalog() {}
  
  /**
   * Checks only the static registry, upper-casing the name first; a null name throws
   * NullPointerException from toUpperCase.
   */
  public static boolean hasCatalog(String name)
  {
    return catalogs.containsKey(name.toUpperCase());
  }
  
  /**
   * Never returns null. An unknown name still yields a catalog with an empty script table, so
   * hasScript is false and getScriptNames returns an empty array; only hasCatalog tells the two
   * cases apart. A null name throws NullPointerException.
   */
  public static ScriptCatalog open(String catalogName)
    throws ScriptLoadException
  {
    String keyName = catalogName.toUpperCase();
    ScriptCatalog catalog = new ScriptCatalog();
    if (catalogs.containsKey(keyName)) {
      // Assigns the shared table itself, so every instance for this catalog sees the same entries.
      catalog.scripts = catalogs.get(keyName);
    }
    return catalog;
  }
  
  /**
   * Opens the catalog under the name the static block registers, so it always finds that catalog.
   */
  public static ScriptCatalog getDefault()
    throws ScriptLoadException
  {
    return open("ZohoCreator");
  }
  
  /**
   * Upper-cases the name before the lookup, so "sys_tables.rsd" finds the SYS_TABLES.RSD entry.
   * The extension is part of the key, so "sys_tables" alone finds nothing.
   */
  public String getScript(String scriptName)
  {
    String script = null;
    // Null and empty names return null without a lookup, and a missing key also leaves script
    // null.
    if (scriptName != null && scriptName.length() > 0)
    {
      String scriptKeyName = scriptName.toUpperCase();
      if (scripts.containsKey(scriptKeyName)) {
        script = scripts.get(scriptKeyName);
      }
      return script;
    }
    return script;
  }
  
  public boolean hasScript(String scriptName)
  {
    // Any stored script is non-null, so this agrees with getScript for every name; null and empty
    // names give false.
    return getScript(scriptName) != null;
  }
  
  /**
   * Returns the stored upper-case keys, extension included, in Hashtable enumeration order, which
   * follows no sort. An empty catalog gives an empty array.
   */
  public String[] getScriptNames()
  {
    Enumeration<String> keys = scripts.keys();
    // The array is sized before the enumeration runs. Nothing writes the tables after class
    // initialization, so the count and the enumeration agree.
    String[] names = new String[scripts.size()];
    int i = 0;
    while (keys.hasMoreElements()) {
      names[i++] = keys.nextElement();
    }
    return names;
  }
}
