package DradaTix;

/**
 * Has no members; an instance carries only its identity.
 */
public class EventListener {
}
