package DradaTix;

/** Something a predicate belongs to: the table it reads. */
public interface ExpressionEntity {
    /**
     * The table reference the predicate reads.
     */
    InformationSchemaQueryBuilder getSource();
}
