/*
 * Links each of the three dialog buttons to its two Bundle keys and applies button text and color
 * to a MaterialDialog.Builder. initDialogButtons runs over every constant, reading the keys that
 * BaseAlarmDialogFragment.Builder writes. For each button, a non-zero string resource id wins, and
 * a non-empty text string is used only when no resource id is set. The ACTION_COLOR value is
 * applied only after text was set, so a button with neither resource nor text is left without text
 * or color.
 */
package com.lorvirio.alarmmobile.core.dialog;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvirio.alarmmobile.core.util.BaseLogger;
import com.lorvirio.alarmmobile.core.util.StringUtils;

public enum DialogButtonEnum {
	POSITIVE_BUTTON("positive_button_resource_id", "positive_button_text"),
	NEGATIVE_BUTTON("negative_button_resource_id", "negative_button_text"),
	NEUTRAL_BUTTON("neutral_button_resource_id", "neutral_button_text");

	private final String mResourceIdBundleKey;
	private final String mTextBundleKey;

	DialogButtonEnum(String resourceIdBundleKey, String textBundleKey) {
		mResourceIdBundleKey = resourceIdBundleKey;
		mTextBundleKey = textBundleKey;
	}

	public String getResourceIdBundleKey() {
		return mResourceIdBundleKey;
	}

	public String getTextBundleKey() {
		return mTextBundleKey;
	}

	/**
	 * Returns true only when resourceId is non-zero and the constant has a case below; zero means
	 * no resource was given.
	 */
	private Boolean setButtonTextFromResource(MaterialDialog.Builder builder, int resourceId) {
		boolean success = false;
		if (resourceId != 0) {
			success = true;
			switch (this) {
				case POSITIVE_BUTTON:
					builder.positiveText(resourceId);
					break;
				case NEGATIVE_BUTTON:
					builder.negativeText(resourceId);
					break;
				case NEUTRAL_BUTTON:
					builder.neutralText(resourceId);
					break;
				// Reached only by a constant without a case here; it logs and reports failure so
				// no color is applied.
				default:
					BaseLogger.e("Unknown DialogButtonEnum value.");
					success = false;
			}
		}
		return success;
	}

	/**
	 * A null or empty string counts as no text and returns false.
	 */
	private Boolean setButtonTextFromString(MaterialDialog.Builder builder, String text) {
		boolean success = false;
		if (!StringUtils.isNullOrEmpty(text)) {
			success = true;
			switch (this) {
				case POSITIVE_BUTTON:
					builder.positiveText(text);
					break;
				case NEGATIVE_BUTTON:
					builder.negativeText(text);
					break;
				case NEUTRAL_BUTTON:
					builder.neutralText(text);
					break;
				default:
					BaseLogger.e("Unknown DialogButtonEnum value.");
					success = false;
			}
		}
		return success;
	}

	private void setButtonColor(MaterialDialog.Builder builder, int colorId) {
		switch (this) {
			case POSITIVE_BUTTON:
				builder.positiveColor(colorId);
				break;
			case NEGATIVE_BUTTON:
				builder.negativeColor(colorId);
				break;
			case NEUTRAL_BUTTON:
				builder.neutralColor(colorId);
				break;
			default:
				BaseLogger.e("Unknown DialogButtonEnum value.");
		}
	}

	/**
	 * With null args the error is logged and this button is not configured.
	 */
	private void initButtonForDialog(@Nullable Bundle args, MaterialDialog.Builder builder) {
		if (args == null) {
			BaseLogger.e("Cannot create dialog button because bundle was null.");
			return;
		}
		// The || short-circuits. With resource id 17 and text "OK", only the resource is applied
		// and the text string is never passed to the builder.
		if (setButtonTextFromResource(builder, args.getInt(getResourceIdBundleKey(), 0))
				|| setButtonTextFromString(builder, args.getString(getTextBundleKey(), null))) {
			setButtonColor(builder, args.getInt(BaseAlarmDialogFragment.ACTION_COLOR));
		}
	}

	public static void initDialogButtons(@Nullable Bundle args, MaterialDialog.Builder builder) {
		for (DialogButtonEnum button : DialogButtonEnum.values()) {
			button.initButtonForDialog(args, builder);
		}
	}
}
