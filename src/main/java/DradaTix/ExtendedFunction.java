/*
 * Empty subclass that joins the base function behaviour to the SqlFunction interface.
 */
package DradaTix;

public class ExtendedFunction extends AbstractFunction implements SqlFunction {
}
