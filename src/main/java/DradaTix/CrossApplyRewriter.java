/*
 * Rewrites a SELECT whose FROM reference carries a CROSS APPLY chain of table-valued functions
 * into inner joins against generated derived tables. rewriteQuery clones the statement and passes
 * the FROM reference to rewriteCrossApply. That method recurses into joined references first, then
 * uses rewriteTableRefs to qualify unqualified column arguments and fill in default columns, and
 * finally wraps each lateral entry in a nested SELECT named with the '_ca1234567890' prefix. Two
 * stacks, shared through the recursion, hold the reference names and their column lists visible at
 * each point, and every push is popped before its method returns. A null result means nothing was
 * rewritten.
 */
package DradaTix;

import java.sql.Types;
import java.util.HashSet;
import java.util.Stack;

class CrossApplyRewriter extends SqlRewriter {
  /**
   * True only for the derived-table references this class generates, whose names are the fixed
   * prefix followed by an ordinal; false for a null reference or a null name.
   */
  public static boolean isCrossApplyAlias(InformationSchemaQueryBuilder from) {
    return from != null
        && from.getName() != null
        && from.getName().startsWith("_ca1234567890");
  }

  /**
   * Returns a copy of the reference with its lateral chain rebuilt, or the same object when no
   * entry needed changes. Function arguments are rewritten in place during the walk, so each
   * entry's arguments see only the references pushed before it.
   */
  private static InformationSchemaQueryBuilder rewriteTableRefs(InformationSchemaQueryBuilder from, Stack<String> leftRefs, Stack<String[]> outputColumns) throws Exception {
    // We need to build result table refs in reversed order, so we will build a stack of entries and pop them later
    Stack<LateralEntry> tableFunctions = new Stack<>();
    // Forward pass: each entry is pushed on both stacks after its own arguments are rewritten, so
    // a later function can refer to an earlier entry's alias or columns.
    for (LateralEntry table = from.getLateral(); table != null; table = table.getNext()) {
        tableFunctions.push(table);
        rewriteFunctionArgs(table.getFunction(), leftRefs, outputColumns);
        // An entry without an alias is known by its function name.
        leftRefs.push(StringUtils.isNullOrEmpty(table.getAlias()) ? table.getFunction().getName() : table.getAlias());
        String[] cols = new String[table.getColumns().size()];
        for (int i = 0; i < table.getColumns().size(); i++) {
            cols[i] = ((ColumnDef) table.getColumns().get(i)).name;
        }
        outputColumns.push(cols);
    }

		boolean refsChanged = false;
    LateralEntry rewritedTableRefs = null;
    // The backward pass rebuilds the singly linked chain from its tail, so the result keeps the
    // original order: for A -> B, B is handled first and becomes the tail, then A is linked in
    // front of it.
    while (tableFunctions.size() > 0) {
      LateralEntry entry = tableFunctions.pop();
      ExpressionList columns = entry.getColumns();
      // An entry is recreated when it lacks an alias or columns, or once any later entry was
      // recreated, because its next link must then point at the new tail.
      if (refsChanged || StringUtils.isNullOrEmpty(entry.getAlias()) || columns.size() == 0) {
        // STRING_SPLIT without a column list gets a default varchar column named "value"
        if (columns.size() == 0 && StringUtils.equalsIgnoreCase(entry.getFunction().getName(), "STRING_SPLIT")) {
          ColumnDef column = new ColumnDef();
          column.name = "value";
          column.dataType = "varchar";
          column.length = "2000";
          columns.add(column);
        }

        rewritedTableRefs = new LateralEntry(entry.getFunction(), entry.getAlias(), columns, rewritedTableRefs);
        // All entries processed after this one must be recreated
        refsChanged = true;
      } else {
        // An unchanged entry is reused as is; its original next link is still valid because
        // nothing after it was replaced.
        rewritedTableRefs = entry;
      }

      // These pops mirror the forward pass, so the stacks end in the state the caller passed in.
      leftRefs.pop();
      outputColumns.pop();
    }

    // If nothing changed return the original node
    return refsChanged ?
        InformationSchemaQueryBuilder.create(
                    from.getCatalog(), from.getSchema(), from.getName())
                .alias(from.getAlias())
                .with(from.getJoin())
                .with(from.getReference())
                .with(from.getSubquery())
                .with(from.getUnpivot())
                .with(from.getPivot())
                .with(rewritedTableRefs) // lateral
                .with((SampleClause) null)
                .build() :
        from;
  }

