/*
 * Handles the use of specific item ids for the current player: useItem picks a handler by id, and
 * each handler checks the player's state, then changes questFlags or the inventory or sends a
 * message. The skill-book exchange takes two steps that share the static pendingTag.
 * openSkillBookMenu records the current index and sends a two-option menu. handlePacket then reads
 * the reply, clears the tag, and grants the chosen book for 300 of item 251. A reply only counts
 * if a menu is pending.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class ItemUsage {
	private static final int ITEM_BOOK_POTENTIAL = 251;
	private static final int ITEM_BOOK_SKILL = 252;
	private static final int ITEM_BOOK_SUB = 253;
	private static final int ITEM_DAILY_SCROLL = 268;
	private static final int ITEM_EFFECT_280 = 280;
	private static final int ITEM_EFFECT_281 = 281;
	private static final int ITEM_GEM_34 = 34;
	private static final int ITEM_GEM_36 = 36;
	private static final int ITEM_TIER_436 = 436;
	private static final int ITEM_TIER_437 = 437;
	private static final int ITEM_TIER_438 = 438;
	/**
	 * Inclusive id range used by useRefillItem, which turns each id into itemId + 1, so 703
	 * produces 704.
	 */
	private static final int ITEM_RANGE_MIN = 695;
	private static final int ITEM_RANGE_MAX = 703;
	/**
	 * Index saved when the book menu is sent; -1 means no reply is awaited, and handlePacket
	 * ignores every packet while it is negative.
	 */
	private static int pendingTag = -1;

	private ItemUsage() {
	}

	static void resetPending() {
		pendingTag = -1;
	}

	static void clearPending() {
		pendingTag = -1;
	}

	/**
	 * Returns true once the id matches a handler, even if that handler then refuses (for example,
	 * too few materials); false lets the caller handle the id some other way.
	 */
	static boolean useItem(int slot, int itemId) throws Exception {
		if (itemId == ITEM_BOOK_POTENTIAL) {
			openSkillBookMenu(slot);
			return true;
		}
		if (itemId == ITEM_EFFECT_280) {
			CaveManager.claimExtraEntry(slot);
			return true;
		}
		if (itemId == ITEM_EFFECT_281) {
			ClanTerritory.refillEntry(slot);
			return true;
		}
		if (itemId == ITEM_TIER_436 || itemId == ITEM_TIER_437 || itemId == ITEM_TIER_438) {
			useExperienceItem(slot, itemId);
			return true;
		}
		if (itemId == ITEM_DAILY_SCROLL) {
			useDailyItem(slot);
			return true;
		}
		if (itemId == ITEM_GEM_34 || itemId == ITEM_GEM_36) {
			useSpecialItem(slot, itemId);
			return true;
		}
		if (itemId >= ITEM_RANGE_MIN && itemId <= ITEM_RANGE_MAX) {
			useRefillItem(slot, itemId);
			return true;
		}
		return false;
	}

	/**
	 * A packet of 4 or more bytes has its first byte skipped; a 3-byte packet starts with the
	 * status. For example {9,0,1,0} gives status 0 and choice 1.
	 */
	static boolean handlePacket(byte[] data) throws Exception {
		if (pendingTag < 0 || data == null || data.length < 3) {
			return false;
		}
		DataInputStream parser = new DataInputStream(new ByteArrayInputStream(data));
		int status;
		int choice;
		if (data.length >= 4) {
			parser.readByte();
			status = parser.readUnsignedByte();
			choice = parser.readUnsignedByte();
		} else {
			status = parser.readUnsignedByte();
			choice = parser.readUnsignedByte();
		}
		parser.close();
		// A non-zero status drops the pending menu and reports the packet as not handled.
		if (status != 0) {
			clearPending();
			return false;
		}
		int tag = pendingTag;
		// The tag is cleared before the index check, so one reply can never grant twice; a reply
		// that arrives after the index changed is consumed without a grant.
		clearPending();
		if (tag != KhanhNguyen9872.getCurrentIndex()) {
			return true;
		}
		// Choice 0 is the first menu label (item 253) and 1 the second (252); any other choice
		// grants nothing.
		if (choice == 0) {
			grantBookFromSlot(ITEM_BOOK_SUB);
		} else if (choice == 1) {
			grantBookFromSlot(ITEM_BOOK_SKILL);
		}
		return true;
	}

	private static void openSkillBookMenu(int slot) throws Exception {
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		// The count is read as unsigned 16 bits and must be at least 300, the amount
		// grantBookFromSlot later removes.
		if (slot < 0 || slot >= player.itemIds.length || (player.itemCounts[slot] & 0xffff) < 300) {
			KhanhNguyen9872.sendCommand("Không đủ giấy vụn.");
			return;
		}
		pendingTag = KhanhNguyen9872.getCurrentIndex();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(48);
		DataOutputStream writer = new DataOutputStream(bytes);
		writer.writeUTF("Sách tiềm năng sơ");
		writer.writeUTF("Sách kỹ năng sơ");
		writer.flush();
		KhanhNguyen9872.enqueuePacket((byte) 63, bytes.toByteArray());
	}

	/**
	 * Searches again for a stack of 300+ of item 251 instead of using the original slot, so the
	 * cost is taken from the inventory as it is at reply time; the 300 are removed only if addItem
	 * returns a non-negative result.
	 */
	private static void grantBookFromSlot(int itemId) throws Exception {
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		if (Inventory.findFreeSlot(player.itemIds) < 0) {
			KhanhNguyen9872.sendMessage("Hành trang không đủ chỗ trống.");
			return;
		}
		int source = findSlot(player, ITEM_BOOK_POTENTIAL, 300);
		if (source < 0) {
			return;
		}
		if (Inventory.addItem(itemId, 1, false, (byte) 0, (byte) 0) >= 0) {
			Inventory.removeItem(source, 300);
		}
	}

	/**
	 * Negative ids mark empty slots; the id is compared on its low 16 bits and the first match
	 * wins.
	 */
	private static int findSlot(KhanhNguyen9872.Character player, int itemId, int count) {
		for (int i = 0; i < player.itemIds.length; i++) {
			if (player.itemIds[i] >= 0 && (player.itemIds[i] & 0xffff) == itemId
					&& (player.itemCounts[i] & 0xffff) >= count) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * flags[0] must be positive and at least the tier's level: 436 needs 1 (100–200), 437 needs 10
	 * (300–800), 438 needs 15 (1000–2000). The same rolled amount is added to flags[104] and
	 * flags[103].
	 */
	private static void useExperienceItem(int slot, int itemId) throws Exception {
		int[] flags = KhanhNguyen9872.currentPlayer().questFlags;
		if (flags[0] <= 0) {
			KhanhNguyen9872.sendCommand("Cần có gia tộc để sử dụng.");
			return;
		}
		int requiredFamilyLevel;
		int amount;
		if (itemId == ITEM_TIER_436) {
			requiredFamilyLevel = 1;
			amount = randomBetween(100, 200);
		} else if (itemId == ITEM_TIER_437) {
			requiredFamilyLevel = 10;
			amount = randomBetween(300, 800);
		} else {
			requiredFamilyLevel = 15;
			amount = randomBetween(1000, 2000);
		}
		if (requiredFamilyLevel > flags[0]) {
			KhanhNguyen9872.sendCommand("Yêu cầu gia tộc phải đạt cấp " + requiredFamilyLevel);
			return;
		}
		flags[104] = clampAdd(flags[104], amount);
		flags[103] = clampAdd(flags[103], amount);
		Inventory.removeItem(slot, 1);
	}

	/**
	 * The range is inclusive of both ends: (100,200) passes a span of 101. If minimum >= maximum,
	 * maximum is returned.
	 */
	private static int randomBetween(int minimum, int maximum) {
		if (minimum >= maximum) {
			return maximum;
		}
		return minimum + KhanhNguyen9872.nextRandom(maximum + 1 - minimum);
	}

	/**
	 * Sums as a long and saturates, so MAX_VALUE + 5 gives MAX_VALUE and a negative sum gives 0.
	 */
	private static int clampAdd(int current, int delta) {
		long value = (long) current + delta;
		if (value > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		if (value < 0L) {
			return 0;
		}
		return (int) value;
	}

	/**
	 * Level 1 or below gives 2000 and level 2 gives 3720. Each higher step uses integer division,
	 * so level 3 is (3720/2 + 310) * 3 = 6510.
	 */
	static int experienceForLevel(int level) {
		int value = 2000;
		for (int current = 1; current < level; current++) {
			if (current == 1) {
				value = 3720;
			} else if (current < 10) {
				value = (value / current + 310) * (current + 1);
			} else if (current < 20) {
				value = (value / current + 620) * (current + 1);
			} else {
				value = (value / current + 930) * (current + 1);
			}
		}
		return value;
	}

	private static void useDailyItem(int slot) throws Exception {
		int[] flags = KhanhNguyen9872.currentPlayer().questFlags;
		// flags[102] holds the uses left today; each use moves one to flags[48].
		if (flags[102] <= 0) {
			KhanhNguyen9872.sendCommand("Đã hết số lần dùng trong ngày hôm nay rồi.");
			return;
		}
		flags[48] = clampAdd(flags[48], 1);
		flags[102]--;
		Inventory.removeItem(slot, 1);
		KhanhNguyen9872.sendCommand("Bạn nhận được thêm 1 lần làm nhiệm vụ tà thú.");
	}

	private static void useSpecialItem(int slot, int itemId) throws Exception {
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		// Maps 111, 129, 149 and 160 block both gems. Gem 34 consumes its whole stack, while gem
		// 36 is not removed here.
		if (player.mapId == 111 || player.mapId == 129 || player.mapId == 149 || player.mapId == 160) {
			KhanhNguyen9872.sendCommand("Không thể sử dụng tính năng này tại đây.");
			return;
		}
		if (itemId == ITEM_GEM_34) {
			Inventory.removeItem(slot, player.itemCounts[slot] & 0xffff);
		}
		KhanhNguyen9872.clearSlotRows(player.slotCounts, player.slotTypes, player.slotValues);
	}

	private static void useRefillItem(int slot, int itemId) throws Exception {
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		// Every 10 units become one of itemId + 1. A stack of 27 gives 2 bundles, so 20 are
		// removed, 2 are added and 7 stay.
		int bundles = (player.itemCounts[slot] & 0xffff) / 10;
		if (bundles <= 0) {
			KhanhNguyen9872.sendMessage("Yêu cầu tối thiểu 10 viên " + Inventory.itemName(itemId));
			return;
		}
		// A free slot is required even though the result might stack onto an existing one.
		if (Inventory.findFreeSlot(player.itemIds) < 0) {
			KhanhNguyen9872.sendMessage("Hành trang không đủ chỗ trống.");
			return;
		}
		Inventory.removeItem(slot, bundles * 10);
		Inventory.addItem(itemId + 1, bundles, true, (byte) 0, (byte) 0);
	}
}
