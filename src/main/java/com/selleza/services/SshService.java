/*
 * Declares the SSH operations the services run on devices, each addressed by an SshConnectionInfo:
 * downloads and uploads of files, command runs in several forms, management of cached sessions and
 * a performance check. Downloads return each file as an Optional of its bytes. Command runs either
 * write to caller-supplied streams and return an int, or return an SshCallResult with exit code,
 * standard output and error output.
 */
package com.selleza.services;

import com.selleza.services.dto.RichOsVersion;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.PerformanceCheck;
import com.selleza.storage.entities.PerformanceCheckSettings;

import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Commands and file transfers on devices over SSH.
 */
public interface SshService {
    List<Optional<byte[]>> downloadFiles(SshConnectionInfo connectionInfo, String... files);

    /**
     * RulesServiceImpl decodes these bytes as UTF-8 and fails its fetch task on an empty Optional.
     */
    Optional<byte[]> downloadFile(SshConnectionInfo connectionInfo, String file);

    void uploadFile(SshConnectionInfo connectionInfo, String targetPath, byte[] content);

    void uploadFile(SshConnectionInfo connectionInfo, String targetPath, byte[] content, String mode);

    List<String> runCommands(SshConnectionInfo connectionInfo, String... commands);

    int runCommand(SshConnectionInfo connectionInfo, String command, OutputStream out, OutputStream err);

    int runCommand(SshConnectionInfo connectionInfo, String command, OutputStream out, OutputStream err, int cmdTimeoutInSeconds);

    /**
     * The form used by RulesServiceImpl and ServiceControlServiceImpl, which read getOutput and
     * getCode of the result.
     */
    SshCallResult runCommand(SshConnectionInfo connectionInfo, String command);

    SshCallResult runCommandInNonCachedSession(SshConnectionInfo connectionInfo, String command);

    void closeUnusedSessions(Collection<ConnectionAddress> possiblyUsedSessions);

    void stopCachedSessions(ConnectionAddress connectionAddress);

    PerformanceCheck runPerformanceCheck(SshConnectionInfo connectionInfo, PerformanceCheck.PerformanceCheckBuilder pcBuilder,
            PerformanceCheckSettings settings, Device.DeviceOs os, RichOsVersion osVersion);
}
