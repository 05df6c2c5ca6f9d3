/*
 * An empty package-private class that declares no members.
 */
package DradaTix;

class RowBatch {
}
