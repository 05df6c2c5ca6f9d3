package DradaTix;

/** An Ed448 point (x, y); coordinates are field elements as CurveMath keeps them. */
class AffinePoint {
  final int[] x = new int[16], y = new int[16];
}
