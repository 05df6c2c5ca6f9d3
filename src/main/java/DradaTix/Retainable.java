/*
 * Declares activity state, deactivation and access to a Handle.
 */
package DradaTix;

interface Retainable {
    boolean isActive();

    void deactivate();

    Handle getHandle();
}
