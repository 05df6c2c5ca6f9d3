package DradaTix;

/** A window that can be cleared once it is complete. */
public abstract class BaseWindowState implements Window, WindowView {
    private boolean cleared;

    public void clear() { cleared = true; }

    @Override
    public boolean isCleared() { return cleared; }
}
