/*
 * Maps a source type name to a base type, size and decimal count, then builds a ColumnMetadata
 * from them. The private size, decimals and baseType fields are set only by resolveType, so
 * toField calls it before building anything.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

class ColumnMetadata2
{
	public String name;
	public String database;
	public String schema;
	public String table;
	public int byteLength;
	public int scale;
	public int precision;
	public String typeName;
	public boolean nullable;
	public String comment;
	public String collation;
	public int length;
	
	private int size;
	private int decimals;
	private String baseType;
	
	public ColumnMetadata toField(int colPos, boolean treatDecimalAsInt, boolean downcastNumbers) throws FunctionException
	{
		List<String> metaKeys = resolveType(treatDecimalAsInt, downcastNumbers);
		// The scale argument is decimals when that is positive, otherwise the public scale field.
		return new ColumnMetadata(colPos, database, schema, table,
				table, name, name, DataTypes.toSqlType(baseType), decimals > 0 ? decimals : scale, size, precision,
				decimals > 0 ? decimals : scale, false, false, false,
				nullable, false, false, false, "", null, metaKeys);
	}
	
	/**
	 * Type names are compared ignoring case. An unknown name falls back to string sized by length.
	 * Date, time, timestamp and variant return an "sf_internaltype" key with the original name as
	 * its value; every other type returns null.
	 */
	private List<String> resolveType(boolean treatDecimalAsInt, boolean downcastNumbers) throws FunctionException
	{
		List<String> details = null;
		if(StringUtils.equalsIgnoreCase(typeName, "fixed"))
		{
			decimals = scale;
			size = precision;
			// A fixed type with scale 0 and treatDecimalAsInt set becomes an integer type. With
			// downcasting, precision 7 gives int of size 10 and precision 15 gives bigint of size
			// 19. Without downcasting the type is bigint. Any other fixed value stays decimal,
			// with size set to precision.
			if(scale == 0 && treatDecimalAsInt)
			{
				if(downcastNumbers)
				{
					if(precision <= 4)
					{
						baseType = "smallint";
						decimals = 0;
						size = 5;
					} else if(precision <= 9) {
						baseType = "int";
						decimals = 0;
						size = 10;
					} else if(precision <= 18) {
						baseType = "bigint";
						scale = 0;
						size = 19;
					} else {
						baseType = "decimal";
						scale = 0;
						size = 38;
					}
				} else {
					baseType = "bigint";
				}
			} else
				baseType = "decimal";
		} else if(StringUtils.equalsIgnoreCase(typeName, "integer"))
		{
			baseType = "integer";
			decimals = scale;
			size = precision;
		} else if(StringUtils.equalsIgnoreCase(typeName, "real"))
		{
			// A real value maps to double with size 8.
			baseType = "double";
			size = 8;
		} else if(StringUtils.equalsIgnoreCase(typeName, "boolean"))
		{
			baseType = typeName;
		} else if(StringUtils.equalsIgnoreCase(typeName, "text"))
		{
			baseType = "string";
			size = length;
		} else if(StringUtils.equalsIgnoreCase(typeName, "date") || StringUtils.equalsIgnoreCase(typeName, "time"))
		{
			baseType = typeName;
			details = new ArrayList<String>();
			details.add("sf_internaltype");
			details.add(typeName);
		} else if(typeName.toLowerCase().startsWith("timestamp"))
		{
			baseType = "timestamp";
			details = new ArrayList<String>();
			details.add("sf_internaltype");
			details.add(typeName);
		} else if(StringUtils.equalsIgnoreCase(typeName, "binary"))
		{
			baseType = "binary";
			size = byteLength;
		} else if(StringUtils.equalsIgnoreCase(typeName, "variant"))
		{
			baseType = "variant";
			details = new ArrayList<String>();
			details.add("sf_internaltype");
			details.add(typeName);
		} else
		{
			baseType = "string";
			size = length;
		}
		return details;
	}
}
