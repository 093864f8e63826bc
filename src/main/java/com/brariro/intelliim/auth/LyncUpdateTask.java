/*
 * Refreshes an account's sign-in data on a single background thread. submit queues one task per
 * account on a one-thread pool, so tasks run one at a time in submission order. run first tries an
 * NTLM login, then a SAML token request, through WsTrustLogin. Only if neither returns 200 does it
 * send the password and type data to the server: over the socket when it is active, otherwise by
 * an HTTPS POST to /account/updateLyncData.
 */
package com.brariro.intelliim.auth;

import com.brariro.intelliim.android.MyApplication;
import com.brariro.intelliim.android.ServerConfig;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.msgs.MsgLyncData;
import com.brariro.intelliim.serial.SocketConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LyncUpdateTask implements Runnable {
	/**
	 * Shared by every submitted task; with one thread, two updates never overlap, even for
	 * different accounts.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1);
	private Account account;
	
	private LyncUpdateTask(Account account) {
		this.account = account;
	}
	
	public static String getDomain(String upn) {
		int i = upn.indexOf('@');
		return (i < 0 || i + 1 == upn.length()) ? "" : upn.substring(i + 1);
	}
	
	public static void submit(Account account) {
		executor.execute(new LyncUpdateTask(account));
	}

	@Override
	public void run() {
		// Without a password nothing is attempted; the error goes back through the account.
		if (account.getPassword() == null) {
			account.reportError("Please enter your Password in Account Settings.");
		}
		else {
			LoginCredential c = new LoginCredential(account.typeData);
			if (account.certProvSvcWebTkt != null && account.webTktSvcWin != null) {
				int status = WsTrustLogin.loginNtlm(account, c.user, c.domain);
				// A 200 finishes at once. A -200 with a non-null user gets one more attempt with
				// null user and domain, and finishes only if that returns 200. Anything else falls
				// through to the SAML attempt.
				if (status == 200 || (status == -200 && c.user != null)) {
					if (status == 200 || WsTrustLogin.loginNtlm(account, null, null) == 200)
						return;
				}
			}
			if (account.certProvSvcWebTkt != null && account.webTktSvcFed != null
					&& account.getPassword() != null) {
				int status = WsTrustLogin.requestSamlToken(account);
				if (status == 200)
					return;
			}

			// Reached only when neither login path returned 200; the data is handed to the server
			// instead.
			if (SocketConnection.isActive()) {
				MsgLyncData msg = new MsgLyncData();
				msg.accountId = account.acctId;
				msg.acctKey = Long.toString(account.acctKey);
				msg.userid = account.userid;
				msg.typeData = account.typeData;
				msg.password = account.getPassword();
				msg.deviceUuid = account.deviceUuid;
				SocketConnection.send(msg);
			}
			else if (account.acctId > 0 && account.cookie != null) {
				// The POST runs only for an account with a positive id and a cookie. Every
				// exception is swallowed, so a failed upload leaves no trace.
				try {
					JSONObject json = new JSONObject();
					json.put("acctId", account.acctId);
					json.put("deviceUuid", MyApplication.getDeviceUuid());
					json.put("deviceCookie", account.cookie);
					json.put("typeData", account.typeData);
					json.put("data", account.getPassword());
					json.put("ntlmDeviceUuid", account.deviceUuid);
					byte[] content = json.toString().getBytes("UTF-8");
					URL url = new URL("https://" + ServerConfig.getServerHost(MyApplication.getAppContext()) + ":"
							+ ServerConfig.getServerPort(MyApplication.getAppContext()) + "/account/updateLyncData");
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setFixedLengthStreamingMode(content.length);
					connection.getOutputStream().write(content);
					connection.connect();
					// Reading the response code makes the request complete; the value itself is
					// not checked.
					connection.getResponseCode();
				}
				catch (Exception e) {}
			}
		}
	}
}
