/*
 * Base of items that carry a name, which may be left unset.
 */
package DradaTix;

public abstract class BaseItem {
	protected String name;

	protected BaseItem() {
	}

	protected BaseItem(String name) {
		this.name = name;
	}
}
