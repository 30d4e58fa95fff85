/*
 * Serves a device's firewall rules from its last fetched snapshot and changes them through queued
 * device tasks. requestRulesFetch queues a task that downloads config.xml over SSH, parses the
 * pfctl rule counters and saves both as DeviceRules; getRules and getRulesStates read that
 * snapshot back through fetched(). requestRulesUpdate checks changes against the same snapshot,
 * saves a RulesUpdate and queues runUpdate. runUpdate rejects or executes the update and, on
 * success, queues a new fetch so the snapshot follows the device.
 */
package com.selleza.services;

import com.selleza.rules.RuleChangeList;
import com.selleza.rules.exceptions.RuleChangeException;
import com.selleza.security.UserRealm;
import com.selleza.services.dto.OsVersion;
import com.selleza.services.dto.RichOsVersion;
import com.selleza.services.dto.RulesDto;
import com.selleza.services.dto.RulesStatesDto;
import com.selleza.services.strategies.RulesUpdateStrategy;
import com.selleza.services.strategies.RulesUpdateStrategyFactory;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceRules;
import com.selleza.storage.entities.RulesUpdate;
import com.selleza.storage.entities.RulesUpdate.RulesUpdateRejectionReason;
import com.selleza.storage.entities.SystemSettings;
import com.selleza.tasks.TaskFactory;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.shiro.SecurityUtils;
import org.w3c.dom.Document;

public class RulesServiceImpl implements RulesService {
    /**
     * Matches a pfctl -vvsr rule line and the counter line after it; group 1 is the ridentifier,
     * or else group 2 the label, and groups 3 to 6 are evaluations, packets, bytes and states.
     * E.g. a rule line with ridentifier 1234 followed by "[ Evaluations: 10 Packets: 5 Bytes: 300
     * States: 1" gives key 1234 with those four counts.
     */
    private static final Pattern PF_RULE = Pattern.compile("(?m)^@\\d+ (?:.*ridentifier (\\d+)|.*?label \"([\\w-]+)\").*\\n\\s*\\[ Evaluations: (\\d+)\\s+Packets: (\\d+)\\s+Bytes: (\\d+)\\s+States: (\\d+)");
    /**
     * Lowest version runUpdate accepts per OS; 0.0.0 lets every parsed SelleZaFirewall version
     * pass.
     */
    private static final Map<Device.DeviceOs, OsVersion> OLDEST_SUPPORTED = Map.of(Device.DeviceOs.pfSense, OsVersion.apply(2, 4, 0),
            Device.DeviceOs.OPNsense, OsVersion.apply(20, 7, 0), Device.DeviceOs.SelleZaFirewall, OsVersion.apply(0, 0, 0));

    private final Datastore datastore;
    private final DeviceTaskService deviceTaskService;
    private final TaskFactory taskFactory;
    private final SshService sshService;
    private final ConnectionAddressService connectionAddressService;
    private final RulesUpdateStrategyFactory strategyFactory;

    @Inject
    public RulesServiceImpl(Datastore datastore, DeviceTaskService deviceTaskService, TaskFactory taskFactory, SshService sshService,
            ConnectionAddressService connectionAddressService, RulesUpdateStrategyFactory strategyFactory) {
        this.datastore = datastore;
        this.deviceTaskService = deviceTaskService;
        this.taskFactory = taskFactory;
        this.sshService = sshService;
        this.connectionAddressService = connectionAddressService;
        this.strategyFactory = strategyFactory;
    }

    /**
     * The snapshot saved by the last completed fetch task, or null when none exists yet.
     */
    private DeviceRules fetched(UUID deviceId) {
        return datastore.find(DeviceRules.class).filter(Filters.eq("_id", deviceId)).first();
    }

    /**
     * The rules of the latest fetch; restricted rules only for a user with rules:read_restricted.
     */
    @Override
    public RulesDto getRules(UUID deviceId) {
        // Users with rules:read_restricted get an empty set, so nothing is filtered and the device
        // is not loaded.
        Set<String> restricted = SecurityUtils.getSubject().isPermitted("rules:read_restricted") ? Set.of()
                : DeviceServiceImpl.findDevice(datastore, deviceId).getRestrictedRules();
        DeviceRules rules = fetched(deviceId);
        // Without a snapshot fetchedAt is null and the list empty; otherwise each filter rule
        // element is kept unless its id is restricted.
        return rules == null ? new RulesDto(deviceId, null, List.of()) : new RulesDto(deviceId, rules.getFetchedAt(),
                ConfigXml.elements(ConfigXml.parse(rules.getConfigXml()), "/*/filter/rule").stream()
                        .filter(rule -> !restricted.contains(RulesUpdateStrategy.ruleId(rule))).map(ConfigXml::toMap).collect(Collectors.toList()));
    }

