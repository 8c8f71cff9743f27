/*
 * Frames messages for the local sockets. Each payload sent by ProtocolClient or ProtocolServer is
 * wrapped in a Packet. Incoming bytes are appended to a buffer per connection, from which parseAll
 * removes each complete packet and delivers its payload. Partial packets stay buffered until more
 * bytes arrive. Bytes that cannot start a valid packet are dropped one at a time. Both sides turn
 * the service name into a socket name with servicePath, so they meet only on equal names. Frames
 * gives two payload layouts, type-length-value and type-value.
 */
package com.ralvivan;

import com.ralvivan.LocalSockets.LocalClient;
import com.ralvivan.LocalSockets.LocalClient.ClientListener;
import com.ralvivan.LocalSockets.LocalServer;
import com.ralvivan.LocalSockets.LocalServer.ServerListener;
import com.ralvivan.support.util.SerialCommandProcessor.ByteUtils;
import com.ralvivan.support.util.SerialCommandProcessor.Logs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <pre>
 * 0x01 0x03 0x07 0x0F 0x1F 0x3F 0x7F 0xFF [version 4 bytes] [length 4 bytes]
 * [payload] [hash 2 bytes] 0xFF 7F 3F 1F 0F 07 03 01
 * 共计：length+26Bytes
 * 
 * [version] 可用于版本管理：暂时固定为0
 * [hash] 对[payload]计算哈希后截取为2字节
 * 
 * </pre>
 * 
 */
public class Protocol {
	/**
	 * Every outgoing packet carries version code 0, Normal.
	 */
	private final static Packet framePacket(byte[] payload) {
		return new Packet(Packet.PacketVersion.Normal.getCode(), payload);
	}
	private static class Packet {
		
		public static enum PacketVersion {
			Normal(0), Unknown(-1);
			private PacketVersion(int code) {
				this.code = code;
			}

			public static PacketVersion fromCode(int code) {
				PacketVersion[] all = PacketVersion.values();
				for (int i = 0; i < all.length; i++) {
					if (code == all[i].getCode()) { return all[i]; }
				}
				return PacketVersion.Unknown;
			}

			/**
			 * @return code
			 */
			public final int getCode() {
				return code;
			}

			/**
			 * eg: 0, unknown=-1
			 */
			private final int code;
		}
		
		private Packet(int version, byte[] payload) {
			// Unknown codes become Unknown. The payload is cloned, so later changes to the
			// caller's array do not alter the packet.
			this.version = PacketVersion.fromCode(version);
			this.payload = payload.clone();
		}
		PacketVersion version;
		byte[] payload;

		/**
		 * @param bs little endian, in order from low byte to high
		 */
		static final int readInt(byte... bs) {
			// The masks drop sign extension from the promoted bytes. Example: 10 01 00 00 gives
			// 0x0110 = 272. A top byte of 0x80 or more gives a negative result, which parseOne
			// rejects as a length.
			return (bs[0] & 0X000000FF) | ((bs[1] << 8) & 0X0000FFFF)
					| ((bs[2] << 16) & 0X00FFFFFF) | ((bs[3] << 24) & 0XFFFFFFFF);
		}

		/**
		 * @param value
		 * @return 4 bytes,little endian from lower to higer
		 */
		static final byte[] intToBytes(int value) {
			byte[] ret = new byte[4];
			for (int i = 0; i < ret.length; i++) {
				// Little endian. Example: 258 gives 02 01 00 00.
				ret[i] = (byte) (value >> (i * 8));
			}
			return ret;
		}

