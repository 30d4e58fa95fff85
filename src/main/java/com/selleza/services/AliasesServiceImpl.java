/*
 * Validates alias changes and applies them to a device's config.xml. Reads and the upfront check
 * use the newest stored config. An accepted change list is saved as an AliasUpdate and queued as a
 * device task, which replays the same changes through RulesUpdateStrategy.editConfig on the
 * device's live config, records the status and, on success, requests a fresh config check.
 * applyChanges is the only code that edits the XML; it serves both the dry run and the real edit.
 * The bulk method runs the single-device path once per device and collects failures instead of
 * stopping.
 */
package com.selleza.services;

import com.selleza.aliases.AliasChange;
import com.selleza.aliases.AliasChangeList;
import com.selleza.aliases.Aliases;
import com.selleza.aliases.exceptions.AliasChangeException;
import com.selleza.security.UserRealm;
import com.selleza.services.dto.AliasOrRuleUpdateFailure;
import com.selleza.services.dto.BulkAliasUpdateCreateRequest;
import com.selleza.services.dto.BulkAliasUpdateCreateResponse;
import com.selleza.services.strategies.RulesUpdateStrategy;
import com.selleza.storage.entities.AliasUpdate;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.RulesUpdate;
import com.selleza.tasks.TaskFactory;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Aliases live in config.xml: pfSense's /pfsense/aliases, OPNsense's /opnsense/OPNsense/Firewall/Alias/aliases.
 * They are read from the newest stored config and changed on the device.
 */
public class AliasesServiceImpl implements AliasesService {
    private final Datastore datastore;
    private final ConfigService configService;
    private final DeviceTaskService deviceTaskService;
    private final TaskFactory taskFactory;
    private final SshService sshService;
    private final ConnectionAddressService connectionAddressService;

    @Inject
    public AliasesServiceImpl(Datastore datastore, ConfigService configService, DeviceTaskService deviceTaskService, TaskFactory taskFactory,
            SshService sshService, ConnectionAddressService connectionAddressService) {
        this.datastore = datastore;
        this.configService = configService;
        this.deviceTaskService = deviceTaskService;
        this.taskFactory = taskFactory;
        this.sshService = sshService;
        this.connectionAddressService = connectionAddressService;
    }

    private static String aliasesPath(Device.DeviceOs os) {
        return os == Device.DeviceOs.pfSense ? "/*/aliases" : "/*/OPNsense/Firewall/Alias/aliases";
    }

    @Override
    public Aliases getAliasesForDevice(UUID deviceId) {
        // getLatestForDevice throws NotFound when the device has no stored config. Each alias
        // element becomes a map via ConfigXml.toMap.
        Document config = ConfigXml.parse(configService.getLatestForDevice(deviceId).getContent());
        return new Aliases(ConfigXml.elements(config, aliasesPath(DeviceServiceImpl.findDevice(datastore, deviceId).getOs()) + "/alias")
                .stream().map(ConfigXml::toMap).collect(Collectors.toList()));
    }

    /**
     * Applies the changes in order; the first that cannot apply is thrown.
     */
    static void applyChanges(Document document, List<AliasChange> changes, Device.DeviceOs os) throws AliasChangeException {
        boolean pfSense = os == Device.DeviceOs.pfSense;
        for (AliasChange change : changes) {
            // The lookups run against the same document for every change, so later changes see the
            // effect of earlier ones: adding "web" and then removing "web" in one list succeeds.
            List<Element> sections = ConfigXml.elements(document, aliasesPath(os));
            // Names must be 1 to 31 word characters (letters, digits, underscore): "my_hosts"
            // passes, "my-hosts" fails. Only the first aliases section is ever edited.
            if (sections.isEmpty() || change.action() == null || !change.name().value().matches("\\w{1,31}")) {
                throw new AliasChangeException(change, "Invalid alias name or action, or the config has no aliases.");
            }
            Element alias = ConfigXml.elements(sections.get(0), "alias").stream()
                    .filter(a -> change.name().value().equals(ConfigXml.text(a, "name"))).findFirst().orElse(null);
            // add requires that no alias of that name exists; every other action requires that one
            // does.
            if ((change.action() == AliasChange.Action.add) != (alias == null)) {
                throw new AliasChangeException(change, alias == null ? "Alias does not exist." : "Alias already exists.");
            }
            if (change.action() == AliasChange.Action.remove) {
                // Removal needs no type or content, so it skips the checks below.
                sections.get(0).removeChild(alias);
                continue;
            }
            if (change.type() == null || change.content() == null) {
                throw new AliasChangeException(change, "Alias type or content is missing.");
            }
            if (alias == null) {
                // Outside the pfSense layout a new alias gets a random uuid attribute, which fill
                // keeps because it leaves attributes alone.
                alias = (Element) sections.get(0).appendChild(document.createElement("alias"));
                if (!pfSense) {
                    alias.setAttribute("uuid", UUID.randomUUID().toString());
                }
            }
            // Insertion order here becomes the child order written by fill. Because fill replaces
            // all existing children, any field not listed here is dropped from an edited alias.
            Map<String, String> content = new LinkedHashMap<>();
            if (!pfSense) {
                content.put("enabled", "1");
            }
            content.put("name", change.name().value());
            content.put("type", change.type());
            content.put(pfSense ? "address" : "content", String.join(pfSense ? " " : "\n", change.content()));
            // A null description is written by fill as an empty element.
            content.put(pfSense ? "descr" : "description", change.description());
            ConfigXml.fill(alias, content);
        }
    }

