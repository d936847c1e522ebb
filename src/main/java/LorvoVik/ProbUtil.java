/*
 * Sets every entry of a probability table to PROB_INIT, the value coder tables reset to.
 */
package LorvoVik;

import java.util.Arrays;

final class ProbUtil
{
  /**
   * LZMA's starting probability: half of the 11-bit total 2048.
   */
  static final short PROB_INIT = 1024;
  
  static void initProbs(short[] probs)
  {
    Arrays.fill(probs, PROB_INIT);
  }
}
