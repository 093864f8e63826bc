/*
 * Shows a form for a chat account. For a new account, the user confirms the name and email passed
 * in the intent and saves to create the account; for an existing account, the user can rename it
 * or delete it. Saving a new account stores it in the database, creates the user's own contact for
 * it, records that contact's key on the account and hands the account to the server message
 * handler. Deleting asks for confirmation and, when the account is on other devices, asks whether
 * to remove it everywhere or only here.
 */
package com.brariro.intelliim.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.serial.ServerMessageHandler;

import java.util.Date;

public class GTalkAccountActivity extends Activity {
	private long accountKey;
    private String email;
    private String name;
    private String token;
	private long accountId;
    private int otherDeviceCount;
    
    EditText nameInput;
    EditText emailInput;
    Button deleteButton;
    TextView emailView;
    
	/**
	 * Always returns true and closes the screen; for an existing account, only the name is
	 * updated.
	 */
	private boolean saveAccount() {
        if (accountKey != 0) {
			ContentValues cv = new ContentValues();
			cv.put("name", nameInput.getText().toString());
			Account.updateAccount(cv, accountKey);        	
        } else {
            // A new account starts with a setup message, sub status 0, the intent's email as user
            // id and the token as password.
            Account account = new Account();
            account.acctType = "talk";
            account.errorMsg = "Setting up account. Please wait.";
            account.subStatus = 0;
            account.subExpiryDate = new Date(System.currentTimeMillis() + -1702967296L);
            account.userid = email;
            account.name = nameInput.getText().toString();
            account.setPassword(token);
            account.typeData = null;
            account.save(DatabaseHelper.getDatabase());
            // Runs after save, because it uses the account's acctKey; the resulting key is then
            // written back to the stored row.
            account.myContactKey = Contact.getOrCreateContact(account.acctKey, email, false, null);
			ContentValues cv = new ContentValues();
			cv.put("myContactKey", account.myContactKey);
			Account.updateAccount(cv, account.acctKey);
            // The account is pushed only after the local row and the own contact exist.
            ServerMessageHandler.pushAddAccount(account);
        }

        finish();
        return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gtalk_account);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		// A zero account key means a new account, and every later branch keys off this.
		accountKey = intent.getLongExtra("arg_acctKey", 0);
        email = intent.getStringExtra("arg_email");
        name = intent.getStringExtra("arg_name");
        token = intent.getStringExtra("arg_token");
        accountId = intent.getLongExtra("arg_acctId", 0);
        otherDeviceCount = intent.getIntExtra("arg_otherCount", 0);
        
        nameInput = (EditText) findViewById(R.id.nameInput);
        emailInput = (EditText) findViewById(R.id.emailInput);
        deleteButton = (Button) findViewById(R.id.deleteButton);
        TextView label = (TextView) findViewById(R.id.header);
        emailView = (TextView) findViewById(R.id.email);
        
        nameInput.setText(name);
        emailInput.setText(email);
        if (accountKey==0) {
        	// A new account has nothing to delete; INVISIBLE still keeps the button's space in the
        	// layout.
        	deleteButton.setVisibility(View.INVISIBLE);
        	label.setText("*Final Step* Please verify your account information and press the Save Icon to add the account");
        }
        else {
        	label.setText("Account Details");
            // The email label and field are greyed for an existing account.
            emailView.setTextColor(Color.parseColor("#808080"));
            emailInput.setTextColor(Color.parseColor("#808080"));
            
	        deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int choice) {
	                        // Positive deletes on all devices and neutral deletes on this device
	                        // only; Cancel matches neither test and does nothing.
	                        if (DialogInterface.BUTTON_POSITIVE==choice) {
	                            Account.sendDeleteRequest(accountKey, accountId, true);
	                            finish();
	                        } else if (DialogInterface.BUTTON_NEUTRAL==choice) {
	                            Account.sendDeleteRequest(accountKey, accountId, false);
	                            finish();
	                        }
	                    }
	                };
	                    
					// The three-way choice appears only when other devices share the account;
					// otherwise OK deletes with the all-devices flag set.
					if (otherDeviceCount>0) {
						new AlertDialog.Builder(view.getContext())
				    	.setTitle("Delete Account?")
				    	.setMessage("You have " + otherDeviceCount + " other devices with this account.  Do you want to delete the account on all devices or this device only?")
				        .setPositiveButton("All Devices", deleteListener)
				        .setNegativeButton("Cancel", deleteListener)
				        .setNeutralButton("This device", deleteListener)
				        .show();
					} else
						new AlertDialog.Builder(view.getContext())
				    	.setTitle("Delete Account?")
				        .setPositiveButton("OK", deleteListener)
				        .setNegativeButton("Cancel", deleteListener)
				        .show();
				}
	        });
        }
        
        // privacy footer label
        TextView footer = (TextView) findViewById(R.id.privacyFooter);
        // The footer text differs for new and existing accounts, and both versions contain links.
        if (accountKey==0)
			footer.setText(Html.fromHtml("<b>To Save, press the Save icon on top right.</b><br>"
					+ "Email can't be changed.<br>"
					+ "By using Intelli IM, you agree to the <a href='http://www.vendor.example/terms-of-service.html'>Terms of Service</a> and <a href='http://www.vendor.example/privacy.html'>Privacy Policy</a>."));
		else
			footer.setText(Html.fromHtml("1. To Sign-Out, use the Status icon.<br>"
					+ "2. Please add a new account if the Email has changed.<br>"
					+ "3. By using Intelli IM, you agree to the <a href='http://www.vendor.example/terms-of-service.html'>Terms of Service</a> and <a href='http://www.vendor.example/privacy.html'>Privacy Policy</a>."));
		// Needed so that the links in the footer text respond to taps.
		footer.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result=true;
			break;
		case R.id.save:
			// The save item's result is whatever saveAccount returns.
			result=saveAccount();
			break;
		default:
			result=super.onOptionsItemSelected(item);
		}
		return result;
	}
}
