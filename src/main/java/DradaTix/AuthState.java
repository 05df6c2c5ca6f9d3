/*
 * Parser state that keeps the owning parser as its handler, along with an empty token buffer and
 * text buffer.
 */
package DradaTix;

class AuthState extends ParserStateBase
{
	private Owner handler;
	private TokenBuffer tokenBuffer = new TokenBuffer();
	@SuppressWarnings("unused")
    private TextBuffer state = new TextBuffer();

    public AuthState(Object db_params, Object parent, Owner parser)
    {
        super(db_params, parent);
        this.handler = parser;
    }
}
