package com.selleza.services;

import lombok.Value;

/**
 * The connection agent's reverse tunnel ports on this server: SSH (main) and the web UI (dv).
 */
@Value
public class TunnelPorts {
    int main;
    int dv;
}
