package DradaTix;

/** An entry of an EntryCache, under its generated key. */
class CachedEntry {
	final EntryOwner owner;
	final long key;

	CachedEntry(EntryOwner owner, long key) {
		this.owner = owner;
		this.key = key;
	}
}