  /**
   * When a different expression comes back it is swapped in at the same index; the argument list
   * is changed in place, not copied.
   */
  private static void rewriteFunctionArgs(FunctionNode call, Stack<String> leftRefs, Stack<String[]> outputColumns) throws Exception {
    ExpressionList args = call.getArguments();
    for (int j = 0; j < args.size(); j++) {
      Expression arg = (Expression) args.get(j);
      Expression rewrited = rewriteExpression(arg, leftRefs, outputColumns);
      if (arg != rewrited) {
        args.removeAt(j);
        args.add(j, rewrited);
      }
    }
  }

  /**
   * Nested calls are rewritten in place and returned unchanged; wildcards and other non-column
   * expressions pass through untouched. Only an unqualified column reference is replaced, by one
   * qualified with its owning reference.
   */
  private static Expression rewriteExpression(Expression arg, Stack<String> leftRefs, Stack<String[]> rightRefs) throws Exception {
    if (arg instanceof FunctionNode) {
      rewriteFunctionArgs((FunctionNode) arg, leftRefs, rightRefs);
    } else if (!(arg instanceof Wildcard)) {
      if (arg instanceof ColumnReference) {
        ColumnReference column = (ColumnReference) arg;
        if (column.getTable() == null) {
          // The bottom of the stack is the outermost FROM reference. With only one visible
          // reference it owns the column; otherwise the resolver chooses, using the names and
          // column lists.
          String owner = leftRefs.get(0);
          if (leftRefs.size() > 1) {
            owner = ColumnResolver.resolve(column.getName(), leftRefs, rightRefs);
          }

          // Bind the unqualified column to the table reference that provides it
          InformationSchemaQueryBuilder root = InformationSchemaQueryBuilder.named(owner).build();
          arg = new ColumnReference(root, column.getName(),
            column.getDataType(), column.getLocation(), column.getOptions());
        }
      }
    }

    return arg;
  }


	//
	// Constructor
	//
	// @param node the rewrite context
	// @param listener listens for rewrite events
	//
	public CrossApplyRewriter(
			RewriteContext node,
			ErrorListener listener) {
		super(node, listener);
	}

