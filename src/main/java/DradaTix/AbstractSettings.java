/*
 * Base for settings objects: holds a name, a label and a parent group, each set by its own setter.
 */
package DradaTix;

abstract class AbstractSettings
{
  protected String name;
  
  protected SettingsGroup parent;

  protected String label;


  public void setParent(SettingsGroup parent) {
    this.parent = parent;
  }

  public void setName(String name) {
    this.name = name;
  }


  public void setLabel(String label) {
    this.label = label;
  }
}
