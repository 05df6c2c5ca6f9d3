package DradaTix;

public class DeleteStatement extends SqlStatement {
}
