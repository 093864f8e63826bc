/*
 * Lets the user pick one or more stored contacts and sends each of them a photo that was shared
 * into the app through a send intent. A loader fills the contact list from the contact provider.
 * Each tap toggles a checked set held by the adapter, and the size of that set drives the action
 * bar subtitle. The send menu item compresses the photo once into JPEG bytes, posts a photo
 * message to a chat room for each checked contact, then closes the activity.
 */
package com.brariro.intelliim.android;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.brariro.intelliim.android.contacts.ContactListAdapter;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatMessages;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.ContactProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;

public class ForwardPhotoActivity extends Activity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

	ListView listView;
	ContactListAdapter adapter;
	/**
	 * Set only from a send intent that carries a stream extra; it stays null otherwise, which
	 * makes compressPhoto return null.
	 */
	Uri photoUri;
	
	/**
	 * Example: 0 shows the prompt, 1 shows the singular form, and 3 gives "Selected: 3 contacts".
	 */
	private void updateSubtitle(int count) {
		if (count==0)
			this.getActionBar().setSubtitle("Select Contact(s)");
		else if (count==1)
			this.getActionBar().setSubtitle("Selected: 1 contact");
		else 
			this.getActionBar().setSubtitle("Selected: " + count + " contacts");
	}
	
	private void enableHomeUp() {
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	public void sendToSelected() {
		Toast toast;
		HashSet<Long> ids = adapter.getCheckedIds();

        // A null or empty selection only shows a toast and keeps the screen open.
        if (ids!=null && ids.size()!=0) {
            // Compressed once; the same bytes go to every selected recipient. No photo, or one
            // that does not decode, sends nothing and keeps the activity open.
            byte[] jpgArray = compressPhoto();
            if (jpgArray == null) {
                MyApplication.showToast("Sorry, this Photo is NOT accessible\nby Intelli IM.", false, true);
                return;
            }
            // Each id is a local contact key; a contact whose account is missing or has no own
            // contact key is skipped without notice.
            for (Long id : ids) {
                Contact buddy = Contact.getContactIdentity(id);
                if (buddy!=null) {
                    Account account = Account.findIdsByAcctKey(buddy.acctKey);
                    if (account!=null && account.myContactKey!=0) {
                        // A chat room is created for the contact before the message is sent into
                        // it.
                        long roomKey = ChatRooms.createRoom(buddy.acctKey, buddy.contactId, false);
                        ChatMessages.sendPhotoMessage(roomKey, account.myContactKey, account.acctId, buddy.contactId, jpgArray);
                    }
                }
            }
            // The success toast and finish happen even if every contact was skipped.
            toast = Toast.makeText(this,"Message Sent",Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
            finish();
		}
		else {
			toast = Toast.makeText(this,"You must select atleast one contact",Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
		}
	}
	
	public void swapCursor(Loader<Cursor> loader, Cursor data) {
		adapter.changeCursor(data);
	}
	
	/**
	 * Decodes the photo in two passes: the first reads only the dimensions, and the second decodes
	 * with a power-of-two sample size. The bitmap is then written as JPEG at quality 25.
	 */
	public byte[] compressPhoto() {
		if (photoUri!=null){
			try {
				// get dimensions and calculate sample size
				// we want image at least 700x700 for sending.
				InputStream input = getContentResolver().openInputStream(photoUri);
				BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
				boundsOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(input, null, boundsOptions);
				input.close();
				int sampleSize = 1;
				// Doubles the sample size while halving once more still leaves both sides at or
				// above 700. For a 3000x2000 photo, at 1 both 1500 and 1000 pass, so the size
				// becomes 2; at 2, 750 passes but 500 does not, so 2 is used and the decode is
				// about 1500x1000.
				while (boundsOptions.outWidth/sampleSize/2 >= 700 && boundsOptions.outHeight/sampleSize/2 >= 700)
					sampleSize *= 2;
		
				// load the scaled image
				input = getContentResolver().openInputStream(photoUri);
				BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
				scaledOptions.inSampleSize = sampleSize;
				Bitmap bitmap = BitmapFactory.decodeStream(input, null, scaledOptions);
				input.close();
		 
				// write it to byte array
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 25, baos);
				// Recycled right after compression, since only the bytes are kept.
				bitmap.recycle();
				byte[] jpgArray = baos.toByteArray();
				baos.close();
				return jpgArray;
			}
	        catch(Exception e) {                                            
				Log.e(getClass().getName(), e.toString());
			} 
		}
		return null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forward_photo);
		this.enableHomeUp();
		this.setTitle("Send Photo");
		this.getActionBar().setSubtitle("Select Contact(s)");
		// The subtitle starts with the zero-selection prompt.
		updateSubtitle(0);
		
		listView = (ListView) findViewById(R.id.listView);
		adapter = new ContactListAdapter(this, null, "No Contacts");
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(this);
		// Loader id 0; the callbacks below feed the resulting cursor into the adapter.
		getLoaderManager().initLoader(0, null, this);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
        // Only a send intent with a stream extra supplies the photo, and the preview is shown from
        // the same uri.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && extras != null && extras.containsKey(Intent.EXTRA_STREAM)) 
        {   
            try {
            	photoUri = extras.getParcelable(Intent.EXTRA_STREAM);
            	ImageView imageView = ((ImageView) findViewById(R.id.imageView));
            	imageView.setImageURI(photoUri);
            }
            catch(Exception e) {                                            
                Log.e(getClass().getName(), e.toString());
            }
        }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	// Queries the buddies path of the contact provider with no projection, filter or sort
    	// order.
    	Uri uri = Uri.withAppendedPath(ContactProvider.contentUri, "buddies");
    	String sortOrder = null;
        String[] selectionArgs = null;
        String[] projection =  null;
        String selection = null;
        return new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.forward_photo, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Checked state is tracked by row id in the adapter rather than by the ListView, and the
		// row's selected state is set to match.
		boolean isSelected = adapter.toggleChecked(id);
		v.setSelected(isSelected);
		updateSubtitle(adapter.getCheckedIds().size());
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		swapCursor(loader, (Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the cursor when the loader is reset.
		adapter.changeCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=false;
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			result=true;
			break;
		case R.id.sendButton:
			sendToSelected();
			result=true;
			break;
		default:
			result=super.onOptionsItemSelected(item);
		}
		return result;
	}

}
