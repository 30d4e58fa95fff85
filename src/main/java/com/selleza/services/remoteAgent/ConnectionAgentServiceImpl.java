/*
 * Runs an embedded Apache SSHD server where devices log in by public key and open reverse tunnels,
 * and queues connection-agent update and version-check tasks for devices. Guava's service runner
 * calls run, which builds and starts the server once. If the configured port is zero or negative,
 * nothing starts, and every session method returns early or returns an empty result. At login the
 * authenticator looks up the device by its key and stores the device id and its two allowed tunnel
 * ports as session properties. The forwarding filter and the session-closing methods later read
 * those same properties. Plugin version data is read from a remote JSON document and kept in a
 * stored record.
 */
package com.selleza.services.remoteAgent;

import com.selleza.services.DeviceLatestService;
import com.selleza.services.DeviceServiceImpl;
import com.selleza.services.DeviceTaskService;
import com.selleza.services.TunnelPorts;
import com.selleza.services.dto.ConnectionAgentPluginsDto;
import com.selleza.services.dto.UpdateConnectionAgentRequest;
import com.selleza.storage.entities.ConnectionAgentPlugins;
import com.selleza.storage.entities.Device;
import com.selleza.tasks.TaskFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AbstractExecutionThreadService;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.io.IOException;
import java.net.URL;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.keyprovider.MappedKeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.helpers.AbstractSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.forward.ForwardingFilter;
import org.apache.sshd.server.session.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton, so the one sshd field is shared by every caller. The field is written only inside
 * startSshd.
 */
@Singleton
public class ConnectionAgentServiceImpl extends AbstractExecutionThreadService implements ConnectionAgentService {

    /**
     * Session property key holding the client's public key. It is set only for register and attach
     * logins.
     */
    public static final String CLIENT_PUBLICKEY = "CLIENT-PUBLICKEY";
    /**
     * Session property keys shared by the authenticator, the forwarding filter and the close
     * methods. A missing port is read as -1, which matches no real port.
     */
    private static final String MAIN_TUNNEL_PORT = "MAIN-TUNNEL-PORT";
    private static final String DV_TUNNEL_PORT = "DV-TUNNEL-PORT";
    private static final String DEVICE_ID = "DEVICE-ID";
    private static final Logger logger = LoggerFactory.getLogger(ConnectionAgentServiceImpl.class);
    /**
     * Only these three login names can authenticate. Any other name is rejected before any key
     * lookup.
     */
    private static final Set<String> ALLOWED_USERNAMES = new TreeSet<>(Arrays.asList("robot", "register", "attach"));
    private static final String CONNECTION_AGENT_PLUGINS_URL = "https://vendor.example/versions.json";
    private final CommandFactory commandFactory;
    private final TaskFactory taskFactory;
    private final ConnectionAgentReservedPortsService reservedPortsService;
    private final DeviceLatestService deviceLatestService;
    private final DeviceTaskService deviceTaskService;
    private final KeyService keyService;
    /**
     * A value of zero or less disables the server entirely.
     */
    private final int port;
    private final Datastore datastore;
    /**
     * Created lazily by startSshd. It stays null when the service is disabled.
     */
    private SshServer sshd;

    @Inject
    public ConnectionAgentServiceImpl(Datastore datastore, CommandFactory commandFactory, TaskFactory taskFactory,
            ConnectionAgentReservedPortsService reservedPortsService, DeviceLatestService deviceLatestService,
            DeviceTaskService deviceTaskService, KeyService keyService,
            @Named("connectionAgentPort") int port) {
        this.datastore = datastore;
        this.commandFactory = commandFactory;
        this.taskFactory = taskFactory;
        this.reservedPortsService = reservedPortsService;
        this.deviceLatestService = deviceLatestService;
        this.deviceTaskService = deviceTaskService;
        this.keyService = keyService;
        this.port = port;
    }

