// Stand-in for the card-decoding server (cannot be had here): serves each relay connection as
// PROTOCOL.md 5 says, on a loopback port, accepting only the key it was started with.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class CardServer implements AutoCloseable {
	public enum Trailer { NONE, CHECK_CODE, THREE_FIELDS }

	private final String key;
	private final Trailer trailer;
	private final ServerSocket server;
	/** Transport byte, key and flag of the last HELLO, for whoever hosts the server. */
	public volatile String lastHello = "";
	/** How many HELLOs have come in. */
	public volatile int hellos;

	public CardServer(String key, Trailer trailer) throws IOException {
		this.key = key;
		this.trailer = trailer;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::acceptLoop, "card-server");
		accept.setDaemon(true);
		accept.start();
	}

	public String address() {
		return server.getInetAddress().getHostAddress();
	}

	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread session = new Thread(() -> serve(socket), "card-session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static byte[] receive(DataInputStream in, char type) throws IOException {
		int got = in.readUnsignedByte();
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		if (got != type) {
			throw new IOException("expected " + type + ", got " + (char) got);
		}
		return payload;
	}

	private static void send(DataOutputStream out, char type, byte[] payload) throws IOException {
		out.writeByte(type);
		out.writeInt(payload.length);
		out.write(payload);
		out.flush();
	}

	private static String string(DataInputStream hello) throws IOException {
		byte[] bytes = new byte[hello.readUnsignedShort()];
		hello.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			DataInputStream hello = new DataInputStream(new java.io.ByteArrayInputStream(receive(in, 'H')));
			char transport = (char) hello.readUnsignedByte();
			string(hello);
			string(hello);
			String appid = string(hello);
			hello.skipBytes(hello.readUnsignedShort());
			lastHello = transport + " " + appid + " " + hello.readUnsignedByte();
			hellos++;
			if (!key.equals(appid)) {
				send(out, 'E', new byte[] { 0, 0, 0, 2 });
				return;
			}
			try {
				// The frame is assembled straight from the text and photo files as the relay
				// returns them, with no decoding of the card's contents.
				byte[] uid = apduData(transport, ask(in, out, 'C', framed(transport, Hex.bytes("0036000008")), 'c'), 8);
				byte[] read = ask(in, out, 'F', new byte[0], 'f');
				byte[] text = ask(in, out, 'G', new byte[] { 0 }, 'g');
				byte[] photo = ask(in, out, 'G', new byte[] { 1 }, 'g');
				if (read.length != 1 || read[0] != 1 || text.length != 256 || photo.length != 1024) {
					throw new IOException("malformed files");
				}
				byte[] chunks = chunks(cardFrame(text, photo));
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				result.write(chunks.length >> 8);
				result.write(chunks.length);
				result.write(chunks);
				result.write(uid);
				send(out, 'R', result.toByteArray());
			} catch (IOException e) {
				send(out, 'E', new byte[] { 0, 0, 0, 1 });
			}
		} catch (Exception e) {
			// the connection ended
		}
	}

	private static byte[] ask(DataInputStream in, DataOutputStream out, char type, byte[] payload, char answer)
			throws IOException {
		send(out, type, payload);
		return receive(in, answer);
	}

	/** An APDU as the transport carries it: in a reader frame, or bare over NFC. */
	private static byte[] framed(char transport, byte[] apdu) {
		return transport == 'N' ? apdu : Reader.frame(apdu);
	}

	/** The data of a successful answer of the expected length, out of its reader frame if any. */
	private static byte[] apduData(char transport, byte[] reply, int length) throws IOException {
		if (transport != 'N') {
			int declared = Reader.frameLength(reply, reply.length);
			if (declared < 2 || declared > reply.length) {
				throw new IOException("bad frame");
			}
			reply = Arrays.copyOfRange(reply, 2, declared);
		}
		if (reply.length != length + 2 || reply[length] != (byte) 0x90 || reply[length + 1] != 0) {
			throw new IOException("card refused");
		}
		return Arrays.copyOf(reply, length);
	}

	/** AA AA AA 96 69, length, 00 00 90, text and photo lengths, text, photo, XOR check, trailer. */
	private byte[] cardFrame(byte[] text, byte[] photo) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(Hex.bytes("000090"));
		body.write(new byte[] { (byte) (text.length >> 8), (byte) text.length, (byte) (photo.length >> 8), (byte) photo.length });
		body.write(text);
		body.write(photo);
		byte check = 0;
		for (byte b : body.toByteArray()) {
			check ^= b;
		}
		body.write(check);
		// The check code and the signature are plain MD5 and SHA-256 digests computed here. They
		// involve no key, so they only stand in for whatever the card-decoding server really
		// sends, and they prove nothing about its scheme.
		byte[] digest = MessageDigest.getInstance("MD5").digest(Hex.concat(text, photo));
		if (trailer == Trailer.CHECK_CODE) {
			body.write(Hex.bytes("AAAAAAAAAA"));
			body.write(Hex.string(digest).toLowerCase().getBytes(StandardCharsets.US_ASCII));
		} else if (trailer == Trailer.THREE_FIELDS) {
			body.write(Hex.bytes("BBBBBBBBBB"));
			// The UUID and the time tag are fresh on every call, so two reads of the same card
			// never return the same trailer.
			String uuid = UUID.randomUUID().toString();
			String timeTag = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			byte[] signature = MessageDigest.getInstance("SHA-256").digest(
					Hex.concat(digest, (uuid + timeTag).getBytes(StandardCharsets.US_ASCII)));
			for (String field : new String[] { uuid, timeTag, Hex.string(signature) }) {
				byte[] bytes = field.getBytes(StandardCharsets.US_ASCII);
				body.write(bytes.length);
				body.write(bytes.length >> 8);
				body.write(bytes);
			}
		}
		int length = body.size();
		return Hex.concat(Hex.concat(Hex.bytes("AAAAAA9669"), new byte[] { (byte) (length >> 8), (byte) length }), body.toByteArray());
	}

	/** 65-byte chunks (number, then 64 bytes) behind their 2-byte little-endian total length. */
	private static byte[] chunks(byte[] frame) {
		int count = (frame.length + 63) / 64;
		byte[] all = new byte[2 + count * 65];
		all[0] = (byte) all.length;
		all[1] = (byte) (all.length >> 8);
		for (int k = 0; k < count; k++) {
			all[2 + k * 65] = (byte) (k + 1);
			System.arraycopy(frame, k * 64, all, 3 + k * 65, Math.min(64, frame.length - k * 64));
		}
		return all;
	}
}
