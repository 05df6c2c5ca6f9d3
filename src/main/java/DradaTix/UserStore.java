package DradaTix;

/** The accounts a MySQL login is checked against. */
interface UserStore {
    /** The account of a user, or null. */
    UserAccount findUser(String name);
}
