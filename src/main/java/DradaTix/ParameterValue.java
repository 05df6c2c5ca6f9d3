/*
 * Marker type with no methods; any class can stand for a parameter value by implementing it.
 */
package DradaTix;

interface ParameterValue {
}