    /**
     * Synchronized, and guarded by the null check, so a second call does not build another server.
     * A startup failure is only logged. If start threw, the field is already non-null, so later
     * calls do not rebuild it, and isStarted reports false.
     */
    private synchronized void startSshd() {
        if (port <= 0) {
            logger.debug("Not starting Connection Agent Service, because disabled.");
            return;
        }

        if (sshd == null) {
            try {
                sshd = SshServer.setUpDefaultServer();
                sshd.setPort(port);
                sshd.setPublickeyAuthenticator(getPublicKeyAuthenticator());
                sshd.setKeyPairProvider(getKeyPairProvider());
                sshd.setForwardingFilter(getForwardingFilter());
                sshd.setCommandFactory(commandFactory);
                // Public key is the only authentication method offered, so password and
                // keyboard-interactive logins are not available.
                sshd.setUserAuthFactories(Collections.singletonList(UserAuthPublicKeyFactory.INSTANCE));
                sshd.start();
                logger.info("Started ConnectionAgent service.");
            } catch (Exception ex) {
                logger.error("Cannot start ConnectionAgent service!");
                logger.debug("Problem starting internal SSHD.", ex);
            }
        }
    }

    /**
     * Serves the key pair held by the key service as the server's host key.
     */
    private KeyPairProvider getKeyPairProvider() {
        return new MappedKeyPairProvider(keyService.getServerKeyPair());
    }

