package DradaTix;

public class UpdateStatement extends SqlStatement {
}
