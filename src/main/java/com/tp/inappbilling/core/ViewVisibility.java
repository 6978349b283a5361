/*
 * Makes a view visible or gone only when its visibility differs, and returns the same view so
 * calls can chain.
 */
package com.tp.inappbilling.core;

import android.view.View;

public final class ViewVisibility {

  public static final View show(View view) {
	if (view.getVisibility() != View.VISIBLE) {
	  view.setVisibility(View.VISIBLE);
	}
	return view;
  }

  public static final View gone(View view) {
	if (view.getVisibility() != View.GONE) {
	  view.setVisibility(View.GONE);
	}
	return view;
  }
}
