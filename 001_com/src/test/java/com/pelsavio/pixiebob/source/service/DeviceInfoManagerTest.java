/*
 * Calls DeviceInfoManager.isRegistered for 80000 distinct GUIDs from four threads at once, 20000
 * each, against a DAO stub that returns one DeviceInfo for any GUID, and expects every call to
 * answer true. It then checks all 80000 GUIDs again from the test thread, so an answer lost during
 * the concurrent phase also fails the test.
 */
package com.pelsavio.pixiebob.source.service;

import static org.junit.Assert.assertTrue;

import com.pelsavio.pixiebob.source.dao.DeviceInfoDAO;
import com.pelsavio.pixiebob.source.domain.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class DeviceInfoManagerTest {

    @Test
    public void devicesCheckedByManyRequestThreadsAtOnceStayRegistered() throws Exception {
        DeviceInfoManager manager = new DeviceInfoManager();
        // The stub returns one device for every GUID, so any false answer comes from the manager
        // and not from the data.
        ReflectionTestUtils.setField(manager, "deviceInfoDao", new DeviceInfoDAO() {
            @Override
            public List<DeviceInfo> getDeviceInfoByGUID(String guid) {
                return Collections.singletonList(new DeviceInfo());
            }
        });
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            List<Future<Boolean>> checks = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                // Each task gets a disjoint range: task 2 checks GUID-40000 through GUID-59999.
                int from = t * 20000;
                checks.add(threads.submit(() -> {
                    boolean registered = true;
                    for (int i = from; i < from + 20000; i++) {
                        // &= keeps false once any single check fails, so one wrong answer fails
                        // the whole task.
                        registered &= manager.isRegistered("GUID-" + i);
                    }
                    return registered;
                }));
            }
            for (Future<Boolean> check : checks) {
                // get blocks until the task ends and rethrows an exception from that task wrapped
                // in ExecutionException.
                assertTrue(check.get());
            }
        } finally {
            threads.shutdown();
        }
        // A second, sequential pass over all 80000 GUIDs after every thread is done.
        for (int i = 0; i < 80000; i++) {
            assertTrue(manager.isRegistered("GUID-" + i));
        }
    }
}
