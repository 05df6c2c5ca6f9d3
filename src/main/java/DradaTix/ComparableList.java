/*
 * An abstract list of operands that is also an expression. It evaluates its children into a new
 * list and reports itself constant or null from its children. It orders itself against another
 * list position by position. Weights given per position are widened by initialize to the list
 * size. mergeFrom indexes them directly, so initialize has to run first unless full-length weights
 * were supplied. contains scans the elements one by one until a large list has been searched often
 * enough, then builds a lookup set and uses that from then on.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

public abstract class ComparableList extends NumberedList implements NestedList, EvaluableExpression
{
	/**
	 * Shared counter for ids: each constructor passes the current value to NumberedList and then
	 * increments it.
	 */
	private static int nextId = 0;
	private Expression comparator;
	private boolean enabled;
	private String name;
	/**
	 * Per-position multipliers used by mergeFrom; null until initialize when the list was built
	 * without them.
	 */
	private int[] weights;
	private int[] nullWeights;
	private int sortIndex = -1;
	/**
	 * Counts linear searches in contains, but only for lists of more than 10 elements, because the
	 * size test short-circuits first.
	 */
	private int lookupCount;
	/**
	 * Lookup set built once the list has been searched often enough
	 */
	private OperandLookup lookupSet;

	/**
	 * Always builds a SimpleComparableList; note that enabled comes first here, while the
	 * constructor takes name first.
	 */
	public static SimpleComparableList create(boolean enabled,
			String name, Expression comparator, int[] weights, int[] nullWeights)
	{
		return new SimpleComparableList(enabled, name, comparator,
				weights, nullWeights);
	}

	protected ComparableList(String name, Expression comparator,
			boolean enabled, int[] weights, int[] nullWeights)
	{
		super(nextId++);
		this.comparator = comparator;
		this.enabled = enabled;
		this.name = name;
		this.weights = weights;
		this.nullWeights = nullWeights;
	}

	protected ComparableList(String name, Expression comparator)
	{
		// Defaults to disabled with no weights; initialize later fills both arrays with 1s.
		this(name, comparator, false, null, null);
	}

	protected ComparableList(String name, Expression comparator, boolean enabled)
	{
		this(name, comparator, enabled, null, null);
	}

	/**
	 * Returns the array unchanged when it already covers size(). Otherwise it copies the old
	 * values into a new array of size() and sets the rest to 1. Example: [3] for a 3-element list
	 * becomes [3, 1, 1]; null for 2 elements becomes [1, 1].
	 */
	private int[] resizeArray(int[] array)
	{
		if (array == null || array.length < this.size())
		{
			int newWeights[] = new int[this.size()];
			int count = 0;

			if (array != null)
			{

				for (; count < array.length; ++count)
				{
					newWeights[count] = array[count];
				}
			}

			for (; count < newWeights.length; ++count)
			{
				newWeights[count] = 1;
			}

			return newWeights;
		}

		return array;
	}

	protected boolean isEnabled()
	{
		return enabled;
	}

	protected int[] getWeights()
	{
		return weights;
	}

	protected int[] getNullWeights()
	{
		return nullWeights;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public boolean refersTo(Object left)
	{
		// A null key never matches; otherwise true as soon as any child refers to it.
		if (left == null)
		{
			return false;
		}

		for (Expression child : getChildren())
		{
			if (child.refersTo(left))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean refersToAny(List<Object> leftRows)
	{
		if (leftRows == null)
		{
			return false;
		}

		for (Object key : leftRows)
		{
			if (refersTo(key))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * The new list keeps the name and weight arrays, takes cloneConstraints as its enabled flag
	 * and has no comparator.
	 */
	public NestedList copy(boolean cloneConstraints)
	{
		return create(cloneConstraints, name, null,
				weights, nullWeights);
	}

	@Override
	public Expression getComparator()
	{
		return comparator;
	}

	@Override
	public void replaceChild(EvaluableExpression oldChild, EvaluableExpression newChild)
	{
		// A null oldChild means the new child is appended instead of replacing anything.
		if (oldChild == null)
		{
			this.add(newChild);
		}
		else
		{
			// The position is counted so that the replacement lands where the old child was,
			// matched by identity. The loop breaks straight after modifying the list, so iteration
			// never resumes over the changed list.
			int i = 0;

			for (Operand child : this)
			{
				if (child == oldChild)
				{
					this.remove(oldChild);
					this.add(i, newChild);
					break;
				}

				i++;
			}
		}
	}

	@Override
	public boolean isConstant()
	{
		// Constant only when every child is; an empty list counts as constant.
		for (Operand child : this)
		{
			if (!((Expression) child).isConstant())
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean isAggregate()
	{
		return false;
	}

	@Override
	public boolean isWindowed()
	{
		return false;
	}

	@Override
	public boolean isSubquery()
	{
		return false;
	}

	@Override
	public boolean isParameter()
	{
		return false;
	}

	@Override
	public boolean isDescending()
	{
		// The ordering flags come from the comparator and are false when there is none.
		return (this.getComparator() != null) && this.getComparator().isDescending();
	}

	@Override
	public boolean isNullsFirst()
	{
		return (this.getComparator() != null) && this.getComparator().isNullsFirst();
	}

	@Override
	public boolean isNullsLast()
	{
		return (this.getComparator() != null) && this.getComparator().isNullsLast();
	}

	@Override
	public boolean isCaseSensitive()
	{
		return (this.getComparator() != null) && this.getComparator().isCaseSensitive();
	}

	@Override
	public void bind(BindContext cxt)
	{
	}

	@Override
	public void initialize(CompareContext cxt)
			throws Exception
	{
		// Weights are widened here, before the children initialize, so mergeFrom can index every
		// position.
		this.weights = this.resizeArray(weights);
		this.nullWeights = this.resizeArray(nullWeights);
		for (Operand child : this)
		{
			((EvaluableExpression) child).initialize(cxt);
		}
	}

	@Override
	public Operand evaluate(EvalContext cxt)
			throws Exception
	{
		// The base hook returns null, so evaluation runs each time unless a subclass caches.
		Operand e = getCachedValue();

		if (e != null)
		{
			return e;
		}

		// The evaluated copy keeps this list's enabled flag; children are evaluated and appended
		// in order, then afterClone lets subclasses adjust the copy.
		NestedList list = this.copy(this.enabled);

		for (Operand child : this)
		{
			list.addChild(((EvaluableExpression) child).evaluate(cxt));
		}

		afterClone(list);

		return list;
	}

	@Override
	public Operand resolve(EvalContext cxt)
			throws Exception
	{
		return this;
	}

	public Operand resolveChildren(EvalContext cxt)
			throws Exception
	{
		// Unlike evaluate, the copy is always disabled and its children are only resolved.
		NestedList list = this.copy(false);

		for (Operand child : this)
		{
			list.addChild(((EvaluableExpression) child).resolve(cxt));
		}

		return list;
	}

	@Override
	public void attach(Object obj)
	{
	}

	@Override
	public void detach(Object obj)
	{
	}

	@Override
	public boolean isNull()
	{
		// True when every child is null, and also for an empty list.
		for (Operand child : this)
		{
			if (!child.isNull())
			{
				return false;
			}
		}

		return true;
	}

	protected void afterClone(Operand clone)
	{
	}

	protected Operand getCachedValue()
	{
		return null;
	}

	protected int compareTypes(Operand rhs)
	{
		return Integer.compare(this.getDataType(), rhs.getDataType());
	}

	@Override
	public int compare(Operand rhs, CompareContext cxt)
	{
		if (rhs == null)
		{
			// A null right side sorts this list after it.
			return Integer.MAX_VALUE;
		}

		if (this == rhs)
		{
			return 0;
		}
		else if (!cxt.ignoresTypes())
		{
			// Check types.
			int typeDiff = this.compareTypes(rhs);

			if (typeDiff != 0)
			{
				return typeDiff;
			}
		}

		// Only this list's size is walked, so rhs needs at least as many children; a longer rhs
		// with an equal prefix compares as 0.
		NestedList list = (NestedList) rhs;

		for (int i = 0; i < size(); ++i)
		{
			Operand lhsChild = this.get(i);
			Operand rhsChild = list.getChild(i);
			int diff = lhsChild.compare(rhsChild, cxt);

			if (diff != 0)
			{
				return diff;
			}
		}

		return 0;
	}

	@Override
	public int mergeFrom(NestedList list, CompareContext cxt)
	{
		if (list == null)
		{
			return Integer.MAX_VALUE;
		}

		if (this == list)
		{
			return 0;
		}

		for (int i = 0; i < size(); ++i)
		{
			Operand lhsChild = this.get(i);
			Operand rhsChild = list.getChild(i);
			int diff = lhsChild.compare(rhsChild, cxt);

			if (diff != 0)
			{
				// Example: diff -1, weight 2, and one side null with null weight 3 gives -6.
				int res = diff * weights[i];

				if (rhsChild.isNull() || lhsChild.isNull())
				{
					res *= nullWeights[i];
				}

				return res;
			}
		}

		// With every position equal, an enabled list reports a tie; otherwise counts decide, e.g.
		// counts 5 and 3 give 2.
		return enabled ? 0 : this.getCount() - list.getCount();
	}

	@Override
	public int getTypeCode()
	{
		return java.sql.Types.ARRAY;
	}

	@Override
	public int getDataType()
	{
		return -99;
	}

	@Override
	public List<EvaluableExpression> getChildren()
	{
		// A fresh list on each call, so changing it does not change this list.
		ArrayList<EvaluableExpression> children = new ArrayList<EvaluableExpression>();

		for (Operand child : this)
		{
			children.add((EvaluableExpression) child);
		}

		return children;
	}

	@Override
	public String getTableName()
	{
		return null;
	}

	@Override
	public String getSelectName()
	{
		return null;
	}

	@Override
	public int getSortIndex()
	{
		return sortIndex;
	}

	@Override
	public void setSortIndex(int sortIndex)
	{
		this.sortIndex = sortIndex;
	}

	@Override
	public void setColumnIndex(int sortIndex)
	{
	}

	@Override
	public int getMaxLength()
	{
		return Integer.MAX_VALUE;
	}

	@Override
	public ColumnMetadata describeColumn(int columnIndex, int childIndex)
	{
		// An in-range child index is described by that child; any other index describes the whole
		// list as a JAVA_OBJECT column, with an empty select name when none is set.
		if (childIndex >= 0 && childIndex < size())
		{
			EvaluableExpression child = (EvaluableExpression) this.get(childIndex);

			return child.describeColumn(columnIndex, 0);
		}

		String selectName = getSelectName();

		if (selectName == null)
		{
			selectName = "";
		}

		return new ColumnMetadata(columnIndex, "", "", selectName, selectName,
				this.getName(), getTableName(), java.sql.Types.JAVA_OBJECT, 0, size(), 0, 0, false,
				false, false, true, true, false, false, null, null, null);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public Expression[] getLeafExpressions()
	{
		List<Expression> leafList = new ArrayList<Expression>();
		int len = 0;

		for (Expression child : this.getChildren())
		{
			Expression[] leaves = child.getLeafExpressions();

			for (Expression o : leaves)
			{
				leafList.add(o);
			}

			len += leaves.length;
		}

		return leafList.toArray(new Expression[len]);
	}

	@Override
	public boolean isEquivalent(Expression other, CompareContext cxt)
			throws Exception
	{
		// Names must match ignoring case before the structural comparison runs.
		if (!StringUtils.equalsIgnoreCase(this.getName(), other.getName()))
		{
			return false;
		}

		return ExpressionComparer.isEquivalent(this, other, cxt);
	}

	@Override
	public Operand getConstantValue()
	{
		return null;
	}

	@Override
	public boolean isVolatile()
	{
		return false;
	}

	@Override
	public boolean hasSideEffects()
	{
		return false;
	}

	/**
	 * The arrays are widened again only on the next initialize.
	 */
	public void setWeights(int[] weights, int[] nullWeights)
	{
		this.weights = weights;
		this.nullWeights = nullWeights;
	}

	public void unbind(BindContext cxt)
	{
	}

	@Override
	public void validate()
			throws Exception
	{
	}

	public boolean contains(Operand key, CompareContext cxt)
	{
		// Once built, the lookup set answers every later call, holding the elements present when
		// it was built.
		if (lookupSet != null)
		{
			return lookupSet.containsKey(key);
		}
		else if (size() > 10 && lookupCount++ > 10)
		{
			// Reached on the twelfth search of a list larger than 10: counts 0 to 10 fail the test
			// and the count reaches 11 first. The set's key type comes from the first element.
			lookupSet = new OperandLookup(get(0).getDataType(), cxt);

			for (Operand k : this)
			{
				lookupSet.addKey(k);
			}

			// The recursion now takes the lookup-set branch.
			return contains(key, cxt);
		}

		for (Operand k : this)
		{
			if (k.compare(key, cxt) == 0)
			{
				return true;
			}
		}

		return false;
	}
}
