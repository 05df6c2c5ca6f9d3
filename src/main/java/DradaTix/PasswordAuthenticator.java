/*
 * Supplies Snowflake login data: the client properties from the base class, followed by LOGIN_NAME
 * and PASSWORD, each name paired with its JSON-escaped value from the connection properties.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** Logs in to Snowflake with the user and password properties. */
public class PasswordAuthenticator extends SnowflakeAuthenticator {
    public PasswordAuthenticator(RequestConfig connProps) {
        super(connProps);
    }

    @Override
    protected List getLoginData() {
        ArrayList data = buildClientProperties();
        data.add("LOGIN_NAME");
        data.add(StringUtils.escapeJson(connProps.getProperty("user"), false));
        data.add("PASSWORD");
        data.add(StringUtils.escapeJson(connProps.getProperty("password"), false));
        return data;
    }
}
