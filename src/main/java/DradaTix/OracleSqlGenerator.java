/*
 * An Oracle-flavoured SQL dialect that overrides the base dialect to parse and render ALTER TABLE
 * actions, column definitions, primary keys, qualified names and a few functions. Anything it does
 * not recognise is handed to the superclass. Parsing reads tokens from a RawName cursor with peek,
 * next and expect, and formatting builds strings from the parsed objects. The ADD, MODIFY, DROP
 * COLUMN and RENAME actions each have a matching parse branch and format branch. Column, table,
 * schema, collation and charset names are written through the quoter field, so replacing the
 * quoter changes how all of them are emitted.
 */
package DradaTix;

public class OracleSqlGenerator extends SqlDialect {

    /**
     * Starts as NameQuoter.DEFAULT. quoteName and the NEGATE branch of formatFunction read this
     * field on every call, so a quoter set later takes effect for all formatting done after that.
     */
    private NameQuoter quoter = NameQuoter.DEFAULT;

    public void setQuoter(NameQuoter quoter) {
        this.quoter = quoter;
    }

    @Override
    public NameQuoter getQuoter() {
        return quoter;
    }

    @Override
    public String formatCollation(InformationSchemaQueryBuilder collation) throws Exception {
        StringBuilder buf = new StringBuilder();
        if (collation.hasCollation()) {
            buf.append(" ");
            buf.append(quoteName(collation.getCollation()));
        }
        return buf.toString();
    }

    @Override
    public String formatIdentifier(Token identifier) throws Exception {
        if (identifier.quoted) {
            return identifier.text;
        } else
            return StringUtils.normalizeCase(identifier.text);
    }

    @Override
    public String formatIdentifierName(Token identifier) throws Exception {
        if (identifier.quoted) {
            return identifier.text;
        } else
            return StringUtils.normalizeCase(identifier.text);
    }

    @Override
    public String formatAlterAction(AlterAction action) throws Exception {
        if (action instanceof TableAlterAction) {
            TableAlterAction altact = (TableAlterAction) action;
            AlterActionType type = altact.getActionType();
            ExpressionList columns = altact.getColumns();
            // Add column
            if (type == AlterActionType.ADD_COLUMN) {
                if (columns.size() != 1)
                    throw ErrorFactory.create("Add column action must have one column definition.");
                StringBuffer buf = new StringBuffer();
                // formatColumnDefinition starts with its own space, so the result reads " ADD (
                // name type ...)" with a space just inside the parenthesis.
                buf.append(" ADD (");
                buf.append(formatColumnDefinition((ColumnDefinition) columns.get(0)));
                buf.append(")");
                return buf.toString();
                // Alter column
            } else if (type == AlterActionType.ALTER_COLUMN) {
                if (columns.size() != 1)
                    throw ErrorFactory.create("Alter column action must have one column definition.");
                StringBuffer buf = new StringBuffer();
                // MODIFY writes only the column name and data type. Default, identity, nullability
                // and primary key flags in the definition are not emitted here.
                buf.append(" MODIFY (");
                // Nome da coluna
                ColumnDefinition col = (ColumnDefinition) columns.get(0);
                buf.append(quoteName(col.name));
                // Tipo de dados
                buf.append(" ").append(SqlDialectHelper.formatDataType(col.type, col.size, col.scale));
                // Fim
                buf.append(")");
                return buf.toString();
                // Drop column
            } else if (type == AlterActionType.DROP_COLUMN) {
                StringBuffer buf = new StringBuffer();
                buf.append(" DROP COLUMN");
                if (columns.size() != 1)
                    throw ErrorFactory.create("Drop column action must have one column definition.");
                // Nome da coluna
                ColumnDefinition col = (ColumnDefinition) columns.get(0);
                buf.append(" ").append(quoteName(col.name));
                return buf.toString();
                // Rename table
            } else if (type == AlterActionType.RENAME_TABLE) {
                // The cast expects every RENAME_TABLE action to be a RenameTableAction. Only
                // getName() of the new name is written, so no schema prefix appears.
                RenameTableAction rename = (RenameTableAction) altact;
                StringBuffer buf = new StringBuffer();
                buf.append(" RENAME TO");
                buf.append(" ").append(quoteName(rename.getNewName().getName()));
                return buf.toString();
                // Rename column
            } else if (type == AlterActionType.RENAME_COLUMN) {
                // Both the old and new names are reduced to their getName() part before quoting,
                // giving " RENAME COLUMN old TO new".
                RenameColumnAction rename = (RenameColumnAction) altact;
                StringBuffer buf = new StringBuffer();
                buf.append(" RENAME COLUMN");
                buf.append(" ").append(quoteName(rename.getOldName().getName()));
                buf.append(" TO ").append(quoteName(rename.getNewName().getName()));
                return buf.toString();
            }
        }
        return super.formatAlterAction(action);
    }

