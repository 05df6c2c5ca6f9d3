package DradaTix;

public class CreateTableStatement extends SqlStatement {
}
