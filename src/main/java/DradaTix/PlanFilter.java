package DradaTix;

/** Decides which parts of a statement can be handed to the data source. */
public interface PlanFilter {
    void setContext(FilterContext context);

    FilterResult executeSelect(ParsedStatement select) throws Exception;

    FilterResult executeStatement(FilterRequest request) throws Exception;

    FilterResult delegateStatement(ParsedStatement statement) throws Exception;
}
