/*
 * Hosts three action-bar tabs (program info, calendar and tracker), each driven by a TabListener
 * that calls checkIfUserIsTracked before showing its fragment. For the calendar and tracker tabs,
 * a user with no saved credentials and no user id gets a search or untracked screen instead. A
 * user without a passcode is sent to the Passcode activity, whose OK result reselects the current
 * tab. The last non-first tab position is kept in the application object and restored on create,
 * while onResume sends unsubscribed users back to tab 0 unless Settings has just returned OK. The
 * activity also offers calendar provider lookups and hands Back on the first tab to the page's
 * script.
 */
package com.welretec.shirecares;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.welretec.shirecares.calendar.SimpleCalendarViewActivity;
import com.welretec.shirecares.type.User;

public class TabHome extends AppCompatActivity {

    private String TRACKER_TAB_TAG = "Tracker";
    private String CALENDAR_TAB_TAG = "Calendar";
    private String PROGRAM_INFO_TAB_TAG = "ProgramInfo";
    private String SEARCH_TRACKER_TAG = "SearchTracker";
    /**
     * Request code for Settings; an OK result with it selects the tracker tab (index 2) in
     * onActivityResult.
     */
    private static int USER_UNTRACKED_RESULT = 231;
    /** Set when Settings returned OK, so that the resume after it keeps the tracker tab. */
    private boolean trackerChosenInSettings = false;

    private ShireCaresApp appContext;

    /**
     * Shared singleton whose saved credentials and user id decide whether the calendar and tracker
     * tabs are gated.
     */
    private final UserManager uCred = UserManager.getInstance();

    /**
     * Switches the tab's fragment depending on whether the user is tracked
     */
    public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
        /**
         * Fragment currently shown for this tab; its class can differ from mClass when the
         * untracked path has put a search or untracked screen here.
         */
        private Fragment mFragment;
        private final TabHome mActivity;
        private final String mTag;
        private final Class<T> mClass;
        /**
         * Whether mFragment sits in the content container; it chooses add versus replace and is
         * cleared when the tab is unselected.
         */
        private boolean fragmentAdded = false;

        /**
         * Constructor used each time a new tab is created.
         *
         * @param activity
         *            The host Activity, used to instantiate the fragment
         * @param tag
         *            The identifier tag for the fragment
         * @param cls
         *            The fragment's Class, used to instantiate the fragment
         */
        public TabListener(TabHome activity, String tag, Class<T> cls) {
            mActivity = activity;
            mTag = tag;
            mClass = cls;
        }

