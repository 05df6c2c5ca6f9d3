/*
 * Row builder that sets Host to "%" and eight privilege columns to "N" before the base class
 * builds the row.
 */
package DradaTix;

final class DefaultPrivilegeRow extends PrivilegeRowBuilder
{
    @Override
    public HttpClient2 buildRow() throws Exception
    {
        setValue("Host", "%");
        setValue("References_priv", "N");
        setValue("Index_priv", "N");
        setValue("Create_tmp_table_priv", "N");
        setValue("Create_view_priv", "N");
        setValue("Create_routine_priv", "N");
        setValue("Alter_routine_priv", "N");
        setValue("Event_priv", "N");
        setValue("Trigger_priv", "N");
        return super.buildRow();
    }
}
