/*
 * Turns a report server bean into a string; evaluation may throw FunctionException.
 */
package DradaTix;

public interface ItemExpression {
  String evaluate(ReportServerBean rsb) throws FunctionException;
}
