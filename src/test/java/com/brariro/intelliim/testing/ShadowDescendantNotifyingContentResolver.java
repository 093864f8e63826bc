package com.brariro.intelliim.testing;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

/**
 * Test helper, the host's part. On a device a change notified for a uri also reaches the
 * observers registered under it (content://x notifies a cursor watching content://x/5);
 * Robolectric's resolver only reaches observers of the uri itself and of its ancestors.
 */
@Implements(ContentResolver.class)
public class ShadowDescendantNotifyingContentResolver extends ShadowContentResolver {
	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
		super.notifyChange(uri, observer, flags);
		String path = Objects.toString(uri.getPath(), "") + "/";
		try {
			Field list = ShadowContentResolver.class.getDeclaredField("contentObservers");
			list.setAccessible(true);
			for (Object entry : (List<?>) list.get(null)) {
				Field u = entry.getClass().getField("uri"), o = entry.getClass().getField("observer");
				u.setAccessible(true);
				o.setAccessible(true);
				Uri registered = (Uri) u.get(entry);
				ContentObserver target = (ContentObserver) o.get(entry);
				if (Objects.equals(registered.getAuthority(), uri.getAuthority()) && Objects.toString(registered.getPath(), "").startsWith(path)
						&& (target != observer || target.deliverSelfNotifications()))
					target.dispatchChange(false, uri);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
