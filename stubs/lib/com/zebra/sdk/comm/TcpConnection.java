/*
 * Stand-in for the Zebra printer SDK (a device, not rebuilt): a TCP socket to the printer's host
 * and port; data written goes to the socket as is.
 */
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpConnection implements Connection {
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int QUIET_TIME = 500;

    private final String address;
    private final int port;
    private Socket socket;

    public TcpConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public void open() throws ConnectionException {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
        } catch (IOException | IllegalArgumentException e) {
            socket = null;
            throw new ConnectionException("Could not connect to " + address + ":" + port + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void close() throws ConnectionException {
        if (socket == null)
            return;
        try {
            socket.close();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        } finally {
            socket = null;
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (!isConnected())
            throw new ConnectionException("The connection is not open");
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] read(int timeoutMillis) throws ConnectionException {
        if (!isConnected())
            throw new ConnectionException("The connection is not open");
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            socket.setSoTimeout(timeoutMillis);
            int n;
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
                socket.setSoTimeout(QUIET_TIME);
            }
        } catch (SocketTimeoutException e) {
            // the printer fell silent: what came so far is the answer
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
        return answer.toByteArray();
    }
}
