/*
 * Runs the video test screen. A button press starts the presenter's test and a local one-second
 * timer that fills a progress bar, while results, saved test status and the video's first frame
 * arrive as a Bundle in onRestore. A result stops the timer, fills the result fields, collapses
 * the progress bar and expands the result panel. The first frame enables a play button that
 * streams the result URL in the VideoView with a media controller. If no result arrives before the
 * timer passes 100, the timer ends the presenter's test and shows a timeout toast.
 */
package com.calbelix.mobileiq.app.activity;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.calbelix.log.file.Logger;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.animation.AnimationHelper;
import com.calbelix.mobileiq.animation.NetworkType;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.callback.ToggleCallback;
import com.calbelix.mobileiq.app.custom.SpeedProgressBar;
import com.calbelix.mobileiq.app.task.StatusView;
import com.calbelix.mobileiq.app.presenter.ConnectTestPresenter;
import com.calbelix.mobileiq.constants.RestoreTestConstants;
import com.calbelix.mobileiq.model.VideoTestResult;

/**
 * Video test screen. While the presenter runs a test, it animates a timed progress bar. It shows
 * the result delivered through onRestore and can play the result video in a VideoView.
 */
public class VideoTestActivity extends BaseActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        View.OnClickListener, ToggleCallback, RestoreTestConstants {
    private static final String LOG_TAG = "VideoTestActivity";

    private Button speedTestButton;
    private Button backButton;
    private ImageView logoView;
    private ImageView playButton;
    private ImageView firstFrameView;
    private TextView destIpView;
    private TextView addressView;
    private TextView serverView;
    private TextView serialIdView;
    private TextView downloadSpeedView;
    private TextView bufferTimeView;
    private TextView qualityLevelView;
    private TextView resultDescriptionView;
    private VideoView videoView;
    private ProgressBar testProgressBar;
    private ProgressBar playProgressBar;
    private SpeedProgressBar resultProgressBar;
    private RelativeLayout resultLayout;
    private String destIp;
    private String address;
    private String serverAddress;
    private MediaController mediaController;

    private Handler handler = new Handler();
    private ScrollView statusScrollView;
    /**
     * Set by startTest and by onRestore, and cleared by a result, disable, unlock or the timeout;
     * onRestore uses it to decide whether a result belongs to a test in progress.
     */
    private boolean testRunning = false;
    /**
     * Timer progress, counted from 0 in steps of 3; timeoutRunnable reads it and advances it.
     */
    private int progress = 0;
    /**
     * URL of the result video, taken from the result and cleared by resetViews; the play button
     * does nothing while it is null.
     */
    private String videoUrl = null;
    private ValueAnimator resultLayoutAnimator;
    private ValueAnimator progressAnimator;
    /**
     * -1 means not yet measured; each animator is built on first use and reused after that.
     */
    private int resultLayoutHeight = -1;
    private int progressBarHeight = -1;

    /**
     * Bundle kept by onRestore when it reports a saved test status. restoreState reads it once and
     * then drops it.
     */
    private Bundle savedState;
    private boolean restoringState;

    private StatusView testManager;

    /**
     * Looks up the views, routes clicks and player events to this activity, sizes the video area
     * and puts the screen into its idle state through resetViews. It must run before any method
     * that touches these fields.
     */
    private void initViews() {
        speedTestButton = (Button) findViewById(AppResources.IdRes.speed_test_btn);
        backButton = (Button) findViewById(AppResources.IdRes.calbelix_btn_back);
        logoView = (ImageView) findViewById(AppResources.IdRes.video_test_logo_view);
        playButton = (ImageView) findViewById(AppResources.IdRes.video_test_play_view);
        firstFrameView = (ImageView) findViewById(AppResources.IdRes.video_first_frame);
        destIpView = (TextView) findViewById(AppResources.IdRes.dest_ip_result);
        addressView = (TextView) findViewById(AppResources.IdRes.address_result);
        serverView = (TextView) findViewById(AppResources.IdRes.server_result);
        serialIdView = (TextView) findViewById(AppResources.IdRes.serial_id_result);
        downloadSpeedView = (TextView) findViewById(AppResources.IdRes.download_speed_result);
        bufferTimeView = (TextView) findViewById(AppResources.IdRes.buffer_time_result);
        qualityLevelView = (TextView) findViewById(AppResources.IdRes.quality_level_result);
        resultDescriptionView = (TextView) findViewById(AppResources.IdRes.test_result_description);
        videoView = (VideoView) findViewById(AppResources.IdRes.video_test_video_view);
        testProgressBar = (ProgressBar) findViewById(AppResources.IdRes.test_progress);
        playProgressBar = (ProgressBar) findViewById(AppResources.IdRes.video_test_play_progress);
        resultProgressBar = (SpeedProgressBar) findViewById(AppResources.IdRes.result_progress);
        resultLayout = (RelativeLayout) findViewById(AppResources.IdRes.test_result_layout);
        statusScrollView = (ScrollView) findViewById(AppResources.IdRes.speed_test_status);

        speedTestButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);

