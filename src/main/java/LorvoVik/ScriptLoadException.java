package LorvoVik;

/**
 * Checked failure to load a script catalog. Declared by ScriptCatalog.open and getDefault; nothing
 * throws it yet.
 */
public class ScriptLoadException
  extends Exception
{}
