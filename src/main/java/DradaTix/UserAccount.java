/*
 * User account holding a list of named privilege entries, which starts with an admin entry. Grants
 * find an entry by name, ignoring case, or append a new one, then set flags on it; checks read
 * flags from the matching entry. copy rebuilds the account with a clone of each entry and the same
 * dialect.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

final class UserAccount extends AccountBase
{
	// The name of this user account
	public final String name;
	// The list of privileges modes that are associated with this user account
	private final List<PrivilegeEntry> privileges;
	// Default "admin" privilege entry, always present in the list
	private final AdminPrivilegeEntry rootUser;
	// The SQL dialect of this user account
	private SqlDialect dialect;
	
	public UserAccount(String user, String password, String role)
	{
		super(user, password, role);
		rootUser = new AdminPrivilegeEntry("admin");
		dialect = SqlDialect.MySQL;
		
		this.name = user;
		privileges = new ArrayList<PrivilegeEntry>();
		privileges.add(rootUser);
	}
	
	/**
	 * Linear scan ignoring case; the first match wins, and null means none.
	 */
	private PrivilegeEntry findPrivilege(String name)
	{
		PrivilegeEntry append = null;
		for(int ii = 0; ii < privileges.size(); ii++)
		{
			PrivilegeEntry mp = privileges.get(ii);
			if(StringUtils.equalsIgnoreCase(mp.getName(), name))
			{
				append = mp;
				break;
			}
		}
		return append;
	}
	
	public SqlDialect getDialect() {
		return dialect;
	}
	
	public void setDialect(SqlDialect dialect) {
		this.dialect = dialect;
	}
	
    @Override
    public void grantMask(String name, int priMask) throws Exception
    {
        PrivilegeEntry append = null;
        append = findPrivilege(name);
        if(null == append) {
            // A missing name gets a new entry in the account's scope, appended to the list, so a
            // later grant for the same name updates that entry.
            append = new NamedPrivilegeEntry(getScope(), name);
            privileges.add(append);
        }
        // Each bit only sets flags and never clears them. For example, mask 0x09 sets Insert,
        // Select and Execute, 0x20 sets both create flags, 0x80 sets Grant and 0x10 sets both show
        // flags.
        if((0x20 & priMask) > 0) {
            append.set(PrivilegeType.Create_priv, PrivilegeFlag.YES);
            append.set(PrivilegeType.Create_user_priv, PrivilegeFlag.YES);
        } 
        if((0x40 & priMask) > 0)
            append.set(PrivilegeType.Drop_priv, PrivilegeFlag.YES);
        if((0x80 & priMask) > 0)
            append.set(PrivilegeType.Grant_priv, PrivilegeFlag.YES);
        if((1 & priMask) > 0)
            append.set(PrivilegeType.Insert_priv, PrivilegeFlag.YES);
        if((2 & priMask) > 0)
            append.set(PrivilegeType.Update_priv, PrivilegeFlag.YES);
        if((4 & priMask) > 0)
            append.set(PrivilegeType.Delete_priv, PrivilegeFlag.YES);
        if((8 & priMask) > 0) {
            append.set(PrivilegeType.Select_priv, PrivilegeFlag.YES);
            append.set(PrivilegeType.Execute_priv, PrivilegeFlag.YES);
        }
        if((0x10 & priMask) > 0) {
            append.set(PrivilegeType.Show_db_priv, PrivilegeFlag.YES);
            append.set(PrivilegeType.Show_view_priv, PrivilegeFlag.YES);
        }
    }
    
    @Override
    public void grant(String name, PrivilegeType pri) throws Exception
    {
        PrivilegeEntry append = null;
        append = findPrivilege(name);
        if(null == append) {
            append = new NamedPrivilegeEntry(getScope(), name);
            privileges.add(append);
        }
        // The new or found entry gets this one privilege set to YES.
        append.set(pri, PrivilegeFlag.YES);
    }

	@Override
	public boolean hasPrivilege(String name, PrivilegeType priType) throws Exception
	{
		PrivilegeEntry priForName = findPrivilege(name);
		if(null == priForName)
			return false;
		// All_priv set to YES grants every privilege type.
		if(PrivilegeFlag.YES == priForName.get(PrivilegeType.All_priv))
			return true;
		return priForName.get(priType) == PrivilegeFlag.YES;
	}
	
	@Override
	public String[] getGrantedNames()
	{
	    // Names follow list order, so the admin entry's name comes first.
	    ArrayList<String> names = new ArrayList<String>();
	    for(PrivilegeEntry pri : privileges)
	        names.add(pri.getName());
	    return names.toArray(new String[0]);
	}
	
	public UserAccount copy()
	{
	    UserAccount ua = new UserAccount(name, getPassword(), getRole());
	    // The constructor's fresh admin entry is removed, so the list holds only clones of this
	    // account's entries, in the same order.
	    ua.privileges.clear();
	    ua.dialect = dialect;
	    for(PrivilegeEntry prigrant : privileges)
	        ua.privileges.add((PrivilegeEntry)prigrant.clone());
	    return ua;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
	    return copy();
	}
}
