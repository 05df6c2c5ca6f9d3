/*
 * Base of pairs: an immutable key, value and flags, set once at construction.
 */
package DradaTix;

public abstract class BasePair {
  protected final Object key;
  protected final Object value;
  protected final int flags;

  protected BasePair(Object key, Object value, int flags) {
    this.key = key;
    this.value = value;
    this.flags = flags;
  }
}
