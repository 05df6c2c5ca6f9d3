package DradaTix;

/** The dialect-neutral SQL rendering, with the quoter of the dialect it stands in for. */
public class GenericDialect extends SqlDialect {
    private NameQuoter quoter = NameQuoter.DEFAULT;

    public static GenericDialect from(SqlDialect dialect) {
        GenericDialect d = new GenericDialect();
        d.quoter = dialect.getQuoter();
        return d;
    }

    public void setQuoter(NameQuoter quoter) { this.quoter = quoter; }

    @Override
    public NameQuoter getQuoter() { return quoter; }
}
