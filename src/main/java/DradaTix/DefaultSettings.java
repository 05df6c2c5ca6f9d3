package DradaTix;

class DefaultSettings extends SettingsBase {
	
	public DefaultSettings() {

		init(27, 4, false);
		mode = 3;
	}
}
