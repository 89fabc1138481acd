/*
 * Builds one scrolling column of settings, survey controls, map actions, record tools, and licence
 * and update buttons. Small helpers append each view to root in order. Button actions go through
 * run, which turns any exception into a message, and background moves slow work onto a thread;
 * message posts text to the main thread. Status fields are static values read from the survey
 * service and redrawn once a second while the screen is resumed. Records come from a database that
 * is opened and closed for each query.
 */
package cn.miteria.survey;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.AppUpdater;
import app.device.ContactPanel;
import app.device.DeviceNoticeStore;
import app.device.GeoGrid;
import app.device.LanguageResolver;
import app.device.LicenseManager;
import app.device.LocalizedActivity;
import app.device.Localizer;
import app.device.SampleSyncClient;
import app.device.ScanTiming;
import app.device.SecureAuthStore;
import app.device.SignalLevels;
import app.device.SignalSimulator;
import app.device.SpeechPrompts;

/** The launcher screen: settings, survey, map, records, sync, licence, update, language, voice and About. */
public class MainActivity extends LocalizedActivity {
    /**
     * Main-thread handler that both the once-a-second refresher and message use to reach the
     * views.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    SharedPreferences prefs;
    LinearLayout root;
    TextView statusView, syncView, recordsView, updateView, messageView;
    SurveyMapView mapView;
    /**
     * Stays null until the coverage-model button builds it; map clicks read whichever model was
     * built last.
     */
    CoverageUtils.CoverageModel coverage;
    /**
     * Reposts itself every 1000 ms, so it keeps running until onPause removes it; onResume starts
     * it again.
     */
    final Runnable refresher = new Runnable() {
        @Override public void run() { refreshStatus(); handler.postDelayed(this, 1000); }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        scroll.addView(root);
        setContentView(scroll);

        heading("设置");
        // field shows the stored preference for its key, or the fallback when nothing is stored; a
        // null key, as for the token and notice, always shows the fallback.
        EditText host = field("对讲机地址", "host", "");
        EditText radioId = field("对讲机 ID", "radioId", "1");
        radioId.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText server = field("服务器地址", "serverUrl", SampleSyncClient.resolveServerUrl(prefs));
        EditText account = field("账号服务器地址", "accountServerUrl", SampleSyncClient.resolveAccountServerUrl(prefs));
        EditText updateServer = field("更新服务器地址", "updateServer", "https://updates.example");
        EditText station = field("采集站名称", "station", "android-survey");
        // The sync token is never filled in from storage. A non-empty entry is sealed on save, and
        // an empty one leaves the stored token as it is.
        EditText token = field("采集令牌", null, "");
        EditText notice = field("对讲机屏幕提示", null, DeviceNoticeStore.getDeviceNoticeLine(this));
        EditText interval = field("测试间隔（秒）", "testInterval", "60");
        EditText duration = field("测试持续（秒）", "testDuration", "5");
        // Each pair holds a preference key and its label. Every flag defaults to off except
        // voiceEnabled, and a change is saved immediately rather than on save.
        for (String[] flag : new String[][]{{"syncEnabled", "服务器同步"}, {"trunkMode", "集群模式"},
                {"rxFilter", "仅接收时记录"}, {"testEnabled", "测试模式"}, {"radioGpsEnabled", "对讲机 GPS"},
                {"voiceEnabled", "语音播报"}, {"baiduPrivacy", "同意地图隐私政策"}, {"mapSatellite", "卫星地图"},
                {"autoZoom", "自动缩放"}, {"hideBaiduDot", "隐藏地图定位点"}, {"internalUpdates", "内部更新通道"}})
            check(flag[1], flag[0], "voiceEnabled".equals(flag[0]));
        EditText voiceLang = field("语音语言", "voiceLang", "zh-CN");
        EditText voiceRate = field("语速档位（0~2）", "voiceRate", "1");
        EditText voiceName = field("语音名称", "voiceName", "");
        EditText voiceEngine = field("语音引擎", "voiceEngine", "");
        EditText locateScale = field("定位比例档位（0~5）", "locateScale", "2");
        Spinner language = new Spinner(this);
        text(Localizer.translate(this, "界面语言") + "：" + Localizer.getLanguageNames(this));
        language.setAdapter(Localizer.createAdapter(this, LanguageResolver.SUPPORTED));
        // indexOf gives -1 when the saved language is not in the supported list.
        language.setSelection(Arrays.asList(LanguageResolver.SUPPORTED).indexOf(Localizer.getSavedLanguage(this)));
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // chooseLanguage returns early for the saved language, so a selection that matches it
            // does nothing.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { chooseLanguage(LanguageResolver.SUPPORTED[position]); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        root.addView(language);
        button("保存设置", () -> {
            // Interval and duration are parsed and checked, and the server URLs validated, before
            // anything is written. A bad number or a failing check throws into run, which shows
            // its message and saves nothing.
            int seconds = Integer.parseInt(interval.getText().toString().trim()), hold = Integer.parseInt(duration.getText().toString().trim());
            ScanTiming.validateScanTiming(seconds, hold);
            SampleSyncClient.validateServerUrl(server.getText().toString().trim());
            SampleSyncClient.validateServerUrl(updateServer.getText().toString().trim());
            SharedPreferences.Editor edit = prefs.edit().putString("host", host.getText().toString().trim())
                    .putInt("radioId", Integer.parseInt(radioId.getText().toString().trim()))
                    .putString("serverUrl", server.getText().toString().trim())
                    .putString("accountServerUrl", account.getText().toString().trim())
                    .putString("updateServer", updateServer.getText().toString().trim())
                    .putString("station", station.getText().toString().trim())
                    .putString("voiceLang", voiceLang.getText().toString().trim())
                    .putInt("voiceRate", Integer.parseInt(voiceRate.getText().toString().trim()))
                    .putString("voiceName", voiceName.getText().toString().trim())
                    .putString("voiceEngine", voiceEngine.getText().toString().trim())
                    .putInt("locateScale", Integer.parseInt(locateScale.getText().toString().trim()))
                    .putInt("testInterval", seconds).putInt("testDuration", hold);
            // The commit is synchronous, so a failed write is reported; the token and the notice
            // are saved only after the preferences succeed.
            if (!edit.commit()) throw new IllegalStateException("设置保存失败");
            if (!token.getText().toString().trim().isEmpty())
                SecureAuthStore.encryptAndStore(this, "syncToken", token.getText().toString().trim());
            if (!notice.getText().toString().trim().isEmpty()) DeviceNoticeStore.saveDeviceNoticeLine(this, notice.getText().toString());
            SpeechPrompts.resetState();
            showMap();
            message("设置已保存");
        });
        button("试听语音", () -> SpeechPrompts.announce(this, "sample", null));

        heading("采集");
        statusView = text("");
        syncView = text("");
        button("开始采集", () -> startService(new Intent(this, SurveyService.class)));
        button("停止采集", () -> stopService(new Intent(this, SurveyService.class)));
        Button ptt = button("按住 PTT", () -> { });
        // Press and release drive PTT directly from touch events; returning false leaves the
        // button's own touch handling in place.
        ptt.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) message(SurveyService.pressPtt(true) ? "PTT 发射中" : "PTT 不可用");
            else if (event.getAction() == MotionEvent.ACTION_UP) SurveyService.pressPtt(false);
            return false;
        });
        button("扫描对讲机", () -> background(() -> {
            // Runs on a worker thread. The first station found becomes the host, and its radio ID
            // is stored only when the scan reported one.
            List<BaseStationScanner.ScannedStation> found = BaseStationScanner.scanNetwork(this,
                    prefs.getString("host", ""), SecureAuthStore.getAuth(this, "auth"), true, this::message);
            if (found.isEmpty()) { message("未找到对讲机"); return; }
            BaseStationScanner.ScannedStation first = found.get(0);
            SharedPreferences.Editor edit = prefs.edit().putString("host", first.address);
            if (first.id != null) edit.putInt("radioId", first.id);
            edit.commit();
            message("已选择 " + first.address + (first.id == null ? "" : " · ID " + first.id));
        }));

        heading("地图");
        mapView = new SurveyMapView(this);
        // The map gets a fixed height of 900 pixels inside the scroll view.
        root.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 900));
        showMap();
        text(legend());
        button("实时轨迹", () -> {
            // Each track point carries the first three values of a loaded point; the map is
            // centred on the phone only when a location is known.
            JSONObject track = new JSONObject().put("points", trackPoints()).put("heat", false).put("fit", true);
            Location phone = SurveyService.location;
            if (phone != null) track.put("center", new JSONArray().put(phone.getLatitude()).put(phone.getLongitude()));
            mapView.updateSurvey(track);
        });
        button("蜂窝热力图", () -> mapView.drawPolygons(GeoGrid.aggregateByGrid(loadPoints(), 25, "median"), true, null));
        button("点云", () -> mapView.drawPointCloud(GeoGrid.dedupeByGrid(loadPoints(), 5), 3));
        button("覆盖模型", () -> {
            List<double[]> stations = new ArrayList<>();
            for (BaseStationStore.BaseStation base : BaseStationStore.loadBaseStations(this)) stations.add(new double[]{base.lat, base.lon});
            // Each saved base station contributes its latitude and longitude. The model is kept in
            // coverage so later map clicks can read values from it.
            coverage = CoverageUtils.buildCoverage(loadPoints(), "median", stations, -1, 200);
            mapView.drawSurveyData(coverage, true);
        });
        button("定位", () -> mapView.centerOnPhoneLocation());
        button("删除最后一个基站", () -> {
            // The list is copied before editing, and an empty list is saved back unchanged.
            List<BaseStationStore.BaseStation> stations = new ArrayList<>(BaseStationStore.loadBaseStations(this));
            if (!stations.isEmpty()) stations.remove(stations.size() - 1);
            BaseStationStore.saveBaseStations(this, stations);
            mapView.reloadMarkers();
        });

        heading("记录");
        recordsView = text("");
        EditText fromHours = field("起始（小时前）", null, "24");
        EditText toHours = field("结束（小时前）", null, "0");
        button("生成演示数据", () -> {
            List<double[]> generated = SignalSimulator.generateSamples(36.0671, 120.3826, 500);
            // Points on water are dropped when the map can tell; without a map all are kept.
            mapView.captureSurveySnapshot(generated, 36.0671, 120.3826, 500, visible -> run(() -> {
                List<double[]> points = visible == null ? generated : (List<double[]>) visible;
                // The insert runs inside run, so a database failure becomes a message instead of
                // escaping the snapshot callback.
                message("已生成演示数据 " + database(database -> database.insertDemoSession(points, 1, 1)) + " 条");
                showRecords();
            }));
        });
        button("删除演示数据", () -> { message("已删除演示数据 " + database(CoverageDatabase::deleteDemoData) + " 条"); showRecords(); });
        button("查看记录", this::showRecords);
        button("删除时间段", () -> {
            long[] range = range(fromHours, toHours);
            message("已删除 " + database(database -> database.markDeletedInRange(range[0], range[1])) + " 条");
            showRecords();
        });
        button("恢复已删除", () -> { message("已恢复 " + database(CoverageDatabase::undeleteAll) + " 条"); showRecords(); });
        button("导出 CSV", () -> {
            // Export requires a valid licence; the file goes to the app's external files
            // directory, named with the current time in milliseconds.
            if (!LicenseManager.isLicensed(this)) { message("导出报告需要有效的设备许可"); return; }
            long[] range = range(fromHours, toHours);
            File file = new File(getExternalFilesDir(null), "rssi-" + System.currentTimeMillis() + ".csv");
            // The stream stays open until the export returns and is closed by try-with-resources
            // even when the export throws.
            try (OutputStream output = new FileOutputStream(file)) {
                database(database -> { database.exportCsv(output, range[0], range[1], null); return null; });
            }
            message("已导出 " + file.getAbsolutePath());
        });
        button("上传时间段", () -> {
            long[] range = range(fromHours, toHours);
            // The upload runs on a worker thread; both its returned text and its progress messages
            // go to the message view.
            background(() -> message(SampleSyncClient.uploadRange(this, range[0], range[1], this::message)));
        });

        heading("设备许可");
        button("在线申请许可", () -> background(() -> {
            // Each licence action runs off the main thread and then reports the licence manager's
            // status message.
            LicenseManager.requestLicense(this, SampleSyncClient.resolveServerUrl(prefs));
            message(LicenseManager.statusMessage(this));
        }));
        button("查询许可状态", () -> background(() -> {
            // The status query uses the server saved with the licence request and falls back to
            // the sync server.
            LicenseManager.fetchLicenseRequest(this, prefs.getString("licenseRequestServer", SampleSyncClient.resolveServerUrl(prefs)));
            message(LicenseManager.statusMessage(this));
        }));
        button("导入已批准的许可", () -> background(() -> message(LicenseManager.tryImportLicense(this) ? "许可已导入" : LicenseManager.statusMessage(this))));
        button("刷新采集令牌", () -> LicenseManager.refreshStationToken(this));

        heading("应用更新");
        updateView = text("");
        button("检查更新", () -> AppUpdater.checkUpdatesNow(this, updateView));
        button("检查内部更新", () -> AppUpdater.checkInternalUpdates(this, updateView));

        heading("关于");
        button("账号", () -> startActivity(new Intent(this, AccountActivity.class)));
        ContactPanel.populate(this, root);
        TextView copyright = text("");
        copyright.setMovementMethod(LinkMovementMethod.getInstance());
        Localizer.setCopyrightText(copyright, new ClickableSpan() {
            @Override public void onClick(View widget) { new ContactPanel(MainActivity.this).openWebsite(); }
        });
        messageView = text("");

        // Runs only after every view has been added to root, so it reaches all of them.
        Localizer.translateView(root, Localizer.currentLanguage(this));
        AppUpdater.checkUpdatesOnStart(this);
        SampleSyncClient.startAutoSync(this);
        // The first status is drawn immediately; the repeating refresh starts in onResume.
        refreshStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUpdater.resumeUpdates(this);
        mapView.resumeMaps();
        // post rather than postDelayed makes the first refresh run right away.
        handler.post(refresher);
    }

    @Override
    public void onPause() {
        // The refresher is removed first so no refresh runs while the screen is paused.
        handler.removeCallbacks(refresher);
        mapView.pauseMaps();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppUpdater.stopPushListener();
        mapView.destroyMaps();
        super.onDestroy();
    }

    void refreshStatus() {
        // The RSSI part appears only when the service has a reading; for example, -85 gives "-85
        // dBm" followed by its translated level label.
        statusView.setText(Localizer.translateMessage(SurveyService.status)
                + (SurveyService.rssi == null ? "" : " · " + SurveyService.rssi + " dBm · " + Localizer.translate(this, SignalLevels.levelLabel(SurveyService.rssi))));
        // The radio screen line is appended only when it is non-empty.
        syncView.setText(Localizer.translateMessage(SurveyService.syncStatus) + "\n" + Localizer.translateMessage(SurveyService.remoteStatus)
                + "\n" + Localizer.translateMessage(SurveyService.phoneLocationStatus) + (SurveyService.radioScreen.isEmpty() ? "" : "\n" + SurveyService.radioScreen));
    }

    // The map starts once its privacy policy is accepted; the saved map type applies on each save.
    void showMap() {
        mapView.initMap();
        // When initMap produced no map, none of the listeners or controls are attached.
        if (mapView.getBaiduMap() == null) return;
        mapView.applyMapType();
        // A long press adds a base station at that point, and a tap shows the coverage value
        // there.
        mapView.setLongPressListener(point -> addBaseStation((double[]) point));
        mapView.setClickListener(point -> showCoverageValue((double[]) point));
        mapView.setAutoZoomControl(true);
        mapView.setMeRipple(true);
        mapView.setInteractive(true);
    }

    void chooseLanguage(String code) {
        // Choosing the saved language does nothing; any other choice is saved, and the activity is
        // recreated so every view is rebuilt in that language.
        if (code.equals(Localizer.getSavedLanguage(this))) return;
        Localizer.saveLanguage(this, code);
        recreate();
    }

    void addBaseStation(double[] point) {
        List<BaseStationStore.BaseStation> stations = new ArrayList<>(BaseStationStore.loadBaseStations(this));
        // New stations are named with a running number, so with two stations already saved the new
        // one gets 3; each takes the service's current zone and channel.
        stations.add(new BaseStationStore.BaseStation("基站 " + (stations.size() + 1), point[0], point[1], SurveyService.zone, SurveyService.channel));
        BaseStationStore.saveBaseStations(this, stations);
        mapView.reloadMarkers();
        message("已添加基站 " + stations.size());
    }

    void showCoverageValue(double[] point) {
        // No info window is shown when valueAt gives null; otherwise the first element is rounded
        // to whole dBm.
        double[] value = CoverageUtils.valueAt(coverage, point[0], point[1]);
        if (value != null) mapView.showInfoWindow(point[0], point[1], Math.round(value[0]) + " dBm");
    }

    // Every level with its lower bound in dBm; the last level lies below the last bound.
    String legend() {
        StringBuilder text = new StringBuilder();
        double[] bounds = SignalLevels.LEVEL_THRESHOLDS;
        // With bounds {-70, -85} and three labels, the legend reads ≥-70, ≥-85, <-85; any label
        // beyond the bounds also prints "<" the last bound.
        for (int i = 0; i < SignalLevels.LEVEL_LABELS.length; i++)
            text.append(Localizer.translate(this, SignalLevels.LEVEL_LABELS[i]))
                    .append(i < bounds.length ? " ≥" + (int) bounds[i] : " <" + (int) bounds[bounds.length - 1]).append("  ");
        return text.append("dBm").toString();
    }

    List<double[]> loadPoints() throws Exception {
        // Asks for downsampled points from time 0 to now, passing 3000 and no filters.
        return database(database -> database.loadDownsampledPoints(0, System.currentTimeMillis(), 3000, null, null, null));
    }

    JSONArray trackPoints() throws Exception {
        JSONArray points = new JSONArray();
        // Each point becomes a three-element array of its first three values.
        for (double[] point : loadPoints()) points.put(new JSONArray().put(point[0]).put(point[1]).put(point[2]));
        return points;
    }

    void showRecords() throws Exception {
        StringBuilder text = new StringBuilder();
        database(database -> {
            // Recent rows, segment summaries and channel summaries are each appended one per line,
            // fields joined by " · ", all from one database connection.
            for (String[] row : database.loadRecentRows(0, System.currentTimeMillis())) text.append(String.join(" · ", row)).append('\n');
            for (String[] row : database.loadSegmentSummaries()) text.append(String.join(" · ", row)).append('\n');
            for (String[] row : database.loadChannelSummaries()) text.append(String.join(" · ", row)).append('\n');
            return null;
        });
        recordsView.setText(text.toString().trim());
    }

    long[] range(EditText from, EditText to) {
        long now = System.currentTimeMillis();
        // Hours may be fractional. For example, from 24 and to 0 gives now minus 86,400,000 ms up
        // to now. A non-number throws NumberFormatException into run.
        return new long[]{now - (long) (Double.parseDouble(from.getText().toString().trim()) * 3600_000L),
                now - (long) (Double.parseDouble(to.getText().toString().trim()) * 3600_000L)};
    }

    interface Query<T> { T run(CoverageDatabase database) throws Exception; }

    // Each use opens the database and closes it again.
    <T> T database(Query<T> query) throws Exception {
        // try-with-resources closes the database even when the query throws; the query's result is
        // returned after the close.
        try (CoverageDatabase database = new CoverageDatabase(this)) { return query.run(database); }
    }

    interface Action { void run() throws Exception; }

    void background(Action action) {
        // Each call starts a new thread, and errors still reach the message view through run.
        new Thread(() -> run(action), "main-action").start();
    }

    void run(Action action) {
        // Any exception, including parse and validation failures, is shown as its message, or as
        // its toString when the message is null.
        try { action.run(); } catch (Exception error) { message(error.getMessage() == null ? error.toString() : error.getMessage()); }
    }

    void message(String text) {
        // Posts to the main thread, so worker threads can call it; nothing is shown while
        // messageView is still null.
        handler.post(() -> { if (messageView != null) messageView.setText(Localizer.translateMessage(text)); });
    }

    void heading(String title) {
        TextView view = text(title);
        view.setTextSize(18);
        view.setPadding(0, 24, 0, 8);
    }

    TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        root.addView(view);
        return view;
    }

    Button button(String label, Action action) {
        Button button = new Button(this);
        button.setText(label);
        // Every click goes through run, so thrown exceptions become messages.
        button.setOnClickListener(view -> run(action));
        root.addView(button);
        return button;
    }

    EditText field(String hint, String key, String fallback) {
        text(hint);
        EditText field = new EditText(this);
        field.setHint(Localizer.translate(this, hint));
        // Reading through getAll keeps ints and strings alike for String.valueOf; for example, a
        // radioId stored as 7 shows as "7".
        Object stored = key == null ? null : prefs.getAll().get(key);
        field.setText(stored == null ? fallback : String.valueOf(stored));
        root.addView(field);
        return field;
    }

    void check(String label, String key, boolean fallback) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(prefs.getBoolean(key, fallback));
        // apply saves asynchronously, so checkbox changes persist at once without the save button.
        box.setOnCheckedChangeListener((view, checked) -> prefs.edit().putBoolean(key, checked).apply());
        root.addView(box);
    }
}
