package DradaTix;

class StatusCode {

	public StatusCode(String name, String value) {
		this.name = name;
		this.value = value;
		// Validity is fixed at construction; codes not listed are unsupported. A null value throws
		// NullPointerException in the switch.
		isValid = isSupportedCode(value);
	}

	public String getName() {
		return name;
	}

	private boolean isSupportedCode(String code) {
		switch(code)
		{
		case "0":
			return true;
		case "4096":
			return true;
		case "17408":
			return true;
		case "17664":
			return true;
		case "18177":
			return true;
		case "28929":
			return true;
		case "28930":
			return true;
		default:
			return false;
			
		}
	}
	

	private String value;
	private boolean isValid;
	private String name;
}
