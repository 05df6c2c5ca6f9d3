package DradaTix;

final class JoinFactory {
    private JoinFactory() {
    }

    /** left JOIN right ON condition; a left side that is already a join is nested so it keeps its own ON. */
    static InformationSchemaQueryBuilder create(InformationSchemaQueryBuilder left, InformationSchemaQueryBuilder right, JoinType type,
            boolean natural, boolean lateral, Condition condition) {
        InformationSchemaQueryBuilder t = left.getJoin() != null ? InformationSchemaQueryBuilder.nest(left).build()
                : (InformationSchemaQueryBuilder) left.clone();
        t.join = new JoinSource(type, right, condition);
        return t;
    }
}
