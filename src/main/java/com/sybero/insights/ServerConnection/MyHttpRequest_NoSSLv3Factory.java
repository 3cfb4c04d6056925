/*
 * Wraps the platform's default SSL socket factory and removes SSLv3 from the enabled protocols of
 * every socket it creates. The cipher suite lists are passed through unchanged.
 */
package com.sybero.insights.ServerConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands out the platform's SSL sockets with SSLv3 taken off their enabled protocols.
 */
public class MyHttpRequest_NoSSLv3Factory extends SSLSocketFactory {

	/**
	 * Every createSocket variant delegates here and then filters the result.
	 */
	private final SSLSocketFactory delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// This is the variant that layers SSL over an already open socket.
		return withoutSSLv3(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return withoutSSLv3(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return withoutSSLv3(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return withoutSSLv3(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return withoutSSLv3(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Sockets that aren't SSLSockets come back untouched. When SSLv3 isn't enabled, the remove
	 * does nothing.
	 */
	private Socket withoutSSLv3(Socket socket) {
		if (socket instanceof SSLSocket) {
			// The list is copied into an ArrayList because the list from Arrays.asList has a fixed
			// size and would reject remove.
			ArrayList<String> protocols = new ArrayList<>(Arrays.asList(((SSLSocket) socket).getEnabledProtocols()));
			protocols.remove("SSLv3");
			((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
		}
		return socket;
	}
}
