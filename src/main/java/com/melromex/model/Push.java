/*
 * Carries push message fields between a string map, an Android Intent and a returned map. Both
 * constructors read the same keys from the static constants. putValuesAnaltics and
 * putValuesBroadcast write those keys back into an Intent so the Intent constructor can rebuild
 * the Push; putValuesExtra and putValuesExtraInApp copy only the extension action, back flag and
 * push type. Numeric fields fall back to 0 when missing or unparsable.
 */
package com.melromex.model;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class Push {

	/**
	 * Keys shared by every reader and writer in this class; renaming one breaks round trips
	 * between the writers and the two constructors.
	 */
	public static String ID = "mx-id";
	public static String NUMBER = "mx-num";
	public static String ACTION = "mx-ra";
	public static String TITLE = "mx-t";
	public static String MESSAGE = "mx-m";
	public static String MESSAGEL = "mx-m-l";
	public static String IMAGE = "mx-im";
	public static String IMAGE_LARGE = "mx-im-l";
	public static String IN_APP = "mx-ia";
	public static String IN_APP_BACK_COLOR = "mx-ia-bc";
	public static String IN_APP_TEXT_COLOR = "mx-ia-tx";
	public static String IN_APP_BUTTON_BACK_COLOR = "mx-ia-btn";
	public static String IN_APP_BUTTON_GO = "mx-ia-go";
	public static String IN_APP_BUTTON_CANCEL = "mx-ia-cancel";
	public static String ACTION_VALUE = "mx-rav";	
	public static String ACTION_EXT = "mx-ext";
	/**
	 * Written by putValuesExtra and putValuesExtraInApp but read by neither constructor.
	 */
	public static String ACTION_BACK = "mx-bck";
	public static String INTERNNAL_OPEN = "internal-open";
	/**
	 * Key for the optional bitmap that putValuesBroadcast attaches; neither constructor reads it
	 * back.
	 */
	public static String IMAGE_LARGE_BITMAP = "mx-im-lb";
	public static String STYLE = "mx-st";
	public static String PUSH_TYPE = "pushType";

	private String id;
	private String message;
	private String messageL;
	private String action;	
	private String actionValue;
	private String actionExt;
	private String title;
	private String image;
	private String imageL;
	/**
	 * Stays false when built from a map; the Intent constructor defaults it to true when the extra
	 * is absent.
	 */
	private boolean open;
	private String background;
	private String text;
	private String buttonBackground;
	private String ia;
	private String go;
	private String cancel;
	private String pushType;
	private int number;
	private int style;


	/**
	 * Copies each string by key, and absent keys leave fields null. Integer.parseInt throws
	 * NumberFormatException on null as well as on text such as "abc". A missing or bad number or
	 * style therefore leaves that field at 0 without failing construction.
	 */
	public Push(Map<String, String> data) {
		id = data.get(ID);		
		message = data.get(MESSAGE);
		messageL = data.get(MESSAGEL);
		action = data.get(ACTION);
		title = data.get(TITLE);
		image = data.get(IMAGE);
		imageL = data.get(IMAGE_LARGE);
		background = data.get(IN_APP_BACK_COLOR);
		text = data.get(IN_APP_TEXT_COLOR);
		pushType = data.get(PUSH_TYPE);
		buttonBackground = data.get(IN_APP_BUTTON_BACK_COLOR);
		go = data.get(IN_APP_BUTTON_GO);
		cancel = data.get(IN_APP_BUTTON_CANCEL);
		ia = data.get(IN_APP);
		actionValue = data.get(ACTION_VALUE);
		actionExt = data.get(ACTION_EXT);
		try {
			number = Integer.parseInt(data.get(NUMBER));
		} catch (NumberFormatException e) {
		}
		try {
			style = Integer.parseInt(data.get(STYLE));
		} catch (NumberFormatException e) {
		}

	}

	public Push(Intent intent) {
		id = intent.getStringExtra(ID);
		message = intent.getStringExtra(MESSAGE);
		messageL = intent.getStringExtra(MESSAGEL);
		// Read first as an int extra, the way putValuesAnaltics stores it. The string parse below
		// replaces it only when a numeric string extra is present, so "5" gives 5; a missing
		// string keeps this int value.
		number = intent.getIntExtra(NUMBER, 0);
		action = intent.getStringExtra(ACTION);
		title = intent.getStringExtra(TITLE);
		image = intent.getStringExtra(IMAGE);
		pushType = intent.getStringExtra(PUSH_TYPE);
		imageL = intent.getStringExtra(IMAGE_LARGE);
		background = intent.getStringExtra(IN_APP_BACK_COLOR);
		text = intent.getStringExtra(IN_APP_TEXT_COLOR);
		buttonBackground = intent.getStringExtra(IN_APP_BUTTON_BACK_COLOR);
		go = intent.getStringExtra(IN_APP_BUTTON_GO);
		cancel = intent.getStringExtra(IN_APP_BUTTON_CANCEL);
		ia = intent.getStringExtra(IN_APP);
		actionValue = intent.getStringExtra(ACTION_VALUE);
		actionExt = intent.getStringExtra(ACTION_EXT);
		// Defaults to true, so an Intent without this extra is treated as open.
		open = intent.getBooleanExtra(INTERNNAL_OPEN, true);
		try {
			style = Integer.parseInt(intent.getStringExtra(STYLE));
		} catch (NumberFormatException e) {
		}
		try {
			number = Integer.parseInt(intent.getStringExtra(NUMBER));
		} catch (NumberFormatException e) {
		}

	}

	public String getAction() {
		return action;
	}

	public String getActionExt() {
		return actionExt;
	}

	public String getActionValue() {
		return actionValue;
	}

	public String getBackground() {
		return background;
	}

	public String getButtonBackground() {
		return buttonBackground;
	}

	public String getCancel() {
		return cancel;
	}

	public String getGo() {
		return go;
	}

	public String getIa() {
		return ia;
	}

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getImageL() {
		return imageL;
	}

	public String getMessage() {
		return message;
	}

	public String getMessageL() {
		return messageL;
	}

	public int getN() {
		return number;
	}

	public String getPushType() {
		return pushType;
	}

	public int getStyle() {
		return style;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Writes every field except open and style. A Push rebuilt from this Intent therefore gets
	 * style 0 unless STYLE is added elsewhere. NUMBER goes in as an int, matching the getIntExtra
	 * read in the Intent constructor.
	 */
	public void putValuesAnaltics(Intent intent) {
		intent.putExtra(ID, id);
		intent.putExtra(ACTION, action);
		intent.putExtra(NUMBER, number);
		intent.putExtra(TITLE, title);
		intent.putExtra(MESSAGE, message);
		intent.putExtra(MESSAGEL, messageL);
		intent.putExtra(IMAGE, image);
		intent.putExtra(IMAGE_LARGE, imageL);
		intent.putExtra(IN_APP_BACK_COLOR, background);
		intent.putExtra(IN_APP_TEXT_COLOR, text);
		intent.putExtra(IN_APP_BUTTON_BACK_COLOR, buttonBackground);		
		intent.putExtra(IN_APP_BUTTON_GO, go);
		intent.putExtra(IN_APP_BUTTON_CANCEL, cancel);		
		intent.putExtra(IN_APP, ia);
		intent.putExtra(ACTION_VALUE, actionValue);
		intent.putExtra(ACTION_EXT, actionExt);
		intent.putExtra(PUSH_TYPE, pushType);
	}

	/**
	 * Builds on putValuesAnaltics, then adds the internal-open flag that the Intent constructor
	 * reads into open, and the bitmap only when one is given.
	 */
	public void putValuesBroadcast(Intent intent, Bitmap large, boolean internnal) {
		putValuesAnaltics(intent);
		intent.putExtra(INTERNNAL_OPEN, internnal);
		intent.putExtra(PUSH_TYPE, pushType);
		if (large != null) {
			intent.putExtra(IMAGE_LARGE_BITMAP, large);
		}
	}

	public void putValuesExtra(Intent intent, boolean open) {
		intent.putExtra(ACTION_EXT, actionExt);
		intent.putExtra(ACTION_BACK, open);
		intent.putExtra(PUSH_TYPE, pushType);
	}

	/**
	 * Holds the same three values as putValuesExtra in map form; String.valueOf turns the boolean
	 * into "true" or "false".
	 */
	public Map<String, String> putValuesExtraInApp(boolean open) {
		Map<String, String> data = new HashMap<String, String>();
		data.put(ACTION_EXT, actionExt);
		data.put(ACTION_BACK, String.valueOf(open));
		data.put(PUSH_TYPE, pushType);
		return data;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionValue(String actionValue) {
		this.actionValue = actionValue;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public void setButtonBackground(String buttonBackground) {
		this.buttonBackground = buttonBackground;
	}

	public void setCancel(String cancel) {
		this.cancel = cancel;
	}

	public void setGo(String go) {
		this.go = go;
	}

	public void setIa(String ia) {
		this.ia = ia;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setImageL(String imageL) {
		this.imageL = imageL;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageL(String messageLarge) {
		this.messageL = messageLarge;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
