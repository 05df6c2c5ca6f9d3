package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class MySqlAccountJobsTest {

    @Test
    void accountGrantsMasksAndCopies() throws Exception {
        UserAccount ua = new UserAccount("alice", "pw", "user");
        ua.grantMask("sales", 0x08 | 0x01);
        ua.grant("sales", PrivilegeType.Drop_priv);
        ua.grant("admin", PrivilegeType.Create_user_priv);
        assertTrue(ua.hasPrivilege("SALES", PrivilegeType.Select_priv));
        assertTrue(ua.hasPrivilege("sales", PrivilegeType.Execute_priv));
        assertTrue(ua.hasPrivilege("sales", PrivilegeType.Insert_priv));
        assertTrue(ua.hasPrivilege("sales", PrivilegeType.Drop_priv));
        assertFalse(ua.hasPrivilege("sales", PrivilegeType.Update_priv));
        assertFalse(ua.hasPrivilege("hr", PrivilegeType.Select_priv));
        ua.grant("hr", PrivilegeType.All_priv);
        assertTrue(ua.hasPrivilege("hr", PrivilegeType.Delete_priv));
        assertArrayEquals(new String[] {"admin", "sales", "hr"}, ua.getGrantedNames());

        ua.setDialect(new SqlDialect());
        UserAccount copy = ua.copy();
        assertTrue(copy.hasPrivilege("admin", PrivilegeType.Create_user_priv));
        assertTrue(copy.hasPrivilege("sales", PrivilegeType.Select_priv));
        assertArrayEquals(ua.getGrantedNames(), copy.getGrantedNames());
        assertSame(ua.getDialect(), copy.getDialect());
        copy.grant("sales", PrivilegeType.Update_priv);
        assertFalse(ua.hasPrivilege("sales", PrivilegeType.Update_priv));
        assertEquals("pw", copy.getPassword());
    }

    @Test
    void adminPrincipalAllowsItsOwnerAndContextsAreShared() throws Exception {
        AdminPrincipal admin = new AdminPrincipal("root");
        assertTrue(admin.isAllowed(new RequestContext("ROOT")));
        assertFalse(admin.isAllowed(new RequestContext("alice")));
        BasePrincipal copy = admin.copy();
        assertEquals("root", copy.getOwner());
        assertTrue(copy.isAllowed(new RequestContext("root")));

        CryptoContextFactory factory = new CryptoContextFactory(new Properties(), null);
        SecurityContext ctx = factory.createContext("host", "alice", "mysql", "pw");
        assertNotNull(ctx);
        assertSame(ctx, factory.createContext("other", "bob", "mysql", "x"));
    }

    @Test
    void sessionVariablesSetDefaultNullAndCopy() {
        List<String> seen = new ArrayList<>();
        SessionListener listener = new SessionListener() {
            @Override
            public void onRowStatus(int pos, int amount, boolean[] result) {
            }

            @Override
            public void onVariableSet(String name, String value) {
                seen.add(name + "=" + value);
            }

            @Override
            public void onProgress(int n, String d, String t, long s, String a, String db, String q) {
            }
        };
        SessionVariables sv = new SessionVariables(listener);
        assertEquals("utf8", sv.get("CHARACTER_SET_CLIENT"));
        assertEquals(28800, sv.getInt(SessionVariables.WAIT_TIMEOUT, 0));
        assertEquals(4194304, sv.getInt(SessionVariables.MAX_ALLOWED_PACKET, 0));
        sv.set("Wait_Timeout", "60");
        sv.set(SessionVariables.INIT_CONNECT, "NULL");
        sv.set("my_var", "x");
        assertEquals(60, sv.getInt("wait_timeout", 0));
        assertEquals("", sv.get(SessionVariables.INIT_CONNECT));
        assertEquals(7, sv.getInt(SessionVariables.VERSION, 7));
        assertTrue(sv.getBoolean(SessionVariables.AUTOCOMMIT, false));
        SessionVariables copy = sv.copy();
        sv.set(SessionVariables.WAIT_TIMEOUT, "DEFAULT");
        assertEquals("28800", sv.get(SessionVariables.WAIT_TIMEOUT));
        assertEquals("60", copy.get(SessionVariables.WAIT_TIMEOUT));
        assertEquals("x", copy.get("MY_VAR"));
        assertEquals(List.of("wait_timeout=60", "init_connect=", "my_var=x", "wait_timeout=28800"), seen);
        assertFalse(sv.isModifiable(SessionVariables.MAX_CONNECTIONS));
        assertTrue(sv.isModifiable("sql_mode"));
        assertFalse(sv.isModifiable("no_such_variable"));
        assertNull(sv.get("no_such_variable"));
    }

    @Test
    void defaultPrivilegeRowHasHostAndNoExtraPrivileges() throws Exception {
        HttpClient2 row = new DefaultPrivilegeRow().buildRow();
        assertEquals("%", row.get("Host"));
        assertEquals("N", row.get("Trigger_priv"));
        assertEquals("N", row.get("Create_view_priv"));
        assertNull(row.get("Select_priv"));
    }
}
