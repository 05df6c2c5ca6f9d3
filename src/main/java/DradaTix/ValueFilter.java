package DradaTix;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This filter reports type 1, and isEquivalentTo checks that id before casting.
 */
public class ValueFilter extends AbstractFilter {
	
	/** Match starting position of this filter. */
	private int offset = 0;
	/** Values accepted by this filter. */
	private Vector values;
	/** Property values keyed by property name. */
	private Hashtable properties;
	/** Max. number of values allowed for this filter. */
	private int count = 0;
	/** Max. length of the data values for this filter. */
	private int maxLength = -1;
	
	@Override
	public int getType() {
		return 1;
	}

	/**
	 * Gets the maximum allowable field size for the value filter.
	 * 
	 * @return				the max. field length
	 */
	@Override
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Sets the maximum allowable field size for the value filter.
	 * 
	 * @param maxLength		the max. field length
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Gets the max. number of values allowed for this value filter
	 * 
	 * @return				the max. number of values allowed
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Sets the max. number of values allowed for this value filter
	 * 
	 * @param count			the max. number of values allowed
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Gets the match starting position for this value filter
	 * 
	 * @return				a value filter start position
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Sets the match starting position for this value filter
	 * 
	 * @param offset		a value filter start position
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Adds the val filter value (match value or property value)
	 * 
	 * @param value			an value filter value
	 */
	public void addValue(String value) {
		if (this.values == null) {
			this.values = new Vector();
		}
		this.values.add(value);
	}

	/**
	 * Adds a property name as a value and stores the property value if one is given
	 * 
	 * @param name			the name of the property
	 * @param value			the value of the property
	 */
	public void addProperty(String name, String value) {
		if (this.properties == null) {
			this.properties = new Hashtable();
		}
		// The name is always added as a value, so matches() accepts it even when no property value
		// is stored.
		this.addValue(name);
		if (value != null && value.length() > 0) {
			this.properties.put(name, value);
		}
	}

	/**
	 * Returns the property value for the given property, or an empty string if no properties are set
	 * 
	 * @param propertyName			the name of the property to return
	 * @return						the value for the given property name or an empty string
	 */
	public String getProperty(String propertyName) {
		// Returns "" only when no property has been stored at all. Once properties exist, an
		// unknown name returns null.
		if (this.properties != null && this.properties.size() > 0) {
			return (String) this.properties.get(propertyName);
		}
		
		return "";
	}

	/** The description of a code value, kept as a property. */
	public String getCodeDescription(String code) {
		return getProperty(code);
	}

	/**
	 * Returns true if the value filter has values
	 * 
	 * @return				true if the value filter provides values
	 */
	public boolean hasValues() {
		return (this.values != null && this.values.size() > 0);
	}

	/**
	 * Nullable filters accept null and empty input, and a filter without values accepts
	 * everything. Otherwise only an exact, case-sensitive equals match passes.
	 */
	public boolean matches(String value) {
		// If value is null and the Nullable flag is set then no need to 
		// continue.
		if (isNullable() && StringUtils.isNullOrEmpty(value)) {
			return true;
		}
		
		if (hasValues()) {
			return (this.values.indexOf(value) >= 0);
		} else {
			return true;
		}
	}

	/**
	 * Returns true if the passed filter is of the same type and has the
	 * same constraints set
	 * 
	 * @param filter				constraint to compare
	 * @return						whether the filter is equivalent to this
	 */
	@Override
	public boolean isEquivalentTo(AbstractFilter filter) {
		if (filter.getType() != 1) {
			return false;
		}
		
		if (!super.isEquivalentTo(filter)) {
			return false;
		}
		ValueFilter f = (ValueFilter) filter;
		Vector values1 = this.values;
		Vector values2 = f.values;
		
		// A null collection counts as equal to an empty one here. Values compare in insertion
		// order.
		return (this.offset == f.offset 
				&& this.count == f.count
				&& this.maxLength == f.maxLength
				&& (values1 != null ? values1 : new Vector()).equals(values2 != null ? values2 : new Vector())
				&& (this.properties != null ? this.properties : new Hashtable()).equals(f.properties != null ? f.properties : new Hashtable()));
	}
}
