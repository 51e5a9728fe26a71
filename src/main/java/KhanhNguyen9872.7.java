import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class KhanhNguyen9872 implements Runnable {
    private static final int CONST_39 = 39;
    private static final int CODE_K = 122;
    private static final int CODE_L = 114;
    private static final int CONST_113 = 113;
    private static final int CONST_111 = 111;
    private static final int CONST_74 = 74;
    private static final int CONST_100001 = 100001;
    private static final int CONST_100020 = 100020;
    private static final int CONST_20 = 20;
    private static final int CONST_8 = 8;
    private static final int CLAN_FLAG_A = 4;
    private static final int CONST_9 = 9;
    private static final int  CONST_176= 176;
    private static final boolean DEBUG_ENABLED = false;
    private static final int BYTE_RANGE_HALF = 0x80;
    private static final int BYTE_RANGE_MAX = 0x7F;
    private static final int CONST_4G = 4;
    private static final int CONST_124 = 124;
    private static final long RECONNECT_DELAY_MS = 2000L;
    private static final int CONST_63M = 63;
    private static final int CONST_32 = 32;
    private static final int CONST_4Y = 4;
    private static GameCharacter[] accounts;
    private static int currentIndex;
    private static boolean dirty;
    private static long lastSaveTime;
    private static String mode = "offline";
    private static final Object cacheLock = new Object();
    private static final byte[] queueTypes = new byte[128];
    private static final byte[][] queuePayloads = new byte[128][];
    private static int queueHead;
    private static int queueCount;
    private static volatile Thread pumpThread;
    private static int[] cellValues;
    private static int[] capacities;
    private static byte[] buffer;
    private static byte[] entityFlags;
    private static byte[] categories;
    private static short[] entityX;
    private static short[] entityY;
    private static short[] delaySeconds;
    private static long[] cooldownUntil;
    static final byte TYPE_ZERO = 0;
    static final byte TYPE_ONE = 1;
    static final byte TYPE_TWO = 2;
    static final byte TYPE_THREE = 3;
    static final byte TYPE_FOUR = 4;
    static final byte TYPE_FIVE = 5;
    static final byte TYPE_SIX = 6;
    static final byte TYPE_SEVEN = 7;
    static Class loaderClass;
 
    static void sendNotice(int kind, String text) throws Exception {
    	// A null text is replaced by a fixed confirmation message, so writeUTF always gets a
    	// string.
    	if (text == null) text = "Xác nhận thao tác";
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(text.length() + 4);
    	DataOutputStream dos = new DataOutputStream(baos);
    	dos.writeByte(kind);
    	dos.writeUTF(text);
    	dos.flush();
    	enqueuePacket((byte) 0x6B, baos.toByteArray());
     }
    
    
    static void sendToggle(boolean enabled) {
    	// The encoding is inverted: enabled sends 0 and disabled sends 1.
    	enqueuePacket((byte) 0x7E, new byte[] {(byte) (enabled ? 0 : 1)});
    }

    static void sendSkillUse(int skill, int target, int arg1, int arg2) throws Exception {
    	// The payload is 1+1+4+2+4+1+1 = 14 bytes.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(14);
    	DataOutputStream dos = new DataOutputStream(baos);
    	dos.writeByte(0);
    	dos.writeByte(0);
    	dos.writeInt(KhanhNguyen9872.getCurrentIndex());
    	dos.writeShort(skill);
    	dos.writeInt(target);
    	dos.writeByte(arg1);
    	dos.writeByte(arg2);
    	dos.flush();
    	enqueuePacket((byte) 0x7D, baos.toByteArray());
    }

    static void sendSlotAction(int kind, int slot, int x, int y, int value) throws Exception {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
    	DataOutputStream dos = new DataOutputStream(baos);
    	dos.writeByte(1);
    	dos.writeByte(kind);
    	dos.writeShort(slot);
    	dos.writeShort(x);
    	dos.writeByte(y);
    	dos.writeShort(value);
    	dos.flush();
    	enqueuePacket((byte) 0x7A, baos.toByteArray());
    }

    private static int readUnsignedShort(byte[] data, int offset) {
    	return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static void writeShort(byte[] data, int offset, short value) {
    	data[offset] = (byte) (value >> 8);
    	data[offset + 1] = (byte) value;
    }

    private static byte[] loadPacketData(int id) throws Exception {
    	return readResource("/offline/p" + formatIdPadded(id) + ".bin");
    }

    private static byte[] loadStaticPacket(int id, byte value) throws Exception {
    	byte[] data = loadPacketData(id);
    	if (data.length < 2) throw new Exception("short static packet " + id);
    	data[1] = value;
    	// The byte 1 overwrite happens before the UPDATE_MAP patch, and the patch copies bytes 0
    	// and 1 unchanged.
    	return id == 4 ? patchUpdateMap(data) : data;
    }

    // Walks the stored UPDATE_MAP payload and widens the one-byte mob count into a short.
    private static byte[] patchUpdateMap(byte[] source) throws Exception {
    	// Parsing starts at offset 2 because byte 0 comes first and byte 1 holds the value written
    	// in by loadStaticPacket.
    	int offset = 2;
    	if (offset >= source.length) throw new Exception("short UPDATE_MAP");
    	int jumps = source[offset++] & 0xFF;

    	for (int i = 0; i < jumps; i++) {
    		offset = skipUtfString(source, offset);
    	}

    	if (offset >= source.length) throw new Exception("short UPDATE_MAP npcs");
    	int npcs = source[offset++] & 0xFF;
    	for (int i = 0; i < npcs; i++) {
    		offset = skipUtfString(source, offset);
    		// The six bytes after each NPC name are skipped without reading them; the bound check
    		// below covers them.
    		offset += 6;
    		if (offset >= source.length) throw new Exception("short UPDATE_MAP npc menu");
    		int questCount = source[offset++] & 0xFF;
    		for (int quest = 0; quest < questCount; quest++) {
    			if (offset >= source.length) throw new Exception("short UPDATE_MAP menu");
    			int choiceCount = source[offset++] & 0xFF;
    			for (int option = 0; option < choiceCount; option++) {
    				offset = skipUtfString(source, offset);
    			}
    		}
    	}

    	if (offset >= source.length) throw new Exception("short UPDATE_MAP mobs");
    	int mobs = source[offset] & 0xFF;
    	byte[] updated = new byte[source.length + 1];
    	System.arraycopy(source, 0, updated, 0, offset);
    	// The one-byte mob count becomes a big-endian short, for example 0x05 becomes 0x00 0x05,
    	// so the result is exactly one byte longer than the source.
    	updated[offset] = (byte) (mobs >> 8);
    	updated[offset + 1] = (byte) mobs;
    	System.arraycopy(source, offset + 1, updated, offset + 2, source.length - offset - 1);
    	return updated;
    }

    private static int skipUtfString(byte[] source, int offset) throws Exception {
    	// A negative offset or a prefix past the end throws, so a truncated resource fails here
    	// instead of with an index error.
    	if (offset < 0 || offset + 2 > source.length) throw new Exception("short UTF");
    	// The length prefix is an unsigned big-endian short, so bytes 00 03 'a' 'b' 'c' at offset
    	// 10 return 15.
    	int next = offset + 2 + readUnsignedShort(source, offset);
    	if (next > source.length) throw new Exception("short UTF value");
    	return next;
    }

    private static byte[] loadOfflineResource(char kind, int id) throws Exception {
    	return readResource("/offline/" + kind + formatIdPadded(id) + ".bin");
    }

    static String readMapName(int mapId) throws Exception {
    	byte[] data = loadOfflineResource('m', mapId);
    	// Files shorter than 7 bytes are rejected before parsing; a name whose declared length
    	// overruns the data still throws from readUTF.
    	if (data.length < 7) throw new Exception("short offline map " + mapId);
    	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    	// The two bytes and the short before the name are read and discarded.
    	dis.readByte();
    	dis.readByte();
    	dis.readShort();
    	String name = dis.readUTF();
    	dis.close();
    	return name;
    }

    /**
     * Zero-padded to at least three digits: 7 becomes "007", while 1234 stays "1234" with no
     * truncation.
     */
    private static String formatIdPadded(int id) {
    	String value = String.valueOf(id);
    	while (value.length() < 3) {
    		value = "0" + value;
    	}
    	return value;
    }

    private static byte[] readResource(String path) throws Exception {
    	byte[] packed = OfflinePackReader.read(path);
    	// A packed copy takes priority; the classpath is read only when the pack returns null.
    	if (packed != null) return packed;

    	Class anchor = loaderClass;
    	if (anchor == null) {
    		try {
    			anchor = Class.forName("KhanhNguyen9872");
    		} catch (ClassNotFoundException error) {
    			throw new NoClassDefFoundError(error.getMessage());
    		}
    		// The resolved class is cached, so the lookup by name runs at most once while it
    		// succeeds.
    		loaderClass = anchor;
    	}

    	InputStream input = anchor.getResourceAsStream(path);
    	if (input == null) throw new Exception("missing resource " + path);
    	ByteArrayOutputStream output = new ByteArrayOutputStream();
    	byte[] buffer = new byte[1024];
    	int read;
    	// The loop ends only at -1; a zero-length read just loops again.
    	while ((read = input.read(buffer)) >= 0) {
    		if (read > 0) {
    			output.write(buffer, 0, read);
    		}
    	}
    	input.close();
    	return output.toByteArray();
    }

    private static boolean isKnownPacketType(byte type) {
    	return type == -11 || type == 72 || type == -14
    			|| type == -15 || type == -10 || type == -3
    			|| type == 62 || type == -122 || type == -121
    			|| type == 6 || type == 7 || type == 8
    			|| type == 9 || type == 10 || type == -18
    			|| type == 13 || type == 16 || type == 17
    			|| type == 3 || type == -4 || type == 37
    			|| type == 46 || type == 57 || type == 58
    			|| type == 0 || type == 52 || type == 1;
    }

    // Ring buffer of outgoing packets; known types may use the whole queue, others leave a few slots free.
    static void enqueuePacket(byte type, byte[] data) {
    	boolean critical = isKnownPacketType(type);
    	// Other types stop at 124 entries, so the last 4 slots stay free for known types even when
    	// the queue is busy.
    	int capacity = critical ? 128 : CONST_124;
    	synchronized (cacheLock) {
    		long deadline = System.currentTimeMillis() + RECONNECT_DELAY_MS;
    		while (queueCount >= capacity) {
    			// The pump thread returns at once instead of waiting, since it would be waiting on
    			// a queue that only it drains; the packet is then dropped.
    			if (Thread.currentThread() == pumpThread) return;
    			long wait = deadline - System.currentTimeMillis();
    			// When the queue stays full for RECONNECT_DELAY_MS (2000 ms), the packet is
    			// silently dropped rather than queued.
    			if (wait <= 0L) return;
    			try {
    				cacheLock.wait(critical ? 50L : Math.min(wait, 50L));
    			} catch (InterruptedException interrupted) {
    				return;
    			}
    		}

    		queueTypes[queueHead] = type;
    		queuePayloads[queueHead] = data;
    		// The mask 127 only wraps correctly because the ring length is 128, a power of two;
    		// changing the array size means changing this mask too.
    		queueHead = (queueHead + 1) & 127;
    		queueCount++;
    		cacheLock.notifyAll();
    	}
    }

     static GameCharacter currentPlayer() {
    	loadAccounts();
    	return accounts[currentIndex];
    }

    static GameCharacter currentPlayerOrBot() {
    	loadAccounts();
    	GameCharacter bot = FlagChecks.controlledPlayer();
    	// A controlled character, when there is one, takes precedence over the current account.
    	return bot != null ? bot : accounts[currentIndex];
    }

    static String getUsername() {
    	loadAccounts();
    	return mode;
    }

    static int findPlayerIndex(String name) {
    	loadAccounts();
    	String value = name == null ? "" : name.trim();
    	if (value.length() == 0) return -1;
    	// The name is trimmed and matched without regard to case; a blank name returns -1, and
    	// only the first slotCount() entries are searched.
    	for (int i = 0; i < slotCount(); i++) {
    		if (value.equalsIgnoreCase(accounts[i].playerName)) return i;
    	}
    	return -1;
    }

    static GameCharacter getPlayer(int index) {
    	loadAccounts();
    	// An index outside 0 to slotCount()-1 gives null instead of throwing.
    	return index >= 0 && index < slotCount() ? accounts[index] : null;
    }
    static boolean isReady() {loadAccounts();return true;}

    static void changeUsername(String rawName) throws Exception {
    	String accountName = sanitizeName(rawName);
    	if (accountName == null) {
    		sendMessage("Tên đăng nhập chỉ được dùng chữ thường a-z và số 0-9.");
    		return;
    	}

    	mode = accountName;
    	markDirty();
    	refreshState();
    	sendMessage("Thay đổi thành công, tên đăng nhập mới của bạn là: "+accountName+".");
    }

    static void renamePlayer(String rawName) throws Exception {
    	String playerName = sanitizeName(rawName);
    	if (playerName == null) {
    		sendMessage("Tên nhân vật chỉ được dùng chữ thường a-z và số 0-9.");
    		return;
    	}

    	for (int i = 0; i < accounts.length; i++) {
    		// Uniqueness is checked case-insensitively against every other entry in accounts.
    		if (i != currentIndex && playerName.equalsIgnoreCase(accounts[i].playerName)) {
    			sendMessage("Tên nhân vật đã tồn tại, vui lòng chọn tên khác.");
    			return;
    		}
    	}

    	accounts[currentIndex].playerName = playerName;
    	markDirty();
    	refreshState();
    	sendMessage("Đổi tên nhân vật thành công: "+playerName+".");
    }
    static void renameClan(String rawName) throws Exception {
    	GameCharacter player = currentPlayer();
    	// A clan exists only while questFlags[0] is positive.
    	if (player.questFlags[0] <= 0) {
    		sendMessage("Nhân vật chưa có gia tộc.");
    		return;
    	}

    	String clanName = sanitizeName(rawName);
    	if (clanName == null) {
    		sendMessage("Tên clan chỉ được dùng chữ thường a-z và số 0-9.");
    		return;
    	}

    	player.displayName = clanName;
    	markDirty();
    	refreshState();
    	sendMessage("Đổi tên clan thành công: "+clanName+".");
    }

    static void disbandClan() throws Exception {
    	GameCharacter player = currentPlayer();
    	player.questFlags[0] = 0;
    	player.questFlags[103] = 0;
    	player.questFlags[104] = 0;
    	player.questFlags[111] = 0;
    	player.questFlags[112] = 0;
    	KhanhNguyen9872.resetAllGems(player);
    	ClanTerritory.revokeEntries();
    	player.displayName = "Offline";
    	player.title = "";
    	player.status = "";
    	player.note = "";
    	BossSaveStore.reset();
    	markDirty();
    	refreshState();
    	sendMessage("Đã hủy gia tộc.");
    }

    static void showServerInfo() throws Exception {
    	GameCharacter player = currentPlayer();
    	Runtime runtime = Runtime.getRuntime();
    	long totalMemory = runtime.totalMemory();
    	long usedMemory = totalMemory - runtime.freeMemory();
    	StringBuffer content = new StringBuffer(180);
    	// "\\n" puts a backslash followed by n into the text, not a newline character.
    	content.append("- Số người đang online: 1\\n\\n");
    	content.append("- Nhân vật: ").append(player.playerName).append("\\n");
    	content.append("- Bản đồ: ").append(player.mapId).append("\\n");
    	content.append("- Bộ nhớ: ").append(usedMemory / 1024L).append("/")
    	.append(totalMemory / 1024L).append(" KB");
    	sendNamedPair("Thông tin", content.toString());
    }

    static void viewPlayerByName(String rawName) throws Exception {
    	String playerName = rawName == null ? "" : rawName.trim();
    	if (playerName.length() == 0) {
    		sendMessage("Hãy nhập tên nhân vật.");
    		return;
    	}

    	int index = findPlayerIndex(playerName);
    	if (index >= 0) {
    		BattleMenu.openPlayerMenu(36, index);
    	} else {
    		sendMessage("Không tìm thấy người chơi này!");
    	}
    }

    static void showPlayerInfo(int slot) throws Exception {
    	GameCharacter player = getPlayer(slot);
    	if (player == null) {
    		sendMessage("Không tìm thấy người chơi này!");
    		return;
    	}

    	StringBuffer content = new StringBuffer(160);
    	content.append("- Slot: ").append(slot + 1).append("\\n");
    	content.append("- Cấp: ").append(player.level).append("\\n");
    	content.append("- Bản đồ: ").append(player.mapId)
    	.append(" (").append(player.mapX).append(", ").append(player.mapY).append(")\\n");
    	content.append("- Yên: ").append(player.yen).append("\\n");
    	content.append("- Xu: ").append(player.coins).append("\\n");
    	content.append("- Lượng: ").append(player.amount);
    	sendNamedPair("Thông tin "+player.playerName, content.toString());
    }

    static void warpToPlayerMap(int slot) throws Exception {
    	GameCharacter player = getPlayer(slot);
    	if (player == null) {
    		sendMessage("Không tìm thấy người chơi này!");
    		return;
    	}
    	switchMap(player.mapId, player.mapX, player.mapY);
    }

    static void reloadArea() throws Exception {
    	GameCharacter player = currentPlayer();
    	switchMap(player.mapId, player.mapX, player.mapY);
    	sendMessage("Đã tải lại khu vực.");
    }

    static void warpToMap(String rawMapId) throws Exception {
    	try {
    		int mapId = Integer.parseInt(rawMapId == null ? "" : rawMapId.trim());
    		// A parse failure, an id outside 0 to 176, and any exception from switchMap all end in
    		// the same not-found message.
    		if (mapId < 0 || mapId > CONST_176) throw new Exception();
    		switchMap(mapId, 120, 144);
    	} catch (Exception error) {
    		sendMessage("Không tìm thấy bản đồ này!");
    	}
    }

    /**
     * Returns true when at least one unit was removed, with kind fixed at 1.
     */
    static boolean consumeItem(int slot, int itemId, int amount) throws Exception {
    	if (consumeItemCount(slot, itemId, amount, 1) > 0) return true;
    	return false;
    }

    static int consumeItemCount(int slot, int itemId, int amount, int kind) throws Exception {
    	// Returns 0 without sending anything when the index is out of range or the cell is already
    	// empty.
    	if (cellValues == null || itemId < 0 || itemId >= cellValues.length || cellValues[itemId] <= 0) {
    		return 0;
    	}

    	// An amount below 1 is treated as 1 and is capped by what is left, so a cell of 30 asked
    	// for 50 gives used = 30 and the cell reaches 0.
    	int used = amount < 1 ? 1 : amount;
    	if (used > cellValues[itemId]) {
    		used = cellValues[itemId];
    	}
    	if (used < 1) return 0;

    	cellValues[itemId] -= used;
    	int mobId = categories[itemId] & 0xFF;
    	BossSpawn.setHp(accounts[currentIndex].mapId, mobId,
    			entityX[itemId], entityY[itemId], cellValues[itemId]);
    	ClanTerritory.setSlotValue(accounts[currentIndex].mapId,
    			itemId, cellValues[itemId]);
    	BeastGateEvent.setStageHp(accounts[currentIndex].mapId,
    			itemId, cellValues[itemId]);

    	if (CaveManager.isBossReady(accounts[currentIndex].mapId)) {
    		CaveManager.setBossTimer(itemId, cellValues[itemId]);
    	}

    	ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(12);
    	DataOutputStream response = new DataOutputStream(responseBytes);
    	response.writeInt(slot);
    	response.writeByte(kind);
    	// writeByte keeps only the low 8 bits of itemId.
    	response.writeByte(itemId);
    	response.flush();
    	enqueuePacket((byte) 0x3C, responseBytes.toByteArray());

    	ByteArrayOutputStream nodeBytes = new ByteArrayOutputStream(18);
    	DataOutputStream node = new DataOutputStream(nodeBytes);
    	node.writeByte(itemId);

    	if (cellValues[itemId] <= 0) {
    		node.writeInt(used);
    		node.writeBoolean(false);
    		node.flush();
    		enqueuePacket((byte) -4, nodeBytes.toByteArray());
    		if (CaveManager.isTileInStage(accounts[currentIndex].mapId)) {
    			// Inside a cave stage the cooldown is cleared instead of being timed.
    			cooldownUntil[itemId] = 0L;
    		} else {
    			// The delay is read as unsigned, so stored values of 0 to 65535 seconds are
    			// possible; 0 means no cooldown.
    			int seconds = delaySeconds[itemId] & 0xFFFF;
    			cooldownUntil[itemId] = seconds <= 0 ? 0L
    					: System.currentTimeMillis() + seconds * 1000L;
    		}

    		BossSpawn.kill(accounts[currentIndex].mapId, mobId,
    				entityX[itemId], entityY[itemId], slot);
    		BossSpawn.dispatchRelease(mobId, entityX[itemId], entityY[itemId]);
    		BeastGateEvent.onBattleResult(accounts[currentIndex].mapId, itemId, mobId);
    		CaveManager.onMobKilled(mobId, buffer[itemId] & 0xFF, entityFlags[itemId] & 0xFF);
    		ClanTerritory.applyGateAction(accounts[currentIndex].mapId, itemId,
    				mobId, entityFlags[itemId] & 0xFF);
    	} else {
    		node.writeInt(cellValues[itemId]);
    		node.writeInt(used);
    		node.writeBoolean(false);
    		node.writeByte(entityFlags[itemId]);
    		node.writeInt(capacities[itemId]);
    		node.flush();
    		enqueuePacket((byte) -1, nodeBytes.toByteArray());
    	}

    	markDirty();
        return used;
}

    static void takeDamage(int playerId, int damage) throws Exception {
    	GameCharacter player = currentPlayerOrBot();
    	if (player.dead || damage <= 0) return;
    	// Damage is clamped to the current hp, so hp never goes below zero from this call.
    	if (damage > player.hp) damage = player.hp;
    	if (damage <= 0) return;
    	player.hp -= damage;

    	try {
    		ByteArrayOutputStream messageBytes = new ByteArrayOutputStream(18);
    		DataOutputStream message = new DataOutputStream(messageBytes);
    		message.writeByte(0);
    		message.writeInt(damage);
    		message.writeInt(0);
    		message.writeShort(-1);
    		message.writeByte(0);
    		message.writeByte(0);
    		message.flush();
    		enqueuePacket((byte) -3, messageBytes.toByteArray());
    	} catch (Exception ignored) {
    	}

    	if (player.hp <= 0) {
    		player.hp = 0;
    		// While a boss save is active, the defeat is handed off and the method returns before
    		// markDirty and autoSave.
    		if (BossSaveStore.isActive()) {
    			BossSaveStore.onPlayerDefeated();
    			return;
    		}
    		if (BossSaveStore.hasStoredExp()) {
    			SpecialItemHandler.convertStoredExp();
    			BossSaveStore.clearStoredExp();
    		}
    		// Both of these paths keep the character alive but still save.
    		if (FlagChecks.handlesDefeat()) {
    			markDirty();
    			autoSave(60000L);
    			return;
    		}
    		if (hasPendingAdvance(accounts[currentIndex])) {
    			markDirty();
    			autoSave(60000L);
    			return;
    		}
    		// The dead flag is set before the defeat handlers run, and their exceptions are
    		// swallowed.
    		player.dead = true;
    		try {
    			QuestManager.checkStageTimeout();
    			onCharacterDefeated(player);
    		} catch (Exception ignored) {
    		}
    	}
    	markDirty();
    	autoSave(60000L);
    }

    static void changeHp(int playerId, int direction, int damage) throws Exception {
    	applyHpChange(playerId, direction, damage, false);
    }
    
    static void applyHpChange(int playerId, int direction,
    		int damage, boolean healing) throws Exception {
    	GameCharacter player = currentPlayerOrBot();
    	// Negative damage is ignored. Zero damage still sends the 0x3D notice below but changes no
    	// hp.
    	if (player.dead || damage < 0) return;

    	if (damage > player.hp) {
    		damage = player.hp;
    	}

    	try {
    		ByteArrayOutputStream messageBytes = new ByteArrayOutputStream(12);
    		DataOutputStream message = new DataOutputStream(messageBytes);
    		message.writeInt(playerId);

    		// The notice is sent only when direction fits a signed byte, from 0 to 127.
    		if (direction >= 0 && direction <= BYTE_RANGE_MAX) {
    			message.writeByte(direction);
    			message.writeInt(getCurrentIndex());
    			message.flush();
    			enqueuePacket((byte) 0x3D, messageBytes.toByteArray());
    		}
    	} catch (Exception ignored) {
    	}

    	if (damage == 0) return;
    	player.hp -= damage;

    	try {
    		ByteArrayOutputStream messageBytes = new ByteArrayOutputStream(20);
    		DataOutputStream message = new DataOutputStream(messageBytes);
    		message.writeInt(getCurrentIndex());
    		message.writeInt(player.hp);
    		// The healing flag only flips the sign in the packet; hp is reduced by damage either
    		// way.
    		message.writeInt(healing ? -damage : damage);
    		message.writeInt(player.maxHp);
    		message.writeInt(0);
    		message.flush();
    		enqueuePacket((byte) 0x3E, messageBytes.toByteArray());
    	} catch (Exception ignored) {
    	}

    	if (player.hp <= 0) {
    		player.hp = 0;
    		if (ArenaChallenge.endActiveChallenge()) {
    			return;
    		}
    		FujukaEvent.showRandomTaunt();
    		if (BossSaveStore.isActive()) {
    			BossSaveStore.onPlayerDefeated();
    			return;
    		}
    		if (BossSaveStore.hasStoredExp()) {
    			SpecialItemHandler.convertStoredExp();
    			BossSaveStore.clearStoredExp();
    		}
    		// Unlike takeDamage, these early returns skip markDirty and autoSave.
    		if (FlagChecks.handlesDefeat()) return;
    		if (hasPendingAdvance(accounts[currentIndex])) return;
    		player.dead = true;
    		try {
    			QuestManager.checkStageTimeout();
    			onCharacterDefeated(player);
    		} catch (Exception ignored) {
    		}
    	}
    	markDirty();
    	autoSave(60000L);
    }

    private static String sanitizeName(String rawName) {
    	if (rawName == null) return null;
    	// Lowercasing happens before validation, so "Abc1" is accepted as "abc1"; after trimming,
    	// the name must be 1 to 15 characters.
    	String accountName = rawName.trim().toLowerCase();
    	if (accountName.length() < 1 || accountName.length() > 15) return null;

    	for (int i = 0; i < accountName.length(); i++) {
    		char value = accountName.charAt(i);
    		boolean letter = value >= 'a' && value <= 'z';
    		boolean digit = value >= '0' && value <= '9';
    		if (!letter && !digit) return null;
    	}
    	return accountName;
    }

    static void markDirty() {dirty = true;}

    static void refreshState() {
    	// Saves right away, whether or not the dirty flag is set.
    	saveAccounts();
    	FlagChecks.saveState();
    }

    static void autoSave(long cooldownMillis) {
    	// Saves only when something is marked dirty and at least cooldownMillis have passed since
    	// lastSaveTime.
    	if (dirty && System.currentTimeMillis() - lastSaveTime >= cooldownMillis) {
    		saveAccounts();
    	}
    }
    static void delayedSave(long delayMillis) throws Exception {
    	autoSaveFor(currentPlayerOrBot(), delayMillis);
    }
}
