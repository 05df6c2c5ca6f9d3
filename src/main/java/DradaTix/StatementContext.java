package DradaTix;

/** INSERT INTO table (columns) VALUES ... */
public class StatementContext extends SqlStatement {
}