    @Override
    public AlterAction parseAlterAction(RawName rawname) throws Exception {
        Token t = rawname.peek();
        // ADD
        if (t.is("ADD")) {
            ExpressionList columns = new ExpressionList();
            rawname.next();
            // parseColumnDefinition consumes an optional opening parenthesis and its matching
            // close itself, so both "ADD c NUMBER" and "ADD (c NUMBER)" are accepted.
            columns.add(this.parseColumnDefinition(rawname));
            return new AddColumnAction(columns, false, false);
            // MODIFY
        } else if (t.is("MODIFY")) {
            ExpressionList columns = new ExpressionList();
            rawname.next();
            // MODIFY requires parentheses holding just a name and a data type. Any constraint
            // after the type is still unread when expect(")") runs.
            rawname.expect("(");
            // Nome da coluna
            t = rawname.next();
            ColumnDefinition col = new ColumnDefinition();
            // Nome da coluna
            col.name = SqlDialectHelper.identifierName(t, this);
            // Tipo de dados
            DataTypeSpec p = SqlDialectHelper.parseDataType(rawname, DATA_TYPE_NAMES);
            col.type = p.getName();
            // The first type parameter becomes the size and the second the scale. For example,
            // NUMBER(10,2) gives size 10 and scale 2, and a type without parameters leaves both at
            // their ColumnDefinition defaults.
            if (p.getParameters().length >= 1)
                col.size = p.getParameters()[0];
            if (p.getParameters().length >= 2)
                col.scale = p.getParameters()[1];
            columns.add(col);
            rawname.expect(")");
            return new ModifyColumnAction(columns);
            // DROP
        } else if (t.is("DROP")) {
            ExpressionList columns = new ExpressionList();
            rawname.next();
            // DROP must be followed by COLUMN. Only the column name is recorded in the otherwise
            // empty definition.
            rawname.expect("COLUMN");
            t = rawname.next();
            ColumnDefinition col = new ColumnDefinition();
            // Nome da coluna
            col.name = SqlDialectHelper.identifierName(t, this);
            columns.add(col);
            return new DropColumnAction(columns, false);
            // RENAME
        } else if (t.is("RENAME")) {
            rawname.next();
            // Once RENAME is consumed, the next token decides the form: TO means a table rename
            // and COLUMN means a column rename.
            Token t2 = rawname.peek();
            // RENAME TABLE
            if (t2.is("TO")) {
                rawname.next();
                t = rawname.next();
                String name = SqlDialectHelper.identifierName(t, this);
                // The new table name comes from a single identifier token and is wrapped in an
                // InformationSchemaQueryBuilder through parse.
                InformationSchemaQueryBuilder qn = InformationSchemaQueryBuilder.parse(name);
                return new RenameTableAction(qn);
                // RENAME COLUMN
            } else if (t2.is("COLUMN")) {
                rawname.next();
                // The old column name is read by NameParser and may span several tokens. The new
                // name after TO is a single identifier token.
                InformationSchemaQueryBuilder old = NameParser.parse(rawname, this);
                // Verifica se tem TO
                rawname.expect("TO");
                t = rawname.next();
                String name = SqlDialectHelper.identifierName(t, this);
                InformationSchemaQueryBuilder fut = new InformationSchemaQueryBuilder(name);
                return new RenameColumnAction(old, fut);
            }
        }
        // Passa a bola
        return super.parseAlterAction(rawname);
    }

