/*
 * Starts the shared receiver once for the class, registers one device, and checks that a log
 * endpoint answers 401 with a different info code for an unknown device than for a wrong
 * challenge.
 */
package com.pelsavio.pixiebob.source;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application context as the program starts it, and the validation filters in front of the
 * log paths.
 */
public class ReceiverApplicationTest {
    /**
     * A minimal body of one newline-terminated JSON line with empty device_info and log objects.
     */
    private static final byte[] LINE = "{\"device_info\":{},\"log\":{}}\n".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void start() throws Exception {
        RunningReceiver.start();
        RunningReceiver.registerDevice("GUID-APP-TEST", false);
    }

    @Test
    public void unknownDevicesAndWrongChallengesAreRejected() throws Exception {
        // A null challenge makes post compute the correct one, so the 1001 can only come from the
        // unregistered GUID.
        RunningReceiver.Response unknown = RunningReceiver.post("/v1/log/ddi", "GUID-NOT-REGISTERED", null, LINE, false);
        assertEquals(401, unknown.status);
        assertEquals(1001, unknown.code());

        // The device is registered, but "0123" is not its SHA-512 challenge, so 1000 is expected
        // to mark a challenge failure apart from 1001.
        RunningReceiver.Response wrong = RunningReceiver.post("/v1/log/dddna", "GUID-APP-TEST", "0123", LINE, false);
        assertEquals(401, wrong.status);
        assertEquals(1000, wrong.code());
    }
}
