/*
 * Implements SshService with JSch. Commands, scp downloads and uploads, and performance
 * measurements all run inside one of two wrappers: executeInSession, which borrows a session from
 * sessionCache (keyed by connection address) and counts its users, or executeInNonCachedSession,
 * which opens a session and closes it afterwards. Either wrapper records a successful SSH contact
 * in the device's Latest. A JSchException or IOException goes to handleException, which drops the
 * session, logs the failure, moves the device to its next connection address, sets a back-off for
 * the next attempt and rethrows as SshException. New sessions pass an anti-lockout check, share
 * one known-hosts repository and authenticate by password or key, and commands may contain %SUDO%,
 * which execCommand resolves according to the login user.
 */
package com.selleza.services;

import com.selleza.exceptions.SshCommandTakingTooLongException;
import com.selleza.exceptions.SshException;
import com.selleza.exceptions.SshSessionDisconnectedException;
import com.selleza.services.dto.OsVersion;
import com.selleza.services.dto.RichOsVersion;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.services.remoteAgent.ConnectionAgentService;
import com.selleza.services.strategies.TopHelper;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.GatewayPerformanceCheck;
import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.PerformanceCheck;
import com.selleza.storage.entities.PerformanceCheckSettings;
import com.selleza.storage.entities.SshConfig;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.message.internal.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class JschSshServiceImpl implements SshService {
    private final static Logger logger = LoggerFactory.getLogger(JschSshServiceImpl.class);

    private final LogService logService;
    private final DeviceLatestService latestService;
    private final ConnectionAddressService connectionAddressService;
    private final ConnectionAgentService connectionAgentService;
    private final int connectTimeout;
    private final int commandTimeoutInSeconds;
    private final int longCommandTimeoutInSeconds;
    /**
     * Pairs each session with how many callers are using it or about to: the count is raised under
     * the map's lock when a session is borrowed and lowered when the call ends, and only entries
     * at zero or below are closed as unused.
     */
    private final Map<ConnectionAddress, Pair<Session, AtomicInteger>> sessionCache = new ConcurrentHashMap<>();
    private final BindingSocketFactory bindingSocketFactory;
    /**
     * One repository for every session this class creates, loaded once from the sshKnownHosts
     * path.
     */
    private final HostKeyRepository knownHosts;
    private final PerformanceChecker performanceChecker;

    @Inject
    public JschSshServiceImpl(LogService logService, DeviceLatestService latestService, ConnectionAddressService connectionAddressService,
                              ObjectMapper objectMapper, ConnectionAgentService connectionAgentService,
                              @Named("deviceConnectionTimeoutInSeconds") int connectionTimeoutInSeconds,
                              @Named("deviceCommandTimeoutInSeconds") int commandTimeoutInSeconds,
                              @Named("deviceLongCommandTimeoutInSeconds") int longCommandTimeoutInSeconds,
                              @Nullable @Named("sshBindAddress") InetAddress sshBindAddress,
                              @Named("sshKnownHosts") String sshKnownHosts) throws JSchException {
        this.logService = logService;
        this.latestService = latestService;
        this.connectionAddressService = connectionAddressService;
        this.connectionAgentService = connectionAgentService;
        this.connectTimeout = connectionTimeoutInSeconds * 1000; // JSch asks for milliseconds
        this.commandTimeoutInSeconds = commandTimeoutInSeconds;
        this.longCommandTimeoutInSeconds = longCommandTimeoutInSeconds;
        this.performanceChecker = new PerformanceChecker(objectMapper);

        if (sshBindAddress != null) {
            bindingSocketFactory = new BindingSocketFactory(sshBindAddress);
        } else {
            bindingSocketFactory = null;
        }
        // The logger is static in JSch, so this one serves every JSch instance in the process.
        JSch.setLogger(new JschLoggerDecorator(logger));
        // This JSch instance exists only to load the known-hosts file into a repository;
        // createNewSession makes each session from its own JSch instance.
        JSch knownHostsFile = new JSch();
        knownHostsFile.setKnownHosts(sshKnownHosts);
        this.knownHosts = knownHostsFile.getHostKeyRepository();
    }

    /**
     * Builds the warn-log message: address, port and user, then the exception text on a second
     * line.
     */
    private static String createMessage(SshConnectionInfo ci, Exception e) {
        return String.format("Cannot establish SSH connection to the device [%s], port [%s] as user[%s]",
                ci.getConnectionAddress().getAddress(), ci.getConnectionAddress().getPort(),
                ci.getSshConfig().getUsername()) + "\n" + e.getMessage();
    }

    /**
     * Reads one scp status byte. 0 is success and -1 is end of stream; 1 (error) and 2 (fatal) are
     * followed by a message line, which is read up to its newline and printed. Any other byte,
     * such as the 'C' that opens a file header, is returned with nothing further read.
     */
    static private int checkAck(InputStream in) throws IOException {
        int ack = in.read();
        if (ack == 0)
            return ack;
        if (ack == -1)
            return ack;
        if (ack == 1 || ack == 2) {
            StringBuffer sb = new StringBuffer();
            int ch;
            do {
                ch = in.read();
                sb.append((char) ch);
            }
            while (ch != '\n');

            if (ack == 1) { // error
                System.out.print(sb.toString());
            }
            if (ack == 2) { // fatal error
                System.out.print(sb.toString());
            }
        }
        return ack;
    }

    @Override
    public List<Optional<byte[]>> downloadFiles(SshConnectionInfo connectionInfo, final String... files) {
        List<Optional<byte[]>> result = new ArrayList<>(files.length);
        executeInSession(connectionInfo, session -> result.addAll(downloadFiles(session, files)));
        return result;
    }

    /**
     * Each file gets its own exec channel running scp in source mode. The exchange goes: send a
     * zero byte, read a header "C<mode> <size> <name>\n", send zero, read exactly size bytes, read
     * a status, send zero, and loop until the remote sends something other than 'C'.
     */
    private List<Optional<byte[]>> downloadFiles(Session session, String... files) throws JSchException, IOException {
        List<Optional<byte[]>> outputs = new ArrayList<>(files.length);
        for (String f : files) {
            Channel channel = session.openChannel("exec");
            try {
                // exec 'scp -f rfile' remotely
                String command = "scp -f " + f;
                ((ChannelExec) channel).setCommand(command);

                // get I/O streams for remote scp
                OutputStream out = channel.getOutputStream();
                InputStream in = channel.getInputStream();

                channel.connect();
                
                // One deadline covers the whole file and comes from the long command timeout.
                long mustFinishBefore = calculateFinishTimeMillis(longCommandTimeoutInSeconds);

                byte[] buf = new byte[4096];

                // send '\0'
                buf[0] = 0;
                out.write(buf, 0, 1);
                out.flush();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while (true) {
                    // Any status other than 'C' ends the file: 1 or 2 give an empty Optional, and
                    // anything else gives the bytes gathered so far, which after a transfer are
                    // the file's contents.
                    int ack = checkAck(in);
                    if (ack != 'C') {
                        // 1 and 2 are scp's error answers, such as for a missing file
                        outputs.add(ack == 1 || ack == 2 ? Optional.empty() : Optional.ofNullable(baos.toByteArray()));
                        baos.close();
                        abortIfRunningTooLongOrDisconnected(mustFinishBefore, session);
                        break;
                    }

                    // read '0644 '
                    in.read(buf, 0, 5);

                    long filesize = 0L;
                    while (true) {
                        if (in.read(buf, 0, 1) < 0) {
                            // error
                            break;
                        }
                        if (buf[0] == ' ')
                            break;
                        // Decimal size digits are read up to the space: "1234 " builds 1, 12, 123,
                        // 1234.
                        filesize = filesize * 10L + (buf[0] - '0');
                        abortIfRunningTooLongOrDisconnected(mustFinishBefore, session);
                    }

                    String file = null;
                    for (int i = 0; ; i++) {
                        in.read(buf, i, 1);
                        if (buf[i] == (byte) 0x0a) {
                            file = new String(buf, 0, i);
                            break;
                        }
                        abortIfRunningTooLongOrDisconnected(mustFinishBefore, session);
                    }

                    // send '\0'
                    buf[0] = 0;
                    out.write(buf, 0, 1);
                    out.flush();

                    // read the file contents
                    int length;
                    while (true) {
                        // Reads no more than the buffer or what is left of the file, so the status
                        // byte after the data is not swallowed; a 10000-byte file is read in
                        // chunks of at most 4096, 4096 and 1808 bytes.
                        if (buf.length < filesize) length = buf.length;
                        else length = (int) filesize;
                        length = in.read(buf, 0, length);
                        if (length < 0) {
                            // error
                            break;
                        }
                        baos.write(buf, 0, length);
                        filesize -= length;
                        if (filesize == 0L) break;
                        abortIfRunningTooLongOrDisconnected(mustFinishBefore, session);
                    }

                    if (checkAck(in) != 0) {
                        String msg = "checkAck != 0";
                        logger.error(msg);
                        throw new RuntimeException(msg);
                    }

                    // send '\0'
                    buf[0] = 0;
                    out.write(buf, 0, 1);
                    out.flush();
                }
            } finally {
                // Only the channel is closed; the session stays for the next file and for the
                // caller.
                channel.disconnect();
            }
        }
        return outputs;
    }

    @Override
    public Optional<byte[]> downloadFile(SshConnectionInfo connectionInfo, String file) {
        // Empty when scp reported an error for the file.
        return downloadFiles(connectionInfo, file).get(0);
    }

    @Override
    public void uploadFile(SshConnectionInfo connectionInfo, String targetPath, byte[] content) {
        uploadFile(connectionInfo, targetPath, content, "644");
    }

    @Override
    public void uploadFile(SshConnectionInfo connectionInfo, String targetPath, byte[] content, String mode) {
        // Checked before any connection is made: the mode must be exactly three octal digits, so
        // "644" passes while "0644", "64" and "648" throw.
        if (incorrectUploadFileMode(mode)) {
            throw new RuntimeException("Incorrect file mode [" + mode + "]");
        }

        executeInSession(connectionInfo, session -> uploadFile(session, targetPath, content, mode));
    }

    /**
     * Runs scp in sink mode. Each step waits for a zero status and throws RuntimeException
     * otherwise: first after start, then after the header, then after the data.
     */
    private static void uploadFile(Session session, String targetPath, byte[] content, String mode) throws JSchException, IOException {
        // exec 'scp -t rfile' remotely
        String command = "scp -t " + targetPath;
        Channel channel = session.openChannel("exec");
        ((ChannelExec) channel).setCommand(command);

        // get I/O streams for remote scp
        OutputStream out = channel.getOutputStream();
        InputStream in = channel.getInputStream();

        channel.connect();

        try {
            if (checkAck(in) != 0) {
                String msg = "checkAck != 0";
                logger.error(msg);
                throw new RuntimeException(msg);
            }

            // The header carries the basename only, since scp -t already has the path:
            // "/tmp/a.txt" with 5 bytes and mode 644 gives "C0644 5 a.txt\n".
            command = "C0" + mode + " " + content.length + " ";
            if (targetPath.contains("/")) {
                command += targetPath.substring(targetPath.lastIndexOf('/') + 1);
            } else {
                command += targetPath;
            }
            command += "\n";
            out.write(command.getBytes());
            out.flush();
            if (checkAck(in) != 0) {
                String msg = "checkAck != 0";
                logger.error(msg);
                throw new RuntimeException(msg);
            }

            out.write(content, 0, content.length);
            // A zero byte closes the file's data.
            out.write(new byte[]{0}, 0, 1);
            out.flush();
            if (checkAck(in) != 0) {
                String msg = "checkAck != 0";
                logger.error(msg);
                throw new RuntimeException(msg);
            }
            out.close();
        } finally {
            channel.disconnect();
        }
    }

    private boolean incorrectUploadFileMode(String mode) {
        if (StringUtils.isBlank(mode) || mode.length() != 3) {
            return true;
        }
        for (char c : mode.toCharArray()) {
            if (c < '0' || c > '7') {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> runCommands(SshConnectionInfo connectionInfo, final String... commands) {
        List<String> outputs = new ArrayList<>();
        executeInSession(connectionInfo, session -> {
            for (String command : commands) {
                ByteArrayOutputStream std = new ByteArrayOutputStream();
                execCommand(command, session, std, null, null);
                // Decoded with the platform's default charset.
                outputs.add(new String(std.toByteArray()));
            }

        });
        return outputs;
    }

    @Override
    public int runCommand(SshConnectionInfo connectionInfo, String command, OutputStream out, OutputStream err) {
        return runCommand(connectionInfo, command, out, err, commandTimeoutInSeconds);
    }

    @Override
    public int runCommand(SshConnectionInfo connectionInfo, String command, OutputStream out, OutputStream err,
                          int cmdTimeoutInSeconds) {
        // MutableInt carries the exit code out of the lambda, which cannot assign a local
        // variable.
        MutableInt exitCode = new MutableInt();
        executeInSession(connectionInfo, session -> execCommand(command, session, out, err, exitCode, cmdTimeoutInSeconds));
        return exitCode.getValue();
    }

    @Override
    public SshCallResult runCommand(SshConnectionInfo connectionInfo, String command) {
        MutableInt exitCode = new MutableInt();
        ByteArrayOutputStream std = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // stdout and stderr are kept apart here, unlike in runCommands.
        executeInSession(connectionInfo, session -> execCommand(command, session, std, err, exitCode));
        return new SshCallResult(exitCode.getValue(), new String(std.toByteArray()), new String(err.toByteArray()));
    }

    @Override
    public SshCallResult runCommandInNonCachedSession(SshConnectionInfo connectionInfo, String command) {
        MutableInt exitCode = new MutableInt();
        ByteArrayOutputStream std = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Opens and closes its own session without touching the cache; DeviceServiceImpl's reboot
        // uses it for the reboot command and the uptime polls.
        executeInNonCachedSession(connectionInfo, session -> execCommand(command, session, std, err, exitCode));
        return new SshCallResult(exitCode.getValue(), new String(std.toByteArray()), new String(err.toByteArray()));
    }

    @Override
    public void closeUnusedSessions(Collection<ConnectionAddress> possiblyUsedSessions) {
        // Takes the same lock as getOrCreateAndConnectSession, so a count cannot rise from zero
        // between the check below and the removal.
        synchronized (sessionCache) {
            getUnusedSessionKeys(possiblyUsedSessions).forEach(key -> {
                Pair<Session, AtomicInteger> sessionAndCount = sessionCache.get(key);

                // Remove only unused session which have no plans for current usage
                if (sessionAndCount != null && sessionAndCount.getRight().get() <= 0) {
                    sessionCache.remove(key);
                    closeUnusedSession(sessionAndCount.getLeft());
                }
            });
        }
    }

    @Override
    public void stopCachedSessions(ConnectionAddress connectionAddress) {
        // Removes the entry whatever its usage count and without the map lock, so the next borrow
        // for the address creates a new session.
        Pair<Session, AtomicInteger> cachedSession = sessionCache.remove(connectionAddress);
        if (cachedSession != null && cachedSession.getLeft() != null && cachedSession.getLeft().isConnected()) {
            cachedSession.getLeft().disconnect();
            logger.debug("Disconnected SSH session for {}.", connectionAddress);
        }
    }

    private Set<ConnectionAddress> getUnusedSessionKeys(Collection<ConnectionAddress> possiblyUsedSessions) {
        // Works on a copy of the key set, so removing from it leaves the cache untouched.
        HashSet<ConnectionAddress> unusedKeys = new HashSet<>(sessionCache.keySet());
        unusedKeys.removeAll(possiblyUsedSessions);
        return unusedKeys;
    }

    @Override
    public PerformanceCheck runPerformanceCheck(SshConnectionInfo connectionInfo, PerformanceCheck.PerformanceCheckBuilder pcBuilder, PerformanceCheckSettings settings,
                                                Device.DeviceOs os, RichOsVersion osVersion) {
        // Taken before the session is created, so establishingConnectionMs covers creation, the
        // anti-lockout check and connecting.
        Instant beforeSession = Instant.now();
        executeInNonCachedSession(connectionInfo, session -> {
            Instant afterEstablishingSession = Instant.now();
            Duration establishingSessionDuration = Duration.between(beforeSession, afterEstablishingSession);
            performanceChecker.invoke(pcBuilder, settings, os, osVersion, session, establishingSessionDuration);
        });
        // Built after the session has been closed; every measurement was put on the builder inside
        // the session.
        return pcBuilder.build();
    }

    private void execCommand(String command, Session session, OutputStream std, OutputStream err, MutableInt exitCode)
            throws JSchException {
        execCommand(command, session, std, err, exitCode, commandTimeoutInSeconds);
    }

    private void execCommand(String command, Session session, OutputStream std, OutputStream err, MutableInt exitCode,
                             int cmdTimeoutInSeconds) throws JSchException {
        Channel channel = session.openChannel("exec");
        // "%SUDO%/usr/sbin/swapinfo" runs as "/usr/sbin/swapinfo" for root and as "sudo
        // /usr/sbin/swapinfo" for any other user; every occurrence is replaced.
        if (session.getUserName().equals("root")) {
            command = command.replaceAll("%SUDO%", "");
        } else {
            command = command.replaceAll("%SUDO%", "sudo ");
        }
        ((ChannelExec) channel).setCommand(command);
        channel.setOutputStream(std);
        // Without err, stderr goes into std; the true flag keeps JSch from closing the stream.
        if (err == null) {
            ((ChannelExec) channel).setErrStream(std, true);
        } else {
            ((ChannelExec) channel).setErrStream(err, true);
        }
        
        try {
            channel.connect();
            
            // The deadline counts from the channel's connect, not from the call.
            long mustFinishBefore = calculateFinishTimeMillis(cmdTimeoutInSeconds);

            // The channel is polled once a second, so a result arrives up to a second after the
            // command ends; past the deadline SshCommandTakingTooLongException is thrown, and the
            // finally below closes the channel.
            while (true) {
                if (channel.isClosed()) {
                    if (exitCode != null) {
                        // Set only once the channel has closed; exitCode may be null when the
                        // caller wants no code.
                        exitCode.setValue(channel.getExitStatus());
                    }
                    return;
                }
                try {
                    Thread.sleep(1000L);
                    abortIfRunningTooLong(mustFinishBefore);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        } finally {
            channel.disconnect();
        }
    }

    private void abortIfRunningTooLong(long mustFinishBefore) {
        // Strictly after, so a check at exactly the deadline still passes.
        if (System.currentTimeMillis() > mustFinishBefore) {
            throw new SshCommandTakingTooLongException();
        }
    }

    private void abortIfRunningTooLongOrDisconnected(long mustFinishBefore, Session session) {
        abortIfRunningTooLong(mustFinishBefore);
        // A session that dropped during scp fails at once instead of waiting for the deadline.
        if (!session.isConnected()) {
            throw new SshSessionDisconnectedException();
        }
    }

    private long calculateFinishTimeMillis(int cmdTimeoutInSeconds) {
        // A 30-second timeout gives now + 30000 ms.
        return System.currentTimeMillis() + (1000L * cmdTimeoutInSeconds);
    }

    private void executeInSession(SshConnectionInfo ci, JschSshAction action) {
        Session session = null;
        AtomicInteger usages = null;
        try {
            // The usage count has already been raised by this point; the finally lowers it again
            // even when the action fails.
            Pair<Session, AtomicInteger> sessionAndCount = getOrCreateAndConnectSession(ci);
            session = sessionAndCount.getLeft();
            usages = sessionAndCount.getRight();
            // Only JSchException and IOException reach handleException; unchecked exceptions, such
            // as the anti-lockout refusal or a command timeout, pass through with no disconnect or
            // back-off.
            action.doWhatHasToBeDone(session);
            if (ci.getDeviceId() != null) {
                // SSH success is recorded only after the action has finished without exception,
                // and only for connections tied to a device.
                latestService.updateLatest(ci.getDeviceId(), Instant.now(), "ssh");
            }
        } catch (JSchException | IOException e) {
            handleException(ci, session, e);
        } finally {
            // usages stays null when getting or connecting the session failed; the entry then
            // leaves the cache in handleException, so its raised count needs no lowering.
            if (usages != null) {
                usages.decrementAndGet();
            }
        }
    }

    private void executeInNonCachedSession(SshConnectionInfo ci, JschSshAction action) {
        Session session = null;
        try {
            // Goes through the same anti-lockout check as cached sessions, but the session never
            // enters the cache.
            session = createNewSession(ci);
            connectSession(ci, session);
            action.doWhatHasToBeDone(session);
            if (ci.getDeviceId() != null) {
                latestService.updateLatest(ci.getDeviceId(), Instant.now(), "ssh");
            }
        } catch (JSchException | IOException e) {
            handleException(ci, session, e);
        } finally {
            // Closed whatever the outcome, unlike cached sessions.
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
        }
    }

    /**
     * Always ends by throwing SshException. The session leaves the cache first, so the next call
     * builds a new one, and the connection agent's session is killed only when the cause is a
     * ConnectException on a connection that uses the agent.
     */
    private void handleException(SshConnectionInfo ci, Session session, Exception e) {
        disconnectSession(ci, session);
        logger.warn(createMessage(ci, e), e);
        if (e.getCause() != null && e.getCause() instanceof ConnectException && ci.isUsingConAg()) {
            connectionAgentService.killSessionForDevice(ci.getDeviceId());
        }
        logConnectionFailure(ci);
        setNextConnectionAttempt(ci.getDeviceId());
        // For a JSchException the wrapped cause is passed on; for an IOException, the exception
        // itself.
        throw new SshException(e.getMessage(), e instanceof JSchException ? e.getCause() : e);
    }

    private void logConnectionFailure(SshConnectionInfo ci) {
        // Fields describing the failed connection; deviceId and the Latest updates are added only
        // when the connection belongs to a device.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("connectionAddress", ci.getConnectionAddress().getAddress());
        builder.put("username", ci.getSshConfig().getUsername());
        builder.put("port", "" + ci.getConnectionAddress().getPort());
        builder.put("authType", ci.getSshConfig().getAuthType().toString());
        if (ci.getDeviceId() != null) {
            builder.put("deviceId", ci.getDeviceId().toString());
            // Latest is read before failedSsh is updated, so addSshWentDownIfNeeded judges the
            // state as it was before this failure.
            Latest latest = latestService.getForDevice(ci.getDeviceId());
            addSshWentDownIfNeeded(builder, latest);
            latestService.updateLatest(ci.getDeviceId(), null, "failedSsh");
        }
        logService.addLogEntry(MessageCode.SSH_DEVICE_ERROR_OCCURRED, LogEntry.Severity.INFO, builder.build());
    }

    private void addSshWentDownIfNeeded(ImmutableMap.Builder<String, String> builder, Latest latest) {
        // Logs SSH_WENT_DOWN when no failure is recorded yet, or when the last recorded failure is
        // older than the last success, which is the first failure after the device was reachable.
        if ((latest.getFailedSsh() == null) || (latest.getSsh() != null && latest.getFailedSsh().isBefore(latest.getSsh()))) {
            logService.addLogEntry(MessageCode.SSH_WENT_DOWN, LogEntry.Severity.ERROR, builder.build());
        }
    }

    private void setNextConnectionAttempt(UUID deviceId) {
        // Only connections tied to a device get a back-off; others fail without one.
        if (deviceId != null) {
            Latest latest = latestService.getForDevice(deviceId);
            // Each failure also advances the device's connection address through
            // connectionAddressService.
            connectionAddressService.jumpToNextAddress(latest.getDevice());
            // The count logService gives for the device and its last success time picks the delay.
            int numberOfSshFailures = logService.getNumberOfSshFailures(deviceId, latest.getSsh());

            int delaySeconds = calculateDelaySecondsFromNumberOfFailures(numberOfSshFailures);
            Instant nextConnectionAttempt = Instant.now().plusSeconds(delaySeconds);
            latestService.updateLatest(deviceId, nextConnectionAttempt, "nextConnectionAttempt");
            logger.info("Set next connection attempt for device [{}] to [{}] ({}s delay) after {} consecutive "
                    + "failure(s).", deviceId, nextConnectionAttempt, delaySeconds, numberOfSshFailures);
        }
    }

    /**
     * The two guards leave only 1 to 10 for the switch, so its default is never reached; for
     * example, 4 failures wait 300 s, 11 or more wait 7200 s, and 0 or fewer wait nothing.
     */
    private int calculateDelaySecondsFromNumberOfFailures(int numberOfSshFailures) {
        if (numberOfSshFailures > 10) {
            return 7200;
        } else if (numberOfSshFailures <= 0) {
            return 0;
        }

        switch (numberOfSshFailures) {
            case 1: // 1 minute
                return 60;
            case 2: // 2 minutes
                return 120;
            case 3: // 3 minutes
                return 180;
            case 4: // 5 minutes
                return 300;
            case 5: // 8 minutes
                return 480;
            case 6: // 13 minutes
                return 780;
            case 7: // 21 minutes
                return 1260;
            case 8: // 34 minutes
                return 2040;
            case 9: // 55 minutes
                return 3300;
            case 10: // 89 minutes
                return 5340;
            default:
                throw new IllegalStateException("Reached incorrect state");
        }
    }

    private void disconnectSession(SshConnectionInfo ci, Session session) {
        // The cache entry for the address goes whether or not it holds this session; a null
        // session, as when creating it failed, is allowed.
        sessionCache.remove(ci.getConnectionAddress());
        if ((session != null) && session.isConnected()) {
            session.disconnect();
        }
        logger.debug("Disconnected SSH: {}@{}:{}, auth: {}", ci.getSshConfig().getUsername(),
                ci.getConnectionAddress().getAddress(), ci.getConnectionAddress().getPort(), ci.getSshConfig().getAuthType());
    }

    /**
     * The cached session, connected, with its usage already counted.
     */
    private Pair<Session, AtomicInteger> getOrCreateAndConnectSession(SshConnectionInfo ci) throws JSchException {
        Session session = null;
        Pair<Session, AtomicInteger> sessionAndCount;
        // Lookup, possible replacement and the increment happen under one lock, the same one
        // closeUnusedSessions takes, so a borrowed session cannot be closed as unused.
        synchronized (sessionCache) {
            sessionAndCount = sessionCache.get(ci.getConnectionAddress());
            // a JSch session that was disconnected cannot connect again: an unused one is replaced
            if (sessionAndCount == null || !sessionAndCount.getLeft().isConnected() && sessionAndCount.getRight().get() <= 0) {
                session = createNewSession(ci);

                sessionAndCount = Pair.of(session, new AtomicInteger());
                sessionCache.put(ci.getConnectionAddress(), sessionAndCount);
            } else {
                // Reused even when not connected if it has users, because a session just created
                // by another caller stays unconnected until that caller's connectSession runs.
                session = sessionAndCount.getLeft();
            }
            sessionAndCount.getRight().incrementAndGet();
        }

        // Per-session lock, so that of several callers sharing a new session only the first
        // connects it; the others wait and then see it connected.
        synchronized (session) {
            if (!session.isConnected()) {
                connectSession(ci, session);
            }
        }

        return sessionAndCount;
    }

    private void connectSession(SshConnectionInfo ci, Session session) throws JSchException {
        logger.debug("Connecting SSH: {}@{}:{}, auth: {}", ci.getSshConfig().getUsername(),
                ci.getConnectionAddress().getAddress(), ci.getConnectionAddress().getPort(), ci.getSshConfig().getAuthType());
        session.connect(connectTimeout);
        // SSH_BACK_UP is logged only when Latest says the device was down, so a routine connect
        // logs nothing.
        if (session.isConnected() && latestService.deviceWasDown(ci.getDeviceId())) {
            ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            builder.put("connectionAddress", ci.getConnectionAddress().getAddress());
            builder.put("deviceId", ci.getDeviceId().toString());
            logService.addLogEntry(MessageCode.SSH_BACK_UP, LogEntry.Severity.INFO, builder.build());
        }
    }

    private Session createNewSession(SshConnectionInfo ci) throws JSchException {
        // While Latest forbids new connections to the device, creation throws SshException, unless
        // the connection info asks to ignore anti-lockout; in that case the override is logged and
        // creation goes on.
        if (ci.getDeviceId() != null && !latestService.canEstablishConnection(ci.getDeviceId())) {
            if (!ci.isIgnoreAntilockout()) {
                logger.warn("Cannot connect new session for device {} ({}) with anti lockout active.", ci.getDeviceId(), ci.getConnectionAddress());
                throw new SshException("Cannot connect new session for device with anti lockout active.");
            } else {
                logger.info("Ignoring anti lockout during next SSH trial for connection address {} and device {}.",
                        ci.getConnectionAddress(), ci.getDeviceId());
				ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
				builder.put("connectionAddress", ci.getConnectionAddress().getAddress());
				builder.put("deviceId", ci.getDeviceId().toString());
                logService.addLogEntry(MessageCode.DEVICE_ANTILOCKOUT_IGNORED, LogEntry.Severity.INFO, builder.build());
            }
        }
        // A separate JSch per session keeps each device's key identity apart from other sessions;
        // only the known-hosts repository is shared.
        JSch jsch = new JSch();
        jsch.setHostKeyRepository(knownHosts);
        Session session = jsch.getSession(ci.getSshConfig().getUsername(), ci.getConnectionAddress().getAddress(),
                ci.getConnectionAddress().getPort());
        session.setSocketFactory(getSocketFactory());

        if (ci.getSshConfig().getAuthType() == SshConfig.AuthType.password) {
            // Tries password first, with keyboard-interactive as the fallback method.
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            session.setPassword(ci.getSshConfig().getSecret().getValue());
        } else {
            // The stored secret is used as the private key bytes, named by the address, with no
            // public key and no passphrase.
            jsch.addIdentity(ci.getConnectionAddress().getAddress(), ci.getSshConfig().getSecret().getValue().getBytes(),
                    null, null);
        }

        // a host not yet known is added to the known hosts, a changed host key is refused
        session.setConfig("StrictHostKeyChecking", "ask");
        session.setUserInfo(new AcceptNewHostKeys());
        session.setServerAliveInterval(120000); // 2 minutes
        return session;
    }

    private SocketFactory getSocketFactory() {
        return bindingSocketFactory; // can be null which is OK
    }

    /**
     * Errors while disconnecting are logged rather than thrown, so one bad session does not stop
     * closeUnusedSessions from closing the rest.
     */
    private void closeUnusedSession(Session session) {
        if (session != null && session.isConnected()) {
            try {
                session.disconnect();
            } catch (Exception e) {
                logger.warn("Error when attempting to disconnect unused SSH session: {}:{}",
                        session.getHost(), session.getPort(), e);
            } finally {
                logger.debug("Disconnected unused SSH session: {}:{}", session.getHost(), session.getPort());
            }
        }
    }

    /**
     * Answers JSch's questions: yes to a new host key and to creating the known hosts file, no to a changed
     * host key; no passwords or passphrases beyond the session's own.
     */
    private static class AcceptNewHostKeys implements UserInfo, UIKeyboardInteractive {
        @Override
        public boolean promptYesNo(String message) {
            // JSch's warning for a changed key contains "HAS CHANGED"; every other yes/no question
            // is answered yes.
            return !message.contains("HAS CHANGED");
        }

        @Override
        public void showMessage(String message) {
            logger.info(message);
        }

        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public boolean promptPassword(String message) {
            return false;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return false;
        }

        @Override
        public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
            return null;
        }
    }

    /**
     * Holds the two maps read from one top run.
     */
    private static class ParsedTopResult {
        final Map<String, String> cpuUsageMap;
        final Map<String, String> memInfoMap;

        private ParsedTopResult(Map<String, String> cpuUsageMap, Map<String, String> memInfoMap) {
            this.cpuUsageMap = cpuUsageMap;
            this.memInfoMap = memInfoMap;
        }
    }

    /**
     * An inner, non-static class, so it can use the outer execCommand, downloadFiles and
     * uploadFile on the session it is given; one instance is created per service.
     */
    class PerformanceChecker {
        private final Logger logger = LoggerFactory.getLogger(PerformanceChecker.class);
        /**
         * Labels of top's memory line that count as available; they are compared in lower case.
         */
        private final HashSet<String> TOP_MEM_AVAIL_PARTS = new HashSet<>(Arrays.asList("free", "inact"));
        /**
         * Used only for the three-digit suffixes of temporary file names.
         */
        private final Random random = new Random();

        private final ObjectMapper objectMapper;
        // pluginctl -r return_gateways_status result parsing
        private final TypeReference<Map<String, Map<String, Map<String, ?>>>> mapTypeRefPluginctlDPinger = new TypeReference<Map<String, Map<String, Map<String, ?>>>>() {
        };
        // configctl interface gateways status result parsing
        private final TypeReference<List<Map<String, ?>>> mapTypeRefConfigctlDPinger = new TypeReference<List<Map<String, ?>>>() {
        };
        /**
         * pfSense JSON maps each gateway name to its fields.
         */
        private final TypeReference<Map<String, Map<String, ?>>> mapTypeRefPfSenseDPinger = new TypeReference<Map<String, Map<String, ?>>>() {
        };

        public PerformanceChecker(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        /**
         * Fills the builder step by step on one session. A JSchException or IOException in the
         * transfer, swap or top steps ends the check, while the gateway step swallows its own
         * failures.
         */
        public void invoke(PerformanceCheck.PerformanceCheckBuilder pcBuilder, PerformanceCheckSettings settings,
                           Device.DeviceOs os, RichOsVersion osVersion, Session session, Duration establishingSessionDuration)
                throws JSchException, IOException {
            // Connection time in milliseconds, as measured by runPerformanceCheck.
            pcBuilder.establishingConnectionMs(BigDecimal.valueOf(establishingSessionDuration.toMillis()));
            pcBuilder.downloadBytesPerSecond(BigDecimal.valueOf(measureDownloadBytesPerSecond(settings, session)));
            pcBuilder.uploadBytesPerSecond(BigDecimal.valueOf(measureUploadBytesPerSecond(settings, session)));

            // Swap is read before top, and top's single result feeds both the CPU and the RAM
            // figures.
            pcBuilder.swapUsedPerc(calculateUsedSwapPercentage(session));

            ParsedTopResult topResult = obtainAndParseTopResult(session);

            pcBuilder.cpuUsedPerc(calculateUsedCpuPercentage(topResult.cpuUsageMap));
            pcBuilder.ramUsedPerc(calculateUsedRamPercentage(topResult.memInfoMap));

            // dpinger gateway statistics
            pcBuilder.gatewayPerformanceChecks(obtainAndParseDpingerStats(session, os, osVersion));
        }

        /**
         * Chooses the gateway command by OS: OPNsense from 20.7.4 on and SelleZaFirewall use
         * configctl, older OPNsense uses pluginctl, and pfSense uses a PHP one-liner. An OPNsense
         * version that is not an OsVersion, an unknown OS or any exception gives null, so gateway
         * data never fails the whole check.
         */
        private Set<GatewayPerformanceCheck> obtainAndParseDpingerStats(Session session, Device.DeviceOs os, RichOsVersion osVersion) throws JSchException {
            try {
                switch (os) {
                    case OPNsense:
                        if (osVersion instanceof OsVersion) {
                            OsVersion osVer = (OsVersion) osVersion;
                            if (osVer.isAfterOrEqual(OsVersion.apply(20, 7, 4))) {
                                String command = "%SUDO%configctl interface gateways status";
                                return getGatewayPerformanceChecks(session, command, this::parseConfigctlDpingerResult);
                            } else {
                                String command = "%SUDO%pluginctl -r return_gateways_status";
                                return getGatewayPerformanceChecks(session, command, this::parsePluginctlDpingerResult);
                            }
                        } else {
                            return null;
                        }
                    case SelleZaFirewall:
                        String commandDFF = "%SUDO%configctl interface gateways status";
                        return getGatewayPerformanceChecks(session, commandDFF, this::parseConfigctlDpingerResult);
                    case pfSense:
                        String commandPFSense = "%SUDO%/usr/local/bin/php -r 'require \"gwlb.inc\"; echo json_encode(return_gateways_status(true), JSON_FORCE_OBJECT);'";
                        return getGatewayPerformanceChecks(session, commandPFSense, this::parsePfSenseDpingerResult);
                    default:
                        logger.info("Device OS [{}] not supported", os);
                }
            } catch (Exception exception) {
                logger.debug("Cannot read gateway performance statistics.", exception);
            }
            return null;
        }

        /**
         * stderr is merged into the output; a non-zero exit gives null, and otherwise each
         * name-to-fields entry becomes one GatewayPerformanceCheck via parseAllSenses.
         */
        private Set<GatewayPerformanceCheck> getGatewayPerformanceChecks(Session session, String command,
                                                                         Function<ByteArrayOutputStream, Map<String, Map<String, ?>>> parsingFunction)
                throws JSchException, IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MutableInt exitCode = new MutableInt();
            execCommand(command, session, baos, null, exitCode);
            if (exitCode.getValue() == 0) {
                Map<String, Map<String, ?>> map = parsingFunction.apply(baos);
                return map.entrySet().stream().map(GatewayPerformanceCheck::parseAllSenses).collect(Collectors.toSet());
            } else {
                logger.debug("Cannot read gateways status, error {} for {}.", exitCode.getValue(), new String(baos.toByteArray()));
                return null;
            }
        }

        private Map<String, Map<String, ?>> parsePluginctlDpingerResult(ByteArrayOutputStream baos) {
            try {
                // The gateways sit under the top-level "dpinger" key.
                return objectMapper.readValue(baos.toByteArray(), mapTypeRefPluginctlDPinger).get("dpinger");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private Map<String, Map<String, ?>> parseConfigctlDpingerResult(ByteArrayOutputStream baos) {
            try {
                // The JSON is a list of gateways, re-keyed by their "name"; two gateways with one
                // name make toMap throw, and the caller's catch turns that into null.
                return objectMapper.readValue(baos.toByteArray(), mapTypeRefConfigctlDPinger).stream()
                        .collect(Collectors.toMap((gateway) -> (String) gateway.get("name"), gateway -> gateway));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private Map<String, Map<String, ?>> parsePfSenseDpingerResult(ByteArrayOutputStream baos) {
            try {
                // JSON_FORCE_OBJECT in the PHP keeps even an empty result a JSON object, which
                // this map type needs.
                return objectMapper.readValue(baos.toByteArray(), mapTypeRefPfSenseDPinger);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Repeats top while no memory line was parsed, and a non-zero exit counts as empty output.
         * The counter is raised only on empty results and the loop stops once it passes 10, so top
         * runs at most 12 times.
         */
        private ParsedTopResult obtainAndParseTopResult(Session session) throws JSchException {
            int getOutOfTheLoopEventually = 0;
            Map<String, String> memInfoMap, cpuUsageMap;
            do {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                MutableInt exitCode = new MutableInt();
                execCommand("(%SUDO%top -u -d2 -b -s1)", session, baos, null, exitCode);
                String topResult = "";
                if (exitCode.getValue() == 0) {
                    topResult = new String(baos.toByteArray());
                }
                memInfoMap = TopHelper.getMemInfoMap(topResult);
                cpuUsageMap = TopHelper.getCpuUsageMap(topResult);
            } while (memInfoMap.isEmpty() && getOutOfTheLoopEventually++ <= 10);
            return new ParsedTopResult(cpuUsageMap, memInfoMap);

        }

        private BigDecimal calculateUsedCpuPercentage(Map<String, String> cpuUsageMap) {
            // Used is 100 minus idle: an idle of "87.5" gives 12.5, and a missing idle counts as
            // "100" and gives 0.
            return BigDecimal.valueOf(100).subtract(new BigDecimal(cpuUsageMap.getOrDefault("idle", "100")));
        }

        private BigDecimal calculateUsedRamPercentage(Map<String, String> memInfoMap) {
            // FreeBSD example and meaning:
            // "Mem: 774M Active, 78M Inact, 348M Wired, 66M Buf, 5384M Free"
            // So Free + inact memory is available.
            BigDecimal usedMemPerc = BigDecimal.ZERO;
            if (!memInfoMap.isEmpty()) {
                Map<Boolean, Long> partitionedMap = memInfoMap.entrySet().stream()
                        .collect(Collectors.partitioningBy(e -> TOP_MEM_AVAIL_PARTS.contains(e.getKey().toLowerCase()),
                                Collectors.summingLong(this::memEntryValAsLong)));

                long freeMem = partitionedMap.get(true);
                long nonFreeMem = partitionedMap.get(false);

                // For the example line above, with Free and Inact available, available is 78M +
                // 5384M = 5462M and used is 774M + 348M + 66M = 1188M, so 1188 × 100 / 6650 =
                // 17.86, rounded half-up to one decimal as 17.9; an empty map gives 0.
                usedMemPerc = BigDecimal.valueOf(nonFreeMem).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(freeMem + nonFreeMem), 1, RoundingMode.HALF_UP);
            }
            return usedMemPerc;
        }

        /**
         * Takes the first match of TopHelper.SWAP_INFO's "capacity" group as the percentage; a
         * failed command or no match gives 0.
         */
        private BigDecimal calculateUsedSwapPercentage(Session session) throws JSchException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MutableInt exitCode = new MutableInt();
            execCommand("%SUDO%/usr/sbin/swapinfo", session, baos, null, exitCode);
            String swapInfoResult = "";
            if (exitCode.getValue() == 0) {
                swapInfoResult = new String(baos.toByteArray());
            }
            Matcher matcher = TopHelper.SWAP_INFO.matcher(swapInfoResult);
            BigDecimal usedSwapPerc = BigDecimal.ZERO;
            if (matcher.find()) {
                usedSwapPerc = new BigDecimal(matcher.group("capacity"));
            }
            return usedSwapPerc;
        }

        private long memEntryValAsLong(Map.Entry<String, String> entry) {
            // The last character is the unit, in powers of 1024: "78M" gives 78 × 1048576 =
            // 81788928 bytes, and any other last character, a bare digit included, gives 0.
            long value = Long.parseLong(entry.getValue().substring(0, entry.getValue().length() - 1));
            String unit = entry.getValue().substring(entry.getValue().length() - 1);
            switch (unit) {
                case "K":
                case "k":
                    return value * 1024;
                case "M":
                case "m":
                    return value * 1024 * 1024;
                case "G":
                case "g":
                    return value * 1024 * 1024 * 1024;
                default:
                    return 0L;
            }
        }

        private int measureDownloadBytesPerSecond(PerformanceCheckSettings settings, Session session) throws JSchException, IOException {
            MutableInt execCode = new MutableInt();
            // NullOutputStream discards the output of head and rm.
            NullOutputStream nos = new NullOutputStream();
            String downloadFileName = generateDownloadFileName();
            // Creates a file of downloadSize random bytes in /tmp on the device. Only the scp
            // download itself is timed, and the exit codes of head and rm are not checked.
            execCommand(String.format("head -c %d < /dev/urandom > " + downloadFileName, settings.getDownloadSize()), session, nos, null, execCode);
            Instant beforeDownload = Instant.now();
            downloadFiles(session, downloadFileName);
            Instant afterDownload = Instant.now();
            execCommand("rm " + downloadFileName, session, nos, null, execCode);
            Duration downloadDuration = Duration.between(beforeDownload, afterDownload);
            // Bytes per second is size × 1000 / elapsed ms, rounded half-even to an integer:
            // 1000000 bytes in 400 ms gives 2500000.
            return BigDecimal.valueOf(settings.getDownloadSize())
                    .multiply(BigDecimal.valueOf(1000))
                    .divide(BigDecimal.valueOf(downloadDuration.toMillis()), 0, RoundingMode.HALF_EVEN).intValue();
        }

        private String generateDownloadFileName() {
            // The suffix runs from 100 to 999, so every name ends in three digits.
            return "/tmp/dwnldtst" + (random.nextInt(900) + 100);
        }

        private String generateUploadFileName() {
            return "/tmp/uploadtst" + (random.nextInt(900) + 100);
        }

        private int measureUploadBytesPerSecond(PerformanceCheckSettings settings, Session session) throws JSchException, IOException {
            MutableInt execCode = new MutableInt();
            NullOutputStream nos = new NullOutputStream();
            String uploadFileName = generateUploadFileName();
            Instant beforeUpload = Instant.now();
            // Sends random bytes of the download test's size under a random name in /tmp and
            // removes the file afterwards; the rate is computed as for downloads.
            uploadFile(session, uploadFileName, generateRandomBytes(settings.getDownloadSize()), "644");
            Instant afterUpload = Instant.now();
            execCommand("rm " + uploadFileName, session, nos, null, execCode);
            Duration uploadDuration = Duration.between(beforeUpload, afterUpload);
            return BigDecimal.valueOf(settings.getDownloadSize())
                    .multiply(BigDecimal.valueOf(1000))
                    .divide(BigDecimal.valueOf(uploadDuration.toMillis()), 0, RoundingMode.HALF_EVEN).intValue();
        }

        byte[] generateRandomBytes(int size) {
            byte[] bytes = new byte[size];
            // Uses a new Random per call, separate from the shared one used for names.
            new Random().nextBytes(bytes);
            return bytes;
        }
    }

}
