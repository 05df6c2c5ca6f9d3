package DradaTix;

import java.util.Hashtable;

/**
 * Builds one descriptor per column name from the comparisons in a plan. The first comparison seen
 * for a name wins, and later ones for that name are ignored.
 */
class CriteriaColumnCollector implements CriteriaListener {

	private DialectTypeMapper						typeMapper;

	public Hashtable<String, ColumnDescriptor>	columns	= new Hashtable<String, ColumnDescriptor>();
	public Hashtable<String, BaseExpression>	expressions	= new Hashtable<String, BaseExpression>();

	public CriteriaColumnCollector(SqlDialect ctx) throws Exception {
		typeMapper = new DialectTypeMapper(TypeMapperSource.sourceOf(ctx));
		typeMapper.setMode(MappingModes.MAPPINGMODE_DEFAULT);
	}

	@Override
	public void fireCriteria(Plan plan, ComparisonNode comparison)
			throws Exception {
		Expression left = comparison.getLeft();
		Expression right = comparison.getRight();

		ColumnMetadata ci = null;
		ValueNode identifier = null;
		ValueNode literal = null;

		// A column on either side is handled the same way. When the other side is an identifier,
		// the identifier's name is recorded, mapped to a reference to that column.
		if (left instanceof ColumnReference) {
			ColumnReference column = (ColumnReference) left;
			ci = plan.resolveColumn(column);

			if (right instanceof ValueNode) {
				ValueNode val = (ValueNode) right;
				if (val.isLiteral()) {
					literal = val;
				} else if (val.isIdentifier()) {
					expressions.put(val.getName(), new ColumnReference(column.getName(),
							val));
				}
			}

		} else if (right instanceof ColumnReference) {
			ColumnReference column = (ColumnReference) right;
			ci = plan.resolveColumn(column);

			if (left instanceof ValueNode) {
				ValueNode val = (ValueNode) left;
				if (val.isLiteral()) {
					literal = val;
				} else if (val.isIdentifier()) {
					expressions.put(val.getName(), new ColumnReference(column.getName(),
							val));
				}
			}

		} else if (left instanceof ValueNode && right instanceof ValueNode) {
			// With two plain values, only an identifier paired with a literal makes a column,
			// named after the identifier.
			ValueNode val1 = (ValueNode) left;
			ValueNode val2 = (ValueNode) right;

			if (val1.isIdentifier() && right.isLiteral()) {
				identifier = val1;
				literal = val2;
			} else if (val2.isIdentifier() && val1.isLiteral()) {
				identifier = val2;
				literal = val1;
			}
		}

		if (ci != null) {
			if (columns.containsKey(ci.getName()))
				return;

			ColumnDescriptor cd = new ColumnDescriptor();
			cd.nullable = ci.isNullable();
			cd.name = ci.getName();

			// The precision is kept as text. The numeric precision and scale properties below
			// replace it when present.
			cd.precision = ci.getPrecision() + "";
			cd.internalType = ci.getProperty("sf_internaltype");

			// A type is set only when the other side is a literal. Otherwise cd.type keeps its
			// default.
			if (literal != null)
				cd.type = typeMapper.map(literal);

			if (ci.isAutoIncrement())
				cd.autoIncrement = ci.getProperty("sf_autoincrement");

			// override values for numerics
			String precision = ci.getProperty("sf_numeric_precision");
			String scale = ci.getProperty("sf_numeric_scale");

			if (precision != null)
				cd.precision = precision;

			if (scale != null)
				cd.scale = scale;

			columns.put(cd.name, cd);

		} else if (identifier != null) {

			if (columns.containsKey(identifier.getName()))
				return;

			ColumnDescriptor cd = new ColumnDescriptor();
			// Columns built from an identifier are always marked not nullable.
			cd.nullable = false;
			cd.name = identifier.getName();
			cd.internalType = SqlTypes.nameOf(literal.getDataType());

			if (literal != null)
				cd.type = typeMapper.map(literal);

			columns.put(cd.name, cd);
		}
	}
}
