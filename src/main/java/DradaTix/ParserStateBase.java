package DradaTix;

/** Base of a parser's state, kept for a parent. */
abstract class ParserStateBase {
    protected ParserStateBase(Object dbParams, Object parent) {
    }
}
