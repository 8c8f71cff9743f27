/*
 * Receives bytes from a serial port, cuts them into typed responses and routes each response to
 * the command executor registered for its type, with byte, bit and logging helpers used along that
 * path. A Transceiver owns one DataConnection and a reader thread that waits for data, reads each
 * available chunk and posts it to a HandlerThread. On that thread a DataListener installed by
 * start() feeds the chunk to the Dispatcher, which appends it to a pending byte list, lets the
 * ResponseParser turn it into responses, and hands each response to a single-thread executor or,
 * when none fits, to the unmatched listener. Command executors are registered on the processor by
 * command type, which gives them the transceiver for sending; their response types reach the
 * dispatcher separately through connectToDispatcher. start() resets the dispatcher and starts the
 * transceiver, stop() shuts both down, and a processor can be started successfully only once.
 */
package com.ralvivan.support.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.ralvivan.support.util.SerialPort.SerialPortConfig;
import com.ralvivan.support.util.SerialPortManager.PortConfigurator.DataBits;
import com.ralvivan.support.util.SerialPortManager.PortConfigurator.Parity;
import com.ralvivan.support.util.SerialPortManager.PortConfigurator.StopBits;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 命令与回应的收发管理器。<br>
 * 用{@link Transceiver}收发数据,将收到的数据使用预先设定的{@link ResponseParser 响应解析器}解析成{@link TypedResponse
 * 响应}对象, 再按照响应类型分发到{@link CommandExecutor
 * 命令执行器}进行应答处理, 并将无法分发到{@link CommandExecutor 命令执行器}的响应对象提交给
 * {@link ResponseCallback 未匹配响应回调接口}。 <br>
 * 
 * 一般以下步骤使用本类：
 * <ol>
 * <li>用create(...)创建一个SerialCommandProcessor对象。</li>
 * <li>{@link #registerExecutor(Enum, CommandExecutor)} 注册{@link CommandExecutor 命令执行器}。</li>
 * <li>{@link #setResponseParser(ResponseParser)} 及可选的 {@link #setUnmatchedListener(ResponseCallback)}。</li>
 * <li>{@link #start()} 启动收发, {@link #stop()} 停止。</li>
 * </ol>
 * 
 * @param <CommandTypeL>
 *            命令类型
 * @param <ResponseTypeL>
 *            回应对象的类型标识
 * @param <BaseResponseL>
 *            回应对象的类型。<br>
 */
public final class SerialCommandProcessor<CommandTypeL extends Enum<CommandTypeL>, ResponseTypeL extends Enum<ResponseTypeL>, BaseResponseL extends SerialCommandProcessor.TypedResponse<ResponseTypeL>> {
	/**
	 * 带有响应类型的回应对象。响应类型是分发给{@link CommandExecutor 命令执行器}的唯一依据。
	 */
	public static abstract class TypedResponse<MyResponseType> extends Response {
		/**
		 * Dispatcher.dispatch reads this once per response and uses it as the key into its
		 * response-type map, which decides between the registered command executor and the
		 * unmatched listener.
		 */
		public abstract MyResponseType getResponseType();
	}

	/**
	 * Root of the response hierarchy; because its constructor is package-private, code outside
	 * this package extends it through the public abstract TypedResponse or ByteResponse.
	 */
	public static abstract class Response {
		/**
		 * The constructor is package-private, so only classes in this package can subclass
		 * Response directly.
		 */
		Response() {
		}
	}

	/**
	 * A response that exposes raw bytes; it carries no response type, so it cannot serve as the
	 * BaseResponseL of a processor, whose bound is TypedResponse.
	 */
	public static abstract class ByteResponse extends Response {
		public abstract byte[] getBytes();
	}

	/**
	 * 为{@link CommandExecutor 命令执行器}分发响应对象的分发器。<br>
	 */
	private class Dispatcher {

		/**
		 * 单线程执行器,命令执行器的onResponse在其上被调用。
		 */
		ExecutorService executor;

		/**
		 * 新建执行器并清空所有缓存和注册。分发器仍在工作时抛出异常。
		 */
		public void reset() {
			// An executor that was never created or has already been shut down passes this check,
			// so reset works on the first start() and again after a failed start() has called
			// shutdown(); a live executor means the processor is still running.
			if (executor != null && !executor.isShutdown()) {
				throw new IllegalStateException("\u5206\u53d1\u5668\u5f53\u524d\u4ecd\u5728\u5de5\u4f5c");
			}
			// Each reset builds a new single-thread executor, so the onResponse calls of all
			// command executors run one at a time, in the order dispatch submitted them, on that
			// one thread.
			executor = Executors.newSingleThreadExecutor();
			pendingBytes.clear();
			pendingResponses.clear();
			// Clearing the response-type map drops every registration made through
			// connectToDispatcher before this call; since SerialCommandProcessor.start() calls
			// reset(), command executors must connect after start() for their responses to reach
			// them.
			executors.clear();

		}

		/**
		 * 把{@link CommandExecutor 命令执行器}登记为所给响应类型的接收者。<br>
		 */
		public void registerExecutor(
				CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?> commandExecutor,
				ResponseTypeL... forTypes) {
			// Locked on the map because registration can come from any thread calling
			// connectToDispatcher while dispatch reads the map on the handler thread. A response
			// type that is already mapped is overwritten, so the executor registered last for a
			// type is the one that receives it.
			synchronized (executors) {
				for (ResponseTypeL responseL : forTypes) {
					executors.put(responseL, commandExecutor);
				}
			}
		}

		/**
		 * 按响应类型把响应交给已登记的命令执行器(在执行器线程上);
		 * 没有可用的执行器时交给未匹配响应回调接口(如已设置)。
		 */
		public void dispatch(final BaseResponseL response) {
			ResponseTypeL type = response.getResponseType();

			final CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?> commandExecutor;
			synchronized (executors) {
				commandExecutor = executors.get(type);
			}
			// Read once into a local so the null check, the shutdown check and the execute call
			// all use the same executor even if reset() replaces the field in between.
			final ExecutorService animExecutor = executor;
			// Falls back when no executor is mapped for the type, or when the dispatcher executor
			// is missing or shut down; for example, a response parsed after stop() goes to the
			// unmatched listener instead of a command executor.
			if (commandExecutor == null || animExecutor == null
					|| animExecutor.isShutdown()) {
				// The unmatched listener runs synchronously on the calling thread, which for
				// received data is the transceiver's handler thread, not the executor thread; with
				// no listener set the response is dropped.
				if (unmatchedListener != null) {
					unmatchedListener.onResponse(response);
				}
			} else {
				// Handing the call to the single-thread executor keeps a slow onResponse from
				// blocking the handler thread, so following chunks are still parsed while an
				// earlier response is being handled.
				animExecutor.execute(new Runnable() {

					@Override
					public void run() {
						commandExecutor.onResponse(response);
					}
				});
			}
		}

		/**
		 * Maps each response type to the command executor that receives it; this is a different
		 * map from the processor's own, which is keyed by command type.
		 */
		final HashMap<ResponseTypeL, CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?>> executors = new HashMap<ResponseTypeL, CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?>>();
		/**
		 * Bytes received but not yet consumed; they persist across onBytes calls and only the
		 * parser (or reset) removes them, so a frame split over two reads can be parsed once both
		 * parts have arrived.
		 */
		final ArrayList<Byte> pendingBytes = new ArrayList<Byte>();
		/**
		 * Scratch list reused for the responses produced by one parse call.
		 */
		final ArrayList<BaseResponseL> pendingResponses = new ArrayList<BaseResponseL>();

		/**
		 * Called on the transceiver's handler thread for each received chunk, one chunk at a time.
		 * Example: a frame arriving as 3 bytes and then 5 bytes gives the parser 3 pending bytes
		 * first, which it can leave in place, and 8 pending bytes on the next call, from which it
		 * cuts the whole frame.
		 */
		public void onBytes(byte[] newArrivedBytes) {
			for (int i = 0; i < newArrivedBytes.length; i++) {
				pendingBytes.add(newArrivedBytes[i]);
			}
			// Cleared before parsing so the responses dispatched by the previous call are not
			// dispatched a second time.
			pendingResponses.clear();

			// Without a parser the bytes keep accumulating in pendingBytes and nothing is
			// dispatched; a parser set later sees everything received so far.
			if (responseParser != null) {
				responseParser.parse(pendingBytes, pendingResponses);
				for (BaseResponseL r : pendingResponses) {
					dispatch(r);
				}
			}
		}

		/**
		 * 关闭执行器,结束本分发器的工作。
		 */
		public void shutdown() {
			// ExecutorService.shutdown lets already queued onResponse tasks finish but accepts no
			// new ones; dispatch then sees isShutdown() and routes later responses to the
			// unmatched listener. Calling it twice, or before any reset(), does nothing.
			if (executor != null && !executor.isShutdown()) {
				executor.shutdown();
			}
		}

	}

	public enum Sentinel {
		;

		public static final Sentinel NONE = null;
	}

	/**
	 * 
	 * <code>读写器</code>,负责数据的收发。
	 * <p>
	 * 默认提供2种串口通讯的<code>封装类</code>:
	 * {@link DataConnection.SelectDataConnection SelectDataConnection}(等待时调用串口的select)和
	 * {@link DataConnection.SimpleDataConnection SimpleDataConnection}(每10毫秒轮询一次)。
	 * <p>
	 * 收到的数据在独立的handler线程上交给{@link DataListener 数据接收回调接口}。
	 */
	public static abstract class Transceiver {

		private static final String TAG = "Transceiver";

		/**
		 * 用于将收到的数据分发给应答方的运行handler
		 */
		private Handler handler;

		/**
		 * The only connection of this transceiver, set once by a TransceiverImpl constructor;
		 * start() opens it and the reader thread closes it when it ends.
		 */
		private DataConnection connection;
		private DataListener dataListener;
		private ErrorListener errorListener;
		/**
		 * Reader thread of the current run; stop() interrupts and joins it, and isRunning() checks
		 * that it is alive.
		 */
		private Thread readerThread;

		/**
		 * Private constructor: only the nested TransceiverImpl can extend this class, so every
		 * instance comes from the static factory methods below.
		 */
		private Transceiver() {

		}

		/**
		 * Factories whose first argument is the select timeout build a SelectDataConnection, which
		 * passes that timeout to SerialPort.select on each wait; the others build a
		 * SimpleDataConnection that polls. Both config variants copy port, baud rate, flags, data
		 * bits, parity and stop bits from the SerialPortConfig.
		 */
		public static final Transceiver createFromConfig(long selectTimout,
				SerialPortConfig spc) {

			return new TransceiverImpl(selectTimout, spc.getPort(), spc.getBaudRate(),
					spc.getFlags(), spc.getDataBits(), spc.getParity(), spc.getStopBits());
		}

		public static final Transceiver createWithId(long selectTimout,
				String port, int baudRate) {
			return new TransceiverImpl(selectTimout, port, baudRate);
		}

		public static final Transceiver createWithIdAndFlags(long selectTimout,
				String port, int baudRate, int flags) {
			return new TransceiverImpl(selectTimout, port, baudRate, flags);
		}

		public static final Transceiver createWithIdAndOptions(
				long selectTimout, String port, int baudRate, int flags,
				DataBits dataBits, Parity parity, StopBits stopBits) {
			return new TransceiverImpl(selectTimout, port, baudRate, flags,
					dataBits, parity, stopBits);
		}

		public static final Transceiver createFromSerialConfig(
				SerialPortConfig spc) {

			return new TransceiverImpl(spc.getPort(), spc.getBaudRate(),
					spc.getFlags(), spc.getDataBits(), spc.getParity(), spc.getStopBits());
		}

		public static final Transceiver createSerial(String port, int baudRate) {
			return new TransceiverImpl(port, baudRate);
		}

		public static final Transceiver createSerialWithFlags(String port,
				int baudRate, int flags) {
			return new TransceiverImpl(port, baudRate, flags);
		}

		public static final Transceiver createSerialWithOptions(String port,
				int baudRate, int flags, DataBits dataBits, Parity parity,
				StopBits stopBits) {
			return new TransceiverImpl(port, baudRate, flags, dataBits, parity,
					stopBits);
		}

		/**
		 * Each constructor builds exactly one connection and sets it once; a second setConnection
		 * call on the same instance would throw.
		 */
		private static final class TransceiverImpl extends Transceiver {
			public TransceiverImpl(String port, int baudRate) {
				setConnection(DataConnection.SimpleDataConnection.create(port, baudRate));
			}

			public TransceiverImpl(String port, int baudRate, int flags) {
				setConnection(DataConnection.SimpleDataConnection.create(port, baudRate, flags));
			}

			public TransceiverImpl(String port, int baudRate, int flags,
					DataBits dataBits, Parity parity, StopBits stopBits) {
				setConnection(DataConnection.SimpleDataConnection.create(port, baudRate,
						flags, dataBits, parity, stopBits));
			}

			public TransceiverImpl(long selectTimout, String port, int baudRate) {
				setConnection(DataConnection.SelectDataConnection.create(selectTimout, port,
						baudRate));
			}

			public TransceiverImpl(long selectTimout, String port,
					int baudRate, int flags) {
				setConnection(DataConnection.SelectDataConnection.create(selectTimout, port,
						baudRate, flags));
			}

			public TransceiverImpl(long selectTimout, String port,
					int baudRate, int flags, DataBits dataBits, Parity parity,
					StopBits stopBits) {
				setConnection(DataConnection.SelectDataConnection.create(selectTimout, port,
						baudRate, flags, dataBits, parity, stopBits));

			}

		}

		/**
		 * 向{@link #connection 连接}发送数据
		 * 
		 * @param augArrayOfBytes
		 *            发送字节数组
		 */
		public synchronized void transmit(byte[] augArrayOfBytes) {
			// Null or empty data returns without touching the connection, so this also returns
			// quietly when the transceiver was never started.
			if (augArrayOfBytes == null || augArrayOfBytes.length == 0) {
				return;
			}
			Logs.BytesLog.logVerboseBytes(TAG, "Transceiver:transmite ",
					augArrayOfBytes);
			// Errors from the connection, including IllegalStateException when it is not open and
			// an IOException rethrown through sneakyThrow, reach the caller unchecked although
			// this method declares none. Being synchronized on the transceiver, a transmit waits
			// while start() or stop() holds the lock.
			connection.write(augArrayOfBytes);
		}

		protected DataConnection getConnection() {
			return connection;
		}

		/**
		 * Final and synchronized so a subclass cannot bypass the set-once rule; it throws when a
		 * connection is already present.
		 */
		protected final synchronized void setConnection(DataConnection connection) {
			if (this.connection != null) {
				throw new IllegalStateException(
						"DataConnector has been set");
			}
			this.connection = connection;
		}

		/**
		 * @param errorListener
		 *            errorListener to set
		 */
		public void setErrorListener(ErrorListener errorListener) {
			this.errorListener = errorListener;
		}

		/**
		 * @param dataListener
		 *            dataListener to set
		 */
		public void setDataListener(DataListener dataListener) {
			this.dataListener = dataListener;
		}

		/**
		 * Creates and starts a new HandlerThread on every start(), since a looper that has quit
		 * cannot run again. Overridable, but the returned handler's looper thread is what start(),
		 * stop() and isRunning() test for liveness.
		 */
		protected Handler createHandler() {

			HandlerThread handlerThread = new HandlerThread("Transceiver");
			handlerThread.start();
			return new Handler(handlerThread.getLooper());
		}

		protected DataListener getDataListener() {
			return dataListener;
		}

		protected ErrorListener getErrorListener() {
			return errorListener;
		}

		/**
		 * <code>启动</code>本读写器的<b><code>收发</code></b>功能。
		 * <p>
		 * 分发线程仍存活时不能再次启用本读写器。
		 * 
		 * @see #stop()
		 */
		public final synchronized Transceiver start() throws IOException {

			// Starting is allowed when there has never been a handler or when its looper thread
			// has ended, for example after stop(); a live handler thread means a run is still
			// active and the else branch throws.
			if (handler == null || !handler.getLooper().getThread().isAlive()) {

			} else {
				throw new IllegalStateException("\u5df2\u7ecf\u542f\u7528\u4e86");
			}

			handler = createHandler();

			// Captured in a final local so the reader thread keeps posting to this run's handler
			// even if the field is replaced later.
			final Handler h = handler;

			try {
				// Opening after the handler exists lets a failure undo it: the looper is quit and
				// the field cleared, so the next start() passes the liveness check and can retry.
				// An already open connection makes open() throw IllegalStateException, which is
				// not caught here.
				connection.open();
			} catch (IOException e) {
				h.getLooper().quit();
				handler = null;
				throw e;
			}

			// The field is assigned before readerThread.start() further down, so the new thread
			// can read it back as the thread whose interruption ends the wait.
			readerThread = new Thread() {
				@Override
				public void run() {
					SenterLog.verbose(TAG,
							"Transceiver:readingThread launched");
					Thread readingThread = Transceiver.this.readerThread;
					try {
						while (true) {
							// Waits up to Integer.MAX_VALUE milliseconds, about 24.8 days; the
							// boolean result is not checked, so a timed-out wait leads to read()
							// returning an empty array, which is still posted. An interrupt from
							// stop() surfaces here as InterruptedException and ends the loop.
							connection
									.waitForData(readingThread, Integer.MAX_VALUE);
							final byte[] newDataBuffer = connection
									.read();

							Logs.BytesLog.logVerboseBytes(TAG,
									"Transceiver:readingThread NewDataReceived["
											+ newDataBuffer.length + "]",
									newDataBuffer);
							// The listener is read once per chunk, so a setDataListener call takes
							// effect from the next chunk; a null listener makes the posted task
							// throw, and its catch prints the exception.
							final DataListener dataListener = Transceiver.this.dataListener;
							// If the handler thread has ended, nothing would receive the chunk, so
							// the loop stops and the connection is closed below.
							if (h.getLooper().getThread().isAlive()) {
								h.post(new Runnable() {
									@Override
									public void run() {
										Logs.BytesLog
												.logVerboseBytes(
														TAG,
														"Transceiver:dispatch:["
																+ newDataBuffer.length
																+ "]",
														newDataBuffer);
										// Listener exceptions are caught inside the task so that
										// one failing chunk does not end the handler thread and,
										// with it, the whole run.
										try {
											dataListener
													.onData(newDataBuffer);
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Clears any interrupt flag the listener left on the
										// handler thread so it does not carry over into the next
										// posted task.
										Thread.interrupted();
									}

								});
							} else {
								SenterLog
										.error(TAG,
												"Transceiver:readingThread check out the dispatcher has been quit");
								break;
							}
						}
					} catch (InterruptedException e) {
						// The normal stop path: stop() interrupts this thread, waitForData throws
						// InterruptedException, and execution falls through to close the
						// connection.
						SenterLog.error(TAG,
								"Transceiver:readingThread interrupted");
					} catch (Exception e) {
						// Other failures, such as an IOException from the stream, go to the error
						// listener on this reader thread, or are printed when none is set; either
						// way the run ends and the connection is closed.
						ErrorListener l = errorListener;
						if (l != null) {
							l.onError(e);
						} else {
							e.printStackTrace();
						}
					}
					// Closing here, after every exit from the loop, is what lets a later start()
					// open the same connection again.
					connection.close();
					SenterLog.error(TAG, "Transceiver:readingThread quit");
				}

			};
			readerThread.start();
			return this;
		}

		/**
		 * True only while the reader thread is alive and not yet interrupted and the handler's
		 * looper thread is alive; after stop() or a reader failure it returns false, which
		 * SerialCommandProcessor.start() checks before starting the transceiver.
		 */
		public boolean isRunning() {
			Thread thread = readerThread;
			Handler handler = this.handler;
			return thread != null && thread.isAlive() && !thread.isInterrupted()
					&& handler != null && handler.getLooper().getThread().isAlive();
		}

		/**
		 * <code>停止</code>本读写器的<b><code>收发</code></b>功能:
		 * 中断并等待读取线程结束,再退出并等待分发线程结束。
		 * 
		 * @see #start()
		 */
		public final synchronized Transceiver stop() {
			// The reader is stopped before the looper so that no chunk is posted to a handler
			// whose looper has already quit.
			Thread t = readerThread;
			if (t != null) {
				t.interrupt();
				// Clears the caller's own interrupt flag first, because join() would otherwise
				// throw at once; that flag, and any interrupt arriving during the join, is
				// restored afterwards so the caller still sees it.
				boolean interrupted = Thread.interrupted();
				// Retries join until the reader thread has actually ended, so when stop() returns
				// the reader has closed the connection.
				while (true) {
					try {
						t.join();
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
						interrupted = true;
					}
				}
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
			if (handler != null) {
				// Looper.quit discards messages still waiting in the queue, so chunks posted but
				// not yet delivered are dropped; the join then waits for the handler thread to
				// end. A second stop() finds both threads dead and returns at once.
				handler.getLooper().quit();
				boolean interrupted = Thread.interrupted();
				while (true) {
					try {
						handler.getLooper().getThread().join();
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
						interrupted = true;
					}
				}
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
			return this;
		}

		/**
		 * <code>数据读取监听</code>接口,在{@link #handler 运行handler}的线程上接收从{@link #connection 连接}取回的数据。
		 * 
		 * @see #setDataListener(DataListener)
		 */
		public interface DataListener {
			abstract void onData(byte[] newArrivedData);

		}

		/**
		 * <code>错误监听</code>接口,用于监听读取线程中发生的异常
		 * 
		 */
		public interface ErrorListener {
			/**
			 * 读取线程发生异常时的回调
			 * 
			 * @param e
			 *            捕获的异常
			 */
			abstract void onError(Exception e);

		}

		/**
		 * <code>信息传输连接 {@link #connection }</code>
		 * 的具体工作器,具体实现对接传输渠道。
		 * 
		 */
		private static abstract class DataConnection {

			/**
			 * 打开传输渠道。
			 */
			protected abstract void open() throws IOException;

			/**
			 * 关闭传输渠道。
			 */
			protected abstract void close();

			/**
			 * 从通道获取新到达数据。
			 * 
			 * @return 接收到的字节数组,没有数据时为空数组
			 */
			protected abstract byte[] read() throws IOException;

			/**
			 * 向传输通道写入数据<code> augArrayOfBytes </code>。
			 * 
			 * @param augArrayOfBytes
			 *            传输的数据
			 */
			protected abstract void write(byte[] augArrayOfBytes);

			/**
			 * 阻塞方法, 等待来自通道的新数据。 <br>
			 * 
			 * @param discover
			 *            被中断时结束等待的线程
			 * @param augDelays
			 *            等待的超时时间(毫秒)
			 * @return 有新数据时为true,超时为false
			 * @throws InterruptedException
			 *             discover被中断时
			 */
			protected abstract boolean waitForData(Thread discover, int augDelays)
					throws IOException, InterruptedException;

			/**
			 * True from the moment open() sets the file descriptor until close() clears it.
			 */
			protected abstract boolean isOpen();

			/**
			 * 基于串口收发的信息传输渠道,等待数据时使用串口的select。
			 */
			public static final class SelectDataConnection extends
					DataConnection {

				/**
				 * Null while closed; isOpen() is defined by this field, and the two streams below
				 * are created around it on each open().
				 */
				private FileDescriptor fd;
				private final String port;
				private final int baudRate;
				private final int flags;
				private final DataBits dataBits;
				private final Parity parity;
				private final StopBits stopBits;
				private FileInputStream fis;
				private FileOutputStream fos;
				/**
				 * Passed unchanged to SerialPort.select on every pass of waitForData.
				 */
				private final long timeout;

				private SelectDataConnection(long timeout2, String port,
						int baudRate, int flags, DataBits dataBits,
						Parity parity, StopBits stopBits) {
					this.port = port;
					this.baudRate = baudRate;
					this.flags = flags;
					this.dataBits = dataBits;
					this.parity = parity;
					this.stopBits = stopBits;
					timeout = timeout2;
				}

				private static final String TAG = "Transceiver:DataConnectionSerialPortBlockBySelectSimple";

				/**
				 * Uses a fixed default flags value and null data bits, parity and stop bits, which
				 * SerialPort.open receives as given.
				 */
				public static final SelectDataConnection create(long timeout,
						String port, int baudRate) {
					return create(timeout, port, baudRate, 386);
				}

				public static final SelectDataConnection create(long timeout,
						String port, int baudRate, int flags) {
					return create(timeout, port, baudRate, flags, null, null,
							null);
				}

				public static final SelectDataConnection create(long timeout,
						String port, int baudRate, int flags,
						DataBits argDataBits, Parity argParity,
						StopBits argStopBits) {
					return new SelectDataConnection(timeout, port, baudRate,
							flags, argDataBits, argParity, argStopBits);
				}

				@Override
				protected synchronized void open() throws IOException {
					// A second open() without a close() in between throws instead of replacing the
					// descriptor that is already open.
					if (isOpen()) {
						throw new IllegalStateException("has been opened");
					}
					// Both streams wrap the same descriptor, so reads and writes go through one
					// port handle.
					fd = SerialPort.open(port, baudRate, flags,
							dataBits, parity, stopBits);
					fis = new FileInputStream(fd);
					fos = new FileOutputStream(fd);
					SenterLog.verbose(TAG, "open " + port + " ok");
				}

				@Override
				protected void write(byte[] augArrayOfBytes) {
					try {
						// The state check sits inside the try, so its IllegalStateException is
						// caught and rethrown unchanged by sneakyThrow, just like an IOException
						// from write or flush.
						if (!isOpen()) {
							throw new IllegalStateException(
									"has not been opened");
						}
						fos.write(augArrayOfBytes);
						fos.flush();
					} catch (Throwable e) {
						throw Preconditions.sneakyThrow(e);
					}
				}

				@Override
				protected boolean waitForData(Thread discover, int augDelays)
						throws IOException, InterruptedException {

					// The deadline is computed as a long, so adding up to Integer.MAX_VALUE
					// milliseconds to elapsedRealtime cannot overflow.
					long timeToQuit = SystemClock.elapsedRealtime()
							+ augDelays;
					// Interruption of the given thread is checked only at the start of each pass;
					// once it is seen, the loop exits and InterruptedException is thrown below.
					while (!discover.isInterrupted()) {
						// Each pass calls select with the configured timeout before asking how
						// many bytes are buffered.
						SerialPort.select(fd, timeout);
						int count = fis.available();
						// A negative count from available() is treated as a closed port and ends
						// the reader with an IOException.
						if (count < 0) {
							throw new IOException(
									"has not been opened or has been cloased ");
						}
						// Returns as soon as at least one byte is buffered; read() then takes all
						// of them.
						if (count > 0) {
							return true;
						} else {
							// Gives up with false only after the deadline has passed; before that
							// it loops back to select.
							if (SystemClock.elapsedRealtime() > timeToQuit) {
								return false;
							}
						}
					}
					// Reached only when the loop saw the thread interrupted; the interrupt flag
					// itself is left set.
					throw new InterruptedException();
				}

				@Override
				protected synchronized boolean isOpen() {
					return fd != null;
				}

				@Override
				protected synchronized void close() {
					// Closing an already closed connection does nothing; the descriptor is
					// released and set to null, so isOpen() turns false and open() may run again.
					if (isOpen()) {
						SerialPort.close(fd);

						fd = null;
						SenterLog.verbose(TAG, "close " + port + " ok");
					}
				}

				@Override
				protected synchronized byte[] read() throws IOException {
					if (!isOpen()) {
						throw new IllegalStateException("has not been opened");
					}
					int bytesCount;
					byte[] newDataBuffer;
					// Reads exactly the count reported as available, so an empty array is returned
					// when nothing is buffered, for example after a timed-out wait.
					bytesCount = fis.available();

					if (bytesCount > 0) {
						newDataBuffer = new byte[bytesCount];
						fis.read(newDataBuffer);
						if (SenterLog.isEnabled()) {
							String msg = "read:  time:"
									+ SystemClock.elapsedRealtime()
									+ " length:" + bytesCount;

							// The log level rises with chunk size in steps of 50 bytes: below 50
							// verbose, 50 to 149 debug, 150 to 299 info, 300 to 499 warn, 500 and
							// more error; for example 120 bytes gives 120 / 50 = 2 and logs at
							// debug.
							switch (bytesCount / 50) {
							case 0:
								SenterLog.verbose(TAG, msg);
								break;
							case 1:
							case 2:
								SenterLog.debug(TAG, msg);
								break;
							case 3:
							case 4:
							case 5:
								SenterLog.info(TAG, msg);
								break;
							case 6:
							case 7:
							case 8:
							case 9:
								SenterLog.warn(TAG, msg);
								break;
							default:
								SenterLog.error(TAG, msg);
								break;
							}
						}

					} else {
						newDataBuffer = new byte[0];
					}

					return newDataBuffer;
				}

			}

			/**
			 * 基于串口收发的信息传输渠道,等待数据时每10毫秒轮询一次。
			 */
			public static final class SimpleDataConnection extends
					DataConnection {

				private FileDescriptor fd;
				private final String port;
				private final int baudRate;
				private final int flags;
				private final DataBits dataBits;
				private final Parity parity;
				private final StopBits stopBits;
				private FileInputStream fis;
				private FileOutputStream fos;

				private SimpleDataConnection(String port, int baudRate,
						int flags, DataBits dataBits, Parity parity,
						StopBits stopBits) {
					this.port = port;
					this.baudRate = baudRate;
					this.flags = flags;
					this.dataBits = dataBits;
					this.parity = parity;
					this.stopBits = stopBits;
				}

				private static final String TAG = "Transceiver:DataConnectionSerialPortSimple";

				public static final SimpleDataConnection create(String port,
						int baudRate) {

					// Same defaults as the select variant: a fixed flags value and null data bits,
					// parity and stop bits.
					return create(port, baudRate, 386);
				}

				public static final SimpleDataConnection create(String port,
						int baudRate, int flags) {
					return create(port, baudRate, flags, null, null, null);
				}

				public static final SimpleDataConnection create(String port,
						int baudRate, int flags, DataBits argDataBits,
						Parity argParity, StopBits argStopBits) {
					return new SimpleDataConnection(port, baudRate, flags,
							argDataBits, argParity, argStopBits);
				}

				@Override
				protected synchronized void open() throws IOException {
					if (isOpen()) {
						throw new IllegalStateException("has been opened");
					}
					fd = SerialPort.open(port, baudRate, flags,
							dataBits, parity, stopBits);
					fis = new FileInputStream(fd);
					fos = new FileOutputStream(fd);
					SenterLog.verbose(TAG, "open " + port + " ok");
				}

				@Override
				protected void write(byte[] augArrayOfBytes) {
					try {
						if (!isOpen()) {
							throw new IllegalStateException(
									"has not been opened");
						}
						fos.write(augArrayOfBytes);
						fos.flush();
					} catch (Throwable e) {
						throw Preconditions.sneakyThrow(e);
					}
				}

				@Override
				protected boolean waitForData(Thread discover, int augDelays)
						throws IOException, InterruptedException {

					long timeToQuit = SystemClock.elapsedRealtime()
							+ augDelays;
					// This loop calls no select; it checks available() directly and sleeps between
					// checks.
					while (!discover.isInterrupted()) {
						int count = fis.available();
						if (count < 0) {
							throw new IOException(
									"has not been opened or has been cloased ");
						}
						if (count > 0) {
							return true;
						} else {
							if (SystemClock.elapsedRealtime() > timeToQuit) {
								return false;
							} else {
								// Sleeping 10 ms limits how often available() is called;
								// Thread.sleep also throws InterruptedException at once when the
								// reader thread is interrupted, so a stop() does not wait for the
								// next loop check.
								Thread.sleep(10);
							}
						}
					}
					throw new InterruptedException();
				}

				@Override
				protected synchronized boolean isOpen() {
					return fd != null;
				}

				@Override
				protected synchronized void close() {
					if (isOpen()) {
						SerialPort.close(fd);

						fd = null;
						SenterLog.verbose(TAG, "close " + port + " ok");
					}
				}

				@Override
				protected synchronized byte[] read() throws IOException {
					if (!isOpen()) {
						throw new IllegalStateException("has not been opened");
					}
					int bytesCount;
					byte[] newDataBuffer;
					// Returns all bytes currently buffered, or an empty array when none are, and
					// logs the chunk size at a level chosen by size in the same steps as the
					// select variant.
					bytesCount = fis.available();

					if (bytesCount > 0) {
						newDataBuffer = new byte[bytesCount];
						fis.read(newDataBuffer);
						if (SenterLog.isEnabled()) {
							String msg = "read:  time:"
									+ SystemClock.elapsedRealtime()
									+ " length:" + bytesCount;

							switch (bytesCount / 50) {
							case 0:
								SenterLog.verbose(TAG, msg);
								break;
							case 1:
							case 2:
								SenterLog.debug(TAG, msg);
								break;
							case 3:
							case 4:
							case 5:
								SenterLog.info(TAG, msg);
								break;
							case 6:
							case 7:
							case 8:
							case 9:
								SenterLog.warn(TAG, msg);
								break;
							default:
								SenterLog.error(TAG, msg);
								break;
							}
						}

					} else {
						newDataBuffer = new byte[0];
					}

					return newDataBuffer;
				}

			}

		}

	}

	/**
	 * <code>响应解析器</code>,将读取到的字节数据按指定的通讯协议组包。<br>
	 * 实现者从<code>byteBuffer</code>中取出已处理的字节,并将解析得到的响应对象添加到<code>pieces</code>。
	 * 
	 * @param byteBuffer
	 *            当前已有的字节序列
	 * @param pieces
	 *            存放组包结果的队列
	 */
	public static abstract class ResponseParser<MyResponse> {
		/**
		 * Called from Dispatcher.onBytes with the full pending byte list and an emptied result
		 * list each time; bytes left in byteBuffer are offered again with the next chunk appended,
		 * and each response added to pieces is dispatched in list order.
		 */
		public abstract void parse(List<Byte> byteBuffer,
				List<MyResponse> pieces);

	}

	/**
	 * 未匹配响应回调接口，无法被分发给{@link CommandExecutor 命令执行器}的响应将用本接口回报。<br>
	 * 
	 * @see SerialCommandProcessor#setUnmatchedListener(ResponseCallback)
	 */
	public interface ResponseCallback<MyResponse> {
		/**
		 * @param response
		 *            无法分配给命令执行器处理的回应
		 */
		public void onResponse(MyResponse response);
	}

	/**
	 * 命令执行器:负责发送命令并处理对应类型的响应。<br>
	 * 构造时声明需要接收的响应类型;{@link #connectToDispatcher()} 将这些类型注册到分发器,
	 * 之后收到的这些类型的响应会在分发线程上交给{@link #onResponse(TypedResponse)}。
	 */
	public static abstract class CommandExecutor<ResponseTypeE extends Enum<ResponseTypeE>, MyResponseE extends TypedResponse<ResponseTypeE>, ParameterE, ResultE> {

		/**
		 * 注册时由{@link SerialCommandProcessor}设置的分发器。
		 */
		private SerialCommandProcessor<?, ResponseTypeE, MyResponseE>.Dispatcher dispatcher;

		/**
		 * 注册时由{@link SerialCommandProcessor}设置的读写器,用于发送命令。
		 */
		private Transceiver transceiver;

		/**
		 * 本执行器接收的响应类型,未声明时为null。
		 */
		private final ResponseTypeE[] types;
		/**
		 * False when the constructor got no response types, in which case connectToDispatcher
		 * registers nothing; subclasses can read it to tell the two cases apart.
		 */
		protected final boolean enabled;

		/**
		 * @param MyResponseTypeEs
		 *            本执行器接收的响应类型
		 */
		public CommandExecutor(ResponseTypeE... MyResponseTypeEs) {
			// A null and an empty varargs array both leave the executor without types; for example
			// a constructor call with no arguments gives types null and enabled false.
			if (MyResponseTypeEs == null || MyResponseTypeEs.length == 0) {
				this.types = null;
				this.enabled = false;
			} else {
				// Cloned so that later changes to the caller's array do not change the registered
				// types.
				types = MyResponseTypeEs.clone();
				this.enabled = true;
			}

		}

		/**
		 * Private, yet reachable from the enclosing SerialCommandProcessor, whose registerExecutor
		 * sets both the transceiver and the dispatcher; until then both are null.
		 */
		private final CommandExecutor<ResponseTypeE, MyResponseE, ParameterE, ResultE> setTransceiver(
				Transceiver transceiver) {
			this.transceiver = transceiver;
			return this;
		}

		private final void setDispatcher(
				SerialCommandProcessor<?, ResponseTypeE, MyResponseE>.Dispatcher dispatcher) {
			this.dispatcher = dispatcher;
		}

		/**
		 * 执行命令。
		 * 
		 * @param command
		 *            命令参数
		 * @return 执行结果
		 */
		public abstract ResultE execute(ParameterE command);

		/**
		 * 将本实例声明的响应类型注册到{@link #dispatcher 分发器}。
		 */
		protected final void connectToDispatcher() {
			// 仅当申明了响应类型时需要连接到分发器
			if (types != null && types.length > 0) {
				// Requires registerExecutor to have run, or dispatcher is null and this throws
				// NullPointerException. Since start() resets the dispatcher's map, calling this
				// after the processor has started keeps the registration.
				dispatcher.registerExecutor(this, types);
			}
		}

		/**
		 * 由分发器在其执行器线程上调用,处理一个所声明类型的响应。
		 * 
		 * @param resp
		 *            收到的响应
		 */
		protected abstract void onResponse(MyResponseE resp);

		/**
		 * 通过读写器发送命令。
		 * 
		 * @param command
		 *            准备向单片机发送的 <b>命令数组</b>
		 */
		protected final void transmit(byte[] command) {
			// Uses the transceiver set by registerExecutor; called before registration it fails
			// with NullPointerException, and before start() the connection is not open, so the
			// write throws.
			transceiver.transmit(command);
		}
	}

	/**
	 * Used by Dispatcher.dispatch for responses with no live executor; null means such responses
	 * are dropped.
	 */
	private ResponseCallback<BaseResponseL> unmatchedListener;
	/**
	 * Read by Dispatcher.onBytes for every chunk; null means bytes accumulate unparsed.
	 */
	private ResponseParser<BaseResponseL> responseParser;
	/**
	 * Command-type map used by getExecutor; registerExecutor keeps it to one executor per command
	 * type.
	 */
	private final HashMap<CommandTypeL, CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?>> executors = new HashMap<CommandTypeL, CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?>>();
	/**
	 * 未启动时为null,{@link #start()}后为true。
	 */
	private Boolean started = null;
	/**
	 * Created together with the processor; as an inner class it reads this processor's parser and
	 * unmatched listener.
	 */
	private final Dispatcher dispatcher = new Dispatcher();
	/**
	 * Shared with every registered executor for sending, and the source of the chunks fed to the
	 * dispatcher.
	 */
	private final Transceiver transceiver;

	private SerialCommandProcessor(Transceiver transceiver) {
		this.transceiver = transceiver;
	}

	/**
	 * Builds the transceiver from the config with a polling SimpleDataConnection; only the config
	 * reference is checked for null here, not its fields.
	 */
	public static final <MyCommandTypeI extends Enum<MyCommandTypeI>, MyResponseTypeI extends Enum<MyResponseTypeI>, MyResponseI extends TypedResponse<MyResponseTypeI>> SerialCommandProcessor<MyCommandTypeI, MyResponseTypeI, MyResponseI> create(
			SerialPortConfig spc) {
		if (spc == null) {
			throw new NullPointerException();
		}
		return new SerialCommandProcessor<MyCommandTypeI, MyResponseTypeI, MyResponseI>(
				Transceiver.createFromSerialConfig(spc));
	}

	/**
	 * Wraps an existing transceiver, which may already be running; start() then leaves it running
	 * and only installs the data listener.
	 */
	public static final <MyCommandTypeI extends Enum<MyCommandTypeI>, MyResponseTypeI extends Enum<MyResponseTypeI>, MyResponseI extends TypedResponse<MyResponseTypeI>> SerialCommandProcessor<MyCommandTypeI, MyResponseTypeI, MyResponseI> create(
			Transceiver transceiver) {
		if (transceiver == null) {
			throw new NullPointerException();
		}
		return new SerialCommandProcessor<MyCommandTypeI, MyResponseTypeI, MyResponseI>(
				transceiver);
	}

	/**
	 * Polling connection with the default flags; only the port is checked for null.
	 */
	public static final <MyCommandTypeI extends Enum<MyCommandTypeI>, MyResponseTypeI extends Enum<MyResponseTypeI>, MyResponseI extends TypedResponse<MyResponseTypeI>> SerialCommandProcessor<MyCommandTypeI, MyResponseTypeI, MyResponseI> create(
			String port, int baudRate) {
		if (port == null) {
			throw new NullPointerException();
		}
		return new SerialCommandProcessor<MyCommandTypeI, MyResponseTypeI, MyResponseI>(
				Transceiver.createSerial(port, baudRate));
	}

	public static final <MyCommandTypeI extends Enum<MyCommandTypeI>, MyResponseTypeI extends Enum<MyResponseTypeI>, MyResponseI extends TypedResponse<MyResponseTypeI>> SerialCommandProcessor<MyCommandTypeI, MyResponseTypeI, MyResponseI> create(
			String port, int baudRate, int flags) {
		if (port == null) {
			throw new NullPointerException();
		}
		return new SerialCommandProcessor<MyCommandTypeI, MyResponseTypeI, MyResponseI>(
				Transceiver.createSerialWithFlags(port, baudRate, flags));
	}

	public static final <MyCommandTypeI extends Enum<MyCommandTypeI>, MyResponseTypeI extends Enum<MyResponseTypeI>, MyResponseI extends TypedResponse<MyResponseTypeI>> SerialCommandProcessor<MyCommandTypeI, MyResponseTypeI, MyResponseI> create(
			String port, int baudRate, int flags, DataBits dataBits,
			Parity parity, StopBits stopBits) {
		if (port == null) {
			throw new NullPointerException();
		}
		return new SerialCommandProcessor<MyCommandTypeI, MyResponseTypeI, MyResponseI>(
				Transceiver.createSerialWithOptions(port, baudRate, flags,
						dataBits, parity, stopBits));
	}

	public static final class Preconditions {

		public static final class MapBuilder<K, V> {
			private MapBuilder() {
			}

			public MapBuilder<K, V> put(K key, V value) {
				this.map.put(key, value);
				return this;
			}

			/**
			 * Returns the builder's own map, so later put calls also change a map already built.
			 */
			public HashMap<K, V> build() {
				return map;
			}

			private final HashMap<K, V> map = new HashMap<K, V>();
		}

		public static final <K, V> MapBuilder<K, V> newMapBuilder() {
			return new MapBuilder<K, V>();
		}

		/**
		 * Throws IllegalStateException for null, unlike checkNotNullArgument and
		 * checkNotNullWithMessage, which throw IllegalArgumentException.
		 */
		public static final <T> T checkNotNull(T nonnull) {
			if (nonnull == null) {
				throw new IllegalStateException();
			}
			return nonnull;
		}

		public static final <T> T checkNotNullWithMessage(T nonnull, String msg) {
			if (nonnull == null) {
				throw new IllegalArgumentException(msg);
			}
			return nonnull;
		}

		/**
		 * Throws the given exception itself, even a checked one, without declaring it, by way of
		 * sneakyThrow; the return is reached only for non-null input.
		 */
		public static final <T, X extends Throwable> T checkNotNullOrThrow(
				T nonnull, X e) {
			if (nonnull == null) {
				sneakyThrow(e);
			}
			return nonnull;
		}

		public static final <T> T checkNotNullArgument(T nonnull) {
			if (nonnull == null) {
				throw new IllegalArgumentException();
			}
			return nonnull;
		}

		/**
		 * The cast to the type variable E is erased, so the original Throwable is thrown unchanged
		 * and the language does not demand that checked exceptions be declared. The
		 * RuntimeException return type lets callers write throw sneakyThrow(e) so the branch is
		 * seen to end; it never returns normally.
		 */
		@SuppressWarnings("unchecked")
		private static <E extends Throwable> RuntimeException sneakyThrow(
				Throwable t) throws E {
			throw (E) t;
		}

	}

	/**
	 * Looks the type up under the processor's lock; an unregistered command type raises
	 * IllegalStateException instead of returning null.
	 */
	public final synchronized CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?> getExecutor(
			CommandTypeL commandType) {
		if (executors.get(commandType) == null) {
			throw new IllegalStateException("no specified executor added");
		}
		return executors.get(commandType);
	}

	/**
	 * 设置{@link ResponseParser 响应解析器}。<br>
	 * 
	 * @param handler
	 *            自定义的{@link ResponseParser 响应解析器}实例
	 * @return 当前{@link SerialCommandProcessor 命令处理及应答处理管理器}
	 */
	public final synchronized SerialCommandProcessor<CommandTypeL, ResponseTypeL, BaseResponseL> setResponseParser(
			ResponseParser<BaseResponseL> handler) {
		// Takes effect for the next chunk the dispatcher handles; bytes already pending are then
		// parsed by the new parser.
		responseParser = handler;
		return this;
	}

	/**
	 * 设置{@link ResponseCallback 未匹配响应回调接口}。
	 */
	public final synchronized SerialCommandProcessor<CommandTypeL, ResponseTypeL, BaseResponseL> setUnmatchedListener(
			ResponseCallback<BaseResponseL> listener) {
		unmatchedListener = listener;
		return this;
	}

	/**
	 * 注册命令执行器,并为其设置分发器和读写器。同一命令类型只能注册一次。
	 */
	public final synchronized SerialCommandProcessor<CommandTypeL, ResponseTypeL, BaseResponseL> registerExecutor(
			CommandTypeL commandType,
			CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?> commandExecutor) {
		// A repeated command type is rejected before any state changes, so the earlier executor
		// stays registered and the new one gets no dispatcher or transceiver.
		if (executors.containsKey(commandType)) {
			throw new IllegalArgumentException(
					"this executor's type has been registred");
		}
		// Only the dispatcher and transceiver are handed over; the executor's response types are
		// not registered until it calls connectToDispatcher itself.
		commandExecutor.setDispatcher(dispatcher);
		commandExecutor.setTransceiver(transceiver);
		executors.put(commandType, commandExecutor);
		return this;
	}

	/**
	 * True until a start() call succeeds; a failed start leaves it true.
	 */
	boolean isNotStarted() {
		return started == null;
	}

	/**
	 * 把读写器收到的数据交给分发器,复位分发器,并在读写器未运行时启动它。只能成功调用一次。
	 */
	public final synchronized SerialCommandProcessor<CommandTypeL, ResponseTypeL, BaseResponseL> start()
			throws IOException {
		// Any earlier successful start, even one followed by stop(), makes this throw, since
		// started is never set back to null.
		if (started != null) {
			throw new IllegalStateException();
		}
		// Installing the listener replaces any listener set earlier on the transceiver.
		transceiver.setDataListener(new Transceiver.DataListener() {
			@Override
			public void onData(byte[] newArrivedData) {
				if (started == null || started) {
					dispatcher.onBytes(newArrivedData);
				}
			}
		});
		// Reset before the transceiver is started, so a fresh executor exists and pending bytes
		// and response-type registrations are cleared before a newly started transceiver delivers
		// its first chunk; reset throws if the dispatcher is still running.
		dispatcher.reset();
		// A transceiver that is already running is reused as is; only a stopped one is started
		// here.
		if (!transceiver.isRunning()) {
			try {
				transceiver.start();
			} catch (IOException e) {
				// On failure the new executor is shut down and started stays null, so a later
				// start() passes both its own check and reset().
				dispatcher.shutdown();
				throw e;
			}
		}
		started = true;
		return this;
	}

	public final synchronized void stop() {
		// The executor is shut down first, so responses still parsed while the transceiver winds
		// down go to the unmatched listener; transceiver.stop() then blocks until its threads end.
		// The processor cannot be started again afterwards.
		dispatcher.shutdown();
		transceiver.stop();
	}

	public static final class BitOps {

		/**
		 * Bits are counted from 0 at the least significant end over the half-open range start to
		 * end, so start 2, end 5 covers bits 2, 3 and 4. Example: setBits(0x00, 2, 5, true) gives
		 * 0x1C and setBits(0xFF, 2, 5, false) gives 0xE3; equal start and end give an empty mask
		 * and the byte back unchanged.
		 */
		public static final byte setBits(byte original, int startFromBit1,
				int endAtBit, boolean b) {
			if (startFromBit1 < 0 || startFromBit1 > 7) {
				throw new IllegalArgumentException();
			}
			if (endAtBit < 0 || endAtBit > 8) {
				throw new IllegalArgumentException();
			}
			if (startFromBit1 > endAtBit) {
				throw new IllegalArgumentException();
			}
			byte m;
			m = maskBits(startFromBit1, endAtBit);
			return b ? (byte) (original | m) : (byte) ((~m) & original);
		}

		/**
		 * Same half-open range over 32 bits: maskInts(4, 8) sets bits 4 to 7 and gives 0xF0, and
		 * maskInts(0, 32) gives -1, all bits set.
		 */
		public static final int maskInts(int startFromBit1, int endAtBit) {
			if (startFromBit1 < 0 || startFromBit1 > 31) {
				throw new IllegalArgumentException();
			}
			if (endAtBit < 0 || endAtBit > 32) {
				throw new IllegalArgumentException();
			}
			if (startFromBit1 > endAtBit) {
				throw new IllegalArgumentException();
			}
			int m = 0x0;
			for (int i = startFromBit1; i < endAtBit; i++) {
				m |= (1 << i);
			}
			return m;
		}

		/**
		 * Returns whether the bit is set or not
		 */
		public static final boolean testBit(int src, int bit0) {
			// Shifts the chosen bit down to position 0 and tests it; for example src 0b100 with
			// bit0 2 gives true.
			if (bit0 < 0 || bit0 > 32) {
				throw new IllegalArgumentException();
			}

			return ((src >> bit0) & 1) == 1;
		}

		/**
		 * Returns whether the bit is set or not
		 */
		public static final boolean testLongBit(long src, int bit0) {
			if (bit0 < 0 || bit0 > 64) {
				throw new IllegalArgumentException();
			}

			return ((src >> bit0) & 1L) == 1L;
		}

		/**
		 * The loop's int result is narrowed back to byte by the compound assignment, so
		 * maskBits(4, 8) gives (byte) 0xF0, which is -16.
		 */
		public static final byte maskBits(int startFromBit1, int endAtBit) {
			if (startFromBit1 < 0 || startFromBit1 > 7) {
				throw new IllegalArgumentException();
			}
			if (endAtBit < 0 || endAtBit > 8) {
				throw new IllegalArgumentException();
			}
			if (startFromBit1 > endAtBit) {
				throw new IllegalArgumentException();
			}
			byte m = 0x0;
			for (int i = startFromBit1; i < endAtBit; i++) {
				m |= (1 << i);
			}
			return m;
		}

		public static final int extractIntBits(int original, int startFromBit1,
				int endAtBit) {
			if (startFromBit1 < 0 || startFromBit1 > 31) {
				throw new IllegalArgumentException();
			}
			if (endAtBit < 0 || endAtBit > 32) {
				throw new IllegalArgumentException();
			}
			if (startFromBit1 > endAtBit) {
				throw new IllegalArgumentException();
			}
			// Builds a mask as wide as the range and applies it after shifting the range down to
			// bit 0; for example extractIntBits(0xABCD, 4, 12) shifts to 0xABC and masks with
			// 0xFF, giving 0xBC.
			int m = maskInts(0x0, endAtBit - startFromBit1);
			return (original >> startFromBit1) & m;
		}

		public static final byte extractBits(byte original, int startFromBit1,
				int endAtBit) {
			if (startFromBit1 < 0 || startFromBit1 > 7) {
				throw new IllegalArgumentException();
			}
			if (endAtBit < 0 || endAtBit > 8) {
				throw new IllegalArgumentException();
			}
			if (startFromBit1 > endAtBit) {
				throw new IllegalArgumentException();
			}

			// Shifting a negative byte fills with sign bits, which the mask removes for ranges
			// narrower than 8; for example 0xB4, binary 10110100, with range 2 to 5 gives the
			// shifted value masked with 0b111, which is 0b101, or 5.
			byte m = maskBits(0x0, endAtBit - startFromBit1);
			return (byte) ((original >> startFromBit1) & m);
		}

		public static final boolean isValidByte(byte cast) {
			return true;
		}

		public static final boolean isValidInt(int cast) {
			// True only for 0 to 255; any higher bit or a negative value fails, so 0x1FF and -1
			// both give false.
			return (cast & (~0xff)) == 0;
		}

		public static final boolean isValidShort(short cast) {
			// The short is widened with its sign before masking, so only 0 to 255 pass and every
			// negative short fails; isValidChar applies the same rule to chars.
			return (cast & (~0xff)) == 0;
		}

		public static final boolean isValidChar(char cast) {
			return (cast & (~0xff)) == 0;
		}

		public static final byte toByte(byte cast) {
			return cast;
		}

		public static final byte charToByte(char cast) {
			if (!isValidChar(cast)) {
				throw new IllegalArgumentException();
			}

			return (byte) cast;
		}

		/**
		 * Accepted values above 127 wrap into negative bytes with the same bit pattern:
		 * intToByte(200) gives -56.
		 */
		public static final byte intToByte(int cast) {
			if (!isValidInt(cast)) {
				throw new IllegalArgumentException();
			}

			return (byte) cast;
		}

		public static final byte shortToByte(short cast) {
			if (!isValidShort(cast)) {
				throw new IllegalArgumentException();
			}
			return (byte) cast;
		}

		public static final boolean isValidLong(long cast) {
			if ((cast & (~0xffL)) == 0L) {
				return true;
			} else {
				return false;
			}
		}

		public static final byte longToByte(long cast) {
			if (!isValidLong(cast)) {
				throw new IllegalArgumentException();
			}
			return (byte) cast;
		}

		public static final boolean isValidShortFromByte(byte cast) {
			return true;
		}

		public static final boolean isValidShortFromChar(char cast) {
			return true;
		}

		public static final boolean isUnsignedShortRange(int cast) {
			// Accepts 0 to 65535; intToShort then casts, so 65535 becomes the short -1.
			return (cast & (~0xffff)) == 0;
		}

		public static final boolean isUnsignedShortRangeLong(long cast) {
			return (cast & (~0xffffL)) == 0L;
		}

		public static final boolean isValidShortFromShort(short cast) {
			return true;
		}

		public static final short toShort(byte cast) {
			if (!isValidShortFromByte(cast)) {
				throw new IllegalArgumentException();
			}

			// Masking with 0xff reads the byte as unsigned: -1 becomes 255.
			return (short) (cast & 0xff);
		}

		public static final short charToShort(char cast) {
			if (!isValidShortFromChar(cast)) {
				throw new IllegalArgumentException();
			}
			// A char is already a 16-bit unsigned value, so the cast keeps its bits; 0xFFFF
			// becomes the short -1.
			return (short) (cast & 0xffff);
		}

		public static final short intToShort(int cast) {
			if (!isUnsignedShortRange(cast)) {
				throw new IllegalArgumentException();
			}

			return (short) cast;
		}

		public static final short longToShort(long cast) {
			if (!isUnsignedShortRangeLong(cast)) {
				throw new IllegalArgumentException();
			}

			return (short) cast;
		}

		public static final short shortToUnsigned(short cast) {
			if (!isValidShortFromShort(cast)) {
				throw new IllegalArgumentException();
			}

			return (short) (cast & 0xffff);
		}

		public static final short combineToShort(byte hByte, byte lByte) {
			// High byte first: combineToShort(0x12, 0x34) gives 0x1234 and (0xFF, 0xFE) gives
			// 0xFFFE, the short -2; masking each byte keeps the low byte's sign bits out of the
			// high half.
			return (short) ((hByte & 0xff) << 8 | lByte & 0xff);
		}

		public static final <T extends Enum<T>> BitsMapper.BitsMapperBuilder<T> newBitsMapperBuilder() {
			return new BitsMapper.BitsMapperBuilder<T>();
		}

		/**
		 * 以二进制形式输出字节数组的内容,每字节8位。
		 */
		public static final String formatBinary(byte[] array, String prefix,
				String seperator, String suffix) {
			// Pads each byte to 8 binary digits, so the byte 5 becomes 00000101; a null prefix or
			// separator is skipped.
			StringBuilder sb = new StringBuilder();
			if (prefix != null) {
				sb.append(prefix);
			}

			for (int i = 0; i < array.length; i++) {
				String ss = Integer.toBinaryString(array[i] & 0xff);

				for (int j = 0; j < Byte.SIZE - ss.length(); j++) {
					sb.append("0");
				}
				sb.append(ss);
				if (i != array.length - 1 && seperator != null) {
					sb.append(seperator);
				}
			}
			sb.append(suffix);
			return sb.append("").toString();
		}

		/**
		 * Packs named bit fields into one long: each enum key maps to an inclusive bit range
		 * counted from 0, setField writes a value into that range and getField reads it back
		 * shifted down to bit 0. The layout is fixed when the builder builds the mapper;
		 * afterwards only the packed value changes.
		 */
		public static final class BitsMapper<TOfMapper extends Enum<TOfMapper>>
				implements Cloneable {
			public long getValue() {
				return value;
			}

			/**
			 * 将<code>putValueOrg</code>写入{@link #value 总值}中键值所对应的位区间
			 * [startBit, endBit]。
			 * 
			 * @param key
			 * @param putValueOrg
			 *            从位0起的值,不能超出该区间的位数
			 */
			public BitsMapper<TOfMapper> setField(TOfMapper key,
					long putValueOrg) {
				BitField<TOfMapper> field = fieldsByKey.get(key);
				if (field == null) {
					throw new IllegalArgumentException();
				}
				// Width of the inclusive range; field [4, 7] has width 4, which gives maskFrom0
				// 0xF.
				long interVal = field.endBit - field.startBit + 1;
				long maskFrom0 = 0x0;
				for (int i = 0; i < interVal; i++) {
					maskFrom0 |= (0x1L << i);
				}
				// Values with bits above the field width are rejected rather than truncated; for
				// example putting 0x1F into a 4-bit field throws.
				if (((~maskFrom0) & putValueOrg) != 0x0) {
					throw new IllegalArgumentException("TOfMapper:" + key
							+ " putValueOrg:" + Long.toHexString(putValueOrg)
							+ " maskFrom0:" + Long.toHexString(maskFrom0)
							+ " (putValueOrg&(~maskFrom0)):"
							+ Long.toHexString(((~maskFrom0) & putValueOrg)));
				}

				// Clears the field's bits in the packed value and ORs in the shifted new value,
				// leaving other fields as they were. Example: field [4, 7], value 0x0F, put 0xA:
				// 0x0F with bits 4 to 7 cleared stays 0x0F, and OR 0xA0 gives 0xAF.
				long interVal1 = ~(maskFrom0 << field.startBit);
				long interVal2 = ((maskFrom0 & putValueOrg) << field.startBit);
				value = (interVal1 & value) | interVal2;

				return this;
			}

			/**
			 * @param value
			 * @return 自身
			 */
			public BitsMapper<TOfMapper> setValue(long value) {
				this.value = value;
				return this;
			}

			public int intValue() {
				return (int) value;
			}

			/**
			 * @param key
			 * @return
			 * @see #getField(Enum)
			 */
			public boolean getBoolField(TOfMapper key) {
				final BitField<TOfMapper> field = fieldsByKey.get(key);
				if (field == null) {
					throw new IllegalArgumentException();
				}
				// Only a one-bit field can be read as a boolean; wider fields throw even when
				// their value is 0 or 1.
				if (field.startBit != field.endBit) {
					throw new IllegalArgumentException();
				}
				return getField(key) == 0x1;
			}

			/**
			 * 根据所给键值从{@link #value 总值}中抽取bit[startBit,endBit],
			 * 结果右移到位0。
			 */
			public long getField(TOfMapper key) {
				BitField<TOfMapper> field = fieldsByKey.get(key);
				if (field == null) {
					throw new IllegalArgumentException();
				}
				if (field.endBit - field.startBit + 1/* interVal */> Long.SIZE) {
					throw new IllegalArgumentException();
				}
				long maskFrom0 = 0x0;
				// Builds the mask directly at the field's position; for field [4, 7] it is 0xF0,
				// so a value of 0xAF masks to 0xA0, which shifted right by 4 gives 0xA.
				for (int i = field.startBit; i <= field.endBit; i++) {
					maskFrom0 |= (0x1L << i);
				}
				long interVal1 = maskFrom0 & value;
				// The unsigned shift keeps a field that includes bit 63 from being sign-extended.
				long interVal2 = interVal1 >>> field.startBit;
				long interVal3 = interVal2;
				return interVal3;
			}

			public short getShortField(TOfMapper key) {
				final BitField<TOfMapper> field = fieldsByKey.get(key);
				if (field == null) {
					throw new IllegalArgumentException();
				}
				// Fields up to 16 bits wide are allowed; a full 16-bit field with its top bit set
				// comes back negative after the cast, so 0xFFFF reads as -1.
				if (field.endBit - field.startBit + 1/* interVal */> Short.SIZE) {
					throw new IllegalArgumentException();
				}
				return (short) getField(key);
			}

			public int getIntField(TOfMapper key) {
				final BitField<TOfMapper> field = fieldsByKey.get(key);
				if (field == null) {
					throw new IllegalArgumentException();
				}
				if (field.endBit - field.startBit + 1/* interVal */> Integer.SIZE) {
					throw new IllegalArgumentException();
				}
				return (int) getField(key);
			}

			@Override
			public Object clone() {
				return copy();
			}

			/**
			 * 复制字段定义,新实例的值为0。
			 */
			public BitsMapper<TOfMapper> copy() {
				// The new mapper gets the same field definitions, whose BitField objects are
				// immutable, but starts with value 0; clone() returns the same, so the packed
				// value is not carried over.
				return new BitsMapper<TOfMapper>(fields, fieldsByKey);
			}

			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				// Lists the fields in the order they were added, each with its range and current
				// value in hex.
				sb.append("BitsMapper:" + ByteUtils.formatHex(getValue())
						+ "[");
				for (int i = 0; i < fields.size(); i++) {
					BitField<TOfMapper> field = fields.get(i);
					sb.append(field.key.name() + "[" + field.startBit + ","
							+ field.endBit + "]:"
							+ ByteUtils.formatHex(getField(field.key)));
					sb.append("  ");
				}
				sb.append("]");
				return sb.toString();
			}

			/**
			 * Copies the given collections into its own, so fields added to a builder after
			 * build() do not change mappers already built.
			 */
			private BitsMapper(ArrayList<BitField<TOfMapper>> fields,
					Map<TOfMapper, BitField<TOfMapper>> fieldsByKey) {
				this.fields.addAll(fields);
				this.fieldsByKey.putAll(fieldsByKey);
			}

			/**
			 * Lookup by key; the list below keeps insertion order for toString.
			 */
			private final HashMap<TOfMapper, BitField<TOfMapper>> fieldsByKey = new HashMap<TOfMapper, BitField<TOfMapper>>();
			private final ArrayList<BitField<TOfMapper>> fields = new ArrayList<BitField<TOfMapper>>();

			/**
			 * 各字段打包后的总值
			 */
			private long value = 0x0;

			/**
			 * Immutable inclusive bit range for one key; the constructor enforces a non-null key
			 * and 0 <= startBit <= endBit < 64.
			 */
			private static final class BitField<TOfMap extends Enum<TOfMap>> {

				/**
				 * @param key
				 * @param startBit
				 *            位0(最低位)起,从0数起
				 * @param endBit
				 *            位0(最低位)起从0数起，包含
				 */
				public BitField(TOfMap key, int startBit, int endBit) {
					if (key == null) {
						throw new IllegalArgumentException();
					}
					if (startBit < 0) {
						throw new IllegalArgumentException();
					}
					if (startBit > endBit) {
						throw new IllegalArgumentException();
					}
					if (endBit >= Long.SIZE) {
						throw new IllegalArgumentException();
					}
					this.key = key;
					this.startBit = startBit;
					this.endBit = endBit;
				}

				public final TOfMap key;
				public final int startBit;
				public final int endBit;
			}

			public static final class BitsMapperBuilder<TOfBuilder extends Enum<TOfBuilder>> {
				/**
				 * Converts 1-based positions to 0-based: addFieldOneBased(KEY, 1, 8) is the same
				 * as addField(KEY, 0, 7). A start below 1 gives a negative startBit, which the
				 * BitField constructor rejects.
				 */
				public BitsMapperBuilder<TOfBuilder> addFieldOneBased(
						TOfBuilder key, int startFromBit1, int endAtBit1) {
					final BitField<TOfBuilder> newField = new BitField<TOfBuilder>(
							key, startFromBit1 - 1, endAtBit1 - 1);
					// Adding the same key twice replaces its map entry but keeps both entries in
					// the ordered list, so setField and getField use the later range while
					// toString lists both.
					fieldsByKey.put(key, newField);
					fields.add(newField);
					return this;
				}

				/**
				 * Ranges of different keys are not checked against each other, so overlapping
				 * fields share bits and writing one changes the other.
				 */
				public BitsMapperBuilder<TOfBuilder> addField(TOfBuilder key,
						int startFromBit0, int endAtBit0) {
					final BitField<TOfBuilder> newField = new BitField<TOfBuilder>(
							key, startFromBit0, endAtBit0);
					fieldsByKey.put(key, newField);
					fields.add(newField);
					return this;
				}

				public BitsMapper<TOfBuilder> build() {
					return new BitsMapper<TOfBuilder>(fields, fieldsByKey);
				}

				private BitsMapperBuilder() {
				}

				private final HashMap<TOfBuilder, BitField<TOfBuilder>> fieldsByKey = new HashMap<TOfBuilder, BitField<TOfBuilder>>();
				private final ArrayList<BitField<TOfBuilder>> fields = new ArrayList<BitField<TOfBuilder>>();

			}
		}
	}

	public static final class ByteUtils {

		/**
		 * Same formula as java.util.Arrays.hashCode(byte[]): null gives 0, an empty array 1, and
		 * [1, 2] gives 31 * (31 * 1 + 1) + 2 = 994.
		 */
		public static int hashBytes(final byte[] value) {
			int result = 0;
			if (value != null) {
				result = 1;
				/* iterate over every byte, convert it to and int then hash */
				for (final byte i : value) {
					result = 31 * result + i;
				}
			}

			return result;
		}

		public static final int toUnsignedInt(byte cast) {

			// Reads the byte as unsigned, so -1 becomes 255.
			return cast & 0xff;
		}

		/**
		 * Uppercase hex with a 0x prefix and no padding: 255 gives 0xFF.
		 */
		public static String formatHex(int value) {
			return String.format(Locale.ENGLISH, "0x%X", value);
		}

		public static String formatHex(long value) {
			return String.format(Locale.ENGLISH, "0x%X", value);
		}

		/**
		 * Right-aligns up to 4 bytes in a 4-byte big-endian buffer, so missing high bytes count as
		 * zero: [0x01, 0x02] gives 0x0102, which is 258, and an empty array gives 0. A null array
		 * returns null.
		 */
		private static final Integer bytesToInteger(byte... array) {

			if (array == null) {
				return null;
			}

			if (array != null && array.length > 4) {
				throw new IllegalArgumentException();
			}

			byte[] array1 = new byte[4];

			int s = array1.length - array.length;
			for (int i = 0; i < array.length; i++) {
				array1[s + i] = array[i];
			}

			// Each byte is masked before shifting so its sign does not spill into the higher
			// bytes; a first byte of 0x80 or more in a 4-byte input gives a negative int.
			int value = ((array1[0] & 0xff) << 24)
					| ((array1[1] & 0xff) << 16) | (((array1[2] & 0xff)) << 8)
					| (array1[3] & 0xff);
			return value;
		}

		public static final byte[] listToByteArray(List<Byte> chain) {

			byte[] r = new byte[chain.size()];
			for (int i = 0; i < r.length; i++) {
				if (chain.get(i) == null) {
					throw new NullPointerException();
				}
				r[i] = chain.get(i);
			}
			return r;
		}

		public static final int bytesToInt(final byte... array) {
			if (array == null) {
				throw new IllegalArgumentException();
			}

			if (array != null && array.length > 4) {
				throw new IllegalArgumentException();
			}

			int value = 0;
			// A single byte is read unsigned, so 0xFF gives 255; longer inputs go through the
			// big-endian helper, and an empty array gives 0.
			if (array.length == 1) {
				value = array[0] & 0xff;
			} else {
				byte[] array1 = new byte[array.length];
				for (int i = 0; i < array1.length; i++) {
					array1[i] = array[i];
				}
				value = bytesToInteger(array1).intValue();
			}
			return value;
		}

		public static final int bytesToIntLittleEndian(final byte... array) {
			if (array == null) {
				throw new IllegalArgumentException();
			}

			if (array.length > 4) {
				throw new IllegalArgumentException();
			}

			// Reversing first turns little-endian input into big-endian: [0x02, 0x01] gives
			// 0x0102, which is 258.
			return bytesToInteger(reverseBytes(array)).intValue();
		}

		public static final byte[] copyRange(final byte[] src,
				final int beginAtXIgIncluded, final int endAtYIgnored) {
			// The end index is excluded and only the language's array checks apply: an end below
			// the start throws NegativeArraySizeException, and indexes past the source throw
			// ArrayIndexOutOfBoundsException.
			final byte[] to = new byte[endAtYIgnored - beginAtXIgIncluded];
			for (int i = beginAtXIgIncluded; i < endAtYIgnored; i++) {
				to[i - beginAtXIgIncluded] = src[i];
			}
			return to;
		}

		public static final long bytesToLongPrimitive(byte... array) {
			if (array == null) {
				throw new IllegalArgumentException();
			}

			return bytesToLongObject(array).longValue();
		}

		/**
		 * Reverses before decoding, so this method and bytesToLongPrimitive read little-endian
		 * input: [0x00, 0x01] gives 256, whereas bytesToLongValue reads the same bytes big-endian
		 * as 1.
		 */
		public static final Long bytesToLongObject(byte... array) {
			return bytesToLongBoxed(reverseBytes(array));
		}

		public static final long bytesToLongValue(byte... array) {
			if (array == null) {
				throw new IllegalArgumentException();
			}

			return bytesToLongBoxed(array).longValue();
		}

		/**
		 * Right-aligns up to 8 bytes into a big-endian buffer, as the 4-byte helper does; null
		 * returns null and more than 8 bytes throw.
		 */
		public static final Long bytesToLongBoxed(byte... array) {

			if (array == null) {
				return null;
			}

			if (array != null && array.length > 8) {
				throw new IllegalArgumentException();
			}

			byte[] array1 = new byte[8];

			int s = array1.length - array.length;
			for (int i = 0; i < array.length; i++) {
				array1[s + i] = array[i];
			}

			long hh = (array1[0] & 0xff);
			long hl = (array1[1] & 0xff);
			long hm = (array1[2] & 0xff);
			long hn = (array1[3] & 0xff);

			long lh = (array1[4] & 0xff);
			long ll = (array1[5] & 0xff);
			long lm = (array1[6] & 0xff);
			long ln = (array1[7] & 0xff);

			return ((hh << 56) | (hl << 48) | (hm << 40) | (hn << 32)
					| (lh << 24) | (ll << 16) | (lm << 8) | (ln & 0xff));
		}

		/**
		 * longToBytes gives the low bytes low-first, so reversing yields them high-first: 0x1234
		 * with 2 bytes gives [0x12, 0x34].
		 */
		public static final byte[] longToReversedBytes(long l, int byteCount) {
			return reverseBytes(longToBytes(l, byteCount));
		}

		/**
		 * Sums the lengths, then unboxes every element into one primitive array; a null inner
		 * array or a null element throws NullPointerException.
		 */
		public static final boolean[] concatBooleans(Boolean[]... arrays) {
			if (arrays == null) {
				return null;
			}

			int length = 0;

			for (int i = 0; i < arrays.length; i++) {
				length += arrays[i].length;
			}
			boolean[] all = new boolean[length];

			int j = 0;

			for (Boolean[] booleans : arrays) {
				for (Boolean b : booleans) {
					all[j] = b;
					j++;
				}
			}
			return all;
		}

		public static final int[] concatInts(Integer[]... arrays) {
			if (arrays == null) {
				return null;
			}

			int length = 0;

			for (int i = 0; i < arrays.length; i++) {
				length += arrays[i].length;
			}
			int[] all = new int[length];

			int j = 0;

			for (Integer[] ints : arrays) {
				for (int i : ints) {
					all[j] = i;
					j++;
				}
			}
			return all;
		}

		public static final Byte[] toByteObjects(byte... array) {

			Byte[] ret = new Byte[array.length];

			for (int i = 0; i < ret.length; i++) {
				ret[i] = array[i];
			}

			return ret;
		}

		public static final List<Byte> toByteList(byte... array) {
			ArrayList<Byte> list = new ArrayList<Byte>();
			for (int i = 0; i < array.length; i++) {
				list.add(array[i]);
			}
			return list;
		}

		/**
		 * Null inner arrays are rejected before anything is appended; concatBytes of [1] and [2,
		 * 3] gives [1, 2, 3].
		 */
		public static final byte[] concatBytes(byte[]... arrays) {
			if (arrays == null) {
				return null;
			}

			for (int i = 0; i < arrays.length; i++) {
				if (arrays[i] == null) {
					throw new IllegalArgumentException();
				}
			}

			ByteBuilder bb = ByteUtils.newByteBuilder();
			for (int i = 0; i < arrays.length; i++) {
				bb.append(arrays[i]);
			}
			return bb.toByteArray();
		}

		/**
		 * Validates every array and every element before building, then unboxes each array and
		 * appends it in order.
		 */
		public static final byte[] concatBoxedBytes(Byte[]... arrays) {
			if (arrays == null) {
				return null;
			}

			for (int i = 0; i < arrays.length; i++) {
				if (arrays[i] == null) {
					throw new IllegalArgumentException();
				}
				for (int j = 0; j < arrays[i].length; j++) {
					if (arrays[i][j] == null) {
						throw new IllegalArgumentException();
					}
				}
			}

			ByteBuilder bb = ByteUtils.newByteBuilder();
			for (int i = 0; i < arrays.length; i++) {
				byte[] array0 = unboxBytes(arrays[i]);
				bb.append(array0);
			}
			return bb.toByteArray();
		}

		/**
		 * @param array
		 *            null or all elements are un null
		 * @return
		 * @throws NullPointerException
		 */
		public static final byte[] unboxBytes(final Byte... array) {

			if (array == null) {
				return null;
			}
			byte[] ret = new byte[array.length];
			for (int i = 0; i < ret.length; i++) {
				if (array[i] == null) {
					throw new NullPointerException();
				} else {
					ret[i] = array[i];
				}
			}
			return ret;
		}

		public static final byte[] subBytes(final byte[] src, final int x,
				final int y) {
			// Checks the half-open range [x, y) against the array before copying; subBytes(src, 1,
			// 3) returns src[1] and src[2], and x equal to y gives an empty array.
			if (y < x) {
				throw new IllegalArgumentException();
			}
			if (x < 0) {
				throw new IllegalArgumentException();
			}
			if (y > src.length) {
				throw new IllegalArgumentException();
			}
			final byte[] to = new byte[y - x];
			for (int i = 0; i < to.length; i++) {
				to[i] = src[x + i];
			}
			return to;
		}

		/**
		 * @param array
		 *            elements from x (included) to y (excluded) must not be null
		 * @param x
		 * @param y
		 * @return
		 * @throws IllegalArgumentException
		 *             when the range is invalid
		 */
		public static final byte[] subListToBytes(final List<Byte> array,
				final int x, final int y) {
			if (y < x) {
				throw new IllegalArgumentException();
			}
			if (x < 0) {
				throw new IllegalArgumentException();
			}
			if (y > array.size()) {
				throw new IllegalArgumentException();
			}
			final byte[] to = new byte[y - x];
			for (int i = 0; i < to.length; i++) {
				final Byte b = array.get(x + i);
				if (b == null) {
					throw new NullPointerException();
				} else {
					to[i] = b;
				}
			}
			return to;
		}

		/**
		 * 取long的低byteCount个字节,低字节在前。
		 */
		public static final byte[] longToBytes(final long l, final int byteCount) {
			if (byteCount < 0) {
				throw new IllegalArgumentException();
			}
			if (byteCount == 0) {
				return new byte[0];
			}

			final byte[] to = new byte[byteCount];
			for (int i = 0; i < to.length; i++) {

				// Byte i takes bits 8 * i to 8 * i + 7, so 0x1234 with 2 bytes gives [0x34, 0x12];
				// byteCount 0 returns an empty array above.
				to[i] = (byte) (l >> (Byte.SIZE * i));
			}
			return to;
		}

		/**
		 * Returns a new reversed array and leaves the input untouched; a null array throws
		 * NullPointerException.
		 */
		public static final byte[] reverseBytes(final byte... array) {

			final byte[] r = new byte[array.length];
			for (int i = 0; i < array.length; i++) {
				r[i] = array[array.length - 1 - i];
			}
			return r;
		}

		public static final short[] bytesToShorts(final byte... array) {

			if (array == null) {
				return null;
			}

			// Pairs bytes high-first, so an odd length is rejected; [0x12, 0x34, 0x00, 0x01] gives
			// [0x1234, 0x0001].
			if (array.length % 2 != 0) {
				throw new IllegalArgumentException();
			}

			final short[] r = new short[array.length / 2];
			for (int i = 0; i < r.length; i++) {
				r[i] = BitOps.combineToShort(array[2 * i], array[2 * i + 1]);
			}
			return r;
		}

		public static final String toHexString(final byte... byteBuffer) {
			// Differs from toHexSpaced only for null, which throws here instead of producing the
			// text NULL.
			if (byteBuffer == null) {
				throw new NullPointerException();
			} else {
				return toHexSpaced(byteBuffer);
			}
		}

		public static final int indexOfBytes(byte[] src, byte[] pattern) {
			if (src == null || pattern == null) {
				throw new NullPointerException();
			}
			if (pattern.length == 0) {
				throw new IllegalArgumentException();
			}
			// The outer loop stops once fewer than pattern.length bytes remain, which keeps src[i
			// + i0] in bounds during the inner comparison. The first match wins: src [1, 2, 3, 2,
			// 3] with pattern [2, 3] gives 1, and no match gives -1.
			for (int i = 0, j = -1, i0 = 0; i < src.length
					&& (src.length - i >= pattern.length); i++) {
				if (src[i] == pattern[0]) {
					// 模式数组
					for (i0 = 0; i0 < pattern.length
							&& src[i + i0] == pattern[i0]; i0++) {
						if (i0 == pattern.length - 1) {
							j = i;
							break;
						}
					}

					if (j != -1) {
						return j;
					}

				}
			}

			return -1;
		}

		public static final String toHexSpaced(final byte... byteBuffer) {
			if (byteBuffer == null) {
				return "NULL";
			}
			final char[] hexChars = new char[] { '0', '1', '2', '3', '4', '5',
					'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
			final char spaceBoard = ' ';
			StringBuffer hexStrBuf = new StringBuffer(byteBuffer.length * 4);
			hexStrBuf.append(spaceBoard);
			for (int i = 0; byteBuffer != null && i < byteBuffer.length; i++) {
				final byte b = byteBuffer[i];
				// Each byte becomes two uppercase hex digits; masking after the shift drops the
				// sign bits of negative bytes, so -1 gives FF.
				hexStrBuf.append(hexChars[(b >> 4) & 0xf]);
				hexStrBuf.append(hexChars[b & 0xf]);
				hexStrBuf.append(spaceBoard);
			}
			// Leading and trailing spaces are trimmed, so [0x0A, 0xFF] gives 0A FF and an empty
			// array gives an empty string.
			return hexStrBuf.toString().trim();
		}

		public static final String formatBytes(final String prefix,
				final String format, final String suffix,
				final byte[] byteBuffer) {
			if (format == null || byteBuffer == null) {
				throw new NullPointerException();
			}
			StringBuffer hexStrBf = new StringBuffer();
			hexStrBf.append(prefix);
			for (int i = 0; byteBuffer != null && i < byteBuffer.length; i++) {
				// Each byte is formatted on its own with the given pattern, for example %02X for
				// two hex digits per byte.
				hexStrBf.append(String.format(format, byteBuffer[i]));
			}
			hexStrBf.append(suffix);
			return hexStrBf.toString();
		}

		public static final String charsToHex(final char... byteBuffer) {
			if (byteBuffer == null) {
				throw new NullPointerException();
			}
			final char[] hexChars = new char[] { '0', '1', '2', '3', '4', '5',
					'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
			final char spaceBoard = ' ';
			StringBuffer hexStrBuf = new StringBuffer(byteBuffer.length * 4);
			hexStrBuf.append(spaceBoard);
			for (int i = 0; byteBuffer != null && i < byteBuffer.length; i++) {
				final char b = byteBuffer[i];
				// Four hex digits per char, so the char 0x1A2B gives 1A2B.
				hexStrBuf.append(hexChars[(b >> 12) & 0xf]);
				hexStrBuf.append(hexChars[(b >> 8) & 0xf]);
				hexStrBuf.append(hexChars[(b >> 4) & 0xf]);
				hexStrBuf.append(hexChars[b & 0xf]);
				hexStrBuf.append(spaceBoard);
			}
			return hexStrBuf.toString().trim();
		}

		public static final String listToHex(final List<Byte> byteBuffer) {
			if (byteBuffer == null) {
				return "NULL";
			}
			final char[] hexChars = new char[] { '0', '1', '2', '3', '4', '5',
					'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
			final char spaceBoard = ' ';
			StringBuffer hexStrBuf = new StringBuffer(byteBuffer.size() * 4);
			hexStrBuf.append(spaceBoard);
			for (int i = 0; byteBuffer != null && i < byteBuffer.size(); i++) {
				final byte b = byteBuffer.get(i);
				hexStrBuf.append(hexChars[(b >> 4) & 0xf]);
				hexStrBuf.append(hexChars[b & 0xf]);
				hexStrBuf.append(spaceBoard);
			}
			// The result is not trimmed, so it starts and ends with a space; a null element in the
			// list throws NullPointerException when unboxed.
			return hexStrBuf.toString();
		}

		public static final ByteBuilder newByteBuilder() {
			return new ByteBuilder();
		}

		public static final ByteBuilder newByteBuilder(final int byteArrayInitialSize) {
			return new ByteBuilder(byteArrayInitialSize);
		}

		/**
		 * Two nulls count as equal, a null and an array do not; otherwise the lengths and then
		 * every byte are compared.
		 */
		public static final boolean equalBytes(final byte[] byteArrayA,
				final byte[] byteArrayB) {
			if (byteArrayA == null && byteArrayB == null) {
				return true;
			}
			if (byteArrayA == null || byteArrayB == null) {
				return false;
			}
			if (byteArrayA.length != byteArrayB.length) {
				return false;
			}
			for (int i = 0; i < byteArrayB.length; i++) {
				if (byteArrayA[i] != byteArrayB[i]) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Collects bytes in a ByteArrayOutputStream; toByteArray returns a copy, so the builder
		 * can keep appending after it.
		 */
		public static final class ByteBuilder {
			public byte[] toByteArray() {
				return buffer.toByteArray();
			}

			/**
			 * @param bytes
			 *            bytes to append
			 * @return
			 */
			public ByteBuilder append(final byte... bytes) {
				try {
					// The write(byte[]) inherited from OutputStream declares IOException, so the
					// call needs this catch; the bytes go to the in-memory buffer.
					buffer.write(bytes);
				} catch (IOException e) {
					e.printStackTrace();
				}

				return this;
			}

			private ByteBuilder() {
				buffer = new ByteArrayOutputStream();
			}

			private ByteBuilder(final int byteArrayInitialSize) {
				buffer = new ByteArrayOutputStream(byteArrayInitialSize);
			}

			private ByteArrayOutputStream buffer;
		}
	}

	public static final class Logs {

		/**
		 * 以十六进制输出字节数据的日志。
		 */
		public static final class BytesLog {

			/**
			 * Fixed once by the static block below when the class is initialized and not changed
			 * anywhere in the shown code; every log method checks it first, so no hex string is
			 * built while it is false.
			 */
			private static boolean enabled = false;
			static {
				// 仅当本类的简单名为"BytesLog"时才输出
				final String log1 = BytesLog.class.getSimpleName();
				final String log2 = "BytesLog";
				enabled = log2.equals(log1);
			}

			public static boolean isEnabled() {
				return enabled;
			}

			/**
			 * The list variants format with listToHex and keep its surrounding spaces, while the
			 * array variants below use the trimmed toHexSpaced.
			 */
			public static void logVerboseList(String TAG, String msg,
					List<Byte> byteBuffer) {
				if (enabled) {
					Log.v(TAG, msg + ByteUtils.listToHex(byteBuffer));
				}
			}

			public static void logWarnList(String TAG, String msg,
					List<Byte> byteBuffer) {
				if (enabled) {
					Log.w(TAG, msg + ByteUtils.listToHex(byteBuffer));
				}
			}

			public static void logInfoList(String TAG, String msg,
					List<Byte> byteBuffer) {
				if (enabled) {
					Log.i(TAG, msg + ByteUtils.listToHex(byteBuffer));
				}
			}

			public static void logDebugList(String TAG, String msg,
					List<Byte> byteBuffer) {
				if (enabled) {
					Log.d(TAG, msg + ByteUtils.listToHex(byteBuffer));
				}
			}

			public static void logErrorList(String TAG, String msg,
					List<Byte> byteBuffer) {
				if (enabled) {
					Log.e(TAG, msg + ByteUtils.listToHex(byteBuffer));
				}
			}

			public static void logAssertList(String TAG, String msg,
					List<Byte> byteBuffer) {
				if (enabled) {
					// ASSERT level is written through println with the level passed explicitly.
					Log.println(Log.ASSERT, TAG, msg + ByteUtils.listToHex(byteBuffer));
				}
			}

			public static void logVerboseBytes(String TAG, String msg,
					byte[] byteBuffer) {
				if (enabled) {
					Log.v(TAG, msg + ByteUtils.toHexSpaced(byteBuffer));
				}
			}

			public static void logWarnBytes(String TAG, String msg,
					byte[] byteBuffer) {
				if (enabled) {
					Log.w(TAG, msg + ByteUtils.toHexSpaced(byteBuffer));
				}
			}

			public static void logInfoBytes(String TAG, String msg,
					byte[] byteBuffer) {
				if (enabled) {
					Log.i(TAG, msg + ByteUtils.toHexSpaced(byteBuffer));
				}
			}

			public static void logDebugBytes(String TAG, String msg,
					byte[] byteBuffer) {
				if (enabled) {
					Log.d(TAG, msg + ByteUtils.toHexSpaced(byteBuffer));
				}
			}

			public static void logErrorBytes(String TAG, String msg,
					byte[] byteBuffer) {
				if (enabled) {
					Log.e(TAG, msg + ByteUtils.toHexSpaced(byteBuffer));
				}
			}

			public static void logAssertBytes(String TAG, String msg,
					byte[] byteBuffer) {
				if (enabled) {
					Log.println(Log.ASSERT, TAG, msg + ByteUtils.toHexSpaced(byteBuffer));
				}
			}

		}
	}
}
