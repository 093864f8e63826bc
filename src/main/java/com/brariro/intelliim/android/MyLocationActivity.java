/*
 * Shows the user's position on a map, looks up a street address for it and sends both to a chat
 * room as a text message. onCreate reads the room and account values from the intent and installs
 * a location listener on the map. The listener keeps lastLocation current, centers the map on the
 * first fix and runs a background reverse-geocode each time the position moves far enough. That
 * lookup fills locationText. The Send menu item puts the current label and coordinates into one
 * message and closes the activity, and does nothing until a location has arrived.
 */
package com.brariro.intelliim.android;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.brariro.intelliim.db.ChatMessages;

import java.io.IOException;
import java.util.List;

public class MyLocationActivity extends Activity {

	private MapFragment mapFragment;
	private GoogleMap googleMap;
	private Location lastLocation;
    private TextView locationText;
	/**
	 * The room key, contact key, account ID and room ID come from intent extras; numeric ones
	 * default to 0 when absent.
	 */
	private long chatRoomKey;
	private long acctId;
	private long contactKey;
	private String roomId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_location);
		this.setTitle("Send Location");
		String roomName = this.getIntent().getStringExtra("roomName");
		if (roomName != null && roomName.length() > 0) {
			this.getActionBar().setSubtitle("to: " + roomName);
		}
		this.chatRoomKey = this.getIntent().getLongExtra("chatRoomKey", 0);
		this.contactKey = this.getIntent().getLongExtra("contactKey", 0);
		this.acctId = this.getIntent().getLongExtra("acctId", 0);
		this.roomId = this.getIntent().getStringExtra("roomId");
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
        this.locationText = (TextView) this.findViewById(R.id.locationText);
		this.mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		this.googleMap = this.mapFragment.getMap();
		
		// The first location update also zooms in to center the location
		this.googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				// Only reverse geocode when the location has changed noticeably.
				if (MyLocationActivity.this.lastLocation == null ||
					!(Math.abs(MyLocationActivity.this.lastLocation.getLatitude() - location.getLatitude()) +
						Math.abs(MyLocationActivity.this.lastLocation.getLongitude() - location.getLongitude()) < 0.0003)) {
					// Center the location
					if (MyLocationActivity.this.lastLocation == null) {
						// Only the first fix moves the camera, zooming to level 15; later moves
						// leave the user's panning alone.
						MyLocationActivity.this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15f));
					}
					MyLocationActivity.this.lastLocation = location;
					// The old address no longer fits; the label stays empty (its hint shows) until
					// this lookup finds one, and Send then gives no address.
					MyLocationActivity.this.locationText.setText(null);
					
					// Now start looking up an address
					AsyncTask<Location, Void, Address> locTask = new AsyncTask<Location, Void, Address>() {
						protected Address geocodeLocation(Location... params) {
							Address addr = null;
							try {
								Geocoder decoder = new Geocoder(getApplicationContext());
								List<Address> listAddr = decoder.getFromLocation(params[0].getLatitude(), params[0].getLongitude(), 1);
								// The address is kept only if this fix is still the latest (same
								// object), so a slow lookup for an older position can't overwrite
								// a newer one. An IOException also gives null.
								if (params[0] == MyLocationActivity.this.lastLocation && listAddr != null && listAddr.size() > 0)
									addr = listAddr.get(0);
							} catch (IOException ex) {
							}
							return addr;
						}
						
						protected void showAddress(Address addr) {
							// -1 means the address has no lines. The label then stays empty.
							if (addr != null && addr.getMaxAddressLineIndex() != -1) {
								// Joins every address line from 0 to the last index, one per line.
								StringBuilder str = new StringBuilder(addr.getAddressLine(0));
								for (int j=1; j<=addr.getMaxAddressLineIndex(); j++) {
									str.append('\n').append(addr.getAddressLine(j));
								}
								MyLocationActivity.this.locationText.setText(str.toString());
							}
						}
						
						@Override
						protected Address doInBackground(Location... params) {
							// The geocoder call runs off the UI thread; onPostExecute then updates
							// the label on the UI thread.
							return geocodeLocation(params);
						}

						@Override
						protected void onPostExecute(Address result) {
							showAddress(result);
						}
					};
					locTask.execute(location);
				}
			}
		});
		// Turns on the map's location layer, which drives the listener above.
		this.googleMap.setMyLocationEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_location, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        case R.id.sendButton:
	        	if (this.lastLocation != null) {
	        		// The text is "My location: ", the current label (empty if no address was
	        		// found) and a maps query URL with the latitude and longitude.
	        		ChatMessages.sendTextMessage("My location: " + this.locationText.getText() + " http://maps.google.com/maps?q=" + this.lastLocation.getLatitude() + "," + this.lastLocation.getLongitude(), this.chatRoomKey, this.contactKey, this.acctId, this.roomId, null, null);
	        		MyLocationActivity.this.finish();
	        	}
	            return true;
	        case android.R.id.home:
	        	this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}

}
