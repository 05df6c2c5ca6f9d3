package DradaTix;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * 本地数组类。
 */
class SqlArray implements Array
{
  private final int baseType;
  private final String baseTypeName;
  private final List<Object> elements;

  /**
   * 构造函数。
   * 
   * @param baseType 元素的 SQL 类型。
   * @param baseTypeName 元素的类型名。
   * @param elements 元素列表。
   */
  public SqlArray(int baseType, String baseTypeName, List<Object> elements)
  {
    this.baseType = baseType;
    this.baseTypeName = baseTypeName;
    // The list is stored, not copied. free() clears it, which empties the caller's list too.
    this.elements = elements;
  }

  /**
   * 基类型字名。
   */
  @Override
  public String getBaseTypeName() throws SQLException
  {
    return baseTypeName;
  }

  /**
   * 获取基类型。
   */
  @Override
  public int getBaseType() throws SQLException
  {
    return baseType;
  }

  /**
   * 以 Java 数组的形式返回所有元素。
   */
  @Override
  public Object getArray() throws SQLException
  {
    // JDBC indexes are 1-based, so 1 with the full size returns every element.
    return toTypedArray(1, elements.size());
  }

  /**
   * 以 Java 数组的形式返回所有元素，类型映射被忽略。
   */
  @Override
  public Object getArray(Map<String, Class<?>> map) throws SQLException
  {
    return toTypedArray(1, elements.size());
  }

  /**
   * Retrieves a slice of the SQL ARRAY value designated
   * by this Array object, beginning with the specified
   * index and containing up to count successive elements
   * of the SQL array.
   * 
   * @param index the array index of the first element to retrieve;
   *                         the first element is at index 1
   * @param count the number of successive SQL array elements to retrieve
   * @return an a regular array that contains count number of successive elements of the SQL
   *            ARRAY value designated by this Array object,
   *            beginning with the element at index index
   * @throws SQLException if the index is out of bounds
   */
  @Override
  public Object getArray(long index, int count) throws SQLException
  {
    return toTypedArray(index, count);
  }

  /**
   * Retrieves a slice of the SQL ARRAY value designated
   * by this Array object, beginning with the specified
   * index and containing up to count successive elements
   * of the SQL array. The type map is ignored.
   * 
   * @param index the array index of the first element to retrieve;
   *                        the first element is at index 1
   * @param count the number of successive SQL array elements to retrieve
   * @param typeMap the Map object on the connection
   * @return an a regular array that contains count number of successive elements of the SQL
   *            ARRAY value designated by this Array object,
   *            beginning with the element at index index
   * @throws SQLException if the index is out of bounds
   */
  @Override
  public Object getArray(long index, int count, Map<String, Class<?>> typeMap) throws SQLException
  {
    return toTypedArray(index, count);
  }

  /**
   * This throws an unchecked exception, not SQLException, so callers catching SQLException will
   * not catch it.
   */
  @Override
  public ResultSet getResultSet() throws SQLException
  {
    // Result sets are not supported.
    throw new UnsupportedOperationException("ResultSet is not supported");
  }

  @Override
  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
  {
    // Result sets are not supported.
    throw new UnsupportedOperationException("ResultSet is not supported");
  }

  @Override
  public ResultSet getResultSet(long index, int count) throws SQLException
  {
    // Result sets are not supported.
    throw new UnsupportedOperationException("ResultSet is not supported");
  }

  @Override
  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    // Result sets are not supported.
    throw new UnsupportedOperationException("ResultSet is not supported");
  }

  @Override
  public void free() throws SQLException
  {
    // Releases resource.
    this.elements.clear();
  }

  @Override
  public String toString()
  {
    return this.elements.toString();
  }

  // 转换成具体的类型数组。
  private Object toTypedArray(long index, int count) throws SQLException
  {
    int fromIndex;
    int toIndex;
    List<Object> subList;

    // Converts to a 0-based range and caps the count at the list size. For example, index 2 and
    // count 10 on 4 elements gives subList(1, 4), which is 3 elements.
    fromIndex = (int)index - 1;
    toIndex = Math.min(fromIndex + count, this.elements.size());

    // An index of size + 1 passes this check and yields an empty array. Anything larger throws.
    if (fromIndex < 0 || fromIndex > this.elements.size())
    {
      throw new SQLException("Index out of bounds");
    }
    // The full range uses the list directly instead of a sublist view.
    if (fromIndex == 0 && toIndex == this.elements.size())
    {
      subList = this.elements;
    }
    else
    {
      subList = this.elements.subList(fromIndex, toIndex);
    }

    // Each element must be of the Java class chosen here, or toArray throws ArrayStoreException.
    // An unlisted type returns Object[].
    switch (baseType)
    {
      case Types.BIGINT:
        return subList.toArray(new Long[0]);
      case Types.TINYINT:
        return subList.toArray(new Byte[0]);
      case Types.BOOLEAN:
        return subList.toArray(new Boolean[0]);
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.CLOB:
      case Types.LONGVARCHAR:
        return subList.toArray(new String[0]);
      case Types.DATE:
        return subList.toArray(new Date[0]);
      case Types.TIME:
        return subList.toArray(new Time[0]);
      case Types.TIMESTAMP:
        return subList.toArray(new Timestamp[0]);
      case Types.DECIMAL:
      case Types.NUMERIC:
        return subList.toArray(new BigDecimal[0]);
      case Types.DOUBLE:
      case Types.FLOAT:
        return subList.toArray(new Double[0]);
      case Types.REAL:
        return subList.toArray(new Float[0]);
      case Types.INTEGER:
        return subList.toArray(new Integer[0]);
      case Types.SMALLINT:
        return subList.toArray(new Short[0]);
      default:
        return subList.toArray();
    }
  }
}
