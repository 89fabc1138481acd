/*
 * Plain JUnit checks of pure rules: decoding and encoding location reports, frame headers and
 * signed fixed values, status text and scan timing limits, server URL policy, web navigation
 * classes, number-auth error codes and cookies, spoken phrases, language choice and the coordinate
 * offset. The assertions pin exact return values or expected exceptions for hand-picked inputs,
 * which sit on and just past the limits where limits exist.
 */
package cn.miteria.survey;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Locale;

import app.device.CookieJar;
import app.device.CoordinateTransform;
import app.device.FrameCodec;
import app.device.LanguageResolver;
import app.device.RecordingStatus;
import app.device.SampleSyncClient;
import app.device.ScanTiming;

/** Rules that the app's features rest on: frames, GPS reports, status, URLs, navigation. */
public class SurveyRulesTest {
    @Test
    public void lrrpReportParsesAndErrorCodeClearsFix() {
        byte[] valid = {0x07, 0x0C, 0x22, 0x01, 0x05, 0x66, 0x20, 0, 0, 0, 0x40, 0, 0, 0};
        // In both readable reports the second byte equals the count of bytes after the first two
        // (12 of 14, 14 of 16); the short report claims 9 but carries 3 and is refused.
        LrrpDecoder.LrrpReport report = LrrpDecoder.parse(valid);
        assertEquals(5, report.requestId);
        assertEquals(22.5, report.latitude, 1e-6);
        assertEquals(90.0, report.longitude, 1e-6);
        // The same report with two trailing bytes 0x37,0x01 loses its fix: latitude comes back
        // null.
        byte[] failed = {0x07, 0x0E, 0x22, 0x01, 0x05, 0x66, 0x20, 0, 0, 0, 0x40, 0, 0, 0, 0x37, 0x01};
        assertNull(LrrpDecoder.parse(failed).latitude);
        try { LrrpDecoder.parse(new byte[]{0x07, 0x09, 0x22, 0x01, 0x05}); fail(); } catch (IllegalArgumentException expected) { }
        assertEquals(9, LrrpDecoder.encode(1).length);
    }

    @Test
    public void frameHeaderAndSignedFixedValues() {
        // Four payload bytes give an 18-byte frame: the first two bytes hold 16, the size after
        // themselves, offset 10 holds the last argument and offset 12 the payload length.
        byte[] frame = FrameCodec.buildFrame(0x0B, 0x1234, 0x0101, new byte[]{1, 2, 3, 4}, 1, 2, 0x2105);
        assertEquals(18, frame.length);
        assertEquals(16, FrameCodec.readUint16BE(frame, 0));
        assertEquals(4, FrameCodec.readUint16BE(frame, 12));
        assertEquals(0x2105, FrameCodec.readUint16BE(frame, 10));
        // {3,0x80} decodes to -2.5, and the all-zero pair decodes to null rather than 0.
        assertEquals(-2.5, FrameCodec.decodeSignedFixed(new byte[]{3, (byte) 0x80}), 0);
        assertNull(FrameCodec.decodeSignedFixed(new byte[]{0, 0}));
    }

    @Test
    public void statusLineAndScanTiming() {
        // RSSI is recorded when both flags are false and not when only the first is set.
        assertTrue(RecordingStatus.recordsRssi(false, false));
        assertFalse(RecordingStatus.recordsRssi(true, false));
        // Parts are joined with " · "; with the first flag false and a null source, the mode and
        // source parts are dropped.
        assertEquals("集群模式 · 接收中（来自 42 · 组 5） · 记录 RSSI · 已记录 3 条",
                RecordingStatus.buildStatusText(true, true, true, 42, 5, 3));
        assertEquals("接收中 · 记录 RSSI · 已记录 0 条", RecordingStatus.buildStatusText(false, true, true, null, 5, 0));
        // Limits match the settings message: interval 2 to 86400 s, duration 1 to 120 s and below
        // the interval. 10/10 fails on equality, 1/1 on the interval minimum, 200/121 on the
        // duration maximum, 86401/5 on the interval maximum.
        ScanTiming.validateScanTiming(2, 1);
        for (int[] bad : new int[][]{{10, 10}, {1, 1}, {200, 121}, {86401, 5}}) {
            try { ScanTiming.validateScanTiming(bad[0], bad[1]); fail(); } catch (IllegalArgumentException expected) { }
        }
    }

    @Test
    public void serverUrlsNeedHttpsOutsidePrivateNetworks() throws Exception {
        // HTTP passes for a loopback address; HTTPS passes with at most a trailing slash.
        SampleSyncClient.validateServerUrl("http://127.0.0.1:8080");
        SampleSyncClient.validateServerUrl("https://survey.example/");
        for (String bad : new String[]{"http://survey.example", "https://survey.example/api", "https://u@survey.example", "http://172.32.0.1"}) {
            try { SampleSyncClient.validateServerUrl(bad); fail(bad); } catch (Exception expected) { }
        }
        assertTrue(SampleSyncClient.isFixedServerUrl("http://10.0.0.6:8000/"));
        assertFalse(SampleSyncClient.isFixedServerUrl("http://10.0.0.7"));
    }