        // set play view size
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Integer math on the screen width: 1080 px gives 1080 / 4 = 270, times 3 = 810. That
        // value becomes the height of the video's parent, so the area is three quarters of the
        // width tall.
        int width = dm.widthPixels / 4 * 3;
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the video takes its own height inside the
        // parent's box.
        int height = -2;

        View videoParent = (View) videoView.getParent();

        ViewGroup.LayoutParams params = videoParent.getLayoutParams();
        params.height = width;

        params = videoView.getLayoutParams();
        params.height = height;

        resetViews();
    }

    private void initTestManager() {
        testManager = new ConnectTestPresenter(this);
    }

    /**
     * Clears the test state and restores the idle text and visibility. The server name, property
     * and local IP are read again from NetworkType on each call, so the shown connection info is
     * refreshed before every test.
     */
    private void resetViews() {
        progress = 0;
        videoUrl = null;
        // get accountInfo
        destIp = NetworkType.getFirstServerName();
        address = NetworkType.getServerProperty();
        serverAddress = NetworkType.getLocalIpAddress();

        // reset progress
        testProgressBar.setProgress(0);

        firstFrameView.setImageBitmap(null);

        // reset video views
        logoView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        firstFrameView.setVisibility(View.GONE);
        playProgressBar.setVisibility(View.GONE);

        // reset accountInfo
        destIpView.setText(destIp);
        addressView.setText(address);
        serverView.setText(serverAddress);

        // reset test views
        speedTestButton.setText(AppResources.StringRes.begin_test);
        serialIdView.setText("-");
        downloadSpeedView.setText("-");
        bufferTimeView.setText("-");
        qualityLevelView.setText("-");
        resultDescriptionView.setText("-");

        // stop playback
        handler.removeCallbacks(timeoutRunnable);
        stopPlayback();

        // hide layout
        if (resultLayoutAnimator != null) {
            // Reverses only when the panel is expanded; a collapsed panel has height 0 and is left
            // alone. The animator stays null until the first result, so before that there is
            // nothing to collapse.
            if (resultLayout.getHeight() != 0) {
                resultLayoutAnimator.reverse();
            }
        }

        if (progressAnimator != null) {
            if (testProgressBar.getHeight() != 0) {
                progressAnimator.reverse();
            }
        }
    }

    /**
     * Acts only when onRestore has flagged a saved test status before this runs. A saved progress
     * of -1 means none was stored.
     */
    private void restoreState() {
        if (restoringState) {
            if (savedState != null) {
                int progress = savedState.getInt(
                        "key_test_restore_progress",
                        -1);
                // A stored progress restarts the visible test and then puts the saved value back.
                // startTest's resetViews zeroes progress, so the assignment must come after it.
                // The timer that startTest posts only runs after this method returns, so it
                // continues from the saved value, e.g. 60, rather than from 0. testManager.begin()
                // is not called here.
                if (progress != -1) {
                    startTest();
                    this.progress = progress;

                    // update progress
                    testProgressBar.setProgress(this.progress);

                }
            }
        }

        // Cleared on every path, so a later onRestore has to flag the state again.
        restoringState = false;
        savedState = null;
    }

    /**
     * Resets the screen, relabels the button as cancel, marks the test running and expands the
     * progress bar. It starts the timer with post rather than postDelayed, so the first tick shows
     * 0 at once.
     */
    private void startTest() {
        resetViews();

        speedTestButton.setText(AppResources.StringRes.cancel_test);
        testRunning = true;

        // start testing progress
        testProgressBar.setProgress(0);
        testProgressBar.setVisibility(View.VISIBLE);
        // The height is measured once with unspecified specs. The animator built here is reused by
        // every later test and reversed by resetViews and onRestore.
        if (progressBarHeight == -1) {
            testProgressBar.measure(0, 0);
            progressBarHeight = testProgressBar.getMeasuredHeight();
            progressAnimator = AnimationHelper.createHeightAnimator(testProgressBar,
                    progressBarHeight).setDuration(
                    300);
        }
        progressAnimator.start();
        handler.post(timeoutRunnable);
    }

    /**
     * Ticks once per second and adds 3 each time. Over ticks 0 to 33 the bar shows 0, 3, ..., 99,
     * after which progress holds 102. The tick at about 34 seconds ends the presenter's test and
     * shows the timeout toast, and the timer stops rescheduling itself there.
     */
    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (progress < 100) {
                testProgressBar.setProgress(progress);
                progress += 3;
                handler.postDelayed(this, 1000);
            } else {
                testRunning = false;

                testManager.end();

                enable(AppResources.StringRes.test_timeout);
            }
        }
    };

    /**
     * Does nothing without a VideoView. It stops only a video that is playing, then clears focus
     * and the URI so the view no longer holds the old source.
     */
    private void stopPlayback() {
        if (videoView != null) {
            // clear video uri
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            videoView.clearFocus();
            videoView.setVideoURI(null);
        }
    }

    /**
     * Shows the string resource as a short toast. This screen uses it for presenter callbacks and
     * also for its own timeout and disable messages.
     */
    @Override
    public void enable(int resId) {
        Toast.makeText(VideoTestActivity.this, resId, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Handles three independent parts of one Bundle: a saved-status flag that hands restoration to
     * restoreState, a test result, and a first-frame bitmap. Each part is checked on its own, so a
     * Bundle may carry any mix of them.
     */
    @Override
    public void onRestore(Bundle task) {
        if (task.getBoolean("key_test_restore_status", false)) {
            // A flagged status also marks the test as running, so a result in the same Bundle
            // passes the check below.
            savedState = task;
            restoringState = true;
            testRunning = true;
            Logger.info(LOG_TAG, "There is last test status!");
        }

        VideoTestResult result = task.getParcelable("key_on_get_result");

        // A result is applied only while a test is running or while the Bundle says a last result
        // is awaited; otherwise it is ignored.
        if (testRunning
                || task.getBoolean("key_test_waiting_for_last_result", false)) {
            if (result != null) {
                testRunning = false;

                // get video url
                videoUrl = result.destNodeName;

                // stop testing progress
                handler.removeCallbacks(timeoutRunnable);

                // show result
                resultLayout.setVisibility(View.VISIBLE);
                speedTestButton.setText(AppResources.StringRes.restart_test);

                serialIdView.setText(result.serialId);
                downloadSpeedView.setText(result.downloadSpeedText);
                bufferTimeView.setText(result.bufferTimeText);
                qualityLevelView.setText(result.category);
                resultDescriptionView.setText(Html.fromHtml(getString(
                        AppResources.StringRes.network_speed_result, result.netWorkSpeedText,
                        result.category)));
                // show first frame view
                firstFrameView.setVisibility(View.VISIBLE);

                // set progress
                resultProgressBar.setProgress(0);
                resultProgressBar.setSpeedProgressSection(result.speedLevel);

                // scroll to top
                statusScrollView.scrollTo(0, 0);

                // Measured after the panel is made VISIBLE, so its full height is known. The
                // animator is built once and reused for later results and by resetViews.
                if (resultLayoutHeight == -1) {
                    resultLayout.measure(0, 0);
                    resultLayoutHeight = resultLayout.getMeasuredHeight();
                    resultLayoutAnimator = AnimationHelper.createHeightAnimator(resultLayout,
                            resultLayout.getMeasuredHeight()).setDuration(
                            300);
                }

                // The progress bar collapses while the result panel expands; the height check
                // keeps a bar that is already collapsed from animating again.
                if (progressAnimator != null) {
                    if (testProgressBar.getHeight() != 0) {
                        progressAnimator.reverse();
                    }
                }

                resultLayoutAnimator.start();
            }
        }

        // show first frame
        Bitmap bitmap = task.getParcelable("key_on_get_video_first_frame");
        if (bitmap != null) {
            // A frame makes the play button available and hides the logo in its place.
            playButton.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
            // Bitmap.createBitmap(Bitmap) may return the same object for an immutable source. The
            // original is recycled only when a separate copy was made, so the bitmap on screen is
            // not recycled here.
            Bitmap frame = Bitmap.createBitmap(bitmap);
            firstFrameView.setImageBitmap(frame);
            if (frame != bitmap) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Every code clears testRunning. Code 2 only shows a message, code 8 also resets the screen,
     * and other codes do nothing more.
     */
    @Override
    public void disable(int code) {
        testRunning = false;

        switch (code) {
        case 2:
            enable(AppResources.StringRes.referencespoint_none);
            break;
        case 8:
            enable(AppResources.StringRes.server_reset_info);
            resetViews();
            break;
        }
    }

    @Override
    public void lock() {
        Log.i(LOG_TAG, "onVideoTestStarted");
    }

    /**
     * Returns the screen to idle, which also removes the timer and stops playback.
     */
    @Override
    public void unlock() {
        Log.i(LOG_TAG, "onVideoTestStopped");
        testRunning = false;
        resetViews();
    }

    @Override
    public void onMessage(String message) {
        Toast.makeText(VideoTestActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCodeMessage(int code, String params) {
    }

    @Override
    public void dispatch(Dispatcher.EventReceiver receiver, int sessionId, Bundle input) {
    }

    @Override
    public Object request(int what, Bundle input) {
        return null;
    }

    /**
     * The flag is read from the assistTest preferences. When it is set and the presenter is still
     * running, a notice is shown, and the back press goes ahead either way.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences recorder = getSharedPreferences(
                "assistTest", MODE_PRIVATE);
        boolean isSystemTest = recorder.getBoolean(
                "isSystemBackgroundTest", false);

        if (isSystemTest && testManager != null && testManager.isRunning()) {
            onMessage(getString(AppResources.StringRes.alert_testing_in_background));
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The presenter's running state, not testRunning, decides between cancel and start. begin
        // runs before startTest, which then resets and relabels the views.
        if (id == speedTestButton.getId()) {
            if (testManager.isRunning()) {
                speedTestButton.setText(AppResources.StringRes.begin_test);
                testManager.end();
            } else {
                testManager.begin();
                startTest();
            }
        } else if (id == backButton.getId()) {
            onBackPressed();
        } else if (id == playButton.getId()) {
            // Playback needs a result URL, so a tap before any result is ignored. The play
            // progress bar stays visible until onPrepared or onError hides it.
            if (videoUrl != null) {
                Uri uri = Uri.parse(videoUrl);
                videoView.setVideoURI(uri);
                videoView.requestFocus();
                videoView.start();
                playButton.setVisibility(View.GONE);
                playProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the play button again so the video can be replayed; videoUrl is still set.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * initViews runs first because resetViews and restoreState use the views. restoreState only
     * acts if onRestore has already flagged a saved status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.video_test_layout);
        initViews();
        initTestManager();
        restoreState();

        // The activity joins the application's activity list here and leaves it in onDestroy.
        MobileIQApplication.getInstance().activities.add(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the video and the timer before the views go away, so no tick touches a finished
        // screen.
        stopPlayback();
        handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();

        MobileIQApplication.getInstance().activities.remove(this);
    }

    /**
     * Puts the video area back to idle. Returning false marks the error as unhandled, which under
     * MediaPlayer's contract makes the completion listener run as well.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playButton.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);
        playProgressBar.setVisibility(View.GONE);
        firstFrameView.setVisibility(View.GONE);
        return false;
    }

    /**
     * Once the video is ready, the overlay views are hidden so the video itself shows.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        playButton.setVisibility(View.GONE);
        playProgressBar.setVisibility(View.GONE);
        firstFrameView.setVisibility(View.GONE);
    }

}
