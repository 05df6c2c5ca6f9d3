package DradaTix;

/** Owner of the entries of an EntryCache. */
interface EntryOwner {
	/**
	 * Whether the cache applies its alternate limits to this owner's entries.
	 */
	boolean usesAlternateLimits();
}
