package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelix.lang.LangPackage;
import com.calbelix.mobileiq.AppResources.IdRes;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.stubs.ManagementServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AssistTestActivityTest {

    /** The stand-in's seven-segment digits, as segments a-g lit. */
    private static final List<String> DIGITS = Arrays.asList("abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg");

    /** Reads the verify code off the image the screen shows, as its user does. */
    private static String readVerifyCode(Activity activity) {
        Bitmap image = ((BitmapDrawable) ((ImageView) activity.findViewById(IdRes.verifycode_imag)).getDrawable()).getBitmap();
        int w = image.getWidth() / 4 - 6, h = image.getHeight() - 4;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int x = 3 + i * image.getWidth() / 4, y = 2;
            int[][] points = {{x + w / 2, y + 1}, {x + w - 1, y + h / 4}, {x + w - 1, y + 3 * h / 4}, {x + w / 2, y + h - 1},
                    {x + 1, y + 3 * h / 4}, {x + 1, y + h / 4}, {x + w / 2, y + h / 2}};
            StringBuilder lit = new StringBuilder();
            for (int s = 0; s < points.length; s++) {
                if ((image.getPixel(points[s][0], points[s][1]) & 0xff) < 128) {
                    lit.append((char) ('a' + s));
                }
            }
            code.append(DIGITS.indexOf(lit.toString()));
        }
        return code.toString();
    }

    /** The screen fetches a new image after a failed login (twice for an account that needs a code): the last one counts. */
    private static void logIn(final Activity activity, String password, Callable<Boolean> done) throws Exception {
        final ImageView image = activity.findViewById(IdRes.verifycode_imag);
        for (Object shown = null; shown != image.getDrawable(); ) {
            shown = image.getDrawable();
            final long until = System.currentTimeMillis() + 1000;
            idleUntil(() -> System.currentTimeMillis() > until);
        }
        ((EditText) activity.findViewById(IdRes.account_edit)).setText("alice");
        ((EditText) activity.findViewById(IdRes.password_edit)).setText(password);
        ((EditText) activity.findViewById(IdRes.verifycode_edit)).setText(readVerifyCode(activity));
        activity.findViewById(IdRes.login_button).performClick();
        idleUntil(done);
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void accountLoginReachesTheStatusPageAndAWrongPasswordDoesNot() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            server.addAccount("alice", "secret", "Alice");
            TestApp.connect();
            final Activity activity = Robolectric.buildActivity(AssistTestActivity.class).setup().get();
            idleUntil(() -> ((ImageView) activity.findViewById(IdRes.verifycode_imag)).getDrawable() != null);

            final String wrongPassword = LangPackage.getInstance().getString("Lang.Error.17");
            logIn(activity, "wrong", () -> wrongPassword.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(wrongPassword, ShadowToast.getTextOfLatestToast());
            assertNull(activity.findViewById(IdRes.connect_state));

            logIn(activity, "secret", () -> activity.findViewById(IdRes.connect_state) != null
                    && ((TextView) activity.findViewById(IdRes.connect_state)).getText().toString().equals(StringResources.getString("connected")));
            assertEquals("Alice", ((TextView) activity.findViewById(IdRes.user_id)).getText().toString());
            assertEquals(StringResources.getString("connected"), ((TextView) activity.findViewById(IdRes.connect_state)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
