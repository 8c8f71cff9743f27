/*
 * Runs a byte-stream client and a multi-client server over Android local sockets, each reading on
 * background threads that poll descriptors with SerialPort.select and pass received bytes to a
 * listener. LocalClient and LocalServer build the same guard path from the socket name. The server
 * takes that ProcessLock in start and releases it in stop. The client connects only while the lock
 * is held outside its own process. On the server, an accept thread registers each socket under a
 * new id in a ConnectionTable, and a read thread selects over the table's descriptors to report
 * data and disconnects.
 */
package com.ralvivan;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.SerialCommandProcessor;
import com.ralvivan.support.util.SerialPort;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

public final class LocalSockets {
	private static final String NULL_TAG = null;

	/**
	 * Code in this file treats a null result as a select failure, an empty array as a timeout with
	 * nothing ready, and any other result as the descriptors that can be read.
	 */
	protected final static FileDescriptor[] selectReadable(int timeoutMillis, FileDescriptor... descriptors) {
		return SerialPort.select(timeoutMillis, descriptors);
	}

	/**
	 * Client and server both call this with the socket name, so a client and a server on the same
	 * name share one ProcessLock path.
	 */
	private final static String guardPath(String socketName) {
		return socketName + "___.guard";
	}

	/**
	 * Connects once to a named server socket, reads on a daemon thread and sends synchronously.
	 * The listener gets each chunk read, and any IO failure that happens while the reader is not
	 * interrupted.
	 */
	public final static class LocalClient extends SocketEndpoint {

		public static interface ClientListener {
			void onError(Exception e);

			void onData(byte[] data);
		}

		private static final String TAG = "LcClientBase";
		private final String address;
		private Thread readThread;
		private ClientListener callback;
		private LocalSocket socket;
		/**
		 * Used as the pause before rechecking a readable but empty socket, and as the wait step in
		 * disconnect.
		 */
		private final int timeoutMillis = 10;
		private final ProcessLock guard;

		LocalClient(String address, ClientListener callback) {
			if (address == null) { throw new IllegalArgumentException(); }
			if (callback == null) { throw new IllegalArgumentException(); }
			this.address = address;
			this.callback = callback;
			// The guard is built here so that isLocked works before connect.
			this.guard = ProcessLock.createProcessLock(guardPath(address));
		}

		public final static LocalClient create(String address, ClientListener listener) {
			return new LocalClient(address, listener);
		}