  /**
   * Returns the rewritten reference, or null when neither this reference nor anything joined to it
   * has a CROSS APPLY.
   */
  private static InformationSchemaQueryBuilder rewriteCrossApply(
        InformationSchemaQueryBuilder from,
        QueryContext root,
        ExpressionList<ValueNode> ctes,
        HashSet<String> tableFunctions,
        Stack<String> leftRefs,
        Stack<String[]> rightRefs) throws Exception {
    // A plain reference is pushed with the column list '*'. The finally block pops both entries,
    // even when an error is thrown.
    leftRefs.push(from.hasAlias() ? from.getAlias() : from.getName());
    rightRefs.push(new String[]{"*"});
    try {
        JoinSource joinSource = from.getJoin();
        // Rewrite the joined table references first
        if (joinSource != null) {
          // Joined references are rewritten first, so the derived tables built below attach to the
          // already rewritten join.
          InformationSchemaQueryBuilder rewrite = rewriteCrossApply(joinSource.getTable(), root, ctes, tableFunctions, leftRefs, rightRefs);
          if (rewrite != null) {
            joinSource = new JoinSource(joinSource.getJoinType(), rewrite, joinSource.getCondition(), joinSource.getUsing(), joinSource.getOptions());
            if (!from.hasCrossApply()) {
              // No CROSS APPLY here but the joined side changed: return the
              // reference with the rewritten join
              return InformationSchemaQueryBuilder.create(from.getCatalog(), from.getSchema(), from.getName())
                .alias(from.getAlias())
                .with(joinSource)
                .with(from.getReference())
                .with(from.getSubquery())
                .with(from.getUnpivot())
                .with(from.getPivot())
                .with(from.getSample())
                .build();
            }
          }
        }

        if (!from.hasCrossApply()) {
          return(null);
        }

        // Each cross-applied function becomes a subquery joined to the
        // previous references under its alias
        InformationSchemaQueryBuilder rewrite = rewriteTableRefs((InformationSchemaQueryBuilder)from.clone(), leftRefs, rightRefs);
        int ordinal = 1;
        // Collect the lateral chain on a stack so it is processed in reverse order
        Stack<LateralEntry> outRefs = new Stack<>();
        // Reversing the chain means the last entry is wrapped first and sits innermost with
        // ordinal 1, while the first entry ends up outermost with the highest ordinal.
        for (LateralEntry next = rewrite.getLateral(); next != null; next = next.getNext()) {
          outRefs.push(next);
        }

        int queryCount = outRefs.size();
        while (outRefs.size() > 0) {
          LateralEntry reference = outRefs.pop();

          // Build argument list
          ExpressionList args = new ExpressionList();
          FunctionNode source = (FunctionNode) reference.getFunction().clone();
          String alias = reference.getAlias();

          // An alias can be omitted only when the chain has a single entry.
          if (StringUtils.isNullOrEmpty(alias)) {
            // A missing alias is only allowed when there is one item in the
            // CROSS APPLY chain
            if (queryCount > 1) {
              throw ErrorFactory.create(new MessageBuilder(393217, "Table-valued function '" + source.getName() + "' in CROSS APPLY clause requires an alias"));
            }
          } else {
            // Aliases are recorded in lowercase in the caller's set.
            tableFunctions.add(alias.toLowerCase());
          }

          ExpressionList columns = reference.getColumns();
          String cloneName;
          // With a column list, the call carries OUTPARNUM, then P1..Pn naming each output column
          // as alias.column (or just the column without an alias), then INPARNUM, the original
          // arguments and CA. For alias t with columns a and b and one argument x this gives
          // OUTPARNUM=2, P1='t.a', P2='t.b', INPARNUM=1, x, CA.
          if (columns.size() > 0) {
            // Explicit output schema
            args.add(new NamedArg("OUTPARNUM", new ValueNode(new Literals(Types.INTEGER, Integer.valueOf(columns.size()), null))));
            for (int j = 0; j < columns.size(); j++) {
              ColumnDef column = (ColumnDef) columns.get(j);
              // Populate named output parameters
              String ctxParameterValue = StringUtils.isNullOrEmpty(alias) ?  column.name : alias + "." + column.name;
              args.add(
                  new NamedArg("P" + (j + 1),
                    new ValueNode(new Literals(ValueType.STRING, ctxParameterValue))));
            }
            // Add the original arguments
            args.add(new NamedArg("INPARNUM", new ValueNode(new Literals(Types.INTEGER, Integer.valueOf(source.getArguments().size()), null))));
            for (Expression arg: source.getArguments()) {
              args.add((Expression)arg.clone());
            }
            // Build string representation and add as another argument
            LateralEntry clone = new LateralEntry(reference.getFunction(), reference.getAlias(), reference.getColumns(), null);
            String ca = SqlGenerator.getInstance().generate(clone);
            if (ca == null) {
              throw ErrorFactory.create(new MessageBuilder(393217, RewriteMessages.SQL_GENERATION_FAILED));
            }
            args.add(new NamedArg("CA", new ValueNode(new Literals(ValueType.STRING, ca))));
            cloneName = RewriteMessages.CROSS_APPLY_FUNCTION;
          } else {
            // Without a column list, a function that requires a WITH clause is rejected, and any
            // other function is passed whole as the single argument.
            if (TableFunctions.requiresWithClause(source.getName())) {
              throw ErrorFactory.create(new MessageBuilder(393217, "Cross apply table valued function '" + source.getName() + "' should be used with WITH clause."));
            }
            // Table function without explicit output schema
            args.add(source);
            cloneName = Placeholders.FUNCTION_NAME;
          }

          // Build static function invocation
          FunctionNode fnSelect = new FunctionNode(cloneName, args);
          ExpressionList stmtList = new ExpressionList();
          stmtList.add(fnSelect);
          // Each derived table selects the call from the placeholder '#dummy' under the entry's
          // alias. It carries the outer query's CTEs so its arguments can still refer to them.
          SelectStatement statement = new NestedSelect(new SelectStatement(root), false, NestedSelect.Mode.None);
          // Add original query CTEs
          statement.setWithClause(ctes);
          statement.setSelectList(stmtList);
          statement.setFrom(
            InformationSchemaQueryBuilder.named("#dummy").alias(alias).build());

          // The wrapper takes the current join chain as its own join and then becomes the new join
          // target, so each new wrapper nests the previous ones.
          InformationSchemaQueryBuilder wrapper =
            InformationSchemaQueryBuilder.create(null, null, "_ca1234567890" + (ordinal++))
              .alias(alias)
              .with(joinSource)
              .with((InformationSchemaQueryBuilder)null)
              .with(statement) // subquery
              .with((Pivot)null)
              .with((LateralEntry)null) // lateral
              .with((SampleClause)null)
              .build();
          // The inner join has no condition.
          joinSource = new JoinSource(JoinType.INNER, wrapper, null);
        }

        // The result keeps the reference's name, alias and other parts but drops its lateral chain
        // and sample clause, because the chain now lives in the joins.
        return(InformationSchemaQueryBuilder.create(
                rewrite.getCatalog(), rewrite.getSchema(), rewrite.getName())
            .alias(rewrite.getAlias())
            .with(joinSource)
            .with(rewrite.getReference())
            .with(rewrite.getSubquery())
            .with(rewrite.getUnpivot())
            .with(rewrite.getPivot())
            .build());
    } finally {
      leftRefs.pop();
      rightRefs.pop();
    }
  }

