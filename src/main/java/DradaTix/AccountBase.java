/*
 * Base of login accounts holding a user, a password and a role. getScope builds the key that
 * grants are recorded under by appending "@%" to the user, so user reader gives scope "reader@%".
 * Subclasses store the grants: by bit mask or by single privilege type, then check them and list
 * the names granted.
 */
package DradaTix;

/** A login account: user, password and role; its grants are recorded under the account's scope, user@%. */
abstract class AccountBase implements Cloneable {
    private final String user;
    private final String password;
    private final String role;

    protected AccountBase(String user, String password, String role) {
        this.user = user;
        this.password = password;
        this.role = role;
    }

    public String getPassword() {
        return password;
    }

    public String getRole() {
        return role;
    }

    public String getScope() {
        return user + "@%";
    }

    public abstract void grantMask(String name, int priMask) throws Exception;

    public abstract void grant(String name, PrivilegeType pri) throws Exception;

    public abstract boolean hasPrivilege(String name, PrivilegeType priType) throws Exception;

    public abstract String[] getGrantedNames();
}
