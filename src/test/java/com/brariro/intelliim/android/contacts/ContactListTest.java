/*
 * Checks the contact list screen for one account: presence text and icon on rows, a seeded
 * contact's photo being fetched, the header rows of each tab, and a group header's edit button
 * opening the group screen. prepare adds the account and starts the activity. tab selects an
 * action bar tab and waits until that section's fragment has a cursor, find polls for a row by
 * display name, and row builds a fresh view for a position. Cursor columns used: 1 row kind, 2
 * name, 5 status, 8 group key, 9 group name.
 */
package com.brariro.intelliim.android.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brariro.intelliim.android.ContactListActivity;
import com.brariro.intelliim.android.GroupItemDetailActivity;
import com.brariro.intelliim.android.R;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.PresenceStatus;
import com.brariro.intelliim.testing.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
	private ContactListActivity activity;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		assertNotEquals(0, App.addAccount("bob@example.com", "bob-pw2"));
		activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
	}

	/** The list of one tab (0 All, 1 Favorites, 2 Groups), once its loader has delivered rows. */
	private ListView tab(int section) throws Exception {
		activity.getActionBar().setSelectedNavigationItem(section);
		// A one-element array lets the lambda hand back the list it finds.
		ListView[] list = new ListView[1];
		assertTrue(App.await(() -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				if (f instanceof ContactListFragment && f.getArguments().getInt("args_section_number") == section
						&& ((ContactListFragment) f).adapter.getCursor() != null)
					list[0] = ((ContactListFragment) f).getListView();
			return list[0] != null;
		}, 10000));
		return list[0];
	}

	private int find(ListView list, String name) throws Exception {
		int[] at = { -1 };
		// The wait's result is ignored: if the name never appears, -1 comes back after 10 s, and
		// callers must assert on it.
		App.await(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (name.equals(((Cursor) list.getAdapter().getItem(i)).getString(2)))
					at[0] = i;
			return at[0] >= 0;
		}, 10000);
		return at[0];
	}

	private View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a new row instead of reusing one.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void contactsShowPresenceStatusTextAndGroupEditOpensTheGroup() throws Exception {
		ListView all = tab(0);
		int alice = find(all, "Alice Archer");
		// Position 0 is the account header, so a contact is at 1 or later.
		assertTrue(alice > 0);
		View row = row(all, alice);
		assertEquals("In the office today", ((TextView) row.findViewById(R.id.contact_status_textview)).getText().toString());
		int status = ((Cursor) all.getAdapter().getItem(alice)).getInt(5);
		assertEquals(PresenceStatus.getStatusIcon(status, false),
				shadowOf(((android.widget.ImageView) row.findViewById(R.id.contact_status_imageview)).getDrawable()).getCreatedFromResId());
		ListView groups = tab(2);
		int team = -1;
		for (int i = 0; i < groups.getAdapter().getCount(); i++)
			if ("Team".equals(((Cursor) groups.getAdapter().getItem(i)).getString(9)) && ((Cursor) groups.getAdapter().getItem(i)).getInt(1) == -3)
				team = i;
		assertTrue(team >= 0);
		long groupKey = ((Cursor) groups.getAdapter().getItem(team)).getLong(8);
		View header = row(groups, team);
		assertEquals("Team", ((TextView) header.findViewById(R.id.groupName)).getText().toString());
		// The edit button starts GroupItemDetailActivity with the group key from column 8.
		header.findViewById(R.id.editButton).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GroupItemDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(groupKey, next.getLongExtra("item_group_key", 0));
	}

	/** carol's photo, given in the server's seed (stubs/imserver/carol.jpg), is fetched over HTTPS and shows in her row. */
	@Test
	public void seededContactPhotoIsFetchedAndShown() throws Exception {
		long bob = Account.findByTypeAndUser("ocs", "bob@example.com").acctKey;
		// The photo is fetched asynchronously; this waits until it is stored for the contact.
		assertTrue(App.await(() -> Contact.getImage(bob, "sip:carol@example.org") != null, 10000));
		// The stored bytes must equal the seed file exactly.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/imserver/carol.jpg")), Contact.getImage(bob, "sip:carol@example.org"));
		ListView all = tab(0);
		int carol = find(all, "Carol Chen");
		// The row's image becomes visible only after the photo has loaded.
		assertTrue(App.await(() -> row(all, carol).findViewById(R.id.contact_imageview).getVisibility() == View.VISIBLE, 10000));
	}

	/** Row kinds: account header -1 (All, Favorites), group header -3 and the "other contacts" header -2 (Groups). */
	@Test
	public void headerRowsOfEachTab() throws Exception {
		ListView all = tab(0);
		find(all, "Carol Chen");
		ContactListAdapter adapter = (ContactListAdapter) all.getAdapter();
		assertEquals(-1, ((Cursor) adapter.getItem(0)).getInt(1));
		// The account header uses view type 1 and is disabled, so it cannot be clicked.
		assertEquals(1, adapter.getItemViewType(0));
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));

		// bob has no favourites: the header alone, with the tab's empty text
		ListView favorites = tab(1);
		// With no favourites, the tab holds only its header row, which carries the empty text.
		assertEquals(1, favorites.getAdapter().getCount());
		assertEquals("No Favorites", ((TextView) row(favorites, 0).findViewById(R.id.no_messages)).getText().toString());

		// Groups: "Team" header, alice; then the account's other contacts header, carol
		ListView groups = tab(2);
		find(groups, "Carol Chen");
		// Four rows: group header, member, other-contacts header, other contact.
		assertEquals(4, groups.getAdapter().getCount());
		assertEquals(-3, ((Cursor) groups.getAdapter().getItem(0)).getInt(1));
		assertEquals(-2, ((Cursor) groups.getAdapter().getItem(2)).getInt(1));
		// Group headers use view type 2, apart from the account header's type 1.
		assertEquals(2, groups.getAdapter().getItemViewType(0));
		assertEquals("Alice Archer", ((Cursor) groups.getAdapter().getItem(1)).getString(2));
		assertEquals("Carol Chen", ((Cursor) groups.getAdapter().getItem(3)).getString(2));
		assertTrue(((TextView) row(groups, 2).findViewById(R.id.account_name)).getText().toString().endsWith("(Other Contacts)"));
	}
}
