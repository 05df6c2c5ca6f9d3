/*
 * Field elements are converted from limbs to BigInteger by get, computed exactly, and written back
 * by set, which reduces mod P. Point routines build on this: projective doubling, extended
 * doubling, and extended addition with a cached point (subtraction negates it). batchInvert gives
 * many inverses for the cost of one exponentiation. The word-array helpers handle scalars,
 * reducing them against a ModulusInfo and doing multiply-adds.
 */
package DradaTix;

import java.math.BigInteger;

/**
 * Ed448 (RFC 8032) arithmetic. A field element mod p = 2^448 - 2^224 - 1 is int[16] of 28-bit limbs, little
 * endian, kept reduced; scalars are little-endian 32-bit words. Points are added with the complete extended
 * formulas of Hisil et al. for a = 1, doubled as RFC 8032 5.2.4 does.
 */
final class CurveMath {
  static final BigInteger P = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224)).subtract(BigInteger.ONE);
  /**
   * The curve constant d; it appears only in add's cc term.
   */
  private static final BigInteger D = BigInteger.valueOf(-39081);
  private static final BigInteger GX = new BigInteger("224580040295924300187604334099896036246789641632564134246125461686950415467406032909029192869357953282578032075146446173674602635247710");
  private static final BigInteger GY = new BigInteger("298819210078481492676017930443930673437544040154080242095928241372331506189835876003536878655418784733982303233503462500531545062832660");

  private CurveMath() {
  }

  /**
   * Horner evaluation from the top limb down. For example, a[0]=5 and a[1]=1 give 2^28+5.
   */
  static BigInteger get(int[] a) {
    BigInteger v = BigInteger.ZERO;
    for (int i = 15; i >= 0; i--)
      v = v.shiftLeft(28).add(BigInteger.valueOf(a[i]));
    return v;
  }

  static void set(int[] a, BigInteger v) {
    // BigInteger.mod is never negative, so the differences in the formulas, such as b.subtract(e),
    // are stored as values in [0, P).
    v = v.mod(P);
    for (int i = 0; i < 16; i++, v = v.shiftRight(28))
      a[i] = v.intValue() & 0xfffffff;
  }

  static void copy(int[] dst, int[] src) {
    System.arraycopy(src, 0, dst, 0, 16);
  }

  static void multiply(int[] r, int[] a, int[] b) {
    set(r, get(a).multiply(get(b)));
  }

  static void normalize(int[] a) {
    set(a, get(a));
  }

  /** 1 when a is 0 mod p, else 0. */
  static int isZero(int[] a) {
    // Reduces again, so a limb array holding a value of P or more still counts as zero when it is
    // a multiple of P.
    return get(a).mod(P).signum() == 0 ? 1 : 0;
  }

  /** out[i] = 1/in[i] with one inversion (Montgomery's trick); a zero input makes every output 0. */
  static void batchInvert(int[][] out, int[][] in, int n) {
    // before[i] is the product of in[0..i-1].
    BigInteger[] before = new BigInteger[n];
    BigInteger t = BigInteger.ONE;
    for (int i = 0; i < n; i++) {
      before[i] = t;
      t = t.multiply(get(in[i])).mod(P);
    }
    // Fermat inversion, t^(P-2) mod P, inverts the product of all inputs. Tracing inputs x and y:
    // t=1/(xy), out[1]=t·x=1/y, then t=1/x and out[0]=1/x.
    t = t.modPow(P.subtract(BigInteger.TWO), P);
    for (int i = n - 1; i >= 0; i--) {
      // v is read before out[i] is written, so out and in may be the same arrays.
      BigInteger v = get(in[i]);
      set(out[i], t.multiply(before[i]));
      t = t.multiply(v).mod(P);
    }
  }

  static void setBasePoint(AffinePoint g) {
    set(g.x, GX);
    set(g.y, GY);
  }

  static void affineToProjective(ProjectivePoint p, AffinePoint a) {
    copy(p.x, a.x);
    copy(p.y, a.y);
    set(p.z, BigInteger.ONE);
  }

  /**
   * Maps (X:Y:Z) to (XZ:YZ:Z²:XY), which keeps X/Z and Y/Z and satisfies T/Z = (X/Z)(Y/Z).
   */
  static void projectiveToExtended(ExtendedPoint e, ProjectivePoint p) {
    BigInteger x = get(p.x), y = get(p.y), z = get(p.z);
    set(e.x, x.multiply(z));
    set(e.y, y.multiply(z));
    set(e.z, z.multiply(z));
    set(e.t, x.multiply(y));
  }

  static void copyProjective(ProjectivePoint dst, ProjectivePoint src) {
    copy(dst.x, src.x);
    copy(dst.y, src.y);
    copy(dst.z, src.z);
  }

  static void copyExtended(ExtendedPoint dst, ExtendedPoint src) {
    copyProjective(dst, src);
    copy(dst.t, src.t);
  }

  static void doubleProjective(ProjectivePoint p) {
    BigInteger x = get(p.x), y = get(p.y), z = get(p.z);
    // Computes B=(X+Y)², C=X², D=Y², E=C+D and J=E−2Z², so that B−E equals 2XY. The new
    // coordinates are X=(B−E)J, Y=E(C−D) and Z=EJ.
    BigInteger b = x.add(y).pow(2), c = x.pow(2), d = y.pow(2), e = c.add(d), j = e.subtract(z.pow(2).shiftLeft(1));
    set(p.x, b.subtract(e).multiply(j));
    set(p.y, e.multiply(c.subtract(d)));
    set(p.z, e.multiply(j));
  }

  static void doubleExtended(ExtendedPoint p) {
    // Projective doubling leaves T stale, so the result is converted back to extended form,
    // recomputing T from the doubled X, Y and Z.
    doubleProjective(p);
    BigInteger x = get(p.x), y = get(p.y), z = get(p.z);
    set(p.x, x.multiply(z));
    set(p.y, y.multiply(z));
    set(p.t, x.multiply(y));
    set(p.z, z.multiply(z));
  }

  /**
   * The layout is coords[0]=X, coords[1]=Y, coords[2]=T, with Z separate; add reads exactly these.
   */
  static void toCached(CachedPoint c, ExtendedPoint p) {
    copy(c.coords[0], p.x);
    copy(c.coords[1], p.y);
    copy(c.coords[2], p.t);
    copy(c.z, p.z);
  }

  static void add(ExtendedPoint p, CachedPoint c) {
    add(p, c, BigInteger.ONE);
  }

  static void subtract(ExtendedPoint p, CachedPoint c) {
    // Subtracts by adding the negated point (−x, y), which flips the signs of its X and T.
    add(p, c, BigInteger.ONE.negate());
  }

  private static void add(ExtendedPoint p, CachedPoint c, BigInteger sign) {
    // The sign multiplies x2 and the T2 term. With E=X1Y2+Y1X2 (from (x1+y1)(x2+y2)−a−b),
    // F=Z1Z2−dT1T2, G=Z1Z2+dT1T2 and H=Y1Y2−X1X2, the result is X=EF, Y=GH, T=EH, Z=FG.
    BigInteger x1 = get(p.x), y1 = get(p.y), x2 = get(c.coords[0]).multiply(sign), y2 = get(c.coords[1]);
    BigInteger a = x1.multiply(x2), b = y1.multiply(y2), cc = D.multiply(get(p.t)).multiply(get(c.coords[2])).multiply(sign);
    BigInteger d = get(p.z).multiply(get(c.z)), e = x1.add(y1).multiply(x2.add(y2)).subtract(a).subtract(b);
    BigInteger f = d.subtract(cc), g = d.add(cc), h = b.subtract(a);
    set(p.x, e.multiply(f));
    set(p.y, g.multiply(h));
    set(p.t, e.multiply(h));
    set(p.z, f.multiply(g));
  }

  static void setPrecomp(PrecompPoint p, int[][] coords) {
    copy(p.x, coords[0]);
    copy(p.y, coords[1]);
    copy(p.z, coords[2]);
  }

  /**
   * Reads n unsigned words, least significant at a[off]. The mask keeps a negative int from being
   * sign-extended; for example, [1, 2] gives 2·2^32+1.
   */
  static BigInteger words(int[] a, int off, int n) {
    BigInteger v = BigInteger.ZERO;
    for (int i = off + n - 1; i >= off; i--)
      v = v.shiftLeft(32).add(BigInteger.valueOf(a[i] & 0xffffffffL));
    return v;
  }

  private static void setWords(int[] a, int off, int n, BigInteger v) {
    // intValue keeps the low 32 bits of each word, and the shift moves to the next word.
    for (int i = off; i < off + n; i++, v = v.shiftRight(32))
      a[i] = v.intValue();
  }

  static BigInteger modulus(ModulusInfo m) {
    // Computes 2^(32·(wordCount−1)+topBits) minus the value of m.words[0..length). For example,
    // wordCount 2 and topBits 3 give 2^35 minus those words.
    return BigInteger.ONE.shiftLeft(32 * (m.wordCount - 1) + m.topBits).subtract(words(m.words, 0, m.length));
  }

  /** Reduces the n words at a[off] modulo m, in place. */
  static void reduce(int[] a, int n, int off, ModulusInfo m) {
    setWords(a, off, n, words(a, off, n).mod(modulus(m)));
  }

  /** r[rOff..rOff+aLen) = a + k * b, modulo 2^(32 aLen). */
  static void mulAdd(int[] r, int rOff, int[] a, int aLen, int[] b, int bLen, int k) {
    // a and b are read from index 0, and only the result goes to r at rOff. A negative k still
    // yields a non-negative result, because mod wraps it into [0, 2^(32·aLen)).
    BigInteger v = words(a, 0, aLen).add(words(b, 0, bLen).multiply(BigInteger.valueOf(k)));
    setWords(r, rOff, aLen, v.mod(BigInteger.ONE.shiftLeft(32 * aLen)));
  }
}
