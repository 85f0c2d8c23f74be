/*
 * Delivers a dialog's result to the DialogListener picked out by a tag string. If the hosting
 * activity's canonical class name equals the tag, the activity gets the result. Otherwise the
 * activity's fragment manager is searched by fragment tag. Failing that, resumed fragments and
 * their children are searched depth first by canonical class name. Nothing is sent if the dialog
 * is not added or no listener matches.
 */
package com.lorvirio.alarmmobile.core.dialog;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

public class AlarmDialogFragmentResultHandler {

	private int mRequestCode;
	private String mTag;
	private DialogFragment mDialogFragment;

	public AlarmDialogFragmentResultHandler(DialogFragment baseFragment, int requestCode, String tag) {
		mRequestCode = requestCode;
		mTag = tag;
		mDialogFragment = baseFragment;
	}

	public void sendResult(Intent intent, int buttonPressed) {
		// Only an added dialog has an activity, and every branch below calls getActivity().
		if (mDialogFragment.isAdded()) {
			if (mDialogFragment.getActivity().getClass().getCanonicalName().equals(mTag)) {
				((DialogListener) mDialogFragment.getActivity())
						.onDialogFinished(
								mRequestCode,
								buttonPressed,
								intent);
			} else {
				DialogListener fragment = findTargetFragment();
				if (fragment != null) {
					fragment.onDialogFinished(
							mRequestCode,
							buttonPressed,
							intent);
				}
			}
		}
	}

	private DialogListener findTargetFragment() {
		Fragment targetFragment = mDialogFragment.getActivity().getSupportFragmentManager().findFragmentByTag(mTag);
		// try to find the target fragment if it is a nested fragment (of a fragment)
		if (targetFragment == null) {
			targetFragment = findFragmentInChildren(mDialogFragment.getActivity().getSupportFragmentManager()
					.getFragments());
		}
		// Whatever fragment is matched must implement DialogListener, or this cast throws; a null
		// result is passed through.
		return (DialogListener) targetFragment;
	}

	private Fragment findFragmentInChildren(List<Fragment> fragments) {
		if (fragments != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);
				// Fragments that are not resumed are skipped along with all of their children.
				if (fragment != null && fragment.isResumed()) {
					// A fragment is checked before its children, so the first match in list order
					// wins and a parent beats its own child.
					if (fragment.getClass().getCanonicalName().equals(mTag)) {
						return fragment;
					}
					List<Fragment> nestedFragments = fragment.getChildFragmentManager().getFragments();
					if (nestedFragments != null) {
						Fragment nestedFragment = findFragmentInChildren(nestedFragments);
						if (nestedFragment != null) {
							return nestedFragment;
						}
					}
				}
			}
		}
		return null;
	}
}
