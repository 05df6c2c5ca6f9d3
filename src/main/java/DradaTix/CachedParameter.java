package DradaTix;

/** A value kept in a ParameterCache. */
public interface CachedParameter {
}
