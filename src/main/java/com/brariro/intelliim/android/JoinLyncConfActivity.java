package com.brariro.intelliim.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.msgs.MsgConfJoinReq;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.ArrayList;

/**
 * Handles ACTION_VIEW links by sending a join request for them through a Lync account, asking
 * which account when there are several.
 */
public class JoinLyncConfActivity extends Activity {
	/**
	 * Up to 20 attempts 500 ms apart on a thread of its own, so the failure toast comes after at
	 * most about 9.5 s while the screen stays responsive.
	 */
	private void joinConference(final MsgConfJoinReq msg) {
		new Thread() {
			public void run() {
				int tries = 0;

				while (!SocketConnection.sendWithId(msg.accountId, msg)) {
					if (++tries == 20) {
						MyApplication.showToast("Join Conference failed", true, true);
						break;
					} else
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
				}
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Joining Group Chat. Please wait...");

		Intent intent = getIntent();
		String action = intent.getAction();

		if (Intent.ACTION_VIEW.equals(action)) {
			// Started asynchronously. The retries in joinConference wait for the connection to
			// come up.
			SocketConnection.connectAsync();
			Uri confUri = intent.getData();

			final MsgConfJoinReq joinConfInvitation = new MsgConfJoinReq();
			// The full link travels as the conference URI, and accountId is filled with the
			// chosen account's acctId.
			joinConfInvitation.conferenceUri = confUri.toString();

			final ArrayList<Account> lyncAccountList = Account.listByType("lync");
			// With no Lync account, the user is sent to add one and this screen closes.
			if (lyncAccountList.size() == 0) {
				Intent accountIntent = new Intent(this, NewMicrosoftLyncActivity.class);
				startActivity(accountIntent);
				finish();
				MyApplication.showToast("Add a Lync Account to Join the Conference.", true, true);
			} else if (lyncAccountList.size() == 1) {
				joinConfInvitation.accountId = lyncAccountList.get(0).acctId;
				joinConference(joinConfInvitation);
			} else { // This isn't shown to user unless he has multiple Lync Accounts
				// Labels follow list order, so the dialog's index picks the matching account.
				StringBuffer[] accountNames = new StringBuffer[lyncAccountList.size()];
				for (int i = 0; i < lyncAccountList.size(); ++i)
					accountNames[i] = new StringBuffer(lyncAccountList.get(i).name);

				new AlertDialog.Builder(this).setTitle("Select Account to Join Conference").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(getApplicationContext(), ConversationListActivity.class));
						finish();
					}
				}).setItems(accountNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						joinConfInvitation.accountId = lyncAccountList.get(which).acctId;
						joinConference(joinConfInvitation);
					}
				}).show();
			}
		}
	}
}
