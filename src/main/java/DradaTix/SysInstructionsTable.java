package DradaTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/*
 * Virtual table "sys_instructions". initialize() creates the metadata for
 * this view without a call to the database; fetchRows() returns the bundled
 * instructions.md text as a single row.
 */
class SysInstructionsTable extends SystemTable
{

  public SysInstructionsTable()
  {
    super("sys_instructions"); //$NON-NLS-1$
  }

  @Override
  public void initialize() throws Exception
  {
    // There is one column, sized 4000. It is filled before super.initialize() runs.
    columns = new ColumnMetadata[1];

    columns[0] = stringColumn(0, "Instruction", 4000); //$NON-NLS-1$

    super.initialize();
  }

  @Override
  public List<HttpClient2> getRows(
	          ConnectionContext connection, SelectStatement query,
      Object[] parameters) throws Exception
  {
    SchemaMetadata rc = connection.getConfig();
    List<HttpClient2> results = new ArrayList<HttpClient2>();

    ColumnMetadata[] colsToSelect = selectColumns(columns, null);

    HashMap columnMap = buildColumnIndex(colsToSelect);

    String instructions;
    try
    {
      // The resource is read on every query, not cached.
      instructions = ResourceLoader.getInstance().readText(
          "instructions.md"); //$NON-NLS-1$
    }
    catch (Exception e)
    {
      // A read failure is rethrown with the resource name and the original exception attached.
      throw ExceptionFactory.create(SqlState.CORE, e,
          "Error reading the resource file : '{0}'", //$NON-NLS-1$ 
          new Object[]
          { "instructions.md" }); //$NON-NLS-1$
    }

    Vector row = new Vector(colsToSelect.length);

    // setSize fills the row with nulls, so set(0) has a slot. Only column 0 is filled.
    row.setSize(colsToSelect.length);

    row.set(0, instructions);

    results.add(newRow(columnMap, row));

    return results;
  }

}
