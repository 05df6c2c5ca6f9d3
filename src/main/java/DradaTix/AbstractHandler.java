package DradaTix;

/**
 * 抽象的处理模块。
 */
abstract class AbstractHandler extends TextOperation
{
  /**
   * 构造处理模块。
   *
   * @param owner 模块的拥有者。
   */
  public AbstractHandler(Object owner)
  {
    // All state is held by TextOperation; this class declares no fields and only adds the abstract
    // filter and result hooks.
    super(owner);
  }

  /**
   * 设置表名。
   * 
   * @param name 要过滤的表名。
   */
  public abstract void setTableName(String name);

  /**
   * 设置用户名。
   * 
   * @param name 要过滤的用户名。
   */
  public abstract void setSchemaName(String name);

  /**
   * 设置库名。
   * 
   * @param name 要过滤的库名。
   */
  public abstract void setCatalogName(String name);

  /**
   * 判断某个模式是否是支持的。
   * 
   * @param clusterMode 模式。
   * @return 返回真表示支持否则不支持。
   */
  public abstract boolean isSupported(int clusterMode);

  /**
   * 处理查询结果。
   * 
   * @param output 查询结果。
   * @param unmaterialized 第一个开关。
   * @param unmodifiable 第二个开关。
   */
  public abstract void onResult(QueryResult output, boolean unmaterialized, boolean unmodifiable);
}
