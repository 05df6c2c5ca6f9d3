/*
 * Holds a name and value fixed at construction, which have getters only, plus a mutable label and
 * enabled flag.
 */
package DradaTix;

class NamedValue2 {

	private String label;
	private boolean enabled;
	
	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}
	public void setEnabled(boolean val){
		this.enabled = val;
	}
	
	public NamedValue2(String n, String v){
		name = n;
		value = v;
		
	}
	
	private String name;
	
	private String value;
	
	
}
