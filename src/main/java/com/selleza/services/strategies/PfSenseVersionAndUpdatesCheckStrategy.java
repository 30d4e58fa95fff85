/*
 * Reads a device's firmware version over SSH, optionally moves the device to the newest matching
 * firmware repository branch, then runs the device's upgrade check and maps its exit code and
 * output to an updates-available status. checkVersionAndUpdates drives the sequence in order:
 * version files, the inherited connection-agent version check, then checkUpdates. Inside
 * checkUpdates, the branch switch runs before the check when it is enabled. An SshException at any
 * step yields an ERROR_SSH result carrying whatever version had been read by then. The two
 * injected flags decide whether the branch switch runs and whether development branches count as
 * candidates.
 */
package com.selleza.services.strategies;

import com.selleza.di.Assisted;
import com.selleza.exceptions.SshException;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.SshService;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.VersionAndUpdatesCheckResult;
import com.selleza.storage.entities.Device;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PfSenseVersionAndUpdatesCheckStrategy extends VersionAndUpdatesCheckStrategy {

    private static final Logger logger = LoggerFactory.getLogger(PfSenseVersionAndUpdatesCheckStrategy.class);
    /**
     * The version text comes from this file. A non-empty patch file appends a suffix, so version
     * 2.7.2 with patch 1 gives 2.7.2-p1.
     */
    static final String VERSION_FILE = "/etc/version";
    static final String VERSION_PATCH_FILE = "/etc/version.patch";
    /**
     * checkUpdates treats exit code 2 from this command as updates available.
     */
    static final String UPDATES_CHECK_COMMAND = "%SUDO%pfSense-upgrade -c";
    /**
     * Together with exit code 0, this text means no updates.
     */
    static final String YOUR_SYSTEM_IS_UP_TO_DATE = "Your system is up to date";
    static final String PATCH_SEPARATOR = "-p";
    // Switches the firmware branch to the newest matching repository, then rehashes certificates.
    static final String SWITCH_TO_THE_LATEST_BRANCH_COMMAND = "php -r 'require_once(\"pkg-utils.inc\");"
            + "$repos = pkg_list_repos();"
            + "function version_key($name) {"
            + "  return array_map(\"intval\", explode(\"_\", $name));"
            + "}"
            + "function compare_versions($a, $b) {"
            + "  $a_parts = version_key($a[\"name\"]);"
            + "  $b_parts = version_key($b[\"name\"]);"
            + "  $len = max(count($a_parts), count($b_parts));"
            + "  for ($i = 0; $i < $len; $i++) {"
            + "    $a_val = isset($a_parts[$i]) ? $a_parts[$i] : 0;"
            + "    $b_val = isset($b_parts[$i]) ? $b_parts[$i] : 0;"
            + "    if ($a_val > $b_val)"
            + "      return 1;"
            + "    elseif ($a_val < $b_val)"
            + "      return -1;"
            + "  }"
            + "  return 0;"
            + "}"
            + "$stable_repos = array_filter($repos, function($repo) {"
            + "  if (DEVEL_ALLOWED) {"
            + "    return true;"
            + "  }"
            + "  return strpos($repo[\"descr\"], \"Stable\") !== false;"
            + "});"
            + "usort($stable_repos, \"compare_versions\");"
            + "$latest = null;"
            + "if (!(empty($stable_repos))) {"
            + "  $latest = $stable_repos[count($stable_repos) - 1];"
            + "}"
            + "if ($latest !== null) {"
            + "  $current = config_get_path(\"system/pkg_repo_conf_path\");"
            + "    if ($current != $latest[\"path\"]) {"
            + "      config_set_path(\"system/pkg_repo_conf_path\", $latest[\"path\"]);"
            + "      pkg_switch_repo($latest[\"path\"], $latest[\"name\"]);"
            + "      write_config(gettext(\"Saved firmware branch setting.\"));"
            + "      echo(\"new branch: \" . $latest[\"name\"]);"
            + "    }"
            + "} else {"
            + "  echo \"No stable repos found.\";"
            + "}"
            + "' && certctl rehash 1> /dev/null";

    /**
     * When false, the branch switch is skipped and only the updates check runs.
     */
    private final boolean upgradeAllowPfSenseBranchSwitch;
    /**
     * Substituted as true or false for the DEVEL_ALLOWED token in the branch-switch script.
     */
    private final boolean upgradeFromDevelPfSenseBranchAllowed;

    @Inject
    PfSenseVersionAndUpdatesCheckStrategy(
            @Assisted Device device,
            @Assisted boolean ignoreAntilockout,
            ConnectionAddressService connectionAddressService,
            SshService sshService,
            @Named("upgradeAllowPfSenseBranchSwitch") boolean upgradeAllowPfSenseBranchSwitch,
            @Named("upgradeFromDevelPfSenseBranchAllowed") boolean upgradeFromDevelPfSenseBranchAllowed) {
        super(device, ignoreAntilockout, connectionAddressService, sshService);
        this.upgradeAllowPfSenseBranchSwitch = upgradeAllowPfSenseBranchSwitch;
        this.upgradeFromDevelPfSenseBranchAllowed = upgradeFromDevelPfSenseBranchAllowed;
    }

    @Override
    public VersionAndUpdatesCheckResult checkVersionAndUpdates() {
        String version = "ver. unknown";
        try {
            logger.debug("Going to check version for device {}.", deviceId);
            // Entries are read by position: index 0 is the version file and index 1 is the patch
            // file.
            List<Optional<byte[]>> versionFiles = sshService.downloadFiles(connectionInfo,
                    VERSION_FILE, VERSION_PATCH_FILE);
            version = new String(versionFiles.get(0).get(), StandardCharsets.UTF_8).trim();
            // An absent or empty patch file leaves the version unchanged.
            if (versionFiles.get(1).isPresent() && ArrayUtils.isNotEmpty(versionFiles.get(1).get())) {
                String versionPatch = new String(versionFiles.get(1).get(), StandardCharsets.UTF_8).trim();
                version += PATCH_SEPARATOR + versionPatch;
            }

            logger.debug("Version for device {} has been detected as {}.", deviceId, version);

            // An SshException from either call still returns the version detected above, through
            // the catch block.
            String connectionAgentVersion = checkConnectionAgentVersion();
            UpdatesCheckResult result = checkUpdates();

            return new VersionAndUpdatesCheckResult(result.updatesAvailable, version, result.checkResult.getOutput(),
                    connectionAgentVersion);

        } catch (SshException ex) {
            return new VersionAndUpdatesCheckResult(VersionAndUpdatesCheckResult.UpdatesAvailable.ERROR_SSH, version,
                    ex.getMessage(), null);
        }
    }

    /**
     * The branch switch result only affects logging. A failed switch still proceeds to the updates
     * check.
     */
    private UpdatesCheckResult checkUpdates() {
        if (upgradeAllowPfSenseBranchSwitch) {
            logger.debug("Trying to switch to the latest available upgrade branch for device {}.", deviceId);
            // DEVEL_ALLOWED is a bare token in the script. With true, every repository is a
            // candidate; with false, only those whose description contains Stable. Candidates are
            // sorted by the underscore-separated numeric parts of their names, so 2_7_2 sorts
            // after 2_7_0, and the last one is chosen. If it differs from the configured path, the
            // script saves it and prints a line starting with new branch.
            String command = SWITCH_TO_THE_LATEST_BRANCH_COMMAND.replaceAll("DEVEL_ALLOWED",
                    String.valueOf(upgradeFromDevelPfSenseBranchAllowed));
            SshCallResult switchBranchResult = sshService.runCommand(connectionInfo, command);
            // Exit code 0 without the new branch prefix covers both an unchanged branch and the
            // no-stable-repos message.
            if (switchBranchResult.getCode() == 0) {
                if (switchBranchResult.getOutput().startsWith("new branch")) {
                    logger.info("Switched device {} to {}.", deviceId, switchBranchResult.getOutput());
                } else {
                    logger.debug("Already on the latest available upgrade branch, device: {}", deviceId);
                }
            } else {
                logger.error("Couldn't switch device {} to Current Stable Version branch, error: {}, output: {}",
                        deviceId, switchBranchResult.getError(), switchBranchResult.getOutput());
            }
        }

        logger.debug("Going to check availability of updates for device {}.", deviceId);
        SshCallResult checkResult = sshService.runCommand(connectionInfo, UPDATES_CHECK_COMMAND);

        VersionAndUpdatesCheckResult.UpdatesAvailable updatesAvailable;

        // Mapping: code 2 means updates. Code 0 with output is decided by the up-to-date text.
        // Code 1 is a server error. Code 127, the shell's command-not-found code, is reported as
        // an unsupported version. Anything else is a server error, including 0 with empty output.
        if (checkResult.getCode() == 2) {
            updatesAvailable = VersionAndUpdatesCheckResult.UpdatesAvailable.TRUE;
            logger.info("Updates available for device {}.", deviceId);
        } else if (checkResult.getCode() == 0 && StringUtils.isNotEmpty(checkResult.getOutput())) {
            // Any non-empty output without the marker text counts as updates available.
            updatesAvailable = StringUtils.contains(checkResult.getOutput(), YOUR_SYSTEM_IS_UP_TO_DATE) ? VersionAndUpdatesCheckResult.UpdatesAvailable.FALSE
                    : VersionAndUpdatesCheckResult.UpdatesAvailable.TRUE;
            if (updatesAvailable == VersionAndUpdatesCheckResult.UpdatesAvailable.TRUE) {
                logger.info("Updates available for device {}.", deviceId);
            } else {
                logger.info("No updates available for device {}.", deviceId);
            }
        } else if (checkResult.getCode() == 1) {
            updatesAvailable = VersionAndUpdatesCheckResult.UpdatesAvailable.ERROR_SERVER;
            logger.warn("Updates check failed for device {}.", deviceId);
        } else if (checkResult.getCode() == 127) {
            logger.warn("Detected version which is not supported");
            updatesAvailable = VersionAndUpdatesCheckResult.UpdatesAvailable.VERSION_NOT_SUPPORTED;
        } else {
            logger.error("Cannot determine updates availability for device {}, check result {}", deviceId, checkResult);
            updatesAvailable = VersionAndUpdatesCheckResult.UpdatesAvailable.ERROR_SERVER;
        }
        return new UpdatesCheckResult(checkResult, updatesAvailable);
    }

    /**
     * Pairs the raw command result with its mapped status, so the caller can report both the
     * status and the command output.
     */
    private static class UpdatesCheckResult {
        public final SshCallResult checkResult;
        public final VersionAndUpdatesCheckResult.UpdatesAvailable updatesAvailable;

        public UpdatesCheckResult(SshCallResult checkResult,
                VersionAndUpdatesCheckResult.UpdatesAvailable updatesAvailable) {
            this.checkResult = checkResult;
            this.updatesAvailable = updatesAvailable;
        }
    }
}
