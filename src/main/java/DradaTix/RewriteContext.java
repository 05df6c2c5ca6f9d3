package DradaTix;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The statement a rewriter works on, what the target supports and the values bound to its nodes. */
public class RewriteContext {
    private final SqlStatement statement;
    private final Set<Capability> features = EnumSet.noneOf(Capability.class);
    final Map<NodeKey, Object> values = new HashMap<>();

    public RewriteContext(SqlStatement statement, Capability... features) {
        this.statement = statement;
        this.features.addAll(Arrays.asList(features));
    }

    public SqlStatement getStatement() { return statement; }

    /** The feature when the target supports it, else null. */
    public Object getFeature(Capability feature) { return features.contains(feature) ? feature : null; }

    public Object resolveValue(NodeKey key) { return values.get(key); }
}
