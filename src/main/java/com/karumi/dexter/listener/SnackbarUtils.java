/*
 * Builds a Snackbar on a suitable ancestor of an anchor view and hands it to the shared
 * SnackbarManager. findSuitableParent picks the host ViewGroup. show then inflates a layout chosen
 * from theme attributes, sets the message and the optional action, and works out an
 * accessibility-adjusted timeout. Last, under the manager's lock, it either reschedules the
 * current record or makes this Snackbar the next record and shows it at once when nothing blocks
 * it.
 */
package com.karumi.dexter.listener;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.SnackbarContentLayout;
import com.karumi.dexter.R;

import u1.ActionClickListener;

import v4.Callback;
import v4.ShownCallback;
import v4.Snackbar;
import v4.SnackbarManager;
import v4.SnackbarRecord;

public class SnackbarUtils {

	public static void show(
			View anchorView,
			String text,
			int duration,
			String actionText,
			View.OnClickListener actionListener,
			ShownCallback shownCallback) {

		// Find target view to show Snackbar on.
		ViewGroup targetParent = findSuitableParent(anchorView);

		// The walk returns null only when neither the anchor nor any ancestor is a
		// CoordinatorLayout or FrameLayout.
		if (targetParent == null) {
			throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
		}

		final Context context = targetParent.getContext();
		final LayoutInflater inflater = LayoutInflater.from(context);

		// Use the Material layout when both style attributes are set.
		TypedArray a = context.obtainStyledAttributes(Snackbar.ATTRS);
		// Indexes 0 and 1 are the first two entries of Snackbar.ATTRS, and -1 is returned for any
		// attribute the theme leaves unset.
		int backgroundOverlayResourceId = a.getResourceId(0, -1);
		int backgroundTintResourceId = a.getResourceId(1, -1);
		// The TypedArray must be recycled once both ids are read and must not be touched
		// afterwards.
		a.recycle();

		final int snackbarLayoutRes =
				backgroundOverlayResourceId != -1 && backgroundTintResourceId != -1
						? R.layout.mtrl_layout_snackbar_include
						: R.layout.design_layout_snackbar_include;

		// Inflate the Snackbar view.
		SnackbarContentLayout content =
				(SnackbarContentLayout) inflater.inflate(snackbarLayoutRes, targetParent, false);

		// Create and configure the Snackbar.
		Snackbar snackbar = new Snackbar(context, targetParent, content, content);

		((SnackbarContentLayout) snackbar.view.getChildAt(0)).getMessageView().setText(text);
		// The duration is stored before the timeout step reads it back from the Snackbar.
		snackbar.duration = duration;

		// Set the action view and listener.
		if (actionText != null && actionListener != null) {
			// The button is only changed when both actionText and actionListener are non-null.
			// Empty text then hides it, clears its listener and marks the Snackbar as having no
			// action.
			Button actionButton = ((SnackbarContentLayout) snackbar.view.getChildAt(0)).getActionView();
			if (!TextUtils.isEmpty(actionText)) {
				snackbar.hasAction = true;
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setText(actionText);
				actionButton.setOnClickListener(new ActionClickListener(snackbar, 3, actionListener));
			} else {
				actionButton.setVisibility(View.GONE);
				actionButton.setOnClickListener(null);
				snackbar.hasAction = false;
			}
		}

		// Show the Snackbar
		SnackbarManager manager = SnackbarManager.getInstance();
		int snackbarDuration = snackbar.duration;
		// A duration of -2 is passed on unchanged. On API 29 and later, other durations are
		// adjusted by the accessibility manager, with the controls flag added only when there is
		// an action.
		int timeout = -2;
		if (snackbarDuration != -2) {
			int sdk = Build.VERSION.SDK_INT;
			AccessibilityManager accessibilityManager = snackbar.accessibilityManager;
			boolean hasAction = snackbar.hasAction;
			if (sdk >= 29) {
				timeout = accessibilityManager.getRecommendedTimeoutMillis(snackbarDuration,
						(hasAction ? AccessibilityManager.FLAG_CONTENT_CONTROLS : 0)
								| AccessibilityManager.FLAG_CONTENT_ICONS
								| AccessibilityManager.FLAG_CONTENT_TEXT);
			} else {
				// Keep an action Snackbar on screen while touch exploration is on.
				timeout = hasAction && accessibilityManager.isTouchExplorationEnabled() ? -2 : snackbarDuration;
			}
		}

		Callback callback = snackbar.managerCallback;
		synchronized (manager.lock) {
			// When this Snackbar is already current, only its duration changes, and its pending
			// handler messages are removed first so an older timeout cannot fire.
			if (manager.isCurrentSnackbarLocked(callback)) {
				SnackbarRecord current = manager.currentSnackbar;
				current.duration = timeout;
				manager.handler.removeCallbacksAndMessages(current);
				manager.scheduleTimeoutLocked(manager.currentSnackbar);
			} else {
				SnackbarRecord next = manager.nextSnackbar;
				// A next record with the same callback is reused, so repeated calls only update
				// its timeout instead of queueing twice.
				if (next != null && callback != null && next.callback.get() == callback) {
					manager.nextSnackbar.duration = timeout;
				} else {
					manager.nextSnackbar = new SnackbarRecord(timeout, callback);
				}
				SnackbarRecord current = manager.currentSnackbar;
				// With nothing current, or when the cancel call returns false, the next record is
				// shown right away.
				if (current == null || !manager.cancelSnackbarLocked(current, 4)) {
					manager.currentSnackbar = null;
					manager.showNextSnackbarLocked();
				}
			}
		}
	}

	// Helper method to find a suitable parent ViewGroup from the provided anchor view
	private static ViewGroup findSuitableParent(View view) {
		// A CoordinatorLayout or the content FrameLayout ends the walk. Other FrameLayouts are
		// kept as a fallback, and each higher one overwrites the last, so the outermost wins. For
		// example, an anchor inside FrameLayout A inside FrameLayout B, with neither being
		// content, gives B.
		ViewGroup fallback = null;
		View currentView = view;
		while (currentView != null) {
			if (currentView instanceof CoordinatorLayout) {
				return (ViewGroup) currentView;
			} else if (currentView instanceof FrameLayout) {
				if (currentView.getId() == android.R.id.content) {
					return (ViewGroup) currentView;
				} else {
					// Not the content view, but usable if nothing better is found.
					fallback = (ViewGroup) currentView;
				}
			}
			if (currentView != null) {
				ViewParent parent = currentView.getParent();
				// The walk stops at the first parent that is not a View, such as the view root.
				currentView = (parent instanceof View) ? (View) parent : null;
			}
		}
		return fallback;
	}
}