    private ForwardingFilter getForwardingFilter() {
        // Permits only remote port forwarding onto the session's own tunnel ports. Agent
        // forwarding, X11 and direct connections are all refused.
        return new ForwardingFilter() {
            @Override
            public boolean canForwardAgent(Session session, String requestType) {
                return false;
            }

            @Override
            public boolean canListen(SshdSocketAddress address, Session session) {
                // Example: a session with main port 20001 and DV port 20002 may listen only on
                // 20001 or 20002. A session with neither property gets -1 for both, so it may
                // listen on no port.
                return address.getPort() == session.getIntProperty(MAIN_TUNNEL_PORT, -1) ||
                        address.getPort() == session.getIntProperty(DV_TUNNEL_PORT, -1);
            }

            @Override
            public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
                return false;
            }

            @Override
            public boolean canForwardX11(Session session, String requestType) {
                return false;
            }
        };
    }

    private PublickeyAuthenticator getPublicKeyAuthenticator() {
        // Returns true for every key once the name is allowed. Whether the session gets tunnel
        // ports depends on whether the key matches a device or a reservation.
        return (username, key, session) -> {
            if (!ALLOWED_USERNAMES.contains(username)) {
                return false;
            }
            final Device device = ConnectionAgentService.getDeviceByKey(key, datastore);
            // A login by a known device clears that device's anti-lockout record.
            cleanAntilockoutIfNeeded(device);
            putAllowedPortNumbersInSessionIfAuthorizedOrReserved(key, session, device);

            // Only these two logins keep the key in the session, under CLIENT_PUBLICKEY, so it
            // remains available after authentication.
            if ("register".equals(username) || "attach".equals(username)) {
                session.getProperties().put(CLIENT_PUBLICKEY, key);
            }

            return true;
        };
    }

    private void cleanAntilockoutIfNeeded(Device device) {
        if (device != null) {
            deviceLatestService.deleteAntiLockout(device.getId());
        }
    }

    /**
     * A known device takes its ports from its remote config, and its id goes into the session. An
     * unknown key falls back to the ports reserved for that key. If neither applies, no port
     * properties are set and the forwarding filter allows no listening.
     */
    private void putAllowedPortNumbersInSessionIfAuthorizedOrReserved(PublicKey key,
            ServerSession session, Device device) {

        TunnelPorts tp;
        if (device != null) {
            tp = new TunnelPorts(
                    device.getRemoteConfig().getMainTunnelPort(),
                    device.getRemoteConfig().getDvTunnelPort());
            session.getProperties().put(DEVICE_ID, device.getId());
        } else {
            tp = reservedPortsService.tunnelPortsAllowedForPublicKey(key).orElse(null);
        }
        if (tp != null) {
            session.getProperties().put(MAIN_TUNNEL_PORT, tp.getMain());
            session.getProperties().put(DV_TUNNEL_PORT, tp.getDv());
        }
    }

    @Override
    public boolean isStarted() {
        return sshd != null && sshd.isStarted();
    }

    @Override
    public String getServerPublicKeyString() {
        return keyService.getServerPublicKeyString();
    }

    @Override
    public int getServerPort() {
        return port;
    }

    /**
     * Closes every active session whose main or DV tunnel port is in the given set. Passing true
     * closes each one immediately rather than gracefully.
     */
    @Override
    public void killSessionsWithTunnelPorts(Set<Integer> tunnelPorts) {
        if (sshd == null) {
            return;
        }
        final Collection<AbstractSession> sessions = sshd.getActiveSessions();
        for (AbstractSession session : sessions) {
            if (tunnelPorts.contains(
                    session.getIntProperty(MAIN_TUNNEL_PORT, -1)) ||
                    tunnelPorts.contains(session.getIntProperty(DV_TUNNEL_PORT, -1))) {

                session.close(true);
            }
        }
    }

    @Override
    public void killSessionForDevice(UUID deviceId) {
        if (sshd == null) {
            return;
        }
        final Collection<AbstractSession> sessions = sshd.getActiveSessions();
        for (AbstractSession session : sessions) {
            if (deviceId.equals(session.getProperties().get(DEVICE_ID))) {
                logger.info("Forcing termination of connection agent session for device [{}].", deviceId);
                session.close(true);
                return;
            }
        }
    }

    @Override
    public Set<UUID> getDevicesWithActiveSessions() {
        final Set<UUID> activeDeviceIds = new HashSet<>();
        if (sshd == null) {
            return activeDeviceIds;
        }
        for (AbstractSession session : sshd.getActiveSessions()) {
            final Object id = session.getProperties().get(DEVICE_ID);
            if (id != null) {
                activeDeviceIds.add((UUID) id);
            }
        }
        return activeDeviceIds;
    }

    @Override
    public ConnectionAgentPlugins getLatestPluginVersions() {
        return datastore.find(ConnectionAgentPlugins.class).first();
    }

    @Override
    public void fetchPluginsFromSellezaCom() throws IOException {
        final URL url = new URL(CONNECTION_AGENT_PLUGINS_URL);

        final ConnectionAgentPluginsDto pluginsDto = new ObjectMapper().readValue(url, ConnectionAgentPluginsDto.class);
        ConnectionAgentPlugins plugins = datastore.find(ConnectionAgentPlugins.class).first();
        if (plugins == null) {
            plugins = new ConnectionAgentPlugins();
        }
        plugins.updateFromDto(pluginsDto);
        datastore.save(plugins);
    }

    @Override
    public boolean requestConnectionAgentPluginUpdate(UpdateConnectionAgentRequest dto) {
        final List<Device> devices = datastore.find(Device.class).filter(Filters.in("id", dto.getDeviceIds()))
                .iterator().toList();

        // AtomicBoolean serves as a flag the lambda is allowed to write.
        AtomicBoolean allQueued = new AtomicBoolean(true);

        devices.forEach(device -> {
            if (device.usesConnectionAgent()) {
                // Flagged before the task is queued, so that a saved stale copy never undoes the task's version and flag.
                DeviceServiceImpl.setOnDevice(datastore, device.getId(), "connectionAgentUpdateInProgress", true);
                boolean queued = deviceTaskService
                        .putTaskIfNotAlreadyQueued(taskFactory.createUpdateConnectionAgentTask(device.getId()));
                if (!queued) {
                    allQueued.set(false);
                }
            } else {
                allQueued.set(false);
            }

        });

        return allQueued.get();
    }

    @Override
    public boolean requestConnectionAgentPluginVersionsCheck(UpdateConnectionAgentRequest dto) {
        final List<Device> devices = datastore.find(Device.class).filter(Filters.in("id", dto.getDeviceIds()))
                .iterator().toList();

        AtomicBoolean anyQueued = new AtomicBoolean(false);

        devices.forEach(device -> {
            boolean queued = deviceTaskService
                    .putTaskIfNotAlreadyQueued(taskFactory.createCheckConnectionAgentVersionTask(device.getId()));
            if (queued) {
                anyQueued.set(true);
            }
        });

        return anyQueued.get();
    }

    @Override
    protected void run() {
        startSshd();
    }
}
