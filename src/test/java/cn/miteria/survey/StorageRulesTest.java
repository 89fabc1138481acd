/*
 * Robolectric tests of what the app keeps in storage: secrets sealed in preferences by
 * SecureAuthStore, the device licence gate in DeviceLicense, and CSV export from CoverageDatabase.
 * The tests write through the public calls, then read preferences or the export output directly to
 * check what was stored and what was left out.
 */
package cn.miteria.survey;

import static org.junit.Assert.*;

import android.location.Location;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

import app.device.SecureAuthStore;

/** Sealed settings, the licence gate and the CSV export that the app's features rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest extends TestSupport {
    @Test
    public void secretsAreSealedAndMissingOnesFail() throws Exception {
        SecureAuthStore.encryptAndStore(context, "syncToken", "ABCD-1234-EFGH-5678");
        assertEquals("ABCD-1234-EFGH-5678", SecureAuthStore.decrypt(context, "syncToken"));
        // The secret is kept under its name plus Cipher, and the stored text does not contain the
        // plain token.
        assertFalse(prefs().getString("syncTokenCipher", "").contains("ABCD"));
        // A secret that was never stored reads as empty through getAuth but throws through
        // decrypt.
        assertEquals("", SecureAuthStore.getAuth(context, "auth"));
        try { SecureAuthStore.decrypt(context, "auth"); fail(); } catch (Exception expected) { }
        // Corrupted cipher text also reads as empty through getAuth rather than throwing.
        prefs().edit().putString("syncTokenCipher", "AAAA").commit();
        assertEquals("", SecureAuthStore.getAuth(context, "syncToken"));
        String fingerprint = SecureAuthStore.deviceFingerprint(context);
        // The fingerprint is 64 lowercase hex digits and is the same on a second call.
        assertTrue(fingerprint.matches("[0-9a-f]{64}"));
        assertEquals(fingerprint, SecureAuthStore.deviceFingerprint(context));
    }

    @Test
    public void licenceGateRefusesMissingAndMalformedLicences() throws Exception {
        try { DeviceLicense.loadLicense(context); fail(); } catch (Exception expected) { assertEquals("请先导入有效的设备许可", expected.getMessage()); }
        assertFalse(DeviceLicense.canExportReport(context));
        assertFalse(app.device.LicenseManager.isLicensed(context));
        // An envelope with empty payload and signature is refused; nothing is stored and the issue
        // time stays 0.
        String envelope = new JSONObject().put("licenseVersion", 2).put("payload", "").put("signature", "").toString();
        try { DeviceLicense.installLicense(context, envelope); fail(); } catch (Exception expected) { }
        assertFalse(prefs().contains("licenseEnvelopeCipher"));
        assertEquals(0, DeviceLicense.getIssuedAt(context));
    }

    @Test
    public void csvSkipsDemoAndDeletedRowsQuotesTextAndKeepsCoordinates() throws Exception {
        CoverageDatabase database = new CoverageDatabase(context);
        database.startSegment("s1");
        Location phone = new Location("gps");
        phone.setLatitude(36.123456);
        phone.setLongitude(120.654321);
        phone.setAccuracy(5);
        phone.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Radio 7, -80 dBm, a phone fix and text containing a comma; the demo session adds a row
        // that export must leave out.
        database.insertSample("s1", 7, -80.0, phone, null, 1, 2, "North, gate", null, null, null);
        database.insertDemoSession(List.of(new double[]{36.0, 120.0, -90, 0}), null, null);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        database.exportCsv(output, 0, Long.MAX_VALUE, null);
        // Rows are separated by CRLF, so one header plus one data row gives 2 lines.
        String[] lines = output.toString("UTF-8").split("\r\n");
        assertEquals(2, lines.length);
        // The header starts with a byte order mark.
        assertTrue(lines[0].startsWith("\ufefftime_ms,session,radio_id"));
        assertTrue(lines[1], lines[1].contains(",s1,7,-80"));
        // The comma forces double quotes around the text, and the coordinates keep all six
        // decimals.
        assertTrue(lines[1].contains("\"North, gate\""));
        assertTrue(lines[1], lines[1].contains(",36.123456,120.654321,"));
        // After every row is marked deleted, only the header remains.
        database.markDeletedInRange(0, Long.MAX_VALUE);
        output.reset();
        database.exportCsv(output, 0, Long.MAX_VALUE, null);
        assertEquals(1, output.toString("UTF-8").split("\r\n").length);
        database.close();
    }
}
