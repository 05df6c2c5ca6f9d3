package DradaTix;

// Pair that also records the owner given at construction.

class ProxyTuple extends ObjectPair {
	// Owner of the proxy
	private Owner owner = null;

	//
	// Construct the tuple
	//

	public ProxyTuple(Object first, Object second, Owner owner) {
		// first and second go to ObjectPair; only the owner is kept here.
		super(first, second);

		// Assign owner
		this.owner = owner;
	}
}
