package DradaTix;

public class ExecStatement extends SqlStatement {
}
