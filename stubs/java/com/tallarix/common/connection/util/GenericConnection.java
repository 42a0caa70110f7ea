/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.common.connection.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP client: once started it connects (retrying while started), hands the
 * socket to its processor and lets it read commands on its own thread.
 */
public class GenericConnection {

	public interface ICommandProcessor {
		void connected(Socket socket, DataInputStream dis, DataOutputStream dos);

		boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException;

		void disconnected(Socket socket);
	}

	private static final long RETRY_MS = 1000;

	private final String host;
	private final int port;
	private ICommandProcessor processor;
	private volatile boolean started = false;
	private volatile Socket socket;

	public GenericConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setProcessor(ICommandProcessor processor) {
		this.processor = processor;
	}

	public boolean isStarted() {
		return started;
	}

	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		Thread t = new Thread(this::run, "GenericConnection " + host + ":" + port);
		t.setDaemon(true);
		t.start();
	}

	public void destroyConnection() {
		started = false;
		closeSocket();
	}

	private void run() {
		while (started) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(host, port), (int) RETRY_MS);
				socket = s;
				DataInputStream dis = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				DataOutputStream dos = new DataOutputStream(new AutoFlushStream(s));
				processor.connected(s, dis, dos);
				try {
					while (started && processor.readAndProcessCommand(s, dis, dos)) {
						// keep reading
					}
				} catch (IOException e) {
					// the socket ended
				}
				processor.disconnected(s);
			} catch (IOException e) {
				// not reachable yet
			}
			socket = null;
			sleep();
		}
	}

	private void closeSocket() {
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void sleep() {
		try {
			Thread.sleep(RETRY_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Flushes each write, so that a message leaves as soon as it is written. */
	private static class AutoFlushStream extends BufferedOutputStream {
		AutoFlushStream(Socket s) throws IOException {
			super(s.getOutputStream());
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			super.write(b, off, len);
			flush();
		}
	}
}
