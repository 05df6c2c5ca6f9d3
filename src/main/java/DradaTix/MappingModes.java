/*
 * Non-instantiable holder of mapping mode constants; it defines only the default, 0.
 */
package DradaTix;

final class MappingModes {
    static final int MAPPINGMODE_DEFAULT = 0;

    private MappingModes() {
    }
}
