/*
 * Keeps two ints in private fields, assigned once by the constructor.
 */
package DradaTix;

class IntPairHolder {
    private int first = 0;
    private int second = 0;

    IntPairHolder(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
