/*
 * Returns the first configured custom comparison operator that the name's NameInfo matches, in
 * configured order, or null when the setting is absent or nothing matches.
 */
package DradaTix;

public class CustomCompareOpFinder extends SqlDialect {
    @Override
    public String find(RawName name) throws Exception {
        String[] whitelist;
        String result = null;

        whitelist = ConfigRegistry.instance.getArray(ConfigKey.SQLDialectCustomCompareOp);
        if (whitelist != null) {
            NameInfo ni = name.getNameInfo();
            for (String c : whitelist) {
                if (ni.matches(c)) {
                    result = c;
                    break;
                }
            }
        }

        return result;
    }
}
