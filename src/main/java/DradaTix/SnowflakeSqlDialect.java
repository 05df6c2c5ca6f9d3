/*
 * Adapts the generic SQL dialect to Snowflake: it parses Snowflake stage commands and LISTAGG
 * calls, rewrites COUNT_BIG to COUNT, and renders column definitions, ALTER TABLE column actions,
 * primary keys, qualified names and quoted identifiers. Type names are translated through the
 * shared static typeMap and sized by buildColumnType and buildNumberType, which each
 * column-rendering method calls. Sizes above Snowflake's limits are capped, and a message is added
 * to the per-instance warnings list instead of failing.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.Hashtable;

public class SnowflakeSqlDialect extends SqlDialect {

	/**
	 * Maps upper-cased source type names to Snowflake types; names not present pass through
	 * upper-cased, so CHAR stays CHAR.
	 */
	private static Hashtable<String,String> typeMap = null;
	
	/**
	 * Collects messages for column sizes that buildColumnType had to cap; entries accumulate for
	 * the life of this dialect instance.
	 */
	private ArrayList<String> warnings = new ArrayList<String>();
	
	static {
		if (typeMap == null) {
			typeMap = new Hashtable<String,String>();
			typeMap.put("BYTE","NUMBER");
			typeMap.put("TINYINT","NUMBER");
			typeMap.put("SMALLINT","NUMBER");
			typeMap.put("SHORT","NUMBER");
			typeMap.put("INT","NUMBER");
			typeMap.put("INTEGER","NUMBER");
			typeMap.put("LONG","NUMBER");
			typeMap.put("BIGINT","NUMBER");		
			typeMap.put("DECIMAL","NUMBER");
			typeMap.put("NUMERIC","NUMBER");
			typeMap.put("DOUBLE","FLOAT");
			typeMap.put("BIT","BOOLEAN");
			typeMap.put("TIMESTAMP","TIMESTAMP");
			typeMap.put("DATE","DATE");
			typeMap.put("TIME","TIME");
			typeMap.put("TEXT","VARCHAR");
			typeMap.put("VARIANT","VARIANT");
			typeMap.put("OBJECT","VARCHAR");
			typeMap.put("ARRAY","VARCHAR");
			typeMap.put("BOOL","BOOLEAN");
			typeMap.put("UUID","VARCHAR");
		}
	}
		
	/**
	 * Only AbstractNode statements render, through their own describe text; any other statement
	 * yields null.
	 */
	@Override
	public String renderStatement(SqlStatement x) throws Exception
	{
		if (x instanceof AbstractNode)
		{
			return ((AbstractNode) x).describe();
		}

		return null;
	}
	
	/**
	 * Recognises stage-related statements by their first keyword and wraps the whole remaining
	 * text unparsed, advancing the reader past all of it so nothing is tokenised further. It
	 * returns null for anything else, including CREATE or DESCRIBE when STAGE is not among the
	 * looked-ahead tokens checked below.
	 */
	@Override
	public SqlStatement parseStatement(RawName rawName) throws Exception {		
		
		SqlStatement statement = null;
		Token keyword = rawName.peek();
		
		if (StringUtils.equalsIgnoreCase(keyword.text,"PUT")) {
			statement = new StageRequest(null,rawName.remaining());
			rawName.advance(rawName.remaining().length());
		} else if (StringUtils.equalsIgnoreCase(keyword.text,"GET")) {
			statement = new StageDescribeRequest(null,rawName.remaining());
			rawName.advance(rawName.remaining().length());
		} else if (StringUtils.equalsIgnoreCase(keyword.text,"COPY")
				|| StringUtils.equalsIgnoreCase(keyword.text,"REMOVE")
				|| StringUtils.equalsIgnoreCase(keyword.text,"RM")
				|| StringUtils.equalsIgnoreCase(keyword.text,"LIST") ) {
			statement = new StageCommand(rawName.remaining(),null);
			rawName.advance(rawName.remaining().length());
		} else if (StringUtils.equalsIgnoreCase(keyword.text,"CREATE") 
				|| StringUtils.equalsIgnoreCase(keyword.text,"DESC") || StringUtils.equalsIgnoreCase(keyword.text,"DESCRIBE")) {
			// Only the second and third of the three looked-ahead tokens are compared with STAGE.
			Token[] q = rawName.lookAhead(3);
			if (StringUtils.equalsIgnoreCase(q[1].text, "STAGE") || StringUtils.equalsIgnoreCase(q[2].text,"STAGE")) {
				statement = new StageCommand(rawName.remaining(),null);
				rawName.advance(rawName.remaining().length());			
			}
		}
		
		return statement;
	}

	
	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseTypes.SNOWFLAKE;
	}

	/**
	 * Joins catalog, schema and name with dots, skipping null parts and an empty name; for
	 * example, a null catalog, schema S and name T give S.T after escaping. The name dual is
	 * returned as is, so it is never qualified.
	 */
	@Override
	public String formatQualifiedName(InformationSchemaQueryBuilder q) throws Exception {
		
		if (StringUtils.equalsIgnoreCase(q.getName(), "dual")) {
			return q.getName();
		}
		
		StringBuffer sb = new StringBuffer();
		if (q.getCatalog() != null) {
			sb.append(QueryExecutor.escapeDoubleQuotes(q.getCatalog()));
		}
		if (q.getSchema() != null) {
			if (sb.length() > 0) sb.append(".");
			sb.append(QueryExecutor.escapeDoubleQuotes(q.getSchema()));
		}
		if (StringUtils.isNullOrEmpty(q.getName()) == false) {
			if (sb.length() > 0) sb.append(".");
			sb.append(QueryExecutor.escapeDoubleQuotes(q.getName()));
		}
		return sb.toString();
	}
	
	/**
	 * Renders only the action clause of an ALTER TABLE, with a leading space, for ALTER_COLUMN and
	 * ADD_COLUMN actions; any other action or action type yields null. Several columns are
	 * separated by commas inside one clause.
	 */
	@Override
	public String formatAlterAction(AlterAction alter) throws Exception {
		
        if (alter instanceof ModifyColumnAction) {                         
            ModifyColumnAction alterCol = (ModifyColumnAction) alter;            
            if (alterCol.getActionType() != AlterActionType.ALTER_COLUMN) {
                return null;  
            }
            
            StringBuilder sb = new StringBuilder();
            sb.append(" ALTER ");
            
            ExpressionList list = alterCol.getColumns();
            for (int i=0;i<list.size();i++) {
                sb.append("COLUMN ");
                ColumnDefinition column = (ColumnDefinition) list.get(i);
                sb.append(QueryExecutor.escapeDoubleQuotes(column.name)).append(" ").append(buildColumnType(column));
                // Default and NOT NULL are emitted as extra comma-separated SET clauses after the
                // type; for example, a NOT NULL INT column c with default 0 renders COLUMN c
                // NUMBER(10, 0), c SET DEFAULT 0, c SET NOT NULL.
                if (StringUtils.isNullOrEmpty(column.defaultValue) == false) {
                    sb.append(", ").append(QueryExecutor.escapeDoubleQuotes(column.name));   
                    sb.append(" SET DEFAULT " + column.defaultValue);                 
                }                                
                if (column.nullable == false) {
                    sb.append(", ").append(QueryExecutor.escapeDoubleQuotes(column.name));                                         
                    sb.append(" SET NOT NULL");                  
                }   
                    
                if (i < list.size() - 1) {
                    sb.append(", "); 
                }
            }
            
            return sb.toString();
        } else if (alter instanceof AddColumnAction) {
            AddColumnAction alterCol = (AddColumnAction) alter;
            if (alterCol.getActionType() != AlterActionType.ADD_COLUMN) {
                return null;  
            }         
            
            StringBuilder sb = new StringBuilder();
            sb.append(" ADD ");
            
            ExpressionList list = alterCol.getColumns();
            for (int i=0;i<list.size();i++) {
                sb.append("COLUMN ");
                // IF NOT EXISTS is written only once, after the first COLUMN keyword.
                if (i == 0 && alterCol.isIfNotExists()) {
                    sb.append("IF NOT EXISTS ");
                }
                ColumnDefinition column = (ColumnDefinition) list.get(i);
                sb.append(QueryExecutor.escapeDoubleQuotes(column.name)).append(" ").append(buildColumnType(column));
                if (StringUtils.isNullOrEmpty(column.defaultValue) == false) {
                    sb.append(" DEFAULT " + column.defaultValue);
                }
                
                if (StringUtils.isNullOrEmpty(column.identity) == false) {
                    sb.append(" " + column.identity);                 
                }            
                
                if (column.nullable == false) {
                    sb.append(" NOT NULL");                  
                }   
                    
                if (column.unique == true) {
                    sb.append(" UNIQUE");
                }                
                
                if (column.primaryKey == true) {
                    sb.append(" PRIMARY KEY");
                }                    
                
                if (i < list.size() - 1) {
                    sb.append(", "); 
                }                  
            }
            
            return sb.toString();
        }    		
        
		return null;
	}
	
	/**
	 * Builds name, type, NOT NULL, IDENTITY, DEFAULT and UNIQUE in that order; a column with an
	 * empty type yields null.
	 */
	@Override
	public String formatColumnDefinition(ColumnDefinition column) throws Exception {
		if (StringUtils.isNullOrEmpty(column.type) == false) {
			StringBuilder sql = new StringBuilder();
			sql.append(QueryExecutor.escapeDoubleQuotes(column.name)).append(" ");
			sql.append(buildColumnType(column));
			
			if (column.nullable == false) {
				sql.append(" NOT NULL");
			}
			
			// Any non-empty identity value becomes the bare IDENTITY keyword, and only when the
			// mapped type is NUMBER: INT maps to NUMBER and gets it, while VARCHAR does not.
			if (StringUtils.isNullOrEmpty(column.identity) == false) {
				String toAuto = column.type;
				if (typeMap.containsKey(toAuto.toUpperCase())) {
					toAuto = typeMap.get(toAuto.toUpperCase());
				} else {
					toAuto = toAuto.toUpperCase();
				}
				if (StringUtils.equalsIgnoreCase(toAuto,"NUMBER")) {
					sql.append(" ").append("IDENTITY");
				}
			}
			if (StringUtils.isNullOrEmpty(column.defaultValue) == false) {
				sql.append(" DEFAULT " + column.defaultValue);
			}
			if (column.unique == true) {
				sql.append(" UNIQUE");
			}				
			
			return sql.toString();
		}
		
		return null;
	}
	
	/**
	 * Lists the escaped names of each primaryKey column in declaration order, so id and org give
	 * PRIMARY KEY(id, org); when no column is marked, the base dialect decides.
	 */
	@Override
	public String formatPrimaryKey(ExpressionList<ColumnDefinition> cols)
			throws Exception {
		
		StringBuilder primarys = new StringBuilder();
		for (ColumnDefinition col : cols) {
			if (col.primaryKey == true) {
				if (primarys.length() > 0) {
					primarys.append(", ");
				}
				primarys.append(QueryExecutor.escapeDoubleQuotes(col.name));
			}
		}
		
		if (primarys.length() > 0) {
			primarys.insert(0, "PRIMARY KEY(");
			primarys.append(")");
			return primarys.toString();
		}

		return super.formatPrimaryKey(cols);
	}
	
	/**
	 * Returns null for a PRIMARY or CONSTRAINT clause so table-level constraints are not read as
	 * columns; STRING and TEXT column types are normalised to VARCHAR.
	 */
	@Override
	public ColumnDefinition parseColumnDefinition(RawName rawName) throws Exception {
		Token key = rawName.peek();
		if (key.is("PRIMARY") || key.is("CONSTRAINT")) {
			return null;
		}
		
		ColumnDefinition def = super.parseColumnDefinition(rawName);
		if (StringUtils.equalsIgnoreCase(def.type, "STRING") || StringUtils.equalsIgnoreCase(def.type, "TEXT")) {
			def.type = "VARCHAR";
		}
		
		return def;
	}
	
	/**
	 * LISTAGG is re-rendered as a plain function call through a fresh Snowflake formatter,
	 * followed by its WITHIN GROUP order and its OVER window when present.
	 */
	@Override
	public String formatFunction(Expression expr) throws Exception {
				
		if (expr instanceof ListAggCall) {
			
			ListAggCall call = (ListAggCall)expr;
			
			SqlGenerator generator = new SqlFormatter();
			generator.setDatabaseType(DatabaseTypes.SNOWFLAKE);
			
			StringBuilder sb = new StringBuilder();
			
			FunctionNode fc = new FunctionNode(call.getName(),call.getArguments());
			sb.append(generator.formatFunction(fc));
			
			if (call.getWithinGroup() != null) {
				sb.append(" WITHIN GROUP (ORDER BY ").append(generator.renderOrderBy(call.getWithinGroup().getOrderBy())).append(")");
			}
			
			if (call.getWindowSpec() != null) {
				sb.append(generator.renderOver(call.getWindowSpec()));
			}
			
			return sb.toString();
			
		} else if (expr instanceof FunctionNode) {
			FunctionNode fc = (FunctionNode)expr;
			// COUNT_BIG is rewritten to COUNT, keeping its arguments and window; other functions
			// fall through to the base dialect.
			if (StringUtils.equalsIgnoreCase("COUNT_BIG",fc.getName())) {
				return new SqlFormatter().format(new FunctionNode("COUNT",fc.getArguments(),fc.getWindowSpec()));
			}
		}
				
		return super.formatFunction(expr);
	}
	
	/**
	 * Parses LISTAGG(args) with optional WITHIN GROUP (ORDER BY ...) and OVER clauses into a
	 * ListAggCall; every other function goes to the base parser. The LISTAGG token must be an
	 * identifier, not a keyword.
	 */
	@Override
	public Expression parseFunction(RawName rawName) throws Exception {

		Token next = rawName.peek();
		if (next.is("LISTAGG") && next.type == TokenType.Identifier) {

			rawName.next();

			next = rawName.peek();
			SelectStatement context = new SelectStatement();

			if (next.equals(Token.LEFT_PAREN)) {
				ExpressionList<Expression> args = new ExpressionList<Expression>();

				rawName.next();
				next = rawName.peek();
				// Each argument is DISTINCT expr, a wildcard or an expression; a following comma
				// is consumed, and the loop stops once the peeked token is the closing
				// parenthesis, which expect then consumes.
				do {

					if (next.is("DISTINCT") && next.type == TokenType.Keyword) {
						rawName.next();
						ExpressionList<Expression> inner = new ExpressionList<Expression>();
						inner.add(parseExpression(rawName, context));
						args.add(new FunctionNode("DISTINCT", inner));
					} else if (next.is("*")) {
						rawName.next();
						args.add(new Wildcard(null));
					} else {
						Expression arg = parseExpression(rawName, context);
						if (arg != null) {
							args.add(arg);
						}
					}

					next = rawName.peek();

					if (next.is(",")) {
						rawName.next();
					}

				} while (!next.equals(Token.RIGHT_PAREN));

				rawName.expect(Token.RIGHT_PAREN.text);

				WithinGroupClause wg = null;
				if (rawName.peek().is("WITHIN")) {
					rawName.expect("WITHIN");
					rawName.expect("GROUP");
					rawName.expect(Token.LEFT_PAREN.text);
					// The ORDER BY is parsed into the scratch SelectStatement and then taken back
					// out of it for the clause.
					NameParser.parseOrderBy(context, rawName, this); // order by
					rawName.expect(Token.RIGHT_PAREN.text);
					wg = new WithinGroupClause(context.getOrderBy());
				}

				WindowSpec over = null;
				if (rawName.peek().is("OVER")) {
					over = NameParser.parseOverClause(rawName, context, this);
				}

				return new ListAggCall("LISTAGG", args, over, wg);

			}

		}
		
		return super.parseFunction(rawName);
	}
	
	@Override
	public String renderSchemaObject(BaseExpression schemaObjectExpression) throws Exception {
		
		return quoteIdentifier(schemaObjectExpression.getName(),"\"","\"");
	}
	
	/**
	 * Wraps the name in the first character of each delimiter and doubles each embedded double
	 * quote, so a"b becomes "a""b". An empty name or any empty delimiter returns the name
	 * unchanged, and a null delimiter switches both delimiters to double quotes.
	 */
	@Override
	public String quoteIdentifier(String name, String leftDelimter, String rightDelimiter) throws Exception {
		if (StringUtils.isNullOrEmpty(name)) {
			return name;
		}
		
		if ((leftDelimter != null && 0 == leftDelimter.length())
				|| (rightDelimiter != null && 0 == rightDelimiter.length())) {
			return name;
		}
		
		if (null == leftDelimter || null == rightDelimiter) {
			rightDelimiter = leftDelimter = "\"";
		}
		
		char left = leftDelimter.charAt(0);
		char right = rightDelimiter.charAt(0);

		// double each embedded quote
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (ch == '"') {
				builder.append('"');
			}

			builder.append(ch);
		}

		return left + builder.toString() + right;
	}
	
	/**
	 * Maps the type through typeMap and appends a length only for VARCHAR, CHAR and BINARY with a
	 * positive size, or a precision for NUMBER. A missing or unparsable size counts as zero and
	 * adds no length.
	 */
	private String buildColumnType(ColumnDefinition column) throws FunctionException {
		String type = column.type;
		// UUID columns are forced to size 40 on the passed-in column itself, so they render as
		// VARCHAR(40).
		if(StringUtils.equalsIgnoreCase(type,"UUID") ){
			column.size = "40";
		}
		int colSize = StringUtils.toInt(column.size, 0);
		if (typeMap.containsKey(type.toUpperCase())) {
			type = typeMap.get(type.toUpperCase());
		} else {
			type = type.toUpperCase();
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append(type);
		if (type.equals("VARCHAR")) {
			if (colSize > 0) {
				// Sizes above the VARCHAR limit are capped and a warning is recorded, so TEXT of
				// size 200000000 becomes VARCHAR(134217728); within the limit the original size
				// text is copied.
				if (colSize <= 134217728) {
					builder.append("(").append(column.size).append(")");
				} else {
					builder.append("(").append(134217728).append(")");
					warnings.add(MessageFormatter.format("Creating column '{0}' failed due to limitations in Snowflake. The specified size is '{1}', but the maximum size in Snowflake is '{2}'.", new String[] { column.name, colSize + "", "134217728"}));
				}
			}
		} else if (type.equals("CHAR")) {
			if (colSize > 0) {
				builder.append("(").append(column.size).append(")");
			}
		} else if (type.equals("BINARY")) {
			// BINARY is capped the same way at 67108864.
			if (colSize > 0) {
				if (colSize <= 67108864) {
					builder.append("(").append(column.size).append(")");
				} else {
					builder.append("(").append(67108864).append(")");
					warnings.add(MessageFormatter.format("Creating column '{0}' failed due to limitations in Snowflake. The specified size is '{1}', but the maximum size in Snowflake is '{2}'.", new String[] { column.name, colSize + "", "67108864"}));
				}
			}
		} else if (type.equals("NUMBER")) {
			builder.append(buildNumberType(column));
		}	
		
		return builder.toString();
	}	
	
	/**
	 * Chooses the precision from the original, unmapped type name: TINYINT and BYTE get (3, 0),
	 * SMALLINT (5, 0), INT and INTEGER (10, 0), and BIGINT and LONG (19, 0) unless a size above 19
	 * is given.
	 */
	private String buildNumberType(ColumnDefinition column) throws FunctionException {
		if (StringUtils.equalsIgnoreCase(column.type, "TINYINT")
				|| StringUtils.equalsIgnoreCase(column.type, "BYTE")) {
			return "(3, 0)";
		} else if (StringUtils.equalsIgnoreCase(column.type, "SMALLINT")) {
			return "(5, 0)";
		} else if (StringUtils.equalsIgnoreCase(column.type, "INT")
				|| StringUtils.equalsIgnoreCase(column.type, "INTEGER")) {
			return "(10, 0)";
		} else if (StringUtils.equalsIgnoreCase(column.type, "BIGINT")
				|| StringUtils.equalsIgnoreCase(column.type, "LONG")) {
			if (StringUtils.toInt(column.size,0) <= 19) {
				return "(19, 0)";
			}
		} 
		
		// Everything else gets the given size or 38, plus the scale when set: DECIMAL with size 12
		// and scale 2 gives (12,2), SHORT with no size gives (38), and BIGINT with size 25 gives
		// (25).
		StringBuilder sb = new StringBuilder();
		int size = StringUtils.toInt(column.size,0);		
		sb.append("(");
		if (size > 0) {				
			sb.append(column.size);
		} else {
			sb.append("38");
		}
		if (StringUtils.isNullOrEmpty(column.scale) == false) {
			sb.append(",").append(column.scale);
		}
		sb.append(")");
		
		return sb.toString();
	}	
}
