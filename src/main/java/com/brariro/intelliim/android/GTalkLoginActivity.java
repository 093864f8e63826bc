/*
 * Lets the user sign in with Google, requesting a server auth code, and registers the result as a
 * Talk account. onCreate launches the sign-in screen, and onActivityResult starts a background
 * task with the returned code. The task registers itself in pendingRequests, sends the code over
 * SocketConnection, and blocks until deliverResponse stores the server's reply in responses and
 * wakes it, or until 30 seconds pass. On the UI thread the reply either opens GTalkAccountActivity
 * for a new email or stores the token on an existing account. Every path ends by finishing the
 * activity, with a toast on failure.
 */
package com.brariro.intelliim.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.msgs.MsgGoogleOauth2Req;
import com.brariro.intelliim.msgs.MsgGoogleOauth2Resp;
import com.brariro.intelliim.serial.ServerMessageHandler;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.concurrent.ConcurrentHashMap;

public class GTalkLoginActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Waiting tasks, keyed by the auth code each one sent. Each task removes its entry when it
     * wakes.
     */
    private static ConcurrentHashMap<String, AsyncTask<String, Void, MsgGoogleOauth2Resp>> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Holds replies between deliverResponse and the task that wakes to collect them, keyed by auth
     * code. The task removes its own entry.
     */
    private static ConcurrentHashMap<String, MsgGoogleOauth2Resp> responses = new ConcurrentHashMap<>();

    /**
     * Called with a server reply. The reply is matched to its waiting task by its authCode
     * field, which must equal the auth code that task registered. A reply with no waiting task is
     * dropped.
     */
    public static void deliverResponse(MsgGoogleOauth2Resp resp) {
        AsyncTask<String, Void, MsgGoogleOauth2Resp> task;
        // A reply whose code is not registered finds no task here and is neither stored nor
        // signalled.
        task = GTalkLoginActivity.pendingRequests.get(resp.authCode);
        if (task != null) {
            // The reply is stored before notify, so the woken task finds it when it reads
            // responses.
            GTalkLoginActivity.responses.put(resp.authCode, resp);
            // notify needs the task's monitor. The task holds that monitor from before it sends
            // until wait releases it, so a very fast reply blocks here rather than notifying too
            // early.
            synchronized (task) {
                task.notify();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in onCreate.
        if (requestCode == 1) {
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (!signInResult.isSuccess()) {
                this.onConnectionFailed(null);
            } else {
                GoogleSignInAccount account = signInResult.getSignInAccount();
                // A missing account or a missing server auth code is treated as a failed sign-in.
                if (account != null && account.getServerAuthCode() != null) {
                    (new AsyncTask() {
                        // Sends the auth code to the server and waits up to 30 seconds for its answer
                        protected MsgGoogleOauth2Resp fetchResponse(String... params) {
                            // Registering before sending lets deliverResponse find this task even
                            // if the reply comes back immediately.
                            pendingRequests.put(params[0], this);
                            synchronized (this) {
                                SocketConnection.send(new MsgGoogleOauth2Req(params[0], params[1]));
                                try {
                                    // wait releases the monitor and returns on notify, after 30000
                                    // ms, or on interruption, which is ignored. In each case
                                    // control falls through to collect whatever reply is present.
                                    this.wait(30000L);
                                } catch (InterruptedException e) {
                                }
                            }
                            // The task is unregistered first so later replies are dropped.
                            // responses.remove returns null when no reply came, and handleResponse
                            // treats that as failure.
                            pendingRequests.remove(params[0]);
                            return responses.remove(params[0]);
                        }

                        protected void handleResponse(MsgGoogleOauth2Resp resp) {
                            if (resp != null && resp.idToken != null && resp.email != null)
                            {
                                // An existing Talk account with this email is updated; otherwise
                                // the setup screen is opened.
                                Account acct = Account.findByTypeAndUser("talk", resp.email);
                                if (acct == null) {
                                    Intent intent = new Intent(getApplicationContext(), GTalkAccountActivity.class);
                                    int atIndex = resp.email.indexOf('@');
                                    intent.putExtra("arg_name", "Talk - " + (atIndex > 0 ? resp.email.substring(0, atIndex) : resp.email));
                                    intent.putExtra("arg_email", resp.email);
                                    intent.putExtra("arg_token", resp.idToken);
                                    startActivity(intent);
                                } else {
                                    // For a known account, the returned token replaces the stored
                                    // password and is pushed to the server, and no setup screen
                                    // opens.
                                    acct.setPassword(resp.idToken);
                                    ServerMessageHandler.pushUpdateAccount(acct);
                                }

                            } else {
                                MyApplication.showToast("Google Talk add failed", true, true);
                            }

                            GTalkLoginActivity.this.finish();
                        }

                        @Override
                        protected Object doInBackground(Object[] params) {
                            // The task is a raw AsyncTask, so params arrives typed as Object[].
                            // execute was given a String[], so the cast holds: params[0] is the
                            // auth code and params[1] is the server client id.
                            return this.fetchResponse((String[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            // Runs on the UI thread, so handleResponse may start activities and
                            // finish this one.
                            this.handleResponse((MsgGoogleOauth2Resp) result);
                        }
                    }).execute(new String[]{account.getServerAuthCode(), "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"});
                } else {
                    this.onConnectionFailed(null);
                }
            }
        }

    }

    /**
     * Reached from the Google API client on a connection failure and from onActivityResult with
     * null; the argument is not read.
     */
    public void onConnectionFailed(ConnectionResult result) {
        MyApplication.showToast("Google Talk add failed", true, true);
        this.finish();
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_google_login);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle("Google Authentication");
        // Asks for the Talk and email scopes plus a server auth code for the client id. The true
        // flag forces a code that can be exchanged for a refresh token.
        GoogleSignInOptions signInOptions = (new GoogleSignInOptions.Builder()).requestScopes(new Scope("https://www.googleapis.com/auth/googletalk"), new Scope("https://www.googleapis.com/auth/userinfo.email")).requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true).build();
        // enableAutoManage ties the client to this activity's lifecycle and routes connection
        // failures to this activity's onConnectionFailed.
        GoogleApiClient apiClient = (new GoogleApiClient.Builder(this)).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions).build();
        this.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), 1);
    }
}
