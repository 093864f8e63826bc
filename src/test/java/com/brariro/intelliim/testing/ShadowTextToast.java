package com.brariro.intelliim.testing;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper, the host's part. Robolectric's toasts made by makeText have no view, where a
 * device's text toast (for an app targeting below API 30, as this one does) has its text view;
 * the app colours that view for error toasts.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
	@Implementation
	@Override
	protected View getView() {
		View view = super.getView();
		if (view == null) {
			view = new TextView(RuntimeEnvironment.getApplication());
			setView(view);
		}
		return view;
	}
}
