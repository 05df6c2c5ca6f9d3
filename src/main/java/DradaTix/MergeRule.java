package DradaTix;

/** Each comparison in the WHERE of a merged UPDATE or DELETE must compare a column: it becomes the MERGE's ON condition. */
class MergeRule implements CriteriaListener {
    MergeRule(RequestConfig props) {
    }

    @Override
    public void fireCriteria(Plan plan, ComparisonNode comparison) throws Exception {
        if (!(comparison.getLeft() instanceof ColumnReference) && !(comparison.getRight() instanceof ColumnReference))
            throw ErrorFactory.create(new MessageBuilder(SqlState.STMT, "The WHERE condition of a merged statement must compare columns: "
                    + SqlGenerator.getInstance().generate(comparison)));
    }
}
