/*
 * Checks the frame layer shared by all commands: packFrame's layout and XOR check byte, the
 * wrapping counter, how replies are checked and sliced, and the handshake's fixed frame. Both
 * anonymous subclasses record every callback into results, so a test can assert that a refused
 * reply reached onFail with FRAME_INVALID. The counter is static, so each test sets it before
 * packing.
 */
package com.welbera.ipos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The frame rules that every command rests on, and the handshake's own.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    /** What onSuccess (its data) and onFail (its code) were given. */
    private final List<Object> results = new ArrayList<>();
    private final Command command = new Command() {
        public byte[] toBytes() { return null; }
        public void onSuccess(byte[] data) { results.add(data); }
        public void onFail(int error) { results.add(error); }
    };
    private final Connect connect = new Connect() {
        public void onSuccess(byte[] data) { results.add(data); }
        public void onFail(int error) { results.add(error); }
    };

    @Test
    public void packFrameLaysOutCountModeCodeLengthDataAndLrc() {
        Command.setCount(0x1234);
        // The check byte is the XOR of every byte before it: 12^34^01^01^05^00^02^AA^BB = 30.
        // Bytes 5 and 6 hold the data length, here 2.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x01, 0x01, 0x05, 0x00, 0x02, (byte) 0xAA, (byte) 0xBB, 0x30},
                command.packFrame((byte) 0x01, new byte[] {0x01, 0x05}, new byte[] {(byte) 0xAA, (byte) 0xBB}));
        // Null data packs as length 0 with no data bytes, and the XOR of the seven header bytes is
        // 24.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x01, 0x02, 0x01, 0x00, 0x00, 0x24},
                command.packFrame((byte) 0x01, new byte[] {0x02, 0x01}, null));
    }

    @Test
    public void stepCountWrapsFrom0xFFFTo1() {
        // One step from 0xFFE reaches 0xFFF, whose high byte is 0F. The next step goes to 1,
        // skipping 0.
        Command.setCount(0xFFE);
        Command.stepCount();
        assertEquals(0x0F, command.packFrame((byte) 0x01, new byte[] {0x01, 0x04}, null)[0]);
        Command.stepCount();
        byte[] frame = command.packFrame((byte) 0x01, new byte[] {0x01, 0x04}, null);
        assertEquals(0x00, frame[0]);
        assertEquals(0x01, frame[1]);
    }

    @Test
    public void onReceiveRefusesShortFramesBadLrcAndLengthsThatDoNotFit() {
        // A reply is six header bytes, with the length in bytes 4 and 5, then the data and a check
        // byte. Here 00^01^00^00^00^01^42 = 42, so this frame is accepted, yet it adds nothing to
        // results.
        assertTrue(command.onReceive(new byte[] {0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x42, 0x42}));
        assertFalse(command.onReceive(new byte[] {0x00, 0x01, 0x00, 0x00, 0x00, 0x00}));
        assertFalse(command.onReceive(new byte[] {0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x42, 0x43}));
        // The check byte matches here (03^42 = 41), but the length says 2 while only one data byte
        // is present.
        assertFalse(command.onReceive(new byte[] {0x00, 0x01, 0x00, 0x00, 0x00, 0x02, 0x42, 0x41}));
        assertEquals(Arrays.asList(Command.FRAME_INVALID, Command.FRAME_INVALID, Command.FRAME_INVALID), results);
    }

    @Test
    public void getFrameDataStaysInsideTheFrame() {
        // The length field says 0x10, but only three bytes follow the six-byte header, and exactly
        // those three come back.
        assertArrayEquals(new byte[] {0x01, 0x02, 0x03},
                command.getFrameData(new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x10, 0x01, 0x02, 0x03}));
    }

    @Test
    public void handshakeCarriesCount0AndNeedsATwoBytePayload() {
        Command.setCount(0x1234);
        byte[] frame = connect.toBytes();
        // The handshake packs count 0 rather than the 0x1234 set above. Its check byte is
        // 00^00^01^01^01 = 01.
        assertArrayEquals(new byte[] {0x00, 0x00, 0x01, 0x01, 0x01, 0x00, 0x00, 0x01}, frame);

        // Both the check byte and the length are right here, so the one-byte payload alone is why
        // the handshake refuses the reply.
        assertFalse(connect.onReceive(new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x42, 0x43}));
        assertEquals(Arrays.asList(Command.FRAME_INVALID), results);
    }
}