    @Test
    public void navigationIsClassifiedByOriginAndPath() {
        String origin = "https://console.example";
        // A cross-origin URL is SUBFRAME when the fourth argument is false and BLOCK when it is
        // true; same-origin paths pick LOGOUT, ACCOUNT or HANDOFF.
        assertEquals(NavigationPolicy.NavigationAction.SUBFRAME, NavigationPolicy.classifyNavigation(origin, "https://other.example/", false, false));
        assertEquals(NavigationPolicy.NavigationAction.BLOCK, NavigationPolicy.classifyNavigation(origin, "https://other.example/", false, true));
        assertEquals(NavigationPolicy.NavigationAction.LOGOUT, NavigationPolicy.classifyNavigation(origin, origin + "/logout", true, true));
        assertEquals(NavigationPolicy.NavigationAction.ACCOUNT, NavigationPolicy.classifyNavigation(origin, origin + "/login", false, true));
        assertEquals(NavigationPolicy.NavigationAction.HANDOFF, NavigationPolicy.classifyNavigation(origin, origin + "/coverage-map", true, true));
        // The device id is embedded in the script as a quoted string.
        assertTrue(NavigationPolicy.loginScript(origin, "device-1234567890ab").contains("\"device-1234567890ab\""));
    }

    @Test
    public void numberAuthCodesAndCookies() {
        // 600000 is TOKEN unless the second flag is set, which makes it IGNORE; 700000 cancels,
        // 700005 is ignored and a null code is a failure.
        assertEquals(NumberAuthCodes.ErrorAction.TOKEN, NumberAuthCodes.classify("600000", false));
        assertEquals(NumberAuthCodes.ErrorAction.IGNORE, NumberAuthCodes.classify("600000", true));
        assertEquals(NumberAuthCodes.ErrorAction.CANCEL, NumberAuthCodes.classify("700000", false));
        assertEquals(NumberAuthCodes.ErrorAction.IGNORE, NumberAuthCodes.classify("700005", false));
        assertEquals(NumberAuthCodes.ErrorAction.FAILURE, NumberAuthCodes.classify(null, false));
        assertEquals(" [600015]", NumberAuthCodes.codeSuffix("600015"));
        // Extra cookies do not matter when coverage_session matches, while different
        // coverage_session values do.
        assertTrue(CookieJar.sameCookies("a=1; coverage_session=x", "coverage_session=x"));
        assertFalse(CookieJar.sameCookies("coverage_session=x", "coverage_session=y"));
        assertEquals("rssi_remembered_device=ab", NumberAuthClient.extractRememberedCookie("a=1; rssi_remembered_device=ab"));
        // Two rssi_remembered_device values make the result empty instead of picking one.
        assertEquals("", NumberAuthClient.extractRememberedCookie("rssi_remembered_device=a; rssi_remembered_device=b"));
    }

    @Test
    public void voicePhrasesFollowEventAndLanguage() {
        // -84.6 is rounded to 85 in the phrase, and NaN gives an empty phrase.
        assertEquals("Signal minus 85", app.device.SpeechPrompts.formatPhrase("en", "rssi", -84.6));
        assertEquals("", app.device.SpeechPrompts.formatPhrase("en", "rssi", Double.NaN));
        assertEquals("開始運行，正在採集訊號", app.device.SpeechPrompts.formatPhrase("zh-TW", "start", null));
        // French has no phrases of its own, so the channel phrase comes back in Simplified
        // Chinese; an unknown event gives an empty phrase.
        assertEquals("当前信道，7", app.device.SpeechPrompts.formatPhrase("fr", "channel", 7));
        assertEquals("", app.device.SpeechPrompts.formatPhrase("en", "unknown", null));
    }

    @Test
    public void languageAndOffsetRules() {
        // An explicit language wins; "system" and null follow the locale, with French falling back
        // to en and Taiwan and China mapped to zh-Hant and zh-Hans.
        assertEquals("de", LanguageResolver.resolveLanguage("de", Locale.JAPAN));
        assertEquals("ja", LanguageResolver.resolveLanguage("system", Locale.JAPAN));
        assertEquals("en", LanguageResolver.resolveLanguage(null, new Locale("fr")));
        assertEquals("zh-Hant", LanguageResolver.resolveLanguage(null, Locale.TAIWAN));
        assertEquals("zh-Hans", LanguageResolver.resolveLanguage(null, Locale.CHINA));
        double[] shifted = CoordinateTransform.applyOffset(36.0671, 120.3826);
        // Removing the offset undoes applying it within 1e-6 degrees, and a London point is
        // returned exactly as it was.
        double[] back = CoordinateTransform.removeOffset(shifted[0], shifted[1]);
        assertEquals(36.0671, back[0], 1e-6);
        assertEquals(120.3826, back[1], 1e-6);
        assertArrayEquals(new double[]{51.5, -0.12}, CoordinateTransform.applyOffset(51.5, -0.12), 0);
    }
}
