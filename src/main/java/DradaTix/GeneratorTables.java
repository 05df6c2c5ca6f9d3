/*
 * Lazily builds shared precomputed data for fixed-base point multiplication: the generator in
 * three coordinate forms, 448 successive doublings of it, a comb table and the scalarOffset words
 * computed with it. Each init method uses double-checked locking on its own lock, testing a
 * volatile field before and after locking so the build runs once even when threads race.
 * createTables and createPoints call initStatics themselves, createTables creates the modulus if
 * still null, and callers then read the public static fields directly.
 */
package DradaTix;

class GeneratorTables {
   public static volatile PrecompPoint[]
      combTable = null;
   public static volatile ProjectivePoint[]
      pointDoublings;
   public static int[]
      scalarOffset;
   public static int
      combBlocks,
      combTeeth,
      combSpacing;
   public static ModulusInfo
      modulus = null;
   private static AffinePoint generatorAffine = new AffinePoint();
   private static ProjectivePoint generatorPoint = new ProjectivePoint();
   private static ExtendedPoint generatorExtended = new ExtendedPoint();
   private static final int[] modulusWords =  { 1420278541, -595116691, 1916432554, -560775795, 1361693039, 1001465014, -2093622250 };
   private static volatile Boolean initialized = false;
   private static Object initLock = new Object();
   private static Object tableLock = new Object();
   private static Object pointLock = new Object();
   /**
    * The projective generator is derived from the affine one and the extended from the projective,
    * so these three calls must keep their order.
    */
   public static void initStatics() throws CryptoException {
     if(initialized == false) {
         synchronized(initLock) {
             if(initialized == false) {
                 CurveMath.setBasePoint(generatorAffine);
                 CurveMath.affineToProjective(generatorPoint, generatorAffine);
                 CurveMath.projectiveToExtended(generatorExtended, generatorPoint);
                 initialized = true;
               } // if
           } // synchronized
       } // if
   } // method initStatics

   public static void initTables() throws CryptoException {
     if(combTable == null || combTable.length == 0) {
         synchronized(tableLock) {
            if(combTable == null || combTable.length == 0) {
               // The comb sizes are written before the volatile write of combTable, so a thread
               // that reads the table also sees the sizes it was built with.
               GeneratorTables.combBlocks = 8;
               GeneratorTables.combTeeth = 4;
               GeneratorTables.combSpacing = 14;
               GeneratorTables.combTable = createTables(GeneratorTables.combBlocks, GeneratorTables.combTeeth, GeneratorTables.combSpacing);
            } // if
         } // synchronized
      } // if
  } // method initTables

  public static void initPoints() throws CryptoException {
    if(pointDoublings == null || pointDoublings.length == 0) {
      synchronized(pointLock) {
        if(pointDoublings == null || pointDoublings.length == 0) {
          pointDoublings = createPoints();
         } // if
       } // synchronized
     } // if
  } // method initPoints

  // Builds the generator followed by its successive doublings.
  public static ProjectivePoint[] createPoints() throws CryptoException {
    initStatics();
    if(pointDoublings != null && pointDoublings.length != 0) {
      return pointDoublings;
     } // if
     ProjectivePoint p = new ProjectivePoint();
     CurveMath.copyProjective(p, generatorPoint);
     ProjectivePoint[] points = new ProjectivePoint[448];
      for(int i = 0; i < points.length; i++) {
        points[i] = new ProjectivePoint();
       } // for
      CurveMath.copyProjective(points[0], p);
      for(int i = 1; i <= points.length - 1; i++) {
        CurveMath.doubleProjective(p);
        CurveMath.copyProjective(points[i], p);
       } // for
       return points;
  } // method createPoints

