/*
 * Checks that ScriptCatalog finds catalogs and scripts whatever their letter case, and that open
 * and getDefault give the very same script object. Null, empty and unknown script names must give
 * null, and an unknown catalog must open as an empty one.
 */
package LorvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ScriptCatalogTest
{
  @Test
  void findsScriptsByNameInAnyCase()
    throws ScriptLoadException
  {
    ScriptCatalog catalog = ScriptCatalog.open("zohocreator");
    assertTrue(ScriptCatalog.hasCatalog("ZOHOCREATOR"));
    assertSame(catalog.getScript("SYS_TABLES.RSD"), ScriptCatalog.getDefault().getScript("sys_tables.rsd"));
    assertTrue(catalog.getScript("downloadFile.rsb").contains("title=\"DownloadFile\""));
    assertNull(catalog.getScript("NOSUCH.RSB"));
    assertNull(catalog.getScript(null));
    assertNull(catalog.getScript(""));
    assertFalse(catalog.hasScript(""));
  }
  
  @Test
  void listsItsNamesAndAnUnknownCatalogIsEmpty()
    throws ScriptLoadException
  {
    String[] names = ScriptCatalog.getDefault().getScriptNames();
    // The default catalog must hold exactly 17 scripts, so adding or removing a script changes
    // this expected count.
    assertEquals(17, names.length);
    assertTrue(Arrays.asList(names).containsAll(Arrays.asList("SYS_CONNECT.RSD", "UPLOADFILE.RSB", "SYS_EXTENSIONCOLUMNS.RSD")));
    assertFalse(ScriptCatalog.hasCatalog("Other"));
    assertEquals(0, ScriptCatalog.open("Other").getScriptNames().length);
    assertNull(ScriptCatalog.open("Other").getScript("SYS_CONNECT.RSD"));
  }
}
