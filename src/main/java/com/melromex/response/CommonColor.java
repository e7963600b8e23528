package com.melromex.response;

/**
 * Ten colour strings for shared UI parts: primary and secondary, button text and background, error
 * and warning text and background, status bar and page background. Values are stored as given with
 * no format check, so any string, empty or null, passes through unchanged.
 */
public class CommonColor {

	/**
	 * Every field starts null, so a getter returns null for any colour that has not been set.
	 */
	private String primary ;
	private String secondary ;
	private String buttonText ;
	private String buttonbck ;
	private String errorText ;
	private String errorBg;
	private String warBg;
	private String warText ;
	private String statusBar ;
	private String background ;
	
	public String getPrimary() {
		return primary;
	}
	public String getSecondary() {
		return secondary;
	}
	public String getButtonText() {
		return buttonText;
	}
	public String getButtonbck() {
		return buttonbck;
	}
	public String getErrorText() {
		return errorText;
	}
	public String getErrorBg() {
		return errorBg;
	}
	public String getWarBg() {
		return warBg;
	}
	public String getWarText() {
		return warText;
	}
	public String getStatusBar() {
		return statusBar;
	}
	public String getBackground() {
		return background;
	}
	public void setPrimary(String primary) {
		this.primary = primary;
	}
	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}
	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}
	public void setButtonbck(String buttonbck) {
		this.buttonbck = buttonbck;
	}
	public void setStatusBar(String statusBar) {
		this.statusBar = statusBar;
	}
	public void setBackground(String background) {
		this.background = background;
	}
	
	
	
}
