package DradaTix;

import java.util.List;

interface NestedList extends FlexNode, List {

  public int getCount();

  public FlexNode getChild(int index);

  public void addChild(FlexNode child);

  @Override
  public default Object get(int index) { return getChild(index); }

  public int mergeFrom(NestedList finalVec, FlexBase base);

  public void setEnabled(boolean flag);

} // interface NestedList
