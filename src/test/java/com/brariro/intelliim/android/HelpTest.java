/*
 * Checks the help screens: the About entry's summary, the Contact Us and Tell a Friend entries,
 * which start send intents wrapped in a chooser, and the help web page. That page's client keeps
 * web links inside the view and hands mail links to another app.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@Before
	public void prepare() throws Exception {
		App.prepare();
	}

	@Test
	public void versionContactAndTellAFriend() throws Exception {
		HelpPrefActivity help = Robolectric.buildActivity(HelpPrefActivity.class).setup().get();
		assertEquals("Version: 1.0", String.valueOf(Prefs.find(help, "About Intelli IM").getSummary()));

		Prefs.tap(help, "Contact Us");
		Intent chooser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent under EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		Prefs.tap(help, "Tell a Friend");
		// Tell a Friend also goes through a chooser; only the wrapped send intent is checked.
		Intent tell = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, tell.getAction());
		assertTrue(tell.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Link to Intelli IM App"));
		assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).contains("http://play.google.com/store/apps/details?id="));
	}

	@Test
	public void helpPageOpensInTheWebViewAndOtherLinksLeaveIt() throws Exception {
		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		// Help is reached from the account settings menu, which starts the web view screen.
		shadowOf(settings).clickMenuItem(R.id.helpButton);
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		ShadowWebView page = shadowOf(web.webView);
		assertEquals("http://www.vendor.example/support.html", page.getLastLoadedUrl());

		// Web links stay in the view; a mail link goes to the app that handles it.
		assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web.webView, "https://www.vendor.example/privacy.html"));
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web.webView, "mailto:support@mail.example"));
		Intent mail = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		// The mail link is passed on unchanged as the intent's data.
		assertEquals("mailto:support@mail.example", mail.getDataString());
	}
}
