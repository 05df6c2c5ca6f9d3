package DradaTix;

/** An Ed448 point (X:Y:Z:T) with T = XY/Z. */
class ExtendedPoint extends ProjectivePoint {
  final int[] t = new int[16];
}
