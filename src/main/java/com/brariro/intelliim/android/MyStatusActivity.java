/*
 * Shows the user's own presence status for each account and lets them change it. A loader queries
 * the contact provider's "myStatus" path and passes the cursor to a list adapter. The adapter
 * shows the account name, the status label and icon, and the note for each row. Tapping a row, or
 * calling the static dialog method with an account key, builds a dialog through createStatusView.
 * That dialog's StatusViewTag holds the toggle buttons, the note field and the ids, and OK reads
 * that tag and sends an update request through the socket connection.
 */
package com.brariro.intelliim.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.ContactProvider;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.db.PresenceStatus;
import com.brariro.intelliim.msgs.MsgUpdateMyStatusReq;
import com.brariro.intelliim.serial.SocketConnection;

public class MyStatusActivity extends Activity implements LoaderManager.LoaderCallbacks
{
	/**
	 * Binds rows of the "myStatus" cursor by column position: 0 is the row id, 1 the account name,
	 * 2 the note and 3 the status code.
	 */
	private class AccountStatusAdapter extends android.support.v4.widget.CursorAdapter
	{
		public AccountStatusAdapter(Context context, Cursor c, boolean autoRequery)
		{
			super(context, c, autoRequery);
		}

		
		@Override
		public View newView( Context context, Cursor cursor, ViewGroup parent ) 
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with attachToRoot false so the list view attaches the row itself; bindView
			// fills in the row's contents.
			View v =  inflater.inflate(R.layout.status_account_details, parent, false);
			return v;
		}

		@Override
		public void bindView( View view, Context context, Cursor cursor ) 
		{
			String accountName = cursor.getString( 1 );
			final TextView accountNameView = (TextView) view.findViewById( R.id.accountNameTextView );
			accountNameView.setText(accountName);
			
			// The same status code picks both the label text and the icon resource.
			int status = cursor.getInt( 3 );
			final TextView statusName = (TextView) view.findViewById( R.id.statusTextView );			
			statusName.setText(PresenceStatus.getStatusLabel(status));
			
			final ImageView statusIcon = (ImageView) view.findViewById( R.id.statusImageView );			
			statusIcon.setImageResource(PresenceStatus.getStatusIcon(status,  false));
			
			final TextView noteView = (TextView) view.findViewById( R.id.noteTextView );
			String note = cursor.getString( 2 );
			noteView.setText(note);
		}

