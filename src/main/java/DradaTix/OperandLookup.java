package DradaTix;

import java.util.TreeSet;

/** A sorted set of operands for fast membership tests. */
public class OperandLookup {
    private final TreeSet<Operand> keys;

    public OperandLookup(int dataType, CompareContext context) {
        keys = new TreeSet<>((a, b) -> a.compare(b, context));
    }

    public void addKey(Operand key) { keys.add(key); }

    public boolean containsKey(Operand key) { return keys.contains(key); }
}