        /* The following are each of the ActionBar.TabListener callbacks */

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Status is rechecked on every selection, so a user who signs in later gets the real
            // fragment the next time the tab is chosen.
            UserStatus selectionResult = mActivity.checkIfUserIsTracked(mTag);
            if (selectionResult == UserStatus.UNTRACKED) {
                // The tracker tab shows the search screen and the calendar tab shows the untracked
                // screen; program info never gets here, because checkIfUserIsTracked returns
                // TRACKED for its tag.
                if (mTag.equals(mActivity.TRACKER_TAB_TAG)) {
                    mFragment = Fragment.instantiate(mActivity, TrackerSearch.class.getName());
                } else {
                    mFragment = Fragment.instantiate(mActivity, UserUntrackedActivity.class.getName());
                }

                if (!fragmentAdded) {
                    ft.add(android.R.id.content, mFragment, mActivity.SEARCH_TRACKER_TAG);
                    fragmentAdded = true;
                } else {
                    ft.replace(android.R.id.content, mFragment, mActivity.TRACKER_TAB_TAG);
                }
            } else if (selectionResult == UserStatus.PASSCODE) {
                // Nothing is added for this tab; an OK result from the passcode activity reselects
                // the current index so that this check runs again.
                mActivity.openPasscode();
                return;
            } else {
                // Check if the fragment is already initialized
                if (mFragment == null || !mFragment.getClass().getName().equals(mClass.getName())) {
                    mFragment = Fragment.instantiate(mActivity, mClass.getName());
                    if (fragmentAdded) {
                        ft.replace(android.R.id.content, mFragment, mTag);
                    }
                }
                if (!fragmentAdded) {
                    // If it's not yet added to the view hierarchy, add it.
                    ft.add(android.R.id.content, mFragment, mTag);
                    fragmentAdded = true;
                }
            }
            // Position 0 is never stored, so after selecting tabs 2 and then 0 the stored value
            // stays 2, and onCreate restores the tracker tab.
            if (tab.getPosition() != 0) {
                mActivity.appContext.setPreviousTab(tab.getPosition());
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Remove the fragment of the unselected tab
            if (mFragment != null) {
                // The fragment is removed rather than detached, so the next selection adds this
                // same instance again, or a new one if its class no longer matches.
                ft.remove(mFragment);
                this.fragmentAdded = false;
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Reselecting while untracked leaves the search or untracked screen as it is.
            UserStatus selectionResult = mActivity.checkIfUserIsTracked(mTag);
            if (selectionResult == UserStatus.UNTRACKED) {
                return;
            } else if (selectionResult == UserStatus.PASSCODE) {
                mActivity.openPasscode();
                return;
            } else if (mFragment == null || !mFragment.getClass().getName().equals(mClass.getName())) {
                mFragment = Fragment.instantiate(mActivity, mClass.getName());
            }
            // Unlike onTabSelected, a fragment that is already added goes through replace here
            // even when it is unchanged.
            if (!fragmentAdded) {
                ft.add(android.R.id.content, mFragment, mTag);
                fragmentAdded = true;
            } else {
                ft.replace(android.R.id.content, mFragment, mTag);
            }
            if (tab.getPosition() != 0) {
                mActivity.appContext.setPreviousTab(tab.getPosition());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object holds the previous tab, the user details and the back-pressed
        // flag that other screens share.
        appContext = (ShireCaresApp) this.getApplicationContext();
        setTheme(R.style.Theme_AppCompat_Light);

        final ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable (this.getResources().getColor(R.color.grey)));

        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(false);
        bar.setIcon(R.drawable.action_bar_icon);

        // Add the "Program info", "Calendar" and "Tracker" tabs.
        bar.addTab(bar.newTab().setText(R.string.pi_tab_title)
                .setTag(PROGRAM_INFO_TAB_TAG)
                .setTabListener(new TabListener<ProgramInfo>(this,
                        PROGRAM_INFO_TAB_TAG, ProgramInfo.class)));
        bar.addTab(bar.newTab().setText(R.string.calendar_tab_title)
                .setTag(CALENDAR_TAB_TAG)
                .setTabListener(new TabListener<SimpleCalendarViewActivity>(this,
                        CALENDAR_TAB_TAG, SimpleCalendarViewActivity.class)));
        bar.addTab(bar.newTab().setText(R.string.tracker_tab_title)
                .setTag(TRACKER_TAB_TAG)
                .setTabListener(new TabListener<CaseStatusActivity>(this,
                        TRACKER_TAB_TAG, CaseStatusActivity.class)));

        // The first added tab is already selected, so this moves from program info to the stored
        // tab and runs that tab's listener, including the tracked check.
        bar.setSelectedNavigationItem(appContext.getPreviousTab());

    }

    @Override
    protected void onResume() {
        // Clears the back-pressed flag that screens such as TermsAndConditions set in their
        // onPause.
        appContext.setBackPressed(false);
        appContext.resetRestoreFeilds();
        User userDetail = appContext.getuserDetails();
        // With no user details the subscription check is skipped. Unsubscribed users are sent back
        // to program info on every resume but the one after Settings chose the tracker.
        if (userDetail != null) {
            if(!userDetail.isSubscribed() && !trackerChosenInSettings){
                getSupportActionBar().setSelectedNavigationItem(0);
            }
        }
        // Cleared after one resume, so the exception covers only the resume that follows the
        // Settings result.
        trackerChosenInSettings = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        appContext.setBackPressed(false);
        super.onPause();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.contactus) {
            Intent contact_us = new Intent(this, ContactUsActivity.class);
            startActivity(contact_us);
        } else if (item.getItemId() == R.id.info) {
            Intent info = new Intent(this, TermsAndConditions.class);
            info.putExtra("TITLE", "Terms & Conditions");
            startActivity(info);
        } else if (item.getItemId() == R.id.faq) {
            Intent info = new Intent(this, Faq.class);
            startActivity(info);
        } else if (item.getItemId() == R.id.settings) {
            Intent info = new Intent(this, Settings.class);
            // The result arrives in onActivityResult under USER_UNTRACKED_RESULT.
            startActivityForResult(info, USER_UNTRACKED_RESULT);
        }
        // Returns true for every item, including ones not matched above.
        return true;
    }


