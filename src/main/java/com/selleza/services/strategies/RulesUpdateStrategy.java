/*
 * Applies a list of firewall rule changes to a device's config.xml over SSH and reports the result
 * as a RulesUpdateStatus. execute resolves the device's connection info and hands editConfig an
 * edit that runs applyChanges. editConfig takes a per-device lock, and editConfigOnce then
 * downloads and parses the file, runs the edit, writes the file back and runs the OS's reload
 * command. editConfig, ruleId and applyChanges are public and static and take all their input as
 * arguments, so any ConfigEdit can go through the same download, upload and reload path.
 */
package com.selleza.services.strategies;

import com.selleza.exceptions.SshException;
import com.selleza.rules.RuleChange;
import com.selleza.rules.exceptions.RuleChangeException;
import com.selleza.services.ConfigServiceImpl;
import com.selleza.services.ConfigXml;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.SshService;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.RulesUpdate;
import com.selleza.storage.entities.RulesUpdate.RulesUpdateStatus;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Applies a rules update on its device: downloads config.xml, applies the changes, uploads it and
 * runs the OS's filter reload.
 */
public class RulesUpdateStrategy {
    private static final Logger logger = LoggerFactory.getLogger(RulesUpdateStrategy.class);
    /**
     * Each command is passed to runCommand unchanged, with its %SUDO% markers. The && runs
     * rc.filter_configure only after the rm succeeds, and rm -f does not fail on a missing file.
     */
    private static final String PFSENSE_RELOAD = "%SUDO%rm -f /tmp/config.cache && %SUDO%/etc/rc.filter_configure";
    private static final String OPNSENSE_RELOAD = "%SUDO%configctl filter reload";

    private final RulesUpdate rulesUpdate;
    private final SshService sshService;
    private final ConnectionAddressService connectionAddressService;
    private final Device.DeviceOs style;

    /**
     * The style is the OS whose config.xml and commands the strategy uses: pfSense or OPNsense.
     */
    RulesUpdateStrategy(RulesUpdate rulesUpdate, SshService sshService, ConnectionAddressService connectionAddressService,
            Device.DeviceOs style) {
        this.rulesUpdate = rulesUpdate;
        this.sshService = sshService;
        this.connectionAddressService = connectionAddressService;
        this.style = style;
    }

    /**
     * false is the same argument VersionAndUpdatesCheckStrategy passes as ignoreAntilockout. The
     * change list is read only when the edit runs, which is inside the lock.
     */
    public RulesUpdateStatus execute() {
        return editConfig(sshService, connectionAddressService.getConnectionInfo(rulesUpdate.getDevice(), false), style,
                document -> applyChanges(document, rulesUpdate.getChanges(), style));
    }

    /**
     * Edits the device's config.xml and reloads the filter, one edit of a device at a time:
     * DEVICE_NOT_REACHABLE when SSH fails, FAILED when the edit or the reload does.
     */
    public static RulesUpdateStatus editConfig(SshService sshService, SshConnectionInfo connectionInfo, Device.DeviceOs os, ConfigEdit edit) {
        // The whole download, edit, upload and reload sequence runs inside this block. Without the
        // lock, a second edit could download the file before the first one uploads, and its upload
        // would then drop the first edit's changes.
        synchronized (ConfigServiceImpl.configLock(connectionInfo.getDeviceId())) {
            return editConfigOnce(sshService, connectionInfo, os, edit);
        }
    }

    private static RulesUpdateStatus editConfigOnce(SshService sshService, SshConnectionInfo connectionInfo, Device.DeviceOs os, ConfigEdit edit) {
        try {
            // An empty download makes orElseThrow throw NoSuchElementException, which the general
            // catch turns into FAILED. The download is decoded as UTF-8, and the written document
            // is encoded back as UTF-8.
            Document document = ConfigXml.parse(new String(sshService.downloadFile(connectionInfo, ConfigServiceImpl.CONFIG_FILE).orElseThrow(),
                    StandardCharsets.UTF_8));
            // If the edit throws, the upload never runs, so a partly edited document never reaches
            // the device.
            edit.apply(document);
            sshService.uploadFile(connectionInfo, ConfigServiceImpl.CONFIG_FILE, ConfigXml.write(document).getBytes(StandardCharsets.UTF_8));
            // pfSense gets its own reload command, and every other OS value, OPNsense included,
            // gets OPNSENSE_RELOAD. A nonzero exit code gives FAILED even though the new config
            // has already been uploaded.
            return sshService.runCommand(connectionInfo, os == Device.DeviceOs.pfSense ? PFSENSE_RELOAD : OPNSENSE_RELOAD).getCode() == 0
                    ? RulesUpdateStatus.SUCCESSFUL : RulesUpdateStatus.FAILED;
        } catch (SshException e) {
            // SSH failures are caught before the general case, are reported as unreachable and are
            // not logged.
            return RulesUpdateStatus.DEVICE_NOT_REACHABLE;
        } catch (Exception e) {
            // This catch covers parse errors, a RuleChangeException from applyChanges and any
            // other failure of the edit or upload.
            logger.warn("Cannot update the config of device [{}].", connectionInfo.getDeviceId(), e);
            return RulesUpdateStatus.FAILED;
        }
    }

