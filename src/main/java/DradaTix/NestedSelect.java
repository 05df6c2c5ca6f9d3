package DradaTix;

/** A SELECT placed inside another one (subquery or lateral query). */
public class NestedSelect extends SelectStatement {
    public enum Mode { None, Immediate }

    public NestedSelect(SelectStatement select, boolean lateral, Mode mode) {
        super(select);
    }
}
