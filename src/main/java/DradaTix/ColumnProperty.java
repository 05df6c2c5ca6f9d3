package DradaTix;

/** Extra facts about a column. */
public class ColumnProperty {
    private final ExtraData extraData;

    public ColumnProperty(ExtraData extraData) { this.extraData = extraData; }

    public ExtraData getExtraData() { return extraData; }
}
