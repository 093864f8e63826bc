/*
 * Shows the group list and opens a selected group's details. In the two-pane layout the details
 * are swapped into the detail container on this screen; otherwise GroupItemDetailActivity is
 * started. The layout follows MyApplication.isTwoPaneOn, while twoPane records what was actually
 * inflated. onStart restarts the activity when the two no longer agree.
 */
package com.brariro.intelliim.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

public class GroupItemListActivity extends FragmentActivity implements GroupItemListFragment.OnGroupSelectedListener, MenuItemProvider {
    /**
     * True only when the inflated layout has a detail_fragment view. GroupItemAdapter.onClick also
     * reads it to decide where Add Group opens the editor.
     */
    boolean twoPane;
    MenuItem optionsMenuItem;

    @Override
    public MenuItem getMenuItem() {
        return optionsMenuItem;
    }

    @Override
    public void onGroupSelected(long groupKey, String groupName, long acctKey, int hiddenFlag) {
        if (twoPane) {
            Bundle arguments = new Bundle();
            arguments.putLong("item_group_key", groupKey);
            GroupItemDetailFragment fragment = new GroupItemDetailFragment();
            fragment.setArguments(arguments);
            // replace, rather than add, drops the previous group's details, so only the selected
            // group is shown.
            this.getSupportFragmentManager().beginTransaction().replace(R.id.detail_fragment, fragment).commit();
        } else {
            Intent intent = new Intent(this, GroupItemDetailActivity.class);
            intent.putExtra("item_group_key", groupKey);
            this.startActivity(intent);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(MyApplication.isTwoPaneOn() ? R.layout.activity_groupitem_twopane : R.layout.activity_groupitem_list);
        this.setTitle("Groups");
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        // The mode is taken from the inflated views rather than the setting. Single-choice mode is
        // turned on so the selected row stays highlighted beside its details.
        if (this.findViewById(R.id.detail_fragment) != null) {
            this.twoPane = true;
            ((GroupItemListFragment) this.getSupportFragmentManager().findFragmentById(R.id.groupitem_list)).setActivateOnItemClick(true);
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.contact_details, menu);
        optionsMenuItem = menu.findItem(R.id.statusButton);
        AppForegroundReceiver.updateMenuIcon(optionsMenuItem);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
            case R.id.statusButton:
                this.startActivity(new Intent(this, AccountSettingsActivity.class));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    protected void onStart() {
        // Restart when the two-pane setting no longer matches the current layout
        if (this.twoPane != MyApplication.isTwoPaneOn()) {
            // Finishing first keeps the stale instance off the back stack; the new instance then
            // inflates the layout for the current setting.
            this.finish();
            this.startActivity(new Intent(this, GroupItemListActivity.class));
        }

        super.onStart();
    }
}
