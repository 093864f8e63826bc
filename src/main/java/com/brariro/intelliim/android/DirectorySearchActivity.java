/*
 * Searches a server-side contact directory for one account and shows the matches in a list.
 * Submitting a query sends a search request over the socket connection. The reply arrives later
 * through the static showSearchResults, which reaches the activity through the static instance
 * field; that field is set only between onResume and onPause. Tapping a row opens the details of a
 * contact already stored for the account. Otherwise it shows a dialog of the row's fields, from
 * which the user can start a chat or add the contact, and adding also sends an add request to the
 * server.
 */
package com.brariro.intelliim.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.Toast;

import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.ContactProvider;
import com.brariro.intelliim.db.PresenceStatus;
import com.brariro.intelliim.msgs.MsgAddContactReq;
import com.brariro.intelliim.msgs.MsgSearchContact;
import com.brariro.intelliim.msgs.MsgSearchContactsReq;
import com.brariro.intelliim.msgs.MsgSearchContactsResp;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.ArrayList;

public class DirectorySearchActivity extends Activity implements MenuItemProvider{
	/**
	 * Points to the activity while it is resumed and is null while it is paused; the adapter and
	 * the static result handler reach account data and views through it.
	 */
	private static DirectorySearchActivity instance = null;
	
	/**
	 * Server-side account id, copied into each outgoing request and compared against the accountId
	 * of each search response.
	 */
	private long accountId;
	/**
	 * Local account key, used for presence and contact lookups in the database.
	 */
	private long accountKey;
	private ListView listView;
	private TextView resultView;
	SearchView searchView;
	private SearchResultAdapter adapter;
	MenuItem statusMenuItem;
	/**
	 * Backing list shared with the adapter; it is changed in place on the UI thread and the
	 * adapter is notified afterwards, so the adapter must keep this same list object.
	 */
	private ArrayList<MsgSearchContact> searchResults = new ArrayList<MsgSearchContact>();
	
	/**
	 * Renders each search result as a row with a presence icon, display name and email.
	 */
	public static class SearchResultAdapter extends ArrayAdapter<MsgSearchContact>
	{
		LayoutInflater inflater;
		
		public SearchResultAdapter(Context context, ArrayList<MsgSearchContact> objects) {
			// Resource id 0 because getView inflates its own row layout instead of using
			// ArrayAdapter's default view.
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Get the data item for this position
	        MsgSearchContact row = getItem(position);
	        // Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				// Inflated only when no recycled row is offered; a recycled row still holds the
				// previous result's icon and text, so every field below is set again.
				convertView = inflater.inflate(R.layout.search_contact_row_view, parent, false);
			}
			
			// An icon of 0 means no presence icon, which is also the result whenever no activity
			// is resumed.
			int iconId = instance!=null ? Contact.getPresenceIcon(instance.accountKey, row.contactId) : 0;
			
            ImageView iv = (ImageView)convertView.findViewById(R.id.statusImageView);
            // Both branches set visibility so that a recycled row does not keep an icon from an
            // earlier contact.
            if (iconId==0) {
            	iv.setVisibility(View.INVISIBLE);
            } else {
            	iv.setVisibility(View.VISIBLE);
            	iv.setImageResource(iconId);
            }
            
	        // Lookup view for data population
	        TextView tvDisplayName = (TextView) convertView.findViewById(R.id.name);
	        TextView tvEmail = (TextView) convertView.findViewById(R.id.detail);
	        // Populate the data into the template view using the data object
	        tvDisplayName.setText(row.displayName);
	        tvEmail.setText(row.email);

