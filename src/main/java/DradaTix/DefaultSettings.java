/*
 * Formatter preset: init(27, 4, false), then mode set to 3.
 */
package DradaTix;

class DefaultSettings extends BaseFormatter {
	
	public DefaultSettings() {

		init(27, 4, false);
		mode = 3;
	}
}
