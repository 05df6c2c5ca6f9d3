package DradaTix;

/**
 * Channel owned handler for result batches.
 */
class ResultRowAdapter
    extends ChannelOwnedHandler<StatsHolder, Object, RowBatch>
    implements ResultHandler
{
    /**
     * Creates the handler for the given owner.
     */
    public ResultRowAdapter(final Owner owner)
    {
        // Only passes the owner through. All behaviour comes from ChannelOwnedHandler.
        super(owner);
    }
}