  //
  // Rewrites CROSS APPLY clause
  //
  @Override
  protected SelectStatement rewriteQuery(
      RewriteContext node)
    throws Exception {
    SqlStatement inputQuery = node.getStatement();

    // Only SELECT statements are handled; null signals that nothing was rewritten.
    if (!(inputQuery instanceof SelectStatement))
      return null;

    InformationSchemaQueryBuilder from = ((SelectStatement) inputQuery).getTable();
    SelectStatement result = null;

    HashSet<String> tableFunctions = new HashSet<>();
    Stack<String> leftRefs = new Stack<>();
    Stack<String[]> rightRefs = new Stack<>();

    // The FROM reference is read from the input statement, but the result is set on the clone,
    // whose context and CTEs feed the generated subqueries.
    result = (SelectStatement) inputQuery.clone();
    InformationSchemaQueryBuilder rewrittenFrom = rewriteCrossApply(from, result.getContext(), result.getWithClause(), tableFunctions, leftRefs, rightRefs);
    if (rewrittenFrom == null) {
      return null;
    }

    result.setFrom(rewrittenFrom);
    return(result);
  }

  //
  // Calls the base implementation with the flag always set to false.
  //
  // @param options the rewrite operation flags
  // @param node the rewrite context
  // @param incrementTransformOrder ignored; false is passed on
  //
  @Override
  protected Rewritten rewrite(
      RewriteOptions options,
      RewriteContext node,
      boolean incrementTransformOrder)
      throws Exception {
    return super.rewrite(options, node, false);
  }
}
