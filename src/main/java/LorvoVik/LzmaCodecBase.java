/*
 * Holds model state shared by its subclasses: four repeat distances, a RangeState, and short
 * arrays of adaptive probabilities grouped by role, plus inner base classes for literal and length
 * coding. The constructor only sizes the tables and leaves them at Java's default zero. reset is
 * what fills them through ProbUtil.initProbs and clears the reps. Each inner LiteralProbs or
 * LenCoder resets its own arrays separately.
 */
package LorvoVik;

abstract class LzmaCodecBase
{
  final int dictMask;
  
  /**
   * Picks one of posSlot's four rows from a length. Lengths 2 to 5 give 0 to 3, and anything 6 or
   * longer gives 3, so len 4 gives 2 and len 9 gives 3. A length below 2 would give a negative
   * index, so callers must pass at least 2.
   */
  static final int lenToPosState(int len)
  {
    if (len < 6) {
      return len - 2;
    }
    return 3;
  }
  
  final int[] reps = new int[4];
  final RangeState rangeState;
  final short[][] isMatch;
  final short[] isRep;
  final short[] isRepG0;
  final short[] isRepG1;
  final short[] isRepG2;
  final short[][] isRep0Long;
  final short[][] posSlot;
  final short[][] posDecoders;
  final short[] alignDecoder;
  
  LzmaCodecBase(int dictBits)
  {
    rangeState = new RangeState();
    isMatch = new short[12][16];
    isRep = new short[12];
    isRepG0 = new short[12];
    isRepG1 = new short[12];
    isRepG2 = new short[12];
    isRep0Long = new short[12][16];
    posSlot = new short[4][1 << 6];
    posDecoders = new short[][] { new short[2], new short[2], new short[4], new short[4], new short[8], new short[8], new short[16], new short[16], new short[32], new short[32] };
    alignDecoder = new short[1 << 4];
    // For dictBits 16 this is 0xFFFF, which keeps the low 16 bits of a position.
    dictMask = (1 << dictBits) - 1;
  }
  
  void reset()
  {
    reps[0] = reps[1] = reps[2] = reps[3] = 0;
    rangeState.reset();
    for (int i = 0; i < isMatch.length; i++) {
      ProbUtil.initProbs(isMatch[i]);
    }
    ProbUtil.initProbs(isRep);
    ProbUtil.initProbs(isRepG0);
    ProbUtil.initProbs(isRepG1);
    ProbUtil.initProbs(isRepG2);
    for (int i = 0; i < isRep0Long.length; i++) {
      ProbUtil.initProbs(isRep0Long[i]);
    }
    for (int i = 0; i < posSlot.length; i++) {
      ProbUtil.initProbs(posSlot[i]);
    }
    for (int i = 0; i < posDecoders.length; i++) {
      ProbUtil.initProbs(posDecoders[i]);
    }
    ProbUtil.initProbs(alignDecoder);
  }
  
  abstract class LiteralCoder
  {
    private final int positionMask;
    private final int literalContextBits;
    
    LiteralCoder(int literalContextBits, int positionBits)
    {
      this.literalContextBits = literalContextBits;
      positionMask = (1 << positionBits) - 1;
    }
    
    // Combines the high bits of the previous byte with the low bits of the position
    final int subCoderIndex(int prevByte, int pos)
    {
      // The subtraction binds before the shift, so prevByte is shifted right by 8 -
      // literalContextBits and only its top literalContextBits bits remain. With prevByte 0xC5,
      // three context bits and two position bits, pos 5 gives (197 >> 5) + ((5 & 3) << 3) = 6 + 8
      // = 14.
      return (prevByte >> 8 - literalContextBits) + ((pos & positionMask) << literalContextBits);
    }
    
    abstract class LiteralProbs
    {
      final short[] probs = new short[768];
      
      void reset()
      {
        ProbUtil.initProbs(probs);
      }
      
      LiteralProbs() {}
    }
  }
  
  abstract class LenCoder
  {
    final short[] choice = new short[2];
    final short[][] low = new short[16][8];
    final short[][] mid = new short[16][8];
    final short[] high = new short[256];
    
    LenCoder() {}
    
    void reset()
    {
      ProbUtil.initProbs(choice);
      for (int i = 0; i < low.length; i++) {
        ProbUtil.initProbs(low[i]);
      }
      for (int i = 0; i < low.length; i++) {
        ProbUtil.initProbs(mid[i]);
      }
      ProbUtil.initProbs(high);
    }
  }
}
