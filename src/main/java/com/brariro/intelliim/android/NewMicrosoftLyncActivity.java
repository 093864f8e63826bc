/*
 * Adds or edits a Lync/SIP account from a form of email, user name, password and server fields. It
 * saves the account and then sends it to the server. Text watchers clean each field as the user
 * types. When the email field loses focus, the activity asks the server for a matching SIP server,
 * and lyncResponseReceiver fills the server field from the reply. On Save, the activity validates
 * the fields, writes the Account to the database and sends it by one of two routes. The receiver
 * is registered in onCreate and must be unregistered in onDestroy.
 */
package com.brariro.intelliim.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.msgs.MsgLyncServerReq;
import com.brariro.intelliim.serial.ServerMessageHandler;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.Date;

public class NewMicrosoftLyncActivity extends Activity {
	/**
	 * Zero means a new account is being added, which sets the "Add Account" title, hides the
	 * delete button and makes Save create an Account.
	 */
	private long acctKey;
	private String email;
	private String server;
	private String userName;

	private String accountName;
	private long acctId;
	/**
	 * When nonzero, the email field is locked and Save takes the update branch that leaves userid
	 * untouched.
	 */
	private long myContactKey;
	/**
	 * Number of other devices sharing this account; when above zero, the delete dialog offers an
	 * "All Devices" or "This device" choice.
	 */
	private int otherCount;

	EditText emailInput;
	EditText userInput;
	EditText passwordInput;
	EditText serverInput;

	Button deleteButton;
	TextView emailLabel;

