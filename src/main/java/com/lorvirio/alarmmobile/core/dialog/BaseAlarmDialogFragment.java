package com.lorvirio.alarmmobile.core.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvirio.alarmmobile.core.util.CollectionConversionUtils;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The whole dialog is built from its arguments Bundle, which Builder.build() writes, so the dialog
 * can be rebuilt after recreation. User selections and input go through saved state and override
 * the arguments on restore.
 */
public class BaseAlarmDialogFragment extends DialogFragment {

	protected static final String TITLE_RESOURCE_ID = "title_resource_id";
	protected static final String TITLE_STRING = "title_string";
	protected static final String MESSAGE_RESOURCE_ID = "message_resource_id";
	protected static final String MESSAGE_STRING = "message_string";
	public static final String POSITIVE_BUTTON_RESOURCE_ID = DialogButtonEnum.POSITIVE_BUTTON
			.getResourceIdBundleKey();
	protected static final String NEGATIVE_BUTTON_RESOURCE_ID = DialogButtonEnum.NEGATIVE_BUTTON
			.getResourceIdBundleKey();
	protected static final String NEUTRAL_BUTTON_RESOURCE_ID = DialogButtonEnum.NEUTRAL_BUTTON
			.getResourceIdBundleKey();
	protected static final String CANCELABLE = "cancelable";
	public static final String ACCENT_COLOR = "accent_color";
	public static final String ACTION_COLOR = "action_color";
	/**
	 * The target fragment tag is used to send the result to the correct {@link DialogListener}.
	 */
	protected static final String TARGET_FRAGMENT_TAG = "tag";
	protected static final String REQUEST_CODE = "request_code";
	protected static final String SINGLE_CHOICE_ITEMS = "single_choice_items";
	protected static final String BASIC_SINGLE_CHOICE_ITEMS = "basic_single_choice_items";
	protected static final String MULTI_CHOICE_ITEMS = "multi_choice_items";
	protected static final String PROGRESS_DIALOG = "progress_dialog";
	public static final String SELECTED_MULTI_CHOICE_ITEMS = "selected_multi_choice_items";
	public static final String SELECTED_SINGLE_CHOICE_ITEM = "selected_single_choice_item";
	public static final String SELECTED_SINGLE_CHOICE_ITEM_STRING = "selected_single_choice_item_string";
	public static final String EXTRA_ARGS = "extra_args";
	protected static final String STACK_BUTTONS = "stack";
	protected static final String INPUT = "input";
	protected static final String INPUT_PREFILL = "input_prefill";
	protected static final String WRAP_IN_SCROLL_VIEW = "wrap_in_scroll_view";
	protected static final String CUSTOM_VIEW = "custom_view";
	public static final String TEXT_INPUT = "text_input";

