/*
 * Decodes one task from a byte array: a header of id, title, summary, level, kind and repeat byte,
 * then up to 255 steps stored across parallel arrays. Each step is a UTF string followed by 9
 * fixed bytes. Null input returns null; leftover bytes raise an IOException naming the task id.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class TaskData {
	short taskId;
	String title;
	String summary;
	short level;
	byte kind;
	byte repeatable;
	String[] stepTexts;
	short[] stepTargets;
	short[] stepCounts;
	byte[] stepKinds;
	short[] stepRewards;
	byte[] stepFlags;
	byte[] stepExtras;

	static TaskData parse(byte[] data) throws IOException {
		if (data == null) {
			return null;
		}
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
		TaskData task = new TaskData();
		task.taskId = input.readShort();
		// readUTF takes a 2-byte length and then modified UTF-8; short input throws EOFException.
		task.title = input.readUTF();
		task.summary = input.readUTF();
		task.level = input.readShort();
		task.kind = input.readByte();
		task.repeatable = input.readByte();
		int stepCount = input.readUnsignedByte();
		task.stepTexts = new String[stepCount];
		task.stepTargets = new short[stepCount];
		task.stepCounts = new short[stepCount];
		task.stepKinds = new byte[stepCount];
		task.stepRewards = new short[stepCount];
		task.stepFlags = new byte[stepCount];
		task.stepExtras = new byte[stepCount];
		for (int i = 0; i < stepCount; i++) {
			task.stepTexts[i] = input.readUTF();
			task.stepTargets[i] = input.readShort();
			task.stepCounts[i] = input.readShort();
			task.stepKinds[i] = input.readByte();
			task.stepRewards[i] = input.readShort();
			task.stepFlags[i] = input.readByte();
			task.stepExtras[i] = input.readByte();
		}
		if (input.available() != 0) {
			throw new IOException("Trailing task data " + task.taskId);
		}
		return task;
	}
}
