/*
 * Tests picking the calendars whose meetings mark an account as busy. prepare puts two calendars
 * for dave into the device calendar, ids 7 and 9, and adds his account. The user picks calendars
 * on the calendar screen, and the test server then receives busy times. Events are added through
 * CalendarStandIn before or while the screens run.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract.Instances;
import android.widget.ListView;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.CalendarStandIn;
import com.brariro.intelliim.testing.Prefs;
import com.brariro.intelliim.testing.TestServer;

import imserver.ImServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CalendarAccountsTest {
	private long acctKey;
	private ImServer server;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
		CalendarStandIn.install();
		CalendarStandIn.addCalendar(7, "Work", "dave@example.net");
		CalendarStandIn.addCalendar(9, "Holidays", "dave@example.net");
		acctKey = App.addAccount("dave", "dave-pw4");
	}

	@Test
	public void checkedCalendarsBusyTimesGoToTheServer() throws Exception {
		// start is the current time cut down to whole seconds plus one hour, so start / 1000 is
		// exact; for example, a time of 10:15:30.456 gives a start of 11:15:30.000.
		long hour = 3600000L, start = System.currentTimeMillis() / 1000 * 1000 + hour;
		// There are four events: a busy hour in calendar 7, a free hour in 7, a busy hour in
		// calendar 9 (which is left unchecked), and a busy hour in 7 forty hours out; only the
		// first should be sent.
		CalendarStandIn.addEvent(7, start, start + hour, Instances.AVAILABILITY_BUSY);
		CalendarStandIn.addEvent(7, start + 2 * hour, start + 3 * hour, Instances.AVAILABILITY_FREE);
		CalendarStandIn.addEvent(9, start + 4 * hour, start + 5 * hour, Instances.AVAILABILITY_BUSY);
		CalendarStandIn.addEvent(7, start + 40 * hour, start + 41 * hour, Instances.AVAILABILITY_BUSY);

		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		assertEquals("No calendar used", String.valueOf(Prefs.find(settings, "Calendar with Meetings").getSummary()));
		Prefs.tap(settings, "Calendar with Meetings");
		ActivityController<CalendarAccountsActivity> screen = Robolectric.buildActivity(CalendarAccountsActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		CalendarAccountsActivity activity = screen.get();
		// The screen asks for calendar access; the user allows it.
		assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
		// The test delivers the user's answer itself, with request code 1, after granting the
		// permission on the application's shadow.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_CALENDAR }, new int[] { PackageManager.PERMISSION_GRANTED });
		ListView list = activity.getListView();
		// Both calendars are listed as "name (account)"; tapping row 0 checks Work, which has id
		// 7.
		assertEquals(2, list.getCount());
		assertEquals("Work (dave@example.net)", list.getAdapter().getItem(0));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		screen.pause().stop().destroy();

		assertEquals(Arrays.asList("7"), Account.getCalendarList(acctKey));

		// Only the busy time of the checked calendar within the next 30 hours is sent.
		String busy = "busy: " + start / 1000 + "-" + (start + hour) / 1000 + "\n";
		// The line waited for is "busy: <start in seconds>-<end in seconds>" and a newline;
		// splitting on "busy:" gives one more piece than there are entries, so a count of 1 rules
		// out the free, unchecked and far-off events.
		assertTrue(App.await(() -> server.describe("dave").contains(busy), 20000));
		assertEquals(1, server.describe("dave").split("busy:").length - 1);
		// Read again on the same settings activity, the summary now counts the one checked
		// calendar.
		assertEquals("1 calendar used", String.valueOf(Prefs.find(settings, "Calendar with Meetings").getSummary()));

		// A new meeting in the calendar goes to the server shortly after, without opening any screen.
		CalendarStandIn.addEvent(7, start + 6 * hour, start + 7 * hour, Instances.AVAILABILITY_TENTATIVE);
		assertTrue(App.await(() -> server.describe("dave").contains("busy: " + (start + 6 * hour) / 1000 + "-"), 20000));
	}

	@Test
	public void deniedCalendarAccessClosesTheScreenAndSavesNothing() throws Exception {
		ActivityController<CalendarAccountsActivity> screen = Robolectric.buildActivity(CalendarAccountsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CalendarAccountsActivity.class).putExtra("acctKey", acctKey)).setup();
		// A denied answer must leave nothing saved, even after the screen has gone through pause,
		// stop and destroy.
		screen.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_CALENDAR }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		assertTrue(Account.getCalendarList(acctKey).isEmpty());
	}
}
