package DradaTix;

/**
 * Base of the formatter functions.
 */
public abstract class AbstractFunction implements SqlFunction
{
}
