/*
 * Plain JUnit checks, run without an Android runtime, of small device helpers: reading call state
 * from radio frames, building zone and channel display requests and reading their replies, masking
 * e-mail and phone numbers, parsing the auth configuration and its key parts, length-prefixed
 * frame streams and the AT modem handshake. Inputs are hand-built byte arrays, strings or
 * in-memory streams, and the assertions pin exact outputs, so these bytes are the contract the
 * helpers must keep. Log callbacks collect into lists so the number of logged lines can be
 * checked.
 */
package cn.miteria.survey;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.device.AuthConfigParser;
import app.device.BluetoothAtInit;
import app.device.FrameCodec;
import app.device.FrameInfo;
import app.device.MaskUtil;
import app.device.XnlFrameCodec;
import device.ZoneDisplay;

/** Rules of the classes written from their callers, and of the radio frames they read. */
public class HelperRulesTest {
    @Test
    public void frameInfoReadsAddressesAndActiveCalls() {
        // A three-byte frame is too short to hold any call fields, so parse returns null instead
        // of a FrameInfo.
        assertNull(FrameInfo.parse(new byte[]{(byte) 0xB4, 0x1E, 1}, 1));
        // The second argument is 7 and the assertions expect source 0x102 and target 0x509; 5,9
        // occurs only as the last two bytes, so the target is read big-endian from there.
        FrameInfo call = FrameInfo.parse(new byte[]{(byte) 0xB4, 0x1E, 1, 2, 1, 3, 0, 1, 2, 1, 2, 5, 9}, 7);
        assertTrue(call.matched);
        assertEquals(Integer.valueOf(0x102), call.sourceId);
        assertEquals(Integer.valueOf(0x509), call.targetId);
        assertFalse(FrameInfo.parse(new byte[]{(byte) 0xB4, 0x1E, 1, 2, 1, 2, 0, 7}, 7).matched);
        // Differs from the matched frame in its fourth byte, 3 instead of 2, and reads as no
        // active call: not matched and no source id.
        FrameInfo ended = FrameInfo.parse(new byte[]{(byte) 0xB4, 0x1E, 1, 3, 1, 9, 0, 7}, 7);
        assertFalse(ended.matched);
        assertNull(ended.sourceId);
    }

    @Test
    public void zoneDisplayMatchesEchoedRequestsOnly() {
        // Mode 0 gives a six-byte request; mode 1 in the next assertion inserts two zero bytes
        // before the 3, giving eight.
        byte[] request = ZoneDisplay.buildModeRequest(3, 0);
        assertArrayEquals(new byte[]{1, 0x0A, 0, 0x0F, 0, 3}, request);
        assertArrayEquals(new byte[]{1, 0x0A, 0, 0x0F, 0, 0, 0, 3}, ZoneDisplay.buildModeRequest(3, 1));
        // Reply to the mode-0 request: its fifth to seventh bytes repeat 0x0F,0,3 from the
        // request, and its last four bytes 0,'N',0,'W' carry the text.
        byte[] reply = {(byte) 0x81, 0x0A, 0, 0, 0x0F, 0, 3, 0, 4, 0, 'N', 0, 'W'};
        assertTrue(ZoneDisplay.matchesMode(reply, 3, 0));
        // The same reply fails against mode 1, so a reply is only taken for the request it echoes.
        assertFalse(ZoneDisplay.matchesMode(reply, 3, 1));
        assertEquals("NW", ZoneDisplay.parseLongString(reply, 3, 0));
        // A nonzero third byte makes the reply unreadable even though the rest still echoes the
        // request.
        reply[2] = 5;
        assertNull(ZoneDisplay.parseLongString(reply, 3, 0));
        byte[] channel = {(byte) 0x81, 0x0A, 0, 0, 0x10, 0, 3, 0, 2, 0, 2, 0, 'A'};
        assertEquals("A", ZoneDisplay.parseShortString(channel, 3, 2));
        // Asking for index 1 against a reply for index 2 gives null rather than the text.
        assertNull(ZoneDisplay.parseShortString(channel, 3, 1));
        // This reply carries 9 where the good one has 2 and ends a byte early, and it is refused.
        assertNull(ZoneDisplay.parseShortString(new byte[]{(byte) 0x81, 0x0A, 0, 0, 0x10, 0, 3, 0, 2, 0, 9, 0}, 3, 2));
    }

