package DradaTix;

/** Parses script text. */
public interface ScriptParser {
    void parse(String id, String text) throws Exception;
}
