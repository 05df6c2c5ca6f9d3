package DradaTix;

import java.util.HashMap;
import java.util.Map;

/** What rewriters of one query leave for later steps: the limits pushed into nested selects. */
public class RewriteState {
    final Map<NodeKey, Expression> limits = new HashMap<>();

    public void registerLimit(NodeKey key, Expression limit) {
        limits.put(key, limit);
    }
}
