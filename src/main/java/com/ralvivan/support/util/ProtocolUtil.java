/*
 * Runs request/response exchanges with a serial device and matches received byte frames against
 * ordered field layouts. Each command subclass of CommandExecutor receives responses through
 * onResponse, and either queues them (QueueCommand, BlockingCommand) or hands them to a callback
 * (CallbackCommand). The timed commands transmit the encoded parameter, then wait up to their
 * timeout by polling their queue in 10 ms slices, and pass what arrives to parseResponse.
 * AbortableCommand lets one command set an abort flag on its sibling commands; a sibling's wait
 * loop then throws AbortException, which the timed commands catch, returning null. FrameSequence
 * and FrameParser match a byte list field by field, each field consuming its own length before the
 * rest goes to the next field.
 */
package com.ralvivan.support.util;

import android.os.SystemClock;

import com.ralvivan.support.util.SerialCommandProcessor.ByteUtils;
import com.ralvivan.support.util.SerialCommandProcessor.CommandExecutor;
import com.ralvivan.support.util.SerialCommandProcessor.TypedResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ProtocolUtil {
	public static final class FrameChain {
		public static final class FrameSequence {
			/**
			 * Fields in match order; the constructor back-links each one to this sequence so a
			 * field can look up its siblings by type.
			 */
			private final ArrayList<FrameField> fields = new ArrayList<FrameField>();

			private FrameSequence(FrameField... fields) {
				for (int i = 0; i < fields.length; ++i) {
					fields[i].setOwner(this);
					this.fields.add(fields[i]);
				}
			}

			protected static final FrameSequence create(FrameField... fields) {
				return new FrameSequence(fields);
			}

			/**
			 * Returns the first field that is an instance of type, so a second field of the same
			 * class can never be returned; throws IllegalArgumentException when none matches.
			 */
			public final <T> T getField(Class<T> type) {
				for (int i = 0; i < fields.size(); ++i) {
					if (type.isInstance(fields.get(i)))
						return (T) fields.get(i);
				}
				throw new IllegalArgumentException();
			}

			/**
			 * Works on a copy of frame, narrowing a subList view past each field as it goes. For
			 * example, fields of length 2 and 3 on a 6-byte frame see bytes 0..5 and 2..5; the
			 * leftover trailing byte does not make the match fail.
			 */
			public final boolean matches(List<Byte> frame) {
				List<Byte> sub = new ArrayList<Byte>();
				sub.addAll(frame);
				for (int i = 0; i < fields.size(); ++i) {
					if (!fields.get(i).matches(sub))
						return false;
					// getLength is asked only after the field has matched, so a field may report a
					// length that depends on the bytes it just read.
					sub = sub.subList(fields.get(i).getLength(), sub.size());
				}
				return true;
			}

			abstract public static class FrameField {
				/**
				 * Set only by the FrameSequence constructor; for a field never passed to one,
				 * getField throws NullPointerException.
				 */
				FrameSequence owner;

				private final void setOwner(FrameSequence owner) {
					this.owner = owner;
				}

				final protected <T> T getField(Class<T> type) {
					return this.owner.getField(type);
				}

				abstract protected boolean matches(List<Byte> frame);

				abstract public byte[] getBytes();

				abstract public int getLength();
			}
		}
	}

	public static abstract class TimedCommand<ResponseType extends Enum<ResponseType>, MyResponse extends TypedResponse<ResponseType>, Parameter, Result>
			extends BlockingCommand<ResponseType, MyResponse, Parameter, Result> {
		private final long timeout;

		public TimedCommand(long timeout, AbortAction action, AbortMode mode,
				ResponseType... types) {
			super(action, mode, types);
			this.timeout = timeout;
		}

		@Override
		final public Result execute(Parameter param) {
			// reset runs before clear, and clear empties the queue so that a response left over
			// from an earlier run is not taken as this run's answer.
			this.reset();
			this.clear();
			return this.handle(param);
		}

		@Override
		final protected Result handle(Parameter param) {
			// When waitResponse times out it returns null and parseResponse receives that null, so
			// implementations must accept it; an AbortException leaves the result null.
			Result result = null;
			try {
				this.transmit(this.encode(param));
				result = this.parseResponse(this.waitResponse(this.timeout));
			} catch (AbortException e) {
				e.printStackTrace();
			}
			return result;
		}

		abstract protected byte[] encode(Parameter param);

		abstract protected Result parseResponse(MyResponse response);

		public long getTimeout() {
			return this.timeout;
		}
	}

	/**
	 * Unlike TimedCommand, this variant waits with pollResponse, where an interrupt escapes as an
	 * unchecked throw, and it empties the queue inside reset.
	 */
	public static abstract class TimedAbortableCommand<ResponseType extends Enum<ResponseType>, MyResponse extends TypedResponse<ResponseType>, Parameter, Result>
			extends BlockingCommand<ResponseType, MyResponse, Parameter, Result> {
		private final long timeout;

		public TimedAbortableCommand(long timeout, AbortAction action, AbortMode mode,
				ResponseType... types) {
			super(action, mode, types);
			this.timeout = timeout;
		}

		@Override
		final public Result execute(Parameter param) {
			this.reset();
			return this.handle(param);
		}

		@Override
		final protected Result handle(Parameter param) {
			Result result = null;
			try {
				this.transmit(this.encode(param));
				result = this.parseResponse(this.pollResponse(this.timeout));
			} catch (AbortException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void reset() {
			// Subclasses that call reset now get both the abort-flag reset and the queue flush.
			super.reset();
			clear();
		}

		protected abstract byte[] encode(Parameter param);

		abstract protected Result parseResponse(MyResponse response);
	}

	public static abstract class QueueCommand<ResponseType extends Enum<ResponseType>, MyResponse extends TypedResponse<ResponseType>, Parameter, Result>
			extends CommandExecutor<ResponseType, MyResponse, Parameter, Result> {
		/**
		 * Filled by onResponse and drained by the poll and wait methods; LinkedBlockingQueue
		 * allows a producer and a consumer on different threads.
		 */
		private final LinkedBlockingQueue<MyResponse> queue = new LinkedBlockingQueue<MyResponse>();

		public QueueCommand(ResponseType... types) {
			super(types);
		}

		/**
		 * 弹出 数据冲刷队列中的第一项数据
		 *
		 * @return 在超时时间内有收到数据，则返回第一项，否则返回空
		 */
		public final MyResponse pollResponse(long timeout) {
			// Returns null at once when enabled is false.
			try {
				MyResponse result = null;
				if (enabled) {
					// Above 10 ms, polls in 10 ms slices until a response or the deadline, which
					// is checked after each poll, so the wait may run up to 10 ms past it. Any
					// timeout of 10 or less gets one 10 ms poll, so a timeout of 5 still waits up
					// to 10 ms.
					if (timeout > 10) {
						long time = SystemClock.elapsedRealtime() + timeout;
						while (result == null) {
							result = queue.poll(10, TimeUnit.MILLISECONDS);
							if (SystemClock.elapsedRealtime() >= time)
								break;
						}
					} else {
						result = queue.poll(10, TimeUnit.MILLISECONDS);
					}
				}
				return result;
			} catch (InterruptedException e) {
				// An InterruptedException leaves this method unchecked and is not caught here.
				throw sneakyThrow(e);
			}
		}

		@Override
		final protected void onResponse(MyResponse response) {
			this.queue.add(response);
		}

		/**
		 * Non-blocking take of the head of the queue; null when empty, IllegalStateException when
		 * not enabled.
		 */
		public final MyResponse createHandler() {
			if (!enabled)
				throw new IllegalStateException();
			return this.queue.poll();
		}

		/**
		 * Unlike pollResponse, an interrupt is swallowed and the loop keeps polling until the
		 * deadline. A timeout of 0 still makes one 10 ms poll before the deadline check ends the
		 * loop.
		 */
		public final MyResponse waitResponse(long timeout) {
			MyResponse result = null;
			boolean interrupted = false;
			if (enabled) {
				long time = SystemClock.elapsedRealtime() + timeout;
				while (result == null) {
					try {
						result = this.queue.poll(10, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						interrupted = true;
						e.printStackTrace();
					}
					if (SystemClock.elapsedRealtime() >= time)
						break;
				}
			}
			// Restores the interrupt status that the caught InterruptedException cleared, so
			// callers can still see it.
			if (interrupted)
				Thread.currentThread().interrupt();
			return result;
		}

		public final void clear() {
			this.queue.clear();
		}

		// 不声明受检异常而将其原样抛出
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// The generic cast is unchecked, so the checked exception is thrown as is without a
			// throws clause.
			throw (T) thrown;
		}
	}

	/**
	 * 阻塞调用方法类 需要接收设备返回值 有超时时间配置
	 */
	public static abstract class BlockingCommand<ResponseType extends Enum<ResponseType>, MyResponse extends TypedResponse<ResponseType>, Parameter, Result>
			extends AbortableCommand<ResponseType, MyResponse, Parameter, Result> {
		private final LinkedBlockingQueue<MyResponse> queue = new LinkedBlockingQueue<MyResponse>();

		public BlockingCommand(AbortAction action, AbortMode mode, ResponseType... types) {
			super(action, mode, types);
		}

		/**
		 * 弹出数据冲刷队列中的第一项数据
		 *
		 * @return 在超时时间内有收到数据，则返回第一项，否则返回空
		 */
		final protected MyResponse pollResponse(long timeout) {
			// Checks run in order abort, deadline, then poll: a timeout of 0 or less returns null
			// without polling, and an abort flag set by a sibling is seen within about one 10 ms
			// slice.
			try {
				MyResponse result = null;
				if (enabled) {
					long time = SystemClock.elapsedRealtime() + timeout;
					while (result == null) {
						// getDataListener is true only in Abotable mode, and isRunning returns the
						// abort flag, so only abortable commands that a sibling has flagged throw
						// here.
						if (this.getDataListener() && this.isRunning())
							throw new AbortException();
						if (SystemClock.elapsedRealtime() >= time)
							break;
						result = queue.poll(10, TimeUnit.MILLISECONDS);
					}
				}
				return result;
			} catch (InterruptedException e) {
				throw sneakyThrow(e);
			}
		}

		@Override
		public Result execute(Parameter param) {
			this.reset();
			return this.handle(param);
		}

		@Override
		final protected void onResponse(MyResponse response) {
			this.queue.add(response);
		}

		final protected void onDone() {
		}

		/**
		 * 在超时时间内等待响应 等待过程中可被中止
		 */
		final protected MyResponse waitResponse(long timeout) {
			MyResponse result = null;
			boolean interrupted = false;
			if (enabled) {
				long time = SystemClock.elapsedRealtime() + timeout;
				while (result == null) {
					// The throw skips the restore at the end of the method, so the interrupt
					// status is restored here first.
					if (this.getDataListener() && this.isRunning()) {
						if (interrupted)
							Thread.currentThread().interrupt();
						throw new AbortException();
					}
					if (SystemClock.elapsedRealtime() >= time)
						break;
					try {
						result = this.queue.poll(10, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						interrupted = true;
						e.printStackTrace();
					}
				}
			}
			if (interrupted)
				Thread.currentThread().interrupt();
			return result;
		}

		final protected void clear() {
			this.queue.clear();
		}

		// 不声明受检异常而将其原样抛出
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * 可以终止的调用方法类
	 */
	public static abstract class AbortableCommand<ResponseType extends Enum<ResponseType>, MyResponse extends TypedResponse<ResponseType>, Parameter, Result>
			extends CommandExecutor<ResponseType, MyResponse, Parameter, Result> {
		private final AbortAction action; // 是否可中止其它执行器
		private final AbortMode mode; // 是否允许被中止
		/**
		 * Commands that abortSiblings will flag; null until setSiblings is called.
		 */
		private AbortableCommand<ResponseType, MyResponse, Parameter, Result>[] siblings;
		/**
		 * volatile so that a flag written by a sibling on another thread is seen by this command's
		 * wait loop.
		 */
		private volatile boolean aborted; // 是否终止

		public AbortableCommand(AbortAction action, AbortMode mode, ResponseType... types) {
			super(types);
			if (action == null || mode == null) {
				throw new IllegalArgumentException("必须明确两个中止模式");
			}
			this.action = action;
			this.mode = mode;

		}

		@Override
		public Result execute(Parameter param) {
			this.reset();
			return this.handle(param);
		}

		/**
		 * 分配有可终止方法调用对应配置
		 */
		final public void setSiblings(AbortableCommand<ResponseType, MyResponse, Parameter, Result>... siblings) {
			// Only Abort commands may have siblings; the list must be non-empty, hold no nulls and
			// hold only Abotable commands, and it is cloned so later changes to the caller's array
			// have no effect.
			if (action == AbortAction.Unabort)
				throw new IllegalStateException();
			if (siblings == null || siblings.length == 0)
				throw new IllegalArgumentException("没有找到任何本执行器可以中止的其它执行器");
			for (int i = 0; i < siblings.length; ++i) {
				if (siblings[i] == null)
					throw new NullPointerException("what it's means null?");
				if (siblings[i].mode != AbortMode.Abotable)
					throw new IllegalArgumentException("发现不允许被中止的执行器");
			}
			this.siblings = siblings.clone();
		}

		abstract protected Result handle(Parameter param);

		protected void reset() {
			// The abort flag is cleared only in Abotable mode, the only mode in which it is read.
			if (this.getDataListener())
				this.aborted = false;
			this.connectToDispatcher();
		}

		final protected boolean getDataListener() {
			return this.mode == AbortMode.Abotable ? true : false;
		}

		/**
		 * Synchronized, so when two commands abort this one together, only the first sets the flag
		 * and calls start; throws for Unabortable commands.
		 */
		final protected synchronized void getErrorListener() {
			if (!this.getDataListener())
				throw new IllegalStateException();
			if (this.isRunning() == false) {
				this.aborted = true;
				this.start();
			}
		}

		protected void start() {

		}

		final protected boolean isRunning() {
			if (!this.getDataListener())
				throw new IllegalStateException();
			return this.aborted;
		}

		/**
		 * Returns true and clears the flag only if it was set; throws for Unabortable commands.
		 */
		protected final boolean stop() {
			boolean result = false;
			if (this.mode == AbortMode.Unabortable)
				throw new IllegalStateException();
			if (this.aborted) {
				result = true;
				this.aborted = false;
			}
			return result;
		}

		/**
		 * 中止已经分配的可中止方法调用
		 */
		final protected void abortSiblings() {
			// Throws for Unabort commands; does nothing if setSiblings was never called; otherwise
			// sets each sibling's abort flag.
			if (this.action == AbortAction.Unabort)
				throw new IllegalStateException();
			if (this.siblings != null && this.siblings.length > 0) {
				for (AbortableCommand<ResponseType, MyResponse, Parameter, Result> sibling : this.siblings) {
					sibling.getErrorListener();
				}
			}
		}

		public static enum AbortAction {
			Abort, Unabort
		}

		public static enum AbortMode {
			Abotable, Unabortable
		}

		public static final class AbortException extends RuntimeException {
			private static final long serialVersionUID = 1939086313614498127L;

			public AbortException() {
				super();
			}

			public AbortException(String detailMessage) {
				super(detailMessage);
			}

			public AbortException(String detailMessage, Throwable throwable) {
				super(detailMessage, throwable);
			}

			public AbortException(Throwable throwable) {
				super(throwable);
			}

		}
	}

	/**
	 * 帧解析器
	 */
	public static abstract class FrameParser<T> extends TypedResponse<T> {
		/**
		 * First step of the chain; matches throws IllegalStateException while it is null.
		 */
		private ParseStep<?> head;

		/**
		 * Links each step to the one after it and returns this for chaining; the last step's next
		 * link is left as it was.
		 */
		public FrameParser<T> chain(ParseStep<?>... steps) {
			if (steps == null || steps.length == 0)
				throw new IllegalArgumentException();
			head = steps[0];
			for (int i = 0; i < steps.length - 1; ++i)
				steps[i].setNext(steps[i + 1]);
			return this;
		}

		/**
		 * Any exception from a step is printed and reported as no match.
		 */
		public boolean matches(List<Byte> frame) {
			if (head == null)
				throw new IllegalStateException();
			try {
				return head.matches(frame);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		abstract public int getLength();

		private abstract static class FieldBase<T> {
			FieldBase() {
			}

			/**
			 * Appends each field's getBytes in argument order.
			 */
			protected static byte[] concat(FieldBase<?>... fields) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for (int i = 0; i < fields.length; ++i) {
					try {
						bos.write(fields[i].getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return bos.toByteArray();
			}

			abstract public int getLength();

			abstract public byte[] getBytes();
		}

		private abstract static class ValueStep<T> extends FieldBase<T> {
			public abstract T getValue();
		}

		private abstract static class StepBase<T> extends ValueStep<T> {
			private StepBase() {
			}

			abstract boolean matches(List<Byte> frame);
		}

		/**
		 * 解析步骤 解析过程中只关注于指定的pattern字节部分判定是否匹配 如果匹配成功 则相当于当前步骤结束
		 */
		public static abstract class ParseStep<T> extends StepBase<T> {
			ParseStep<?> next;
			/**
			 * Cleared at the start of every match; the subclasses' getLength, getBytes and
			 * getParsed throw while it is false.
			 */
			boolean matched = false;

			public ParseStep() {
			}

			final <NextStep extends ParseStep<?>> NextStep setNext(NextStep next) {
				this.next = next;
				return next;
			}

			@Override
			final boolean matches(List<Byte> frame) {
				try {
					this.matched = false;
					if (this.matchValue(frame)) {
						matched = true;
						if (next != null)
							this.matched = next.matches(frame.subList(this.getLength(), frame.size()));
					}
					return this.matched;
				} catch (Exception e) {
					e.printStackTrace();
					this.matched = false;
				}
				return false;
			}

			abstract public boolean matchValue(List<Byte> frame);
		}

		/**
		 * 固定模式解析步骤
		 */
		public static final class ConstantParser extends ParseStep<byte[]> {
			/**
			 * A null argument becomes an empty pattern, which matches any frame with length 0.
			 */
			private final byte[] expected;

			public ConstantParser(byte... expected) {
				if (expected == null)
					this.expected = new byte[0];
				else
					this.expected = expected.clone();
			}

			@Override
			final public int getLength() {
				if (!matched)
					throw new IllegalStateException("not parsed");
				return this.expected.length;
			}

			@Override
			final public boolean matchValue(List<Byte> frame) {
				// A frame shorter than the pattern fails; the bytes are compared one by one from
				// the start of the frame.
				if (frame.size() < this.expected.length)
					return false;
				for (int i = 0; i < this.expected.length; ++i) {
					if (frame.get(i) != this.expected[i])
						return false;
				}
				return true;
			}

			@Override
			final public byte[] getBytes() {
				if (!matched)
					throw new IllegalStateException("not parsed");
				return this.expected.clone();
			}

			@Override
			public byte[] getValue() {
				return getParsed();
			}

			final public byte[] getParsed() {
				if (!matched)
					throw new IllegalStateException("not parsed");
				return this.getBytes();
			}
		}

		/**
		 * 多匹配字节
		 */
		@Deprecated
		public static final class MultiMatchParser extends ParseStep<byte[]> {
			private final byte[][] patterns;
			private byte[] matchedBytes;

			/**
			 * 续接指定列表中的任意一个字节串的存在序列 如果该字节串 存在于数据包的对应位置 则当前链表匹配成功
			 */
			public MultiMatchParser(byte[]... patterns) {
				// All patterns must be non-empty and of equal length, so the length of the first
				// one fixes the window size.
				if (patterns == null || patterns.length == 0)
					throw new IllegalArgumentException();
				this.patterns = new byte[patterns.length][];
				// 检测合法
				for (int i = 0; i < patterns.length; i++) {
					if (patterns[i] == null || patterns[i].length == 0)
						throw new IllegalArgumentException();
					this.patterns[i] = patterns[i].clone();
				}
				// 检测所有字段长度一致
				int patterns_length = this.patterns[0].length;
				for (int i = 1; i < patterns.length; i++) {
					if (this.patterns[i].length != patterns_length)
						throw new IllegalArgumentException();
				}
			}

			@Override
			public int getLength() {
				if (!matched)
					throw new IllegalStateException("not parsed");
				if (this.matchedBytes == null)
					throw new IllegalStateException();
				return this.matchedBytes.length;
			}

			@Override
			public boolean matchValue(List<Byte> frame) {
				if (frame.size() < this.patterns[0].length)
					return false;
				// Copies the first window of the frame before any pattern is tested, so
				// matchedBytes holds the last window tried even when the match fails.
				this.matchedBytes = new byte[this.patterns[0].length];
				for (int i = 0; i < this.matchedBytes.length; ++i) {
					this.matchedBytes[i] = frame.get(i);
				}
				for (int i = 0; i < this.patterns.length; ++i) {
					if (ByteUtils.indexOfBytes(this.matchedBytes, this.patterns[i]) >= 0)
						return true;
				}
				return false;
			}

			@Override
			public byte[] getBytes() {
				if (!matched)
					throw new IllegalStateException("not parsed");
				if (this.matchedBytes == null)
					throw new IllegalStateException();
				return this.matchedBytes.clone();
			}

			@Override
			public byte[] getValue() {
				return getParsed();
			}

			public byte[] getParsed() {
				if (!matched)
					throw new IllegalStateException("not parsed");
				return this.getBytes();
			}
		}

		/**
		 * 定长解析步骤
		 */
		public static final class FixedLengthParser extends ParseStep<byte[]> {
			/**
			 * Accepts any byte values; matching fails only when the frame is shorter than length,
			 * which must be positive.
			 */
			private final int length;
			private byte[] data;

			public FixedLengthParser(int length) {
				if (length <= 0)
					throw new IllegalArgumentException();
				this.length = length;
			}

			@Override
			public int getLength() {
				if (!matched)
					throw new IllegalStateException("not parsed");
				if (this.data == null)
					throw new IllegalStateException();
				return this.data.length;
			}

			@Override
			public boolean matchValue(List<Byte> frame) {
				if (frame.size() < this.length)
					return false;
				this.data = new byte[this.length];
				for (int i = 0; i < this.data.length; ++i) {
					this.data[i] = frame.get(i);
				}
				return true;
			}

			@Override
			public byte[] getBytes() {
				if (!matched)
					throw new IllegalStateException("not parsed");
				if (this.data == null)
					throw new IllegalStateException();
				return this.data.clone();
			}

			@Override
			public byte[] getValue() {
				return getParsed();
			}

			public byte[] getParsed() {
				if (!matched)
					throw new IllegalStateException("not parsed");
				return this.getBytes();
			}

		}
	}

	public abstract static class CallbackCommand<ResponseType extends Enum<ResponseType>, MyResponse extends TypedResponse<ResponseType>, Parameter, Result>
			extends CommandExecutor<ResponseType, MyResponse, Parameter, Result> {
		/**
		 * With no callback set, responses are dropped.
		 */
		private Callback<MyResponse> callback;

		public CallbackCommand(ResponseType[] types) {
			super(types);
		}

		@Override
		final protected void onResponse(MyResponse response) {
			// Read once into a local so the null check and the call use the same reference even if
			// createFromSerialConfig replaces it meanwhile.
			Callback<MyResponse> callback = this.callback;
			if (callback != null)
				callback.onResponse(response);
		}

		/**
		 * Sets the response callback; null stops delivery.
		 */
		final public void createFromSerialConfig(Callback<MyResponse> callback) {
			this.callback = callback;
		}

		public static abstract class Callback<MyResponse> {
			abstract protected void onResponse(MyResponse response);
		}

	}
}
