package DradaTix;

class SetOfAttributeValues extends AbstractSetValues {
    public SetOfAttributeValues() {
        super();
        tag = 49;
    }

    @Override
    public void encode(ByteEncoder encoder) throws DriverException {
        ByteEncoder child = new ByteEncoder();

        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof AttributeValue)) {
                throw new DriverException(222, "Type validation error in SetOfAttributeValues.");
            }
            ((AttributeValue) items.get(i)).encode(child);
        }
        child.writeTag(tag);
        encoder.write(child.toBytes());
    }

    @Override
    protected AttributeValue createItem() {
        return new AttributeValue();
    }

}