	/**
	 * Handles "NotifLyncServerResp" replies to the lookup sent on email focus loss, and fills the
	 * server only if the reply's userid still matches the current email text, ignoring case, so a
	 * reply for an address the user has since changed is dropped.
	 */
	private BroadcastReceiver lyncResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String replyEmail = intent.getStringExtra("userid");
			String replyServer = intent.getStringExtra("server");
			if (replyEmail != null && replyServer != null) {
				if (replyEmail.equalsIgnoreCase(emailInput.getText().toString())) {
					serverInput.setText(replyServer);
				}
			}
		}
	};

	/**
	 * An empty server is accepted. Otherwise the value must be lowercase host characters with an
	 * optional port of 2 to 5 digits: "sip.example.com:443" passes, while "sip.example.com:8"
	 * fails because its port has one digit.
	 */
	private boolean validateServer() {
		if (server.length() == 0 || server.matches("[0-9a-z.-]+(|:[0-9]{2,5})")) {
			return true;
		} else {
			new AlertDialog.Builder(this).setTitle("Server name format error")
					.setMessage("The Server name must be a Host Name\n - sip.company.com\n"
							+ "or with optional port number\n - sip.company.com:443")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					}).show();
			return false;
		}
	}

	private boolean validateUserName() {
		if (userName.length() == 0 || userName.matches("[0-9a-z._-]+(|\\\\[a-z0-9._-]+)")) {
			return true;
		} else {
			new AlertDialog.Builder(this).setTitle("User name format error")
					.setMessage("The User name must be a LAN ID\n - domain\\username\n" + "or a username")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					}).show();
			return false;
		}
	}

	/**
	 * Unlike the other validators, an empty email fails here, because the regex needs at least a
	 * local part, an "@" and a 2 to 6 letter top-level part.
	 */
	private boolean validateEmail() {
		if (email.matches("[0-9a-z._%+-]+@[a-z0-9.-]+\\.[a-z]{2,6}")) {
			return true;
		} else {
			new AlertDialog.Builder(this).setTitle("Email format error")
					.setMessage("The Email name must be a valid email address.")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					}).show();
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_microsoft_lync);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		// The extras default to 0 when absent, so a launch without "arg_acctKey" behaves as adding
		// a new account.
		acctKey = intent.getLongExtra("arg_acctKey", 0);
		email = intent.getStringExtra("arg_email");

		String typeData = intent.getStringExtra("arg_typeData");
		if (typeData != null) {
			String[] parts = typeData.split(";");
			if (parts.length > 0)
				server = parts[0];
			if (parts.length > 1)
				userName = parts[1];
		}

		accountName = intent.getStringExtra("arg_name");
		acctId = intent.getLongExtra("arg_acctId", 0);
		otherCount = intent.getIntExtra("arg_otherCount", 0);
		myContactKey = intent.getLongExtra("arg_myContactKey", 0);

		emailInput = (EditText) findViewById(R.id.emailInput);
		userInput = (EditText) findViewById(R.id.userInput);
		passwordInput = (EditText) findViewById(R.id.passwordInput);
		serverInput = (EditText) findViewById(R.id.serverInput);
		deleteButton = (Button) findViewById(R.id.deleteButton);
		emailLabel = (TextView) findViewById(R.id.email);

		userInput.setText(userName);
		serverInput.setText(server);
		emailInput.setText(email);

		setTitle(acctKey == 0 ? "Add Account" : "Update Account");

		TextView text = (TextView) findViewById(R.id.privacyFooter);
		if (acctId == 0) {
			text.setText(Html
					.fromHtml("<b>1. To Save, press the Save icon on top right.</b><br>"
							+ "2. Supports SIP interface to Skype for Business, Microsoft Lync, and Office Communicator (OCS)."
							+ "<br>3. By using Intelli IM, you agree to the <a href='http://www.vendor.example/terms-of-service.html'>Terms of Service</a>"
							+ " and <a href='http://www.vendor.example/privacy.html'>Privacy Policy</a>."));
		} else {
			text.setText(Html.fromHtml("1. To Sign-Out, use the Status icon.<br>"
					+ "2. Please add a new account if the Email has changed.<br>"
					+ "3. By using Intelli IM, you agree to the <a href='http://www.vendor.example/terms-of-service.html'>Terms of Service</a>"
					+ " and <a href='http://www.vendor.example/privacy.html'>Privacy Policy</a>."));
		}
		text.setMovementMethod(LinkMovementMethod.getInstance());
		if (acctKey == 0) {
			deleteButton.setVisibility(View.INVISIBLE);
		}
		if (myContactKey != 0) {
			emailInput.setEnabled(false);
			emailLabel.setTextColor(Color.parseColor("#505050"));
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(lyncResponseReceiver,
				new IntentFilter("NotifLyncServerResp"));

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int what) {
						// BUTTON_POSITIVE passes true to delete on every device. BUTTON_NEUTRAL,
						// shown only when other devices exist, passes false. Cancel falls through
						// and only dismisses the dialog.
						if (DialogInterface.BUTTON_POSITIVE == what) {
							Account.sendDeleteRequest(acctKey, acctId, true);
							finish();
						} else if (DialogInterface.BUTTON_NEUTRAL == what) {
							Account.sendDeleteRequest(acctKey, acctId, false);
							finish();
						}
					}
				};
				if (otherCount <= 0) {
					new AlertDialog.Builder(v.getContext())
							.setTitle("Delete Account?")
							.setPositiveButton("OK", btnListener)
							.setNegativeButton("Cancel", btnListener).show();
				} else {
					new AlertDialog.Builder(v.getContext())
							.setTitle("Delete Account?")
							.setMessage("You have " + otherCount
									+ " other devices with this account.  Do you want to delete the account on all devices or this device only?")
							.setPositiveButton("All Devices", btnListener)
							.setNegativeButton("Cancel", btnListener)
							.setNeutralButton("This device", btnListener).show();
				}
			}
		});

		emailInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Strips characters outside the allowed set and lowercases the rest. Calling setText
			// re-enters this watcher, but the second pass finds nothing to change, so it stops,
			// and the cursor is moved to the end.
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				String str2 = str.replaceAll("[^A-Za-z0-9.'_%+@-]", "").toLowerCase();
				if (!str2.equals(str)) {
					emailInput.setText(str2);
					emailInput.setSelection(str2.length());
				}
			}
		});

		// The lookup runs only against servers with a version above zero and only when the text
		// differs from the last sent or loaded email. Updating email afterwards keeps refocusing
		// from sending the same request again.
		emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && MyApplication.getServerVersion() > 0) {
					String eml = emailInput.getText().toString();
					if (email == null || !eml.equalsIgnoreCase(email)) {
						SocketConnection.send(new MsgLyncServerReq(0L, eml, null));
						email = eml;
					}
				}
			}
		});

		userInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				String str = s.toString();
				String str2 = str.replace('/', '\\').replaceAll("[^A-Za-z0-9._\\\\-]", "")
						.toLowerCase();
				if (!str2.equals(str)) {
					userInput.setText(str2);
					userInput.setSelection(str2.length());
				}
			}
		});

		serverInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Keeps only letters, digits, ".", ":" and "-", lowercased, so "Sip.Example.com "
			// becomes "sip.example.com".
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				String str2 = str.replaceAll("[^A-Za-z0-9.:-]", "").toLowerCase();
				if (!str2.equals(str)) {
					serverInput.setText(str2);
					serverInput.setSelection(str2.length());
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_microsoft_lync, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver holds no reference to this
		// activity after it is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(lyncResponseReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.help_button:
			WebviewActivity.start(this, "http://www.vendor.example/lync-login.html");
			return true;
		case R.id.save_button:
			// The password is checked before the other fields and is never filled from stored
			// data, so every save, including an update, needs it typed again.
			String pswd = passwordInput.getText().toString();
			if (pswd.length() == 0) {
				new AlertDialog.Builder(this).setTitle("Password is missing")
						.setMessage("You must input the account password.")
						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						}).show();
				return true;
			}

			userName = userInput.getText().toString();
			email = emailInput.getText().toString();
			server = serverInput.getText().toString();
			// Short-circuiting shows only the first failing field's dialog, in the order email,
			// server, user name. The menu event is still reported as handled, so the activity
			// stays open.
			if (!validateEmail() || !validateServer() || !validateUserName()) {
				return true;
			}

			accountName = "Lync - " + email;
			if (acctKey == 0) {
				Account a = new Account();
				a.acctType = "lync";
				a.errorMsg = "Setting up account. Please wait";
				a.userid = email;
				a.typeData = server + ";" + userName;
				a.subStatus = 0;
				long ms = System.currentTimeMillis() + -1702967296L;
				a.subExpiryDate = new Date(ms);
				a.name = accountName;
				a.setPassword(pswd);
				a.save(DatabaseHelper.getDatabase());
				// savePassword runs only on KitKat or later when the server version is above zero.
				// If it succeeds, the account goes out as a MsgLyncServerReq; if not, it falls
				// back to pushAddAccount.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && MyApplication.getServerVersion() > 0
						&& a.savePassword(pswd)) {
					SocketConnection.send(new MsgLyncServerReq(a.acctId, a.userid, a.typeData));
				} else {
					ServerMessageHandler.pushAddAccount(a);
				}
			} else if (myContactKey != 0) {
				// The email is locked in this branch, so only the name and typeData are written.
				// userid and errorMsg keep their stored values.
				Account a = Account.findByAcctKey(acctKey);
				a.name = accountName;
				a.setPassword(pswd);
				a.typeData = server + ";" + userName;

				ContentValues vals = new ContentValues();
				vals.put("typeData", a.typeData);
				vals.put("name", accountName);
				Account.updateAccount(vals, acctKey);

				if (pswd != null && pswd.length() > 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && MyApplication.getServerVersion() > 0
							&& a.savePassword(pswd)) {
						SocketConnection.send(new MsgLyncServerReq(a.acctId, a.userid, a.typeData));
					} else {
						ServerMessageHandler.pushUpdateAccount(a);
					}
				}
			} else {
				// The full update resets errorMsg to the setup message and re-sends the account
				// through the add path, the same as a new one.
				Account a = Account.findByAcctKey(acctKey);
				a.name = accountName;
				a.setPassword(pswd);
				a.userid = email;
				a.typeData = server + ";" + userName;
				a.errorMsg = "Setting up account. Please wait";

				ContentValues vals = new ContentValues();
				vals.put("name", accountName);
				vals.put("userid", email);
				vals.put("typeData", a.typeData);
				vals.put("errorMsg", a.errorMsg);
				Account.updateAccount(vals, acctKey);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && MyApplication.getServerVersion() > 0
						&& a.savePassword(pswd)) {
					SocketConnection.send(new MsgLyncServerReq(a.acctId, a.userid, a.typeData));
				} else {
					ServerMessageHandler.pushAddAccount(a);
				}
			}

			// Reached only after a save branch has run; the early returns for a missing password
			// or failed validation leave the form open for correction.
			finish();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}
}
