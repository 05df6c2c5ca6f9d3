/*
 * Value node holding a numeric value that reset sets to a double zero.
 */
package DradaTix;

public class DoubleValueNode extends BaseValueNode {
  NumericValue value;

  public DoubleValueNode() {
    super(null);
    init();
  }

  @Override
  protected void reset() {
    value = new DoubleValue(Double.valueOf(0.0));
    setBaseValue(null);
  }

  @Override
  protected BaseValueNode copy() {
    // The copy gets a new DoubleValue with the same number but shares the base value reference.
    DoubleValueNode node = new DoubleValueNode();
    node.setBaseValue(getBaseValue());
    node.value = new DoubleValue(value.getNumber());
    return node;
  }

  public NumericValue getValue() {
    return value;
  }

  public void setValue(NumericValue value) {
    this.value = value;
  }
}
