/*
 * Feedback screen that hosts three fragments in one container, starting with the complaint
 * fragment. switchFragment hides the current fragment and either shows the target, if already
 * added, or adds it, so hidden fragments keep their state. The back key is first offered to
 * whichever of the history or detail fragments is visible. A version-check receiver built in
 * onCreate is registered in onResume and unregistered in onPause, keeping the pair balanced across
 * pauses.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.FeedbackComplaintFragment;
import com.calbelix.mobileiq.app.fragment.FeedbackDetailFragment;
import com.calbelix.mobileiq.app.fragment.FeedbackHistoryFragment;

public class FeedBackActivity extends BaseActivity {

    private FeedbackComplaintFragment homeFragment;
    private FeedbackHistoryFragment feedbackFragment;
    private FeedbackDetailFragment complaintFragment;
    private static String TAG = FeedBackActivity.class.getSimpleName();

    /**
     * Fills the inherited filter and receiver fields; it must run in onCreate, before the first
     * onResume registers them.
     */
    private void initReceiver() {

        versionCheckFilter = new IntentFilter();
        versionCheckFilter.addAction("MOBILE_IQ_CHECK_LAST_VERSION");
        versionCheckReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("MOBILE_IQ_CHECK_LAST_VERSION")) {
                    handleVersionCheckResult(intent, true, FeedBackActivity.class.getName());
                }
            }
        };
    }

    private void initFragments() {
        homeFragment = new FeedbackComplaintFragment();
        feedbackFragment = new FeedbackHistoryFragment();
        complaintFragment = new FeedbackDetailFragment();
        getFragmentManager().beginTransaction()
                .replace(AppResources.IdRes.content_view_container, homeFragment).commit();
    }

    /**
     * The from fragment is hidden, not removed, so going back to it can just show it again. Adding
     * is needed only the first time a target is shown.
     */
    public void switchFragment(Fragment from, Fragment to) {
        if (to.isAdded()) {
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .hide(from)
                    .show(to).commit();
        } else {
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .hide(from)
                    .add(AppResources.IdRes.content_view_container, to).commit();
        }
    }

    public Fragment getHomeFragment() {
        return homeFragment;
    }

    public Fragment getFeedbackFragment() {
        return feedbackFragment;
    }

    public Fragment getComplaintFragment() {
        return complaintFragment;
    }

    /**
     * History visible: its own back handling runs. Detail visible: it returns to the list.
     * Otherwise the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (feedbackFragment.isVisible()) {
            feedbackFragment.handleBack();
        } else if (complaintFragment.isVisible()) {
            complaintFragment.backToList();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.fragment_content_activity);
        // Registers in the application's activity list; onDestroy removes it so the list does not
        // keep a finished activity.
        MobileIQApplication.getInstance().activities.add(this);

        initReceiver();
        initFragments();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MobileIQApplication.getInstance().activities.remove(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(versionCheckReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(versionCheckReceiver, versionCheckFilter);
    }
}
