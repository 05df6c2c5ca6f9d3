package DradaTix;

/**
 * Improve on the base value comparer
 * If we know for sure that col1 = a. The col1 = b will always be false
 */
public class ContradictionChecker extends ValueComparer {


    /**
     * The flags widen what the base comparer attempts, but compareRaw below still answers -99 for
     * any string or mixed-type pair.
     */
    public ContradictionChecker() {
        this.compareAcrossTypes = true;
        this.compareStrings = true;
        this.compareCharWithString = true;
    }

    /**
     * Checks whether the right side of the comparison is made of constant values
     * that can take part in a contradiction check.
     */
    public boolean isRedundantNullCheck(ComparisonNode base) {
        // Returns true only for a constant right side: a single value, which must be non-null
        // under a comparison operator, or an IN / NOT IN list of non-null constant values.
        Expression right = base.getRight();
        if (right instanceof ValueNode) {
            // If the right is not a constant then no contradiction possible
            if (!right.isConstant()) return false;

            // Comparison operators only qualify with a non null value
            Operator compareOp = base.getOperator();
            // Comparison operators include LIKE and CONTAINS here; a null constant under them
            // disqualifies, while IS, DISTINCT_FROM and similar accept it.
            if (this.isComparisonOperator(compareOp)) {
                return !right.getValue().isNull();
            }

            // every other operation with a constant
            return true;
        }
        if (right instanceof ListNode) {
            // Only IN / NOT IN lists made entirely of non null constants qualify
            Operator compareOp = base.getOperator();
            if (compareOp == Operator.IN || compareOp == Operator.NOT_IN) {
                Expression[] expressions = ((ListNode) right).getItems();
                // A null or empty item array falls through to false, as do lists under any
                // operator other than IN / NOT IN.
                if (expressions != null && expressions.length > 0) {
                    for (Expression expr : expressions) {
                        if (!(expr instanceof ValueNode)) return false;
                        if (!expr.isConstant()) return false;
                        if (expr.getValue().isNull()) return false;
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares two nodes to determine if they are contradictory.
     */
    @Override
    public boolean isContradictory(ComparisonNode first, ComparisonNode second, int maxPrecision, QueryContext context) {
        // Find the operators of each comparison node and the corresponding expressions
        Operator op1 = first.getOperator();
        Operator op2 = second.getOperator();
        Expression value1 = first.getRight();
        Expression value2 = second.getRight();

        // First try basic contradiction i.e. returns a false or true if the result is consistent
        // For example if the two nodes are x is null and X > 5 we can assume a contradiction
        ContradictionResult cr = this.combinedContradiction(op1, value1, op2, value2);
        if (cr == ContradictionResult.CONTRADICTORY) return true;
        if (cr == ContradictionResult.NOT_CONTRADICTORY) return false;

        // Contradiction is only possible if both operators are comparison operators
        if (this.isNonComparisonOperator(op1) || this.isNonComparisonOperator(op2)) return false;

        // If either side is a list node, pass it first
        if (value1 instanceof ListNode) return this.inListContradiction(op1, (ListNode) value1, op2, value2);
        // When only the second value is a list, the arguments are swapped so the list is always
        // passed first; with two lists, the first node's list leads.
        if (value2 instanceof ListNode) return this.inListContradiction(op2, (ListNode) value2, op1, value1);

        // Both are not list nodes, we can compare them
        ValueComparer.Result r = this.compare(value1, value2, -99);
        // An unknown ordering can never prove a contradiction, so it answers false.
        if (r == ValueComparer.Result.NOT_COMPARABLE) return false;

        // For example if x > 5 and x < 5 then  > and < contradict
        return this.operatorsContradict(op1, op2, r);
    }

    /**
     * This is not the negation of isComparisonOperator: IS, IS_NOT and both DISTINCT forms count
     * as comparisons here, while LIKE and CONTAINS do not, so LIKE / CONTAINS pairs stop with
     * false after the null rules.
     */
    private boolean isNonComparisonOperator(Operator operator) {
        switch (operator) {
            case EQUAL:
            case NOT_EQUAL:
            case IS:
            case IS_NOT:
            case DISTINCT_FROM:
            case NOT_DISTINCT_FROM:
            case IN:
            case NOT_IN:
            case BIGGER:
            case SMALLER:
            case BIGGER_EQUAL:
            case SMALLER_EQUAL:
                return false;
            default:
                return true;
        }
    }

    /**
     * Compare two literals; strings and literals of different types are not comparable
     */
    @Override
    public int compareRaw(Literals first, Literals second) {
        // A STRING on either side, or two different types, yields -99 without consulting the base
        // comparer.
        ValueType type1 = first.getType();
        if (type1 == ValueType.STRING) {
            return -99;
        }
        ValueType type2 = second.getType();
        if (type2 == ValueType.STRING) {
            return -99;
        }
        if (type1 != type2) return -99;
        return super.compareRaw(first, second);
    }

    /**
     * True for a DISTINCT FROM between two literal nodes with equal values
     */
    public boolean isDistinctFromEqualLiterals(ComparisonNode base) {
        // Equality is decided on the nodes' text, not through compareRaw.
        if (base.getOperator() == Operator.DISTINCT_FROM) {
            Expression left = base.getLeft();
            if (left instanceof ValueNode) {
                Expression right = base.getRight();
                if (right instanceof ValueNode) {
                    return StringUtils.isEqual(((ValueNode) left).getText(), ((ValueNode) right).getText());
                }
            }
        }
        return false;
    }

    /**
     * NOT_APPLICABLE means the null rules have no opinion and the caller goes on to the value
     * comparison.
     */
    enum ContradictionResult {
        CONTRADICTORY,
        NOT_CONTRADICTORY,
        NOT_APPLICABLE
    }

    /**
     * Each node is tried as the null-bearing one in turn; the first decisive answer wins, so the
     * first node's verdict takes precedence.
     */
    private ContradictionResult combinedContradiction(Operator op1, Expression value1, Operator op2, Expression value2) {
        ContradictionResult left = this.singleContradiction(op1, value1, op2, value2);
        if (left == ContradictionResult.CONTRADICTORY) return ContradictionResult.CONTRADICTORY;
        if (left == ContradictionResult.NOT_CONTRADICTORY) return ContradictionResult.NOT_CONTRADICTORY;
        ContradictionResult right = this.singleContradiction(op2, value2, op1, value1);
        if (right == ContradictionResult.CONTRADICTORY) return ContradictionResult.CONTRADICTORY;
        if (right == ContradictionResult.NOT_CONTRADICTORY) return ContradictionResult.NOT_CONTRADICTORY;
        return ContradictionResult.NOT_APPLICABLE;
    }

    /**
     * Contradiction rules with a null literal
     * col is null vs col is null would return not contradictory
     * col is null vs col is not null would return contradictory
     * col is null vs col > 5 would return contradictory
     *
     */
    private ContradictionResult singleContradiction(Operator op1, Expression value1, Operator op2, Expression value2) {
        // value1 must yield a non-null Literals, since getValue() is dereferenced before any type
        // check.
        if (op1 == Operator.IS || op1 == Operator.NOT_DISTINCT_FROM) {
            if (value1.getValue().isNull()) {
                // x IS NULL with x IS NOT NULL or DISTINCT FROM NULL contradicts; with any other
                // operator against NULL it does not.
                if (value2 instanceof ValueNode && value2.getValue().isNull()) {
                    if (op2 == Operator.IS_NOT || op2 == Operator.DISTINCT_FROM)
                        return ContradictionResult.CONTRADICTORY;
                    return ContradictionResult.NOT_CONTRADICTORY;
                } else if (this.isComparisonOperator(op2) || op2 == Operator.IS || op2 == Operator.NOT_DISTINCT_FROM) {
                    // the second operator is more restrictive because it expects no null
                    return ContradictionResult.CONTRADICTORY;
                }
                // For example, x IS NULL with x IS NOT 5 or x DISTINCT FROM 5 can both hold.
                return ContradictionResult.NOT_CONTRADICTORY;
            }
        } else if (op1 == Operator.IS_NOT || op1 == Operator.DISTINCT_FROM) {
            // x IS NOT NULL contradicts only x IS NULL; x IS 5 and all other forms are compatible.
            if (value1.getValue().isNull()) {
                if (op2 == Operator.IS || op2 == Operator.NOT_DISTINCT_FROM) {
                    if (value2.getValue().isNull()) return ContradictionResult.CONTRADICTORY;
                    else return ContradictionResult.NOT_CONTRADICTORY;
                }
                return ContradictionResult.NOT_CONTRADICTORY;
            }
        }
        // A non-null value1 or any other first operator leaves the decision to the value
        // comparison.
        return ContradictionResult.NOT_APPLICABLE;
    }

    private boolean isComparisonOperator(Operator operator) {
        switch (operator) {
            case EQUAL:
            case NOT_EQUAL:
            case IN:
            case NOT_IN:
            case BIGGER:
            case SMALLER:
            case BIGGER_EQUAL:
            case SMALLER_EQUAL:
            case LIKE:
            case CONTAINS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Is checking a node for contradiction against a list node
     * the list node is expected to be the left one
     */
    private boolean inListContradiction(Operator op1, ListNode value1, Operator op2, Expression value2) {
        // Two IN lists contradict only when they share no value.
        if (value2 instanceof ListNode) {
            if (op1 == Operator.IN) {
                if (op2 == Operator.IN) {
                    return this.listsDisjoint(value1, (ListNode) value2);
                }
                // Contradicts when every item of the IN list also appears in the other list, e.g.
                // x IN (1,2) with x NOT IN (1,2,3).
                return this.listContainedIn((ListNode) value2, value1);
            } else if (op2 == Operator.IN) {
                // Two lists where neither operator is IN, such as two NOT IN lists, never
                // contradict.
                return this.listContainedIn(value1, (ListNode) value2);
            }
            // for some cases we might have something in common
            return false;
        } else if (op1 == Operator.IN) {
            // value2 must be a ValueNode here. Under IN, each item acts as x = item, and every
            // item must contradict: x IN (1,2) with x > 5 contradicts, while x IN (1,9) with x > 5
            // does not.
            return this.inListComparisonContradicts(true, value1, Operator.EQUAL, (ValueNode) value2, op2);
        }
        // Under NOT IN, each item acts as x <> item, and one contradicting item is enough: x NOT
        // IN (5) with x = 5.
        return this.inListComparisonContradicts(false, value1, Operator.NOT_EQUAL, (ValueNode) value2, op2);
    }

    private Literals[] extractLiterals(ListNode listNode) {
        Expression[] expressions = listNode.getItems();
        // Each item's getValue() is taken as is, whatever its node type, and the array keeps the
        // list's order and length.
        Literals[] literals = new Literals[expressions.length];
        for (int i=0;i<expressions.length;i++) {
            literals[i] = expressions[i].getValue();
        }
        return literals;
    }

    /**
     * Any equal or uncomparable pair counts as shared, because uncertainty cannot prove
     * disjointness; an empty list on either side yields true.
     */
    private boolean listsDisjoint(ListNode first, ListNode second) {
        Literals[] left = this.extractLiterals(first);
        Literals[] right = this.extractLiterals(second);
        for (Literals literalsLeft : left) {
            for (Literals literalsRight : right) {
                ValueComparer.Result c = this.compareLiterals(literalsLeft, literalsRight, -99);
                if (c == ValueComparer.Result.EQUAL || c == ValueComparer.Result.NOT_COMPARABLE) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An uncomparable pair counts as not found; an empty right list yields true.
     */
    private boolean listContainedIn(ListNode left, ListNode right) {
        // every right literal needs to be equal to some left literal
        Literals[] leftLiterals = this.extractLiterals(left);
        Literals[] rightLiterals = this.extractLiterals(right);
        for (Literals rightLiteral : rightLiterals) {
            boolean found = false;
            for (Literals leftLiteral : leftLiterals) {
                if (this.compareLiterals(leftLiteral, rightLiteral, -99) == ValueComparer.Result.EQUAL) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * With forAllIn set, an empty list returns true and one uncomparable item returns false;
     * without it, an empty list returns false and uncomparable items are skipped.
     */
    private boolean inListComparisonContradicts(boolean forAllIn, ListNode value1, Operator op1, ValueNode value2, Operator op2) {
        Literals[] literalRights = this.extractLiterals(value1);
        Literals literalLeft = value2.getValue();
        for (Literals literalRight : literalRights ) {
            // The list item is compared first, so r states where the item lies relative to the
            // single value, matching op1 as the base operator.
            ValueComparer.Result r = this.compareLiterals(literalRight, literalLeft, -99);
            if (r == ValueComparer.Result.NOT_COMPARABLE) {
                if (forAllIn) return false;
                continue;
            }
            boolean contraictory = this.operatorsContradict(op1, op2, r);
            if (forAllIn) {
                // for all all must be true
                if (!contraictory) return false;
            } else {
                // if in if any is true, then they contradict
                if (contraictory) return true;
            }
        }
        // if we get here then for all has not failed
        // if we are in look for contradiction we did not find any contradiction
        return forAllIn;
    }

    /**
     * For all combinations, check if left operator contradicts right operator
     */
    private boolean operatorsContradict(Operator op1, Operator op2, ValueComparer.Result r) {
        // r compares op1's value with op2's value. For x < 3 and x > 5, r is LESS, and SMALLER as
        // base decides nothing; flipped to GREATER, BIGGER as base finds the contradiction.
        if (operatorImplies(op1, op2, r)) {
            return true;
        }
        // try left vs right
        if (r == ValueComparer.Result.GREATER) {
            // EQUAL and NOT_COMPARABLE stay unchanged when the sides are swapped.
            r = ValueComparer.Result.LESS;
        } else if (r == ValueComparer.Result.LESS) {
            r = ValueComparer.Result.GREATER;
        }

        // Swap the comparisons for left and right and try again
        return this.operatorImplies(op2, op1, r);
    }

    /**
     * If left, with specified comparison result implies right it means that they are contradictory
     * It is guaranteed that neither expression is a list node
     */
    private boolean operatorImplies(Operator base, Operator implied, ValueComparer.Result r) {
        // Returns true when base, at the given ordering, rules out implied. SMALLER-type bases are
        // absent because operatorsContradict swaps the sides instead.
        switch (base) {
            case EQUAL:
            case IS:
            case NOT_DISTINCT_FROM:
                switch (implied) {
                    // x = y and x = y is not a contradiction
                    case EQUAL:
                    case IS:
                    case NOT_DISTINCT_FROM:
                        // x = 3 with x = 5 gives LESS and contradicts; the same value does not.
                        return r != ValueComparer.Result.EQUAL;
                    case NOT_EQUAL:
                    case IS_NOT:
                    case DISTINCT_FROM:
                        return r == ValueComparer.Result.EQUAL;
                    case BIGGER:
                        // x = 5 with x > 5 gives EQUAL and contradicts; x = 3 with x > 5 gives
                        // LESS and contradicts too.
                        return r == ValueComparer.Result.LESS || r == ValueComparer.Result.EQUAL;
                    case BIGGER_EQUAL:
                        return r == ValueComparer.Result.LESS;
                    case SMALLER:
                        return r == ValueComparer.Result.GREATER  || r == ValueComparer.Result.EQUAL;
                    case SMALLER_EQUAL:
                        return r == ValueComparer.Result.GREATER;
                    default:
                        return false;
                }
            case BIGGER:
                switch (implied) {
                    case SMALLER:
                    case SMALLER_EQUAL:
                        // x > 5 with x < 5 (EQUAL) or with x < 3 (GREATER) contradicts; x > 3 with
                        // x < 5 (LESS) does not.
                        return r == ValueComparer.Result.GREATER || r == ValueComparer.Result.EQUAL;
                    default:
                        return false;
                }
            case BIGGER_EQUAL:
                switch (implied) {
                    case SMALLER:
                        return r == ValueComparer.Result.GREATER  || r == ValueComparer.Result.EQUAL;
                    case SMALLER_EQUAL:
                        // x >= 5 with x <= 5 still allows x = 5, so only GREATER contradicts.
                        return r == ValueComparer.Result.GREATER;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

}
