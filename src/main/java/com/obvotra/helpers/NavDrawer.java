/*
 * Configures the app's navigation drawer: it routes menu taps to activities, and it rebuilds the
 * header for a signed-in user. setupDrawerContent installs the item listener, replaces the header
 * and wires the footer to settings. selectDrawerItem maps each menu id to an activity launch and
 * then closes the drawer. Both look up the drawer by R.id.drawer_layout in the given activity, so
 * that layout must hold it.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.R;
import com.obvotra.account.AccountActivity;
import com.obvotra.account.LoginActivity;
import com.obvotra.account.RegisterActivity;
import com.obvotra.recenttasks.TasksActivity;
import com.obvotra.settings.AboutActivity;
import com.obvotra.settings.ContactUsActivity;
import com.obvotra.settings.SettingsCompatActivity;
import com.obvotra.settings.UserType;

public class NavDrawer {

    //Sets up menu item selection, header and footer of the nav drawer
    public void setupDrawerContent(NavigationView navigationView, final Activity activity, Boolean isLoggedInUser) {
        // Every menu tap is handled and reported as consumed by returning true.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem, activity);
                        return true;
                    }
                });

        LinearLayout dynamicheader = null;
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent, so it is attached only through addHeaderView below.
        dynamicheader = (LinearLayout) inflater.inflate(R.layout.nav_drawer_header, null);
        if (dynamicheader != null) {
            // The first existing header is always removed, so only a signed-in user ends up with a
            // header at all.
            navigationView.removeHeaderView(navigationView.getHeaderView(0));
            // Unboxes the Boolean flag; a signed-in user gets the role text, the stored email if
            // there is one, and a role icon.
            if (isLoggedInUser) {
                TextView tvUserType = (TextView) dynamicheader.findViewById(R.id.header_user_type);
                tvUserType.setText(UserType.getUserType(activity));
                TextView tvEmail = (TextView) dynamicheader.findViewById(R.id.header_email);
                String email = AccountHelpers.getEmail(activity);
                if (email != null)
                    tvEmail.setText(email);
                ImageView headerImage = (ImageView) dynamicheader.findViewById(R.id.iv_nav_drawer_header);

                // Role number "1" gets the school icon; "0" and any other value get the business
                // icon.
                switch (UserType.getUserTypeNumber(activity)) {
                    case "0":
                        headerImage.setImageResource(R.drawable.ic_business_white_48dp);
                        break;
                    case "1":
                        headerImage.setImageResource(R.drawable.ic_school_white_48dp);
                        break;
                    default:
                        headerImage.setImageResource(R.drawable.ic_business_white_48dp);
                        break;
                }

                // Tapping the header opens the account screen and closes the drawer.
                dynamicheader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, AccountActivity.class);
                        activity.startActivity(intent);

                        DrawerLayout mDrawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                        mDrawer.closeDrawers();
                    }
                });
                navigationView.addHeaderView(dynamicheader);
            }

            //Add listener to footer - open settings
            LinearLayout llFooter = (LinearLayout) navigationView.findViewById(R.id.nav_drawer_footer);
            // The footer is wired whether or not the user is signed in and opens settings.
            llFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SettingsCompatActivity.class);
                    activity.startActivity(intent);

                    DrawerLayout mDrawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                    mDrawer.closeDrawers();
                }
            });
        }
    }


    /**
     * Each known id starts its activity; unknown ids start nothing.
     */
    public void selectDrawerItem(MenuItem menuItem, Activity activity) {

        switch (menuItem.getItemId()) {

            // Opens the fixed web address in whichever app handles ACTION_VIEW.
            case R.id.nav_visit_our_site: {
                String url = "https://vendor.example/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                activity.startActivity(i);
                break;
            }

            case R.id.nav_recent_tasks: {
                Intent intent = new Intent(activity, TasksActivity.class);
                activity.startActivity(intent);
                break;
            }

            case R.id.nav_contact_us: {
                Intent intent = new Intent(activity, ContactUsActivity.class);
                activity.startActivity(intent);
                break;
            }


            case R.id.nav_about: {
                Intent intent = new Intent(activity, AboutActivity.class);
                activity.startActivity(intent);
                break;
            }

            case R.id.nav_sign_in: {
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                break;
            }

            case R.id.nav_sign_up: {
                Intent intent = new Intent(activity, RegisterActivity.class);
                activity.startActivity(intent);
                break;
            }

            case R.id.account: {
                Intent intent = new Intent(activity, AccountActivity.class);
                activity.startActivity(intent);
                break;
            }
            default:
                break;
        }

        // The drawer closes after every tap, including ids with no case.
        DrawerLayout mDrawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        mDrawer.closeDrawers();
    }
}