   // Builds the comb table for fixed-base multiplication (i blocks, j teeth, k spacing).
   private static PrecompPoint[] createTables(int i, int j, int k) throws CryptoException {
         ExtendedPoint d;
         ExtendedPoint w;
         CachedPoint o;
         int[] x = new int[16];
         int[] intShiftSeed;
         int words;
         int b;
         int other;
       // Returns null instead of throwing when a size is below 1 or i·j·k is under 446 bits; the
       // defaults give 8 · 4 · 14 = 448.
       if (i < 1 || j < 1 || k < 1 || i * j * k < 446) return null;
         initStatics();
         d = new ExtendedPoint();
         w = new ExtendedPoint();
         o = new CachedPoint();
         if(modulus == null) GeneratorTables.initGenerator();

         CurveMath.copyExtended(d, generatorExtended);
         CachedPoint[] v = new CachedPoint[j - 1];
         for(int idx = 0; idx < v.length; idx++) v[idx] = new CachedPoint();
         // i << j - 1 parses as i << (j - 1): 2^(j-1) entries per block, so 8 << 3 = 64 for the
         // defaults.
         int[][] zu = new int[i << j - 1][];
         int[][] zs = new int[i << j - 1][];
         PrecompPoint[] out = new PrecompPoint[i << j - 1];
         for(int idx = 0; idx < out.length; idx++) out[idx] = new PrecompPoint();
         for(int z = 0; z < zu.length; z++) {
            zu[z] = new int[16];
            zs[z] = new int[16];
         } // for
         int[] c = new int[28];
         // The defaults need 448 / 32 + 1 = 15 words; 446 bits, the smallest accepted, still give
         // 14, so the check below cannot fire once the size test passed.
         words = i * j * k / 32 + 1;
         if(words < 14) throw new CryptoException("Should not happen.");
         intShiftSeed = new int[words];
         for(int shift = 0; shift < words; shift++) {
            intShiftSeed[shift] = -1;
         } // for
         // Adds 1 << (i·j·k mod 32) to the all-ones top word in long arithmetic; for 448 that is 1
         // << 0 = 1, and 0xFFFFFFFF + 1 truncates to 0 in the int cast.
         intShiftSeed[words - 1] = (int) ((intShiftSeed[words - 1] & 4294967295L) + (1 << (i * j * k) % 32 & 4294967295L));
      CurveMath.reduce(intShiftSeed, words, 0, modulus);
      // The low bit of the reduced value picks its place in c: offset 0 when even, 14 when odd;
      // mulAdd then writes from the other offset.
      b = 14 * (intShiftSeed[0] & 1);
      other = 14 * (~intShiftSeed[0] & 1);
      for(int t = 0; t <= 13; t++) {
    c[b + t] = intShiftSeed[t];
     } // for
   CurveMath.mulAdd(c, other, intShiftSeed, 14, modulus.words, modulus.length, -1);
      if (modulus.topBits > 0) {
    int top = other + modulus.wordCount - 1;
    c[top] = (int) ((c[top] & 4294967295L) + (1 << modulus.topBits & 4294967295L));
      } // if
      scalarOffset = c;
      // Per block, w accumulates the teeth starting from d, and each tooth step doubles d k times
      // in all: once below and k - 1 times in the inner loop.
      for(int u = 0; u <= i - 1; u++) {
    for(int q = 0; q <= j - 1; q++) {
      if(q > 0) {
          CurveMath.toCached(o, d);
          CurveMath.add(w, o);
      } else {
          CurveMath.copyExtended(w, d);
      } // if
      if(q == j - 1 && u == i - 1) break;
      CurveMath.doubleExtended(d);
      if(q < j - 1) {
          CurveMath.toCached(v[q], d);
         } // if
         for(int r = 0; r <= k - 2; r++) {
               CurveMath.doubleExtended(d);
          } // for
     } // for
   // walk the block's entries in Gray-code order
   for(int Ux = 0; Ux < 1 << j - 1; Ux++) {
           // aux is the Gray code of Ux; XOR with the block's top index keeps l inside block u,
           // e.g. u = 0, j = 4 gives l = 7 ^ aux, slots 0 to 7.
           int aux = Ux ^ Ux >>> 1;
           int l = ((u + 1) << j - 1) - 1 ^ aux;
           CurveMath.toCached(o, w);
           CurveMath.setPrecomp(out[l], o.coords);
           CurveMath.copy(zu[l], o.z);
           if(Ux >= (1 << j - 1) - 1) break;
           int vmod2p = Ux + 1;
           // Consecutive Gray codes differ in one bit; ffs isolates it and the loop finds its
           // index. Example: Ux = 1 gives aux = 1 and next code 3, so ffs = 2, wffs = 1, and as
           // bit 1 of aux is clear, v[1] is subtracted.
           int ffs = (vmod2p ^ vmod2p >>> 1) ^ aux;
           int wffs = 0;
           while(ffs > 1) {
               ffs >>>= 1;
               wffs++;
          } // while
           if((aux & 1 << wffs) > 0) {
               CurveMath.add(w, v[wffs]);
          } else {
               CurveMath.subtract(w, v[wffs]);
          } // if
         } // for
      } // for
     // zs is filled from all collected z values in one call; each entry's three coordinates are
     // then multiplied by its zs value and normalized, with x as scratch.
     CurveMath.batchInvert(zs, zu, i << j - 1);
     for(int pis = 0; pis <= (i << j - 1) - 1; pis++) {
   CurveMath.multiply(x, out[pis].x, zs[pis]);
   CurveMath.normalize(x);
   CurveMath.copy(out[pis].x, x);

   CurveMath.multiply(x, out[pis].y, zs[pis]);
   CurveMath.normalize(x);
   CurveMath.copy(out[pis].y, x);

   CurveMath.multiply(x, out[pis].z, zs[pis]);
   CurveMath.normalize(x);
   CurveMath.copy(out[pis].z, x);
      } // for
  if(CurveMath.isZero(zs[0]) != 0) throw new CryptoException("Should not happen.");
   return out;
  } // method createTables


  /**
   * Not synchronized; within this class only createTables calls it, while holding tableLock.
   */
  public static void initGenerator() {
      if(modulus == null) {
     modulus = new ModulusInfo(
   14, 30, GeneratorTables.modulusWords.length,
             GeneratorTables.modulusWords);
   } // if
 } // method
} // class GeneratorTables
