package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.app.Activity;

import com.brariro.intelliim.testing.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void prepare() throws Exception {
		App.prepare();
	}

	@Test
	public void launcherOpensConversationListWithTabs() throws Exception {
		Activity activity = App.launch();
		assertEquals(ConversationListActivity.class, activity.getClass());
		ActionBar bar = activity.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(2, bar.getTabCount());
		assertEquals("ALL", bar.getTabAt(0).getText().toString());
		assertEquals("UNREAD", bar.getTabAt(1).getText().toString());
	}
}
