package DradaTix;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import stubs.SnowflakeStandIn;

/** Base of the tests against a Snowflake stand-in started for the test class; its connection settings log in with a password. */
abstract class SnowflakeStandInTest {
    static SnowflakeStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new SnowflakeStandIn();
        standIn.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    static RequestConfig props(String database) {
        return props(standIn.getUrl(), database);
    }

    /**
     * Settings for a password login. The database differs per test class so classes do not see
     * each other's tables, and the schema is always S1, which the tests write into qualified
     * names.
     */
    static RequestConfig props(String url, String database) {
        RequestConfig p = new RequestConfig();
        p.setProperty("url", url);
        p.setProperty("account", "testacct");
        p.setProperty("user", "test");
        p.setProperty("password", "test");
        p.setProperty("warehouse", "WH");
        p.setProperty("database", database);
        p.setProperty("schema", "S1");
        // Short retry and polling intervals keep waits in the tests brief.
        p.setProperty("RetryInterval", "10");
        p.setProperty("AsyncQueryInterval", "20");
        return p;
    }
}
