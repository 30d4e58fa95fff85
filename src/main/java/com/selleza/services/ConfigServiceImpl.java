/*
 * Keeps stored copies of each device's config.xml in step with the device and writes chosen copies
 * back. Downloads and restores run as queued device tasks. A download stores a new Config only
 * when the content changed, so the newest Config by createdAt is the device's last known state,
 * which the get methods and other services read. A restore uploads the XML and runs the OS reload
 * command under a per-device lock shared with other config edits, then logs the outcome.
 */
package com.selleza.services;

import com.selleza.services.dto.ConfigRestoreCreateResponse;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.services.dto.RichConfig;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.tasks.TaskFactory;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;
import dev.morphia.query.filters.Filters;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.w3c.dom.Document;

public class ConfigServiceImpl implements ConfigService {
    public static final String CONFIG_FILE = "/conf/config.xml";
    /**
     * The pfSense command deletes /tmp/config.cache before reloading. All commands keep the %SUDO%
     * token as written.
     */
    private static final Map<Device.DeviceOs, String> RELOAD_COMMAND = Map.of(
            Device.DeviceOs.pfSense, "%SUDO%rm -f /tmp/config.cache && %SUDO%/etc/rc.reload_all",
            Device.DeviceOs.OPNsense, "%SUDO%/usr/local/etc/rc.reload_all",
            Device.DeviceOs.SelleZaFirewall, "%SUDO%/usr/local/etc/rc.reload_all");

    /**
     * The map is static, so all instances share one lock object per device. Entries are never
     * removed: one stays for each device seen.
     */
    private static final Map<UUID, Object> CONFIG_LOCKS = new ConcurrentHashMap<>();

    private final Datastore datastore;
    private final DeviceTaskService deviceTaskService;
    private final TaskFactory taskFactory;
    private final SshService sshService;
    private final ConnectionAddressService connectionAddressService;
    private final LogService logService;

    @Inject
    public ConfigServiceImpl(Datastore datastore, DeviceTaskService deviceTaskService, TaskFactory taskFactory, SshService sshService,
            ConnectionAddressService connectionAddressService, LogService logService) {
        this.datastore = datastore;
        this.deviceTaskService = deviceTaskService;
        this.taskFactory = taskFactory;
        this.sshService = sshService;
        this.connectionAddressService = connectionAddressService;
        this.logService = logService;
    }

    @Override
    public List<Config> search(ConfigsSearchDto dto) {
        // Returns configs newest first. Configs of devices not in the list are not returned.
        return datastore.find(Config.class).filter(Filters.in("deviceId", dto.deviceIds()))
                .iterator(new FindOptions().sort(Sort.descending("createdAt"))).toList();
    }

