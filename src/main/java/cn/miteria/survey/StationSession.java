/*
 * Keeps one authenticated xNL link to a radio, reached by a network host or a Bluetooth address,
 * and reconnects it in a loop until close is called. start runs runConnectionLoop on its own
 * thread, which reads each frame and passes it to handlePacket. handlePacket answers the master
 * announcement and the auth challenge, marks the session ready, and checks the reported radio ID;
 * only after that ID matches does it report the link as connected and pass decoded events to the
 * ConnectionListener. All outgoing data goes through the synchronized sendPayload and sendFrame,
 * so transaction IDs and sequence numbers stay in order. Control commands share controlBusy and
 * capture connectionGeneration, which failPendingRequests increments on each teardown so stale
 * commands fail. Pending PTT and web-held key releases are stored in shared preferences so a later
 * session on the same radio can finish them.
 */
package cn.miteria.survey;

import app.device.AuthConfigParser;
import app.device.SecureSession;
import app.device.BomTextDecoder;
import app.device.RemoteKeyCodes;
import app.device.DeviceAddress;
import app.device.FrameBuffer;
import app.device.FrameCodec;
import app.device.FrameInfo;
import app.device.RateLimiter;
import app.device.RssiConnection;
import app.device.PacketDecoder;
import app.device.XnlFrameCodec;
import device.ZoneDisplay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns one encrypted xNL connection from handshake to close. */
public final class StationSession implements AutoCloseable {
    /**
     * Callbacks are raised from the reader thread, the poll and release timers, or control
     * callers, so implementations must tolerate calls from several threads; only onStatus and
     * onRssi have no default.
     */
    public interface ConnectionListener {
        /** Called when the link to the configured radio becomes verified or is lost. */
        default void onConnectedChanged(boolean connected) {}
        void onStatus(String text);
        default void onRadioIdentified(int radioId) {}
        default void onTransmitting(boolean active) {}
        default void onChannelState(Integer zoneId, Integer channelId, Integer powerLevel) {}
        default void onIdentity(String model, String radioName, String firmwareVersion) {}
        default void onRxEvent(FrameInfo info) {}
        /**
         * dbm is the value FrameCodec.decodeSignedFixed reads from the bytes that follow the
         * four-byte reply header of an RSSI reply.
         */
        void onRssi(int radioId, Double dbm);
        default void onMessage(String text) {}
        //解析出的点表条目，带来名称和ID信息
        default void onLabel(String name, int id) {}
        /**
         * Receives whatever PacketDecoder.decodeFrame returns for a broadcast payload, and only
         * when that result is non-null.
         */
        default void onScanMap(Map map) {}
        default void onZoneAlias(String zoneName) {}
        default void onChannelAlias(String channelName) {}
        /**
         * Called each time a PTT release is sent, retried, refused or confirmed; the cause string
         * is passed through as given.
         */
        default void onPttRelease(String cause) {}
    }

    /**
     * Log tag for connection-interruption warnings; most other log lines use their own topic tags.
     */
    private static final String TAG = "RSSIConnection";
    /**
     * Pause between reconnect attempts on network links, in milliseconds.
     */
    private static final long IDLE_HANDSHAKE_MS = 3_000L;
    /**
     * Longer pause between reconnect attempts when the address is a Bluetooth address.
     */
    private static final long IDLE_HANDSHAKE_BT_MS = 8_000L;
    /**
     * Preference keys for a web-held key: they are written together before the press is sent and
     * removed together once its release is sent.
     */
    private static final String PREF_WEB_HELD_KEY = "webHeldKey";
    private static final String PREF_WEB_HELD_KEY_HOST = "webHeldKeyHost";
    private static final String PREF_WEB_HELD_KEY_ID = "webHeldKeyId";

    /**
     * Single thread that runs the PTT release retry task; once close shuts it down, releasePttNow
     * no longer schedules retries.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Allows one control operation at a time across executeControl and testPttPress; pollRadio
     * also skips its slower getters while it is set.
     */
    public final AtomicBoolean controlBusy = new AtomicBoolean();
    /**
     * Maps a transaction ID to a future that completePendingReply completes with null when a
     * type-12 acknowledgement for that ID arrives; sendKeyPress uses it to wait for the press.
     */
    public final ConcurrentHashMap<Integer, CompletableFuture<byte[]>> pendingReplies = new ConcurrentHashMap<>();
    /**
     * Waiters keyed by opcode and field rather than by transaction ID; dispatchReplies completes
     * every waiter that matches a type-11 payload.
     */
    public final CopyOnWriteArrayList<PendingReply> replyWaiters = new CopyOnWriteArrayList<>();
    /**
     * Transaction ID to {send time from elapsedRealtime, opcode}, used only to log acknowledgement
     * delay; it is cleared on each reconnect.
     */
    public final ConcurrentHashMap<Integer, long[]> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Send times of RSSI queries by transaction ID; sendPayload drops entries older than 30
     * seconds each time it records a new RSSI query.
     */
    public final ConcurrentHashMap<Integer, Long> pendingRssiTimes = new ConcurrentHashMap<>();

    public final SecureSession crypto;
    public final Context appContext;
    public final String address;
    public final int requestedRadioId;
    public final ConnectionListener listener;
    /**
     * Value from 0 to 255 written into byte 3 of the challenge reply; the default is 2 for
     * Bluetooth and 1 for network links.
     */
    public final int authenticationIndex;
    /**
     * Value from 0 to 255 written into byte 2 of the challenge reply; the default is 0x0D for
     * Bluetooth and 0x0A for network links.
     */
    public final int deviceType;
    /**
     * Holds broadcast payloads received before the radio ID is known; they are drained and
     * dispatched once the ID matches.
     */
    public final FrameBuffer messages = new FrameBuffer();
    public final RecordParser labelParser = new RecordParser();

    /**
     * Set to false by close or by identify-only mode, which ends both the read loop and the
     * reconnect loop.
     */
    public volatile boolean keepRunning = true;
    /**
     * True from a successful type-7 auth result until the connection ends; it does not mean the
     * radio ID has been checked yet.
     */
    public volatile boolean ready;
    /**
     * Source address that the radio assigns in the auth result and that every outgoing data frame
     * carries.
     */
    public int sourceId;
    /**
     * Destination address taken from bytes 8-9 of the master announcement.
     */
    public int selectorId;
    /**
     * Taken from byte 1 of the auth result; it forms the high byte of every transaction ID.
     */
    public int sessionId;
    /**
     * Low byte counter for transaction IDs, reset to 1 on each connection.
     */
    public int messageNumber;
    /**
     * Frame sequence counter, sent modulo 8 and reset to 1 on each connection.
     */
    public int xnlSequence;
    /**
     * Zero until the radio ID reply arrives; every event path compares it with requestedRadioId
     * before using radio data.
     */
    public volatile int sessionRadioId;
    public Integer trackedZoneId;
    public Integer trackedChannelId;
    public Integer trackedPowerLevel;
    /**
     * Updated from volume read replies and volume broadcasts, and cleared to null by
     * failPendingRequests.
     */
    public volatile Integer trackedVolumeLevel;
    /**
     * True only after a volume read reply has parsed; executeControl refuses volume changes until
     * then.
     */
    public volatile boolean volumeKnown;
    public long lastVolumeRequestMs;
    /**
     * True once a release has been asked for; the retry timer and the transmitter-off handlers act
     * only while it is set.
     */
    public volatile boolean releaseRequested;
    /**
     * Incremented by failPendingRequests on each teardown; commands capture it and fail in
     * checkRequest when it changes.
     */
    public volatile int connectionGeneration;

