/*
 * Source of named options that can be switched on or off and tested against a filter.
 */
package DradaTix;

interface OptionStore {
    public void setEnabled(boolean enabled) throws Exception;

    public boolean isEnabled() throws Exception;

    public String get(String name) throws Exception;

    public boolean accepts(OptionFilter filter);
}
