package DradaTix;

import java.util.Vector;

/** Receives the arrays JsonArrayParser reads; the vector is reused after the call. */
public interface ArrayHandler {
    void onArray(Vector values);
}
