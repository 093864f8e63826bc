/*
 * Pages through the images of one chat room full screen. A CursorLoader queries the chat message
 * provider's "images/<chatRoomKey>" path, and each cursor row becomes one pager page: column 0
 * holds the message key and column 1 the image bytes, decoded only when a page is built. When the
 * cursor arrives, the pager jumps to the row whose key matches the "msgKey" extra, and three
 * seconds later the system bars are dimmed and hidden. The save menu item writes the current
 * page's bytes to the shared Pictures folder and adds an entry to the media store.
 */
package com.brariro.intelliim.android;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.brariro.intelliim.android.imageviewer.ZoomableImageView;
import com.brariro.intelliim.db.ChatMessagesProvider;

import java.io.File;
import java.io.FileOutputStream;

public class ImageViewerActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

	/**
	 * Pages come straight from the activity's cursor, so the page count follows it and a null
	 * cursor gives zero pages.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return (cursor == null) ? 0 : cursor.getCount();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The bitmap is decoded again each time a page is built; nothing is cached.
			ZoomableImageView zoomableImageView = new ZoomableImageView(getApplicationContext());

			Bitmap bitmap = loadBitmap(position);
			if (bitmap != null) {
				zoomableImageView.setImageBitmap(bitmap);
				zoomableImageView.setTag(cursor.getLong(0)); // messageKey
			}

			zoomableImageView.setTag(position);
			container.addView(zoomableImageView, 0);
			return zoomableImageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			return (object instanceof ImageView) ? (Integer) ((ImageView) object).getTag() : POSITION_NONE;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}

	/**
	 * A msgKey of 0 means no particular image was requested, so no jump is made.
	 */
	private long chatRoomKey, msgKey;
	ImagePagerAdapter adapter;
	Cursor cursor;
	private ViewPager viewPager;

	/**
	 * Moves the shared cursor to the given row and decodes its blob. It returns null for a null
	 * cursor, a row out of range, a null blob, or bytes BitmapFactory cannot decode. The cursor
	 * stays on that row afterwards, which the caller relies on when reading column 0.
	 */
	private Bitmap loadBitmap(int position) {
		byte[] imageData = null;
		if (cursor != null && cursor.moveToPosition(position)) {
			imageData = cursor.getBlob(1);
			if (imageData != null) {
				return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			}
		}
		return null;
	}

	/**
	 * The cursor is swapped in before notifyDataSetChanged so the adapter counts the new rows. A
	 * linear scan finds the requested message. onPageSelected is called directly because
	 * setCurrentItem reports a selection only when the page changes, as it doesn't when the match
	 * is row 0.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor newCursor) {
		cursor = newCursor;
		adapter.notifyDataSetChanged();

		if (msgKey != 0) {
			for (int i = 0; i < cursor.getCount(); ++i) {
				cursor.moveToPosition(i);
				if (cursor.getLong(0) == msgKey) {
					viewPager.setCurrentItem(i, false);
					onPageSelected(i);
					break;
				}
			}
		}

		// The handler is null while the pager is not attached to a window, and the dimming is then
		// skipped.
		final Handler handler = viewPager.getHandler();
		if (handler != null)
			handler.postDelayed(new Runnable() {
				public void run() {
					viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
			}, 3000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		String chatRoomName = getIntent().getStringExtra("chatRoomName");
		setTitle((chatRoomName == null) ? "Photos" : chatRoomName);
		// Defaults to 0 when the extra is absent.
		chatRoomKey = getIntent().getLongExtra("chatRoomKey", 0);
		msgKey = getIntent().getLongExtra("msgKey", 0);

		viewPager = (ViewPager) findViewById(R.id.viewFlipper);
		adapter = new ImagePagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);

		// Loader id 0; this activity supplies the callbacks.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// For example, chatRoomKey 42 queries CONTENT_URI followed by "/images/42".
		Uri uri = Uri.withAppendedPath(ChatMessagesProvider.CONTENT_URI, "images/" + chatRoomKey);
		return new CursorLoader(this, uri, null, null, null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.image_viewer, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		onCursorLoaded(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor makes the adapter report zero pages.
		cursor = null;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixel) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// Shows the current position in the action bar subtitle
	@Override
	public void onPageSelected(int position) {
		// Shows a 1-based position, so the first of five images reads "1/5". A cursor must already
		// be loaded.
		getActionBar().setSubtitle((position + 1) + "/" + cursor.getCount());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.saveButton:
			boolean success = false;
			// The pager index equals the cursor row. Before the loader delivers, or after a reset,
			// there is no cursor and the save fails.
			if (cursor != null && cursor.moveToPosition(viewPager.getCurrentItem())) {
				try {
					byte[] imageData = cursor.getBlob(1);

					// Files go into an "Intelli IM" subfolder of the shared Pictures directory,
					// which is created when missing.
					File publicFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Intelli IM");
					if (!publicFolder.isDirectory())
						publicFolder.mkdir();

					// Names use the current time in milliseconds. The bytes are written exactly as
					// stored, whatever their format.
					File image = new File(publicFolder, "IMG_" + System.currentTimeMillis() + ".jpg");
					image.createNewFile();

					try (FileOutputStream out = new FileOutputStream(image)) {
						out.write(imageData);
					}

					// Adds a media store image titled "Intelli_IM_" plus the message key. Any
					// exception along the way, such as a null blob, leaves success false, so the
					// toast reads "Save Failed".
					MediaStore.Images.Media.insertImage(getContentResolver(), image.getAbsolutePath(), "Intelli_IM_" + cursor.getLong(0), null);
					success = true;
				} catch (Exception e) {
				}
			}

			Toast.makeText(this, success ? "Save Complete" : "Save Failed", Toast.LENGTH_SHORT).show();
			result = true;
			break;
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
