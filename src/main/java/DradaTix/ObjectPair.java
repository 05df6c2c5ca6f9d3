/*
 * Pairs an arbitrary key with a value, always passing 0 as the third BasePair argument.
 */
package DradaTix;

/**
 * The Object Pair
 * 
 */
public class ObjectPair extends BasePair
{
  public ObjectPair(Object key, Object value)
  {
    super(key, value, 0);
  }
}