    /**
     * The rule's id: OPNsense's uuid attribute, else pfSense's tracker.
     */
    public static String ruleId(Element rule) {
        // applyChanges checks this result for null before it compares ids.
        return rule.hasAttribute("uuid") ? rule.getAttribute("uuid") : ConfigXml.text(rule, "tracker");
    }

    /**
     * Applies the changes in order to the config's &lt;filter&gt;; the first that cannot apply is thrown.
     */
    public static void applyChanges(Document document, List<RuleChange> changes, Device.DeviceOs os) throws RuleChangeException {
        // Only the first filter element directly under the root is edited. When there is none, an
        // empty one is appended to the root, so an add on a config with no rules still has a
        // parent.
        List<Element> filters = ConfigXml.elements(document, "/*/filter");
        Element filter = filters.isEmpty() ? (Element) document.getDocumentElement().appendChild(document.createElement("filter")) : filters.get(0);
        // The changes work on one live document in list order, so each change sees the earlier
        // ones: removing rule A and then changing A throws at the second change. A throw leaves
        // the earlier changes in the document, but editConfigOnce then uploads nothing.
        for (int i = 0; i < changes.size(); i++) {
            RuleChange change = changes.get(i);
            if (change.getAction() == null) {
                throw new RuleChangeException(i, change, "The change has no action.");
            }
            // Takes the first rule child whose id matches. An add whose rule id already exists
            // finds that rule, rewrites it and keeps its id.
            Element rule = ConfigXml.elements(filter, "rule").stream().filter(r -> ruleId(r) != null && ruleId(r).equals(change.getRuleId()))
                    .findFirst().orElse(null);
            // Every action except add needs an existing rule, and every action except remove needs
            // a non-empty rule body.
            if (change.getAction() != RuleChange.Action.add && rule == null) {
                throw new RuleChangeException(i, change, "Rule [" + change.getRuleId() + "] does not exist.");
            }
            if (change.getAction() != RuleChange.Action.remove && (change.getRule() == null || change.getRule().isEmpty())) {
                throw new RuleChangeException(i, change, "The change has no rule.");
            }
            if (change.getAction() == RuleChange.Action.remove) {
                // Remove drops the element and skips the id and content steps.
                filter.removeChild(rule);
                continue;
            }
            // An existing rule keeps its id. A new pfSense rule gets the current epoch second plus
            // the change index, so adds in one batch get different values: at second 5000, changes
            // 0 and 2 get 5000 and 5002. A new OPNsense rule gets a random UUID.
            String id = rule != null ? ruleId(rule) : os == Device.DeviceOs.pfSense ? String.valueOf(System.currentTimeMillis() / 1000 + i)
                    : UUID.randomUUID().toString();
            if (rule == null) {
                rule = (Element) filter.appendChild(document.createElement("rule"));
            }
            // The copy keeps the tracker entry out of the change's own map. The copy keeps the
            // body's key order, and tracker goes last unless the body already has a tracker key,
            // which it then replaces in place.
            Map<String, Object> content = new LinkedHashMap<>(change.getRule());
            if (os == Device.DeviceOs.pfSense) {
                content.put("tracker", id);
            } else {
                rule.setAttribute("uuid", id);
            }
            ConfigXml.fill(rule, content);
        }
    }

    /**
     * apply is declared to throw Exception so a lambda can throw checked exceptions such as
     * RuleChangeException; editConfigOnce turns these into FAILED.
     */
    @FunctionalInterface
    public interface ConfigEdit {
        void apply(Document document) throws Exception;
    }
}