    /**
     * One waiter for a reply with a given opcode and field; it completes with a copy of the
     * payload, or fails with the nonzero status byte as the message.
     */
    public static final class PendingReply {
        public final CompletableFuture<byte[]> reply = new CompletableFuture<>();
        public final int code;
        public final int field;

        public PendingReply(int code, int field) {
            this.code = code;
            this.field = field;
        }
    }

    /**
     * Replaced by a new connection object at the start of each pass of runConnectionLoop.
     */
    public volatile RssiConnection radio;
    /**
     * Stream of the current connection; it is written only inside the synchronized sendFrame.
     */
    public DataOutputStream output;
    /**
     * Created when auth succeeds to run pollRadio every second, and shut down when that connection
     * ends or the session closes.
     */
    public ScheduledExecutorService idleService;
    public Thread radioThread;
    /**
     * Tracks whether the last RX event matched; its false-to-true edge triggers an immediate RSSI
     * query.
     */
    public volatile boolean inTransmission;
    /**
     * Set when a key-up is requested and cleared only by clearPttRelease; while true, new PTT is
     * refused and RSSI polling pauses.
     */
    public volatile boolean transmitterKeyRequested;
    /**
     * Handle of the 500 ms release retry task, so that only one runs at a time and clearPttRelease
     * can cancel it.
     */
    public ScheduledFuture<?> releaseTask;
    /**
     * Set only during testPttPress; handlePacket completes it with the elapsedRealtime at which
     * the radio reports transmitter state 1.
     */
    public volatile CompletableFuture<Long> confirmedTxFuture;
    /**
     * When set, receives payloads with opcodes 0x8401, 0x8409, 0xB401 and 0xB409.
     */
    public volatile Consumer<byte[]> messageConsumer;
    /**
     * Last value passed to onConnectedChanged, so setReady forwards only changes.
     */
    public boolean lastLinkConnected;
    public String trackedZoneName;
    public long zoneNameRequestedMs;
    public Integer zoneIdentity;
    /**
     * Index of the ZoneDisplay mode tried for the zone name: it starts from the saved preference,
     * moves up when a reply is rejected, and is saved when a name parses.
     */
    public int zoneDisplayLayout;

    public String trackedChannelName;
    public long channelNameRequestedMs;
    /**
     * Zone and channel that the current channel name request belongs to; a change in either resets
     * the name.
     */
    public Integer channelNameZoneId;
    public Integer channelNameChannelId;
    public volatile String modelName;
    public volatile String radioName;
    public volatile String firmwareVersion;
    /**
     * Time of the last identity request, so pollRadio repeats it at most every 30 seconds.
     */
    public volatile long lastIdentityRequestMs;
    public volatile long lastRssiRequestMs;
    /**
     * Replaced on each reconnect so a lost RSSI reply from the old link cannot block queries on
     * the new one.
     */
    public RateLimiter rssiLimiter = new RateLimiter();
    /**
     * Count of poll ticks since connect; every fifth tick runs the slower getters.
     */
    public int pollCycle;

    /**
     * Reads the auth config, checks its ranges and key shape, and builds the SecureSession; any
     * parse or range error makes the constructor throw.
     */
    public StationSession(Context context, String address, int requestedRadioId, String authenticationConfiguration,
                          ConnectionListener listener) throws Exception {
        appContext = context;
        this.address = address;
        this.requestedRadioId = requestedRadioId;
        this.listener = listener;
        JSONObject config = AuthConfigParser.parseAuthConfig(authenticationConfiguration);
        JSONObject bluetoothConfig = config.optJSONObject("bluetooth");
        // For a Bluetooth address with a "bluetooth" object, every setting is read from that
        // object under the plain key names; without it, the top level is used with the
        // bluetooth-prefixed names for index and type.
        if (DeviceAddress.isBtAddress(address) && bluetoothConfig != null) config = bluetoothConfig;
        int defaultAuthenticationIndex = DeviceAddress.isBtAddress(address) ? 2 : 1;
        authenticationIndex = DeviceAddress.isBtAddress(address) && bluetoothConfig == null
                ? config.optInt("bluetoothAuthenticationIndex", defaultAuthenticationIndex)
                : config.optInt("authenticationIndex", defaultAuthenticationIndex);
        int defaultDeviceType = DeviceAddress.isBtAddress(address) ? 0x0D : 0x0A;
        deviceType = DeviceAddress.isBtAddress(address) && bluetoothConfig == null
                ? config.optInt("bluetoothDeviceType", defaultDeviceType)
                : config.optInt("deviceType", defaultDeviceType);
        //index device_type 值必须在 [0, 255] 之间
        if (authenticationIndex < 0 || authenticationIndex > 255
                || deviceType < 0 || deviceType > 255) throw new Exception("");
        // The key must have exactly four parts; each must pass parseKeyPart, as must delta and
        // initialSum.
        JSONArray key = config.getJSONArray("key");
        if (key.length() != 4) throw new Exception("认证文件格式错误");
        long[] secret = new long[4];

        try {
            for (int i = 0; i < secret.length; i++) secret[i] = parseKeyPart(key.get(i));
            long delta = parseKeyPart(config.get("delta"));
            // initialSum is optional and is taken as 0 when the config has no such entry.
            long initialSum = parseKeyPart(config.opt("initialSum") == null ? 0 : config.get("initialSum"));
            // Any exception FrameCodec.encipher throws for these values propagates out of the
            // constructor; the enciphered block itself is discarded.
            FrameCodec.encipher(new byte[8], secret, delta, initialSum);
            crypto = new SecureSession(secret, delta, initialSum);
        } finally {
            // The local key array is cleared whether construction succeeds or throws.
            Arrays.fill(secret, 0L);
        }
        //临时密钥使用完，就立刻置零
    }

    // Accepts a JSON number or a decimal/hex string and requires an unsigned 32-bit value.
    public static long parseKeyPart(Object value) {
        // Long.decode accepts decimal, 0x or # hex and leading-zero octal, so "0xFFFFFFFF" gives
        // 4294967295 and passes, while "-1" fails the range check; JSON numbers are truncated by
        // longValue, so 7.9 becomes 7.
        long part = value instanceof Number ? ((Number) value).longValue() : Long.decode(value.toString());
        if (part < 0L || part > 0xFFFFFFFFL) throw new IllegalArgumentException("");
        return part;
    }

    public boolean isConnected() {
        // Connected means the read loop is running, auth has succeeded and the radio reported the
        // requested ID.
        return keepRunning && ready && sessionRadioId == requestedRadioId;
    }

    public Integer getVolumeLevel() {
        return trackedVolumeLevel;
    }

    //如果 volumeKnown 为真，说明音量数值从对讲机里读到过。
    public boolean isVolumeKnown() {
        // Volume counts as known only while the link is also connected, because
        // failPendingRequests clears it on each teardown.
        return isConnected() && volumeKnown;
    }

    public int getRadioId() {
        return requestedRadioId;
    }

    /**
     * PTT is offered only on network links, only on a verified link, and only when no earlier
     * key-up is still waiting for release.
     */
    public synchronized boolean isPttAvailable() {
        return !DeviceAddress.isBtAddress(address) && keepRunning && ready && sessionRadioId == requestedRadioId
                && !transmitterKeyRequested;
    }

