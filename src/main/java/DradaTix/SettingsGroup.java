/*
 * Package-private marker interface; it declares no methods.
 */
package DradaTix;

interface SettingsGroup
{
}
