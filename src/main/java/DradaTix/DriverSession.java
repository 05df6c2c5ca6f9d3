package DradaTix;

import java.util.Properties;

/** A driver's session as its query engine sees it: settings, store folders, the catalog and the parser of its data source. */
abstract class DriverSession extends SessionInfo {
    abstract String getProperty(String name);

    abstract boolean getBooleanProperty(String name, boolean def);

    /** The folder the engine keeps files in. */
    abstract String getStorePath();

    /** The folder staged files go to. */
    abstract String getStagePath();

    abstract DatabaseMetadata getSchema();

    abstract SourceParser getSourceParser(ParserOptions options) throws Exception;

    /** The settings the data source's functions run with. */
    abstract Properties getEnvironment();
}
