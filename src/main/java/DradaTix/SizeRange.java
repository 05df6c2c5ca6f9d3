package DradaTix;

/** Allowed sizes in bits: min to max by step. */
record SizeRange(int min, int max, int step) {
}
