package com.brariro.intelliim.android;

/**
 * The contacts screen. ConversationListActivity tests for this class to pick the single-pane
 * layout, the contact tabs, the menu and the up button.
 */
public class ContactListActivity extends ConversationListActivity {
}
