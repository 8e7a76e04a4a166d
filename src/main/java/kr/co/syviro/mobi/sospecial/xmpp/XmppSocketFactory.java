package kr.co.syviro.mobi.sospecial.xmpp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Sockets for the XMPP connection: plain sockets that wait long for a read, since the server may
 * stay quiet for a long while between messages (pings tell a dead connection).
 */
public class XmppSocketFactory extends SocketFactory {

	/**
	 * 120 * 60 * 1000 = 7,200,000 ms, two hours. A read that stays blocked longer throws
	 * SocketTimeoutException.
	 */
	private static final int READ_TIMEOUT = 120 * 60 * 1000;
	private final SocketFactory mDefault = SocketFactory.getDefault();

	/**
	 * Every factory method builds the socket with the platform default and then applies these same
	 * options.
	 */
	private Socket setUp(Socket socket) throws IOException {
		// Keep-alive stays off, and Nagle's algorithm stays on (no TCP_NODELAY).
		socket.setKeepAlive(false);
		socket.setSoTimeout(READ_TIMEOUT);
		socket.setTcpNoDelay(false);
		return socket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// This socket is unconnected, so the options are set before it connects.
		return setUp(mDefault.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return setUp(mDefault.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return setUp(mDefault.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return setUp(mDefault.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return setUp(mDefault.createSocket(address, port, localAddress, localPort));
	}
}
