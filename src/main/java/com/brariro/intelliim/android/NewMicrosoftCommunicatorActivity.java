/*
 * Form for adding, editing or deleting an account of type "ocs", with a user id, password, server
 * and display name. onCreate reads the account fields from intent extras, fills the inputs and
 * adapts the screen: an acctKey of 0 means a new account, and a nonzero myContactKey locks user
 * and server. Text watchers normalise the user and server as they are typed. Saving validates the
 * server and then the user, then creates an account, updates only name and password, or rewrites
 * the account and pushes it again. The delete button asks whether to remove the account on all
 * devices or only this one.
 */
package com.brariro.intelliim.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.serial.ServerMessageHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

public class NewMicrosoftCommunicatorActivity extends Activity 
{
	/**
	 * Working copies of the account fields, loaded from extras in onCreate and overwritten from
	 * the inputs on save.
	 */
	private String user, server, name;
	private long acctKey, acctId, myContactKey;
	private int otherCount;
	EditText  userInput,  passwordInput, serverInput, nameInput;
	Button  deleteButton;
	TextView  userLabel, serverLabel;
	
	private boolean validateServer()
	{
		try
		{
			if ( !server.contains("/") )
				return new URI("https://"+ server).isAbsolute();
		}
		catch ( URISyntaxException e0 )
		{	
		}		
		new AlertDialog.Builder(NewMicrosoftCommunicatorActivity.this)
					            .setTitle("Server name format error")
					            .setMessage("The Server name must be a Host Name\n - cwa.company.com\nor with optional port number\n - cwa.company.com:8080")
					            .setNegativeButton("OK", new DialogInterface.OnClickListener() 
					            {
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
									}
								}).show();
		return false;
	}
	
	private boolean validateUser()
	{
		// Only the length is checked: "a\b" (three characters) is rejected, and anything of four
		// or more characters is accepted.
		if ( user.length() < 4 )
		{
			new AlertDialog.Builder(NewMicrosoftCommunicatorActivity.this)
				            .setTitle("User name format error")
				            .setMessage("The User name must be a LAN ID\n - domain\\userid\nor an email address\n - user@company.com")
				            .setNegativeButton("OK", new DialogInterface.OnClickListener() 
				            {
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
								}
							}).show();
			return false;
		}
		return true;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_microsoft_communicator);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();	
		// Missing extras give 0 or null; throughout this activity an acctKey of 0 marks a new
		// account.
		acctKey = intent.getLongExtra("arg_acctKey", 0);
		user = intent.getStringExtra("arg_user");
		server  = intent.getStringExtra("arg_server");
		if (server != null)
		    server = server.replace("https://", "");
        name  = intent.getStringExtra("arg_name");
        acctId = intent.getLongExtra("arg_acctId", 0);
        otherCount = intent.getIntExtra("arg_otherCount", 0);
        myContactKey = intent.getLongExtra("arg_myContactKey", 0);

		userInput = (EditText) findViewById(R.id.userInput);
		passwordInput = (EditText) findViewById(R.id.passwordInput);
		serverInput = (EditText) findViewById(R.id.serverInput);
		nameInput = (EditText) findViewById(R.id.nameInput);
		deleteButton = (Button) findViewById(R.id.deleteButton);

		TextView header  = (TextView) findViewById(R.id.header);
        userLabel = (TextView) findViewById(R.id.user);
        serverLabel = (TextView) findViewById(R.id.server);

        userInput.setText(user);
        serverInput.setText(server);
        nameInput.setText(name);

        // The title depends on acctKey while the header and footer depend on acctId, so these
        // cases are checked separately.
        setTitle(acctKey == 0 ? "Microsoft Communicator" : "Update Account");
        header.setText( acctId == 0 ? "Enter your Microsoft Lan ID domain\\userid & CWA server" : "Communicator Web Access");
		TextView tv = (TextView)findViewById(R.id.privacyFooter);

		if (acctId == 0) {
		    tv.setText(Html.fromHtml("<b>1. To Save, press the Save icon on top right.</b><br>2. For the SIP Protocol, use the Add Lync & OCS Account type. <br>3. By using Intelli IM, you agree to the <a href='http://www.vendor.example/terms-of-service.html'>Terms of Service</a> and <a href='http://www.vendor.example/privacy.html'>Privacy Policy</a>." ));
		} else {
            tv.setText(Html.fromHtml("1. To Sign-Out, use the Status icon.<br>2. Please add a new account if the User and/or Service has changed.<br>3. By using Intelli IM, you agree to the <a href='http://www.vendor.example/terms-of-service.html'>Terms of Service</a> and <a href='http://www.vendor.example/privacy.html'>Privacy Policy</a>." ));
		}
		tv.setMovementMethod(LinkMovementMethod.getInstance());
        // A new account has nothing to delete, so the button is hidden.
        if (acctKey == 0)
            deleteButton.setVisibility(View.INVISIBLE);
        
        // With a contact key the user and server inputs are locked and their labels greyed, and
        // saving then changes only name and password.
        if (myContactKey != 0) {
            userInput.setEnabled(false);
            userLabel.setTextColor(Color.parseColor("#505050"));
            serverInput.setEnabled(false);
            serverLabel.setTextColor(Color.parseColor("#505050"));
        } else {
            findViewById(R.id.tableRow4).setVisibility(View.INVISIBLE);
        }
        
		deleteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
			    // The positive button deletes on all devices (flag true) and the neutral one on
			    // this device only (flag false); Cancel does nothing.
			    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			    {
			        @Override
			        public void onClick(DialogInterface dialog, int res)
			        {
			            if ( DialogInterface.BUTTON_POSITIVE == res)
			            {
			                Account.sendDeleteRequest(acctKey, acctId, true);
			                finish();
			            }
			            else if (DialogInterface.BUTTON_NEUTRAL == res)
			            {
                            Account.sendDeleteRequest(acctKey, acctId, false);
                            finish();
			            }
                    }
                };
			    // With no other devices the dialog has no neutral button, so OK always deletes
			    // with the all-devices flag.
			    if (otherCount <= 0) {
    				new AlertDialog.Builder( view.getContext() )
    				.setTitle( "Delete Account?" )
    				.setPositiveButton( "OK", listener)
    				.setNegativeButton( "Cancel", listener)
    				.show();
			    } else {
                    new AlertDialog.Builder( view.getContext() )
                        .setTitle( "Delete Account?" )
                        .setMessage("You have " + otherCount + " other devices with this account.  Do you want to delete the account on all devices or this device only?")
                        .setPositiveButton( "All Devices", listener)
                        .setNegativeButton( "Cancel", listener)
                        .setNeutralButton( "This device", listener)
                        .show();
			    }
			}});
		
		//Substitute '/' with '\'
		userInput.addTextChangedListener( new TextWatcher() {		
			@Override
			public void afterTextChanged(Editable editable)
			{
				String oVal  = editable.toString(); //Original value
                String pVal = oVal.replace('/', '\\').replace(" ", "").toLowerCase();
				if (!pVal.equals(oVal))
				{
					userInput.setText(pVal);
					userInput.setSelection(pVal.length());
				}
				// Every change to the user field rewrites the display name as "OCS - " plus the
				// normalised user, replacing anything typed there.
				nameInput.setText("OCS - " + pVal);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});	

		//Handle spaces in server name
		serverInput.addTextChangedListener( new TextWatcher() {		
			@Override
			public void afterTextChanged(Editable editable)
			{
				String oVal  = editable.toString(); //Original value
				// Also lowercases; as with the user field, setText triggers one more pass that
				// finds nothing to change.
				String pVal = oVal.replace(" ", "").toLowerCase();
				if (!pVal.equals(oVal))
				{
					serverInput.setText(pVal);
					serverInput.setSelection(pVal.length());
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// We must return true from this function, otherwise the menu
		// will not display!
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.new_microsoft_communicator, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected( int featureId, MenuItem item) {
		boolean result = true;
		switch ( item.getItemId()) 
		{			
			case R.id.save_button:
				user = userInput.getText().toString();
				String password = passwordInput.getText().toString();
				name = nameInput.getText().toString();
				// A name of five or fewer characters, including an empty one, is replaced by "OCS
				// - " plus the user.
				if (name == null || name.length() <= 5)
				    name = "OCS - " + user;
				server = serverInput.getText().toString().replace("https://",  "").replace( "http://",  "");
				// The && means the user check and its dialog run only after the server passes; on
				// any failure the form stays open.
				if (validateServer() && validateUser()) {
                    // Three save paths: acctKey 0 creates a new account, a contact key updates
                    // only name and password, and otherwise the existing account is rewritten and
                    // pushed again as an add.
                    if (acctKey == 0) {
                        Account acct = new Account();
                        acct.acctType = "ocs";
                        acct.errorMsg  = "Setting up account. Please wait";
                        acct.userid = user;
                        acct.typeData = "https://" + server; 
                        acct.subStatus = 0; 
                        // Subscription expiry starts in the past
                        acct.subExpiryDate = new Date(System.currentTimeMillis() - 1702967296L);
                        acct.name = name; 
                        acct.setPassword(password);
                        acct.save(DatabaseHelper.getDatabase());
                        // The account is saved to the database before it is pushed to the server
                        // handler.
                        ServerMessageHandler.pushAddAccount(acct);
                    } else if (myContactKey != 0) {
                        Account acct = Account.findByAcctKey(acctKey);
                        acct.name = name;
                        acct.setPassword(password);
                        ContentValues cv = new ContentValues();
                        cv.put("name", name);
                        Account.updateAccount(cv, acctKey);
                        // The password is always set on the record, but the update is pushed only
                        // when one was typed.
                        if (password != null && password.length() > 0)
                            ServerMessageHandler.pushUpdateAccount(acct);
                    } else {
                        Account acct = Account.findByAcctKey(acctKey);
                        acct.name = name;
                        acct.setPassword(password);
                        acct.userid = user;
                        acct.typeData = "https://" + server;
                        acct.errorMsg  = "Setting up account. Please wait";
                        // Only these columns are written locally; the password goes through
                        // setPassword and the pushed account.
                        ContentValues cv = new ContentValues();
                        cv.put("name", name);
                        cv.put("userid", user);
                        cv.put("typeData", acct.typeData);
                        cv.put("errorMsg", acct.errorMsg);
                        Account.updateAccount(cv, acctKey);
                        ServerMessageHandler.pushAddAccount(acct);
                    }
                            
                    // Reached only after validation succeeds, so the form closes after any of the
                    // three save paths.
                    finish();
	            }
				break;
			case R.id.help_button:
				// Help opens a page in the app's web view activity.
				WebviewActivity.start(this, "http://www.vendor.example/cwa-login.html");
			    break;
			// The up arrow finishes the activity without saving.
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onMenuItemSelected(featureId, item);				
		}
		return result;
	}
}
