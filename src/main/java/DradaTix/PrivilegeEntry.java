/*
 * Holds one name's privilege flags in an EnumMap, where a type never set reads as NO. clone copies
 * the map, so the copy's flags can change without touching the original; the name is shared, since
 * a String can't change.
 */
package DradaTix;

import java.util.EnumMap;

/** The privileges granted on one name; unset privileges are NO. */
abstract class PrivilegeEntry implements Cloneable {
    private final String name;
    private EnumMap<PrivilegeType, PrivilegeFlag> flags = new EnumMap<>(PrivilegeType.class);

    protected PrivilegeEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PrivilegeFlag get(PrivilegeType type) {
        return flags.getOrDefault(type, PrivilegeFlag.NO);
    }

    public void set(PrivilegeType type, PrivilegeFlag flag) {
        flags.put(type, flag);
    }

    @Override
    public Object clone() {
        try {
            PrivilegeEntry copy = (PrivilegeEntry) super.clone();
            copy.flags = flags.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