    /**
     * Queues the reading of the device's config.xml and of its packet filter's rule counters.
     */
    @Override
    public boolean requestRulesFetch(UUID deviceId) {
        // The body runs later on the task queue, so the device and its connection info are looked
        // up at run time, not at request time.
        return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.create("rulesFetch", deviceId, () -> {
            var connectionInfo = connectionAddressService.getConnectionInfo(DeviceServiceImpl.findDevice(datastore, deviceId), false);
            // A missing config.xml makes orElseThrow fail the task before anything is saved.
            String xml = new String(sshService.downloadFile(connectionInfo, ConfigServiceImpl.CONFIG_FILE).orElseThrow(), StandardCharsets.UTF_8);
            Matcher m = PF_RULE.matcher(sshService.runCommand(connectionInfo, "%SUDO%pfctl -vvsr").getOutput());
            Map<String, Map<String, Long>> states = new HashMap<>();
            while (m.find()) {
                // A later match with the same id or label overwrites the earlier counters.
                states.put(m.group(1) != null ? m.group(1) : m.group(2), Map.of("evaluations", Long.valueOf(m.group(3)),
                        "packets", Long.valueOf(m.group(4)), "bytes", Long.valueOf(m.group(5)), "states", Long.valueOf(m.group(6))));
            }
            // Saved under the device id that fetched() queries.
            datastore.save(new DeviceRules(deviceId, Instant.now(), xml, states));
        }));
    }

    @Override
    public void restrictRules(UUID deviceId, Set<String> ruleIds) {
        // Replaces the whole restricted set, which getRules then hides from users without
        // rules:read_restricted.
        Device device = DeviceServiceImpl.findDevice(datastore, deviceId);
        device.setRestrictedRules(ruleIds);
        datastore.save(device);
    }

    @Override
    public RulesStatesDto getRulesStates(UUID deviceId) {
        DeviceRules rules = fetched(deviceId);
        return rules == null ? new RulesStatesDto(deviceId, null, Map.of()) : new RulesStatesDto(deviceId, rules.getFetchedAt(), rules.getStates());
    }

    /**
     * Checks the changes against the rules of the latest fetch, then stores the update and queues it.
     */
    @Override
    public UUID requestRulesUpdate(UUID deviceId, RuleChangeList changes) throws RuleChangeException {
        Device device = DeviceServiceImpl.findDevice(datastore, deviceId);
        RulesUpdate rulesUpdate = RulesUpdate.builder().createdBy(UserRealm.currentUser()).device(device).changes(changes).build();
        DeviceRules rules = fetched(deviceId);
        // With no snapshot the changes are checked against an empty document.
        Document current = ConfigXml.parse(rules == null ? "<none/>" : rules.getConfigXml());
        // Checks the changes on a parsed copy that is never saved; pfSense is checked as pfSense,
        // every other OS as OPNsense. Saving and queueing come after, so if this throws nothing is
        // stored or queued.
        RulesUpdateStrategy.applyChanges(current, rulesUpdate.getChanges(), device.getOs() == Device.DeviceOs.pfSense
                ? Device.DeviceOs.pfSense : Device.DeviceOs.OPNsense);
        datastore.save(rulesUpdate);
        // The task name holds the update id, so each update gets its own task; the lambda keeps
        // only the id and runUpdate reloads the record.
        deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.create("rulesUpdate " + rulesUpdate.getId(), deviceId,
                () -> runUpdate(rulesUpdate.getId())));
        return rulesUpdate.getId();
    }

    /**
     * Why firewall updates of the device are off, globally or for the device; null when they are on.
     */
    static RulesUpdateRejectionReason updatesDisabled(Datastore datastore, Device device) {
        // The global setting is checked first and wins when both are set; a null disabled object
        // means updates are on for the device.
        return SystemSettings.newest(datastore).isFirewallUpdatesDisabled() ? RulesUpdateRejectionReason.FIREWALL_UPDATES_DISABLED_GLOBALLY
                : device.getDisabled() != null && device.getDisabled().isFirewallUpdates()
                        ? RulesUpdateRejectionReason.FIREWALL_UPDATES_DISABLED_FOR_DEVICE : null;
    }

    private void runUpdate(UUID updateId) {
        RulesUpdate rulesUpdate = getRulesUpdate(updateId);
        Device device = rulesUpdate.getDevice();
        // An unparsable version gives null, which fails the instanceof test below, so the version
        // check is skipped. E.g. pfSense 2.3.5 is below 2.4.0 and is rejected with
        // VERSION_NOT_SUPPORTED.
        RichOsVersion version = RichOsVersion.parse(device.getVersion());
        RulesUpdateRejectionReason disabled = updatesDisabled(datastore, device);
        if (disabled != null) {
            rulesUpdate.markRejected(disabled);
        } else if (version instanceof OsVersion && !((OsVersion) version).isAfterOrEqual(OLDEST_SUPPORTED.get(device.getOs()))) {
            rulesUpdate.markRejected(RulesUpdateRejectionReason.VERSION_NOT_SUPPORTED);
        } else {
            rulesUpdate.markStarted();
            // Saving before execute makes the started state visible through getRulesUpdate while
            // the strategy runs.
            datastore.save(rulesUpdate);
            rulesUpdate.markFinishedWithStatus(rulesUpdate.getRulesUpdateStrategy(strategyFactory).execute());
        }
        datastore.save(rulesUpdate);
        // Only a successful update queues a refetch, so the snapshot reflects the changed rules.
        if (rulesUpdate.getStatus() == RulesUpdate.RulesUpdateStatus.SUCCESSFUL) {
            requestRulesFetch(device.getId());
        }
    }

    @Override
    public RulesUpdate getRulesUpdate(UUID updateId) {
        return datastore.find(RulesUpdate.class).filter(Filters.eq("_id", updateId)).first();
    }
}
