/*
 * Concrete record type that adds nothing to RecordBase.
 */
package DradaTix;

public class DefaultRecord extends RecordBase
{
}
