/*
 * One switch that turns a component on or off.
 */
package DradaTix;

interface ActivatableComponent {
    void setActive(boolean active);
}