    /**
     * Queues the download of the device's config.xml; it is stored when it was read and differs from the newest stored one.
     */
    @Override
    public boolean requestConfigCheckForDevice(UUID deviceId) {
        return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.create("configCheck", deviceId, () -> {
            Device device = DeviceServiceImpl.findDevice(datastore, deviceId);
            // An absent or empty download throws from orElseThrow, so the task fails and nothing
            // is stored.
            String content = new String(sshService.downloadFile(connectionAddressService.getConnectionInfo(device, false), CONFIG_FILE)
                    .filter(bytes -> bytes.length > 0).orElseThrow(), StandardCharsets.UTF_8);
            Config latest = findLatest(deviceId);
            // Unchanged content is not saved again, so repeated checks do not pile up identical
            // configs.
            if (latest == null || !Objects.equals(latest.getContent(), content)) {
                datastore.save(new Config(deviceId, content));
            }
        }));
    }

    @Override
    public ConfigRestoreCreateResponse requestConfigRestoreOnDevice(UUID configId, UUID deviceId) {
        // findOwnConfig confirms the config belongs to this device before its content is restored.
        return restore(deviceId, configId, findOwnConfig(configId, deviceId).getContent());
    }

    @Override
    public ConfigRestoreCreateResponse requestConfigXmlRestoreOnDevice(String xml, UUID configId, UUID deviceId) {
        // Called only for its NotFound check; the stored content is not used, and configId only
        // labels the restore.
        findOwnConfig(configId, deviceId);
        try {
            // The XML is parsed only so that non-XML text is rejected with a 400 before anything
            // is queued.
            ConfigXml.parse(xml);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
        return restore(deviceId, configId, xml);
    }

    private Config findOwnConfig(UUID configId, UUID deviceId) {
        Config config = datastore.find(Config.class).filter(Filters.eq("_id", configId), Filters.eq("deviceId", deviceId)).first();
        if (config == null) {
            throw new NotFoundException("Config [" + configId + "] of device [" + deviceId + "] does not exist.");
        }
        return config;
    }

    /**
     * Queues the upload of the config and the OS's reload; the outcome is logged.
     */
    private ConfigRestoreCreateResponse restore(UUID deviceId, UUID configId, String xml) {
        // accepted is false when putTaskIfNotAlreadyQueued does not queue the task.
        boolean accepted = deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.create("configRestore", deviceId, () -> {
            Device device = DeviceServiceImpl.findDevice(datastore, deviceId);
            Map<String, String> params = Map.of("deviceId", deviceId.toString(), "configId", configId.toString());
            try {
                SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device, false);
                SshCallResult result;
                // Upload and reload run under the device's lock, so no other config edit can run
                // between writing the file and reloading it.
                synchronized (configLock(deviceId)) {
                    sshService.uploadFile(connectionInfo, CONFIG_FILE, xml.getBytes(StandardCharsets.UTF_8));
                    result = sshService.runCommand(connectionInfo, RELOAD_COMMAND.get(device.getOs()));
                }
                // Exit code 0 is logged at INFO; any other code is logged at ERROR.
                logService.addLogEntry(result.getCode() == 0 ? MessageCode.CONFIG_RESTORED : MessageCode.CONFIG_RESTORED_WITH_ERRORS,
                        result.getCode() == 0 ? LogEntry.Severity.INFO : LogEntry.Severity.ERROR, params);
            } catch (RuntimeException e) {
                logService.addLogEntry(MessageCode.CONFIG_RESTORED_WITH_ERRORS, LogEntry.Severity.ERROR, params);
                // The exception is rethrown after logging, so the task still ends as failed.
                throw e;
            }
        }));
        return new ConfigRestoreCreateResponse(deviceId, configId, accepted);
    }

    /**
     * Edits of one device's config.xml (rule and alias updates, restores) hold its lock, so they run one after another.
     */
    public static Object configLock(UUID deviceId) {
        // computeIfAbsent on a ConcurrentHashMap gives every caller the same object for a device
        // id, which is what makes synchronizing on it exclusive.
        return CONFIG_LOCKS.computeIfAbsent(deviceId, id -> new Object());
    }

    private Config findLatest(UUID deviceId) {
        // Sorting by createdAt descending and taking the first gives the newest config, or null
        // when none is stored.
        return datastore.find(Config.class).filter(Filters.eq("deviceId", deviceId)).first(new FindOptions().sort(Sort.descending("createdAt")));
    }

    @Override
    public Config getLatestForDevice(UUID deviceId) {
        Config config = findLatest(deviceId);
        if (config == null) {
            throw new NotFoundException("No config of device [" + deviceId + "] is stored.");
        }
        return config;
    }

    /**
     * The newest config with the hostname, domain, version and interfaces its XML names.
     */
    @Override
    public RichConfig getLatestRichConfigForDevice(UUID deviceId) {
        Config config = getLatestForDevice(deviceId);
        Document xml = ConfigXml.parse(config.getContent());
        // Fields missing from the XML come back null. Interfaces are listed by their element
        // names: <interfaces><wan/><lan/></interfaces> gives [wan, lan].
        return new RichConfig(config, ConfigXml.text(xml, "/*/system/hostname"), ConfigXml.text(xml, "/*/system/domain"),
                ConfigXml.text(xml, "/*/version"), ConfigXml.elements(xml, "/*/interfaces/*").stream()
                        .map(e -> e.getTagName()).collect(Collectors.toList()));
    }
}
