package DradaTix;

/**
 * Declares nothing beyond what SqlStatement already has.
 */
public class SelectVariableStatement extends SqlStatement {
}
