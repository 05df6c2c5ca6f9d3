package DradaTix;

/** Reads a column's values as Arrow gives them. */
class DefaultRowReader extends RowReader {
    DefaultRowReader(FieldMetadata metadata) {
        // Overrides nothing, so every read uses RowReader's own handling.
        super(metadata);
    }
}
