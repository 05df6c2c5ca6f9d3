package DradaTix;

/** A handler belonging to the owner of a channel. */
class ChannelOwnedHandler<S, O, E> {
    /**
     * One handler per owner, given when the channel's owner makes it.
     */
    public ChannelOwnedHandler(Owner owner) {
    }
}