	        // Return the completed view to render on screen
	        return convertView;
	    }
	}
	
	/**
	 * Adds one label/value row to the details layout and skips null values, so the dialog lists
	 * only the fields that are present.
	 */
	private void addDetailRow(LinearLayout details, String label, String value){
		if (value!=null) {
			View row = LayoutInflater.from(instance).inflate(R.layout.two_column_row, null);
			((TextView)row.findViewById(R.id.name)).setText(label);
			((TextView)row.findViewById(R.id.value)).setText(value);
			details.addView(row);
		}
	}
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
			// The position indexes searchResults directly because the adapter is backed by the
			// same list.
			final MsgSearchContact searchRow = searchResults.get(position);
			long contactKey = Contact.findContactKey(accountKey, searchRow.contactId);
			if (contactKey>0) { // contact already exists, goto the view details.
	            Intent intent = new Intent(getApplicationContext(), ContactDetailsActivity.class);
	            intent.putExtra("args_contactKey", contactKey);
	            startActivity(intent);
			} else {
				// Builds the dialog body as a vertical list of the non-null directory fields, in
				// this fixed order.
				LinearLayout details = new LinearLayout(DirectorySearchActivity.instance);
				details.setOrientation(LinearLayout.VERTICAL);
				addDetailRow(details, "title",  searchRow.title);
				addDetailRow(details, "phone",  searchRow.phone);
				addDetailRow(details, "email",  searchRow.email);
				addDetailRow(details, "office", searchRow.office);
				addDetailRow(details, "company",searchRow.company);
				addDetailRow(details, "city",   searchRow.city);
				addDetailRow(details, "department", searchRow.department);
				addDetailRow(details, "country",searchRow.country);
				
				new AlertDialog.Builder(DirectorySearchActivity.instance)
						.setTitle(searchRow.displayName)
						.setView(details)
					    .setNeutralButton("Start Chat", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	// Stores the contact locally with false as the third argument,
					        	// where Add Contact passes true, then opens a chat room created
					        	// for it.
					        	Contact.getOrCreateContact(accountKey, searchRow.contactId, false, searchRow.displayName); 
					        	// open the chat window.
					        	Intent chatIntent = new Intent(getApplicationContext(), ChatScreenActivity.class);
					        	// The room key returned by createRoom is the only extra handed to
					        	// the chat screen.
					        	chatIntent.putExtra("chatRoomKey", ChatRooms.createRoom(accountKey, searchRow.contactId, true));
					        	startActivity(chatIntent);
					        }
					     })
						.setPositiveButton("Add Contact", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	Contact.getOrCreateContact(accountKey, searchRow.contactId, true, searchRow.displayName); 
					        	// notify contact db changed.
					        	getContentResolver().notifyChange(ContactProvider.contentUri, null); 
					        	// send request to server to add. 
					        	MsgAddContactReq request = new MsgAddContactReq();
					        	// The request carries the server account id, not the local account
					        	// key.
					        	request.accountId = accountId;
					        	request.contactId = searchRow.contactId;
					        	SocketConnection.sendWithId(accountId, request);
					        	
					        	// show the presence icon on the row.
				        		View item = listView.getChildAt(position - listView.getFirstVisiblePosition());
				        		if (item != null) {
				        			ImageView iv = (ImageView)item.findViewById(R.id.statusImageView);
				                	iv.setVisibility(View.VISIBLE);
				                	// Shows the icon for status 0 right away, without waiting for
				                	// a presence update.
				                	iv.setImageResource(PresenceStatus.getStatusIcon(0, false));
				        		}
				        		
				                Toast.makeText(DirectorySearchActivity.instance, "Contact added", Toast.LENGTH_SHORT).show();
					        }
					     })
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	return;
					        }
					     })
					 .show();
			}
				
		}
	};
	
	OnQueryTextListener queryListener = new OnQueryTextListener() {
		
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Sends the keyword without waiting for a reply; the results come back through
			// showSearchResults and replace the list.
			MsgSearchContactsReq req = new MsgSearchContactsReq();
			req.accountId = accountId;
			req.keyword = query;
			SocketConnection.sendWithId(accountId, req);
			// Returning true marks the submit as handled, so the SearchView takes no default
			// action.
			return true;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			// Typing alone does not search; only a submit sends a request.
			return false;
		}
	};
	
	/**
	 * Runs off the UI thread, so all view work is posted through runOnUiThread. A response is
	 * taken only when its accountId equals the accountId sent on submit. Any other
	 * response, or one arriving while paused, is dropped.
	 */
	public static synchronized void showSearchResults(final MsgSearchContactsResp resp) {
		if (instance != null && instance.accountId==resp.accountId) {
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again because the activity may pause between posting this runnable
					// and running it.
					if (instance==null) 
						return;
					instance.searchResults.clear();
					// Listeners are told that the old data is invalid before any new results are
					// added.
					instance.adapter.notifyDataSetInvalidated();
					if (resp.contacts.size()==0) {
						// With no matches, a non-null errorMessage is shown in place of the default
						// message.
						instance.resultView.setText(resp.errorMessage == null ? "Search did not match any Contacts." : resp.errorMessage);
					} else {
						instance.resultView.setText("Search Result:");
						instance.searchResults.addAll(resp.contacts);
						instance.adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

    @Override 
    public MenuItem getMenuItem() {
    	// Null until onCreateOptionsMenu has run.
    	return statusMenuItem;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory_search);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
        Intent intent = getIntent();
        // Both ids fall back to 0 when the extra is missing.
        accountId = intent.getLongExtra("args_acctId", 0L);
		accountKey = intent.getLongExtra("args_acctKey", 0L);
		listView = (ListView) findViewById(R.id.listView);
		
        // Create the adapter to convert the array to views
        adapter = new SearchResultAdapter(this, searchResults);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        
		searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(queryListener);
		resultView = (TextView) findViewById(R.id.resultView);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.directory_search, menu);
        statusMenuItem = menu.findItem(R.id.statusButton);
		// The status item's icon is refreshed each time the menu is built.
		AppForegroundReceiver.updateMenuIcon(statusMenuItem);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up only closes this screen.
			finish();
			return true;
        case R.id.statusButton:
            Intent intent = new Intent(this, MyStatusActivity.class);
            startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		// Cleared before super, so that late search responses and adapter lookups stop using this
		// activity once it pauses.
		instance = null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set after super, so responses are applied only while this activity is resumed.
		instance = this;
	}

}