    /**
     * Consumes tokens from an opening parenthesis up to its matching close and joins them. Words
     * get a leading space but parentheses do not, so "(START WITH 1)" yields "( START WITH 1)". If
     * the first token is not "(", level stays 0 and only that one token is read.
     */
    private String readParenthesizedTokens(RawName rn) throws Exception {
        String tk = "";
        int level = 0;
        while (true) {
            Token t = rn.peek();
            if (t.is("(")) {
                level++;
            } else if (t.is(")")) {
                level--;
            } else
                tk += " ";
            tk += t.text;
            rn.next();
            if (level <= 0)
                break;
        }
        return tk;
    }

    @Override
    public ColumnDefinition parseColumnDefinition(RawName rawname) throws Exception {
        int level = 0;
        if (rawname.peek().is("(")) {
            rawname.next();
            level++;
        }
        ColumnDefinition col = SqlDialectHelper.parseColumn(rawname, DATA_TYPE_NAMES, this);
        while (true) {
            Token t = rawname.peek();
            if (t.is("(")) {
                rawname.next();
                level++;
                continue;
            } else if (t.is(")")) {
                // A ")" with level 0 belongs to the caller and is not consumed.
                if (level != 0) {
                    rawname.next();
                    level--;
                    continue;
                } else
                    break;
            } else if (t.is("PRIMARY")) {
                rawname.next();
                rawname.expect("KEY");
                col.primaryKey = true;
            } else if (t.is("NOT")) {
                rawname.next();
                rawname.expect("NULL");
                col.nullable = false;
            } else if (t.is("AUTOINCREMENT")) {
                rawname.next();
                // AUTOINCREMENT is stored as a marker that formatColumnDefinition later turns into
                // an identity clause.
                col.identity = "AUTOINCREMENT";
                continue;
            } else if (t.is("GENERATED")) {
                rawname.next();
                col.identity = "GENERATED";
                continue;
            } else if (t.is("ALWAYS")) {
                rawname.next();
                // When col.identity is still empty, ALWAYS is consumed but adds nothing, and a
                // following AS is left to end the loop.
                if (!StringUtils.isNullOrEmpty(col.identity)) {
                    rawname.expect("AS");
                    col.identity += " ALWAYS AS";
                }
                continue;
            } else if (t.is("IDENTITY")) {
                rawname.next();
                // IDENTITY with no earlier GENERATED or AUTOINCREMENT is consumed and ignored,
                // along with any options that follow it.
                if (!StringUtils.isNullOrEmpty(col.identity)) {
                    col.identity += " IDENTITY";
                    if (rawname.peek().is("(")) {
                        String s = readParenthesizedTokens(rawname);
                        col.identity += s;
                    }
                }
                continue;
            } else
                break;
        }
        return col;
    }

    @Override
    public String formatColumnDefinition(ColumnDefinition col) throws Exception {
        StringBuilder buf = new StringBuilder();
        // Nome da coluna
        buf.append(" ").append(quoteName(col.name));
        // Tipo de dados
        buf.append(" ").append(SqlDialectHelper.formatDataType(col.type, col.size, col.scale));
        // Default value
        if (!StringUtils.isNullOrEmpty(col.defaultValue))
            buf.append(" DEFAULT ").append(col.defaultValue);
        // Flags de IDENT
        if (!StringUtils.isNullOrEmpty(col.identity)) {
            // The AUTOINCREMENT marker from parseColumnDefinition is rewritten as an identity
            // clause. Other identity text is copied exactly as it was parsed.
            if (StringUtils.equalsIgnoreCase(col.identity, "AUTOINCREMENT"))
                buf.append(" GENERATED ALWAYS AS IDENTITY");
            else
                buf.append(" ").append(col.identity);
        }
        if (!col.nullable)
            buf.append(" NOT NULL");
        if (col.primaryKey)
            buf.append(" PRIMARY KEY");
        return buf.toString();
    }

