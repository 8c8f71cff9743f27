/*
 * Hosts a diagnosis test fragment and a diagnosis result fragment in one container, showing one
 * and hiding the other. setupFragments reuses the fragments that the FragmentManager restored
 * under the tags diagnosis and result, or else adds new ones with the test fragment shown.
 * switchFragment and the getters let the fragments swap themselves. Back presses go to whichever
 * fragment is visible, and a receiver for the version-check action stays registered from onCreate
 * to onDestroy.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.DiagnosisResultFragment;
import com.calbelix.mobileiq.app.fragment.DiagnosisTestFragment;

public class WifiDiagnosisActivity extends BaseActivity {
    private static final String LOG_TAG = "WifiDiagnosisActivity";
    private DiagnosisTestFragment diagnosisFragment;
    private DiagnosisResultFragment resultFragment;

    private BroadcastReceiver versionReceiver;
    private IntentFilter intentFilter;
    
    /**
     * The receiver checks the action again and passes the Intent to handleVersionCheckResult with
     * this class name. It is registered in onCreate and unregistered in onDestroy, and
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private void registerVersionReceiver(){
        intentFilter = new IntentFilter();
        intentFilter.addAction("MOBILE_IQ_CHECK_LAST_VERSION");
        versionReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("MOBILE_IQ_CHECK_LAST_VERSION")){
                    handleVersionCheckResult(intent, true, WifiDiagnosisActivity.class.getName());
                }
            }
        };
        registerReceiver(versionReceiver, intentFilter);
    }
    
    private void unregisterVersionReceiver(){
        unregisterReceiver(versionReceiver);
    }


    private void setupFragments() {
        Fragment restoredDiagnosis = getFragmentManager().findFragmentByTag("diagnosis");
        Fragment restoredResult = getFragmentManager().findFragmentByTag("result");
        // Fragments are reused only when both come back under their tags with the expected types.
        if (restoredDiagnosis instanceof DiagnosisTestFragment
                && restoredResult instanceof DiagnosisResultFragment) {
            diagnosisFragment = (DiagnosisTestFragment) restoredDiagnosis;
            resultFragment = (DiagnosisResultFragment) restoredResult;
            return;
        }
        diagnosisFragment = new DiagnosisTestFragment();
        resultFragment = new DiagnosisResultFragment();
        // Each change is its own transaction: the result fragment is added and hidden, and the
        // test fragment is added and shown, so the test screen appears first.
        getFragmentManager().beginTransaction()
                .add(AppResources.IdRes.content_view_container, resultFragment, "result").commit();
        getFragmentManager().beginTransaction()
                .add(AppResources.IdRes.content_view_container, diagnosisFragment, "diagnosis").commit();
        getFragmentManager().beginTransaction().hide(resultFragment).commit();
        getFragmentManager().beginTransaction().show(diagnosisFragment)
                .commit();
    }

    /**
     * Hides one fragment and shows the other in a single transaction.
     */
    public void switchFragment(Fragment hiddenFragment, Fragment showFragment) {
        getFragmentManager().beginTransaction()
        .hide(hiddenFragment).show(showFragment).commit();
    }
    
    public Fragment getDiagnosisFragment(){
       return this.diagnosisFragment; 
    }
    
    public Fragment getResultFragment(){
        return this.resultFragment;
    }

    @Override
    public void onBackPressed() {
        // A visible fragment takes the back press itself; the activity only closes when neither
        // fragment is visible.
        if (diagnosisFragment.isVisible()) {
            diagnosisFragment.autoStartIfBackground();
        } else if (resultFragment.isVisible()) {
            resultFragment.backPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.calbelix.mobileiq.AppResources.LayoutRes.fragment_content_activity);
        setupFragments();
        registerVersionReceiver();

        MobileIQApplication.getInstance().activities.add(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterVersionReceiver();
        MobileIQApplication.getInstance().activities.remove(this);
    }
    
    /**
     * Copies the extras of the Intent this activity was started with into the new Intent before
     * passing it on. For keys present in both, putExtras keeps the old values.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        intent.putExtras(getIntent());
        super.onNewIntent(intent);
    }
}
