package DradaTix;

/** The MySQL privilege columns an account's grants set. */
enum PrivilegeType {
    Select_priv, Insert_priv, Update_priv, Delete_priv, Create_priv, Drop_priv, Grant_priv, Execute_priv,
    Show_db_priv, Show_view_priv, Create_user_priv, All_priv
}
