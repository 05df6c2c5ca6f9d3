package DradaTix;

/** The window state a row falls in. */
public interface Window {
    /** How many windows the row belongs to. */
    int depth();

    WindowView windowAt(int num);
}
