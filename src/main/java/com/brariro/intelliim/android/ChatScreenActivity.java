/*
 * Hosts a ChatRoomFragment in the content view and routes the action bar to it. onCreate adds the
 * fragment with the room key from the intent, 0 when absent, only on a fresh start.
 * onCreateOptionsMenu hides the contact-details and add-participant items and lets the fragment
 * show them once it knows its room; taps on those items go to the fragment found by container id.
 * The status item is kept for MenuItemProvider callers and its icon is set by
 * AppForegroundReceiver.
 */
package com.brariro.intelliim.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Single-pane host for ChatRoomFragment. The room comes in the "chatRoomKey" extra.
 */
public class ChatScreenActivity extends FragmentActivity implements MenuItemProvider {
    /**
     * Null until the options menu is first created.
     */
    MenuItem statusMenuItem;
    MenuItem contactDetailsItem;
    MenuItem addParticipantItem;

    @Override
    public MenuItem getMenuItem() {
        return statusMenuItem;
    }

    /**
     * Returns whatever fragment sits in android.R.id.content, added by onCreate or restored; null
     * until the add transaction has run.
     */
    private ChatRoomFragment getChatRoomFragment() {
        return (ChatRoomFragment) this.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        // A restored fragment is kept; adding another would show the room twice.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putLong("chatRoomKey", this.getIntent().getLongExtra("chatRoomKey", 0L));
            ChatRoomFragment fragment = new ChatRoomFragment();
            fragment.setArguments(arguments);
            this.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.chat_screen, menu);
        contactDetailsItem = menu.findItem(R.id.contactDetails);
        addParticipantItem = menu.findItem(R.id.addParticipantButton);
        contactDetailsItem.setVisible(false);
        addParticipantItem.setVisible(false);
        // The fragment knows its room only after its onActivityCreated.
        ChatRoomFragment fragment = getChatRoomFragment();
        if (fragment != null && fragment.roomId != null) {
            fragment.updateMenuIcons(contactDetailsItem, addParticipantItem);
        }
        statusMenuItem = menu.findItem(R.id.statusButton);
        AppForegroundReceiver.updateMenuIcon(statusMenuItem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        ChatRoomFragment fragment = getChatRoomFragment();
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.contactDetails:
                // With no fragment the tap is ignored but still reported as handled.
                if (fragment != null) {
                    fragment.showContactDetails();
                }
                break;
            case R.id.addParticipantButton:
                if (fragment != null) {
                    fragment.addParticipants();
                }
                break;
            // The status item opens account settings rather than changing the status on this
            // screen.
            case R.id.statusButton:
                this.startActivity(new Intent(this, AccountSettingsActivity.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