    // Prevent simultaneous commands on the single ordered XNL channel.
    public JSONObject executeControl(JSONObject request) throws IOException, InterruptedException,
            ExecutionException, TimeoutException, JSONException {
        // The request must carry target_radio_id and action; the generation captured here is
        // checked again before each radio request and at the end.
        int actualRadioId = request.getInt("target_radio_id");
        int expectedGeneration = connectionGeneration;
        checkRequest(actualRadioId, expectedGeneration);
        // A second caller is rejected at once instead of waiting, because replies on the single
        // channel are matched only by opcode and field.
        if (!controlBusy.compareAndSet(false, true)) throw new IOException("已有控制操作正在执行");
        try {
            String operation = request.getString("action");
            JSONObject result = new JSONObject();
            if (operation.equals("key")) {
                // Key press duration defaults to 120 ms and must lie from 80 to 1000 ms.
                int duration = request.optInt("duration_ms", 120);
                if (duration < 80 || duration > 1000) throw new IOException("按键持续时间无效");
                sendKeyPress(request.getString("key"), duration, actualRadioId, expectedGeneration);
                result.put("status", "sent");
                result.put("transport_ack", true);
            } else if (operation.equals("volume")) {
                String direction = request.getString("direction");
                if (!direction.equals("") && !direction.equals("down")) throw new IOException("音量方向无效");
                if (!isVolumeKnown()) throw new IOException("");
                // Sends the step command and waits for the reply with opcode 0x8406 and the step
                // as field, then reads with field 0x80 and returns the level parsed from that read
                // reply.
                request(RemoteKeyCodes.buildVolumeCommand(direction.equals("") ? 1 : 2),
                        0x8406, direction.equals("") ? 1 : 2, actualRadioId, expectedGeneration);
                int actualVolume = RemoteKeyCodes.parseVolumeReply(request(RemoteKeyCodes.buildVolumeCommand(0x80),
                        0x8406, 0x80, actualRadioId, expectedGeneration));
                result.put("status", "verified");
                result.put("volume_level", actualVolume);
            } else if (operation.equals("power")) {
                String level = request.getString("level");
                if (!level.equals("") && !level.equals("high")) throw new IOException("");
                byte power = (byte) (level.equals("") ? 0 : 3);
                // Writes the power level, then reads it back; bytes 4-5 of the read reply must
                // equal the requested byte, and a reply shorter than 6 bytes gives -1, which never
                // matches.
                request(new byte[]{4, 8, 0, power}, 0x8408, 0, actualRadioId, expectedGeneration);
                byte[] reading = request(new byte[]{}, 0x8408, 0x80, actualRadioId, expectedGeneration);
                int actualPower = reading.length >= 6 ? FrameCodec.readUint16BE(reading, 4) : -1;
                if (actualPower != power) throw new IOException("功率回读不一致");
                result.put("status", "verified");
                result.put("power_level", power);
            } else if (operation.equals("channel")) {
                String direction = request.getString("direction");
                if (!direction.equals("next") && !direction.equals("previous")) throw new IOException("信道方向无效");
                // Without a previously tracked channel the change cannot be confirmed, so the
                // command fails after stepping.
                Integer beforeChannel = trackedChannelId;
                byte step = (byte) (direction.equals("next") ? 3 : 4);
                // The acknowledgement is optional; the read-back below confirms the change.
                try { request(new byte[]{}, 0x840D, step, actualRadioId, expectedGeneration); }
                catch (TimeoutException ignored) { }
                // Short pause so the read-back sees the new channel rather than the old one.
                Thread.sleep(250);
                byte[] reading = request(new byte[]{}, 0x840D, 0x80, actualRadioId, expectedGeneration);
                // Bytes 4-5 of the read reply are the zone and bytes 6-7 the channel; success
                // requires the channel to differ from the one before the step.
                if (reading.length < 8 || beforeChannel == null || FrameCodec.readUint16BE(reading, 6) == beforeChannel)
                    throw new IOException("信道变化尚未确认");
                result.put("status", "verified");
                result.put("zone", FrameCodec.readUint16BE(reading, 4));
                result.put("channel", FrameCodec.readUint16BE(reading, 6));
            } else if (operation.equals("")) {
                // Web PTT defaults to 1000 ms, must lie from 100 to 2000 ms, and is refused when
                // the trunkMode or testEnabled preference is set.
                int duration = request.optInt("duration_ms", 1000);
                // Web PTT is a bounded short key-up.
                if (duration < 100 || duration > 2000 || !isPttAvailable()
                        || appContext.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("trunkMode", false)
                        || appContext.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("testEnabled", false))
                    throw new IOException("当前连接或模式不支持网页PTT");
                try {
                    // The generation check and the key-up run under the same lock as teardown
                    // paths, so a reconnect cannot slip between them.
                    synchronized (this) {
                        checkRequest(actualRadioId, expectedGeneration);
                        beginPtt();
                    }
                    Thread.sleep(duration);
                } finally {
                    // Runs even when beginPtt throws or the sleep is interrupted; releasePttNow
                    // returns at once if nothing was keyed.
                    releasePttNow();
                }
                result.put("status", "sent");
            } else {
                throw new IOException("不支持的控制命令");
            }
            // A reconnect during the command makes it fail even if every step was answered.
            checkRequest(actualRadioId, expectedGeneration);
            return result;
        } finally {
            // Cleared on every exit path, including exceptions, so a failed command does not block
            // later ones.
            controlBusy.set(false);
        }
    }

