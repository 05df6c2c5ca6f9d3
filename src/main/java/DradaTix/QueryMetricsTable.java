/*
 * System table sys_querymetrics with one integer column, RowsRead, whose getRows returns a single
 * row holding the rows-read count from the connection's query metrics.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 查询指标系统表，返回当前连接的查询指标。
 */
class QueryMetricsTable extends SystemTable
{
  /**
   * 查询指标系统表。
   */
  public QueryMetricsTable()
  {
    super("sys_querymetrics");
  }

  /**
   * 初始化系统表所有元字段信息。
   */
  @Override
  public void initialize() throws Exception
  {
    // 初始化所有元字段。
    columns = new ColumnMetadata[1];
    columns[0] = intColumn(0, "RowsRead");
    // 初始化默认信息。
    super.initialize();
  }

  /**
   * 返回系统对象的查询结果对象。
   *
   * @param sessionWrapper 数据库连接。
   * @param queryContext 查询上下文。
   * @param bind 绑定列表。
   * @return 返回所有数据行。
   */
  @Override
  public List<HttpClient2> getRows(ConnectionContext sessionWrapper, SelectStatement queryContext, Object[] bind) throws Exception
  {
    // 获取数据库连接。
    RequestConfig connection = sessionWrapper.getProperties();
    // 获取查询统计信息。
    QueryMetrics queryMetrics = connection.getQueryMetrics();
    // rowData is sized to these columns with setSize before set(0), since Vector.set throws for an
    // index outside its current size.
    ColumnMetadata[] columns = selectColumns(this.columns, null);
    // 将数据放入表中。
    List<HttpClient2> rows;
    // 创建行集合。
    rows = new ArrayList<HttpClient2>();
    // 列名到下标的映射。
    HashMap dataIndex = buildColumnIndex(columns);
    // 创建列数据。
    Vector<Object> rowData = new Vector<Object>(columns.length);
    // 添加元字段数据。
    rowData.setSize(columns.length);
    // 读取到的行数。
    rowData.set(0, (queryMetrics.getRowsRead() + ""));
    // 存放数据。
    rows.add(newRow(dataIndex, rowData));
    // The list always holds exactly one row, with RowsRead stored as text, so 42 rows read becomes
    // "42".
    return rows;
  }
}