		@Override
		public long getItemId(int position)
		{
			Cursor c = (Cursor) getItem(position);
			// Uses column 0 as the list item id, or 0 when there is no cursor row at that
			// position.
			long id = c != null ? c.getLong(0) : 0;
			return id;
		}
	}

	/**
	 * Holds the dialog's widgets and ids; it is attached as the dialog view's tag so the OK
	 * handlers can read the choice after the builder has returned.
	 */
	private static class StatusViewTag
	{
		ToggleButton[] toggleButtons = new ToggleButton[5];
		EditText noteEditText;
		TextView soundTextView;
		long accountId;
		long acctKey;
		
		public int getSelectedStatus() 
		{
			// Returns the tag of the first checked button; the click handler leaves exactly one
			// button checked, so this is the chosen status code.
			for ( ToggleButton b : toggleButtons )
			{
				if ( b.isChecked() )
				{
					return (Integer)b.getTag();
				}
			}
			// Fallback when no button is checked, equal to the code carried by the first button.
			return 2;
		}
		
		public String getNote() 
		{
			String noteText = noteEditText.getText().toString();
			// An empty field yields null rather than an empty string.
			return noteText.length() == 0 ? null : noteText; 
		}
	};

	AccountStatusAdapter adapter;
	TextView connectionStatus;
	ListView listView;
	
	/**
	 * Opens the status dialog for the tapped row, passing column 3 as the current status, 4 as the
	 * account type, 2 as the note, 6 as the account id and 0 as the account key.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id) 
		{
			Cursor cursor = (Cursor)adapter.getItem(position);
			final View dialogView =  MyStatusActivity.createStatusView(MyStatusActivity.this, cursor.getInt(3), 
					cursor.getString(4), cursor.getString(2), cursor.getLong(6), cursor.getLong(0));
			new AlertDialog.Builder(MyStatusActivity.this)
					            .setTitle("Update Status for " + cursor.getString(1))
					            .setView( dialogView )
					            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					            {
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
									}
								})
					            .setPositiveButton("OK", new DialogInterface.OnClickListener() 
					            {
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{		
										// Values come from the dialog view's tag, not the cursor,
										// so the handler uses what the dialog captured when it
										// opened.
										StatusViewTag tag = (StatusViewTag)dialogView.getTag();
										MsgUpdateMyStatusReq msg = new MsgUpdateMyStatusReq();
										msg.accountId = tag.accountId;
										msg.status = tag.getSelectedStatus();
										msg.note = tag.getNote();/*already handles null*/
										SocketConnection.sendWithId(msg.accountId, msg);
									}
								}).show();
		}		
	};
	
	/**
	 * Enables the up arrow; onOptionsItemSelected handles its press by finishing.
	 */
	private void enableHomeButton() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Builds the same dialog from stored records instead of a cursor row; if no account matches
	 * the key or its own contact record is missing, nothing is shown.
	 */
	public static void showUpdateStatusDialog(final Context pActivity, long acctKey) {
		Account acct = Account.findByAcctKey(acctKey);
		if ( acct != null )
		{
            Contact contact = Contact.getContact(DatabaseHelper.getDatabase(), acct.myContactKey); 
			if ( contact != null )
			{
				final View dialogView =  MyStatusActivity.createStatusView(pActivity, contact.status,  
						acct.acctType, contact.note, acct.acctId, acctKey);
				new AlertDialog.Builder(pActivity)
						            .setTitle("Update Status for " + acct.name)
						            .setView( dialogView )
						            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
						            {
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
										}
									})
						            .setPositiveButton("OK", new DialogInterface.OnClickListener() 
						            {
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{		
											StatusViewTag tag = (StatusViewTag)dialogView.getTag();
											MsgUpdateMyStatusReq msg = new MsgUpdateMyStatusReq();
											msg.accountId = tag.accountId;
											msg.status = tag.getSelectedStatus();
											msg.note = tag.getNote();/*already handles null*/
											SocketConnection.sendWithId(msg.accountId, msg);
										}
									}).show();					
			}
		}
	}
	
	/**
	 * Inflates the talk layout when the account type equals "talk" and the other layout otherwise,
	 * and wires five toggle buttons as one choice group; acctType must not be null. The view's tag
	 * is set last, so callers read the StatusViewTag from the returned view.
	 */
	private static View createStatusView(final Context context, int status, String acctType, String note, long accountId,  final long acctKey)
	{
		final StatusViewTag tag = new StatusViewTag();
		tag.accountId = accountId;
		tag.acctKey = acctKey;
		boolean talk = acctType.equals("talk");
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(talk ? R.layout.update_status_talk : R.layout.update_status_ocs, null);

		tag.toggleButtons[0] = (ToggleButton)v.findViewById(R.id.toggleButton1);
		tag.toggleButtons[1] = (ToggleButton)v.findViewById(R.id.toggleButton2);
		tag.toggleButtons[2] = (ToggleButton)v.findViewById(R.id.toggleButton3);
		tag.toggleButtons[3] = (ToggleButton)v.findViewById(R.id.toggleButton4);
		tag.toggleButtons[4] = (ToggleButton)v.findViewById(R.id.toggleButton5);		
		tag.noteEditText = (EditText)v.findViewById(R.id.noteEditText);
		tag.soundTextView = (TextView)v.findViewById(R.id.soundTextView);
		
		// Opens alert settings for this account, passing the account key as the "acctKey" extra.
		v.findViewById(R.id.soundSettingView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, AlertSettingsActivity.class);
				i.putExtra("acctKey", tag.acctKey);
				context.startActivity(i);
			}
		});
		
		View.OnClickListener toggleButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Unchecks every button but the clicked one, so clicking an already checked button
				// leaves it checked; the sound line is rebuilt for the clicked button.
				for ( ToggleButton b : tag.toggleButtons ) 
				{
					boolean on = b == v;
					b.setChecked(on);
					if (b == v) {
						// Tests the sound mask at the bit numbered by the button's status code;
						// for code 6 this is 1 << 6 = 64.
						boolean sndOn = (Account.getSoundMask(tag.acctKey) & (1 << (int)v.getTag()))!= 0;
						tag.soundTextView.setText("Sound is " + (sndOn ? "ON" : "OFF") + " for " + b.getText());
					}
				}				
			}
		};
		
		for ( ToggleButton b : tag.toggleButtons ) {
			b.setOnClickListener(toggleButtonListener);
		}

		tag.noteEditText.setText(note);
		// Each button's tag holds the status code it selects
		tag.toggleButtons[0].setTag(2);
		tag.toggleButtons[1].setTag(4);
		tag.toggleButtons[4].setTag(1);
		// The tags must be set before the onClick calls below, because the listener reads the
		// clicked button's tag for the sound mask.
		if ( talk )
		{
			tag.toggleButtons[2].setTag(6);
			tag.toggleButtons[3].setTag(13);
			// Selects the button for the current status by calling the listener directly; unknown
			// codes fall back to the first button.
			switch(status)
			{
				case 2:
					toggleButtonListener.onClick(tag.toggleButtons[0]);
					break;
				case 4:
					toggleButtonListener.onClick(tag.toggleButtons[1]);
					break;
				case 1:
					toggleButtonListener.onClick(tag.toggleButtons[4]);
					break;
				case 6:
					toggleButtonListener.onClick(tag.toggleButtons[2]);
					break;
				case 13:
					toggleButtonListener.onClick(tag.toggleButtons[3]);
					break;
				default:
					toggleButtonListener.onClick(tag.toggleButtons[0]);
					break;
			}
		}
		else
		{
			tag.toggleButtons[2].setTag(7);
			tag.toggleButtons[3].setTag(6);
			// In this layout codes 4 and 5 share the second button and 6 and 8 share the fourth.
			// Opening with status 5 and pressing OK therefore sends 4, and opening with 8 sends 6.
			switch(status)
			{
				case 7:
					toggleButtonListener.onClick(tag.toggleButtons[2]);
					break;
				case 4:  
				case 5:
					toggleButtonListener.onClick(tag.toggleButtons[1]);
					break;
				case 2:
					toggleButtonListener.onClick(tag.toggleButtons[0]);
					break;
				case 6:
				case 8:
					toggleButtonListener.onClick(tag.toggleButtons[3]);
					break;
				case 1:
					toggleButtonListener.onClick(tag.toggleButtons[4]);
					break;
				default:
					toggleButtonListener.onClick(tag.toggleButtons[0]);
					break;					
			}
		}
		
		v.setTag(tag);
		return v;
	}
	
    /**
     * Called from onLoadFinished to hand the new result to the adapter.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor data ) {
        adapter.swapCursor( data );
    }

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_status);
		enableHomeButton();
		
		connectionStatus = (TextView)findViewById(R.id.connectionStatusView);
		// The connection text and colour are set only once here: black when the connection is
		// active, red otherwise.
		connectionStatus.setText(SocketConnection.getStatusMessage());
		connectionStatus.setTextColor(SocketConnection.isActive() ? Color.BLACK : Color.RED);
		
		listView = (ListView)findViewById(R.id.listView);
		// Starts with no cursor; rows appear when the loader delivers data.
		adapter = new AccountStatusAdapter( this, null, true);
		listView.setAdapter( adapter );
		listView.setOnItemClickListener(itemClickListener);
		
		LoaderManager loaderManager = getLoaderManager();
        // Uses loader id 0 with this activity as callbacks; onCreateLoader ignores the id.
        loaderManager.initLoader( 0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
        Uri baseUri = Uri.withAppendedPath(ContactProvider.contentUri, "myStatus");
		// Projection, selection and sort order are all null, so the column positions used by the
		// adapter and click handler depend on the provider's "myStatus" query.
		return new CursorLoader(this, baseUri, null, null, null,null);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) 
	{
		swapCursor(loader, (Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) 
	{
		// Drops the cursor so the adapter holds no reference to data the loader is releasing.
		adapter.swapCursor( null );		
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
	    boolean result = true;
	    switch ( item.getItemId()) 
	    { 
	        // The up arrow enabled in enableHomeButton simply finishes this activity.
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            result = super.onOptionsItemSelected( item );
	     }
	    return result;
	}	
	
}
