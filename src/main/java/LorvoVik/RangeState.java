/*
 * Holds the range and code values; the constructor calls reset, so new instances start ready.
 */
package LorvoVik;

/**
 * The range coder's state: reset puts it back to its start.
 */
final class RangeState
{
  int range;
  int code;
  
  RangeState()
  {
    reset();
  }
  
  void reset()
  {
    range = 0xFFFFFFFF;
    code = 0;
  }
}
