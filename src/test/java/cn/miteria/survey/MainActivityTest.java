/*
 * Robolectric tests that drive the launcher activity the way a user does: finding inputs by hint
 * and buttons by label, clicking them, and reading the message view, map overlays, dialogs and
 * stored preferences. Before each test a SurveyServerStandIn on a free port is written into the
 * three server-address preferences with the map privacy flag set, and the activity is built
 * through setup(); afterwards the server is closed and the activity torn down. Work posted to the
 * main looper runs by idling it before the screen is read, and background work is waited for with
 * await up to a deadline.
 */
package cn.miteria.survey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import app.device.Localizer;
import app.device.SecureAuthStore;
import radio.RadioStandIn;
import server.SurveyServerStandIn;

/** The launcher screen's features, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {
    SurveyServerStandIn server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        server = new SurveyServerStandIn(0);
        // commit writes synchronously, so the activity built next already reads these values.
        prefs().edit().putString("serverUrl", server.url()).putString("updateServer", server.url())
                .putString("accountServerUrl", server.url()).putBoolean("baiduPrivacy", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        server.close();
        // The lifecycle is unwound in the order pause, stop, destroy.
        controller.pause().stop().destroy();
    }

    // Demo points are stored once the map has looked at their surroundings, 3.5 s after the press.
    void generateDemoData() {
        button(activity, "生成演示数据").performClick();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    String message() {
        // Runs queued main-thread work first, so the message view shows the result of the last
        // click.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return activity.messageView.getText().toString();
    }

    /**
     * Depth-first search for the first EditText whose hint equals the given text; returns null
     * when no view matches.
     */
    static android.widget.EditText field(android.view.View view, String hint) {
        if (view instanceof android.widget.EditText && hint.contentEquals(((android.widget.EditText) view).getHint())) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = field(((android.view.ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    // Settings are saved only when the test timing and the server address pass their checks.
    @Test
    public void settingsSaveChecksTimingAndServer() throws Exception {
        android.view.View root = activity.getWindow().getDecorView();
        field(root, "对讲机地址").setText("127.0.0.1");
        field(root, "采集令牌").setText("ABCD-1234-EFGH-5678");
        field(root, "测试间隔（秒）").setText("10");
        field(root, "测试持续（秒）").setText("10");
        button(activity, "保存设置").performClick();
        // Interval 10 with duration 10 fails because the duration must be below the interval, and
        // nothing is stored.
        assertEquals("间隔需2~86400秒，持续时间1~120秒且小于间隔", message());
        assertFalse(prefs().contains("host"));
        field(root, "测试持续（秒）").setText("3");
        // With the timing now valid, a plain HTTP address on a public name is refused.
        field(root, "服务器地址").setText("http://survey.example");
        button(activity, "保存设置").performClick();
        assertEquals("公网服务器需要HTTPS；HTTP仅用于内网地址", message());
        field(root, "服务器地址").setText(server.url());
        button(activity, "保存设置").performClick();
        assertEquals("设置已保存", message());
        assertEquals("127.0.0.1", prefs().getString("host", ""));
        assertEquals(3, prefs().getInt("testDuration", 0));
        assertEquals("ABCD-1234-EFGH-5678", SecureAuthStore.decrypt(context, "syncToken"));
    }

    // The Wi-Fi subnet is scanned for radios on port 8002 and the first one is chosen.
    @Test
    public void scanPicksRadioOnWifiSubnet() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, wifi);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("127.0.0.2/30"));
        shadowOf(connectivity).setLinkProperties(network, link);
        prefs().edit().putString("host", "radio.invalid").commit();
        try (RadioStandIn radio = new RadioStandIn(AUTH, 8002)) {
            button(activity, "扫描对讲机").performClick();
            // The scan probes the subnet in the background, hence the wait of up to 15 s for the
            // chosen message.
            await(() -> message().startsWith("已选择"), 15_000);
        }
        assertEquals(message(), "127.0.0.1", prefs().getString("host", ""));
    }

    // Demo samples drawn as track, hex cells, point cloud and coverage model.
    @Test
    public void mapDrawsEachView() throws Exception {
        generateDemoData();
        for (String view : new String[]{"实时轨迹", "蜂窝热力图", "点云", "覆盖模型"}) {
            // Clearing the map first means a non-empty overlay list comes from this view alone.
            activity.mapView.getBaiduMap().clear();
            button(activity, view).performClick();
            assertFalse(view, activity.mapView.getBaiduMap().overlays.isEmpty());
        }
        assertNotNull(activity.coverage);
        assertFalse(activity.coverage.isEmpty());
        // At 2 px/m a 200 px bar spans 100 m; a reading far above a weak level's band takes its own level.
        assertEquals(100, app.device.GeoGrid.pickScaleLength(2, 200));
        assertEquals(2, app.device.SignalLevels.smoothLevelIndex(-89.5, 4));
    }

    // A tap on the coverage model shows its value there, and the auto-zoom control is on the map.
    @Test
    public void coverageTapShowsValueAndAutoZoomControlShows() throws Exception {
        generateDemoData();
        button(activity, "覆盖模型").performClick();
        // The tap goes at the first stored point, converted from GPS to BD-09 because the map
        // listener takes map coordinates.
        double[] point = activity.loadPoints().get(0);
        activity.mapView.getBaiduMap().clickListener.onMapClick(activity.mapView.gpsToBd09(point[0], point[1]));
        // The info window shows a negative whole number followed by dBm.
        assertTrue(((TextView) activity.mapView.getBaiduMap().infoWindow.view).getText().toString().matches("-\\d+ dBm"));
        assertTrue(allText(activity.mapView).contains("自动缩放·开"));
    }

    // A long press adds a base station marker; the remove button takes it away.
    @Test
    public void longPressAddsAndButtonRemovesBaseStation() {
        // The long-click listener is called directly, so exactly one station ends up stored.
        activity.mapView.getBaiduMap().longClickListener.onMapLongClick(new LatLng(36.07, 120.39));
        assertEquals(1, BaseStationStore.loadBaseStations(context).size());
        button(activity, "删除最后一个基站").performClick();
        assertTrue(BaseStationStore.loadBaseStations(context).isEmpty());
    }

    // Demo data, records, deleting a range and undeleting.
    @Test
    public void demoDataRecordsDeleteAndRestore() {
        generateDemoData();
        CoverageDatabase database = new CoverageDatabase(context);
        // Counts every sample over the whole time range; demo generation must have added some.
        long total = database.countSamplesInRange(0, Long.MAX_VALUE, null);
        assertTrue(total > 0);
        assertTrue(activity.recordsView.getText().toString().contains("demo-"));
        // Deleting the range hides all samples and restoring brings back the same count, so
        // restore undoes the delete.
        button(activity, "删除时间段").performClick();
        assertEquals(0, database.countSamplesInRange(0, Long.MAX_VALUE, null));
        button(activity, "恢复已删除").performClick();
        assertEquals(total, database.countSamplesInRange(0, Long.MAX_VALUE, null));
        // Removing the demo data then leaves nothing, since every sample here came from the demo.
        button(activity, "删除演示数据").performClick();
        assertEquals(0, database.countSamplesInRange(0, Long.MAX_VALUE, null));
        database.close();
    }

    // CSV export stays behind the licence.
    @Test
    public void csvExportNeedsLicence() {
        // Without an imported licence, export stops at the message and writes no file into the
        // app's external files directory.
        button(activity, "导出 CSV").performClick();
        assertEquals("导出报告需要有效的设备许可", message());
        File[] files = activity.getExternalFilesDir(null).listFiles();
        assertTrue(files == null || files.length == 0);
    }

    // A manual upload of a time range reaches the server under the station token.
    @Test
    public void uploadRangeSendsSamples() throws Exception {
        // The server accepts this token only for station van-1, and the same token is sealed
        // locally so the upload can present it.
        server.stationTokens.put("van-1", "ABCD-1234-EFGH-5678");
        prefs().edit().putString("station", "van-1").commit();
        SecureAuthStore.encryptAndStore(context, "syncToken", "ABCD-1234-EFGH-5678");
        CoverageDatabase database = new CoverageDatabase(context);
        database.startSegment("s1");
        database.insertSample("s1", 1, -80.0, null, null, 1, 2, "A", null, null, null);
        database.insertSample("s1", 1, -81.0, null, null, 1, 2, "A", null, null, null);
        database.close();
        button(activity, "上传时间段").performClick();
        await(() -> server.samples.containsKey("van-1") && server.samples.get("van-1").size() == 2, 10_000);
        // After the server holds both samples, a message must appear and must not report an
        // interrupted push.
        await(() -> !message().isEmpty(), 5000);
        assertFalse(message(), message().startsWith("推送中断"));
    }

    // A licence request reaches the server, stays pending and imports nothing.
    @Test
    public void licenceRequestStaysPending() throws Exception {
        button(activity, "在线申请许可").performClick();
        await(() -> server.licenseRequests.size() == 1, 20_000);
        await(() -> message().startsWith("许可尚未批准"), 10_000);
        assertFalse(LicenseManagerAccess.tryImport(context));
        assertFalse(prefs().contains("licenseEnvelopeCipher"));
    }

    // The saved update server offers a newer release, and the update provider serves the downloaded package.
    @Test
    public void updateCheckOffersNewerRelease() throws Exception {
        try (SurveyServerStandIn updates = new SurveyServerStandIn(0)) {
            // A second server publishes a release marked 2 and 2.0 with a three-byte package;
            // saving the field points the update check at it.
            updates.publishRelease(new byte[]{1, 2, 3}, 2, "2.0", "notes");
            field(activity.getWindow().getDecorView(), "更新服务器地址").setText(updates.url());
            button(activity, "保存设置").performClick();
            button(activity, "检查更新").performClick();
            await(() -> activity.updateView.getText().toString().equals("发现新版 2.0"), 10_000);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // A check that answers after the screen has closed shows no dialog.
            button(activity, "检查更新").performClick();
            activity.finish();
            await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("update-check")), 10_000);
            ShadowLooper.idleMainLooper();
            assertSame(dialog, ShadowDialog.getLatestDialog());
        }
        // The package is written where the provider serves its app.apk URI from, and reading back
        // the first byte 9 shows the provider opened this file.
        File apk = new File(context.getCacheDir(), "update/app.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(apk)) { output.write(new byte[]{9, 8}); }
        Robolectric.setupContentProvider(UpdateProvider.class, "cn.miteria.survey.updates");
        try (InputStream input = context.getContentResolver().openInputStream(Uri.parse("content://cn.miteria.survey.updates/app.apk"))) {
            assertEquals(9, input.read());
        }
    }

    // Choosing a language saves it and the screen comes back translated.
    @Test
    public void languageChoiceTranslatesScreen() {
        // The choice is saved, and a newly built activity reads it, so the translation applies
        // when the screen is recreated.
        activity.chooseLanguage("en");
        assertEquals("en", Localizer.getSavedLanguage(context));
        MainActivity english = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(english.getWindow().getDecorView(), "Start survey"));
        button(english, "Notes and compliant use · Readable offline").performClick();
        assertTrue(allText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Follow the radio regulations"));
    }

    // Voice preview runs, and About shows the notices, contacts and copyright.
    @Test
    public void voicePreviewAndAbout() {
        // Voice preview must not throw, and the account entry and the About text must be on the
        // same screen.
        button(activity, "试听语音").performClick();
        assertNotNull(find(activity.getWindow().getDecorView(), "账号"));
        String all = allText(activity.getWindow().getDecorView());
        assertTrue(all.contains("© 2026"));
        assertTrue(all.contains("微信公众号"));
    }

    /**
     * Joins the text of every TextView depth-first, one per line, so tests can search a whole view
     * tree.
     */
    static String allText(android.view.View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) text.append(allText(((android.view.ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
