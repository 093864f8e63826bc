/*
 * Lets an activity hand over the menu item whose icon AppForegroundReceiver sets to show
 * connection state.
 */
package com.brariro.intelliim.android;

import android.view.MenuItem;

public interface MenuItemProvider {
    public MenuItem getMenuItem();
}