    @Test
    public void masksKeepOnlyEdges() {
        // Only the first character of the local part and the whole domain survive; an already
        // masked address stays the same and text without '@' comes back unchanged.
        assertEquals("a***@example.com", MaskUtil.maskEmail("alice@example.com"));
        assertEquals("a***@x.cn", MaskUtil.maskEmail("a***@x.cn"));
        assertEquals("no-at", MaskUtil.maskEmail("no-at"));
        // Eleven digits keep the first three and last four; the six-digit number keeps only its
        // last two, and empty input stays empty.
        assertEquals("138****5678", MaskUtil.maskPhone("13812345678"));
        assertEquals("****56", MaskUtil.maskPhone("123456"));
        assertEquals("", MaskUtil.maskPhone(""));
    }

    @Test
    public void authConfigNeedsKeyAndDelta() throws Exception {
        assertEquals(4, AuthConfigParser.parseAuthConfig(TestSupport.AUTH).getJSONArray("key").length());
        // Blank text, a key array with no delta, and text that is not JSON are all refused with an
        // exception.
        for (String bad : new String[]{"", "  ", "{\"key\":[1,2,3,4]}", "not json"}) {
            try { AuthConfigParser.parseAuthConfig(bad); fail(bad); } catch (Exception expected) { }
        }
        // Key parts are unsigned 32-bit values: 0xFFFFFFFF is accepted as a hex string, plain
        // numbers pass through, and 0x100000000, one past the range, throws
        // IllegalArgumentException.
        assertEquals(0xFFFFFFFFL, StationSession.parseKeyPart("0xFFFFFFFF"));
        assertEquals(12L, StationSession.parseKeyPart(12));
        try { StationSession.parseKeyPart("0x100000000"); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void bluetoothFramesRoundTripAndRejectShortLengths() throws IOException {
        byte[] frame = FrameCodec.buildFrame(11, 1, 2, new byte[]{4, 5}, 1, 0, 9);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // writeFrame and readFrame must agree on the framing so the frame comes back byte for
        // byte.
        XnlFrameCodec.writeFrame(new DataOutputStream(written), frame);
        List<String> log = new ArrayList<>();
        assertArrayEquals(frame, XnlFrameCodec.readFrame(new DataInputStream(new ByteArrayInputStream(written.toByteArray())), log::add));
        // A two-byte length of 4 followed by four bytes is refused as too short, and the refusal
        // logs exactly one line.
        try { XnlFrameCodec.readFrame(new DataInputStream(new ByteArrayInputStream(new byte[]{0, 4, 1, 2, 3, 4})), log::add); fail(); }
        catch (IOException expected) { assertEquals(1, log.size()); }
    }

    @Test
    public void modemNeedsOk() throws IOException {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        List<String> log = new ArrayList<>();
        // The modem must receive exactly "AT\r", and the CRLF-framed reply must hold OK; the first
        // log line records it.
        BluetoothAtInit.initModem(new ByteArrayInputStream("\r\nOK\r\n".getBytes()), sent, log::add);
        assertEquals("AT\r", sent.toString());
        assertEquals("modem ready: OK", log.get(0));
        // An ERROR reply and an empty reply both throw IOException.
        for (String reply : new String[]{"\r\nERROR\r\n", "\r\n"}) {
            try { BluetoothAtInit.initModem(new ByteArrayInputStream(reply.getBytes()), new ByteArrayOutputStream(), log::add); fail(reply); }
            catch (IOException expected) { }
        }
    }
}
