/*
 * Declares an empty package-private class with no members.
 */
package DradaTix;

class StatsHolder {
}
