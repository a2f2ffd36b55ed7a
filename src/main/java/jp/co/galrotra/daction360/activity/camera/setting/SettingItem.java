/*
 * Holds one list row's value text, optional description and arrow flag; the constructor accepts a
 * name but does not store it.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

public class SettingItem {

	private String value = null;
	private String description = null;
	private boolean arrow = false;

	public SettingItem(String name, String value, String description,
                       boolean hasNext) {
		this.value = value;
		this.description = description;
		this.arrow = hasNext;
	}

	public String getDescription() {
		return this.description;
	}

	public boolean hasArrow() {
		return this.arrow;
	}

	public String getValue() {
		return this.value;
	}

}
