package com.brariro.intelliim.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.brariro.intelliim.android.contacts.ContactListAdapter;
import com.brariro.intelliim.android.contacts.ContactListFragment;
import com.brariro.intelliim.android.chatroom.ChatRoomListFragment;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.msgs.MsgInviteContactReq;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * An activity representing a list of chat-room conversations and contacts
 * in tabs. In single-pane mode, selecting a chat leads to a
 * {@link ChatScreenActivity}. In two-pane mode, the chat is shown in a
 * {@link ChatRoomFragment} next to the list.
 * <p/>
 * The chat lists are {@link ChatRoomListFragment}s and the contact lists are
 * {@link ContactListFragment}s.
 */
public class ConversationListActivity extends FragmentActivity implements
    ActionBar.TabListener, MenuItemProvider {

  private MenuItem statusMenuItem;
  /**
   * Whether or not the activity shows the two-pane layout with a detail
   * fragment.
   */
  public boolean twoPane = false;
  View detailView = null;
  SectionsPagerAdapter mSectionsPagerAdapter;
  ViewPager mViewPager;

  // contact list
  boolean isContactList = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Subclass check, not a flag. It picks the layout, the title, the up button and the whole tab
    // set, so ContactListActivity inherits all of this by being a subclass.
    isContactList = this instanceof ContactListActivity;

    // two pane layout only for the messages screen when enabled
    setContentView(isContactList || !MyApplication.isTwoPaneOn() ? R.layout.activity_chat_room
        : R.layout.activity_chat_room_two_pane);
    detailView = findViewById(R.id.detail_fragment);

    // Two-pane depends only on whether the inflated layout has a detail container. The contact
    // list always uses the single-pane layout, so twoPane is always false there.
    twoPane = detailView != null;
    // show the left/up button in the action bar
    if (isContactList) {
      // Only the contact list offers up navigation. The chat list is the top screen.
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // Two-pane uses the app name, because one screen shows both messages and contacts.
    setTitle(twoPane ? "Intelli IM" : isContactList ? "Contacts" : "Messages");

    final ActionBar actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    // Create the adapter that will return a fragment for each of the
    // sections of the activity.
    mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

    // Set up the ViewPager with the sections adapter.
    mViewPager = (ViewPager) findViewById(R.id.list_fragment);
    mViewPager.setAdapter(mSectionsPagerAdapter);
    // Keep the selected action bar tab in sync with the swiped page.
    mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        actionBar.setSelectedNavigationItem(position);
      }
    });

    // For each of the sections in the app, add a tab to the action bar.
    for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
      // Create a tab with text corresponding to the page title defined by
      // the adapter. Also specify this Activity object, which implements
      // the TabListener interface, as the callback (listener) for when
      // this tab is selected.
      actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i))
          .setTabListener(this));
    }
    // a room to open on resume, from a notification or a started chat
    if (savedInstanceState == null) {
      pendingChatRoomKey = getIntent().getLongExtra("arg_chat_room_key", 0);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Two-pane inflates its own menu with contact details and add participant hidden. Only a
    // ChatRoomFragment already in the detail container can show them again.
    if (twoPane) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.chat_room_two_pane, menu);
      contactDetailsItem = menu.findItem(R.id.contactDetails);
      addParticipantItem = menu.findItem(R.id.addParticipantButton);
      if (contactDetailsItem != null) {
        contactDetailsItem.setVisible(false);
      }
      if (addParticipantItem != null) {
        addParticipantItem.setVisible(false);
      }
      Fragment detailFrag = getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
      if (detailFrag != null && detailFrag instanceof ChatRoomFragment) {
        ((ChatRoomFragment) detailFrag).updateMenuIcons(contactDetailsItem, addParticipantItem);
      }
    } else if (isContactList) { // two pane off and in contact list layout
      getMenuInflater().inflate(R.menu.contact_list, menu);
    } else { // two pane off and in chat layout
      getMenuInflater().inflate(R.menu.chat_room, menu);
    }
    // set status icon
    statusMenuItem = menu.findItem(R.id.statusButton);
    // Refreshed each time the menu is created. getMenuItem() returns null until then.
    AppForegroundReceiver.updateMenuIcon(statusMenuItem);
    
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // true marks the item as handled. Unknown ids fall through to the superclass.
    boolean retValue = true;
    switch (item.getItemId()) {
    case R.id.chatButton:// chat List/Menu item
      showAccountPickerForChat();
      break;
    case R.id.contactsButton:// contact List/Menu item
      startActivity(new Intent(this, ContactListActivity.class));
      break;
    case R.id.addContactButton:// add contact menu item
      showAccountPickerForAddContact();
      break;
    case R.id.statusButton:// account status icon
      startActivity(new Intent(this, AccountSettingsActivity.class));
      break;
    case R.id.contactDetails:
      // contact details icon
      Fragment detailFrag = getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
      if (detailFrag != null && detailFrag instanceof ChatRoomFragment) {
        ((ChatRoomFragment) detailFrag).showContactDetails();
      }
      break;
    case R.id.groupsButton:// group menu item
      startActivity(new Intent(this, GroupItemListActivity.class));
      break;
    case R.id.addParticipantButton:// add participant in chat room
      Fragment frag = getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
      if (frag != null && frag instanceof ChatRoomFragment) {
        ((ChatRoomFragment) frag).addParticipants();
      }
      break;
    case android.R.id.home:
      NavUtils.navigateUpFromSameTask(this);
      break;
    default:
      retValue = super.onOptionsItemSelected(item);
    }
    return retValue;
  }
  
  private void showAddContactDialog(final Account account) {
    final EditText input = new EditText(ConversationListActivity.this);
    input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

    // show() ends the chain because the dialog's buttons can be fetched only after the dialog has
    // been shown.
    AlertDialog dialog = new AlertDialog.Builder(ConversationListActivity.this)
        .setTitle("Add/Invite Contact for " + account.name)
        .setMessage("Enter the email address")
        .setView(input)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            MsgInviteContactReq msg = new MsgInviteContactReq();
            msg.accountId = account.acctId;
            // Read at click time. OK is enabled only while the text matches the email pattern.
            msg.email = input.getText().toString();
            SocketConnection.sendWithId(account.acctId, msg);
            Toast.makeText(getApplicationContext(), "Add/Invite Contact request sent", Toast.LENGTH_SHORT).show();
          }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        }).show();
        
    // OK stays disabled until a valid email address is entered
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) { 
        // Re-checked on every edit. Empty text does not match, so OK is disabled whenever the
        // field is blank.
        boolean isEmailValid = Patterns.EMAIL_ADDRESS.matcher(s).matches();
        
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEmailValid); 
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    });
     
    input.requestFocus();
  }

  private void showAccountPickerForAddContact() {
    final ArrayList<Account> accounts = Account.listAccounts(true);
    // With no accounts only a toast is shown. With exactly one, the picker is skipped.
    if (accounts.size() == 0) {
      // User has no active account, show toast
      Toast.makeText(this, "No Active Accounts", Toast.LENGTH_SHORT).show();
    } else if (accounts.size() == 1) {
      // User has only one account defined, use that
      openAccountByProtocol(accounts.get(0));
    } else {
      // Let users choose which account to add contact to
      final StringBuffer[] items = new StringBuffer[accounts.size()];
      for (int i = 0; i < accounts.size(); ++i) {
        items[i] = new StringBuffer(accounts.get(i).name);
      }
      new AlertDialog.Builder(this)
      .setTitle("Select Account to Add/Invite Contact")
      .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Do nothing
          }
        })
      .setItems(items, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Account account = accounts.get(which);
          openAccountByProtocol(account);
        }
      }).show();
    }
  }
  
  /**
   * protocol must be non-null. "talk" asks for an email address, "ocs" and "lync" open directory
   * search, and any other value does nothing.
   */
  private void openAccountByProtocol(Account account) {
    if (account.acctType.equals("talk")) {
      showAddContactDialog(account);
    } else if (account.acctType.equals("ocs")) {
      startDirectorySearch(account);      
    } else if (account.acctType.equals("lync")) {
      startDirectorySearch(account);      
    }
  }

  private void startDirectorySearch(Account account) {
    Intent intent = new Intent(this, DirectorySearchActivity.class);
    // Both the account id and key are passed, under the "args_" extra keys.
    intent.putExtra("args_acctId", account.acctId);
    intent.putExtra("args_acctKey", account.acctKey);
    startActivity(intent);    
  }

  private void showAccountPickerForChat() {
    final ArrayList<Account> accounts = Account.listAccounts(true);
    if (accounts.size() == 0) {
      // User has no active account, show toast
      Toast.makeText(this, "No Active Accounts", Toast.LENGTH_SHORT).show();
    } else if (accounts.size() == 1) {
      // User has only one account defined, use that
      showContactPickerForChat(accounts.get(0));
    } else {
      // Let users choose which account to send the chat out
      final StringBuffer[] items = new StringBuffer[accounts.size()];
      // Labels share their index with accounts, so the picked index maps straight back to the
      // account.
      for (int i = 0; i < accounts.size(); ++i) {
        items[i] = new StringBuffer(accounts.get(i).name);
      }
      new AlertDialog.Builder(this).setTitle("Select Account to Start a Chat")
          .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Do nothing
            }
          }).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Account account = accounts.get(which);
              showContactPickerForChat(account);
            }
          }).show();
    }
  }

  private void showContactPickerForChat(final Account account) {
    // acctKey is concatenated straight into the SQL. contactKey is aliased as _id, the column name
    // Android cursor adapters use for row ids. Only rows with isBuddy set are listed, sorted by
    // name ignoring case.
    String sqlStatement = "select acctKey, statusOrder, name, contactKey _id, note, status, isFavorite, image, presenceTime"
        + " from Contact where acctKey="
        + account.acctKey
        + " and isBuddy != 0"
        + " order by name collate nocase";
    final Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sqlStatement, null);

    // An empty result closes the cursor at once. Otherwise the list below takes ownership of it.
    if (cursor.getCount() == 0) {
      cursor.close();
      MyApplication.showToast("There are no contacts to chat", false, false);
    } else {
      // the cursor lives as long as the list is attached
      ListView list = new ListView(ConversationListActivity.this) {
            @Override
            protected void onDetachedFromWindow() {
              // OK, Cancel and back all dismiss the dialog and detach the list, so each path ends
              // up closing the cursor here.
              cursor.close();
              super.onDetachedFromWindow();
            }
          };
      
      final ContactListAdapter adapter = new ContactListAdapter(this, cursor, "No Contacts");
      list.setAdapter(adapter);
      list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The checked state is kept by the adapter, not the ListView choice mode.
          // getCheckedIds() reads it when OK is pressed.
          boolean checked = adapter.toggleChecked(id);
          parent.setSelected(checked);
        }
      });
      new AlertDialog.Builder(this).setTitle("Select Contact(s) for Chat")
          .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Do nothing
            }
          })
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              HashSet<Long> checkedContacts = adapter.getCheckedIds();
              
              // Stays 0 when nothing was checked, and then no room is opened.
              long chatRoomKey = 0L;
              if ((checkedContacts != null) && (checkedContacts.size() == 1)) {
                // The set is known to hold exactly one id here, so a one-slot array is filled as
                // is.
                Long[] selectedContacts = checkedContacts.toArray(new Long[1]);
                long contactKey = selectedContacts[0];
                // One contact makes a single room and needs the id looked up through Contact. Two
                // or more pass the raw checked ids to createGroupRoom.
                chatRoomKey = ChatRooms.createRoom(account.acctKey, Contact.getContactId(contactKey), true);                    
              } else if ((checkedContacts != null) && (checkedContacts.size() > 1)) {
                chatRoomKey = ChatRooms.createGroupRoom(account.acctKey, checkedContacts, true);
              }
              
              // Only a positive key opens a room, so a zero or negative result from room creation
              // is ignored silently.
              if (chatRoomKey > 0) {
                // Two-pane shows the room beside the list. Single-pane starts ChatScreenActivity
                // with the key in the "chatRoomKey" extra.
                if (twoPane) {
                  Bundle arguments = new Bundle();
                  arguments.putLong("chatRoomKey", chatRoomKey);
                  ChatRoomFragment fragment = new ChatRoomFragment();
                  fragment.setArguments(arguments);
                  getSupportFragmentManager().beginTransaction().replace(R.id.detail_fragment, fragment).commit();
                } else {
                  Intent detailIntent = new Intent(getApplicationContext(), ChatScreenActivity.class);
                  detailIntent.putExtra("chatRoomKey", chatRoomKey);
                  startActivity(detailIntent);
                }
              }
            }
          }).setView(list)
          .show();
    }
  }

  long pendingChatRoomKey = 0;

  @Override
  protected void onResume() {
    super.onResume();
    // open the pending chat room
    if (pendingChatRoomKey != 0) {
      Bundle arguments = new Bundle();
      arguments.putLong("chatRoomKey", pendingChatRoomKey);
      // Cleared before the transaction so a later resume does not open the same room again. Zero
      // means nothing is pending.
      pendingChatRoomKey = 0l;
      if (twoPane) {
        ChatRoomFragment fragment = new ChatRoomFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.detail_fragment, fragment).commit();
      } else {
        startActivity(new Intent(this, ChatScreenActivity.class).putExtras(arguments));
      }
    }
  }

  @Override
  protected void onStart() {
    // Restart as the chat room screen if the two-pane setting no longer
    // matches the current layout.
    if (!isContactList && twoPane != MyApplication.isTwoPaneOn()) {
      // finish() does not end this method, so super.onStart() below still runs for the instance
      // being replaced.
      finish();
      Intent intent = new Intent(ConversationListActivity.this, ConversationListActivity.class);
      startActivity(intent);
    }
    super.onStart();
  }

  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    // When the given tab is selected, switch to the corresponding page in
    // the ViewPager.
    mViewPager.setCurrentItem(tab.getPosition());
  }

  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
  }

  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
  }

  /**
   * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of
   * the sections/tabs/pages.
   */
  public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    private Fragment createChatListFragment(int position) {
      Fragment fragment = new ChatRoomListFragment();
      Bundle args = new Bundle();
      args.putInt("args_section_number", position);
      fragment.setArguments(args);
      return fragment;
    }

    private Fragment createContactFragment(int position) {
      Fragment fragment = new ContactListFragment();
      Bundle args = new Bundle();
      args.putInt("args_section_number", position);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public Fragment getItem(int position) {
      // In the contact list every position maps straight to a contact section with the same
      // number.
      if (!twoPane && isContactList) {
        return createContactFragment(position);
      }
      // Positions 0 and 1 are chat lists. Higher positions are shifted down to contact section
      // numbers 0 to 2, so in two-pane position 3 becomes contact section 1.
      return position < 2 ? createChatListFragment(position) : createContactFragment(position - 2);
    }

    @Override
    public int getCount() {
      // Page counts are: two-pane 5 (2 chat lists plus 3 contact lists), contact list 3, chat list
      // 2. Tabs are built from this count in onCreate, so it must agree with the titles in getPageTitle().
      return twoPane ? 5 : isContactList ? 3 : 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      Locale l = Locale.getDefault();
      String retStr = null;
      switch (position) {
      case 0: // chat list
        // The same position gets a different title per mode: position 0 is "messages" in two-pane
        // but "all" otherwise, and position 2 is "contacts" in two-pane but "groups" in the
        // contact list.
        retStr = getString(twoPane ? R.string.title_messages : R.string.title_all).toUpperCase(l);
        break;
      case 1: // chat list
        retStr =
            getString(
                twoPane ? R.string.title_unread : isContactList ? R.string.title_favorites
                    : R.string.title_unread).toUpperCase(l);
        break;
      case 2: // contact list
        retStr =
            getString(twoPane ? R.string.title_contacts : R.string.title_groups).toUpperCase(l);
        break;
      case 3:// contact list
        retStr = getString(R.string.title_favorites).toUpperCase(l);
        break;
      case 4:// contact list
        retStr = getString(R.string.title_groups).toUpperCase(l);
        break;
      // Positions outside 0 to 4 get a null title.
      default:
        break;
      }
      return retStr;
    }
  }

  MenuItem contactDetailsItem = null;
  MenuItem addParticipantItem = null;

  @Override
  public MenuItem getMenuItem() {
    return statusMenuItem;
  }
}