    @Override
    public String formatPrimaryKey(ExpressionList<ColumnDefinition> flds) throws Exception {
        StringBuilder buf = new StringBuilder();
        for (ColumnDefinition f : flds) {
            if (f.primaryKey) {
                if (buf.length() > 0)
                    buf.append(", ");
                buf.append(quoteName(f.name));
            }
        }
        if (buf.length() > 0) {
            buf.insert(0, "PRIMARY KEY(");
            buf.append(")");
            return buf.toString();
        } else
            return super.formatPrimaryKey(flds);
    }

    @Override
    public String formatQualifiedName(InformationSchemaQueryBuilder qname) throws Exception {
        StringBuffer buf = new StringBuffer();
        // SCHEMA
        if (qname.getSchema() != null)
            buf.append(quoteName(qname.getSchema()));
        // TABLE
        if (!StringUtils.isNullOrEmpty(qname.getName())) {
            if (buf.length() > 0)
                buf.append(".");
            buf.append(quoteName(qname.getName()));
        }
        return buf.toString();
    }

    @Override
    public String formatFunction(Expression expr) throws Exception {
        if (expr instanceof FunctionNode) {
            FunctionNode fun = (FunctionNode) expr;
            if (StringUtils.equalsIgnoreCase(fun.getName(), "NEGATE")) {
                GenericDialect db = GenericDialect.from(this);
                db.setQuoter(quoter);
                return SqlDialectHelper.formatFunctionCall(fun, db);
            } else if (StringUtils.equalsIgnoreCase(fun.getName(), "SYSDATE")) {
                return "SYSDATE";
            }
        }
        return super.formatFunction(expr);
    }

    @Override
    public Expression parseFunction(RawName rawname) throws Exception {
        Token t = rawname.peek();
        if (!t.quoted && StringUtils.equalsIgnoreCase(t.text, "SYSDATE")) {
            rawname.next();
            if (rawname.peek().type == TokenType.Open) {
                rawname.expect(Token.LEFT_PAREN.text);
                rawname.expect(Token.RIGHT_PAREN.text);
            }
            return new FunctionNode(t.text, new ExpressionList<Expression>());
        }
        return super.parseFunction(rawname);
    }

    @Override
    public String formatArgumentList(ExpressionNode node) {
        // Zero parametros: parenteses vazios
        if (node instanceof FunctionNode) {
            if (node.getChildren().size() == 0)
                return "()";
        }
        return super.formatArgumentList(node);
    }

    @Override
    public InformationSchemaQueryBuilder parseQualifiedName(InformationSchemaQueryBuilder fk, ObjectKind dt, RawName rawname) throws Exception {
        return NameParser.parse(rawname, this);
    }

    private String quoteName(String name) {
        return quoter.quote(name);
    }

    @Override
    public String formatCharset(CharsetClause cs) throws Exception {
        if (StringUtils.isNullOrEmpty(cs.getName()))
            return "";
        return " " + quoteName(cs.getName());
    }

    /**
     * Lists the recognised type names, including multi-word ones such as "DOUBLE PRECISION". The
     * list is passed to SqlDialectHelper when column types are parsed.
     */
    private static final String[] DATA_TYPE_NAMES = new String[]{
            "VARCHAR2",
            "NVARCHAR2",
            "NUMBER",
            "FLOAT",
            "LONG",
            "DATE",
            "BINARY_FLOAT",
            "BINARY_DOUBLE",
            "TIMESTAMP",
            "INTERVAL YEAR",
            "INTERVAL DAY",
            "RAW",
            "LONG RAW",
            "ROWID",
            "UROWID",
            "CLOB",
            "NCLOB",
            "BLOB",
            "BFILE",
            "NATIONAL CHARACTER VARYING",
            "NATIONAL CHAR VARYING",
            "NATIONAL CHARACTER",
            "NATIONAL CHAR",
            "CHARACTER VARYING",
            "CHARACTER",
            "CHAR VARYING",
            "NCHAR VARYING",
            "VARCHAR",
            "NUMERIC",
            "DECIMAL",
            "DEC",
            "INTEGER",
            "INT",
            "SMALLINT",
            "DOUBLE PRECISION",
            "REAL",
            "CHAR",
            "NCHAR"};

}
