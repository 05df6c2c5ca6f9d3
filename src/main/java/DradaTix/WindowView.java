package DradaTix;

/** One of the windows a row belongs to. */
public interface WindowView {
    boolean isCleared();
}
