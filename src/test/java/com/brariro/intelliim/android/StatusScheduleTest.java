/*
 * Exercises the status-schedule list and its editor against the test server: adding, editing,
 * reordering and deleting schedules, and when the editor offers save or discards. open adds an
 * account and starts the list for it. After a list action that starts the editor, editor takes
 * that activity, sends the list to the background and waits for the save menu item. save then taps
 * save and brings the list back to the front, so these helpers must run in that order for each
 * edit. text reads a row's field and context drives a row's context menu.
 */
package com.brariro.intelliim.android;

import static com.brariro.intelliim.android.AccountScreens.next;
import static com.brariro.intelliim.android.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.TestServer;

import imserver.ImServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StatusScheduleTest {
	/**
	 * The list screen of the current test, set by open and used by every helper.
	 */
	private ActivityController<StatusScheduleListActivity> list;

	private ImServer server;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
	}

	/** Opens the schedule list of a new account of the user (each test its own user: the server keeps schedules). */
	private void open(String user, String password) throws Exception {
		long acctKey = App.addAccount(user, password);
		// The acctKey extra tells the list which account's schedules to show.
		list = Robolectric.buildActivity(StatusScheduleListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), StatusScheduleListActivity.class).putExtra("acctKey", acctKey)).setup();
	}

	/** The editor the list opened: the list goes to the background while it is in front. */
	private Activity editor() throws Exception {
		Activity editor = next(list.get()).get();
		// Pausing and stopping the list matches what happens when the editor covers it; save
		// restarts it later.
		list.pause().stop();
		// saveMenuItem exists only once the editor's options menu is built. The wait's result is
		// ignored, so after 2 s the editor is returned even if the item is still null.
		App.await(() -> ((StatusScheduleEditActivity) editor).saveMenuItem != null, 2000);
		return editor;
	}

	private void save(Activity editor) throws Exception {
		// The save item is visible only when the edit is valid, so saving is refused otherwise.
		assertTrue(((StatusScheduleEditActivity) editor).saveMenuItem.isVisible());
		shadowOf(editor).clickMenuItem(R.id.save);
		// Saving closes the editor.
		assertTrue(editor.isFinishing());
		// Restarting the list lets it reload its rows. The wait's condition never becomes true, so
		// it serves as a fixed pause for that reload.
		list.restart().resume();
		App.await(() -> false, 200);
	}

	private String text(int row, int id) {
		ListView view = list.get().getListView();
		// Builds a fresh row view from the adapter rather than reading on-screen children, so the
		// row need not be laid out.
		return ((TextView) view.getAdapter().getView(row, null, view).findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the context menu item. */
	private void context(int row, String item) throws Exception {
		ListView view = list.get().getListView();
		// ListView children cover only the visible rows, so the child index is the row minus the
		// first visible position.
		View child = view.getChildAt(row - view.getFirstVisiblePosition());
		view.showContextMenuForChild(child);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Every item whose label equals item is clicked. If no label matches, nothing happens and
		// no error is raised.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (item.equals(String.valueOf(menu.getListView().getItemAtPosition(i))))
				menu.getListView().performItemClick(null, i, i);
		App.await(() -> false, 200);
	}

	@Test
	public void schedulesAreAddedEditedReorderedDeletedAndSent() throws Exception {
		open("carol", "carol-pw3");
		shadowOf(list.get()).clickMenuItem(R.id.addButton);
		Activity add = editor();
		// A new schedule with no name cannot be saved.
		assertFalse(((StatusScheduleEditActivity) add).saveMenuItem.isVisible());
		type(add, R.id.nameInput, "Work");
		type(add, R.id.noteInput, "At my desk");
		save(add);
		assertEquals("Work", text(0, R.id.name));
		// Fields left unedited show the defaults: Available, 08:00 AM to 05:00 PM, weekdays.
		assertEquals("Available, 08:00 AM - 05:00 PM", text(0, R.id.status_times));
		assertEquals("Mon, Tue, Wed, Thu, Fri", text(0, R.id.days));
		assertEquals("At my desk", text(0, R.id.note));

		shadowOf(list.get()).clickMenuItem(R.id.addButton);
		add = editor();
		type(add, R.id.nameInput, "Lunch");
		save(add);

		ListView rows = list.get().getListView();
		// Tapping row 0 (Work) opens it in the editor, where it is renamed Office.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Activity edit = editor();
		type(edit, R.id.nameInput, "Office");
		save(edit);

		// Trace: rows are Office, Lunch. Move Down on row 0 gives Lunch, Office, and Delete on row
		// 1 removes Office, leaving Lunch.
		context(0, "Move Down");
		context(1, "Delete");
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Lunch", text(0, R.id.name));
		String zone = TimeZone.getDefault().getID();
		// The server's summary of the user lists the one remaining schedule, including the
		// device's default time zone ID.
		assertTrue(App.await(() -> server.describe("carol").contains("schedules=[Lunch 2 28800-61200 62 " + zone + "  on]"), 5000));

		// The last one: the server's reply has no schedules, and the rest of that reply (the subscription) is still stored.
		long acctKey = list.get().getIntent().getLongExtra("acctKey", 0);
		// Clearing subDescription locally shows whether the server's reply to the last delete
		// writes it again.
		ContentValues none = new ContentValues();
		none.putNull("subDescription");
		Account.updateAccount(none, acctKey);
		context(0, "Delete");
		assertEquals(0, rows.getAdapter().getCount());
		assertTrue(App.await(() -> server.describe("carol").contains("schedules=[]"), 5000));
		// The subscription description in that reply is stored even though its schedule list is
		// empty.
		assertTrue(App.await(() -> "Lite Service".equals(Account.findByAcctKey(acctKey).subDescription), 5000));
	}

	@Test
	public void editorOffersSaveOnlyForAValidChangeAndDiscardsOnBackWhenAsked() throws Exception {
		open("dave", "dave-pw4");
		shadowOf(list.get()).clickMenuItem(R.id.addButton);
		StatusScheduleEditActivity add = (StatusScheduleEditActivity) editor();
		type(add, R.id.nameInput, "Focus");
		// A name alone makes a new schedule valid.
		assertTrue(add.saveMenuItem.isVisible());
		add.findViewById(R.id.daysInput).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = days.getListView();
		for (int i = 0; i < 7; i++) // Robolectric draws no dialog rows: draw them, so they show their checks
			rows.getAdapter().getView(i, null, rows);
		// Positions 1 to 5 are the default weekdays, so these clicks uncheck every day. That makes
		// the change invalid, and save hides.
		for (int i = 1; i <= 5; i++)
			shadowOf(days).clickOnItem(i);
		days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.await(() -> false, 100);
		assertFalse(add.saveMenuItem.isVisible());
		add.findViewById(R.id.daysInput).performClick();
		days = ShadowAlertDialog.getLatestAlertDialog();
		// Position 0 is Sunday, the only day left checked, as the row later shows.
		shadowOf(days).clickOnItem(0);
		days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.await(() -> false, 100);
		add.findViewById(R.id.statusInput).performClick();
		ListView statuses = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// The third status row is picked, which the list shows as DND.
		statuses.performItemClick(statuses.getAdapter().getView(2, null, statuses), 2, 2);
		save(add);
		assertEquals("DND, 08:00 AM - 05:00 PM", text(0, R.id.status_times));
		assertEquals("Sun", text(0, R.id.days));

		shadowOf(list.get()).clickMenuItem(R.id.addButton);
		Activity discard = editor();
		type(discard, R.id.nameInput, "Never");
		// Back with an unsaved change asks first. The negative button discards the change and
		// closes the editor.
		discard.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(App.await(discard::isFinishing, 2000));
		list.restart().resume();
		// The discarded schedule was never added, so only Focus remains.
		assertEquals(1, list.get().getListView().getAdapter().getCount());
		assertTrue(App.await(() -> server.describe("dave").contains("schedules=[Focus 7 28800-61200 1 "), 5000));
	}
}
