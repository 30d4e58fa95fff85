/*
 * Hands out pairs of tunnel ports, main and main + 1, to connection agent keys and records each
 * pair in the "reserved_tunnel_ports" collection under the key's string form. A lookup reads that
 * record; a reservation returns an existing pair unchanged or picks the first free main port from
 * the configured first port upward. Main ports used by reservations or by devices already using a
 * connection agent count as taken.
 */
package com.selleza.services.remoteAgent;

import com.selleza.services.TunnelPorts;
import com.selleza.storage.entities.Device;

import dev.morphia.Datastore;

import java.security.PublicKey;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.bson.Document;

/**
 * Tunnel port pairs (main, main + 1) from connectionAgentFirstTunnelPort up, reserved by key in
 * the "reserved_tunnel_ports" collection; the devices' ports are taken too.
 */
public class ConnectionAgentReservedPortsServiceImpl implements ConnectionAgentReservedPortsService {
    private final Datastore datastore;
    private final int firstTunnelPort;

    @Inject
    public ConnectionAgentReservedPortsServiceImpl(Datastore datastore, @Named("connectionAgentFirstTunnelPort") int firstTunnelPort) {
        this.datastore = datastore;
        this.firstTunnelPort = firstTunnelPort;
    }

    private com.mongodb.client.MongoCollection<Document> reserved() {
        return datastore.getDatabase().getCollection("reserved_tunnel_ports");
    }

    @Override
    public Optional<TunnelPorts> tunnelPortsAllowedForPublicKey(PublicKey key) {
        // Empty when the key has no reservation.
        return Optional.ofNullable(reserved().find(new Document("_id", PublicKeyEntry.toString(key))).first())
                .map(d -> new TunnelPorts(d.getInteger("main"), d.getInteger("dv")));
    }

    @Override
    public synchronized TunnelPorts reserveTunnelPorts(PublicKey key) {
        Optional<TunnelPorts> existing = tunnelPortsAllowedForPublicKey(key);
        if (existing.isPresent()) {
            return existing.get();
        }
        Set<Integer> taken = new HashSet<>();
        // Only main ports are collected, since each dv port is main + 1.
        reserved().find().forEach(d -> taken.add(d.getInteger("main")));
        datastore.find(Device.class).forEach(d -> {
            if (d.usesConnectionAgent()) {
                taken.add(d.getRemoteConfig().getMainTunnelPort());
            }
        });
        int main = firstTunnelPort;
        while (taken.contains(main)) {
            // Steps of two keep pairs aligned from the first port: with first port 20000 and 20000
            // and 20002 taken, main is 20004 and dv 20005.
            main += 2;
        }
        reserved().insertOne(new Document("_id", PublicKeyEntry.toString(key)).append("main", main).append("dv", main + 1));
        return new TunnelPorts(main, main + 1);
    }
}
