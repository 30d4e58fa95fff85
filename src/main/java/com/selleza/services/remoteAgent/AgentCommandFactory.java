/*
 * Answers the SSH commands of connection agents, choosing the action by the session's login name
 * and acting for the public key the session authenticated with. "register" reserves tunnel ports
 * for that key and prints them, "attach" writes the key and its reserved ports into the named
 * device's remote config, and any other login is answered only when the session carries a
 * DEVICE-ID property. Each command runs on its own thread: an answer goes to standard output with
 * exit code 0, a refusal to error output with exit code 1. A "robot" login that is answered keeps
 * its channel open by reading input until it ends.
 */
package com.selleza.services.remoteAgent;

import com.selleza.services.TunnelPorts;
import com.selleza.storage.entities.Device;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.session.ServerSession;

/**
 * The connection agents' commands, by login name: "register" reserves tunnel ports for the key
 * and answers them; "attach DEVICE-ID" joins the key and its ports to the device, which then uses
 * the agent; "robot" keeps the session, and so the device's tunnels, open until the agent ends it.
 */
public class AgentCommandFactory implements CommandFactory {
    private final Datastore datastore;
    private final ConnectionAgentReservedPortsService reservedPortsService;

    @Inject
    public AgentCommandFactory(Datastore datastore, ConnectionAgentReservedPortsService reservedPortsService) {
        this.datastore = datastore;
        this.reservedPortsService = reservedPortsService;
    }

    @Override
    public Command createCommand(ChannelSession channel, String command) {
        // The raw command line is kept; run() reads it only for "attach".
        return new AgentCommand(command);
    }

    private String run(ServerSession session, String command) {
        // The key stored on the session under CLIENT_PUBLICKEY decides which reservation and
        // device the command acts on.
        PublicKey key = (PublicKey) session.getProperties().get(ConnectionAgentServiceImpl.CLIENT_PUBLICKEY);
        switch (session.getUsername()) {
            case "register": {
                // Registering the same key again returns the ports it already holds.
                TunnelPorts ports = reservedPortsService.reserveTunnelPorts(key);
                return "MAIN-TUNNEL-PORT=" + ports.getMain() + "\nDV-TUNNEL-PORT=" + ports.getDv() + "\n";
            }
            case "attach": {
                Optional<TunnelPorts> ports = reservedPortsService.tunnelPortsAllowedForPublicKey(key);
                // Everything but the word "attach" is taken as the device UUID; a malformed id
                // makes UUID.fromString throw, which the command thread turns into exit code 1
                // with the message.
                Device device = datastore.find(Device.class).filter(Filters.eq("_id", UUID.fromString(command.replace("attach", "").trim()))).first();
                // Refused unless the key has reserved ports and the device exists.
                if (ports.isEmpty() || device == null) {
                    return null;
                }
                // The key is stored in the string form that ConnectionAgentService.getDeviceByKey
                // searches for, so the device can be found by its key afterwards.
                device.setRemoteConfig(new Device.RemoteConfig(PublicKeyEntry.toString(key), ports.get().getMain(), ports.get().getDv()));
                datastore.save(device);
                return "ATTACHED=" + device.getId() + "\n";
            }
            default:
                // Covers "robot" and every other login name: an empty answer when the session has
                // a DEVICE-ID property, a refusal otherwise.
                return session.getProperties().get("DEVICE-ID") != null ? "" : null;
        }
    }

    private class AgentCommand implements Command {
        private final String command;
        private InputStream in;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exitCallback;

        AgentCommand(String command) {
            this.command = command;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            // start must return, while a robot session blocks reading its input, so the work runs
            // on a separate thread.
            new Thread(() -> {
                try {
                    // A null answer writes "Refused." to error output; any other answer, even an
                    // empty one, goes to standard output.
                    String answer = run(channel.getSession(), command);
                    (answer == null ? err : out).write((answer == null ? "Refused.\n" : answer).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    err.flush();
                    // Reading input until it ends keeps the robot's channel, and so its session,
                    // open for as long as the agent stays connected.
                    if (answer != null && "robot".equals(channel.getSession().getUsername())) {
                        in.transferTo(OutputStream.nullOutputStream());
                    }
                    exitCallback.onExit(answer == null ? 1 : 0);
                } catch (IOException | RuntimeException e) {
                    // Errors from writing, reading or run() end the command with exit code 1 and
                    // the exception's message.
                    exitCallback.onExit(1, e.getMessage());
                }
            }, "connection-agent-command").start();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback exitCallback) {
            this.exitCallback = exitCallback;
        }
    }
}
