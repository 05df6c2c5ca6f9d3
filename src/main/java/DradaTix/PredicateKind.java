package DradaTix;

public enum PredicateKind {
    /** Predicates known to be true whatever the rows. */
    PredictTrue
}