    /**
     * Checks the changes against the newest stored config, then stores the update and queues it.
     */
    @Override
    public UUID createUpdate(UUID deviceId, AliasChangeList changes) throws AliasChangeException {
        Device device = DeviceServiceImpl.findDevice(datastore, deviceId);
        // A dry run on the stored config: an invalid change throws here, before anything is saved
        // or queued. The parsed document is then discarded.
        applyChanges(ConfigXml.parse(configService.getLatestForDevice(deviceId).getContent()), changes.changes(), device.getOs());
        // The current user is read now, on the request thread, because the task runs later.
        AliasUpdate update = new AliasUpdate(UserRealm.currentUser(), device, changes.changes());
        datastore.save(update);
        // The task name includes the update id, so each update is queued under its own name.
        deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.create("aliasUpdate " + update.getId(), deviceId, () -> {
            update.setRejectionReason(RulesServiceImpl.updatesDisabled(datastore, device));
            // A non-null reason from updatesDisabled marks the update REJECTED without touching
            // the device. Otherwise the changes are replayed on the device's current config, which
            // may differ from the stored copy checked earlier, and editConfig's outcome becomes
            // the status.
            update.setStatus(update.getRejectionReason() != null ? RulesUpdate.RulesUpdateStatus.REJECTED : RulesUpdateStrategy.editConfig(
                    sshService, connectionAddressService.getConnectionInfo(device, false), device.getOs(),
                    document -> applyChanges(document, update.getChanges(), device.getOs())));
            update.setFinishedAt(Instant.now());
            datastore.save(update);
            // Only a successful edit triggers a new download, so later reads of the stored config
            // show the changed aliases.
            if (update.getStatus() == RulesUpdate.RulesUpdateStatus.SUCCESSFUL) {
                configService.requestConfigCheckForDevice(deviceId);
            }
        }));
        return update.getId();
    }

    @Override
    public AliasUpdate getAliasUpdate(UUID updateId) {
        return datastore.find(AliasUpdate.class).filter(Filters.eq("_id", updateId)).first();
    }

    @Override
    public BulkAliasUpdateCreateResponse createUpdates(BulkAliasUpdateCreateRequest request) {
        // Both maps are keyed by device id: successes map to the new update id, failures to their
        // reason.
        Map<UUID, UUID> updates = new HashMap<>();
        Map<UUID, AliasOrRuleUpdateFailure> failures = new HashMap<>();
        for (UUID deviceId : request.deviceIds()) {
            try {
                updates.put(deviceId, createUpdate(deviceId, request.changes()));
            } catch (AliasChangeException e) {
                // The failure is keyed by the name of the alias whose change could not apply.
                failures.put(deviceId, new AliasOrRuleUpdateFailure(Map.of(e.failedChange().name().value(), e.getCauseMessage())));
            } catch (WebApplicationException e) {
                // Lookup errors such as NotFound are keyed by the empty string because no alias is
                // to blame. Any other exception propagates and skips the remaining devices.
                failures.put(deviceId, new AliasOrRuleUpdateFailure(Map.of("", e.getMessage())));
            }
        }
        return new BulkAliasUpdateCreateResponse(updates, failures);
    }
}
