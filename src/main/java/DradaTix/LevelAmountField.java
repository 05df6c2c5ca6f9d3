/*
 * Bit field holding level and amount; the getters call ensureParsed first, so decoding happens on
 * first read, and encode writes the two in the order decode reads them.
 */
package DradaTix;

class LevelAmountField extends BitField {
    private int level;
    private int amount;

    public LevelAmountField() {
        super.init(5, false);
        level = 0;
        amount = 0;
    }

    public int getLevel() {
        ensureParsed();
        return level;
    }

    public int getAmount() {
        ensureParsed();
        return amount;
    }

    @Override
    protected void encode(TextBuffer buffer) throws DriverException {
        writeBits(buffer, level, 1);
        writeBits(buffer, amount, 1);
    }

    @Override
    protected void decode() throws DriverException {
        level = readBits(1);
        amount = readBits(1);
    }

    @Override
    public String toString() {
        // super.toString() fills the inherited buffer first, and the two labelled values are
        // appended to it.
        super.toString();
        buffer.append("\r\n\t\t\tLevel: ");
        buffer.append(getLevel());
        buffer.append("\r\n\t\t\tAmount: ");
        buffer.append(getAmount());
        return buffer.toString();
    }
}
