/*
 * Wraps a one-byte command with either an output buffer for composing a payload or an input stream
 * over received bytes, which are also passed to PacketRecorder. The constructor decides which
 * stream exists: the no-argument one leaves both null, so getInput, getOutput and outBytes work
 * only on a packet built for that direction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class OfflinePacket {
	public byte command;
	private ByteArrayOutputStream byteOut;
	private DataOutputStream dataOut;
	private ByteArrayInputStream byteIn;
	private DataInputStream dataIn;

	public OfflinePacket() {
		this.byteOut = null;
		this.dataOut = null;
		this.byteIn = null;
		this.dataIn = null;
	}

	public OfflinePacket(final byte command) {
		this.byteOut = null;
		this.dataOut = null;
		this.byteIn = null;
		this.dataIn = null;
		this.command = command;
		this.byteOut = new ByteArrayOutputStream();
		this.dataOut = new DataOutputStream(this.byteOut);
	}

	public OfflinePacket(final byte command, final byte[] bytes) {
		this.byteOut = null;
		this.dataOut = null;
		this.byteIn = null;
		this.dataIn = null;
		this.command = command;
		this.byteIn = new ByteArrayInputStream(bytes);
		this.dataIn = new DataInputStream(this.byteIn);
		PacketRecorder.record(command, bytes);
	}

	/**
	 * Needs the command-only constructor, because only that one creates byteOut.
	 */
	public final byte[] outBytes() {
		return this.byteOut.toByteArray();
	}

	public final DataInputStream getInput() {
		return this.dataIn;
	}

	public final DataOutputStream getOutput() {
		return this.dataOut;
	}

	/**
	 * Either stream may be absent, so each is null-checked, and close errors are swallowed.
	 */
	public final void closeStreams() {
		try {
			if (this.dataIn != null) {
				this.dataIn.close();
			}

			if (this.dataOut == null) {
				return;
			}

			this.dataOut.close();
		} catch (IOException ignored) {
		}
	}

	public final byte[] offlineBytes() {
		return this.outBytes();
	}

	public final byte offlineCommand() {
		return this.command;
	}
}
