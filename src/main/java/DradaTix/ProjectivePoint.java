package DradaTix;

/** An Ed448 point (X:Y:Z), x = X/Z, y = Y/Z. */
class ProjectivePoint extends AffinePoint {
  final int[] z = new int[16];
}
