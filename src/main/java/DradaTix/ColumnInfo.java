/*
 * Reads column type details from a JSON object into public fields, looking up each top-level key
 * such as $.type or $.precision separately. A key that is absent leaves its field at the Java
 * default of null, 0 or false.
 */
package DradaTix;

/**
 * 列信息。
 */
class ColumnInfo
{
  /**
   * 类型名。
   */
  public String typeName;
  /**
   * 精度。
   */
  public int precision;
  /**
   * 小数位数。
   */
  public int scale;
  /**
   * 长度。
   */
  public int length;
  /**
   * 字节长度。
   */
  public int byteLength;
  /**
   * 是否允许为空。
   */
  public boolean nullable;
  /**
   * 是否为定长。
   */
  public boolean fixed;
  
  /**
   * 解析Json文本。
   * 
   * @param text Json文本。
   */
  public static ColumnInfo parse(String text) throws FunctionException
  {
    // 创建Json解析器。
    JsonPathReader jsonReader = new JsonPathReader();
    jsonReader.setConfig("StringProcessingOptions=3");
    jsonReader.setBuildTree(true);
    // 设置解析的文本。
    jsonReader.setInput(text);
    jsonReader.parse();
    // 解析数据
    ColumnInfo result = new ColumnInfo();
    // 获取类型名。
    if (jsonReader.hasPath("$.type"))
    {
      jsonReader.selectPath("$.type");
      result.typeName = jsonReader.getValue();
      // FIXED 视为 NUMBER。
      if (StringUtils.equalsIgnoreCase(result.typeName, "FIXED"))
      {
        // FIXED in any letter case is stored as NUMBER, so callers never see FIXED as a type name.
        result.typeName = "NUMBER";
      }
    }
    // 获取精度。
    if (jsonReader.hasPath("$.precision"))
    {
      jsonReader.selectPath("$.precision");
      // A value toInt cannot read gets the fallback 0, the same result as an absent key.
      result.precision = StringUtils.toInt(jsonReader.getValue(), 0);
    }
    // 获取小数位数。
    if (jsonReader.hasPath("$.scale"))
    {
      jsonReader.selectPath("$.scale");
      result.scale = StringUtils.toInt(jsonReader.getValue(), 0);
    }
    // 获取长度。
    if (jsonReader.hasPath("$.length"))
    {
      jsonReader.selectPath("$.length");
      result.length = StringUtils.toInt(jsonReader.getValue(), 0);
    }
    // 获取字节长度。
    if (jsonReader.hasPath("$.byteLength"))
    {
      jsonReader.selectPath("$.byteLength");
      result.byteLength = StringUtils.toInt(jsonReader.getValue(), 0);
    }
    // 获取是否允许为空。
    if (jsonReader.hasPath("$.nullable"))
    {
      jsonReader.selectPath("$.nullable");
      // The true fallback applies only when $.nullable is present; without the key nullable stays
      // false.
      result.nullable = StringUtils.toBoolean(jsonReader.getValue(), true);
    }
    // 获取是否定长。
    if (jsonReader.hasPath("$.fixed"))
    {
      jsonReader.selectPath("$.fixed");
      result.fixed = StringUtils.toBoolean(jsonReader.getValue(), false);
    }
    return result;
  }
}
