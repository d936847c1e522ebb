/*
 * Checks that LzmaCodecBase's reset, and its length coder's reset, put every table back to 1024
 * and the reps and range state back to their start values. It also pins the results of
 * lenToPosState and subCoderIndex for a few inputs.
 */
package LorvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class LzmaCodecBaseTest
{
  private final LzmaCodecBase base = new LzmaCodecBase(2) {};
  
  private static void assertAllStart(short[]... tables)
  {
    Stream.of(tables).forEach(table -> {
      for (short prob : table) {
        // 1024 is ProbUtil.PROB_INIT.
        assertEquals(1024, prob);
      }
    });
  }
  
  @Test
  void resetPutsEveryProbabilityAndRepBackToItsStart()
  {
    // Each value written here differs from its start value, so the assertions fail unless reset
    // rewrites it.
    base.reps[2] = 7;
    base.isRepG1[3] = 1;
    base.posDecoders[9][31] = 5;
    base.rangeState.range = 1;
    base.rangeState.code = 9;
    base.reset();
    assertArrayEquals(new int[4], base.reps);
    assertEquals(0xFFFFFFFF, base.rangeState.range);
    assertEquals(0, base.rangeState.code);
    assertAllStart(base.isRep, base.isRepG0, base.isRepG1, base.isRepG2, base.alignDecoder);
    assertAllStart(base.isMatch);
    assertAllStart(base.isRep0Long);
    assertAllStart(base.posSlot);
    assertAllStart(base.posDecoders);
  }
  
  @Test
  void lenCoderResetPutsEveryTableBackToItsStart()
  {
    LzmaCodecBase.LenCoder lenCoder = base.new LenCoder() {};
    lenCoder.mid[15][7] = 3;
    lenCoder.high[255] = 3;
    lenCoder.reset();
    assertAllStart(lenCoder.choice, lenCoder.high);
    assertAllStart(lenCoder.low);
    assertAllStart(lenCoder.mid);
  }
  
  @Test
  void lengthsMapToFourPosStates()
  {
    // Lengths 2 to 5 give 0 to 3, and every longer length stays at 3.
    assertArrayEquals(new int[] { 0, 1, 2, 3, 3, 3 }, new int[] { LzmaCodecBase.lenToPosState(2), LzmaCodecBase.lenToPosState(3), LzmaCodecBase.lenToPosState(4), LzmaCodecBase.lenToPosState(5), LzmaCodecBase.lenToPosState(6), LzmaCodecBase.lenToPosState(273) });
  }
  
  @Test
  void subCoderIndexJoinsHighBitsOfThePreviousByteWithThePosition()
  {
    LzmaCodecBase.LiteralCoder coder = base.new LiteralCoder(3, 2) {};
    assertEquals(21, coder.subCoderIndex(0xA5, 6));
  }
}
