/*
 * Stand-in for the SherlockActionBarDrawerToggle compat class (not its author's code): support-v4's
 * ActionBarDrawerToggle, taking ActionBarSherlock menu items; the home item opens or closes the
 * drawer.
 */
package com.sherlock.navigationdrawer.compat;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.actionbarsherlock.view.MenuItem;

public class SherlockActionBarDrawerToggle extends ActionBarDrawerToggle {
    private final DrawerLayout drawerLayout;

    public SherlockActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.drawerLayout = drawerLayout;
    }

    /**
     * Toggles even while the drawer indicator is disabled, unlike support-v4's
     * ActionBarDrawerToggle, which then leaves the drawer alone and returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
        return true;
    }
}
