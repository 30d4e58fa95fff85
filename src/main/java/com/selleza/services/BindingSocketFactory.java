/*
 * Makes JSch open its SSH connections from one configured local address, so outgoing traffic
 * leaves through the chosen interface.
 */
package com.selleza.services;

import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens JSch's sockets from the configured sshBindAddress.
 */
public class BindingSocketFactory implements SocketFactory {
    private final InetAddress bindAddress;

    public BindingSocketFactory(InetAddress bindAddress) {
        this.bindAddress = bindAddress;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket();
        // Port 0 lets the OS pick any free local port; only the source address is fixed. The bind
        // has to happen before connect to take effect.
        socket.bind(new InetSocketAddress(bindAddress, 0));
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    @Override
    public InputStream getInputStream(Socket socket) throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream(Socket socket) throws IOException {
        return socket.getOutputStream();
    }
}
