package DradaTix;

/** The engine over a store folder, comparing names with or without regard to case. */
class CaseAwareEngine implements QueryEngine {
    private final boolean caseSensitive;

    CaseAwareEngine(String storePath, boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Fixed at construction; names compare with case only when this is true.
     */
    @Override
    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
