import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class KhanhNguyen9872 implements Runnable {

	private static final int CODE_Z = 122;
	private static final int CODE_R = 114;
	private static final int CODE_N = 110;
	private static final int CODE_L = 108;
	private static final int CODE_I = 105;
	private static final int CODE_X = 120;
	private static final int CODE_AT = 64;
	private static final int CODE_QUESTION = 63;

	private static Character[] accounts;
	private static int currentIndex;

	private static boolean dirty;
	private static int saveCounter;
	private static long lastSaveTime;
	private static long[] accountTimes;
	private static long lastLoadTime = -1L;

	private static String mode = "offline";
	private static byte[] pendingPayload;
	private static byte[] buffer;

	static final byte STATE_ZERO = 0;
	static final byte STATE_ONE = 1;
	static final byte STATE_TWO = 2;
	static final byte STATE_THREE = 3;
	static final byte STATE_FOUR = 4;

	static Class cachedClass;

	private static boolean isSpecialId(int id) {
		// Both ranges are inclusive, which together cover 100001 through 100020.
		if (id >= 100001 && id <= 100010) return true;
		if (id >= 100011 && id <= 100020) return true;
		
		return false;
	}
	
	/**
	 * The copy runs forward, so for overlapping ranges dest must not be greater than src.
	 */
	private static void copyRange(int[] arr, int src, int dest, int len) {
		int i = 0;
		while (i < len) {
			arr[dest + i] = arr[src + i];
			i++;
		}
	}

	private static void clearRange(int[] arr, int from, int to) {
		int i = from;
		// The upper bound is inclusive: clearRange(arr, 2, 4) zeroes three elements.
		while (i <= to) {
			arr[i] = 0;
			i++;
		}
	}

	private static byte[] loadAdminSeed() {
		try {
			byte[] seed = readResource("/offline/admin_seed.rms");
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(seed));
			int version = reader.readUnsignedByte();
			// This mirrors the header saveAccounts writes: a version byte (2 to 39), the current
			// index (0), the account count (1) and the mode string, followed by the first player
			// name.
			boolean valid = version >= 2 && version <= 39
				&& reader.readUnsignedByte() == 0
				&& reader.readUnsignedByte() == 1
				&& "offline".equals(reader.readUTF())
				&& "admin".equals(reader.readUTF());
			reader.close();
			if (!valid) {
				throw new Exception("invalid admin seed");
			}
			return seed;
		} catch (Throwable e) {
			System.out.println("NINJA_SCHOOL_OFFLINE_ADMIN_SEED_ERROR " + e.toString());
			return null;
		}
	}

	private static boolean addAdminAccount() {
		// The limit of fewer than 9 accounts caps the array at 9 after the insert. The count is
		// stored as a single byte by saveAccounts.
		if (accounts != null && accounts.length < 9) {
			if (hasAdminAccount()) return false;
			Character admin = loadAdminAccount();
			if (admin == null) return false;
			// The admin is inserted at index 0 and every existing account moves up by one.
			Character[] newArray = new Character[accounts.length + 1];
			newArray[0] = admin;
			System.arraycopy(accounts, 0, newArray, 1, accounts.length);
			accounts = newArray;
			// currentIndex moves with the shift so it still selects the same character. For
			// example, index 2 of 3 accounts becomes index 3 of 4.
			currentIndex = currentIndex + 1;
			return true;
		}
		return false;
	}

	private static boolean hasAdminAccount() {
		int i = 0;
		while (i < accounts.length) {
			// Every array element must be non-null, or this throws.
			String name = accounts[i].playerName;
			if (name != null && "admin".equalsIgnoreCase(name)) return true;
			i++;
		}
		return false;
	}

	// Parses the seed as a save file, then restores the current account state.
	private static Character loadAdminAccount() {
		byte[] seed = loadAdminSeed();
		if (seed == null) return null;

		// loadAccounts works on the static account state, so every field it touches is saved here
		// and put back in the finally block. The returned admin is therefore never part of the
		// restored accounts array.
		Character[] oldAccounts = accounts;
		int oldIndex = currentIndex;
		String oldMode = mode;
		boolean oldDirty = dirty;
		try {
			// The seed is staged in pendingPayload before loadAccounts runs and is cleared again
			// in finally, whether parsing succeeds or fails.
			pendingPayload = seed;
			accounts = null;
			currentIndex = 0;
			mode = "offline";
			dirty = false;
			loadAccounts();
			// Exactly one account is accepted, and its name must equal "admin" case-sensitively.
			// hasAdminAccount matches case-insensitively.
			if (accounts == null 
				|| accounts.length != 1
				|| accounts[0] == null
				|| !"admin".equals(accounts[0].playerName)) 
				return null;
			return accounts[0];
		} catch (Throwable e) {
			return null;
		} finally {
			pendingPayload = null;
			accounts = oldAccounts;
			currentIndex = oldIndex;
			mode = oldMode;
			dirty = oldDirty;
		}
	}

	// Checks size, hash and header fields of an unmodified admin seed.
	private static boolean isDefaultAdminSeed(byte[] seed) {
		try {
			if (seed != null && seed.length == 3557) {
				int hash = 1;
				int i = 0;
				while (i < seed.length) {
					// This is a 31-based polynomial over unsigned bytes that starts at 1 and wraps
					// on int overflow. For the bytes {1, 2}, the result is 31 * (31 * 1 + 1) + 2 =
					// 994.
					hash = 31 * hash + (seed[i] & 0xff);
					i++;
				}
				if (hash != 2030409087) return false;
				DataInputStream reader = new DataInputStream(new ByteArrayInputStream(seed));
				int version = reader.readUnsignedByte();
				boolean valid = version >= 2 && version <= 39
					&& reader.readUnsignedByte() == 0
					&& reader.readUnsignedByte() == 1
					&& "admin".equals(reader.readUTF())
					&& reader.readByte() == 1
					&& reader.readShort() == 2
					&& reader.readUnsignedByte() == 1
					&& reader.readUnsignedByte() == 22
					&& reader.readShort() == 1741
					&& reader.readShort() == 264
					&& reader.readLong() == 0L
					&& reader.readInt() == 0;
				reader.close();
				return valid;
			}
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	private static int clampLevel(int lvl) {
		// Anything outside 30 to 120 becomes 30, not the nearest bound. For example, 121 gives 30.
		if (lvl >= 30 && lvl <= 120) return lvl;
		return 30;
	}

	private static void normalizeCharacter(Character c) {
		if (c.displayName == null || c.displayName.length() == 0) {
			c.displayName = "Offline";
		}
		if (c.title == null) c.title = "";
		if (c.status == null) c.status = "";
		if (c.note == null) c.note = "";

		// Levels outside 1 to 130 fall back to 1.
		if (c.level < 1
			|| c.level > 130) {
			c.level = 1;
		}

		// sessionStart is limited to 0 through getMaxExp. Math.max keeps it at 0 even if getMaxExp
		// is negative.
		if (c.sessionStart < 0L || c.sessionStart > getMaxExp()) {
			c.sessionStart = Math.max(0L, getMaxExp());
		}

		// Class, head and body are reset together so the appearance stays consistent with the
		// class.
		if (c.classId < 0 || c.classId > 176) {
			c.classId = 22;
			c.headId = 1741;
			c.bodyId = 264;
		}

		if (c.outfitId < 0 || c.outfitId > 85) {
			c.outfitId = 0;
			c.outfitSlot = -1;
			c.outfitTime = 0;
		}

		// If the stat lookup throws, fixed fallbacks of 50 HP and 100 MP are used, but only when
		// the current values are not positive.
		try {
			int maxHp = SkillManager.getStatA(c);
			int maxMp = SkillManager.getStatB(c);
			if (c.hp < 0 || c.hp > maxHp) c.hp = maxHp;
			if (c.mp < 0 || c.mp > maxMp) c.mp = maxMp;
			// A dead character always ends with 0 HP, overriding the clamp above.
			if (c.dead) c.hp = 0;
		} catch (Throwable e) {
			if (c.hp <= 0 && !c.dead) c.hp = 50;
			if (c.mp <= 0) c.mp = 100;
		}

		// Timers run before the lastZone check because expiring items can remove the equipment
		// that check relies on.
		applyTimers(c, System.currentTimeMillis());
		
		if (c.lastZone >= 0) {
			if (findEquippedIndex(c) < 0) {
				c.lastZone = -1;
				Character.saveFlags(c);
				dirty = true;
			}
		}
	}

	private static void applyTimers(Character c, long now) {
		boolean changed = false;
		clearSlot(c.bagIds, c.bagValues, c.bagFlags, c.bagTypes, c.bagSources, c.bagExpiry, c.bagGemCounts, c.bagGemKeys, c.bagGemValues, c.bagSkillCounts, c.bagSkillIds, c.bagSkillLevels, now);
		clearSlot(c.boxIds, c.boxValues, c.boxFlags, c.boxTypes, c.boxSources, c.boxExpiry, c.boxGemCounts, c.boxGemKeys, c.boxGemValues, c.boxSkillCounts, c.boxSkillIds, c.boxSkillLevels, now);
		if (expireSlots(c.stashIds, c.stashValues, c.stashFlags, c.stashTypes, c.stashSources, c.stashExpiry, now)) changed = true;
		if (expireSlots(c.vaultIds, c.vaultValues, c.vaultFlags, c.vaultTypes, c.vaultSources, c.vaultExpiry, now)) changed = true;
		if (expireQueues(c, now) != 0) changed = true;
		if (changed) Character.saveFlags(c);
	}

	static int expireQueues(Character c, long now) {
		int mask = 0;
		boolean changed = false;
		int i = 0;
		while (i < c.equipIds.length) {
			// The mask bits mean: 1 for any cleared equip, fashion, mount, pet or zone state; 2
			// for slot 10 of equip or fashion; 4 for a mount or pet, since 5 is 1 | 4.
			if (c.equipIds[i] >= 0 && isDue(c.equipExpiry[i], now)) {
				c.equipIds[i] = -1;
				c.equipTypes[i] = 0;
				c.equipSources[i] = 0;
				c.equipExpiry[i] = -1L;
				clearGemSlot(c.equipGemCounts, c.equipGemKeys, c.equipGemValues, i);
				clearSkillSlot(c.equipSkillCounts, c.equipSkillIds, c.equipSkillLevels, i);
				changed = true;
				mask = mask | 1;
				if (i == 10) mask = mask | 2;
			}
			i++;
		}
		i = 0;
		while (i < c.fashionIds.length) {
			if (c.fashionIds[i] >= 0 && isDue(c.fashionExpiry[i], now)) {
				c.fashionIds[i] = -1;
				c.fashionTypes[i] = 0;
				c.fashionSources[i] = 0;
				c.fashionExpiry[i] = -1L;
				clearGemSlot(c.fashionGemCounts, c.fashionGemKeys, c.fashionGemValues, i);
				clearSkillSlot(c.fashionSkillCounts, c.fashionSkillIds, c.fashionSkillLevels, i);
				changed = true;
				mask = mask | 1;
				if (i == 10) mask = mask | 2;
			}
			i++;
		}
		i = 0;
		while (i < c.mountIds.length) {
			if (c.mountIds[i] >= 0 && isDue(c.mountExpiry[i], now)) {
				c.mountIds[i] = -1;
				c.mountTypes[i] = 0;
				c.mountSources[i] = 0;
				c.mountExpiry[i] = -1L;
				clearGemSlot(c.mountGemCounts, c.mountGemKeys, c.mountGemValues, i);
				clearSkillSlot(c.mountSkillCounts, c.mountSkillIds, c.mountSkillLevels, i);
				changed = true;
				mask = mask | 5;
			}
			i++;
		}
		i = 0;
		while (i < c.petIds.length) {
			if (c.petIds[i] >= 0 && isDue(c.petExpiry[i], now)) {
				c.petIds[i] = -1;
				c.petTypes[i] = 0;
				c.petSources[i] = 0;
				c.petExpiry[i] = -1L;
				// Pets have no skill rows, so only their gem rows are cleared.
				clearGemSlot(c.petGemCounts, c.petGemKeys, c.petGemValues, i);
				changed = true;
				mask = mask | 5;
			}
			i++;
		}
		// lastZone is dropped once nothing equipped remains for it, and this is checked after all
		// the expiries above.
		if (c.lastZone >= 0) {
			if (findEquippedIndex(c) < 0) {
				c.lastZone = -1;
				changed = true;
				mask = mask | 1;
			}
		}
		if (changed) Character.saveFlags(c);
		return mask;
	}

	private static boolean expireSlots(short[] ids, short[] values, boolean[] flags, byte[] types, byte[] sources, long[] expiry, long now) {
		boolean changed = false;
		int i = 0;
		while (i < ids.length) {
			if (ids[i] >= 0 && isDue(expiry[i], now)) {
				clearSlotAt(ids, values, flags, types, sources, expiry, i);
				changed = true;
			}
			i++;
		}
		return changed;
	}

	private static void clearSlot(short[] ids, short[] values, boolean[] flags, byte[] types, byte[] sources, long[] expiry, byte[] gemTypes, byte[][] gemEntries, int[][] gemValues, byte[] skillCounts, short[][] skillEntries, byte[][] skillLevels, long now) {
		int i = 0;
		while (i < ids.length) {
			if (ids[i] >= 0 && isDue(expiry[i], now)) {
				ids[i] = -1;
				values[i] = 0;
				flags[i] = false;
				types[i] = 0;
				sources[i] = 0;
				expiry[i] = -1L;
				clearGemSlot(gemTypes, gemEntries, gemValues, i);
				clearSkillSlot(skillCounts, skillEntries, skillLevels, i);
			}
			i++;
		}
	}

	private static boolean isDue(long value, long now) {
		// Only positive expiry times can fall due. Both 0 and -1 mean "never expires".
		if (value > 0L && value <= now) return true;
		return false;
	}
	
	private static void saveAccounts() {
		if (accounts == null) return;
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(output);
			// The field order here must match the reader exactly. The leading 39 is the version
			// byte that loadAdminSeed accepts in the range 2 to 39.
			writer.writeByte(39);
			// writeByte keeps only the low 8 bits of currentIndex and accounts.length.
			writer.writeByte(currentIndex);
			writer.writeByte(accounts.length);
			writer.writeUTF(mode == null ? "offline" : mode);
			int i = 0;
			while (i < accounts.length) {
				Character c = accounts[i];
				writer.writeUTF(c.playerName);
				writer.writeByte(c.status2);
				writer.writeShort(c.questCount);
				writer.writeByte(c.level);
				writer.writeByte(c.classId);
				writer.writeShort(c.headId);
				writer.writeShort(c.bodyId);
				writer.writeLong(c.sessionStart);
				writer.writeInt(c.exp);
				writer.writeInt(c.hp);
				writer.writeInt(c.mp);
				writer.writeBoolean(c.dead);
				writer.writeByte(c.bagIds.length);
				writeShortPairs(writer, c.bagIds, c.bagValues);
				writeShortPairs(writer, c.boxIds, c.boxValues);
				writer.writeByte(c.outfitId);
				writer.writeByte(c.outfitSlot);
				writer.writeShort(c.outfitTime);
				writer.writeByte(c.outfitFlag);
				writer.writeShort(c.outfitLevel);
				writer.writeShort(c.outfitExtra);
				writeFlagTriples(writer, c.bagFlags, c.bagTypes, c.bagSources);
				writeFlagTriples(writer, c.boxFlags, c.boxTypes, c.boxSources);
				int j = 0;
				while (j < c.equipIds.length) {
					writer.writeShort(c.equipIds[j]);
					writer.writeByte(c.equipTypes[j]);
					writer.writeByte(c.equipSources[j]);
					j++;
				}
				writer.writeByte(c.regionId);
				writer.writeShort(c.regionCount);
				writer.writeShort(c.regionTime);
				writer.writeShort(c.regionFlag);
				writer.writeShort(c.regionStamp);
				writer.writeInt(c.regionExpiry);
				writer.writeInt(c.regionSeq);
				writer.writeShort(c.regionIndex);
				writer.writeByte(c.regionTotal);
				j = 0;
				// The pair count comes from regionTotal, not from the array lengths, so
				// regionTotal must not exceed either array.
				while (j < c.regionTotal) {
					writer.writeByte(c.regionSlotA[j]);
					writer.writeByte(c.regionSlotB[j]);
					j++;
				}
				j = 0;
				while (j < c.mountIds.length) {
					writer.writeShort(c.mountIds[j]);
					writer.writeByte(c.mountTypes[j]);
					writer.writeByte(c.mountSources[j]);
					j++;
				}
				j = 0;
				while (j < c.counters.length) {
					writer.writeInt(c.counters[j]);
					j++;
				}
				writer.writeByte(c.slotMode);
				writer.writeShort(c.slotExtra);
				writeSkills(writer, c);
				writeLongSlots(writer, c.bagExpiry);
				writeLongSlots(writer, c.boxExpiry);
				writeLongSlots(writer, c.equipExpiry);
				writeLongSlots(writer, c.mountExpiry);
				writeSlotRows(writer, c.bagGemCounts, c.bagGemKeys, c.bagGemValues);
				writeSlotRows(writer, c.boxGemCounts, c.boxGemKeys, c.boxGemValues);
				writeSlotRows(writer, c.equipGemCounts, c.equipGemKeys, c.equipGemValues);
				writeSlotRows(writer, c.mountGemCounts, c.mountGemKeys, c.mountGemValues);
				j = 0;
				while (j < c.taskTypes.length) {
					writer.writeByte(c.taskTypes[j]);
					writer.writeShort(c.taskIds[j]);
					writer.writeShort(c.taskCounts[j]);
					writer.writeLong(c.taskStarts[j]);
					writer.writeLong(c.taskEnds[j]);
					j++;
				}
				writer.write(c.progressFlags);
				writer.write(c.rewardFlags);
				writer.write(c.eventFlags);
				writeOptions(writer, c);
				writeSkillSlots(writer, c.bagSkillCounts, c.bagSkillIds, c.bagSkillLevels);
				writeSkillSlots(writer, c.boxSkillCounts, c.boxSkillIds, c.boxSkillLevels);
				writeSkillSlots(writer, c.equipSkillCounts, c.equipSkillIds, c.equipSkillLevels);
				writeSkillSlots(writer, c.mountSkillCounts, c.mountSkillIds, c.mountSkillLevels);
				j = 0;
				while (j < c.petIds.length) {
					writer.writeShort(c.petIds[j]);
					writer.writeByte(c.petTypes[j]);
					writer.writeByte(c.petSources[j]);
					j++;
				}
				writeLongSlots(writer, c.petExpiry);
				writeSlotRows(writer, c.petGemCounts, c.petGemKeys, c.petGemValues);
				j = 0;
				while (j < c.fashionIds.length) {
					writer.writeShort(c.fashionIds[j]);
					writer.writeByte(c.fashionTypes[j]);
					writer.writeByte(c.fashionSources[j]);
					j++;
				}
				writeLongSlots(writer, c.fashionExpiry);
				writeSlotRows(writer, c.fashionGemCounts, c.fashionGemKeys, c.fashionGemValues);
				writeSkillSlots(writer, c.fashionSkillCounts, c.fashionSkillIds, c.fashionSkillLevels);
				writeShortPairs(writer, c.stashIds, c.stashValues);
				writeShortPairs(writer, c.vaultIds, c.vaultValues);
				writeFlagTriples(writer, c.stashFlags, c.stashTypes, c.stashSources);
				writeFlagTriples(writer, c.vaultFlags, c.vaultTypes, c.vaultSources);
				writeLongSlots(writer, c.stashExpiry);
				writeLongSlots(writer, c.vaultExpiry);
				writer.writeShort(c.lastZone);
				// These are the same defaults normalizeCharacter applies, so a character that was
				// never normalized still saves those values.
				writer.writeUTF(c.displayName == null || c.displayName.length() == 0 ? "Offline" : c.displayName);
				writer.writeUTF(c.title == null ? "" : c.title);
				writer.writeUTF(c.status == null ? "" : c.status);
				writer.writeUTF(c.note == null ? "" : c.note);
				writeCharacter(writer, c);
				writer.writeInt(c.gold);
				writer.writeInt(c.points);
				writer.writeInt(c.coins);
				writer.writeByte(c.extraType);
				writer.write(c.extraData);
				writer.writeInt(c.lastSeen);
				i++;
			}
			writer.flush();
			OfflineRecordStore.saveOfflineData(output.toByteArray());
			// These are reset only after the store call returns. On an exception, dirty stays set
			// and the counters keep their values.
			dirty = false;
			saveCounter = 0;
			lastSaveTime = System.currentTimeMillis();
		} catch (Throwable e) {
			System.out.println("NINJA_SCHOOL_OFFLINE_SAVE_ERROR " + e.toString());
		}
	}
	
	private static void readCharacter(DataInputStream reader, Character c) throws Exception {
		readShortPairs(reader, c.quickIds, c.quickValues);
		readFlagTriples(reader, c.quickFlags, c.quickTypes, c.quickSources);
		readLongSlots(reader, c.quickExpiry);
		readSlotRows(reader, c.quickGemCounts, c.quickGemKeys, c.quickGemValues);
		int i = 0;
		while (i < c.quickIds.length) {
			// This runs only after the gem rows are read, so a reset slot is not refilled from the
			// stream.
			if (c.quickIds[i] < 0 || c.quickValues[i] <= 0) resetGemSlot(c, i);
			i++;
		}
		i = 0;
		while (i < c.quickStamps.length) {
			c.quickStamps[i] = reader.readLong();
			i++;
		}
	}

	private static void writeCharacter(DataOutputStream writer, Character c) throws Exception {
		writeShortPairs(writer, c.quickIds, c.quickValues);
		writeFlagTriples(writer, c.quickFlags, c.quickTypes, c.quickSources);
		writeLongSlots(writer, c.quickExpiry);
		writeSlotRows(writer, c.quickGemCounts, c.quickGemKeys, c.quickGemValues);
		int i = 0;
		while (i < c.quickStamps.length) {
			writer.writeLong(c.quickStamps[i]);
			i++;
		}
	}

	private static void readSkills(DataInputStream reader, Character c) throws Exception {
		readShortPairs(reader, c.optionIds, c.optionValues);
		int i = 0;
		while (i < c.optionIds.length) {
			c.optionTypes[i] = reader.readByte();
			c.optionSources[i] = reader.readByte();
			c.optionAmounts[i] = reader.readInt();
			c.optionExpiry[i] = reader.readLong();
			// The first pass resets invalid option slots as soon as their fixed fields are read.
			if (c.optionIds[i] < 0 || c.optionAmounts[i] <= 0 || c.optionExpiry[i] <= 0L) resetOptionSlot(c, i);
			i++;
		}
		readSlotRows(reader, c.optionGemCounts, c.optionGemKeys, c.optionGemValues);
		readSlotRows(reader, c.optionExtraCounts, c.optionExtraKeys, c.optionExtraValues);
		i = 0;
		while (i < c.optionIds.length) {
			// This runs again because the two readSlotRows calls above overwrite every row,
			// including rows of slots the first pass had already reset.
			if (c.optionIds[i] < 0 || c.optionAmounts[i] <= 0 || c.optionExpiry[i] <= 0L) resetOptionSlot(c, i);
			i++;
		}
	}

	private static void writeSkills(DataOutputStream writer, Character c) throws Exception {
		writeShortPairs(writer, c.optionIds, c.optionValues);
		int i = 0;
		while (i < c.optionIds.length) {
			writer.writeByte(c.optionTypes[i]);
			writer.writeByte(c.optionSources[i]);
			writer.writeInt(c.optionAmounts[i]);
			writer.writeLong(c.optionExpiry[i]);
			i++;
		}
		writeSlotRows(writer, c.optionGemCounts, c.optionGemKeys, c.optionGemValues);
		writeSlotRows(writer, c.optionExtraCounts, c.optionExtraKeys, c.optionExtraValues);
	}

	private static void readShortPairs(DataInputStream reader, short[] ids, short[] values) throws Exception {
		int i = 0;
		while (i < ids.length) {
			ids[i] = reader.readShort();
			values[i] = reader.readShort();
			// A negative id marks an empty slot, and its value is forced to 0 whatever was stored.
			if (ids[i] < 0) values[i] = 0;
			i++;
		}
	}

	private static void writeShortPairs(DataOutputStream writer, short[] ids, short[] values) throws Exception {
		int i = 0;
		while (i < ids.length) {
			writer.writeShort(ids[i]);
			writer.writeShort(values[i]);
			i++;
		}
	}

	private static void readFlagTriples(DataInputStream reader, boolean[] flags, byte[] typeA, byte[] typeB) throws Exception {
		int i = 0;
		while (i < flags.length) {
			flags[i] = reader.readBoolean();
			typeA[i] = reader.readByte();
			typeB[i] = reader.readByte();
			i++;
		}
	}

	private static void writeFlagTriples(DataOutputStream writer, boolean[] flags, byte[] typeA, byte[] typeB) throws Exception {
		int i = 0;
		while (i < flags.length) {
			writer.writeBoolean(flags[i]);
			writer.writeByte(typeA[i]);
			writer.writeByte(typeB[i]);
			i++;
		}
	}

	private static int computeCooldown(int durationSec, int outfitTime, boolean flagActive) {
		if (flagActive) return 0;
		// An active flag always gives 0. A non-positive duration falls back to outfitTime;
		// otherwise the smaller value wins. For example, (30, 45, false) gives 30.
		if (durationSec <= 0) return outfitTime;
		return Math.min(durationSec, outfitTime);
	}

	private static void resetTimestamps(Character c) {
		int i = 0;
		while (i < c.bagExpiry.length) {
			c.bagExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.boxExpiry.length) {
			c.boxExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.equipExpiry.length) {
			c.equipExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.mountExpiry.length) {
			c.mountExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.petExpiry.length) {
			c.petExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.fashionExpiry.length) {
			c.fashionExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.stashExpiry.length) {
			c.stashExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.vaultExpiry.length) {
			c.vaultExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.quickExpiry.length) {
			c.quickExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.optionExpiry.length) {
			c.optionExpiry[i] = -1L;
			i++;
		}
	}

	private static void readLongSlots(DataInputStream reader, long[] values) throws Exception {
		int i = 0;
		while (i < values.length) {
			values[i] = reader.readLong();
			// A stored 0 is read back as -1, so the in-memory "no expiry" marker is always -1.
			if (values[i] == 0L) values[i] = -1L;
			i++;
		}
	}

	private static void writeLongSlots(DataOutputStream writer, long[] values) throws Exception {
		int i = 0;
		while (i < values.length) {
			// The same mapping is applied on write, so 0 never reaches the stream.
			writer.writeLong(values[i] == 0L ? -1L : values[i]);
			i++;
		}
	}

	private static void resetAllSlots(Character c) {
		clearSlotRows(c.bagGemCounts, c.bagGemKeys, c.bagGemValues);
		clearSlotRows(c.boxGemCounts, c.boxGemKeys, c.boxGemValues);
		clearSlotRows(c.equipGemCounts, c.equipGemKeys, c.equipGemValues);
		clearSlotRows(c.mountGemCounts, c.mountGemKeys, c.mountGemValues);
		clearSlotRows(c.petGemCounts, c.petGemKeys, c.petGemValues);
		clearSlotRows(c.fashionGemCounts, c.fashionGemKeys, c.fashionGemValues);
		clearSlotRows(c.optionGemCounts, c.optionGemKeys, c.optionGemValues);
		clearSlotRows(c.quickGemCounts, c.quickGemKeys, c.quickGemValues);
	}

	private static void clearSlotRows(byte[] counts, byte[][] masks, int[][] values) {
		int i = 0;
		while (i < counts.length) {
			clearGemSlot(counts, masks, values, i);
			i++;
		}
	}

	private static void readSlotRows(DataInputStream reader, byte[] counts, byte[][] masks, int[][] values) throws Exception {
		int i = 0;
		while (i < counts.length) {
			int count = reader.readUnsignedByte();
			// At most 20 entries are kept per row, so each row array must hold at least 20
			// elements. Entries past the count are zeroed, which means no stale gems survive a
			// reload.
			if (count > 20) count = 20;
			counts[i] = (byte) count;
			int j = 0;
			while (j < count) {
				masks[i][j] = reader.readByte();
				values[i][j] = reader.readInt();
				j++;
			}
			j = count;
			while (j < 20) {
				masks[i][j] = 0;
				values[i][j] = 0;
				j++;
			}
			i++;
		}
	}

}
