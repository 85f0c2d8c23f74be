/*
 * Integer codes that tell DialogListener.onDialogFinished how a dialog was closed, plus two Intent
 * extra key names.
 */
package com.lorvirio.alarmmobile.core.dialog;

public class DialogConstants {
	public static final int NEGATIVE_BUTTON_CLICKED = 0;
	public static final int POSITIVE_BUTTON_CLICKED = 1;
	public static final int NEUTRAL_BUTTON_CLICKED = 2;
	public static final int DISMISS_BUTTON_CLICKED = 3;
	public static final int FORWARD_BUTTON_CLICKED = 4;

	public static final String EXTRA_DEVICE_ACTION = "EXTRA_DEVICE_ACTION";
	public static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";
}
