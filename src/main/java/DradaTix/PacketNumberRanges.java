/*
 * Tracks received packet numbers as sorted, non-overlapping ranges in a Vector. add merges a new
 * number into a range it touches, and removeRanges cuts given spans out, splitting ranges as
 * needed. getRanges hands out the live Vector, so changes made through it affect the tracker.
 */
package DradaTix;

import java.util.Vector;

/** The received packet numbers, kept as disjoint ranges in ascending order. */
class PacketNumberRanges {
    private final Vector<PacketRange> ranges = new Vector<>();

    // Adds a packet number; false if it was already there.
    public boolean add(long num) {
        int i = 0;
        // Skips ranges that end more than one below num, so range i is the first that contains
        // num, touches it, or lies above it. E.g. with [1,3],[7,9], num 5 stops at [7,9]; since 5
        // < 6, [5,5] is inserted between them.
        while (i < ranges.size() && ranges.get(i).end < num - 1)
            i++;
        PacketRange r = i < ranges.size() ? ranges.get(i) : null;
        if (r != null && r.start <= num && num <= r.end)
            return false;
        if (r == null || num < r.start - 1) {
            ranges.add(i, new PacketRange(num, num));
        } else if (num == r.start - 1) {
            r.start = num;
        } else {
            // Here num is r.end + 1, so r grows by one; if that closes the gap to the next range,
            // the two merge. E.g. [1,3],[5,6] plus 4 gives [1,6].
            r.end = num;
            if (i + 1 < ranges.size() && ranges.get(i + 1).start == num + 1)
                r.end = ranges.remove(i + 1).end;
        }
        return true;
    }

    // Removes the [start, end] pairs given; returns the pairs actually removed.
    public Vector removeRanges(long[] pairs) {
        Vector<Long> removed = new Vector<>();
        for (int p = 0; p < pairs.length; p += 2) {
            long from = pairs[p], to = pairs[p + 1];
            // Walks backwards so that inserting at i + 1 or removing i never shifts ranges still
            // to be visited. E.g. [1,10] minus [4,6] records 4 and 6, inserts [7,10], and trims r
            // to [1,3].
            for (int i = ranges.size() - 1; i >= 0; i--) {
                PacketRange r = ranges.get(i);
                if (r.end < from || r.start > to)
                    continue;
                removed.add(Math.max(r.start, from));
                removed.add(Math.min(r.end, to));
                if (r.end > to)
                    ranges.add(i + 1, new PacketRange(to + 1, r.end));
                if (r.start < from)
                    r.end = from - 1;
                else
                    ranges.remove(i);
            }
        }
        return removed;
    }

    public Vector getRanges() {
        return ranges;
    }

    public PacketRange getLastRange() {
        return ranges.isEmpty() ? null : ranges.lastElement();
    }

    public boolean isEmpty() {
        return ranges.isEmpty();
    }
}
