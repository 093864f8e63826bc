// Part of the stand-in for Google Play services' sign-in: not the real library. This activity plays the account
// picker: it lists the device's Google accounts (AccountManager type "com.google") and returns the one tapped.
// With no such account it returns at once without one, which reads as an unsuccessful sign-in.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.security.SecureRandom;

public class AccountPickerActivity extends Activity {
    static final String EXTRA_REQUEST_SERVER_AUTH_CODE = "standin.signin.requestServerAuthCode";
    static final String EXTRA_EMAIL = "standin.signin.email";
    static final String EXTRA_SERVER_AUTH_CODE = "standin.signin.serverAuthCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setTitle("Choose an account");
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++)
            names[i] = accounts[i].name;
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(accounts[position]);
            }
        });
        setContentView(list);
    }

    private void pick(Account account) {
        String email = account.name;
        Intent data = new Intent();
        data.putExtra(EXTRA_EMAIL, email);
        if (getIntent().getBooleanExtra(EXTRA_REQUEST_SERVER_AUTH_CODE, false)) {
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            StringBuilder code = new StringBuilder("authcode:").append(email).append(':');
            for (byte b : nonce)
                code.append(String.format("%02x", b));
            data.putExtra(EXTRA_SERVER_AUTH_CODE, code.toString());
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