	protected int mNumberOfMultiChoiceItems;
	/**
	 * -1 means no single-choice selection. Both onSaveInstanceState and prepareIntent test for it
	 * before writing the index.
	 */
	private int mSelectedIndex = -1;
	protected boolean[] mSelectedMultiChoiceItems;
	private String mSelectedString;
	private String mInputText;

	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		// This throws if the fragment is not attached when the dialog is created.
		MaterialDialog.Builder builder = new MaterialDialog.Builder(
				Objects.requireNonNull(getActivity()));
		Bundle args = getArguments();
		if (args != null) {
			setTitle(args, builder);
			setBodyMessage(args, builder);

			initButtons(args, builder);

			// The single-choice, basic and multi-choice setters each pass their own list to
			// builder.items, so set only one of these list kinds per dialog.
			setSingleChoiceItems(args, savedInstanceState, builder);
			setBasicSingleChoiceItems(args, builder);
			setMultiChoiceItems(args, savedInstanceState, builder);
			setCustomView(args, builder);
			setProgress(args, builder);
			setInput(args, savedInstanceState, builder);

			// A missing key reads as false. Builder always writes it, defaulting to true.
			setCancelable(args.getBoolean(CANCELABLE));
			builder.forceStacking(args.getBoolean(STACK_BUTTONS));
		}
		return builder.build();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A back press or outside touch reports DISMISS_BUTTON_CLICKED instead of a button code.
		sendResult(DialogConstants.DISMISS_BUTTON_CLICKED);
	}

	private void setProgress(@NonNull Bundle args, MaterialDialog.Builder builder) {
		if (args.getBoolean(PROGRESS_DIALOG)) {
			// This is indeterminate progress, so the max of 0 has no effect.
			builder.progress(true, 0);
			builder.widgetColor(args.getInt(ACCENT_COLOR));
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// The index is only saved when a selection exists. On restore, a missing key reads back as
		// -1.
		if (mSelectedIndex != -1) {
			outState.putInt(SELECTED_SINGLE_CHOICE_ITEM, mSelectedIndex);
		}
		if (mSelectedMultiChoiceItems != null) {
			outState.putBooleanArray(SELECTED_MULTI_CHOICE_ITEMS, mSelectedMultiChoiceItems);
		}
		// This is saved even when null. On restore, setInput turns a missing or null value into
		// "".
		outState.putString(INPUT_PREFILL, mInputText);
	}

	/**
	 * Sets the title on the provided builder. Child classes may override this.
	 *
	 * @param args    Arguments containing the dialog's state
	 * @param builder MaterialDialog.Builder to setup the title dialog
	 */
	protected void setTitle(@NonNull Bundle args, MaterialDialog.Builder builder) {
		int titleResId = args.getInt(TITLE_RESOURCE_ID, 0);
		CharSequence titleString = args.getCharSequence(TITLE_STRING, null);
		// A positive resource id wins over the string. 0, the Builder default, means no resource,
		// as does any negative id.
		if (titleResId > 0) {
			builder.title(titleResId);
		} else if (titleString != null) {
			builder.title(titleString);
		}
	}

	/**
	 * Sets the body message on the provided builder. Child classes may override this.
	 *
	 * @param args    Arguments containing the dialog's state
	 * @param builder MaterialDialog.Builder to setup the body dialog
	 */
	protected void setBodyMessage(@NonNull Bundle args, MaterialDialog.Builder builder) {
		int messageResId = args.getInt(MESSAGE_RESOURCE_ID, 0);
		CharSequence messageString = args.getCharSequence(MESSAGE_STRING, null);
		// The same rule as the title applies: a positive id wins, otherwise the string is used if
		// it is not null.
		if (messageResId > 0) {
			builder.content(messageResId);
		} else if (messageString != null) {
			builder.content(messageString);
		}
	}

	/**
	 * Initializes a dialog's buttons based on the arguments contained in a Bundle.
	 *
	 * @param args    Bundle arguments containing the button text and color.
	 * @param builder MaterialDialog builder.
	 */
	protected void initButtons(@NonNull Bundle args, MaterialDialog.Builder builder) {
		// Labels and colors are set first. Each click handler runs the subclass hook before
		// sending, so an override can change state that prepareIntent then reads.
		DialogButtonEnum.initDialogButtons(args, builder);
		builder.onPositive((materialDialog, dialogAction) -> {
            positiveButtonClicked();
            sendResult(DialogConstants.POSITIVE_BUTTON_CLICKED);
        });
		builder.onNegative((materialDialog, dialogAction) -> {
            negativeButtonClicked();
            sendResult(DialogConstants.NEGATIVE_BUTTON_CLICKED);
        });
		builder.onNeutral((materialDialog, dialogAction) -> {
            neutralButtonClicked();
            sendResult(DialogConstants.NEUTRAL_BUTTON_CLICKED);
        });
	}

	/**
	 * Sends the result to the dialog listener and dismisses the dialog.
	 *
	 * @param buttonClicked Identifier for which button was clicked.
	 */
	protected void sendResultAndDismiss(int buttonClicked) {
		// The result is sent before dismiss, while the fragment is still added, because the result
		// handler requires that.
		sendResult(buttonClicked);
		this.dismiss();
	}

	/**
	 * These are empty hooks for subclasses. They run before the result of the matching button is
	 * sent.
	 */
	protected void positiveButtonClicked() {

	}

	protected void negativeButtonClicked() {

	}

	protected void neutralButtonClicked() {

	}

	private void setSingleChoiceItems(@NonNull Bundle args, Bundle savedInstanceState, MaterialDialog.Builder builder) {

		String[] singleChoiceItems = args.getStringArray(SINGLE_CHOICE_ITEMS);
		// Builder always writes this index, with 0 as its default. A single-choice dialog without
		// setSelectedSingleChoiceItem therefore preselects the first item. Every result from a
		// Builder-made dialog carries this index.
		mSelectedIndex = args.getInt(SELECTED_SINGLE_CHOICE_ITEM, -1);
		if (savedInstanceState != null) {
			// Saved state replaces the argument value. If no selection was saved, this reads -1
			// rather than keeping the argument's index.
			mSelectedIndex = savedInstanceState.getInt(SELECTED_SINGLE_CHOICE_ITEM, -1);
		}

		if (singleChoiceItems != null) {
			builder.items(singleChoiceItems);
			builder.widgetColor(args.getInt(ACCENT_COLOR));
			// The callback runs on each tap, not only on the positive button, so mSelectedIndex
			// always holds the current choice for saving. Returning true accepts the tap.
			builder.alwaysCallSingleChoiceCallback();
			builder.itemsCallbackSingleChoice(mSelectedIndex,
					(dialog, view, selected, text) -> {
                        mSelectedIndex = selected;
                        return true;
                    });
		}
	}

	private void setBasicSingleChoiceItems(@NonNull Bundle args, MaterialDialog.Builder builder) {
		String[] basicSingleChoiceItems = args.getStringArray(BASIC_SINGLE_CHOICE_ITEMS);
		if (basicSingleChoiceItems != null) {
			builder.items(basicSingleChoiceItems);
			// A tap on a basic item sends a POSITIVE result at once, with its index and text. No
			// button press is needed.
			builder.itemsCallback((materialDialog, view, i, charSequence) -> {
                mSelectedIndex = i;
                mSelectedString = String.valueOf(charSequence);
                sendResult(DialogConstants.POSITIVE_BUTTON_CLICKED);
            });
		}
	}

	private void setMultiChoiceItems(@NonNull Bundle args, Bundle savedInstanceState, MaterialDialog.Builder builder) {
		CharSequence[] multiChoiceItems = args.getCharSequenceArray(MULTI_CHOICE_ITEMS);

		// Builder stores an all-false array sized to the items when no selection was given. Saved
		// state, when present, replaces the argument array.
		mSelectedMultiChoiceItems = args.getBooleanArray(SELECTED_MULTI_CHOICE_ITEMS);
		if (savedInstanceState != null) {
			mSelectedMultiChoiceItems = savedInstanceState.getBooleanArray(SELECTED_MULTI_CHOICE_ITEMS);
		}

		if (multiChoiceItems != null) {
			Integer[] selectedMultiChoiceItems
					= CollectionConversionUtils.booleanArrayToIntegerArray(mSelectedMultiChoiceItems);
			// The item count is kept so the selected indexes from the callback can be expanded
			// back into a flag array of full length.
			mNumberOfMultiChoiceItems = multiChoiceItems.length;
			builder.items(multiChoiceItems);
			builder.widgetColor(args.getInt(ACCENT_COLOR));
			// The callback runs on every check change, so the flags always reflect the current
			// checks for saving and results.
			builder.alwaysCallMultiChoiceCallback();
			builder.itemsCallbackMultiChoice(selectedMultiChoiceItems, (dialog, which, text) -> {

                mSelectedMultiChoiceItems = CollectionConversionUtils
                        .integerArrayToBooleanArray(which, mNumberOfMultiChoiceItems);
                // The subclass hook runs after the flags are updated, so it sees the new state.
                onMultiChoiceItemSelection(dialog, which, text);
                return true;
            });
		}
	}

	/**
	 * This method allows overriding of how multi-choice items are handled when an item is selected.
	 *
	 * @param dialog Dialog in which an item was selected.
	 * @param which  Array of indices of items selected.
	 * @param text   Array of texts of items that have been checked.
	 */
	protected void onMultiChoiceItemSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

	}

	private void setCustomView(@NonNull Bundle args, MaterialDialog.Builder builder) {
		boolean customViewEnabled = args.getBoolean(CUSTOM_VIEW);
		// This defaults to true when the key is absent, matching the Builder default.
		boolean wrapInScrollView = args.getBoolean(WRAP_IN_SCROLL_VIEW, true);
		// getCustomView is called even when CUSTOM_VIEW is off. Either a disabled flag or a null
		// view leaves the dialog without a custom view.
		View customView = getCustomView(args);
		if (customViewEnabled && customView != null) {
			builder.customView(customView, wrapInScrollView);
		}
	}

	/**
	 * Subclasses override this to supply the view. The base version returns null, so no custom
	 * view is set.
	 */
	protected View getCustomView(@NonNull Bundle args) {
		return null;
	}

	private void setInput(@NonNull Bundle args, Bundle savedInstanceState, MaterialDialog.Builder builder) {
		boolean request = args.getBoolean(INPUT);
		if (request) {
			// A prefill that was never given, which Builder stores as null, becomes "".
			mInputText = args.getString(INPUT_PREFILL, "");
			if (savedInstanceState != null) {
				mInputText = savedInstanceState.getString(INPUT_PREFILL, "");
			}
			builder.inputType(InputType.TYPE_CLASS_TEXT);
			builder.alwaysCallInputCallback();
			// The hint is empty. Because of alwaysCallInputCallback, mInputText is updated on each
			// text change, so it holds the latest text for saving and results.
			builder.input("", mInputText, (dialog, input) -> mInputText = input.toString());
		}
	}

	/**
	 * Utility function so child classes can set the icon tint color in the alert dialog.
	 *
	 * @param view  The view that the drawable belongs to.
	 * @param color The color that the drawable should be colored.
	 */
	public void setGlyphTintColor(ImageView view, int color) {
		// mutate() keeps the tint off other views that share this drawable's state. SRC_IN keeps
		// the drawable's shape and replaces its color.
		view.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sends the dialog result back to the originating activity or fragment if not null.
	 *
	 * @param buttonClicked Identifier for which button was clicked.
	 */
	protected void sendResult(int buttonClicked) {
		// Without arguments nothing is sent. A missing request code is sent as -1.
		Intent intent = new Intent();
		Bundle args = getArguments();
		if (args != null) {
			String targetTag = args.getString(TARGET_FRAGMENT_TAG);
			int requestCode = args.getInt(REQUEST_CODE, -1);
			prepareIntent(intent, (Bundle) args.getParcelable(EXTRA_ARGS));
			new AlarmDialogFragmentResultHandler(this, requestCode, targetTag)
					.sendResult(intent, buttonClicked);
		}
	}

	private void prepareIntent(Intent intent, Bundle extraArgs) {
		// The single-choice index, item text and input are only added when set. The multi-choice
		// array is always put, even when null.
		if (mSelectedIndex != -1) {
			intent.putExtra(SELECTED_SINGLE_CHOICE_ITEM, mSelectedIndex);
		}
		if (mSelectedString != null) {
			intent.putExtra(SELECTED_SINGLE_CHOICE_ITEM_STRING, mSelectedString);
		}
		intent.putExtra(SELECTED_MULTI_CHOICE_ITEMS, mSelectedMultiChoiceItems);

		if (extraArgs != null) {
			intent.putExtra(EXTRA_ARGS, extraArgs);
		}

		if (mInputText != null) {
			intent.putExtra(TEXT_INPUT, mInputText);
		}
	}

	/**
	 * B is the concrete builder type, so chained calls keep a subclass's own methods. D is the
	 * fragment type that build() returns. Each setter's cast to B holds only if a subclass passes
	 * itself as B.
	 */
	public static abstract class Builder<B extends Builder<B, D>, D extends BaseAlarmDialogFragment> {

		private final String tag;
		private final int requestCode;
		private final int accentColor;
		private final int actionColor;
		private CharSequence title;
		private int titleId;
		private CharSequence messageString;
		private int messageId;
		private int negativeButtonResId;
		private String negativeButtonResText;
		private boolean cancelable = true;
		private int positiveButtonResId;
		private String positiveButtonResText;
		private int neutralButtonResId;
		private String neutralButtonResText;
		private String[] singleChoiceItems;
		private String[] basicSingleChoiceItems;
		private CharSequence[] multiChoiceItems;
		private boolean[] selectedMultiChoiceItems;
		/**
		 * This defaults to 0, which preselects the first single-choice item.
		 */
		private int selectedIndex;
		private Bundle extraArgs;
		private boolean progress;
		private boolean stack;
		private boolean input;
		private String inputPrefillString;
		private boolean customView;
		private boolean wrapInScrollView = true;

		/**
		 * The tag must match the listener for the result to arrive. For an activity it must equal
		 * the activity's canonical class name. For a fragment it must be its fragment manager tag
		 * or its canonical class name.
		 */
		public Builder(DialogListener dialogListener, int requestCode, int actionColor,
				int accentColor) {
			this(dialogListener.getListenerTag(), requestCode, actionColor, accentColor);
		}

		public Builder(String tag, int requestCode, int actionColor, int accentColor) {
			this.tag = tag;
			this.requestCode = requestCode;
			this.actionColor = actionColor;
			this.accentColor = accentColor;
		}

		/**
		 * Sets body content (message) of the dialog.
		 *
		 * @param resourceId Id of the string resource to set.
		 * @return This instance.
		 */
		public B message(int resourceId) {
			messageId = resourceId;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets body content (message) of the dialog.
		 *
		 * @param string String to use as the body of the dialog.
		 * @return This instance.
		 */
		public B message(CharSequence string) {
			messageString = string;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets positive button of the alert dialog.
		 *
		 * @param buttonText String resource to use as the positive button.
		 * @return This instance.
		 */
		public B positiveButton(int buttonText) {
			positiveButtonResId = buttonText;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets positive button of the alert dialog.
		 *
		 * @param buttonText String to use as the positive button.
		 * @return This instance.
		 */
		public B positiveButton(String buttonText) {
			positiveButtonResText = buttonText;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets negative button of the alert dialog.
		 *
		 * @param buttonText String resource to use as the negative button.
		 * @return This instance.
		 */
		public B negativeButton(int buttonText) {
			negativeButtonResId = buttonText;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets negative button of the alert dialog.
		 *
		 * @param buttonText String to use as the negative button.
		 * @return This instance.
		 */
		public B negativeButton(String buttonText) {
			negativeButtonResText = buttonText;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets the neutral button of the alert dialog.
		 *
		 * @param buttonText String resource to use as the neutral button.
		 * @return This instance.
		 */
		public B neutralButton(int buttonText) {
			neutralButtonResId = buttonText;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets the neutral button of the alert dialog.
		 *
		 * @param buttonText String to use as the neutral button.
		 * @return This instance.
		 */
		public B neutralButton(String buttonText) {
			neutralButtonResText = buttonText;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * If true, the dialog is cancelable upon return button pressed.
		 *
		 * @param cancelable If true, the dialog is cancelable upon return button pressed.
		 * @return This instance.
		 */
		public B cancelable(boolean cancelable) {
			this.cancelable = cancelable;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * If true, the dialog action buttons should be stacked.
		 *
		 * @param stackButtons If true, the dialog action buttons should be stacked.
		 * @return This instance.
		 */
		public B stackButtons(boolean stackButtons) {
			this.stack = stackButtons;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Adds a list of items to be used in a single choice dialog.
		 *
		 * @param items An ArrayList of strings to be displayed as a single choice dialog.
		 * @return This instance.
		 */
		public B singleChoiceItems(ArrayList<String> items) {
			// This copies the list, so later changes to the list are not shown in the dialog.
			singleChoiceItems = items.toArray(new String[items.size()]);
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Adds a list of items to be used in a single choice dialog.
		 *
		 * @param items An array of strings to be displayed as a single choice dialog.
		 * @return This instance.
		 */
		public B singleChoiceItems(String[] items) {
			singleChoiceItems = items;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Adds a list of items to be used in a basic single choice dialog.
		 * These items do not display radio buttons.
		 *
		 * @param items An ArrayList of strings to be displayed as a list.
		 * @return This instance.
		 */
		public B basicSingleChoiceItems(ArrayList<String> items) {
			basicSingleChoiceItems = items.toArray(new String[items.size()]);
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Adds a list of items to be used in a basic single choice dialog.
		 * These items do not display radio buttons.
		 *
		 * @param items An array of strings to be displayed as a list.
		 * @return This instance.
		 */
		public B basicSingleChoiceItems(String[] items) {
			basicSingleChoiceItems = items;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets the pre-selected item of a single choice dialog.
		 *
		 * @param selectedIndex The index of the item to be pre-selected when the dialog opens.
		 * @return This instance.
		 */
		public B setSelectedSingleChoiceItem(int selectedIndex) {
			this.selectedIndex = selectedIndex;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Adds a list of items to be used in a multi choice dialog.
		 *
		 * @param items An ArrayList of strings to be displayed as a multi choice dialog.
		 * @return This instance.
		 */
		public B multiChoiceItems(ArrayList<CharSequence> items) {
			multiChoiceItems = items.toArray(new CharSequence[items.size()]);
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Adds a list of preselected indexed from the list of multi choice items.
		 *
		 * @param indexes An ArrayList of Booleans indicating which multi choice items are selected.
		 * @return This instance.
		 */
		public B selectedMultiChoiceItems(ArrayList<Boolean> indexes) {
			selectedMultiChoiceItems = CollectionConversionUtils.booleanListToBooleanArray(indexes);
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Adds a list of preselected indexes from the list of multi choice items.
		 *
		 * @param indexes A boolean array indicating which multi choice items are selected.
		 * @return This instance.
		 */
		public B selectedMultiChoiceItems(boolean[] indexes) {
			selectedMultiChoiceItems = indexes;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets title of the dialog.
		 *
		 * @param resourceId Id of the string resource to set.
		 * @return This instance.
		 */
		public B title(int resourceId) {
			titleId = resourceId;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets title of the dialog.
		 *
		 * @param string String to use as the title of the dialog.
		 * @return This instance.
		 */
		public B title(String string) {
			title = string;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets title of the dialog.
		 *
		 * @param string String to use as the title of the dialog.
		 * @return This instance.
		 */
		public B title(SpannableString string) {
			title = string;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets title of the dialog.
		 *
		 * @param string String to use as the title of the dialog.
		 * @return This instance.
		 */
		public B title(CharSequence string) {
			title = string;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Passes the information for displaying a progress dialog.
		 *
		 * @param progress Whether or not the dialog should display progress.
		 * @return This instance.
		 */
		public B progress(boolean progress) {
			this.progress = progress;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Sets extra args that are sent back along with the dialog result.
		 *
		 * @param args Arguments to store extra information to send back with the result.
		 * @return This instance.
		 */
		public B extraArgs(Bundle args) {
			this.extraArgs = args;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Enables the dialog to capture textual user input.
		 *
		 * @param prefill Default text prefill.
		 * @return This instance.
		 */
		public B input(String prefill) {
			// A null prefill behaves like input(): the dialog starts with empty text.
			this.input = true;
			this.inputPrefillString = prefill;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Enables the dialog to capture textual user input.
		 *
		 * @return This instance.
		 */
		public B input() {
			this.input = true;
			//noinspection unchecked
			return (B) this;
		}


		/**
		 * If set to true, will use a custom view defined by the implementing fragment.
		 *
		 * @return This instance.
		 */
		public B customView(boolean customView) {
			this.customView = customView;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * If set to true, the custom view will wrap in a scroll view.
		 *
		 * @return This instance.
		 */
		public B wrapInScrollView(boolean wrap) {
			this.wrapInScrollView = wrap;
			//noinspection unchecked
			return (B) this;
		}

		/**
		 * Constructs an alert dialog with the provided parameters.
		 *
		 * @return The alert dialog that was created.
		 */
		public D build() {

			Bundle args = new Bundle();
			args.putInt(REQUEST_CODE, requestCode);

			args.putInt(ACTION_COLOR, actionColor);
			args.putInt(ACCENT_COLOR, accentColor);

			args.putInt(TITLE_RESOURCE_ID, titleId);
			args.putInt(MESSAGE_RESOURCE_ID, messageId);
			// Both the id and the string are stored. The fragment uses the string only when the id
			// is not positive.
			args.putCharSequence(MESSAGE_STRING, messageString);
			args.putCharSequence(TITLE_STRING, title);

			// These keys must match the ones DialogButtonEnum reads. An id of 0 or an empty text
			// means that button is not set.
			args.putInt(DialogButtonEnum.POSITIVE_BUTTON.getResourceIdBundleKey(), positiveButtonResId);
			args.putString(DialogButtonEnum.POSITIVE_BUTTON.getTextBundleKey(), positiveButtonResText);
			args.putInt(DialogButtonEnum.NEGATIVE_BUTTON.getResourceIdBundleKey(), negativeButtonResId);
			args.putString(DialogButtonEnum.NEGATIVE_BUTTON.getTextBundleKey(), negativeButtonResText);
			args.putInt(DialogButtonEnum.NEUTRAL_BUTTON.getResourceIdBundleKey(), neutralButtonResId);
			args.putString(DialogButtonEnum.NEUTRAL_BUTTON.getTextBundleKey(), neutralButtonResText);
			args.putBoolean(CANCELABLE, cancelable);

			args.putCharSequenceArray(MULTI_CHOICE_ITEMS, multiChoiceItems);
			args.putBooleanArray(SELECTED_MULTI_CHOICE_ITEMS, selectedMultiChoiceItems);
			// An all-false array sized to the items starts the dialog with nothing checked. It
			// also gives the fragment an array to convert.
			if (multiChoiceItems != null && selectedMultiChoiceItems == null) {
				args.putBooleanArray(SELECTED_MULTI_CHOICE_ITEMS, new boolean[multiChoiceItems.length]);
			}
			args.putStringArray(BASIC_SINGLE_CHOICE_ITEMS, basicSingleChoiceItems);

			// This is written even for dialogs without a single-choice list, so their results
			// carry index 0 too.
			args.putInt(SELECTED_SINGLE_CHOICE_ITEM, selectedIndex);
			args.putStringArray(SINGLE_CHOICE_ITEMS, singleChoiceItems);

			args.putString(TARGET_FRAGMENT_TAG, tag);
			args.putBoolean(PROGRESS_DIALOG, progress);
			args.putParcelable(EXTRA_ARGS, extraArgs);
			args.putBoolean(STACK_BUTTONS, stack);
			args.putBoolean(INPUT, input);
			args.putString(INPUT_PREFILL, inputPrefillString);
			args.putBoolean(CUSTOM_VIEW, customView);
			args.putBoolean(WRAP_IN_SCROLL_VIEW, wrapInScrollView);

			// Arguments are set after creation, so createDialogFragment must return a new fragment
			// that has not been added.
			D dialog = createDialogFragment();
			dialog.setArguments(args);

			return dialog;
		}

		protected abstract D createDialogFragment();
	}
}
