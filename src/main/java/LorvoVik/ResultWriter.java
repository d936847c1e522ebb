/*
 * Declares output callbacks for writing results: plain and indexed text, named string, int and
 * flag-array fields, numeric rows, multi-string records, a seven-detail row, a byte blob with
 * flags, and a beginBlock/endBlock pair that each take an int. No implementation is shown here, so
 * implementers decide the formatting and what the int arguments mean.
 */
package LorvoVik;

public interface ResultWriter
{
  public abstract void writeText(String text);
  
  public abstract void writeField(String name, String value);
  
  public abstract void writeFlagField(String name, boolean[] flags);
  
  public abstract void writeIndexedText(int index, String text);
  
  public abstract void writeNumericRow(int index, long value, int count, String text);
  
  public abstract void writeRecord(String first, String second, String third);
  
  public abstract void writeLongRecord(String first, String second, String third, String fourth, String fifth, long value);
  
  public abstract void writeRowDetail(String name, long value, String detail1, String detail2, String detail3, String detail4, String detail5, String detail6, String detail7);
  
  public abstract void writeBlob(byte[] data, String first, String second, String third, boolean[] flags);
  
  public abstract void writeEntry(String first, String second, String third);
  
  public abstract void writeIntField(String name, int value, String text);
  
  public abstract void beginBlock(int value);
  
  public abstract void endBlock(int value);
}