		/**
		 * Returns null only if a stream write throws.
		 */
		static byte[] concat(byte[]... values) {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			try {
				for (int i = 0; i < values.length; i++) {
					s.write(values[i]);
				}
				return s.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		public static final void parseAll(List<Byte> buf, List<Packet> packes) {
			// Stops at the first false, leaving any incomplete packet at the front of buf.
			while (parseOne(buf, packes)) {
				continue;
			}
		}
		/**
		 * 从buf中解析一个包，成功时返回true
		 */
		static final boolean parseOne(List<Byte> buf, List<Packet> packe) {
			// Each continue drops buf's first byte and rescans a fresh copy, so the search resumes
			// at the next possible header.
			do {
				byte[] ba = ByteUtils.listToByteArray(buf);
				final int header_pos = ByteUtils.indexOfBytes(ba, headerBytes);
				if (header_pos < 0) { return false; }
				if (header_pos != 0) {
					// Bytes before the header cannot belong to a packet.
					buf.subList(0, header_pos).clear();// Skip the wrong parts
					ba = ByteUtils.listToByteArray(buf);
				}
				// 16 bytes: an 8-byte header, a 4-byte version whose width paddingBytes gives, and
				// a 4-byte length.
				final int tailLeastBytes = headerBytes.length
						+ paddingBytes.length + 4;
				if (ba.length < tailLeastBytes) { return false; }
				int cursor = headerBytes.length;
				final int version = readInt(ba[cursor++], ba[cursor++],
						ba[cursor++], ba[cursor++]);
				final int payloadLength = readInt(ba[cursor++], ba[cursor++],
						ba[cursor++], ba[cursor++]);
				// The upper bound keeps the sums below from overflowing int. A negative or
				// oversized length marks a false header, so one byte is dropped.
				if (payloadLength < 0
						|| payloadLength > Integer.MAX_VALUE
								- (headerBytes.length + paddingBytes.length + 4
										+ Packet.trailerBytes.length + 2)) {
					buf.remove(0);
					continue;
				}
				int tailPayloadBytes = headerBytes.length
						+ paddingBytes.length + 4 + payloadLength
						+ trailerBytes.length;
				final int payloadBytesStart = headerBytes.length
						+ paddingBytes.length + 4;
				final int payloadBytesEnd = payloadBytesStart + payloadLength;
				if (ba.length < tailPayloadBytes) { return false; }
				final byte[] payloadBytes = ByteUtils
						.listToByteArray(buf.subList(payloadBytesStart,
								payloadBytesEnd));
				// The 8 bytes right after the payload. They are searched for the first
				// trailerCompletedBytesLength trailer bytes.
				final byte[] trailerBytes = ByteUtils.subBytes(ba,
						payloadBytesEnd, payloadBytesEnd
								+ Packet.trailerBytes.length);
				// Index 0 means the trailer follows the payload directly and no hash is checked.
				// Index 2 means two hash bytes come first. Example: a 3-byte payload spans 16 to
				// 18, the hash sits at 19 and 20, and the trailer starts at 21, so the match is at
				// 2 and the frame is 29 bytes.
				switch (ByteUtils.indexOfBytes(
						trailerBytes,
						ByteUtils.subBytes(Packet.trailerBytes, 0,
								Packet.trailerCompletedBytesLength))) {
				case 0:
					break;
				case 2:// 2 hash bytes precede the trailer
					tailPayloadBytes += 2;
					if (ba.length < tailPayloadBytes) { return false; }
					final byte[] Actual = ByteUtils.subListToBytes(buf,
							payloadBytesEnd, payloadBytesEnd + 2);
					// A hash mismatch or a wrong full trailer drops one byte and rescans.
					if (!ByteUtils.equalBytes(transformPayload(payloadBytes),
							Actual)) {
						buf.remove(0);
						continue;
					}
					if (!ByteUtils.equalBytes(ByteUtils.subBytes(ba,
							payloadBytesEnd + 2, payloadBytesEnd + 2
									+ Packet.trailerBytes.length),
							Packet.trailerBytes)) {
						buf.remove(0);
						continue;
					}
					break;
				// Any other position means the trailer is not where the length says it should be.
				default:
					buf.remove(0);
					continue;
				}
				Packet p = new Packet(version, payloadBytes);
				// The frame is removed before the version check. A packet with another version is
				// consumed but not delivered, and the false ends this parseAll round.
				buf.subList(0, tailPayloadBytes).clear();// 消费
				if ((version != Packet.PacketVersion.Normal.getCode())) { return false; }
				packe.add(p);
				return true;
			} while (true);
		}

		private static final byte[] trailerBytes = new byte[] { (byte) 0xff,
				0x7f, 0x3f, 0x1f, 0xf, 0x7, 0x3, 1 };
		private static final byte[] headerBytes = new byte[] { 1, 3, 7, 0x0f,
				0x1f, 0x3f, 0x7f, (byte) 0xff };
		private static final byte[] paddingBytes = new byte[] { 0, 0, 0, 0 };

		/**
		 * ByteUtils reduces the payload hash to 2 bytes. toBytes writes them, and parseOne
		 * compares against them.
		 */
		public static byte[] transformPayload(byte[] payload) {

			final byte[] ret = ByteUtils.longToBytes(ByteUtils.hashBytes(payload), 2);
			return ret;
		}

		/**
		 * The hash sits between payload and trailer, so parseOne reads this output through its
		 * index-2 branch.
		 */
		public byte[] toBytes() {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try {
				buffer.write(headerBytes);
				buffer.write(intToBytes(version.getCode()));
				buffer.write(intToBytes(payload.length));
				buffer.write(payload);
				buffer.write(transformPayload(payload));
				buffer.write(trailerBytes);
				return buffer.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		private static final int trailerCompletedBytesLength = 6;

	}

	/**
	 * Client and server both pass their service name through here.
	 */
	private final static String servicePath(String name) {
		return "com.ralvivan.lc.services." + name;
	}

	private final static class Frames {

		public static enum FrameKind {
			Tlv, Tv,
		}

		/**
		 * <pre>
		 * type + payload(length) -> [type] [length] ([payload])
		 * </pre>
		 */
		public final static class TlvFrame implements Frame {
			private int type;
			private byte[] payload;

			public TlvFrame(int type, byte[] payload) {
				this.type = type;
				this.payload = payload;
			}
			public final static TlvFrame parse(byte[] data) {
				return null;
			}

			/**
			 * @return the type
			 */
			public int getType() {
				return type;
			}

			/**
			 * @return size from, 0+
			 */
			public int payloadLength() {
				return payload.length;
			}

			/**
			 * @return defencive copy
			 */
			public byte[] copyPayload() {
				return payload.clone();
			}

			@Override
			public byte[] encode() {
				return Packet.concat(Packet.intToBytes(type),
						Packet.intToBytes(payload.length), payload);
			}

		}

		/**
		 * Like TlvFrame but without the length: the payload runs to the end of the data.
		 */
		public final static class TvFrame implements Frame {

			private int type;
			private byte[] payload;

			public TvFrame(int type, byte[] payload) {
				this.type = type;
				this.payload = payload;
			}

			public static final Decoder<TvFrame> decoder() {
				return new Decoder<TvFrame>() {

					@Override
					public TvFrame decode(byte[] packetPayload) {
						return parse(packetPayload);
					}

					private TvFrame parse(byte[] packetPayload) {
						// Fewer than 4 bytes cannot hold the type, so null is returned.
						if (packetPayload.length < 4) { return null; }
						// The type comes from the first 4 bytes. The payload is bytes 4 to the
						// end, since length - 4 + 4 is the length.
						return new TvFrame(
								Packet.readInt(packetPayload),
								ByteUtils.subBytes(packetPayload, 4,
										packetPayload.length - 4 + 4));
					}

				};
			}

			/**
			 * @return the type
			 */
			public int getType() {
				return type;
			}

			/**
			 * @return size from, 0+
			 */
			public int payloadLength() {
				return payload.length;
			}

			/**
			 * @return defencive copy
			 */
			public byte[] copyPayload() {
				return payload.clone();
			}

			@Override
			public byte[] encode() {
				return Packet.concat(Packet.intToBytes(type), payload);
			}

		}

	}

	/**
	 * Wraps a LocalClient on the service path. send frames the data. Received chunks collect in a
	 * buffer owned by the wrapping listener, and the caller's onData gets one call per complete
	 * packet payload.
	 */
	public static final class ProtocolClient extends Protocol {

		private final LocalClient client;

		ProtocolClient(final String servicename, final ClientListener listener) {
			super();
			if (servicename == null) { throw new IllegalArgumentException(); }
			if (listener == null) { throw new IllegalArgumentException(); }
			this.client = new LocalClient(servicePath(servicename),
					new ClientListener() {
						// Only the client's reader thread calls onData, so a single thread uses
						// this buffer.
						ArrayList<Byte> buf = new ArrayList<Byte>();

						@Override
						public void onError(final Exception e) {
							listener.onError(e);
						}

						@Override
						public void onData(final byte[] data) {
							buf.addAll(ByteUtils.toByteList(data));
							final List<Packet> packets = new ArrayList<Protocol.Packet>();
							Packet.parseAll(buf, packets);
							for (int i = 0; i < packets.size(); i++) {
								listener.onData(packets.get(i).payload);
							}
						}

					});
		}

		public final static ProtocolClient create(String servicename,
				ClientListener listener) {
			if (servicename == null) { throw new IllegalArgumentException(); }
			if (listener == null) { throw new IllegalArgumentException(); }
			return new ProtocolClient(servicename, listener);
		}

		public synchronized final void connect() throws IOException {
			client.connect();
		}

		public synchronized final void send(final byte[] data)
				throws IOException {
			client.send(Protocol.framePacket(data).toBytes());
		}

		/**
		 * clientLc 是否尚未初始化
		 */
		public synchronized boolean isStopped() {
			return client.isStopped();
		}

		public boolean isLocked() {
			return client.isLocked();
		}

		public final void disconnect() {
			client.disconnect();
		}

		protected final boolean isReading() {
			return client.isReading();
		}

	}

	interface Decoder<T> {
		/**
		 * Parse Frame Payload
		 */
		T decode(byte[] packetPayload);
	}

	interface Frame {
		byte[] encode();
	}

	public static final class ProtocolServer extends Protocol {
		private static final String TAG = "LcServerAbstract";
		/**
		 * Field initializers run before the constructor body, so this is already set when it is
		 * passed to LocalServer.
		 */
		private ListenerX socketListener = new ListenerX();
		private final class ListenerX implements ServerListener {

			@Override
			public void onConnected(int clientId) {
				callback.onConnected(clientId);
			}

			@Override
			public void onData(int clientId, byte[] data) {
				Logs.BytesLog.logVerboseBytes(TAG, "读到一些数：", data);
				final List<Packet> packets = new ArrayList<Packet>();
				bufferFor(clientId).addAll(ByteUtils.toByteList(data));
				Packet.parseAll(bufferFor(clientId), packets);
				for (int i = 0; i < packets.size(); i++) {
					callback.onData(clientId, packets.get(i).payload);
				}
			}

			@Override
			public void onError(Exception e) {
				callback.onError(e);
			}

			@Override
			public void onDisconnected(int clientId) {
				synchronized (ProtocolServer.this) {
					cache.remove(clientId);
				}
				callback.onDisconnected(clientId);
			}
		}

		ProtocolServer(final String servicename, final ServerListener listener) {
			if (servicename == null) { throw new IllegalArgumentException(); }
			if (listener == null) { throw new IllegalArgumentException(); }
			this.callback = listener;
			// 10 ms is the idle sleep between polls when no client is readable.
			this.server = new LocalServer(servicePath(servicename), 10,
					socketListener);
		}

		public final static ProtocolServer create(String servicename,
				ServerListener listener) {
			if (servicename == null) { throw new IllegalArgumentException(); }
			if (listener == null) { throw new IllegalArgumentException(); }
			return new ProtocolServer(servicename, listener);
		}

		private ServerListener callback;

		private LocalServer server;

		private final HashMap<Integer, ArrayList<Byte>> cache = new HashMap<Integer, ArrayList<Byte>>();

		/**
		 * The buffer is created on a client's first data. onDisconnected removes it, so a reused
		 * id starts empty.
		 */
		private synchronized List<Byte> bufferFor(int clientId) {
			ArrayList<Byte> buf = cache.get(clientId);
			if (buf == null) {
				buf = new ArrayList<Byte>();
				cache.put(clientId, buf);
			}
			return buf;
		}

		public synchronized final void start() throws IOException {
			server.start();
		}

		/**
		 * 发送数据到Client端
		 * 
		 * @param clientId
		 * @param data
		 * @throws IOException
		 */
		public synchronized final void send(int clientId, byte[] data)
				throws IOException {
			// Writes the framed packet straight to the client's stream. An unknown id gives
			// IllegalStateException.
			OutputStream output = server.clients.findOutput(clientId);
			if (output == null) { throw new IllegalStateException(); }
			output.write(framePacket(data).toBytes());
			output.flush();
		}

		public int[] clientIds() {
			return server.clientIds();
		}

		/**
		 * serverLc 是否尚未启动
		 */
		public synchronized boolean isStopped() {
			return server.isStopped();
		}

		public synchronized final boolean isAcceptAlive() {
			return server.isAcceptAlive();
		}

		public synchronized final boolean isHealthy() {
			return server.isHealthy();
		}

		public synchronized final void stop() {
			server.stop();
		}
	}
}
