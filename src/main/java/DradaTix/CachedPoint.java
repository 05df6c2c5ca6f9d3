package DradaTix;

/** A point kept for additions: coords X, Y, T and z = Z. */
class CachedPoint {
  final int[][] coords = new int[3][16];
  final int[] z = new int[16];
}
