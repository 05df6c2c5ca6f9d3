package DradaTix;

/** Told about each comparison of a plan's criteria. */
public interface CriteriaListener {
    void fireCriteria(Plan plan, ComparisonNode comparison) throws Exception;
}
