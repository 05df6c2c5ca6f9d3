/*
 * Operand that is also a List of child Operands; List.get simply delegates to getChild.
 */
package DradaTix;

import java.util.List;

interface NestedList extends Operand, List<Operand> {

  public int getCount();

  public Operand getChild(int index);

  public void addChild(Operand child);

  @Override
  public default Operand get(int index) { return getChild(index); }

  public int mergeFrom(NestedList list, CompareContext context);

  public void setEnabled(boolean flag);

} // interface NestedList
