/*
 * Owner-bound handler that adds no behaviour beyond its parent class.
 */
package DradaTix;

class ListenerHandler extends ChannelOwnedHandler<StatsHolder,Object,HandlerEvent> implements ListenerCallbacks
{
	public ListenerHandler(Owner owner) {
		super(owner);
	}
}
