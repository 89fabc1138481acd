package cn.miteria.survey;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.device.SecureAuthStore;
import radio.RadioStandIn;
import server.SurveyServerStandIn;

/**
 * Starts the app under Robolectric with the server and radio stand-ins on 127.0.0.1, presses
 * "开始采集" and prints what the screen shows. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends TestSupport {
    @Test
    public void run() throws Exception {
        // RadioStandIn takes the AUTH value and port 8002.
        try (SurveyServerStandIn server = new SurveyServerStandIn(0); RadioStandIn radio = new RadioStandIn(AUTH, 8002)) {
            server.stationTokens.put("android-survey", "ABCD-1234-EFGH-5678");
            SecureAuthStore.encryptAndStore(context, "syncToken", "ABCD-1234-EFGH-5678");
            prefs().edit().putString("host", "127.0.0.1").putInt("radioId", 1).putString("serverUrl", server.url())
                    .putString("updateServer", server.url()).putString("accountServerUrl", server.url())
                    .putBoolean("baiduPrivacy", true).putBoolean("syncEnabled", true).commit();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            button(activity, "开始采集").performClick();
            // Robolectric records the start; the host runs the service as Android would.
            android.content.Intent started = org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedService();
            // startCommand is called with flags 0 and start id 1, which runs onStartCommand as a
            // real start would.
            Robolectric.buildService(SurveyService.class, started).create().startCommand(0, 1);
            for (int second = 0; second < 5; second++) {
                // The real sleep gives the network threads time to work; the paused main looper
                // then runs the work they posted.
                Thread.sleep(1000);
                // Advances the main looper by one second and runs the tasks that come due, so
                // main-thread location callbacks and status updates happen.
                org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                System.out.println("状态: " + activity.statusView.getText() + " | " + activity.syncView.getText().toString().replace('\n', ' '));
            }
            System.out.println(MainActivityTest.allText(activity.getWindow().getDecorView()));
            // The server closes before the activity is torn down; try-with-resources closes it
            // again when the block ends.
            server.close();
            controller.pause().stop().destroy();
        }
    }
}
