/*
 * Checks that stop requests latch: only the first one reaches the stopper set with setStopper,
 * whether it comes through ClientLockClient or ClientLockRuntime, and the stop flag stays set
 * afterwards.
 */
package com.fennodor.clientlock;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientLockRuntimeTest {
    @Test
    void onlyTheFirstStopRequestReachesTheStopper() {
        List<String> reasons = new ArrayList<>();
        ClientLockRuntime.setStopper(reasons::add);
        ClientLockClient.requestStop("first");
        ClientLockClient.requestStop("second");
        ClientLockRuntime.requestStop("third");
        assertEquals(List.of("first"), reasons);
        assertTrue(ClientLockRuntime.isStopRequested());
    }
}
