package com.brariro.intelliim.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the device's calendar provider, which Robolectric lacks. It answers the calendar list
 * (content://com.android.calendar/calendars) and event instances in a time range
 * (.../instances/when/begin/end) from rows the test adds, and tells observers of CalendarContract.CONTENT_URI
 * when an event is added, as the real provider does.
 */
public class CalendarStandIn extends ContentProvider {
	private static final List<Object[]> calendars = new ArrayList<>();
	private static final List<Object[]> events = new ArrayList<>();

	/** Registers the provider for the calendar authority; starts with no calendars. */
	public static void install() {
		calendars.clear();
		events.clear();
		Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
	}

	public static void addCalendar(long id, String name, String accountName) {
		calendars.add(new Object[] { id, name, accountName });
	}

	/** An event of a calendar; availability is one of Instances.AVAILABILITY_*. */
	public static void addEvent(long calendarId, long begin, long end, int availability) {
		events.add(new Object[] { availability, begin, end, calendarId });
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("calendars"))
			return rows(projection, new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
					CalendarContract.Calendars.ACCOUNT_NAME }, calendars, Long.MIN_VALUE, Long.MAX_VALUE);
		if (path.get(0).equals("instances") && path.get(1).equals("when"))
			return rows(projection, new String[] { CalendarContract.Instances.AVAILABILITY, CalendarContract.Instances.BEGIN,
					CalendarContract.Instances.END, CalendarContract.Instances.CALENDAR_ID }, events,
					Long.parseLong(path.get(2)), Long.parseLong(path.get(3)));
		return null;
	}

	/** The rows in the projection's column order; events only where they overlap [begin, end]. */
	private static Cursor rows(String[] projection, String[] columns, List<Object[]> data, long begin, long end) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] row : data) {
			if (data == events && ((Long) row[1] > end || (Long) row[2] < begin))
				continue;
			Object[] out = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				for (int j = 0; j < columns.length; j++)
					if (columns[j].equals(projection[i]))
						out[i] = row[j];
			cursor.addRow(out);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
