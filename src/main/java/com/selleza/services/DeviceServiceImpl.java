/*
 * Implements DeviceService on a Morphia datastore. Device documents are loaded, changed and saved
 * whole through update, while dependent records such as notes, contacts and configs are separate
 * documents linked by a deviceId field. Slow or remote work (deletion, reboot, CARP sync) is
 * handed to DeviceTaskService as one task per kind and device, so a second request of the same
 * kind for a device is refused while the first is queued or running. Commands on the device go
 * through SshService, and CARP and service status are read by matching the command output with
 * regular expressions.
 */
package com.selleza.services;

import com.selleza.security.UserRealm;
import com.selleza.services.dto.CarpBackupServicesDTO;
import com.selleza.services.dto.CarpStatusDTO;
import com.selleza.services.dto.ContactCreateRequest;
import com.selleza.services.dto.DeviceCreateDto;
import com.selleza.services.dto.DeviceRebootCreateRequest;
import com.selleza.services.dto.DeviceRebootCreateResponse;
import com.selleza.services.dto.DeviceUpdateDto;
import com.selleza.services.dto.NoteCreateRequest;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.storage.entities.*;
import com.selleza.tasks.TaskFactory;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;
import dev.morphia.query.filters.Filters;
import dev.morphia.query.updates.UpdateOperators;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceServiceImpl implements DeviceService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceServiceImpl.class);
    /**
     * The alternation works in two parts: group 1 catches an interface header line such as "em0:
     * flags=...", and groups 2 and 3 catch an indented "carp: MASTER vhid 1" line as state and
     * vhid; (?m) makes ^ match at every line start.
     */
    private static final Pattern CARP = Pattern.compile("(?m)^(\\S+): flags|^\\s+carp: (\\w+) vhid (\\d+)");
    /**
     * Matches whole lines of the form "<service> running" or "<service> stopped", the format both
     * services commands below print.
     */
    private static final Pattern SERVICE = Pattern.compile("(?m)^(\\S+) (running|stopped)$");
    /**
     * The SSH layer resolves %SUDO% to nothing for root and to "sudo " for any other login user.
     */
    private static final Map<Device.DeviceOs, String> REBOOT_COMMAND = Map.of(Device.DeviceOs.pfSense, "%SUDO%/etc/rc.reboot",
            Device.DeviceOs.OPNsense, "%SUDO%/usr/local/etc/rc.reboot", Device.DeviceOs.SelleZaFirewall, "%SUDO%/usr/local/etc/rc.reboot");
    private static final Map<Device.DeviceOs, String> CARP_SYNC_COMMAND = Map.of(Device.DeviceOs.pfSense, "%SUDO%/etc/rc.filter_synchronize",
            Device.DeviceOs.OPNsense, "%SUDO%/usr/local/etc/rc.filter_synchronize", Device.DeviceOs.SelleZaFirewall, "%SUDO%/usr/local/etc/rc.filter_synchronize");
    /**
     * PHP one-liner run on the device; it prints one "name running" or "name stopped" line per
     * service, the input SERVICE expects.
     */
    private static final String PFSENSE_SERVICES_COMMAND = "%SUDO%php -r 'require_once(\"service-utils.inc\");"
            + " foreach (get_services() as $s) { echo $s[\"name\"] . \" \" . (get_service_status($s) ? \"running\" : \"stopped\") . \"\\n\"; }'";
    private static final String OPNSENSE_SERVICES_COMMAND = "%SUDO%php -r 'require_once(\"plugins.inc\"); require_once(\"util.inc\");"
            + " foreach (plugins_services() as $s) { echo $s[\"name\"] . \" \" . (is_process_running($s[\"name\"]) ? \"running\" : \"stopped\") . \"\\n\"; }'";

    private final Datastore datastore;
    private final LogService logService;
    private final DeviceLatestService latestService;
    private final DeviceTaskService deviceTaskService;
    private final TaskFactory taskFactory;
    private final ConnectionAddressService connectionAddressService;
    private final SshService sshService;
    /**
     * Total seconds reboot waits for the device to answer SSH again.
     */
    private final int rebootTimeoutInSeconds;

    @Inject
    public DeviceServiceImpl(Datastore datastore, LogService logService, DeviceLatestService latestService,
            DeviceTaskService deviceTaskService, TaskFactory taskFactory, ConnectionAddressService connectionAddressService,
            SshService sshService, @Named("rebootTimeoutInSeconds") int rebootTimeoutInSeconds) {
        this.datastore = datastore;
        this.logService = logService;
        this.latestService = latestService;
        this.deviceTaskService = deviceTaskService;
        this.taskFactory = taskFactory;
        this.connectionAddressService = connectionAddressService;
        this.sshService = sshService;
        this.rebootTimeoutInSeconds = rebootTimeoutInSeconds;
    }

    /**
     * Throws NotFoundException (404) for an unknown id.
     */
    public static Device findDevice(Datastore datastore, UUID id) {
        // DeviceUpdateServiceImpl also calls this static helper, passing its own datastore.
        Device device = datastore.find(Device.class).filter(Filters.eq("_id", id)).first();
        if (device == null) {
            throw new NotFoundException("Device [" + id + "] does not exist.");
        }
        return device;
    }

    /**
     * Sets one field of the stored device, leaving the others as they are.
     */
    public static void setOnDevice(Datastore datastore, UUID id, String field, Object value) {
        // A single $set update on the stored document, so every other field keeps its stored
        // value, unlike update below, which saves the whole loaded entity; nothing happens when no
        // device has the id.
        datastore.find(Device.class).filter(Filters.eq("_id", id)).update(UpdateOperators.set(field, value)).execute();
    }

    /**
     * Every log entry carries deviceId. The varargs must come in key, value pairs: params(id,
     * "count", "3") gives deviceId plus count=3, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> params(UUID deviceId, String... keysAndValues) {
        Map<String, String> params = new java.util.HashMap<>();
        params.put("deviceId", deviceId.toString());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Records of one type linked to the device, oldest first by createdAt; deleteOldConfigs relies
     * on this order.
     */
    private <T> List<T> forDevice(Class<T> type, UUID deviceId) {
        return datastore.find(type).filter(Filters.eq("deviceId", deviceId)).iterator(new FindOptions().sort(Sort.ascending("createdAt"))).toList();
    }

    /**
     * Throws NotFoundException before the change runs if the id is unknown, then saves the whole
     * entity and returns it as saved.
     */
    private Device update(UUID id, java.util.function.Consumer<Device> change) {
        Device device = findDevice(datastore, id);
        change.accept(device);
        datastore.save(device);
        return device;
    }

    @Override
    public List<Device> getAll() {
        return datastore.find(Device.class).iterator().toList();
    }

    @Override
    public List<Device> getByIds(List<UUID> ids) {
        // Unknown ids are skipped, so the list can be shorter than ids, and its order follows the
        // datastore, not ids.
        return datastore.find(Device.class).filter(Filters.in("_id", ids)).iterator().toList();
    }

    @Override
    public Device getById(UUID id) {
        return findDevice(datastore, id);
    }

    /**
     * Shared by create and fullUpdate (a DeviceUpdateDto is accepted here, so it is a
     * DeviceCreateDto). Every field except the web UI scheme is overwritten, even with null.
     */
    private static void copy(DeviceCreateDto dto, Device device) {
        device.setName(dto.getName());
        device.setOs(dto.getOs());
        device.setConnectionAddresses(dto.getConnectionAddresses());
        device.setSshConfig(dto.getSshConfig());
        device.setDeviceGroup(dto.getDeviceGroup());
        // A null scheme leaves whatever the entity holds, which on create is what new Device()
        // set.
        if (dto.getWebUiScheme() != null) {
            device.setWebUiScheme(dto.getWebUiScheme());
        }
    }

    @Override
    public Device create(DeviceCreateDto dto) {
        Device device = new Device();
        copy(dto, device);
        datastore.save(device);
        // Logged only after the save succeeds.
        logService.addLogEntry(MessageCode.DEVICE_CREATED, LogEntry.Severity.INFO, params(device.getId(), "name", device.getName()));
        return device;
    }

    @Override
    public Device fullUpdate(DeviceUpdateDto dto) {
        // Throws NotFoundException when the dto's id is unknown; unlike create, it writes no log
        // entry.
        return update(dto.getId(), device -> copy(dto, device));
    }

    @Override
    public boolean requestDeletionOfDevice(UUID id, boolean ignoreAntilockout) {
        // The flag comes from DeviceTaskService; a refused request is not logged.
        boolean queued = deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.create("deletion", id, () -> deleteDevice(id)));
        if (queued) {
            logService.addLogEntry(MessageCode.DEVICE_DELETION_REQUESTED, LogEntry.Severity.INFO, params(id));
        }
        return queued;
    }

    private void deleteDevice(UUID id) {
        // Records that point at the device by deviceId are removed first, then its Latest (keyed
        // by the device id itself), and the device last, so a failure part way leaves the device
        // in place for another attempt.
        DeleteOptions all = new DeleteOptions().multi(true);
        for (Class<?> type : List.of(Config.class, Note.class, Contact.class, DeviceUpdateCheck.class, DeviceUpdate.class,
                PerformanceCheck.class, ProxyCredentials.class)) {
            datastore.find(type).filter(Filters.eq("deviceId", id)).delete(all);
        }
        datastore.find(Latest.class).filter(Filters.eq("_id", id)).delete();
        datastore.find(Device.class).filter(Filters.eq("_id", id)).delete();
        logService.addLogEntry(MessageCode.DEVICE_DELETED, LogEntry.Severity.INFO, params(id));
    }

    @Override
    public Device updateSshConfig(UUID id, SshConfig sshConfig) {
        return update(id, device -> device.setSshConfig(sshConfig));
    }

    @Override
    public Device updateLocation(UUID id, Address location) {
        return update(id, device -> device.setLocation(location));
    }

    @Override
    public Device updateIntervals(UUID id, Intervals intervals) {
        return update(id, device -> device.setIntervals(intervals));
    }

    @Override
    public Device updateDisabled(UUID id, Disabled disabled) {
        return update(id, device -> device.setDisabled(disabled));
    }

    @Override
    public Device updateConfigHistory(UUID id, ConfigHistory configHistory) {
        return update(id, device -> device.setConfigHistory(configHistory));
    }

    /**
     * Keeps each device's newest configs as its config history says; a device without one keeps all.
     */
    @Override
    public void deleteOldConfigs() {
        for (Device device : getAll()) {
            // A keepLast of zero or less also keeps all.
            if (device.getConfigHistory() != null && device.getConfigHistory().getKeepLast() > 0) {
                List<Config> configs = forDevice(Config.class, device.getId());
                // Configs are oldest first, so the head of the list is what goes. With 7 configs
                // and keepLast 5, subList(0, 2) selects the two oldest; with 3 configs and
                // keepLast 5, max(0, -2) = 0 selects nothing.
                List<UUID> old = configs.subList(0, Math.max(0, configs.size() - device.getConfigHistory().getKeepLast()))
                        .stream().map(Config::getId).toList();
                if (!old.isEmpty()) {
                    datastore.find(Config.class).filter(Filters.in("_id", old)).delete(new DeleteOptions().multi(true));
                    logService.addLogEntry(MessageCode.DEVICE_CONFIGS_DELETED, LogEntry.Severity.INFO,
                            params(device.getId(), "count", String.valueOf(old.size())));
                }
            }
        }
    }

    @Override
    public Device updateDeviceGroup(UUID id, UUID deviceGroupId) {
        // Unlike the other single-field updates, this one is logged; String.valueOf turns a null
        // group into "null".
        Device device = update(id, d -> d.setDeviceGroup(deviceGroupId));
        logService.addLogEntry(MessageCode.DEVICE_MOVED_TO_DEVICE_GROUP, LogEntry.Severity.INFO,
                params(id, "deviceGroupId", String.valueOf(deviceGroupId)));
        return device;
    }

    @Override
    public Device updateTags(UUID id, Set<Tag> tags) {
        return update(id, device -> device.setTags(tags));
    }

    @Override
    public List<Note> getNotesForDevice(UUID id) {
        return forDevice(Note.class, id);
    }

    @Override
    public Note createNote(UUID id, NoteCreateRequest dto) {
        Note note = new Note();
        note.setDeviceId(id);
        note.setText(dto.text());
        // The author is the user UserRealm.currentUser() reports at call time.
        note.setCreatedBy(UserRealm.currentUser().getUsername());
        datastore.save(note);
        return note;
    }

    @Override
    public void deleteNote(UUID deviceId, UUID noteId) {
        // Matches on both ids, so a note of another device is left alone; an unmatched id deletes
        // nothing and raises nothing.
        datastore.find(Note.class).filter(Filters.eq("_id", noteId), Filters.eq("deviceId", deviceId)).delete();
    }

    @Override
    public Latest getLatestForDevice(UUID id) {
        return latestService.getForDevice(id);
    }

    @Override
    public List<Contact> getContactsDevice(UUID id) {
        return forDevice(Contact.class, id);
    }

    /**
     * Writes the request onto an existing or new Contact, binds it to deviceId and saves it.
     */
    private Contact save(Contact contact, UUID deviceId, ContactCreateRequest dto) {
        contact.setDeviceId(deviceId);
        contact.setName(dto.name());
        contact.setEmail(dto.email());
        contact.setPhone(dto.phone());
        datastore.save(contact);
        return contact;
    }

    @Override
    public Contact createContact(UUID id, ContactCreateRequest dto) {
        return save(new Contact(), id, dto);
    }

    @Override
    public Contact updateContact(UUID deviceId, UUID contactId, ContactCreateRequest dto) {
        // Looked up by both ids, so a contact of another device gets the same 404 as a missing
        // one.
        Contact contact = datastore.find(Contact.class).filter(Filters.eq("_id", contactId), Filters.eq("deviceId", deviceId)).first();
        if (contact == null) {
            throw new NotFoundException("Contact [" + contactId + "] does not exist.");
        }
        return save(contact, deviceId, dto);
    }

    @Override
    public void deleteContact(UUID deviceId, UUID contactId) {
        datastore.find(Contact.class).filter(Filters.eq("_id", contactId), Filters.eq("deviceId", deviceId)).delete();
    }

    @Override
    public List<ConnectionAddress> updateConnectionAddresses(UUID id, List<ConnectionAddress> addresses) {
        return update(id, device -> device.setConnectionAddresses(addresses)).getConnectionAddresses();
    }

    @Override
    public DeviceRebootCreateResponse requestRebootOfDevices(DeviceRebootCreateRequest dto) {
        // The reboot document is saved with every device at REQUESTED before any task is queued,
        // so a task that starts at once finds a document to update.
        DeviceReboot reboot = new DeviceReboot();
        // Statuses are keyed by the UUID's string, the form setRebootStatus uses in its
        // "statuses.<id>" path.
        dto.deviceIds().forEach(id -> reboot.getStatuses().put(id.toString(), DeviceReboot.RebootStatus.REQUESTED));
        datastore.save(reboot);
        for (UUID id : dto.deviceIds()) {
            // A device whose reboot is already queued or running is marked FAILED in this batch
            // instead.
            if (!deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.create("reboot", id, () -> reboot(reboot.getId(), id)))) {
                setRebootStatus(reboot.getId(), id, DeviceReboot.RebootStatus.FAILED);
            }
        }
        return new DeviceRebootCreateResponse(reboot.getId());
    }

    private void setRebootStatus(UUID rebootId, UUID deviceId, DeviceReboot.RebootStatus status) {
        // The dotted-path $set changes one device's entry in the statuses map in place, so tasks
        // of the same batch do not overwrite each other's status.
        datastore.find(DeviceReboot.class).filter(Filters.eq("_id", rebootId))
                .update(UpdateOperators.set("statuses." + deviceId, status)).execute();
    }

    /**
     * Runs the OS's reboot command, then polls SSH until it answers again or the timeout passes.
     */
    private void reboot(UUID rebootId, UUID deviceId) {
        Device device = findDevice(datastore, deviceId);
        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device, true);
        setRebootStatus(rebootId, deviceId, DeviceReboot.RebootStatus.STARTED);
        try {
            // An exception here, as when the reboot drops the connection, is only logged, and the
            // wait goes on.
            sshService.runCommandInNonCachedSession(connectionInfo, REBOOT_COMMAND.get(device.getOs()));
        } catch (RuntimeException e) {
            logger.info("Reboot command of device [{}] ended with [{}].", deviceId, e.getMessage());
        }
        // Cached sessions to the address would be dead after the reboot, so they are dropped and
        // later calls open new ones.
        sshService.stopCachedSessions(connectionInfo.getConnectionAddress());
        logService.addLogEntry(MessageCode.REBOOT_STARTED, LogEntry.Severity.INFO, params(deviceId));
        Instant deadline = Instant.now().plusSeconds(rebootTimeoutInSeconds);
        // Polls about ten times over the timeout, at least once a second. A 300 s timeout gives a
        // 30000 ms pause; a 5 s timeout gives 5 / 10 = 0, which is raised to 1, so 1000 ms.
        long pause = Math.max(1, rebootTimeoutInSeconds / 10) * 1000L;
        while (Instant.now().isBefore(deadline)) {
            try {
                Thread.sleep(pause);
                // A zero exit from uptime counts as back up; a connection that still fails throws,
                // which the catch below treats as not reachable yet.
                if (sshService.runCommandInNonCachedSession(connectionInfo, "uptime").getCode() == 0) {
                    setRebootStatus(rebootId, deviceId, DeviceReboot.RebootStatus.SUCCESSFUL);
                    logService.addLogEntry(MessageCode.REBOOT_SUCCESSFUL, LogEntry.Severity.INFO, params(deviceId));
                    return;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns, leaving the status at STARTED.
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException e) {
                logger.debug("Device [{}] not reachable yet after reboot.", deviceId);
            }
        }
        setRebootStatus(rebootId, deviceId, DeviceReboot.RebootStatus.DEVICE_NOT_REACHABLE);
        logService.addLogEntry(MessageCode.DEVICE_NOT_REACHABLE, LogEntry.Severity.ERROR, params(deviceId));
    }

    @Override
    public DeviceReboot getDeviceReboot(UUID rebootId) {
        // Returns null for an unknown id rather than throwing.
        return datastore.find(DeviceReboot.class).filter(Filters.eq("_id", rebootId)).first();
    }

    /**
     * Runs on the cached session via runCommand. The command function gets the loaded device so it
     * can choose by OS, and only the output text is returned; the exit code is not looked at.
     */
    private String runOnDevice(UUID id, java.util.function.Function<Device, String> command) {
        Device device = findDevice(datastore, id);
        return sshService.runCommand(connectionAddressService.getConnectionInfo(device, false), command.apply(device)).getOutput();
    }

    /**
     * Reads the "carp:" lines of ifconfig, under their interfaces.
     */
    @Override
    public CarpStatusDTO getCarpStatus(UUID id) {
        Matcher m = CARP.matcher(runOnDevice(id, device -> "ifconfig"));
        List<CarpStatusDTO.CarpInterface> interfaces = new ArrayList<>();
        // Holds the current interface name while scanning; a carp line before any header would be
        // paired with null.
        String name = null;
        while (m.find()) {
            if (m.group(1) != null) {
                name = m.group(1);
            } else {
                // For example, "em0: flags=..." followed by "\tcarp: BACKUP vhid 3 advbase 1"
                // yields CarpInterface("em0", 3, "BACKUP"). Several carp lines under one header
                // all get that header's name.
                interfaces.add(new CarpStatusDTO.CarpInterface(name, Integer.parseInt(m.group(3)), m.group(2)));
            }
        }
        return new CarpStatusDTO(interfaces);
    }

    @Override
    public boolean runCarpSync(UUID id) {
        // Returns whether the task was queued; the sync's output only reaches the application log.
        return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.create("carpSync", id, () -> {
            String output = runOnDevice(id, device -> CARP_SYNC_COMMAND.get(device.getOs()));
            logger.info("CARP sync of device [{}]: {}", id, output);
        }));
    }

    @Override
    public CarpBackupServicesDTO getCarpBackupServices(UUID id) {
        // pfSense gets its own command; every other OS, SelleZaFirewall included, gets the
        // OPNsense one.
        Matcher m = SERVICE.matcher(runOnDevice(id,
                device -> device.getOs() == Device.DeviceOs.pfSense ? PFSENSE_SERVICES_COMMAND : OPNSENSE_SERVICES_COMMAND));
        List<CarpBackupServicesDTO.Service> services = new ArrayList<>();
        while (m.find()) {
            // A service counts as up only when its word is exactly "running".
            services.add(new CarpBackupServicesDTO.Service(m.group(1), "running".equals(m.group(2))));
        }
        return new CarpBackupServicesDTO(services);
    }
}