    /** Manual-only PTT timing test.  Debug builds only; normal browser PTT uses executeControl. */
    public void testPttPress() throws IOException, InterruptedException, ExecutionException, TimeoutException {
        // Refuses to run unless the app's debuggable flag is set.
        if ((appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            throw new IOException("debug only");
        if (!controlBusy.compareAndSet(false, true))
            throw new IOException("control busy");
        try {
            synchronized (this) {
                // Requires a verified Bluetooth link, a tracked power level of 0, no pending
                // key-up and trunkMode off.
                if (!isConnected() || !DeviceAddress.isBtAddress(address)
                        || trackedPowerLevel == null || trackedPowerLevel != 0 || transmitterKeyRequested
                        || appContext.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("trunkMode", false))
                    throw new IOException("requires verified Bluetooth low power conventional channel");
                transmitterKeyRequested = true;
                releaseRequested = false;
                // The release-pending flag is committed before key-up so a later session can still
                // release; if commit fails, the key flag is undone and nothing is sent.
                if (!appContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                        .putBoolean("pttReleasePending", true).commit()) {
                    transmitterKeyRequested = false;
                    throw new IOException("cannot persist release");
                }
            }
            try {
                CompletableFuture<Long> confirmed = new CompletableFuture<>();
                confirmedTxFuture = confirmed;
                Log.i("", "press requested confirmedTxDurationMs=5000");
                sendPayload(new byte[]{});
                // Waits up to 3 seconds for handlePacket to report transmitter state 1; on timeout
                // the exception propagates and the finally block releases.
                long start = confirmed.get(3, TimeUnit.SECONDS);
                Log.i("", "confirmed TX start=" + start);
                // Holds until 5000 ms after the confirmed start, recomputing the remaining time
                // from elapsedRealtime; for example, a start at 10 000 and now at 11 200 sleeps 3
                // 800 ms.
                while (true) {
                    long remaining = start + 5000 - SystemClock.elapsedRealtime();
                    if (remaining <= 0) break;
                    Thread.sleep(remaining);
                }
            } finally {
                confirmedTxFuture = null;
                releasePttNow();
                Log.i("", "release requested");
            }
        } finally {
            controlBusy.set(false);
        }
    }

    /**
     * Marks the key as requested and commits pttReleasePending before sending key-up, so a session
     * that dies mid-transmission leaves a release that the next verified session resumes.
     */
    public synchronized void beginPtt() throws IOException {
        if (!isPttAvailable()) throw new IOException();
        transmitterKeyRequested = true;
        releaseRequested = false;
        if (!appContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("pttReleasePending", true).commit()) {
            transmitterKeyRequested = false;
            throw new IOException();
        }
        sendPayload(new byte[]{});
    }

    /**
     * Does nothing unless a key-up was requested; otherwise it marks the release as requested,
     * keeps one 500 ms retry task alive, and sends the release at once when the verified radio is
     * connected.
     */
    public synchronized void releasePttNow() {
        if (!transmitterKeyRequested) return;
        releaseRequested = true;
        // Keep retrying the release until the radio reports it.
        if (!scheduler.isShutdown()) {
            Future<?> task = releaseTask;
            // A new retry task is created only if none exists or the previous one has finished, so
            // repeated calls do not stack timers.
            if (task == null || task.isDone())
                releaseTask = scheduler.scheduleWithFixedDelay(this::releasePtt, 500, 500, TimeUnit.MILLISECONDS);
        }
        try {
            if (ready && sessionRadioId == requestedRadioId) {
                sendPayload(DeviceAddress.isBtAddress(address) ? new byte[]{} : new byte[]{});
                listener.onPttRelease("");
            }
        } catch (Exception ignored) {
            // Keep the persistent release pending for the next authenticated session.
            listener.onPttRelease("");
        }
    }

    /**
     * Called once the radio reports the transmitter off; it cancels the retry task without
     * interrupting it and clears the saved flag so the next session does not release again.
     */
    public final synchronized void clearPttRelease() {
        transmitterKeyRequested = false;
        releaseRequested = false;
        Future<?> task = releaseTask;
        if (task != null) task.cancel(false);
        releaseTask = null;
        appContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("pttReleasePending", false).commit();
        listener.onPttRelease("");
    }

    @Override
    public void close() {
        failPendingRequests();
        releasePttNow();
        scheduler.shutdownNow();
        keepRunning = false;
        crypto.close();
        ready = false;
        ScheduledExecutorService service = idleService;
        if (service != null) service.shutdownNow();
        Thread worker = radioThread;
        // Interrupting the worker cuts short its reconnect sleep; closing the connection unblocks
        // a pending read so the loop sees keepRunning false.
        if (worker != null) worker.interrupt();
        try {
            if (radio != null) radio.close();
        } catch (Exception ignored) {
            // The session is already disconnecting.
        }
    }

    /**
     * Presses a key, waits up to 3 seconds for the transport acknowledgement, and releases after
     * durationMs on a private timer; releaseStarted makes sure only one release is ever sent.
     */
    public final void sendKeyPress(String keyId, int durationMs, int expectedRadioId, int expectedGeneration)
            throws IOException, InterruptedException, ExecutionException {
        CompletableFuture<byte[]> release = new CompletableFuture<>();
        AtomicBoolean releaseStarted = new AtomicBoolean();
        Runnable releaseKey = () -> sendWebHeldKey(releaseStarted, expectedGeneration, expectedRadioId, keyId);
        ScheduledExecutorService localRelease = Executors.newSingleThreadScheduledExecutor();
        int transactionId = -1;
        try {
            synchronized (this) {
                checkRequest(expectedRadioId, expectedGeneration);
                // Persist the releasable state before sending the non-idempotent press.
                if (!appContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                        .putString(PREF_WEB_HELD_KEY, keyId)
                        .putInt(PREF_WEB_HELD_KEY_ID, expectedRadioId)
                        .putString(PREF_WEB_HELD_KEY_HOST, address).commit())
                    throw new IOException("");
                transactionId = sendPayload(RemoteKeyCodes.buildKeyPress(keyId, true));
                // Registered inside the same lock as the send; completePendingReply is also
                // synchronized, so the acknowledgement cannot be handled before the future is in
                // the map.
                pendingReplies.put(transactionId, release);
            }
            localRelease.schedule(releaseKey, durationMs, TimeUnit.MILLISECONDS);
            try {
                // A missing acknowledgement becomes an IOException; a teardown fails the future
                // through failPendingRequests, which arrives here as ExecutionException.
                release.get(3, TimeUnit.SECONDS);
            } catch (TimeoutException error) {
                throw new IOException("");
            }
            localRelease.shutdown();
            // Waits for the scheduled release to run, allowing the hold time plus 100 ms.
            localRelease.awaitTermination(durationMs + 100L, TimeUnit.MILLISECONDS);
        } finally {
            if (transactionId != -1) pendingReplies.remove(transactionId);
            // Releases on every exit path; if the timer already ran, the flag makes this call do
            // nothing.
            releaseKey.run();
            localRelease.shutdownNow();
        }
    }

    /**
     * Updates tracked volume from a successful volume read reply or from a 0xB406 broadcast whose
     * byte 3 is 1 (level in byte 4), then settles every waiter whose opcode and field match.
     */
    public final void dispatchReplies(byte[] frameData) {
        if (frameData.length >= 7 && RemoteKeyCodes.matchesResponse(frameData, 0x8406, 0x80) && frameData[2] == 0) {
            try { trackedVolumeLevel = RemoteKeyCodes.parseVolumeReply(frameData); volumeKnown = true; }
            catch (Exception ignored) { }
        }
        if (frameData.length >= 5 && FrameCodec.readUint16BE(frameData, 0) == 0xB406 && frameData[2] == 0
                && frameData[3] == 1) {
            trackedVolumeLevel = 0xFF & frameData[4];
        }
        for (PendingReply pending : replyWaiters) {
            if (!RemoteKeyCodes.matchesResponse(frameData, pending.code, pending.field)) continue;
            // A nonzero status in byte 2 fails the waiter with that status as an unsigned number,
            // for example 0x85 becomes "133"; success hands over a copy so later changes to the
            // buffer do not affect it.
            if (frameData[2] != 0) pending.reply.completeExceptionally(new IOException("" + (frameData[2] & 0xFF)));
            else pending.reply.complete(Arrays.copyOf(frameData, frameData.length));
        }
    }

    /**
     * The waiter is added before sending so a fast reply cannot be missed, the wait lasts 3
     * seconds, and the waiter is always removed afterwards.
     */
    public final byte[] request(byte[] payload, int opcode, int field, int expectedRadioId, int expectedGeneration)
            throws IOException, InterruptedException, ExecutionException, TimeoutException {
        PendingReply pending = new PendingReply(opcode, field);
        replyWaiters.add(pending);
        try {
            // Re-check and send atomically so teardown cannot leave this waiter
            // orphaned after its immediate failure sweep.
            synchronized (this) { checkRequest(expectedRadioId, expectedGeneration); sendPayload(payload); }
            return pending.reply.get(3, TimeUnit.SECONDS);
        } finally {
            replyWaiters.remove(pending);
        }
    }

    /**
     * Fails if the link is down, the radio differs from the one the command targets, or a
     * reconnect has happened since the generation was captured.
     */
    public final void checkRequest(int expectedId, int generation) throws IOException {
        if (!isConnected() || sessionRadioId != expectedId || connectionGeneration != generation)
            throw new IOException("");
    }

    /**
     * Increments the generation so commands in flight fail their next check, forgets volume, and
     * fails all waiters; replyWaiters are left for request to remove in its finally block.
     */
    public final void failPendingRequests() {
        connectionGeneration++;
        volumeKnown = false; trackedVolumeLevel = null; lastVolumeRequestMs = 0;
        IOException error = new IOException("对讲机连接已改变");
        for (PendingReply pending : replyWaiters) pending.reply.completeExceptionally(error);
        for (CompletableFuture<byte[]> release : pendingReplies.values()) release.completeExceptionally(error);
        pendingReplies.clear();
    }

    /**
     * Sends the release only on the same connection and radio as the press; otherwise the saved
     * key stays for the next verified session, and the saved entries are removed only after a send
     * succeeds.
     */
    public final void sendWebHeldKey(AtomicBoolean completed, int expectedGeneration, int expectedRadioId, String assignedKeyId) {
        if (!completed.compareAndSet(false, true)) return;
        synchronized (this) {
            if (!isConnected() || connectionGeneration != expectedGeneration || sessionRadioId != expectedRadioId) return;
            try {
                sendPayload(RemoteKeyCodes.buildKeyPress(assignedKeyId, false));
                appContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove(PREF_WEB_HELD_KEY)
                        .remove(PREF_WEB_HELD_KEY_ID).remove(PREF_WEB_HELD_KEY_HOST).commit();
            } catch (Exception ignored) { }
        }
    }

    // 维持对讲机连接的循环：连接中断后清理状态，休眠后重连
    public final void runConnectionLoop() {
        // Each pass resets all per-connection state, opens a new connection, and reads frames
        // until an error or close; the finally block tears down that connection before the pause
        // and retry.
        while (keepRunning) {
            try {
                ready = false; messages.clear(); rssiLimiter = new RateLimiter();
                inTransmission = false;
                sessionRadioId = 0; trackedZoneId = null; trackedChannelId = null;
                trackedPowerLevel = null; pollCycle = 0; trackedZoneName = trackedChannelName = null;
                zoneIdentity = channelNameZoneId = channelNameChannelId = null;
                zoneNameRequestedMs = channelNameRequestedMs = 0;
                // The starting zone name layout comes from the saved preference, and negative
                // values become 0.
                zoneDisplayLayout = Math.max(0,
                        appContext.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("zoneAliasForm", 0));
                pendingRequests.clear(); pendingRssiTimes.clear();
                // Transaction and sequence counters restart for each new connection.
                messageNumber = xnlSequence = 1;
                radio = new RssiConnection(appContext, address);
                listener.onStatus(DeviceAddress.isBtAddress(address) ? "正在连接蓝牙对讲机" : "正在连接对讲机");
                radio.connect();
                output = new DataOutputStream(radio.getOutputStream());
                DataInputStream input = new DataInputStream(radio.getInputStream());
                int frameLength;
                while (keepRunning) {
                    // Bluetooth frames are read whole by XnlFrameCodec; network frames start with
                    // a two-byte length that counts the bytes after it.
                    if (DeviceAddress.isBtAddress(address)) {
                        handlePacket(XnlFrameCodec.readFrame(input, message -> Log.i("RSSIBluetooth", message)));
                        continue;
                    }
                    int payloadSize = input.readUnsignedShort();
                    // For example, a length of 0x000C gives 14 bytes, the smallest frame allowed;
                    // 0xFFFE gives 0x10000 and is rejected.
                    frameLength = payloadSize + 2;
                    if (frameLength < 14 || frameLength > 0xFFFF)
                        throw new IOException("设备数据长度错误（头部 0x"
                                + Integer.toHexString(payloadSize) + "");
                    byte[] packet = new byte[frameLength];
                    // The length bytes are copied back into the packet so header offsets match the
                    // Bluetooth frames handed to handlePacket.
                    packet[0] = (byte) (payloadSize >> 8); packet[1] = (byte) payloadSize;
                    input.readFully(packet, 2, frameLength - 2);

                    handlePacket(packet);
                }
            } catch (final Exception error) {
                // Errors that follow close are not reported, because keepRunning is already false.
                if (keepRunning) {
                    Log.w(TAG, "Connection interrupted: " + error.getClass().getSimpleName() +
                    (DeviceAddress.isBtAddress(address) ? " " + error.getMessage() : ""));
                    listener.onStatus(DeviceAddress.isBtAddress(address)
                            ? "蓝牙连接中断：" + error.getMessage() + "" : "连接中断，正在重连");
                }
            } finally {
                // Fails waiters and marks any key-up for release; the saved pttReleasePending
                // stays set, so the next verified session resumes the release.
                failPendingRequests();
                if (transmitterKeyRequested) {
                    releaseRequested = true;
                    listener.onPttRelease("");
                }
                // setReady reports the loss only if connected had been reported; the poller is
                // stopped and the connection closed before the pause.
                setReady(false);
                ready = false;
                ScheduledExecutorService service = idleService;
                if (service != null) service.shutdownNow();
                try { if (radio != null) radio.close(); } catch (Exception ignored) { }
            }
            if (keepRunning) try {
                // An interrupt from close only ends the pause early; the loop condition then stops
                // the thread.
                Thread.sleep(DeviceAddress.isBtAddress(address) ? IDLE_HANDSHAKE_BT_MS : IDLE_HANDSHAKE_MS);
            } catch (InterruptedException interrupted) { }
        }
    }

    /**
     * Forwards only changes, so repeated teardowns report a disconnect once.
     */
    public final synchronized void setReady(boolean connected) {
        if (lastLinkConnected == connected) return;
        lastLinkConnected = connected;
        listener.onConnectedChanged(connected);
    }

    /**
     * Point-table labels are forwarded only for the verified radio, trying a header record first
     * and then the entry parser; the scan map is decoded on each call.
     */
    public final void dispatchMessage(byte[] payload) {
        if (sessionRadioId == requestedRadioId) {
            RecordParser.ParsedRecord label = RecordParser.parseHeaderRecord(payload);
            if (label == null) label = labelParser.parseEntry(payload);
            if (label != null) listener.onLabel(label.name, label.id);
        }
        Map map = PacketDecoder.decodeFrame(payload, sessionRadioId);
        if (map != null) listener.onScanMap(map);
    }

    /**
     * Synchronized so it cannot run between sendKeyPress sending the press and registering its
     * future.
     */
    public final synchronized void completePendingReply(int tid) {
        CompletableFuture<byte[]> release = pendingReplies.remove(tid);
        if (release != null) release.complete(null);
    }

    @SneakyThrows
    public final void handlePacket(byte[] frame) {
        // Validate the application frame declaration, not the transport framing.
        if (FrameCodec.readUint16BE(frame, 12) != frame.length - 14) throw new IOException("设备数据不完整");
        int frameType = FrameCodec.readUint16BE(frame, 2);
        byte[] payload = Arrays.copyOfRange(frame, 14, frame.length);
        // A master announcement is answered only before auth; its bytes 8-9 become the destination
        // for all later frames.
        if (frameType == 2 && !ready) {
            selectorId = FrameCodec.readUint16BE(frame, 8);
            if (DeviceAddress.isBtAddress(address)) listener.onStatus("已收到蓝牙主设备公告，正在认证");
            sendFrame(4, new byte[0], 0, selectorId, 0, 0, 0);
        } else if (frameType == 5) {
            // The 10-byte challenge has a two-byte value, echoed as the reply's source field, and
            // eight bytes to encrypt; the reply carries device type, auth index and the encrypted
            // block in bytes 4-11.
            if (payload.length != 10) throw new IOException("认证挑战长度错误");
            byte[] reply = new byte[12];
            reply[2] = (byte) deviceType;
            reply[3] = (byte) authenticationIndex;
            System.arraycopy(crypto.encryptPayload(Arrays.copyOfRange(payload, 2, 10)), 0, reply, 4, 8);
            sendFrame(6, reply, 0, selectorId, FrameCodec.readUint16BE(payload, 0), 0, 0);
        } else if (frameType == 7) {
            // Byte 0 of the auth result must be 1; byte 1 gives the session ID and bytes 2-3 the
            // source address.
            if (payload.length < 4 || payload[0] != 1)
                throw new IOException((DeviceAddress.isBtAddress(address)
                        ? "" + (payload.length == 0 ? -1 : payload[0] & 0xFF)
                        + "），请核对许可中的蓝牙认证配置" : ""));
            sourceId = FrameCodec.readUint16BE(payload, 2);
            sessionId = payload[1] & 0xFF;
            ready = true;
            listener.onStatus("设备已连接，正在核对设备 ID");
            sendPayload(new byte[]{});
            idleService = Executors.newSingleThreadScheduledExecutor();
            // Polling starts one second after auth and repeats every second on its own thread.
            idleService.scheduleAtFixedRate(this::pollRadio, 1, 1, TimeUnit.SECONDS);
        } else if (frameType == 12) {
            // An acknowledgement carries its transaction ID in bytes 10-11; it settles any key
            // press future and logs the delay of the matching request.
            int tid = FrameCodec.readUint16BE(frame, 10);
            completePendingReply(tid);
            long[] sent = pendingRequests.remove(tid);
            Log.i("RSSITransport", "" + tid + (sent == null ? " unmatched"
                    : " code=" + Long.toHexString(sent[1]) + " delayMs=" + (SystemClock.elapsedRealtime() - sent[0])));
        } else if (frameType == 11) {
            // Each data frame is acknowledged first, echoing its status, sequence and transaction
            // ID and swapping the addresses; on Bluetooth the source is this session's own
            // address.
            sendFrame(12, new byte[0], frame[4] & 0xFF, // 定时问询的 ACK
                    FrameCodec.readUint16BE(frame, 8),
                    DeviceAddress.isBtAddress(address) ? sourceId : FrameCodec.readUint16BE(frame, 6),
                    frame[5] & 0xFF, FrameCodec.readUint16BE(frame, 10));
            dispatchReplies(payload);
            // Opcodes with high nibble 0xB are broadcasts; before the radio ID is known they are
            // queued, except in identify-only mode.
            if (payload.length >= 2 && ready && (FrameCodec.readUint16BE(payload, 0) & 0xF000) == 0xB000) {
                if (sessionRadioId == requestedRadioId) dispatchMessage(payload);
                else if (sessionRadioId == 0 && requestedRadioId != -1) messages.offer(payload);
            }
            if (payload.length >= 4) {
                int opcode = FrameCodec.readUint16BE(payload, 0);
                if (opcode == 0x8401) Log.i("RSSIScreen", "display reply " + FrameCodec.toHexPreview(payload));
                if (opcode == 0xB408 || opcode == 0xB40D)
                    Log.i("RSSIMetadata", "broadcast code=" + Integer.toHexString(opcode) + " bytes=" + payload.length);
                if (opcode == 0x800E || opcode == 0x810A || opcode == 0x8408 || opcode == 0x840D)
                    Log.i("RSSITransport", "reply code=" + Integer.toHexString(opcode) + " status="
                            + (payload[2] & 0xFF) + " field=" + (payload[3] & 0xFF) + " bytes=" + payload.length);
                if (sessionRadioId == requestedRadioId && opcode == 0xB41E) {
                    Log.i("RSSITiming", "RX event state=" + (payload[3] & 0xFF) + ""
                            + SystemClock.elapsedRealtime());
                    FrameInfo info = FrameInfo.parse(payload, sessionRadioId);
                    if (info != null) {
                        // An RX event counts as a channel opening only on the false-to-true
                        // change, and only then is an RSSI query sent at once.
                        boolean channelOpened = info.matched && !inTransmission;
                        inTransmission = info.matched;
                        listener.onRxEvent(info);
                        if (channelOpened) {
                            Log.i("RSSITiming", "RX start immediate RSSI query");
                            requestRssi();
                        }
                    }
                }
                if (opcode == 0xB415 && payload.length >= 4
                        && (payload[2] == 0 || payload[2] == 2)) {
                    // States 1 and 2 are reported as transmitting; state 1 also completes the
                    // timing test's start future.
                    listener.onTransmitting(payload[3] == 1 || payload[3] == 2);
                    CompletableFuture<Long> confirmed = confirmedTxFuture;
                    if (payload[3] == 1 && confirmed != null) confirmed.complete(
                            SystemClock.elapsedRealtime());
                }
                if (opcode == 0xB415 && (payload[2] == 0 || payload[2] == 2)) {
                    // State 1 while a key-up is held is reported; state 0 after a release was
                    // requested ends the retry loop.
                    if (payload[3] == 1 && transmitterKeyRequested) listener.onPttRelease("");
                    else if (payload[3] == 0 && releaseRequested) clearPttRelease();
                }
                if (opcode == 0x8415) Log.i("", "reply " + FrameCodec.toHexPreview(payload));
                if (opcode == 0xB415) Log.i("", "state " + FrameCodec.toHexPreview(payload));
                if (opcode == 0x8415 && payload.length >= 6) {
                    // A nonzero status in the PTT reply is reported; a successful reply with state
                    // 2 and byte 5 at 0 also ends the retry loop once release was requested.
                    if (payload[2] != 0) listener.onPttRelease("");
                    else if (payload[3] == 2 && payload[5] == 0 && releaseRequested) clearPttRelease();
                }
                // Power level comes from bytes 4-5 of a successful read reply or from bytes 2-3 of
                // the broadcast.
                if (opcode == 0x8408 && payload.length >= 6
                        && payload[2] == 0 && payload[3] == (byte) 0x80)
                    trackedPowerLevel = FrameCodec.readUint16BE(payload, 4);
                else if (opcode == 0xB408 && payload.length >= 4)
                    trackedPowerLevel = FrameCodec.readUint16BE(payload, 2);
                // Zone and channel come from bytes 4-7 of a successful read reply or from bytes
                // 2-5 of the broadcast.
                if (opcode == 0x840D && payload.length >= 8
                        && payload[2] == 0 && payload[3] == (byte) 0x80) {
                    trackedZoneId = FrameCodec.readUint16BE(payload, 4);
                    trackedChannelId = FrameCodec.readUint16BE(payload, 6);
                } else if (opcode == 0xB40D && payload.length >= 6) {
                    trackedZoneId = FrameCodec.readUint16BE(payload, 2);
                    trackedChannelId = FrameCodec.readUint16BE(payload, 4);
                }
                if (opcode == 0x810A) Log.i("", "clone read reply " + FrameCodec.toHexPreview(payload));
                if (opcode == 0x8401 || opcode == 0x8409 || opcode == 0xB401 || opcode == 0xB409) {
                    Consumer<byte[]> consumer = messageConsumer;
                    if (consumer != null) { Log.i("RSSINotice", "reply " + FrameCodec.toHex(payload)); consumer.accept(payload); }
                }
                // Remember the zone-name layout that the radio accepted.
                if (sessionRadioId == requestedRadioId && trackedZoneId != null && trackedZoneId > 0) {
                    // A new zone clears the known name so it is requested again, and the listener
                    // is told the old alias no longer applies.
                    if (!trackedZoneId.equals(zoneIdentity)) {
                        trackedZoneName = null;
                        zoneNameRequestedMs = 0;
                        zoneIdentity = trackedZoneId;
                        listener.onZoneAlias(null);
                    }
                    // Only replies that match the current layout are parsed; an empty parse moves
                    // on to the next layout and clears the timestamp, so the next frame asks again
                    // at once.
                    if (opcode == 0x810A && zoneDisplayLayout < ZoneDisplay.modeCount()
                            && ZoneDisplay.matchesMode(payload, trackedZoneId, zoneDisplayLayout)) {
                        String response = ZoneDisplay.parseLongString(payload, trackedZoneId, zoneDisplayLayout);
                        if (response != null && !response.isEmpty()) {
                            trackedZoneName = response;
                            listener.onZoneAlias(response);
                            appContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                                    .putInt("zoneAliasForm", zoneDisplayLayout).apply();
                            Log.i("", "zone alias form " + zoneDisplayLayout + "" + response);
                        } else {
                            Log.i("", "zone alias form " + zoneDisplayLayout + " rejected, status "
                                    + (payload[2] & 0xFF));
                            zoneDisplayLayout++;
                            zoneNameRequestedMs = 0;
                        }
                    }
                    // The zone name is requested at most every 30 seconds until one parses or
                    // every layout has been tried.
                    if (trackedZoneName == null && zoneDisplayLayout < ZoneDisplay.modeCount()
                            && (zoneNameRequestedMs == 0 || System.currentTimeMillis() - zoneNameRequestedMs > 30_000)) {
                        zoneNameRequestedMs = System.currentTimeMillis();
                        sendPayload(ZoneDisplay.buildModeRequest(trackedZoneId, zoneDisplayLayout));
                    }
                }
                if (sessionRadioId == requestedRadioId && trackedZoneId != null && trackedChannelId != null
                        && trackedZoneId > 0 && trackedChannelId > 0) {
                    // A change of zone or channel resets the channel name and its request time, so
                    // the next request goes out at once.
                    if (!trackedZoneId.equals(channelNameZoneId) || !trackedChannelId.equals(channelNameChannelId)) {
                        trackedChannelName = null;
                        channelNameRequestedMs = 0;
                        channelNameZoneId = trackedZoneId;
                        channelNameChannelId = trackedChannelId;
                        listener.onChannelAlias(null);
                    }
                    if (opcode == 0x810A) {
                        String response = ZoneDisplay.parseShortString(payload, trackedZoneId, trackedChannelId);
                        if (response != null && !response.isEmpty()) { trackedChannelName = response;
                            listener.onChannelAlias(response); }
                    }
                    // With the request time at 0, the current time exceeds it by more than 30
                    // seconds, so the first request goes out immediately.
                    if (trackedChannelName == null && System.currentTimeMillis() - channelNameRequestedMs > 30_000) {
                        channelNameRequestedMs = System.currentTimeMillis();
                        sendPayload(ZoneDisplay.buildSetRequest(trackedZoneId, trackedChannelId));
                    }
                }
                // Reported on each data payload of four or more bytes from the verified radio,
                // even when nothing changed.
                if (sessionRadioId == requestedRadioId)
                    listener.onChannelState(trackedZoneId, trackedChannelId, trackedPowerLevel);
                if (opcode == 0x800F && sessionRadioId == requestedRadioId && payload.length > 3 && payload[2] == 0) {
                    // Firmware text starts at byte 3 and is reported only when it changes.
                    String firmware = readAsciiString(payload, 3);
                    if (firmware != null && !firmware.equals(firmwareVersion)) {
                        firmwareVersion = firmware;
                        listener.onIdentity(modelName, radioName, firmwareVersion);
                    }
                }
                // Replies with status 0 carry a field ID in byte 3 and the value from byte 4 on.
                if (opcode == 0x800E && payload[2] == 0) {
                    byte[] idPayload = Arrays.copyOfRange(payload, 4, payload.length);
                    if (payload[3] == 0x0E) {
                        if (idPayload.length < 1 || idPayload.length > 4)
                            throw new IOException("");
                        sessionRadioId = 0;
                        // One to four bytes read big-endian, so bytes 01 02 give radio ID 258.
                        for (byte b : idPayload) sessionRadioId = (sessionRadioId << 8) | (b & 0xFF);
                        // -1 only identifies the radio and then stops the session.
                        if (requestedRadioId == -1) {
                            keepRunning = false;
                            listener.onRadioIdentified(sessionRadioId);
                            throw new IOException("");
                        }
                        // A different radio ends this connection, and the loop retries after the
                        // pause.
                        if (sessionRadioId != requestedRadioId) throw new IOException("连接设备 ID 与设置不一致");
                        // Release a web-held key left over from an earlier session with this radio and host.
                        String heldKey = appContext.getSharedPreferences("config", Context.MODE_PRIVATE)
                                .getString(PREF_WEB_HELD_KEY, "");
                        if (!heldKey.isEmpty()
                                && appContext.getSharedPreferences("config", Context.MODE_PRIVATE)
                                .getInt(PREF_WEB_HELD_KEY_ID, 0) == requestedRadioId
                                && address.equals(appContext.getSharedPreferences("config", Context.MODE_PRIVATE)
                                .getString(PREF_WEB_HELD_KEY_HOST, ""))) {
                            // If removing the saved key fails, the connection is dropped rather
                            // than risk releasing the same key again later.
                            sendPayload(RemoteKeyCodes.buildKeyPress(heldKey, false));
                            if (!appContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                                    .remove(PREF_WEB_HELD_KEY)
                                    .remove(PREF_WEB_HELD_KEY_ID).remove(PREF_WEB_HELD_KEY_HOST).commit())
                                throw new IOException("");
                        }
                        listener.onStatus("已连接 · 对讲机 ID " + sessionRadioId);
                        // Only here is the link reported as connected; queued broadcasts are
                        // replayed right after.
                        setReady(true);
                        for (byte[] queued : messages.drain()) dispatchMessage(queued);
                        if (DeviceAddress.isBtAddress(address))
                            appContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                                    .putString("verifiedBluetoothHost", address)
                                    .putInt("verifiedBluetoothId", sessionRadioId).apply();
                        requestIdentity();
                        // A release left pending by an earlier session starts its retry loop as
                        // soon as the radio is verified.
                        if (appContext.getSharedPreferences("config", Context.MODE_PRIVATE)
                                .getBoolean("pttReleasePending", false)) {
                            transmitterKeyRequested = true;
                            releaseRequested = true;
                            releasePttNow();
                        }
                    } else if (payload[3] == 0x02 && sessionRadioId == requestedRadioId) {
                        // An RSSI reply frees the limiter slot for its transaction ID in bytes
                        // 10-11 and logs how long the matching query took.
                        rssiLimiter.release(FrameCodec.readUint16BE(frame, 10));
                        long repliedAt = SystemClock.elapsedRealtime();
                        Long requestedAt = pendingRssiTimes.remove(FrameCodec.readUint16BE(frame, 10));
                        Log.i("RSSITiming", "RSSI matched tx=" + FrameCodec.readUint16BE(frame, 10) + " elapsedMs="
                                + (requestedAt == null ? -1 : repliedAt - requestedAt));
                        Log.i("RSSITiming", "RSSI reply at=" + repliedAt + " sinceLatestRequestMs="
                                + (repliedAt - lastRssiRequestMs) + " value=" + FrameCodec.decodeSignedFixed(idPayload));
                        listener.onRssi(sessionRadioId, FrameCodec.decodeSignedFixed(idPayload));
                        Log.i("RSSITiming", "RSSI callbackMs=" + (SystemClock.elapsedRealtime() - repliedAt));
                    } else if (payload[3] == 0x0F && sessionRadioId == requestedRadioId) {
                        String message = BomTextDecoder.decodeBomText(payload);
                        if (message != null) listener.onMessage(message);
                    } else if ((payload[3] == 0x07 || payload[3] == 0x08) && sessionRadioId == requestedRadioId) {
                        // Field 0x07 sets the model name and 0x08 the radio name; both are passed
                        // on together with the firmware.
                        String name = readAsciiString(payload, 4);
                        if (name != null) {
                            if (payload[3] == 0x07) modelName = name;
                            else {
                                radioName = name;
                            }
                            listener.onIdentity(modelName, radioName, firmwareVersion);
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized so whole frames never interleave on the stream; Bluetooth frames are wrapped by
     * XnlFrameCodec, while network frames are written as built and flushed.
     */
    public final synchronized void sendFrame(int type, byte[] payload, int status, int destinationId,
                                        int sourceIdentifier, int sequence, int tid) throws IOException {
        byte[] frame = FrameCodec.buildFrame(type, destinationId, sourceIdentifier, payload, status, sequence, tid);
        if (DeviceAddress.isBtAddress(address)) {
            Log.i("RSSIBluetooth", "" + type
                    + " dst=" + destinationId + " src=" + sourceIdentifier + " payloadLength=" + payload.length);
            XnlFrameCodec.writeFrame(output, frame);
        } else {
            output.write(frame);
            output.flush();
        }
    }

    /**
     * Unlike sendPayload, this refuses to send until the radio ID has been verified.
     */
    public void sendRaw(byte[] payload) throws IOException {
        if (!isConnected()) throw new IOException("对讲机未连接");
        sendPayload(payload);
    }

    /**
     * Starts the connection loop on a thread named xnl-radio.
     */
    public void start() {
        radioThread = new Thread(this::runConnectionLoop, "xnl-radio");
        radioThread.start();
    }

    public final synchronized int sendPayload(byte[] payload) throws IOException {
        // With sessionId 3 and messageNumber 257, the ID is 0x0301; the counter wraps its low byte
        // every 256 sends.
        int tid = (sessionId << 8) | (messageNumber++ % 256); // 事务 ID（Transaction ID）
        pendingRequests.put(tid, new long[] { SystemClock.elapsedRealtime(), FrameCodec.readUint16BE(payload, 0) });

        // A three-byte payload with code 0x000E and field 2 counts as an RSSI query, so its send
        // time and limiter slot are recorded.
        if (payload.length == 3 && FrameCodec.readUint16BE(payload, 0) == 0x000E && payload[2] == 2) {
            long now = SystemClock.elapsedRealtime();
            pendingRssiTimes.entrySet().removeIf(entry -> now - entry.getValue() > 30_000);
            pendingRssiTimes.put(tid, now); rssiLimiter.setPending(tid);
        }
        // Data frames use type 0xB and status 1, with the sequence wrapping modulo 8.
        sendFrame(0xB, payload, 1, selectorId, sourceId, xnlSequence++ % 8, tid);
        Log.i("RSSITransport", "request code=" + Integer.toHexString(FrameCodec.readUint16BE(payload, 0))
                + "" + tid);
        return tid;
    }

    /**
     * The first request is always sent; the model, name and firmware getters are sent only for
     * values still unknown.
     */
    public final void requestIdentity() {
        lastIdentityRequestMs = SystemClock.elapsedRealtime();
        try {
            sendPayload(new byte[]{});
            if (modelName == null) sendPayload(new byte[]{});
            if (radioName == null) sendPayload(new byte[]{});
            if (firmwareVersion == null) sendPayload(new byte[]{});
        } catch (Exception ignored) { /* A dropped local socket triggers reconnect. */ }
    }

    /**
     * Returns without sending when the rate limiter refuses, such as while an earlier query is
     * unanswered.
     */
    public final void requestRssi() throws IOException {
        long now = SystemClock.elapsedRealtime();
        if (!rssiLimiter.tryAcquire(now)) return;
        lastRssiRequestMs = now;
        sendPayload(new byte[]{});
        Log.i("RSSITiming", "RSSI request at=" + now);
    }

    /**
     * Runs each second; until the radio ID is known it only repeats the first request, and
     * identify-only mode sends nothing more.
     */
    public final void pollRadio() {
        try {
            if (!ready) return;
            if (sessionRadioId == 0) { sendPayload(new byte[]{}); return; }
            if (requestedRadioId == -1) return;
            if (!transmitterKeyRequested) requestRssi();
            // Ticks 0, 5, 10 and so on run the slower getters, but only when no RX is active and
            // no control command is running.
            int cycle = pollCycle++;
            // Auxiliary getters run every fifth tick while idle.
            if (cycle % 5 != 0 || inTransmission || controlBusy.get()) return;
            // Volume, identity, power and zone or channel getters repeat only while their values
            // are unknown, with volume and identity spaced at least 30 seconds apart.
            if (!volumeKnown && SystemClock.elapsedRealtime() - lastVolumeRequestMs > 30_000) {
                lastVolumeRequestMs = SystemClock.elapsedRealtime();
                sendPayload(RemoteKeyCodes.buildVolumeCommand(0x80));
            }
            if ((modelName == null || radioName == null || firmwareVersion == null)
                    && SystemClock.elapsedRealtime() - lastIdentityRequestMs > 30_000)
                requestIdentity();
            if (trackedPowerLevel == null)
                sendPayload(new byte[]{});
            if (trackedZoneId == null || trackedChannelId == null)
                sendPayload(new byte[]{});
        } catch (Exception error) {
            // Closing the connection makes the blocked read fail, so the loop tears down and
            // reconnects.
            try { radio.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Timer entry point; it resends only while a key-up is held and its release has been
     * requested.
     */
    public final void releasePtt() {
        // Runs on the release retry timer.
        if (transmitterKeyRequested && releaseRequested) releasePttNow();
    }

    //读取以 0 结尾的可打印 ASCII 字符串
    public static String readAsciiString(byte[] payload, int start) {
        // Stops at the first zero byte and returns null if any earlier byte is outside 0x20 to
        // 0x7E; the result is trimmed, so bytes 41 42 00 01 give "AB" and an all-space string
        // gives null.
        StringBuilder result = new StringBuilder();
        for (int i = start; i < payload.length; i++) {
            int value = payload[i] & 0xFF;
            if (value == 0x00) break;
            if (value < 0x20 || value > 0x7E) return null;
            result.append((char) value);
        }
        String text = result.toString().trim();
        return text.isEmpty() ? null : text;
    }

}
