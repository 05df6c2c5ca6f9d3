/*
 * Sequence type restricted to AttributeValue items, encoded under tag 49.
 */
package DradaTix;

class SetOfAttributeValues extends SequenceBase {
    public SetOfAttributeValues() {
        super();
        tag = 49;
    }

    @Override
    public void encode(DerWriter encoder) throws DriverException {
        DerWriter child = new DerWriter();

        // Each item is checked before encoding; one wrong item throws, and because items go to a
        // separate writer first, nothing reaches the outer encoder.
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof AttributeValue)) {
                throw new DriverException(222, "Type validation error in SetOfAttributeValues.");
            }
            items.get(i).encode(child);
        }
        child.wrap(tag);
        encoder.write(child.toByteArray());
    }

    @Override
    protected AttributeValue createElement() {
        return new AttributeValue();
    }

}
