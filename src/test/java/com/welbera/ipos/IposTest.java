/*
 * Drives Ipos and IposController end to end, with every command's or controller's callbacks
 * recording into results, then waits on the main looper until the expected number of entries
 * arrives. Native state such as the timeout, jniuse and the per-model flags is static, so tests
 * that change it put it back, and restoreTimeOut sets the timeout back to 5 after every test. The
 * order of entries in results is part of each check: a busy refusal, for instance, is recorded at
 * once, ahead of an earlier exchange's timeout.
 */
package com.welbera.ipos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Each use of the library, run as a caller runs it, against the AudioComm stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IposTest {
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x00};
    /** What each callback reported, in order: the data of onSuccess, the code of onFail, or an event name. */
    private final List<Object> results = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test, so each test gets its own Ipos and, with it, a
     * fresh reading of the per-model settings.
     */
    private Ipos ipos = new Ipos(RuntimeEnvironment.getApplication());

    @After
    public void restoreTimeOut() {
        JniCommunicate.SetTimeOut(5);
    }

    @Test
    public void handshakeSeedsTheCounterFromTheReply() throws InterruptedException {
        int[] seed = new int[1];
        Command.setCount(0x123);
        ipos.execute(new RecordedConnect() {
            @Override
            protected byte[] getFrameData(byte[] frame) {
                byte[] data = super.getFrameData(frame);
                // The first two data bytes of the handshake reply are kept as the seed.
                seed[0] = getInteger(data[0], data[1]);
                return data;
            }
        });
        await(1);
        // Connect's onSuccess receives null rather than the reply data.
        assertNull(results.get(0));
        byte[] next = new RecordedInfo().toBytes();
        // The next frame's count is seed + 1; a seed of 0x0100, for example, would give bytes 01
        // 01.
        assertEquals(seed[0] + 1, (next[0] & 0xFF) << 8 | (next[1] & 0xFF));
    }

    @Test
    public void infoGivesTheReadersInfo() throws InterruptedException {
        ipos.execute(new RecordedInfo());
        await(1);
        assertTrue(new String((byte[]) results.get(0)).startsWith("AudioComm stand-in reader"));
    }

    @Test
    public void apduGivesTheCardsResponse() throws InterruptedException {
        ipos.execute(new RecordedApdu(SELECT));
        await(1);
        ipos.execute(new RecordedApdu(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08}));
        // The second APDU goes out only after the first result, because an execute during an open
        // exchange is refused with AUDIO_IO_BUSY.
        await(2);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, (byte[]) results.get(0));
        byte[] challenge = (byte[]) results.get(1);
        assertEquals(10, challenge.length);
        // The reply is ten bytes: the eight asked for by Le, then status 90 00, so 0x90 sits at
        // index 8.
        assertEquals((byte) 0x90, challenge[8]);
    }

    @Test
    public void configSucceeds() throws InterruptedException {
        ipos.execute(new RecordedConfig());
        await(1);
        // There is exactly one result, and it is null, because Config reports success with no
        // data.
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void failuresReachTheCommand() throws InterruptedException {
        ipos.execute(new RecordedCommand(new byte[] {0x09, 0x09}, false));
        await(1);
        // A well-formed frame whose code the reader refuses comes back as SCIF_IO_ILLEAGAL_CMD.
        assertEquals(Command.SCIF_IO_ILLEAGAL_CMD, results.get(0));

        JniCommunicate.SetTimeOut(1);
        // With a timeout of 1 and a broken check byte, this exchange stays open until it times
        // out.
        ipos.execute(new RecordedCommand(new byte[] {0x01, 0x04}, true));
        ipos.execute(new RecordedInfo());
        // The Info sent during that exchange is refused at once, before any await, so its
        // AUDIO_IO_BUSY lands ahead of the timeout.
        assertEquals(Ipos.AUDIO_IO_BUSY, results.get(1));
        await(3);
        assertEquals(Ipos.AUDIO_TIMEOUT, results.get(2));

        // With jniuse forced on, Info fails with COMMAND_ILLEGAL_OPERATION. The flag is reset
        // before asserting so it cannot stay set for later tests.
        JniCommunicate.jniuse = true;
        ipos.execute(new RecordedInfo());
        await(4);
        JniCommunicate.jniuse = false;
        assertEquals(IposController.COMMAND_ILLEGAL_OPERATION, results.get(3));
        ipos.execute(new RecordedConfig());
        await(5);
        // A Config after all these failures still succeeds.
        assertNull(results.get(4));
    }

    @Test
    public void stopEndsTheExchangeAndTheNextOneWorks() throws InterruptedException {
        // A stop with nothing running records nothing, as results.get(0) below shows.
        ipos.stop();
        shadowOf(Looper.getMainLooper()).idle();
        JniCommunicate.SetTimeOut(10);
        // A timeout of 10 and a bad check byte keep this exchange open long enough for it to be
        // stopped.
        ipos.execute(new RecordedCommand(new byte[] {0x01, 0x04}, true));
        // Waits up to four seconds for jniuse to turn on, so the stop below reaches an exchange
        // that has already begun.
        for (int i = 0; i < 400 && !JniCommunicate.jniuse; i++) {
            Thread.sleep(10);
        }
        ipos.stop();
        await(1);
        assertEquals(Ipos.AUDIO_STOP, results.get(0));
        ipos.execute(new RecordedConfig());
        await(2);
        // A new exchange works after a stop.
        assertNull(results.get(1));
    }

    @Test
    public void versionNamesTheNativeLibrary() {
        // GetVersion is a fixed prefix followed by the same native version text that
        // Version.GetInfo returns.
        assertEquals("WelberaUnionpaySDK_1.01, using " + new String(JniCommunicate.GetVersion()),
                Ipos.GetVersion());
    }

    @Test
    public void rawExchange() throws InterruptedException {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Volume 2 is set first so the end can check that the volume still reads 2 after the
        // controller's work.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        IposController controller = new IposController(RuntimeEnvironment.getApplication(), new RecordedCallBack());
        // Creating the controller alone produces onConfigured, the first entry.
        await(1);
        // The second argument comes back as onReceive's flag, so this reply records receive 7.
        controller.sendCmd(new RecordedConfig().toBytes(), 7);
        await(2);
        // The bad check byte draws onTimeout, and a middle argument of 0 leaves GetTimeOut at 5.
        controller.sendCmd(new RecordedCommand(new byte[] {0x01, 0x04}, true).toBytes(), 0, 8);
        await(3);
        assertEquals(5, JniCommunicate.GetTimeOut());
        controller.sendCmd(new RecordedCommand(new byte[] {0x01, 0x04}, true).toBytes(), 9);
        // Stopping the pending exchange reports onStopped rather than a timeout.
        controller.stopCmd();
        await(4);
        assertEquals("configured", results.get(0));
        assertTrue(((String) results.get(1)).startsWith("receive 7"));
        assertEquals("timeout", results.get(2));
        assertEquals("stopped", results.get(3));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void rawExchangeRefusesBadCalls() throws InterruptedException {
        IposController controller = new IposController(RuntimeEnvironment.getApplication(), new RecordedCallBack());
        byte[] frame = new RecordedCommand(new byte[] {0x01, 0x04}, true).toBytes();
        // An empty frame is refused with APDU_ERROR, and a negative middle argument with
        // PARAMETER_ERROR.
        controller.sendCmd(new byte[0], 1);
        controller.sendCmd(frame, -1, 2);
        // This exchange stays open because of its bad check byte, so the next sendCmd is refused
        // with THREAD_ILLEGAL_OPERATION and stopCmd then ends this one.
        controller.sendCmd(frame, 3);
        controller.sendCmd(frame, 4);
        controller.stopCmd();
        await(5);
        assertEquals("configured", results.get(0));
        assertEquals("error " + IposController.APDU_ERROR, results.get(1));
        assertEquals("error " + IposController.PARAMETER_ERROR, results.get(2));
        assertEquals("error " + IposController.THREAD_ILLEGAL_OPERATION, results.get(3));
        assertEquals("stopped", results.get(4));
    }

    @Test
    public void perModelSettingsAreAppliedAtConstruction() throws InterruptedException {
        // The native settings are cleared first, so the values read back below can only have come
        // from construction.
        JniCommunicate.SetEmptyFlag(false);
        JniCommunicate.SetRubbishLength(0);
        JniCommunicate.SetCommRate(0);
        ShadowBuild.setModel("HTC One X");
        // Settings are applied when Ipos is built, so it is rebuilt after the model changes.
        ipos = new Ipos(RuntimeEnvironment.getApplication());
        ipos.execute(new RecordedInfo());
        await(1);
        String info = new String((byte[]) results.get(0));
        assertTrue(info.contains("comm rate 4,"));
        // A model in both the Empty and Rubbish sets turns the empty flag on and sets rubbish
        // length 400, as the Info reply reports.
        assertTrue(info.contains("empty flag 1, rubbish length 400,"));
    }

    /** Idles the main looper until count results have come, four seconds at most. */
    private void await(int count) throws InterruptedException {
        // Idling the main looper between 10 ms sleeps lets posted callbacks run, for 400 rounds at
        // most.
        for (int i = 0; i < 400 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The exact count is asserted, so an extra or a missing callback fails the test.
        assertEquals(count, results.size());
    }

    private class RecordedConnect extends Connect {
        public void onSuccess(byte[] data) { results.add(data); }
        public void onFail(int error) { results.add(error); }
    }

    private class RecordedInfo extends Info {
        public void onSuccess(byte[] data) { results.add(data); }
        public void onFail(int error) { results.add(error); }
    }

    private class RecordedApdu extends Apdu {
        RecordedApdu(byte[] apdu) { super(apdu); }
        public void onSuccess(byte[] data) { results.add(data); }
        public void onFail(int error) { results.add(error); }
    }

    private class RecordedConfig extends Config {
        public void onSuccess(byte[] data) { results.add(data); }
        public void onFail(int error) { results.add(error); }
    }

    /** A caller's own command under the given code; with badLrc its frame fails the LRC check. */
    private class RecordedCommand extends Command {
        private final byte[] code;
        private final boolean badLrc;

        RecordedCommand(byte[] code, boolean badLrc) {
            this.code = code;
            this.badLrc = badLrc;
        }

        public byte[] toBytes() {
            byte[] frame = packFrame((byte) 0x01, code, null);
            if (badLrc) {
                // XOR with 0x55 changes the check byte, so the frame fails the LRC check.
                frame[frame.length - 1] ^= 0x55;
            }
            return frame;
        }

        public void onSuccess(byte[] data) { results.add(data); }
        public void onFail(int error) { results.add(error); }
    }

    private class RecordedCallBack implements IposCallBack {
        public void onConfigured() { results.add("configured"); }
        public void onTimeout() { results.add("timeout"); }
        public void onStopped() { results.add("stopped"); }
        /**
         * onReceive records only the flag and onError only the code, since those are all the tests
         * compare.
         */
        public void onReceive(byte[] data, int flag) { results.add("receive " + flag); }
        public void onError(int errorCode, String message) { results.add("error " + errorCode); }
    }
}