    @Override
    public void onBackPressed() {
        // On the program info tab, Back is handed to the page's messageToJavascript with a
        // BACK_PRESSED message instead of closing the activity; with no webview found, the default
        // Back runs.
        if(getSupportActionBar().getSelectedNavigationIndex() == 0){
            FragmentManager fragMgr = getSupportFragmentManager();
            Fragment fragment = fragMgr.findFragmentByTag(PROGRAM_INFO_TAB_TAG);
            WebView browser = (WebView) fragment.getActivity().findViewById(R.id.webview);
            if (browser != null) {
                String jsonStrIN = "{\"BACK_PRESSED\": \"YES\"}";

                Log.d("JS_DATA","ToJsData:" + jsonStrIN);
                browser.loadUrl("javascript:messageToJavascript(" + jsonStrIN + ");");
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keep the device in portrait mode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    public void showCalendar(){
        // Index 1 matches the calendar tab's position in the order of onCreate.
        getSupportActionBar().setSelectedNavigationItem(1);
    }

    public void showProgramInfo(){
        getSupportActionBar().setSelectedNavigationItem(0);
    }

    public void showTracker(){
        getSupportActionBar().setSelectedNavigationItem(2);
    }

    public void openPasscode(){
        Intent intent = new Intent(this, Passcode.class);
        intent.putExtra("passcode_state", Constants.GET_PASSCODE);
        // Request code 2 is matched in onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // Setting the already selected index reselects that tab, so onTabReselected runs
                // again and now finds a passcode.
                getSupportActionBar().setSelectedNavigationItem(getSupportActionBar().getSelectedNavigationIndex());
            }
        } else if (requestCode == USER_UNTRACKED_RESULT) {
            if (resultCode == RESULT_OK) {
                getSupportActionBar().setSelectedNavigationItem(2);
                // onActivityResult runs before the following onResume, so this flag stops onResume
                // from forcing an unsubscribed user back to tab 0.
                trackerChosenInSettings = true;
            }
        }
    }

    /**
     * Only the calendar and tracker tags are gated. UNTRACKED needs both no saved credentials and
     * a null or empty user id; otherwise a null passcode on the stored user details gives
     * PASSCODE.
     */
    private UserStatus checkIfUserIsTracked(String tabName) {
        if (tabName.equals(CALENDAR_TAB_TAG) || tabName.equals(TRACKER_TAB_TAG)) {
            if(!uCred.isCredentialSaved(this) && (uCred.getUserId(this) == null ||  uCred.getUserId(this).length() <= 0)) {
                return UserStatus.UNTRACKED;
            } else {
                if(appContext.getuserDetails().getPasscode() == null){
                    return UserStatus.PASSCODE;
                } else {
                    return UserStatus.TRACKED;
                }
            }
        }
        return UserStatus.TRACKED;
    }

    public boolean isCalendarAccessGranted() {
        return uCred.isCalAccessGranted(this);
    }

    /**
     * Tries the older calendar provider authority first, then the newer one, and returns the base
     * URI (with trailing slash) for whichever query yields a cursor, or null if neither does; an
     * exception counts as no cursor.
     */
    public String getCalendarUriBase() {
        Uri calendars = Uri.parse("content://calendar/calendars");
        String calendarUri = null;
        Cursor managedCursor = null;
        try {
            managedCursor = managedQuery(calendars, null, null, null, null);
        } catch (Exception e) {
        }
        if (managedCursor != null) {
            calendarUri = "content://calendar/";
        } else {
            calendars = Uri.parse("content://com.android.calendar/calendars");
            try {
                managedCursor = managedQuery(calendars, null, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (managedCursor != null) {
                calendarUri = "content://com.android.calendar/";
            }
        }

        return calendarUri;
    }

    /**
     * Walks the calendar rows and stops at the first where column 1 equals column 2, returning
     * that row's id; with no match it returns the last row's id, and with no rows null. On API 14
     * and above the id becomes combined, e.g. id 3, account name acct and type local give
     * "3-acct-local".
     */
    public String getDefaultCalendar() {
        String projection[] = null;
        String calId = null;
        float versionNumber = Build.VERSION.SDK_INT;
        // The base URI is stored on the application object as well as used for the query below.
        appContext.calendarBaseUri = getCalendarUriBase();
        if (versionNumber >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            projection = new String[] { "_id",
                    "name",
                    "ownerAccount",
                    "account_name",
                    "account_type"};
        else
            projection = new String[] { "_id",
                    "displayName", "ownerAccount" };

        Cursor calendarCursor = managedQuery(Uri.parse(appContext.calendarBaseUri
                        + "calendars"), projection,
                null, null, null);
        if (calendarCursor != null && calendarCursor.moveToFirst()) {
            do {
                calId = calendarCursor.getString(calendarCursor
                        .getColumnIndex("_id"));
                // Columns are read by position, following the projection order chosen above.
                String distplayName = calendarCursor.getString(1);
                String accountName = calendarCursor.getString(2);
                if (versionNumber >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    String accountType = calendarCursor.getString(4);
                    String accountNamebyType = calendarCursor
                            .getString(3);

                    String combinedAccountName = calId;
                    combinedAccountName += "-" + accountNamebyType;
                    combinedAccountName += "-" + accountType;

                    calId = combinedAccountName;

                }
                if (distplayName != null && accountName != null
                        && distplayName.equals(accountName))
                    break;
            } while (calendarCursor.moveToNext());
        } else {
            calId = null;
        }
        return calId;
    }

    public void switchToPreviousTab(){
        // Always selects the first tab, program info, whatever tab was stored before.
        getSupportActionBar().getTabAt(0).select();
    }

}
