package DradaTix;

/** A table point: affine (x, y) and z = xy. */
class PrecompPoint extends AffinePoint {
  final int[] z = new int[16];
}
