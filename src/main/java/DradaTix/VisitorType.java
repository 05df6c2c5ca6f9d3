/*
 * An enum with a single constant, MinimizeCriteria.
 */
package DradaTix;

public enum VisitorType {
    MinimizeCriteria
}
