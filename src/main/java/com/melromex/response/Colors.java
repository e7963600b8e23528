/*
 * Groups header, menu and common colour settings. Each part is created when the object is built,
 * so the getters return non-null objects until a setter stores null or another instance.
 */
package com.melromex.response;

public class Colors {

	private HeaderColor header = new HeaderColor();
	private MenuColor menu = new MenuColor();
	private CommonColor common = new CommonColor();

	public CommonColor getCommon() {
		return common;
	}

	public HeaderColor getHeader() {
		return header;
	}

	public MenuColor getMenu() {
		return menu;
	}
	
	public void setCommon(CommonColor common) {
		this.common = common;
	}

	public void setHeader(HeaderColor header) {
		this.header = header;
	}

	public void setMenu(MenuColor menu) {
		this.menu = menu;
	}
}
