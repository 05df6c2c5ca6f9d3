package DradaTix;

/** An action of an ALTER statement. */
public abstract class AlterAction {
}
