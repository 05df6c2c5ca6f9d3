package DradaTix;

class ExtensionsSequence extends SequenceBase {
	//
	// Constructor
	//
	public ExtensionsSequence() {
		tag = 48;
	}

	//
	// Encodes the sequence into the given writer
	//
	@Override
	public void encode(DerWriter writer)
			throws DriverException {
		// Children are written to an intermediate writer so the output can
		// be wrapped.
		DerWriter output = new DerWriter();

		// Elements are checked as they are encoded. A bad one stops the encode before anything
		// reaches writer, because output is copied only at the end.
		for (int i = 0; i < items.size(); i++) {
			// Elements should all be extensions
			if (!(items.get(i) instanceof ExtensionItem))
				throw new DriverException(
						222,
						"Type validation error in Extensions.");

			items.get(i).encode(output);
		}

		// Wrap the children with the sequence tag
		output.wrap(tag);

		// Copy data
		writer.write(output.toByteArray());
	}

	//
	// Factory.  Creates an item of the correct type.
	//
	@Override
	protected Asn1Element createElement() {
		return(new ExtensionItem());
	}
}
