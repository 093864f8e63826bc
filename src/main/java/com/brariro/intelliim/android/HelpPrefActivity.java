/*
 * Shows the Help/Support screen as a PreferenceFragment built from R.xml.pref_information. The
 * fragment sets the app version in the "app_info" summary. It makes "contact_us" and
 * "tell_a_friend" open a send chooser, one addressed to support and one with a prepared
 * invitation. If starting the chooser throws ActivityNotFoundException, a toast is shown instead.
 */
package com.brariro.intelliim.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class HelpPrefActivity extends PreferenceActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.preferences_blank);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle("Help/Support");
        // replace swaps in a fresh fragment on every creation, so a recreated activity does not
        // end up with two copies in the content view.
        this.getFragmentManager().beginTransaction().replace(android.R.id.content, new HelpPrefActivity.HelpFragment()).commit();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar gets a menu with no items.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public static class HelpFragment extends PreferenceFragment {
        /**
         * A public no-argument constructor lets the framework recreate the fragment after
         * configuration changes.
         */
        public HelpFragment() {
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.pref_information);
            Preference appInfo = this.findPreference("app_info");
            // Each preference is looked up by key and skipped if the XML does not define it.
            if (appInfo != null) {
                appInfo.setSummary("Version: " + MyApplication.getAppVersion());
            }

            Preference contactUs = this.findPreference("contact_us");
            if (contactUs != null) {
                contactUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("plain/rfc822");
                        // The recipient list is an array, as the EXTRA_EMAIL extra expects.
                        intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});

                        try {
                            HelpPrefActivity.HelpFragment.this.startActivity(Intent.createChooser(intent, "Send mail..."));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(HelpPrefActivity.HelpFragment.this.getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }

                        // Returning true marks the click as handled, so no default preference
                        // action follows.
                        return true;
                    }
                });
            }

            Preference tellAFriend = this.findPreference("tell_a_friend");
            if (tellAFriend != null) {
                tellAFriend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("plain/rfc822");
                        intent.putExtra("android.intent.extra.SUBJECT", "Link to Intelli IM App for Google Talk and Microsoft Communicator!");
                        // Paragraphs are separated by the platform line separator taken from
                        // system properties.
                        intent.putExtra("android.intent.extra.TEXT", "Hi," + System.getProperty("line.separator") + System.getProperty("line.separator") + "Here is the link to Intelli IM:" + System.getProperty("line.separator") + "http://play.google.com/store/apps/details?id=YOUR_APP_ID" + System.getProperty("line.separator") + System.getProperty("line.separator") + "Intelli IM is a mobile application for the users of Google Talk and Microcosft Office Communicator 2007.  It makes your communication and collaboration more intelligent by using key features like: Push Notification, Always ON, Smart Alerts, Group Messaging and more.." + System.getProperty("line.separator") + System.getProperty("line.separator") + "It\'s a free app.  Give it a try.  I like it :)");

                        try {
                            HelpPrefActivity.HelpFragment.this.startActivity(Intent.createChooser(intent, "Send mail..."));
                        } catch (ActivityNotFoundException e) {
                            // Shown instead of failing when starting the chooser throws
                            // ActivityNotFoundException.
                            Toast.makeText(HelpPrefActivity.HelpFragment.this.getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                });
            }

        }
    }
}
