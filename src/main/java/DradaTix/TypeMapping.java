package DradaTix;

/** How a driver's data types map to the destination's types. */
public class TypeMapping {
}