		/**
		 * readThread is set here and never cleared, so an instance can connect only once. connect
		 * also throws IOException before creating a socket unless isLocked reports that another
		 * process holds this address's guard.
		 */
		public synchronized final void connect() throws IOException {
			SenterLog.error(TAG, "local client to" + address + " init invoking");
			if (readThread != null) { throw new IllegalStateException(); }
			// Connecnt to Local Server Socket
			if (!isLocked()) { throw new IOException(); }
			socket = new LocalSocket();
			// The reader captures this exact socket, so it closes the one it read from.
			LocalSocket connected = socket;
			LocalSocketAddress earthAddress = new LocalSocketAddress(address);
			socket.connect(earthAddress);

			SenterLog.error(TAG, "local client to" + address + " connected");

			// Reading the sockets
			readThread = new Thread() {

				@Override
				public void run() {
					SenterLog.verbose(TAG, address, "readingThread:", " launched");
					Thread self = Thread.currentThread();
					try {
						// Reading the bytes from the sockets.
						InputStream is = connected.getInputStream();
						FileDescriptor in = connected.getFileDescriptor();
						FileDescriptor[] rfds = null;
						int i;
						while (true) {
							// The one-second timeout makes the idle loop come back at least once a
							// second.
							rfds = selectReadable(1000, in);
							if (rfds == null) {
								i = SerialPort.NativeFunctions.b();
								SenterLog.verbose(TAG, "select errno:" + i);
								SenterLog.warn(TAG, address + "readingThread:select 错误 " + i);
								break;
							}
							// Checked after select, so a disconnect (which closes the socket and
							// then interrupts) ends the loop on the next wakeup.
							if (self.isInterrupted()) {
								SenterLog.error(TAG, address + "readingThread:isInterrupted");
								break;
							}
							if (rfds.length == 0) { continue; }

							int recvLen = is.available();
							if (recvLen < 0) {
								SenterLog.error(TAG, address + "readingThread: over");
								break;
							}
							if (recvLen == 0) {
								// The 10 ms pause lets bytes that are still arriving show up
								// before an empty socket is taken as end of stream.
								sleep(timeoutMillis);
								// Readable with still nothing to read: the server has closed the connection.
								if (is.available() == 0) { throw new EOFException(address + " closed"); }
								continue;
							}

							// The buffer is sized to what available() reported, so each onData
							// call gets one chunk as it arrived, not necessarily a whole message.
							byte[] b = new byte[recvLen];
							i = is.read(b);

							SerialCommandProcessor.Logs.BytesLog.logVerboseBytes(TAG, "收到消息", b);
							// callback is read into a local once, so the null check and the call
							// see the same value.
							ClientListener c = callback;
							if (c != null) {
								c.onData(b);
							}

						}
					} catch (IOException e) {
						e.printStackTrace();
						// This is the reader thread's own flag. disconnect sets it, so errors
						// caused by closing the socket during disconnect are not reported.
						if (!isInterrupted()) {
							ClientListener c = callback;
							if (c != null) {
								c.onError(e);
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// Runs on every exit path, whether from a select failure, an EOF or an
						// interrupt.
						try {
							connected.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			};
			// Daemon, so a reader waiting in select does not keep the process alive.
			readThread.setDaemon(true);
			readThread.start();

		}

		/**
		 * 发送数据到Server端
		 *
		 * @param data
		 * @throws IOException
		 */
		public synchronized final void send(final byte[] data) throws IOException {
			// Throws until connect has created the socket. send shares the instance monitor with
			// connect and disconnect, so writes never overlap them.
			if (socket == null) { throw new IOException("not inited"); }
			SerialCommandProcessor.Logs.BytesLog.logVerboseBytes(TAG, "send()", data);
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
		}

		/**
		 * @return 如果由其它程序进程已获取（在本进程之外），则返回true
		 */
		public boolean isLocked() {
			// The server holds this guard while running, which is what connect checks.
			return guard.isLockedByOthers();
		}

		/**
		 * clientLc 是否尚未初始化
		 */
		public synchronized boolean isStopped() {
			// Since disconnect does not clear readThread, this stays false after a disconnect.
			return readThread == null;
		}

		/**
		 * 内部读线程是否正在有效运行
		 */
		public final synchronized boolean isReading() {
			// Also false once disconnect has interrupted the reader, even while that thread is
			// still finishing.
			return readThread != null && readThread.isAlive() && !readThread.isInterrupted();
		}

		/**
		 * 关闭连接并等待读线程结束
		 */
		public final synchronized void disconnect() {
			// Records an interrupt of the calling thread during the wait. The flag is restored
			// only after the reader has died.
			boolean isInterrupted = false;
			SenterLog.verbose(TAG, "uninit()");
			try {
				if (socket != null) {
					// Closing first wakes the reader's select and makes its next available or read
					// fail, so it can exit.
					socket.close();
				}
				// After an InterruptedException the wait is repeated, so disconnect returns only
				// once the reader thread is dead.
				while (true) {
					try {
						if (readThread != null) {
							readThread.interrupt();
							// wait, unlike join, lets go of this monitor, so a send from the data callback can end
							while (readThread.isAlive()) {
								wait(timeoutMillis);
							}
						}
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
						isInterrupted = true;
					}
				}
				if (isInterrupted) {
					Thread.currentThread().interrupt();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serves any number of clients on one server socket, giving each an int id. All events for all
	 * clients go to one ServerListener.
	 */
	public final static class LocalServer {
		private static final String TAG = "LcServerBase";

		public static interface ServerListener {
			void onConnected(int clientId);

			void onData(int clientId, byte[] data);

			void onDisconnected(int clientId);

			void onError(Exception e);
		}

		/**
		 * Holds each connection under four keys. The read thread can then go from a selected
		 * descriptor to its stream and id, and send can go from an id to the output. register and
		 * release keep the four maps in step, and every method locks the table.
		 */
		static final class ConnectionTable {
			HashMap<LocalSocket, Connection> bySocket = new HashMap<LocalSocket, Connection>();
			HashMap<Integer, Connection> byId = new HashMap<Integer, Connection>();
			HashMap<FileDescriptor, Connection> byDescriptor = new HashMap<FileDescriptor, Connection>();
			HashMap<InputStream, Connection> byStream = new HashMap<InputStream, Connection>();

			/**
			 * @return 可能为null
			 */
			public synchronized InputStream findStream(FileDescriptor descriptor) {
				// Null when the connection was released after the read thread took its descriptor
				// snapshot.
				return byDescriptor.containsKey(descriptor) ? byDescriptor.get(descriptor).input : null;
			}

			public synchronized OutputStream findOutput(int clientId) {
				return byId.containsKey(clientId) ? byId.get(clientId).output : null;
			}

			/**
			 * @return 可能为null
			 */
			public synchronized Integer idOf(InputStream stream) {
				return byStream.containsKey(stream) ? byStream.get(stream).id : null;
			}

			/**
			 * Usually after some new socket connections coming.
			 */
			public synchronized void register(LocalSocket client, int id) throws IOException {
				// The descriptor and streams are fetched once here, so later lookups by descriptor
				// or stream match these same objects.
				Connection c = new Connection(client, id, client.getFileDescriptor(), client.getInputStream(),
						client.getOutputStream());
				bySocket.put(client, c);
				byId.put(c.id, c);
				byDescriptor.put(c.descriptor, c);
				byStream.put(c.input, c);
			}

			/**
			 * Returns a copy, so the read thread can select over it while the accept thread
			 * registers more clients.
			 */
			public synchronized FileDescriptor[] descriptors() {
				Set<FileDescriptor> ks = byDescriptor.keySet();
				FileDescriptor[] ds = new FileDescriptor[ks.size()];
				int i = 0;
				for (FileDescriptor k : ks) {
					ds[i++] = k;
				}
				return ds;
			}

			public synchronized void closeAll() {
				// Sockets are copied out before closing. The maps are cleared afterwards even if a
				// close fails.
				LocalSocket[] cs = bySocket.keySet().toArray(new LocalSocket[0]);
				for (int i = 0; i < cs.length; i++) {
					try {
						cs[i].close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				bySocket.clear();
				byId.clear();
				byDescriptor.clear();
				byStream.clear();
			}

			public synchronized void release(InputStream stream) {
				// Unknown streams, such as one already released, are ignored.
				Connection a = byStream.get(stream);
				if (a != null) {
					if ((a != null) && (a.socket != null)) {
						try {
							a.socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					bySocket.remove(a.socket);
					byId.remove(Integer.valueOf(a.id));
					byDescriptor.remove(a.descriptor);
					byStream.remove(a.input);
				}
			}

			/**
			 * The hash is the sum of the descriptor, input, socket and output hashes, computed on
			 * first use and then cached. The id is left out of the hash but is checked in equals,
			 * which compares every field by reference.
			 */
			private final static class Connection {
				private final LocalSocket socket;
				private final int id;
				private final FileDescriptor descriptor;
				private final InputStream input;
				private final OutputStream output;
				private Integer hashCache;

				public Connection(LocalSocket socket, int id, FileDescriptor descriptor, InputStream input,
						OutputStream output) {
					this.socket = socket;
					this.id = id;
					this.descriptor = descriptor;
					this.input = input;
					this.output = output;
				}

				@Override
				public boolean equals(Object o) {
					if (o == null) { return false; }
					if (this.hashCode() != o.hashCode()) { return false; }
					if ((o instanceof Connection) == false) { return false; }
					Connection b = Connection.class.cast(o);
					return this.descriptor == b.descriptor && this.id == b.id && this.input == b.input
							&& this.socket == b.socket && this.output == b.output;
				}

				@Override
				public int hashCode() {
					if (hashCache == null) {
						hashCache = descriptor.hashCode();
						hashCache += input.hashCode();
						hashCache += socket.hashCode();
						hashCache += output.hashCode();
					}
					return hashCache;
				}
			}
		}

		/**
		 * 对应的Local Server Socket Name
		 */
		private final String socketName;
		/**
		 * 轮询参数；
		 */
		private final int pollMillis;

		/**
		 * Set by start and never cleared, so isStopped is true only before the first start.
		 */
		private LocalServerSocket serverSocket;

		/**
		 * 所有监听到的连接信息
		 */
		protected final ConnectionTable clients = new ConnectionTable();

		/**
		 * Created with the server and started only by start. A Thread starts once, so a
		 * LocalServer can be started only once.
		 */
		private final Thread acceptThread = new Thread() {
			@Override
			public void run() {
				// Listening to every connections

				SenterLog.error(TAG, "acceptingThread in");
				// Ids start at 0 and grow by one per accepted client. The inner loop skips any id
				// still in byId, so a live client's id is never handed out again. For example,
				// with clients 0 and 1 connected, the next client gets 2.
				int id = 0;
				LocalServerSocket serverSocket = LocalServer.this.serverSocket;
				try {
					while (true) {
						LocalSocket client = serverSocket.accept();
						while (clients.byId.containsKey(Integer.valueOf(id))) {
							id++;
						}
						// Registered before onConnected, so the listener can send to the new id
						// right away.
						clients.register(client, id);

						SenterLog.error(TAG, "new client connected:" + id);

						listener.onConnected(id);
						id++;
					}
				} catch (IOException e) {
					e.printStackTrace();

					// stop interrupts this thread before closing the server socket. The
					// IOException that the close causes in accept is therefore not passed to
					// onError.
					if (!isInterrupted()) {
						listener.onError(e);
					}
					try {
						serverSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

			}
		};

		private final Thread readThread = new Thread() {
			@Override
			public void run() {
				// Read all bytes from every client
				try {
					SenterLog.error(TAG, "readingThread in");
					// Each pass takes a fresh descriptor snapshot, so clients the accept thread
					// has added are included from the next pass.
					while (!isInterrupted()) { // readingThread
						// if there are no clients for reading, just sleep a
						// while
						FileDescriptor[] rfds = clients.descriptors();
						if (rfds == null || rfds.length == 0) {
							sleep(pollMillis);
							continue;
						}
						// With a 1 s timeout, a failure (null) and a timeout (empty array) both
						// lead to a pollMillis sleep.
						rfds = selectReadable(1000, rfds);
						// if there are no clients current activated, just sleep
						// a while
						if (rfds == null) {
							sleep(pollMillis);
							continue;
						}
						if (rfds.length == 0) {
							sleep(pollMillis);
							continue;
						}

						// read all bytes from activated clients, and disconnect
						// out any clients in error states
						for (int i = 0; i < rfds.length; i++) {
							try {
								InputStream input = clients.findStream(rfds[i]);
								if (input != null) {
									// Readable with no bytes available is taken to mean the peer
									// closed, as in LocalClient.
									if (input.available() > 0) { // reading
										byte[] b = new byte[input.available()];
										input.read(b);
										SerialCommandProcessor.Logs.BytesLog.logVerboseBytes(TAG, "读到一些数：", b);
										listener.onData(clients.idOf(input), b);
									} else {
										// idOf must run before release, which removes the stream
										// from the table; after that idOf would give null.
										listener.onDisconnected(clients.idOf(input));
										clients.release(input);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Reached when the loop sees the interrupt flag. The catch below handles an
					// interrupt that lands during sleep. Both paths close every client.
					clients.closeAll();
				} catch (InterruptedException e) {
					e.printStackTrace();
					clients.closeAll();
				}
			}
		};

		LocalServer(String socketName, int pollMillis, ServerListener listener) {
			if (socketName == null) { throw new IllegalArgumentException(); }
			// pollMillis is passed to Thread.sleep, so a negative value is rejected here.
			if (pollMillis < 0) { throw new IllegalArgumentException(); }
			if (listener == null) { throw new NullPointerException(); }
			this.socketName = socketName;
			this.pollMillis = pollMillis;
			this.listener = listener;
			this.guard = ProcessLock.createProcessLock(guardPath(this.socketName));
		}

		private ServerListener listener;
		private final ProcessLock guard;

		/**
		 * Writes raw, unframed bytes. Throws IllegalStateException when the id is not registered,
		 * for example after that client disconnected.
		 */
		public synchronized final void send(int clientId, byte[] data) throws IOException {
			OutputStream output = clients.findOutput(clientId);
			if (output == null) { throw new IllegalStateException(); }
			output.write(data);
			output.flush();
		}

		public synchronized boolean isStopped() {
			return serverSocket == null;
		}

		public final synchronized void start() throws IOException {
			if (serverSocket != null) { throw new IllegalStateException(); }
			if (listener == null) { throw new IllegalStateException(); }
			// Refuses to start while another process holds this name's guard. The lock is taken
			// before binding, and clients on the same name check it before connecting.
			if (guard.isLockedByOthers()) { throw new IOException(); }
			guard.lock();
			serverSocket = new LocalServerSocket(socketName);
			acceptThread.start();
			readThread.start();
		}

		/**
		 * Keys are copied under the table lock, so a concurrent register or release cannot change
		 * the set during toArray.
		 */
		public int[] clientIds() {
			Integer[] ia;
			synchronized (clients) {
				Set<Integer> clients0 = clients.byId.keySet();
				clients0.remove(NULL_TAG);
				ia = clients0.toArray(new Integer[0]);
			}
			int[] ret = new int[ia.length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = ia[i];
			}
			return ret;
		}

		public final synchronized boolean isHealthy() {
			if (serverSocket != null) {
				// If exactly one worker has died or been interrupted, the server is stopped so
				// that both end. Returns true only while both workers are alive and not
				// interrupted.
				if (isAcceptAlive() != isReadAlive()) {
					stop();
				}
				return isAcceptAlive() && isReadAlive();
			} else {
				return false;
			}
		}

		public final synchronized void stop() {
			// Interrupting before the close keeps acceptThread from reporting the resulting accept
			// error.
			acceptThread.interrupt();
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The read thread sees the flag at its next loop check or sleep, then closes every
			// client.
			readThread.interrupt();
			guard.unlock();
		}

		public final synchronized boolean isAcceptAlive() {
			// True only after start, while the thread runs and has not been interrupted.
			return !acceptThread.isAlive() || acceptThread.isInterrupted() ? false : true;
		}

		public final synchronized boolean isReadAlive() {
			return !readThread.isAlive() || readThread.isInterrupted() ? false : true;
		}
	}
}
