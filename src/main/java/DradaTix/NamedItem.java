/*
 * BaseItem subtype adding constructors with and without a name.
 */
package DradaTix;

public class NamedItem
			extends BaseItem {

	public NamedItem() {

		super();
	}


	public NamedItem(String name) {

		super(name);
	}

}
