/*
 * Runs one coverage survey as an Android service and publishes its live state through static
 * volatile fields that the screen and remote control read. onStartCommand loads the licence and
 * builds the StationSession and optional PTT test trigger, and any failure there ends the start.
 * It then opens a database segment for a fresh session id, registers phone GPS, optionally starts
 * the radio GPS receiver, starts sync and remote polling, and finally starts the station. Station
 * callbacks update the shared fields, and onRssi stores a sample that combines the reading with
 * the latest location, radio GPS report, channel and call data. onDestroy closes everything it
 * opened, but only if the start reached the point where active is set.
 */
package cn.miteria.survey;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import app.device.DeviceNoticeStore;
import app.device.DisplayFrames;
import app.device.FrameInfo;
import app.device.RecordingStatus;
import app.device.RemoteCommandClient;
import app.device.SampleSyncClient;
import app.device.ScanTiming;
import app.device.SecureAuthStore;
import app.device.SpeechPrompts;

/** Runs one survey: licence, radio session, phone and radio GPS, recording, sync and remote control. */
public class SurveyService extends Service implements StationSession.ConnectionListener, LocationListener {
    /**
     * These fields are volatile so a write on one thread becomes visible to readers on another
     * without locking; the status strings are never reset, so they keep their last text after the
     * survey stops.
     */
    public static volatile String status = "未开始", syncStatus = "服务器同步：未启用", remoteStatus = "网页遥控：未启用";
    public static volatile String phoneLocationStatus = "手机定位：未开始";
    /**
     * The active flag stops a second start and tells onDestroy whether there is anything to close;
     * stopping is true only while onDestroy tears down.
     */
    public static volatile boolean active, stopping, receiving, transmitting;
    public static volatile Double rssi;
    /**
     * rssiAt is taken from elapsedRealtime, time since boot, while lastCallAt is wall-clock
     * milliseconds, so the two cannot be compared directly.
     */
    public static volatile long rssiAt, lastCallAt;
    public static volatile Location location;
    public static volatile Integer zone, channel, power, lastCallFrom, lastCallGroup;
    public static volatile String zoneName, channelName, radioModel, radioSerial, radioFirmware, radioScreen = "";
    /**
     * Set only after a successful start and cleared in onDestroy; the static helpers copy it to a
     * local once so a concurrent clear cannot null it between the check and the use.
     */
    static volatile SurveyService running;

