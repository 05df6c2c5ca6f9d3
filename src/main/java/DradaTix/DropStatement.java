package DradaTix;

public class DropStatement extends SqlStatement {
}
