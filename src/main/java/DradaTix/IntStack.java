/*
 * Growable stack of ints kept in an array that starts with 16 slots and doubles in size when it
 * fills.
 */
package DradaTix;

class IntStack {

    private int size;
    private int pos;
    private int[] stack;

    public IntStack() {
        size = 16;
        pos = 0;
        stack = new int[size];
    }

    public void clear() {
        pos = 0;
    }

    public void push(int intValue) {
        stack[pos++] = intValue;
        // The array grows right after a push fills its last slot, so the next push always has
        // room; e.g. the 16th push grows it to 32.
        if (pos == size) {
            size *= 2;
            int[] newStack = new int[size];
            System.arraycopy(stack, 0, newStack, 0, pos);
            stack = newStack;
        }
    }

    public int pop() {
        return stack[--pos];
    }

    public int peek() {
        return stack[pos-1];
    }

    public int size() {
        return pos;
    }
}
