/*
 * Runs a chain of exchanges in which each onSuccess starts the next command, and the last success
 * or any onFail sets done. The commands are fields built with the test instance, so the Connect
 * created in run can already refer to info. Results reach the callbacks through the main looper,
 * which run must keep idling. The loop gives up after about ten seconds, and the version prints
 * whether or not the chain finished.
 */
package com.welbera.ipos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welbera.ipos.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library: a handshake, the reader's info, two APDUs and a
 * configuration, each started from the callback of the one before. Run it with
 * {@code mvn -B test -Dtest=IposExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class IposExample {
    private final Ipos ipos = new Ipos(RuntimeEnvironment.getApplication());
    private boolean done;

    @Test
    public void run() throws InterruptedException {
        ipos.execute(new Connect() {
            @Override
            public void onSuccess(byte[] data) {
                System.out.println("Connect: success");
                ipos.execute(info);
            }

            @Override
            public void onFail(int error) {
                fail("Connect", error);
            }
        });
        // The loop runs at most 1000 rounds of 10 ms each and stops as soon as done is set.
        for (int i = 0; i < 1000 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Version: " + Ipos.GetVersion());
    }

    private final Info info = new Info() {
        @Override
        public void onSuccess(byte[] data) {
            System.out.println("Info: " + new String(data));
            ipos.execute(select);
        }

        @Override
        public void onFail(int error) {
            fail("Info", error);
        }
    };

    /**
     * This is the header of an ISO 7816-4 SELECT by name with no name data, so the reply prints as
     * just a status word.
     */
    private final Apdu select = new Apdu(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x00}) {
        @Override
        public void onSuccess(byte[] data) {
            System.out.println("SELECT: " + new Util().byteArrayToString(data));
            ipos.execute(challenge);
        }

        @Override
        public void onFail(int error) {
            fail("SELECT", error);
        }
    };

    /**
     * GET CHALLENGE with Le 8 asks the card for eight bytes, which print before the status word.
     */
    private final Apdu challenge = new Apdu(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08}) {
        @Override
        public void onSuccess(byte[] data) {
            System.out.println("GET CHALLENGE: " + new Util().byteArrayToString(data));
            ipos.execute(config);
        }

        @Override
        public void onFail(int error) {
            fail("GET CHALLENGE", error);
        }
    };

    private final Config config = new Config() {
        @Override
        public void onSuccess(byte[] data) {
            System.out.println("Config: success");
            done = true;
        }

        @Override
        public void onFail(int error) {
            fail("Config", error);
        }
    };

    /**
     * Setting done here ends the chain at its first failure, because no later command is started.
     */
    private void fail(String name, int error) {
        System.out.println(name + ": failed with " + error);
        done = true;
    }
}
