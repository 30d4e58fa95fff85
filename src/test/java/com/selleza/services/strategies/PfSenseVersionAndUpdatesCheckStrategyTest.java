package com.selleza.services.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.exceptions.SshException;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.SshService;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.VersionAndUpdatesCheckResult.UpdatesAvailable;
import com.selleza.storage.entities.Device;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

class PfSenseVersionAndUpdatesCheckStrategyTest {
    private final List<String> commands = new ArrayList<>();

    private UpdatesAvailable check(boolean branchSwitch, boolean sshFails, int code, String output) {
        SshService ssh = (SshService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SshService.class}, (proxy, method, args) -> {
            if (sshFails) {
                throw new SshException("unreachable");
            }
            if (method.getName().equals("downloadFiles")) {
                return List.of(Optional.of("2.7.2-RELEASE".getBytes()), Optional.of("1".getBytes()));
            }
            commands.add((String) args[1]);
            return ((String) args[1]).startsWith("php") ? new SshCallResult(0, "new branch: 2_7_2", "") : new SshCallResult(code, output, "");
        });
        ConnectionAddressService addresses = (ConnectionAddressService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ConnectionAddressService.class}, (proxy, method, args) -> null);
        Device device = new Device();
        device.setOs(Device.DeviceOs.pfSense);
        var result = new PfSenseVersionAndUpdatesCheckStrategy(device, false, addresses, ssh, branchSwitch, true).checkVersionAndUpdates();
        assertEquals(sshFails ? "ver. unknown" : "2.7.2-RELEASE-p1", result.getVersion());
        return result.getUpdatesAvailable();
    }

    @Test
    void resultMapping() {
        Map<UpdatesAvailable, UpdatesAvailable> seen = Map.of(
                UpdatesAvailable.TRUE, check(false, false, 2, ""),
                UpdatesAvailable.FALSE, check(false, false, 0, "Your system is up to date"),
                UpdatesAvailable.ERROR_SERVER, check(false, false, 1, "error"),
                UpdatesAvailable.VERSION_NOT_SUPPORTED, check(false, false, 127, ""),
                UpdatesAvailable.ERROR_SSH, check(false, true, 0, ""));
        seen.forEach((expected, actual) -> assertEquals(expected, actual));
        assertEquals(UpdatesAvailable.TRUE, check(false, false, 0, "pfSense 2.8.0 is available"));
        assertEquals(UpdatesAvailable.ERROR_SERVER, check(false, false, 0, ""));
        assertEquals(List.of(PfSenseVersionAndUpdatesCheckStrategy.UPDATES_CHECK_COMMAND), commands.subList(0, 1));
    }

    @Test
    void branchSwitchRunsFirstWhenAllowed() {
        check(true, false, 0, "Your system is up to date");
        assertEquals(2, commands.size());
        assertTrue(commands.get(0).contains("if (true)") && commands.get(0).endsWith("certctl rehash 1> /dev/null"), commands.get(0));
        assertEquals(PfSenseVersionAndUpdatesCheckStrategy.UPDATES_CHECK_COMMAND, commands.get(1));
    }

    @Test
    void topAndSwapinfoParsing() {
        String top = "last pid: 1;  load averages:  0.1\nCPU:  9.0% user,  0.0% nice,  1.0% system,  0.0% interrupt, 90.0% idle\n"
                + "Mem: 1G Active, 2M Inact\n\nCPU:  2.3% user,  0.0% nice,  1.1% system,  0.4% interrupt, 96.2% idle\n"
                + "Mem: 120M Active, 300M Inact, 400M Wired, 60M Buf, 3200M Free\nSwap: 2048M Total, 2048M Free\n";
        assertEquals("96.2", TopHelper.getCpuUsageMap(top).get("idle"));
        assertEquals(Map.of("Active", "120M", "Inact", "300M", "Wired", "400M", "Buf", "60M", "Free", "3200M"), TopHelper.getMemInfoMap(top));
        assertTrue(TopHelper.getMemInfoMap("").isEmpty());
        Matcher swap = TopHelper.SWAP_INFO.matcher("Device          1K-blocks     Used    Avail Capacity\n/dev/ada0p3   2097152   209715  1887437    10%\n");
        assertTrue(swap.find());
        assertEquals("10", swap.group("capacity"));
    }
}