    StationSession station;
    CoverageDatabase database;
    String session;
    RadioGpsReceiver radioGps;
    /**
     * Written by the radio GPS listener and read by onRssi, which attaches the latest report to
     * each sample.
     */
    volatile RadioGpsReceiver.Report radioReport;
    SampleSyncClient sync;
    RemoteCommandClient remote;
    PttTestTrigger ptt;
    boolean trunkMode, filter;
    /**
     * Counts samples stored in this run; it is reset at each start and shown in the status text.
     */
    long recorded;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a survey runs is ignored; START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (active) return START_NOT_STICKY;
        SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Licence, station and test timing share one try, so any failure leaves station null and
        // active false, and onDestroy then skips all cleanup because nothing else has been opened
        // yet.
        try {
            DeviceLicense.loadLicense(this);
            station = new StationSession(this, prefs.getString("host", ""), prefs.getInt("radioId", 1),
                    SecureAuthStore.getAuth(this, "auth"), this);
            if (prefs.getBoolean("testEnabled", false)) {
                // Prefs hold seconds and the trigger takes milliseconds: the defaults of 60 and 5
                // become 60000 and 5000 ms, and they are validated first so bad timing fails the
                // start.
                int interval = prefs.getInt("testInterval", 60), duration = prefs.getInt("testDuration", 5);
                ScanTiming.validateScanTiming(interval, duration);
                ptt = new PttTestTrigger(pttCallback(), interval * 1000L, duration * 1000L);
            }
        } catch (Exception error) {
            status = "启动失败：" + error.getMessage();
            station = null;
            stopSelf();
            return START_NOT_STICKY;
        }
        // running and active are set only from here on, which the static helpers and onDestroy
        // depend on.
        running = this;
        active = true;
        recorded = 0;
        trunkMode = prefs.getBoolean("trunkMode", false);
        filter = prefs.getBoolean("rxFilter", false);
        database = new CoverageDatabase(this);
        database.interruptRecordingSegments();
        // One random id keys the segment, every sample stored in onRssi and the stopSegment call
        // in onDestroy.
        session = UUID.randomUUID().toString();
        database.startSegment(session);
        try {
            ((LocationManager) getSystemService(LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            phoneLocationStatus = "手机定位：等待定位";
        } catch (SecurityException | IllegalArgumentException error) {
            phoneLocationStatus = "手机定位：无权限";
        }
        if (prefs.getBoolean("radioGpsEnabled", false)) {
            // The receiver uses the same host as the station, asks about the connection through
            // deviceConnected, and each report replaces radioReport.
            radioGps = new RadioGpsReceiver(this, prefs.getString("host", ""), new RadioGpsReceiver.Listener() {
                @Override public boolean isConnected() { return deviceConnected(); }
                @Override public void onReport(RadioGpsReceiver.Report report) { radioReport = report; }
            });
            radioGps.start();
        }
        sync = new SampleSyncClient(this);
        sync.startScheduledUpload();
        remote = new RemoteCommandClient(this);
        remote.schedulePolling();
        if (ptt != null) ptt.startTicker();
        // The station starts last, so the database, sync, remote and trigger all exist before it
        // can call back.
        station.start();
        SpeechPrompts.announce(this, "start", null);
        return START_NOT_STICKY;
    }

    /**
     * Lets PttTestTrigger drive the station: a transmit is allowed only while a station exists and
     * reports PTT available, and trigger messages become the status.
     */
    PttTestTrigger.PttCallback pttCallback() {
        return new PttTestTrigger.PttCallback() {
            @Override public boolean canTrigger() { return station != null && station.isPttAvailable(); }
            @Override public void startTransmit() throws IOException { station.beginPtt(); }
            @Override public void stopTransmit() { station.releasePttNow(); }
            @Override public void log(String message) { status = message; }
        };
    }

    @Override
    public void onDestroy() {
        if (active) {
            // stopping is raised first, and location updates are removed before anything closes,
            // so no new fix arrives during teardown.
            stopping = true;
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
            if (ptt != null) ptt.close();
            if (radioGps != null) radioGps.close();
            remote.close();
            station.close();
            sync.close();
            // The segment is stopped with the same session id before the database closes.
            database.stopSegment(session);
            database.close();
            SpeechPrompts.announce(this, "stop", null);
            status = "已停止 · 已记录 " + recorded + " 条";
        }
        // These are cleared even when active was false, so a failed start also leaves every flag
        // down.
        running = null;
        active = stopping = receiving = transmitting = false;
        super.onDestroy();
    }

    // Manual PTT from the screen: held until released, only while the survey runs in test mode.
    public static boolean pressPtt(boolean down) {
        SurveyService service = running;
        // Returns false when no survey runs or test mode is off, because then there is no trigger.
        if (service == null || service.ptt == null) return false;
        if (!down) { service.ptt.reset(); return true; }
        // A press asks for a hold of up to 60000 ms, one minute, unless a release resets it first.
        return service.ptt.pressFor(60_000);
    }

    public static boolean deviceConnected() {
        SurveyService service = running;
        return service != null && service.station != null && service.station.isConnected();
    }

    public static boolean remoteVolumeSupported() {
        SurveyService service = running;
        return service != null && service.station != null && service.station.isVolumeKnown();
    }

    public static Integer remoteVolumeLevel() {
        // Gives null when no survey runs or the station does not know its volume.
        return remoteVolumeSupported() ? running.station.getVolumeLevel() : null;
    }

    public static boolean remotePttEnabled() {
        SurveyService service = running;
        return service != null && service.station != null && service.station.isPttAvailable();
    }

    public static JSONObject executeRemote(JSONObject command) throws Exception {
        SurveyService service = running;
        // With no survey running, callers get an IOException carrying a readable message instead
        // of a reply.
        if (service == null || service.station == null) throw new IOException("采集未运行");
        return service.station.executeControl(command);
    }

    @Override public void onStatus(String text) { status = text; }

    @Override
    public void onConnectedChanged(boolean connected) {
        // Every change is announced, but only a connect updates the status and sends the notice
        // line.
        SpeechPrompts.announce(this, connected ? "connected" : "disconnected", null);
        if (!connected) return;
        status = "已连接 · 对讲机 ID " + station.getRadioId();
        // The notice is sent on its own thread so the callback is not held up; a failed send is
        // only logged under RSSINotice.
        new Thread(() -> {
            try {
                station.sendRaw(DisplayFrames.noticeFrame(1, NameSanitizer.decorate(DeviceNoticeStore.getDeviceNoticeLine(this))));
            } catch (Exception error) {
                Log.i("RSSINotice", "notice not sent: " + error.getMessage());
            }
        }, "radio-notice").start();
    }

    @Override
    public void onRssi(int radioId, Double dbm) {
        // The reading and its time are kept even when the sample is not stored.
        rssi = dbm;
        rssiAt = SystemClock.elapsedRealtime();
        // When RecordingStatus.recordsRssi rejects the reading, only the status text is rebuilt,
        // with no call ids.
        if (!RecordingStatus.recordsRssi(filter, receiving)) {
            status = RecordingStatus.buildStatusText(trunkMode, filter, false, null, null, recorded);
            return;
        }
        database.insertSample(session, radioId, dbm, location, radioReport, zone, channel, channelName,
                receiving ? lastCallFrom : null, receiving ? lastCallGroup : null, receiving ? "rx" : null);
        recorded++;
        status = RecordingStatus.buildStatusText(trunkMode, filter, receiving, lastCallFrom, lastCallGroup, recorded);
        SpeechPrompts.announce(this, "rssi", dbm);
    }

    @Override
    public void onRxEvent(FrameInfo info) {
        // Each event sets receiving from its matched flag; an unmatched event clears it but keeps
        // the last call ids and time.
        receiving = info.matched;
        if (!info.matched) return;
        lastCallFrom = info.sourceId;
        lastCallGroup = info.targetId;
        lastCallAt = System.currentTimeMillis();
    }

    @Override public void onTransmitting(boolean value) { transmitting = value; }

    @Override
    public void onChannelState(Integer zoneId, Integer channelId, Integer powerLevel) {
        // The comparison runs before the assignment, so only a change to a different non-null
        // channel is announced; Integer equals compares by value.
        if (channelId != null && !channelId.equals(channel)) SpeechPrompts.announce(this, "channel", channelId);
        zone = zoneId; channel = channelId; power = powerLevel;
    }

    @Override
    public void onIdentity(String model, String radioName, String firmwareVersion) {
        radioModel = model; radioSerial = radioName; radioFirmware = firmwareVersion;
    }

    @Override public void onZoneAlias(String name) { zoneName = name; }
    @Override public void onChannelAlias(String name) { channelName = name; }
    @Override public void onScanMap(Map map) { radioScreen = new JSONObject(map).toString(); }
    /**
     * The cause is appended directly, with no separator.
     */
    @Override public void onPttRelease(String cause) { status = "PTT 已释放" + cause; }

    @Override
    public void onLocationChanged(Location fix) {
        location = fix;
        // Accuracy is rounded to whole metres, so 4.6 shows as 5.
        phoneLocationStatus = "手机定位：精度 " + Math.round(fix.getAccuracy()) + " 米";
    }

    @Override public void onProviderDisabled(String provider) { phoneLocationStatus = "手机定位：GPS 已关闭"; }
}
