/*
 * Declares no members, so an instance carries no settings.
 */
package DradaTix;

public class RewriteOptions {
}
