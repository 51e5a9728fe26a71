/*
 * Keeps the current player's bag and worn equipment in parallel arrays on the player object, and
 * reads item templates from an offline table keyed by item id. Client packets for moving, selling,
 * equipping, unequipping, dropping, selecting and buying arrive at the handler methods. Each
 * handler edits those arrays, marks the player dirty, queues a reply packet and then sends a
 * refresh of the player. A static changed flag records bag edits that have not been sent yet:
 * handlers that send at once clear it, and refreshInventory sends when it is still set. The open
 * shop catalogue, the selected slot and the panel header are per-connection statics that reset
 * clears. Awakening, training and upgrade progress live as extra entries in an item's option row,
 * addressed by an item index where 0..15 is an equipment slot and 16 + n is bag slot n.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The current player's bag and equipment, and the item templates of the "item" table.
 *
 * The bag is one group of parallel arrays of the player, all indexed by the bag slot: id (-1 =
 * empty), count, locked flag, two bytes (upgrade level, second byte), expiry (-1 = none), the
 * option rows (count, 20 types, 20 values) and the socket rows (count, 8 ids, 8 levels). The 16
 * equipped slots form the same kind of group, indexed by the item type 0..15.
 *
 * Template rows: 0 id, 1 type, 2 name, 3 required level, 4 class (0 or 1 restricts the item to
 * that character class, other values allow anyone), 5 value (price), 6 highest upgrade level,
 * 7 flags, 8 appearance part id (-1 = none), 9 shop id (0 = sold nowhere), 10 default options
 * as "type:value" pairs separated by commas, 11 school a weapon is made for (0 = any).
 */
final class Inventory {
	/**
	 * Templates are fetched by id through find; the full scans of shops and drops walk rows by
	 * position with rowAt and idAt.
	 */
	private static final OfflineTable itemTable = new OfflineTable("item");
	/**
	 * Read only to check that an option id has a row.
	 */
	private static final OfflineTable itemOptionTable = new OfflineTable("item_option");

	private static final int COLUMN_TYPE = 1;
	private static final int COLUMN_NAME = 2;
	private static final int COLUMN_LEVEL = 3;
	private static final int COLUMN_CLASS = 4;
	private static final int COLUMN_VALUE = 5;
	private static final int COLUMN_MAX_UPGRADE = 6;
	private static final int COLUMN_FLAGS = 7;
	private static final int COLUMN_PART = 8;
	private static final int COLUMN_SHOP = 9;
	private static final int COLUMN_OPTIONS = 10;
	private static final int COLUMN_SCHOOL = 11;

	/**
	 * Bits of the flags column, tested with a bitwise and, so one template can carry several at
	 * once.
	 */
	private static final int FLAG_STACKABLE = 1;
	private static final int FLAG_OPTIONS = 2;
	private static final int FLAG_AUTO_USE = 4;
	private static final int FLAG_DROP = 8;
	// Shop prices are in yên unless one of these two flags names xu or lượng.
	private static final int FLAG_PRICE_XU = 16;
	private static final int FLAG_PRICE_LUONG = 32;

	/**
	 * Highest count one stack may hold. It fits a positive short, so stack counts stored in the
	 * short arrays never turn negative.
	 */
	private static final int MAX_STACK = 32767;
	/**
	 * Every option row holds 20 type and value entries, and every socket row holds 8; all code
	 * that writes a row caps its index at these widths.
	 */
	private static final int OPTION_WIDTH = 20;
	private static final int SOCKET_WIDTH = 8;
	/**
	 * Also the offset of bag slots in the awakening item index, so bag slot n is index 16 + n.
	 */
	private static final int EQUIP_SLOTS = 16;

	// Awakening state is kept in the item's option row under types past the 161 stat options, so
	// ItemStats never counts them as bonuses.
	private static final int AWAKEN_THRESHOLD_OPTION = 200;
	private static final int AWAKEN_LEVEL_OPTION = 201;
	private static final int AWAKEN_BRANCH_OPTION = 202;
	private static final int TRAINING_OPTION = 203;
	/**
	 * Highest awakening threshold that upgradeThreshold will set.
	 */
	private static final int MAX_AWAKEN = 9;
	// Stat option each awakening branch raises: 1 strength = attack (6), 2 defence = damage
	// reduction (63), 3 recovery = regeneration (15); the gain is per awakening level.
	private static final int[] BRANCH_OPTIONS = { 6, 63, 15 };
	/**
	 * Paired with BRANCH_OPTIONS by branch - 1. For example, branch 2 adds 1 to option 63 for each
	 * level gained.
	 */
	private static final int[] BRANCH_GAINS = { 50, 1, 10 };

	private static final int SEAL_ITEM_ID = 870;
	private static final int SEAL_PERMIT_ID = 894;
	private static final int MAX_SEAL_LEVEL = 10;
	private static final int FUSION_COUNT = 10;
	private static final int BOOK_ITEM_ID = 397;
	private static final int RUBY_ITEM_ID = 1250;
	private static final int TRAINING_COST = 10000;
	/**
	 * Index into the player's questFlags that holds the bag tier reached.
	 */
	private static final int BAG_COUNT_SLOT = 107;
	/**
	 * Slots added on reaching tier 1..6. For example, reaching tier 3 adds 12 slots.
	 */
	private static final int[] BAG_CAPACITY_STEPS = { 6, 6, 12, 24, 24, 18 };

	private static final byte BAG_PACKET = -30;
	private static final byte SHOP_SUB_CODE = -85;
	private static final byte SELECT_SUB_CODE = -103;
	private static final byte PANEL_PACKET = 30;

	private static String[] names;
	/**
	 * Set by slotChanged when the bag was edited without an immediate send. Cleared by every
	 * handler that sends the refresh itself, and by refreshInventory after it sends.
	 */
	private static boolean changed;
	/**
	 * The shop sent last by openShop and its catalogue. handleShopBuy indexes into openCatalog,
	 * and -1 / null mean no shop is open.
	 */
	private static int openShopId = -1;
	private static StoreCatalog openCatalog;
	/**
	 * Bag slot chosen for the open panel, or -1 when none is selected.
	 */
	private static int selectedSlot = -1;
	/**
	 * The last header values sent by setHeader, kept until reset.
	 */
	private static int headerKind;
	private static String headerTitle = "";
	private static String headerAction = "";

	private Inventory() {
	}

	/** Equipment picked by the random roll of drops and rewards. */
	static final class DropSpec {
		int itemId;
		boolean persistent;
		byte level;
		/**
		 * -1 means no expiry, the same convention as the bag and equipment expiry arrays.
		 */
		long expiry = -1L;
		byte[] optionIds;
		int[] optionValues;
	}

	// ------------------------------------------------------------------------------------------
	// Templates

	private static PackedValues template(int id) {
		// Empty slots hold -1, so asking for the template of an empty slot yields null without a
		// table lookup.
		if (id < 0) {
			return null;
		}
		try {
			// Only the low 16 bits are used as the key, matching the width of the short ids kept
			// in the item arrays.
			return itemTable.find(id & 0xFFFF);
		} catch (IOException e) {
			// Table errors are logged and treated as a missing template, so each getter below
			// falls back to its default (-1, 0 or an empty name).
			System.out.println("OFFLINE_ITEM_TABLE_ERROR " + e.toString());
			return null;
		}
	}

	/** Template type (0..15 = equipment slot, 16-18 potions, 23-25 quest items, 26 stones), -1 if unknown. */
	static int getItemType(int id) {
		PackedValues row = template(id);
		return row == null ? -1 : row.intAt(COLUMN_TYPE);
	}

	static int itemType(int id) {
		return getItemType(id);
	}

	static int getCategory(int id) {
		return getItemType(id);
	}

	static String itemName(int id) {
		PackedValues row = template(id);
		return row == null ? "" : row.stringAt(COLUMN_NAME);
	}

	static String getItemName(int id) {
		return itemName(id);
	}

	/** Level a character needs to use the item. */
	static int itemLevel(int id) {
		PackedValues row = template(id);
		return row == null ? 0 : row.intAt(COLUMN_LEVEL);
	}

	static int itemClass(int id) {
		PackedValues row = template(id);
		return row == null ? -1 : row.intAt(COLUMN_CLASS);
	}

	/** Whether a weapon may be used by a member of the school (0 = no school needed). */
	static boolean canUseWeapon(int id, int school) {
		PackedValues row = template(id);
		// A missing template or a 0 in the column means no school is required.
		int needed = row == null ? 0 : row.intAt(COLUMN_SCHOOL);
		return needed == 0 || needed == school;
	}

	private static boolean fitsGender(int id, int gender) {
		int itemClass = itemClass(id);
		// A class of 0 or 1 must equal the gender byte. Any other value, including the -1 of a
		// missing template, lets anyone wear the item. For example, class 1 with gender 0 gives
		// false.
		return itemClass != 0 && itemClass != 1 || itemClass == gender;
	}

	/** Value of the item, sent in the item-info packets and used as its price. */
	static int getTypeCode(int id) {
		PackedValues row = template(id);
		return row == null ? 0 : row.intAt(COLUMN_VALUE);
	}

	static boolean hasOptions(int id) {
		return (flagsOf(id) & FLAG_OPTIONS) != 0;
	}

	static boolean isFlagged(int id) {
		return (flagsOf(id) & FLAG_AUTO_USE) != 0;
	}

	static int getMaxLevel(int id) {
		PackedValues row = template(id);
		return row == null ? 0 : row.intAt(COLUMN_MAX_UPGRADE);
	}

	private static int flagsOf(int id) {
		PackedValues row = template(id);
		return row == null ? 0 : row.intAt(COLUMN_FLAGS);
	}

	private static short partOf(int id) {
		PackedValues row = template(id);
		// A missing template or a null column both mean the item changes no appearance part.
		return row == null || row.isNull(COLUMN_PART) ? -1 : (short) row.intAt(COLUMN_PART);
	}

	/** Number of templates, for the admin catalogue. */
	static int count() throws IOException {
		return itemTable.count();
	}

	static int idAt(int index) throws IOException {
		return itemTable.idAt(index);
	}

	static boolean itemExists(int id) {
		return template(id) != null;
	}

	static boolean optionExists(int optionId) throws IOException {
		return itemOptionTable.find(optionId) != null;
	}

	/** Default option types of the template, or null when it has none. */
	private static byte[] defaultOptionTypes(int id) {
		// Both helpers parse the text again on each call. They return arrays of the same length
		// and order, so the types and values line up by index.
		int[][] pairs = defaultOptions(id);
		if (pairs == null) {
			return null;
		}
		byte[] types = new byte[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			types[i] = (byte) pairs[i][0];
		}
		return types;
	}

	private static int[] defaultOptionValues(int id) {
		int[][] pairs = defaultOptions(id);
		if (pairs == null) {
			return null;
		}
		int[] values = new int[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			values[i] = pairs[i][1];
		}
		return values;
	}

	private static int[][] defaultOptions(int id) {
		PackedValues row = template(id);
		if (row == null || row.isNull(COLUMN_OPTIONS)) {
			return null;
		}
		String text = row.stringAt(COLUMN_OPTIONS);
		// An empty text counts as no defaults, the same as a null column.
		if (text.length() == 0) {
			return null;
		}
		// The pair count is commas + 1, capped at the option row width, so any pairs past the
		// twentieth are never parsed. For example, "6:50, 63:1" gives {6, 50} and {63, 1}.
		int pairCount = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ',') {
				pairCount++;
			}
		}
		int[][] pairs = new int[Math.min(pairCount, OPTION_WIDTH)][2];
		int start = 0;
		for (int i = 0; i < pairs.length; i++) {
			int end = text.indexOf(',', start);
			if (end < 0) {
				end = text.length();
			}
			String pair = text.substring(start, end);
			// Every pair must be "type:value" with integer parts. Whitespace around each number is
			// trimmed before parsing.
			int colon = pair.indexOf(':');
			pairs[i][0] = Integer.parseInt(pair.substring(0, colon).trim());
			pairs[i][1] = Integer.parseInt(pair.substring(colon + 1).trim());
			start = end + 1;
		}
		return pairs;
	}

	// ------------------------------------------------------------------------------------------
	// Bag: add, remove, count

	static int addItem(int id, int count, boolean locked, byte upgrade, byte second) {
		return addItem(id, count, locked, upgrade, second, -1L, null, null);
	}

	/**
	 * Adds count of id to the current player's bag: onto a stack of the same id, lock, bytes and
	 * no expiry when the item stacks, else into the first free slot; an item without the stack
	 * flag takes one free slot a unit, as many as there are. Null options take the template's
	 * default options. Returns the slot, or -1 when the bag is full (callers tell the player
	 * themselves).
	 */
	static int addItem(int id, int count, boolean locked, byte upgrade, byte second, long expiresAt,
			byte[] optionTypes, int[] optionValues) {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		// A negative id or a count of zero or less adds nothing and reports -1, the same result as
		// a full bag.
		if (id < 0 || count <= 0) {
			return -1;
		}
		// Any expiry at or below zero is stored as -1, meaning none.
		long expiry = expiresAt <= 0L ? -1L : expiresAt;
		// Template defaults apply only when both arrays are null. A non-empty caller list replaces
		// the defaults entirely.
		if (optionTypes == null && optionValues == null) {
			optionTypes = defaultOptionTypes(id);
			optionValues = defaultOptionValues(id);
		}
		boolean single = (flagsOf(id) & FLAG_STACKABLE) == 0;
		// An item stacks only when the template has the stack flag and the item has no expiry and
		// no options. Because defaults were filled in above, a stackable template with default
		// options never stacks.
		boolean stacks = !single && expiry < 0L && optionTypes == null;
		if (stacks) {
			for (int i = 0; i < p.itemIds.length; i++) {
				// A target stack must match id, lock, both bytes and no expiry, and must have
				// room. For example, a stack of 32760 plus 10 would exceed 32767, so the search
				// moves on and may open a new slot.
				if ((p.itemIds[i] & 0xFFFF) == (id & 0xFFFF) && p.itemIds[i] >= 0
						&& p.itemLocked[i] == locked && p.slotLevels[i] == upgrade && p.itemFlagsB[i] == second
						&& p.itemExpiry[i] < 0L && (p.itemCounts[i] & 0xFFFF) + count <= MAX_STACK) {
					p.itemCounts[i] = (short) ((p.itemCounts[i] & 0xFFFF) + count);
					slotChanged(p);
					return i;
				}
			}
		}
		int slot = findFreeSlot(p.itemIds);
		if (slot < 0) {
			return -1;
		}
		p.itemIds[slot] = (short) id;
		// Non-stackable items take one unit per slot. A stackable count above 32767 is stored as
		// 32767.
		p.itemCounts[slot] = (short) Math.min(count, single ? 1 : MAX_STACK);
		p.itemLocked[slot] = locked;
		p.slotLevels[slot] = upgrade;
		p.itemFlagsB[slot] = second;
		p.itemExpiry[slot] = expiry;
		storeOptions(p.slotCounts, p.slotTypes, p.slotValues, slot, optionTypes, optionValues);
		// Passes the slot's socket row to the clear helper, so values left behind by an earlier
		// item do not carry over to the new one.
		KhanhNguyen9872.clearSkillSlot(p.indexQueueCount, p.mapPacketKinds, p.bagSkillLevels, slot);
		slotChanged(p);
		// Each further unit of a non-stackable item is placed by a recursive call, one slot per
		// call. For example, a count of 3 fills three slots and returns the first. A call that
		// finds the bag full returns -1 at once, which ends the recursion.
		if (single && count > 1) {
			addItem(id, count - 1, locked, upgrade, second, expiresAt, optionTypes, optionValues);
		}
		return slot;
	}

	static int addItemWithOptions(int id, int count, boolean locked, byte upgrade, byte second, long expiresAt,
			byte[] optionTypes, int[] optionValues) {
		return addItem(id, count, locked, upgrade, second, expiresAt, optionTypes, optionValues);
	}

	private static void storeOptions(byte[] counts, byte[][] types, int[][] values, int slot, byte[] optionTypes,
			int[] optionValues) {
		// The row is cleared first so that a shorter list leaves no entries from the slot's
		// previous item.
		KhanhNguyen9872.clearGemSlot(counts, types, values, slot);
		if (optionTypes == null || optionValues == null) {
			return;
		}
		// Takes the shorter of the two arrays, capped at 20 entries.
		int n = Math.min(Math.min(optionTypes.length, optionValues.length), OPTION_WIDTH);
		for (int i = 0; i < n; i++) {
			types[slot][i] = optionTypes[i];
			values[slot][i] = optionValues[i];
		}
		counts[slot] = (byte) n;
	}

	/**
	 * Removes up to count units from a bag slot of the current player and clears the slot when
	 * nothing is left. Returns the number removed; a bad or empty slot removes nothing.
	 */
	static int removeItem(int slot, int count) {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		if (slot < 0 || slot >= p.itemIds.length || p.itemIds[slot] < 0 || count <= 0) {
			return 0;
		}
		// Counts are read unsigned, like every count in this class.
		int have = p.itemCounts[slot] & 0xFFFF;
		int removed = Math.min(count, have);
		// A slot that reaches zero is emptied completely, so no slot keeps an id with a count of
		// 0.
		if (removed >= have) {
			clearBagSlot(p, slot);
		} else {
			p.itemCounts[slot] = (short) (have - removed);
		}
		slotChanged(p);
		return removed;
	}

	static int consumeItem(int slot, int count) {
		return removeItem(slot, count);
	}

	static int consumeAt(int slot, int count) {
		return removeItem(slot, count);
	}

	static int useItem(int slot, int count) {
		return removeItem(slot, count);
	}

	/**
	 * Removes count units of the item id across the bag, locked stacks first. Nothing changes and
	 * false comes back when fewer are held.
	 */
	static boolean consume(int itemId, int count) {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		// A count of zero or less succeeds without touching the bag.
		if (count <= 0) {
			return true;
		}
		// The total is checked before anything is removed, so a shortfall never leaves the bag
		// partly consumed.
		if (countItem(itemId) < count) {
			return false;
		}
		int left = count;
		// Pass 0 takes only locked stacks and pass 1 only unlocked ones. For example, needing 5
		// with a locked stack of 3 and an unlocked stack of 4 empties the locked stack and takes 2
		// from the unlocked one.
		for (int pass = 0; pass < 2 && left > 0; pass++) {
			for (int i = 0; i < p.itemIds.length && left > 0; i++) {
				if (p.itemIds[i] < 0 || (p.itemIds[i] & 0xFFFF) != itemId || p.itemLocked[i] != (pass == 0)) {
					continue;
				}
				left -= removeItem(i, left);
			}
		}
		return true;
	}

	/** Units of the item id held across all bag slots. */
	static int countItem(int itemId) {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		if (itemId < 0) {
			return 0;
		}
		int total = 0;
		for (int i = 0; i < p.itemIds.length; i++) {
			if (p.itemIds[i] >= 0 && (p.itemIds[i] & 0xFFFF) == itemId) {
				total += p.itemCounts[i] & 0xFFFF;
			}
		}
		return total;
	}

	static int countItems(int itemId) {
		return countItem(itemId);
	}

	static boolean hasItem(int itemId, int count) {
		return countItem(itemId) >= count;
	}

	/** Empties a bag slot of the character: every array of the bag group, options and sockets included. */
	static void clearSlot(KhanhNguyen9872.Character p, int slot) {
		if (slot < 0 || slot >= p.itemIds.length) {
			return;
		}
		clearBagSlot(p, slot);
		// Only an edit to the current player sets the changed flag. Other characters are changed
		// in memory only.
		if (p == KhanhNguyen9872.currentPlayer()) {
			slotChanged(p);
		}
	}

	private static void clearBagSlot(KhanhNguyen9872.Character p, int slot) {
		// Resets every array of the bag group for the slot. Any array added to the group must also
		// be handled here, in swapBagSlots and in applyBagToSlot.
		p.itemIds[slot] = -1;
		p.itemCounts[slot] = 0;
		p.itemLocked[slot] = false;
		p.slotLevels[slot] = 0;
		p.itemFlagsB[slot] = 0;
		p.itemExpiry[slot] = -1L;
		KhanhNguyen9872.clearGemSlot(p.slotCounts, p.slotTypes, p.slotValues, slot);
		KhanhNguyen9872.clearSkillSlot(p.indexQueueCount, p.mapPacketKinds, p.bagSkillLevels, slot);
	}

	/** Empties equipped slot n of the current player and resends the player. */
	static void clearSlot(int equipSlot) throws Exception {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		if (equipSlot < 0 || equipSlot >= p.equipIds.length) {
			return;
		}
		clearEquipSlot(p, equipSlot);
		// The stats version is bumped so that values derived from the worn items are recomputed.
		ItemStats.incrementVersion(p);
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.sendRefresh();
	}

	private static void clearEquipSlot(KhanhNguyen9872.Character p, int equipSlot) {
		p.equipIds[equipSlot] = -1;
		p.equipLevels[equipSlot] = 0;
		p.equipGrades[equipSlot] = 0;
		p.equipExpiry[equipSlot] = -1L;
		KhanhNguyen9872.clearGemSlot(p.equipGemCounts, p.equipGemKeys, p.equipGemValues, equipSlot);
		KhanhNguyen9872.clearSkillSlot(p.runeCounts, p.equipSkillIds, p.equipSkillLevels, equipSlot);
	}

	static int findFreeSlot(short[] ids) {
		return KhanhNguyen9872.findEmptySlot(ids);
	}

	private static void slotChanged(KhanhNguyen9872.Character p) {
		// Nothing is sent here. The refresh goes out later, from refreshInventory or from the
		// handler that made the change.
		changed = true;
		KhanhNguyen9872.markDirty();
	}

	/** Sends the bag after an item was put into slot from outside this class. */
	static void initSlot(int slot) throws Exception {
		// The flag is cleared before the refresh is sent, the same order the packet handlers use.
		changed = false;
		KhanhNguyen9872.sendRefresh();
	}

	/** Bag-update frame with the given body (first byte = sub-code). */
	static void sendInventoryPacket(byte[] body) {
		KhanhNguyen9872.enqueuePacket(BAG_PACKET, body);
	}

	/** One slot of an item grid: the id, then the rest only for a filled slot. */
	static void writeSlot(DataOutputStream out, short id, short count, boolean locked, byte upgrade, byte second,
			long expiry) throws IOException {
		out.writeShort(id);
		// An empty slot is written as its 2-byte id alone. A filled slot takes 2 + 2 + 1 + 1 + 1 +
		// 8 = 15 bytes.
		if (id >= 0) {
			out.writeShort(count);
			out.writeBoolean(locked);
			out.writeByte(upgrade);
			out.writeByte(second);
			out.writeLong(expiry);
		}
	}

	/**
	 * Checks that a bag of newSize slots is allowed: no larger than the biggest bag (120 slots)
	 * that the signed size byte can carry.
	 */
	static boolean hasRoomFor(int newSize) throws Exception {
		// A size is refused when it exceeds slotCapacity of that same size or exceeds 120; the
		// player is told in either case.
		if (newSize > KhanhNguyen9872.slotCapacity(newSize) || newSize > 120) {
			KhanhNguyen9872.sendCommand("Hành trang đã đạt kích thước tối đa.");
			return false;
		}
		return true;
	}

	/**
	 * Grows every bag array of the character by the step of the bag tier just reached
	 * (questFlags[107]) and takes the used bag item from slot.
	 */
	static void applyBagToSlot(KhanhNguyen9872.Character p, int slot) {
		// The tier in questFlags must already have been raised before this is called, because the
		// step is looked up by the tier just reached.
		int tier = p.questFlags[BAG_COUNT_SLOT];
		int old = p.itemIds.length;
		// Tiers 1..6 add their step, capped at 120 slots. Any other tier leaves the size
		// unchanged. For example, 30 slots at tier 3 become 42.
		int size = tier >= 1 && tier <= BAG_CAPACITY_STEPS.length ? Math.min(120, old + BAG_CAPACITY_STEPS[tier - 1]) : old;
		if (size > old) {
			// New slots start empty: id -1, count 0, unlocked, expiry -1.
			p.itemIds = grow(p.itemIds, size, (short) -1);
			p.itemCounts = grow(p.itemCounts, size, (short) 0);
			boolean[] locked = new boolean[size];
			System.arraycopy(p.itemLocked, 0, locked, 0, old);
			p.itemLocked = locked;
			p.slotLevels = grow(p.slotLevels, size);
			p.itemFlagsB = grow(p.itemFlagsB, size);
			long[] expiry = new long[size];
			System.arraycopy(p.itemExpiry, 0, expiry, 0, old);
			for (int i = old; i < size; i++) {
				expiry[i] = -1L;
			}
			p.itemExpiry = expiry;
			p.slotCounts = grow(p.slotCounts, size);
			// Existing option and socket rows are kept by reference. New slots get fresh rows 20
			// and 8 wide.
			byte[][] types = new byte[size][];
			int[][] values = new int[size][];
			byte[] socketCounts = new byte[size];
			short[][] socketIds = new short[size][];
			byte[][] socketLevels = new byte[size][];
			for (int i = 0; i < size; i++) {
				types[i] = i < old ? p.slotTypes[i] : new byte[OPTION_WIDTH];
				values[i] = i < old ? p.slotValues[i] : new int[OPTION_WIDTH];
				socketIds[i] = i < old ? p.mapPacketKinds[i] : new short[SOCKET_WIDTH];
				socketLevels[i] = i < old ? p.bagSkillLevels[i] : new byte[SOCKET_WIDTH];
			}
			System.arraycopy(p.indexQueueCount, 0, socketCounts, 0, old);
			p.slotTypes = types;
			p.slotValues = values;
			p.indexQueueCount = socketCounts;
			p.mapPacketKinds = socketIds;
			p.bagSkillLevels = socketLevels;
			// The socket rows of the new slots are passed to the clear helper, just as addItem
			// does when it fills a slot.
			for (int i = old; i < size; i++) {
				KhanhNguyen9872.clearSkillSlot(p.indexQueueCount, p.mapPacketKinds, p.bagSkillLevels, i);
			}
		}
		// For the current player one unit is taken through removeItem, which also sets the changed
		// flag. For any other character the whole slot is emptied, whatever its count.
		if (p == KhanhNguyen9872.currentPlayer()) {
			removeItem(slot, 1);
		} else {
			clearBagSlot(p, slot);
		}
	}

	private static short[] grow(short[] values, int size, short fill) {
		short[] grown = new short[size];
		// The old length is copied and the rest filled, so the grown array keeps its existing
		// slots at the same indexes.
		System.arraycopy(values, 0, grown, 0, values.length);
		for (int i = values.length; i < size; i++) {
			grown[i] = fill;
		}
		return grown;
	}

	private static byte[] grow(byte[] values, int size) {
		byte[] grown = new byte[size];
		System.arraycopy(values, 0, grown, 0, values.length);
		return grown;
	}

	/** The route item (1208) opens the box wherever the player is; 0 once the box list is sent. */
	static int findItemSlot() throws Exception {
		KhanhNguyen9872.sendItemList();
		return 0;
	}

	/**
	 * Shifts the option values of an item by delta upgrade levels: each option the template
	 * gives by default moves by a tenth of its default value (at least 1) per level and never
	 * falls below that default.
	 */
	static void adjustStones(byte[] counts, byte[][] types, int[][] values, int slot, int delta) {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		// The slot must be a filled bag slot of the current player, because the template is found
		// from that slot's id.
		if (delta == 0 || slot < 0 || slot >= counts.length || slot >= p.itemIds.length || p.itemIds[slot] < 0) {
			return;
		}
		int[][] defaults = defaultOptions(p.itemIds[slot] & 0xFFFF);
		if (defaults == null) {
			return;
		}
		// Only the first counts[slot] entries are valid, and the count is read unsigned.
		int n = Math.min(counts[slot] & 0xFF, OPTION_WIDTH);
		for (int i = 0; i < n; i++) {
			for (int d = 0; d < defaults.length; d++) {
				if ((types[slot][i] & 0xFF) != (defaults[d][0] & 0xFF)) {
					continue;
				}
				// The step is a tenth of the default's size, at least 1. For a default of 50 the
				// step is 5: delta +1 raises 50 to 55, while delta -3 from 55 gives max(50, 40) =
				// 50.
				int step = Math.max(1, Math.abs(defaults[d][1]) / 10);
				values[slot][i] = Math.max(defaults[d][1], values[slot][i] + delta * step);
				// Only the first default with a matching type is applied to each entry.
				break;
			}
		}
		slotChanged(p);
	}

	// ------------------------------------------------------------------------------------------
	// Packet handlers

	/** Code 15: {from, to} moves a bag slot onto another, swapping them or joining two stacks. */
	static void moveItemSlot(byte[] data) throws Exception {
		if (data == null || data.length < 2) {
			return;
		}
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		// Slots are read as unsigned bytes (0..255) and then checked against the bag size.
		int from = data[0] & 0xFF;
		int to = data[1] & 0xFF;
		// The target may be empty, in which case the swap below simply moves the item there.
		if (from == to || from >= p.itemIds.length || to >= p.itemIds.length || p.itemIds[from] < 0) {
			return;
		}
		int id = p.itemIds[from] & 0xFFFF;
		// Two stacks merge only with the same id, the stack flag, the same lock, no expiry on
		// either side and a sum of at most 32767. Upgrade bytes and options are not compared here.
		if (p.itemIds[to] >= 0 && (p.itemIds[to] & 0xFFFF) == id && (flagsOf(id) & FLAG_STACKABLE) != 0
				&& p.itemLocked[to] == p.itemLocked[from] && p.itemExpiry[to] < 0L && p.itemExpiry[from] < 0L
				&& (p.itemCounts[to] & 0xFFFF) + (p.itemCounts[from] & 0xFFFF) <= MAX_STACK) {
			p.itemCounts[to] = (short) ((p.itemCounts[to] & 0xFFFF) + (p.itemCounts[from] & 0xFFFF));
			clearBagSlot(p, from);
		} else {
			swapBagSlots(p, from, to);
		}
		// The flag is cleared because the refresh below sends the whole player.
		changed = false;
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();
		KhanhNguyen9872.enqueuePacket((byte) 15, new byte[] { (byte) from, (byte) to });
		KhanhNguyen9872.sendRefresh();
	}

	private static void swapBagSlots(KhanhNguyen9872.Character p, int a, int b) {
		// Every array of the bag group is swapped. Option and socket rows are swapped as
		// references, so nothing is copied.
		short id = p.itemIds[a];
		p.itemIds[a] = p.itemIds[b];
		p.itemIds[b] = id;
		short count = p.itemCounts[a];
		p.itemCounts[a] = p.itemCounts[b];
		p.itemCounts[b] = count;
		boolean locked = p.itemLocked[a];
		p.itemLocked[a] = p.itemLocked[b];
		p.itemLocked[b] = locked;
		byte upgrade = p.slotLevels[a];
		p.slotLevels[a] = p.slotLevels[b];
		p.slotLevels[b] = upgrade;
		byte second = p.itemFlagsB[a];
		p.itemFlagsB[a] = p.itemFlagsB[b];
		p.itemFlagsB[b] = second;
		long expiry = p.itemExpiry[a];
		p.itemExpiry[a] = p.itemExpiry[b];
		p.itemExpiry[b] = expiry;
		byte optionCount = p.slotCounts[a];
		p.slotCounts[a] = p.slotCounts[b];
		p.slotCounts[b] = optionCount;
		byte[] types = p.slotTypes[a];
		p.slotTypes[a] = p.slotTypes[b];
		p.slotTypes[b] = types;
		int[] values = p.slotValues[a];
		p.slotValues[a] = p.slotValues[b];
		p.slotValues[b] = values;
		byte socketCount = p.indexQueueCount[a];
		p.indexQueueCount[a] = p.indexQueueCount[b];
		p.indexQueueCount[b] = socketCount;
		short[] socketIds = p.mapPacketKinds[a];
		p.mapPacketKinds[a] = p.mapPacketKinds[b];
		p.mapPacketKinds[b] = socketIds;
		byte[] socketLevels = p.bagSkillLevels[a];
		p.bagSkillLevels[a] = p.bagSkillLevels[b];
		p.bagSkillLevels[b] = socketLevels;
	}

	/**
	 * Code 108: {slot, count?} sells count units (all when absent) of a bag item for its value in
	 * yên each.
	 */
	static void useBagItem(byte[] data) throws Exception {
		if (data == null || data.length == 0) {
			return;
		}
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		int slot = data[0] & 0xFF;
		if (slot >= p.itemIds.length || p.itemIds[slot] < 0) {
			return;
		}
		int id = p.itemIds[slot] & 0xFFFF;
		int have = p.itemCounts[slot] & 0xFFFF;
		// With three or more bytes, the count is a big-endian short. For example, {4, 0x01, 0x2C}
		// sells 300 from slot 4. Otherwise the whole stack is sold.
		int count = data.length >= 3 ? ((data[1] & 0xFF) << 8) | (data[2] & 0xFF) : have;
		// A count of zero or more than is held sells the whole stack.
		if (count <= 0 || count > have) {
			count = have;
		}
		int price = getTypeCode(id);
		// Items without a positive value, and types 23..25, cannot be sold.
		if (price <= 0 || getItemType(id) >= 23 && getItemType(id) <= 25) {
			KhanhNguyen9872.sendMessage("Vật phẩm này không thể bán.");
			return;
		}
		int sold = removeItem(slot, count);
		// The product is computed in long. For example, 300 units at 1200 each credit 360000.
		CurrencyWallet.addAmountB((long) price * sold);
		changed = false;
		KhanhNguyen9872.refreshState();
		// The reply carries the slot and the count sold as a big-endian short.
		KhanhNguyen9872.enqueuePacket((byte) 108, new byte[] { (byte) slot, (byte) (sold >> 8), (byte) sold });
		CurrencyWallet.sendWalletState();
		KhanhNguyen9872.sendRefresh();
	}

	/** Code 13: {bag slot} wears the item in the equipment slot of its type; the worn one goes to the bag. */
	static void equipItem(byte[] data) throws Exception {
		if (data == null || data.length == 0) {
			return;
		}
		equipFromBag(data[0] & 0xFF);
	}

	private static boolean equipFromBag(int slot) throws Exception {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		// Returns false only when the slot is empty or the item is not equipment, so the item-use
		// chain can try other handlers. Refusals shown to the player still return true.
		if (slot >= p.itemIds.length || p.itemIds[slot] < 0) {
			return false;
		}
		int id = p.itemIds[slot] & 0xFFFF;
		int type = getItemType(id);
		// The item type doubles as the equipment slot index.
		if (type < 0 || type >= EQUIP_SLOTS || type >= p.equipIds.length) {
			return false;
		}
		if (p.level < itemLevel(id)) {
			KhanhNguyen9872.sendMessage("Trình độ chưa đủ để sử dụng vật phẩm này.");
			return true;
		}
		// Type 1 items also need the school stored in entityY to match the template's school
		// column.
		if (!fitsGender(id, p.gender & 0xFF) || type == 1 && !canUseWeapon(id, p.entityY & 0xFF)) {
			KhanhNguyen9872.sendMessage("Vật phẩm này không dành cho bạn.");
			return true;
		}
		// A timed item that has run out is removed instead of worn, and no message is sent.
		if (p.itemExpiry[slot] > 0L && p.itemExpiry[slot] <= System.currentTimeMillis()) {
			removeItem(slot, p.itemCounts[slot] & 0xFFFF);
			return true;
		}
		// The worn values are saved before they are overwritten, so they can be moved into the bag
		// slot below.
		short wornId = p.equipIds[type];
		byte wornUpgrade = p.equipLevels[type];
		byte wornSecond = p.equipGrades[type];
		long wornExpiry = p.equipExpiry[type];
		p.equipIds[type] = p.itemIds[slot];
		p.equipLevels[type] = p.slotLevels[slot];
		p.equipGrades[type] = p.itemFlagsB[slot];
		p.equipExpiry[type] = p.itemExpiry[slot];
		// The worn item's rows are parked in the bag slot's rows through a swap of the row arrays.
		byte optionCount = p.equipGemCounts[type];
		byte[] optionTypes = p.equipGemKeys[type];
		int[] optionValues = p.equipGemValues[type];
		byte socketCount = p.runeCounts[type];
		short[] socketIds = p.equipSkillIds[type];
		byte[] socketLevels = p.equipSkillLevels[type];
		p.equipGemCounts[type] = p.slotCounts[slot];
		p.equipGemKeys[type] = p.slotTypes[slot];
		p.equipGemValues[type] = p.slotValues[slot];
		p.runeCounts[type] = p.indexQueueCount[slot];
		p.equipSkillIds[type] = p.mapPacketKinds[slot];
		p.equipSkillLevels[type] = p.bagSkillLevels[slot];
		p.slotCounts[slot] = optionCount;
		p.slotTypes[slot] = optionTypes;
		p.slotValues[slot] = optionValues;
		p.indexQueueCount[slot] = socketCount;
		p.mapPacketKinds[slot] = socketIds;
		p.bagSkillLevels[slot] = socketLevels;
		// The worn item returns to the bag slot the new item came from, as a single locked unit.
		if (wornId >= 0) {
			p.itemIds[slot] = wornId;
			p.itemCounts[slot] = 1;
			// Worn equipment is bound to its owner.
			p.itemLocked[slot] = true;
			p.slotLevels[slot] = wornUpgrade;
			p.itemFlagsB[slot] = wornSecond;
			p.itemExpiry[slot] = wornExpiry;
		} else {
			// With nothing worn, the bag slot is emptied along with the empty rows that were
			// parked in it.
			clearBagSlot(p, slot);
		}
		ItemStats.incrementVersion(p);
		changed = false;
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();
		// The reply echoes {bag slot, equipment slot}.
		KhanhNguyen9872.enqueuePacket((byte) 13, new byte[] { (byte) slot, (byte) type });
		KhanhNguyen9872.sendRefresh();
		return true;
	}

	/** Code 14: {equipment slot} takes the worn item off into the first free bag slot. */
	static void unequipItem(byte[] data) throws Exception {
		if (data == null || data.length == 0) {
			return;
		}
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		int type = data[0] & 0xFF;
		if (type >= p.equipIds.length || p.equipIds[type] < 0) {
			return;
		}
		// Taking an item off needs a free bag slot; without one, the item stays worn.
		int slot = findFreeSlot(p.itemIds);
		if (slot < 0) {
			KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
			return;
		}
		p.itemIds[slot] = p.equipIds[type];
		p.itemCounts[slot] = 1;
		p.itemLocked[slot] = true;
		p.slotLevels[slot] = p.equipLevels[type];
		p.itemFlagsB[slot] = p.equipGrades[type];
		p.itemExpiry[slot] = p.equipExpiry[type];
		// The rows are copied into the bag slot before clearEquipSlot runs, since clearing first
		// would lose the item's options and sockets.
		KhanhNguyen9872.copyGemSlot(p.equipGemCounts, p.equipGemKeys, p.equipGemValues, type, p.slotCounts,
				p.slotTypes, p.slotValues, slot);
		KhanhNguyen9872.copySkillSlot(p.runeCounts, p.equipSkillIds, p.equipSkillLevels, type, p.indexQueueCount,
				p.mapPacketKinds, p.bagSkillLevels, slot);
		clearEquipSlot(p, type);
		ItemStats.incrementVersion(p);
		changed = false;
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();
		KhanhNguyen9872.enqueuePacket((byte) 14, new byte[] { (byte) type, (byte) slot });
		KhanhNguyen9872.sendRefresh();
	}

	/** Code 42: {bag slot} throws the whole slot away. */
	static void dropItem(byte[] data) throws Exception {
		if (data == null || data.length == 0) {
			return;
		}
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		int slot = data[0] & 0xFF;
		// The whole slot goes, whatever its count.
		if (slot >= p.itemIds.length || p.itemIds[slot] < 0) {
			return;
		}
		clearBagSlot(p, slot);
		changed = false;
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();
		KhanhNguyen9872.enqueuePacket((byte) 42, new byte[] { (byte) slot });
		KhanhNguyen9872.sendRefresh();
	}

	/** Session -103 (also reached as SMH's -103): {sub, slot} selects a bag slot for the open panel. */
	static void applyInventoryUpdate(byte[] data) throws Exception {
		// The slot is the second byte. Data of one byte or less selects slot 0.
		selectSlot(data == null || data.length <= 1 ? 0 : data[1] & 0xFF);
	}

	static void selectSlot(int slot) throws Exception {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		// A slot that is out of range or empty deselects, and -1 is sent as the byte.
		selectedSlot = slot >= 0 && slot < p.itemIds.length && p.itemIds[slot] >= 0 ? slot : -1;
		KhanhNguyen9872.enqueuePacket(BAG_PACKET, new byte[] { SELECT_SUB_CODE, (byte) selectedSlot });
	}

	/** Code 117 mode 0: wears the disguise in slot of the disguise list; an empty slot takes it off. */
	static void setActiveSlot(int slot) throws Exception {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		// The outfit id is kept in lastZone. A slot outside the outfit list stores -1.
		p.lastZone = slot >= 0 && slot < p.outfitIds.length ? p.outfitIds[slot] : -1;
		ItemStats.incrementVersion(p);
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();
		KhanhNguyen9872.sendRefresh();
	}

	/** Title and action text of the item-grid panel sent next (packet 31). */
	static void setHeader(int kind, String title, String action) {
		headerKind = kind;
		// Null texts are sent as empty strings. writeUTF puts a 2-byte length before each string.
		headerTitle = title == null ? "" : title;
		headerAction = action == null ? "" : action;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(headerKind);
			out.writeUTF(headerTitle);
			out.writeUTF(headerAction);
			out.flush();
			KhanhNguyen9872.enqueuePacket(BAG_PACKET, bytes.toByteArray());
		} catch (IOException e) {
			System.out.println("OFFLINE_INVENTORY_HEADER_ERROR " + e.toString());
		}
	}

	/** Opens client panel n (forge, refine, market sale, ...). */
	static void openPanel(int panel) {
		KhanhNguyen9872.enqueuePacket(PANEL_PACKET, new byte[] { (byte) panel });
	}

	/**
	 * Shop n: the templates of that shop, with the active seasonal store's entries after them.
	 * The list goes out as -28 {-85, shop, count, count x {short id, int price, byte currency}}.
	 */
	static void openShop(int shopId) throws Exception {
		// The catalogue built from the item table is passed to the seasonal loader, and the
		// catalogue it returns is the one kept for purchases.
		StoreCatalog catalog = SeasonalStoreLoader.loadStore(baseCatalog(shopId), shopId);
		openShopId = shopId;
		openCatalog = catalog;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(SHOP_SUB_CODE);
		out.writeByte(shopId);
		// The entry count goes out as a single byte, followed by 7 bytes for each entry.
		out.writeByte(catalog.firstCodes.length);
		for (int i = 0; i < catalog.firstCodes.length; i++) {
			out.writeShort(catalog.firstCodes[i]);
			out.writeInt(catalog.costs[i]);
			out.writeByte(catalog.secondCodes[i]);
		}
		out.flush();
		KhanhNguyen9872.enqueuePacket((byte) -28, bytes.toByteArray());
	}

	private static StoreCatalog baseCatalog(int shopId) throws IOException {
		// Two passes over the table: the first counts the matching rows, so every array is sized
		// exactly before the second pass fills them.
		int total = itemTable.count();
		int n = 0;
		for (int i = 0; i < total; i++) {
			PackedValues row = itemTable.rowAt(i);
			if (row != null && row.intAt(COLUMN_SHOP) == shopId) {
				n++;
			}
		}
		StoreCatalog catalog = new StoreCatalog();
		catalog.firstCodes = new short[n];
		catalog.secondCodes = new short[n];
		catalog.flags = new byte[n];
		catalog.enabled = new boolean[n];
		catalog.costs = new int[n];
		catalog.durations = new int[n];
		catalog.levels = new int[n];
		catalog.stamps = new long[n];
		catalog.keys = new byte[n][];
		catalog.values = new int[n][];
		int k = 0;
		for (int i = 0; i < total && k < n; i++) {
			PackedValues row = itemTable.rowAt(i);
			if (row == null || row.intAt(COLUMN_SHOP) != shopId) {
				continue;
			}
			int id = itemTable.idAt(i);
			int flags = row.intAt(COLUMN_FLAGS);
			catalog.firstCodes[k] = (short) id;
			// The lượng flag wins over the xu flag; with neither, the code is 0 for yên. For
			// example, flags 48 give 2.
			catalog.secondCodes[k] = (short) ((flags & FLAG_PRICE_LUONG) != 0 ? 2 : (flags & FLAG_PRICE_XU) != 0 ? 1 : 0);
			catalog.costs[k] = row.intAt(COLUMN_VALUE);
			catalog.levels[k] = row.intAt(COLUMN_LEVEL);
			// Stamps of -1 and durations of 0 mean no expiry. Entries left false in enabled are
			// bought unlocked, and flags stay 0 as the second byte.
			catalog.stamps[k] = -1L;
			catalog.keys[k] = defaultOptionTypes(id);
			catalog.values[k] = defaultOptionValues(id);
			// Templates without defaults get empty arrays rather than null; handleShopBuy turns an
			// empty list back into null.
			if (catalog.keys[k] == null) {
				catalog.keys[k] = new byte[0];
				catalog.values[k] = new int[0];
			}
			k++;
		}
		return catalog;
	}

	/**
	 * -28/-85: {sub, entry, count high, count low} buys count of an entry of the open shop. The
	 * clan shop (34) pays from the clan's funds into the clan warehouse.
	 */
	static void handleShopBuy(byte[] data) throws Exception {
		if (data == null || data.length < 2 || openCatalog == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The sub-code byte is skipped.
		in.readByte();
		int index = in.readUnsignedByte();
		// Four or more bytes carry a big-endian quantity. A quantity of 0 becomes 1, and any
		// quantity is capped at 32767.
		int quantity = data.length >= 4 ? in.readUnsignedShort() : 1;
		if (quantity < 1) {
			quantity = 1;
		}
		quantity = Math.min(quantity, MAX_STACK);
		StoreCatalog catalog = openCatalog;
		if (index >= catalog.firstCodes.length) {
			return;
		}
		// The clan shop is handed off whole, including its checks and payment.
		if (openShopId == 34) {
			ServerMessageHandler.buyItemForClan(catalog, index, quantity);
			return;
		}
		int id = catalog.firstCodes[index] & 0xFFFF;
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		if (p.level < catalog.levels[index]) {
			KhanhNguyen9872.sendMessage("Trình độ chưa đủ để mua vật phẩm này.");
			return;
		}
		// Non-stackable items are sold one at a time whatever was asked.
		if ((flagsOf(id) & FLAG_STACKABLE) == 0) {
			quantity = 1;
		}
		// The total is computed in long, so 32767 units at a large price cannot overflow.
		long total = (long) catalog.costs[index] * quantity;
		int currency = catalog.secondCodes[index];
		// Only the amount for the entry's currency is non-zero.
		long xu = currency == 1 ? total : 0L;
		long yen = currency == 0 ? total : 0L;
		long luong = currency == 2 ? total : 0L;
		if (!CurrencyWallet.canAfford(xu, yen, luong)) {
			KhanhNguyen9872.sendMessage(currency == 1 ? "Không đủ xu." : currency == 2 ? "Không đủ lượng." : "Không đủ yên.");
			return;
		}
		// A fixed stamp wins. Otherwise a duration in days counts from now, so 7 days gives now +
		// 604800000 ms. Otherwise there is no expiry.
		long expiry = catalog.stamps[index] > 0L ? catalog.stamps[index]
				: catalog.durations[index] > 0 ? System.currentTimeMillis() + catalog.durations[index] * 86400000L : -1L;
		// An empty option list becomes null, so addItem applies the template defaults.
		byte[] keys = catalog.keys[index] != null && catalog.keys[index].length > 0 ? catalog.keys[index] : null;
		int[] values = keys == null ? null : catalog.values[index];
		// The item is placed before payment, and the price is taken only after a slot was found,
		// so a full bag costs nothing.
		if (addItem(id, quantity, catalog.enabled[index], (byte) 0, catalog.flags[index], expiry, keys, values) < 0) {
			KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
			return;
		}
		CurrencyWallet.spend(xu, yen, luong);
		changed = false;
		KhanhNguyen9872.refreshState();
		CurrencyWallet.sendWalletState();
		KhanhNguyen9872.sendRefresh();
		KhanhNguyen9872.sendMessage("Bạn đã mua " + quantity + " " + itemName(id) + ".");
	}

	/**
	 * Entering the world: timed items that ran out while away are removed before the startup
	 * frames, whose player info carries the bag and the equipment.
	 */
	static void initInventory() {
		// The startup frames carry the bag, so the flag is cleared without a separate send.
		selectedSlot = -1;
		expireTimedItems(KhanhNguyen9872.currentPlayer());
		changed = false;
	}

	/**
	 * Periodic: removes timed bag and worn items that have expired and resends the player when the
	 * bag changed since the last send.
	 */
	static void refreshInventory() {
		// A timed removal sets the flag, so the refresh goes out on this tick.
		if (expireTimedItems(KhanhNguyen9872.currentPlayer())) {
			changed = true;
		}
		if (changed) {
			// The flag is cleared before the send is attempted.
			changed = false;
			try {
				KhanhNguyen9872.sendRefresh();
			} catch (Exception e) {
				System.out.println("OFFLINE_INVENTORY_ERROR " + e.toString());
			}
		}
	}

	private static boolean expireTimedItems(KhanhNguyen9872.Character p) {
		long now = System.currentTimeMillis();
		boolean expired = false;
		for (int i = 0; i < p.itemIds.length; i++) {
			// Only a positive expiry at or before now removes an item; -1 never expires.
			if (p.itemIds[i] >= 0 && p.itemExpiry[i] > 0L && p.itemExpiry[i] <= now) {
				clearBagSlot(p, i);
				expired = true;
			}
		}
		// Worn items are handled by expireQueues, and any non-zero result counts as a change.
		if (KhanhNguyen9872.expireQueues(p, now) != 0) {
			expired = true;
		}
		if (expired) {
			// The stats version is bumped once, however many items ran out.
			ItemStats.incrementVersion(p);
			KhanhNguyen9872.markDirty();
		}
		return expired;
	}

	/** Clears this class's state for a new connection. */
	static void reset() {
		changed = false;
		openShopId = -1;
		openCatalog = null;
		selectedSlot = -1;
		headerKind = 0;
		headerTitle = "";
		headerAction = "";
	}

	/** Item-use chain: equipment used from the bag is worn. */
	static boolean handleBagItem(int slot, int id) throws Exception {
		int type = getItemType(id);
		// Non-equipment returns false so the chain moves on to its next handler.
		if (type < 0 || type >= EQUIP_SLOTS) {
			return false;
		}
		return equipFromBag(slot);
	}

	/** Item-use chain: quest items (types 23 and 24) are kept for their task and cannot be used. */
	static boolean isSpecialItem(int slot) throws Exception {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		if (slot < 0 || slot >= p.itemIds.length || p.itemIds[slot] < 0) {
			return false;
		}
		int type = getItemType(p.itemIds[slot] & 0xFFFF);
		// Only types 23 and 24 are blocked here. True tells the chain the use was handled.
		if (type == 23 || type == 24) {
			KhanhNguyen9872.sendMessage("Vật phẩm nhiệm vụ không thể sử dụng.");
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// Random equipment

	/**
	 * A random droppable equipment template of the level band (band..band+9), with its default
	 * options; null when the table has none for the band.
	 */
	static DropSpec rollEquipment(int level) throws IOException {
		// The band is the level rounded down to tens. For example, level 37 gives 30 and picks
		// items of level 30..39. Negative levels use band 0.
		int band = Math.max(0, level / 10) * 10;
		int total = itemTable.count();
		int n = 0;
		for (int i = 0; i < total; i++) {
			if (isBandEquipment(itemTable.rowAt(i), band)) {
				n++;
			}
		}
		if (n == 0) {
			return null;
		}
		// The pick is uniform over the n matches, and the second pass counts down to it. For
		// example, with n 3 and pick 1, the first match is skipped and the second is chosen. Both
		// passes must see the same table.
		int pick = KhanhNguyen9872.nextRandom(n);
		for (int i = 0; i < total; i++) {
			if (!isBandEquipment(itemTable.rowAt(i), band) || pick-- > 0) {
				continue;
			}
			DropSpec spec = new DropSpec();
			spec.itemId = itemTable.idAt(i);
			spec.optionIds = defaultOptionTypes(spec.itemId);
			spec.optionValues = defaultOptionValues(spec.itemId);
			return spec;
		}
		return null;
	}

	private static boolean isBandEquipment(PackedValues row, int band) {
		// Only templates with the drop flag take part.
		if (row == null || (row.intAt(COLUMN_FLAGS) & FLAG_DROP) == 0) {
			return false;
		}
		int type = row.intAt(COLUMN_TYPE);
		int level = row.intAt(COLUMN_LEVEL);
		return type >= 0 && type < EQUIP_SLOTS && level >= band && level < band + 10;
	}

	// ------------------------------------------------------------------------------------------
	// Appearance parts of the player-info packets: head, weapon, body, legs and 10 extra parts.

	/** Head: the worn disguise, else the hat, else the head chosen at creation. */
	static short getAttackBonus(KhanhNguyen9872.Character p) {
		int disguise = KhanhNguyen9872.getEquippedId(p);
		// A disguise part takes precedence. Failing that, the part of equipment slot 0 is used,
		// and failing that, p.questCount.
		short part = disguise < 0 ? -1 : partOf(disguise);
		if (part < 0) {
			part = wornPart(p, 0);
		}
		return part < 0 ? p.questCount : part;
	}

	static short getDefenseBonus(KhanhNguyen9872.Character p) {
		return wornPart(p, 1);
	}

	static short getSpeedBonus(KhanhNguyen9872.Character p) {
		return wornPart(p, 2);
	}

	static short getHitBonus(KhanhNguyen9872.Character p) {
		return wornPart(p, 6);
	}

	/** Parts of equipment slots 10..15 and of the necklace, ring, amulet and charm; -1 when none. */
	static short[] getSkillBonuses(KhanhNguyen9872.Character p) {
		short[] parts = new short[10];
		// The output positions follow this slot order: slots 10..15 first, then 3, 5, 7 and 9.
		int[] slots = { 10, 11, 12, 13, 14, 15, 3, 5, 7, 9 };
		for (int i = 0; i < parts.length; i++) {
			parts[i] = wornPart(p, slots[i]);
		}
		return parts;
	}

	static void fillCombatStats(KhanhNguyen9872.Character p, short[] parts) {
		// parts must have room for at least four entries.
		parts[0] = getAttackBonus(p);
		parts[1] = getDefenseBonus(p);
		parts[2] = getSpeedBonus(p);
		parts[3] = getHitBonus(p);
	}

	private static short wornPart(KhanhNguyen9872.Character p, int equipSlot) {
		// An equipment slot that is out of range or empty gives -1.
		if (equipSlot >= p.equipIds.length || p.equipIds[equipSlot] < 0) {
			return -1;
		}
		return partOf(p.equipIds[equipSlot] & 0xFFFF);
	}

	// ------------------------------------------------------------------------------------------
	// Awakening ("khai hóa"). Item index: 0..15 = equipment slot, 16 + n = bag slot n.

	static boolean canAwaken(int equipSlot) throws Exception {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		if (equipSlot < 0 || equipSlot >= p.equipIds.length || p.equipIds[equipSlot] < 0) {
			return false;
		}
		int type = getItemType(p.equipIds[equipSlot] & 0xFFFF);
		// Only item types 0..9 can awaken. An empty slot returns false without a message.
		if (type < 0 || type > 9) {
			KhanhNguyen9872.sendCommand("Trang bị này không thể khai hóa.");
			return false;
		}
		return true;
	}

	/** Awakening threshold of the item, -1 before the first threshold. */
	static int getAwakenThreshold(int index) {
		return optionValue(index, AWAKEN_THRESHOLD_OPTION, -1);
	}

	static int getAwakenLevel(int index) {
		return optionValue(index, AWAKEN_LEVEL_OPTION, 0);
	}

	/** 0 when the item has no threshold yet, so the threshold must be raised first; -1 otherwise. */
	static int getBlockingThreshold(int index) {
		return getAwakenThreshold(index) < 0 ? 0 : -1;
	}

	static int getThresholdSuccessRate(int threshold) {
		// The rate falls by 8 per threshold with a floor of 10. For example, threshold 1 gives 90
		// and threshold 9 gives 26.
		return Math.max(10, 90 - 8 * (threshold - 1));
	}

	static int getThresholdXuCost(int threshold) {
		// Costs grow linearly. For example, threshold 9 costs 4500000 xu and 450 lượng.
		return 500000 * threshold;
	}

	static int getThresholdLuongCost(int threshold) {
		return 50 * threshold;
	}

	static int getLevelSuccessRate(int level) {
		// Level 1 gives 80 and level 9 gives 24; the floor of 10 is never reached below level 11.
		return Math.max(10, 80 - 7 * (level - 1));
	}

	static int getLevelXuCost(int level) {
		return 1000000 * level;
	}

	static int getLevelLuongCost(int level) {
		return 100 * level;
	}

	/** Raises the awakening threshold of a worn item by one, paying xu and lượng. */
	static void upgradeThreshold(int equipSlot) throws Exception {
		if (!canAwaken(equipSlot)) {
			return;
		}
		int threshold = getAwakenThreshold(equipSlot);
		if (threshold >= MAX_AWAKEN) {
			KhanhNguyen9872.sendCommand("Đã đạt ngưỡng tối đa");
			return;
		}
		// A missing threshold (-1) gives target 1.
		int target = Math.max(1, threshold + 1);
		// Payment is taken before the roll, so a failed roll still costs the full price.
		if (!pay(getThresholdXuCost(target), getThresholdLuongCost(target))) {
			return;
		}
		if (KhanhNguyen9872.nextRandom(100) < getThresholdSuccessRate(target)) {
			setOption(equipSlot, AWAKEN_THRESHOLD_OPTION, target);
			KhanhNguyen9872.sendCommand("Thăng ngưỡng khai hóa lên cấp " + target + " thành công.");
		} else {
			KhanhNguyen9872.sendCommand("Thăng ngưỡng khai hóa thất bại.");
		}
		awakeningChanged();
	}

	/** Raises the awakening level of an item by one within its threshold. */
	static void upgradeAwakenLevel(int index) throws Exception {
		int level = getAwakenLevel(index);
		int branch = optionValue(index, AWAKEN_BRANCH_OPTION, 0);
		// The branch must already be set by awakenItem, and the level must be below the threshold.
		if (branch < 1 || branch > 3 || level >= getAwakenThreshold(index)) {
			KhanhNguyen9872.sendCommand("Bạn cần nâng ngưỡng khai hóa để tiếp tục nâng cấp.");
			return;
		}
		raiseAwakenLevel(index, branch, level + 1);
	}

	/** Branch choice 1..3 (strength, defence, recovery) for the first awakening level of an item. */
	static void awakenItem(int index, int branch) throws Exception {
		// Only an item with a threshold of at least 1 and no level yet can choose a branch.
		// Otherwise the call does nothing.
		if (index < 0 || branch < 1 || branch > 3 || getAwakenThreshold(index) < 1 || getAwakenLevel(index) != 0) {
			return;
		}
		raiseAwakenLevel(index, branch, 1);
	}

	private static void raiseAwakenLevel(int index, int branch, int target) throws Exception {
		if (!pay(getLevelXuCost(target), getLevelLuongCost(target))) {
			return;
		}
		// A failed roll keeps the payment and refreshes the wallet and player.
		if (KhanhNguyen9872.nextRandom(100) >= getLevelSuccessRate(target)) {
			KhanhNguyen9872.sendCommand("Thăng cấp khai hóa thất bại.");
			awakeningChanged();
			return;
		}
		setOption(index, AWAKEN_BRANCH_OPTION, branch);
		setOption(index, AWAKEN_LEVEL_OPTION, target);
		// The branch's stat option grows by its gain on each success, and is appended if absent.
		// For example, branch 1 at level 3 has added 150 to option 6.
		setOption(index, BRANCH_OPTIONS[branch - 1],
				optionValue(index, BRANCH_OPTIONS[branch - 1], 0) + BRANCH_GAINS[branch - 1]);
		KhanhNguyen9872.sendCommand("Thăng cấp khai hóa lên cấp " + target + " thành công.");
		awakeningChanged();
	}

	/** Number of awakened items (worn first, then in the bag). */
	static int countSlots() {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		int n = 0;
		// Positions below the equipment length are worn items; the rest are bag slots in order.
		for (int i = 0; i < p.equipIds.length + p.itemIds.length; i++) {
			if (isAwakened(i)) {
				n++;
			}
		}
		return n;
	}

	/** Item index of the n-th awakened item, -1 past the end. */
	static int slotAt(int n) {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		for (int i = 0; i < p.equipIds.length + p.itemIds.length; i++) {
			if (isAwakened(i) && n-- == 0) {
				// The position is converted to an item index. For example, with 16 equipment
				// slots, position 20 gives index 20, which is bag slot 4.
				return itemIndex(p, i);
			}
		}
		return -1;
	}

	static int findAwakenItem(int n) {
		return slotAt(n);
	}

	/** Bag slot of an item index, -1 for a worn item. */
	static int indexFor(int index) {
		return index >= EQUIP_SLOTS ? index - EQUIP_SLOTS : -1;
	}

	private static boolean isAwakened(int position) {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		return getAwakenThreshold(itemIndex(p, position)) >= 1;
	}

	private static int itemIndex(KhanhNguyen9872.Character p, int position) {
		// Bag positions always map from index 16 onward, whatever the equipment array's length.
		return position < p.equipIds.length ? position : EQUIP_SLOTS + position - p.equipIds.length;
	}

	private static int optionValue(int index, int optionType, int absent) {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		// Indexes below 16 read the equipment rows; all others read the bag rows.
		byte[] counts = index < EQUIP_SLOTS ? p.equipGemCounts : p.slotCounts;
		byte[][] types = index < EQUIP_SLOTS ? p.equipGemKeys : p.slotTypes;
		int[][] values = index < EQUIP_SLOTS ? p.equipGemValues : p.slotValues;
		int slot = index < EQUIP_SLOTS ? index : index - EQUIP_SLOTS;
		short[] ids = index < EQUIP_SLOTS ? p.equipIds : p.itemIds;
		// A negative, out-of-range or empty index returns the fallback value.
		if (index < 0 || slot >= ids.length || ids[slot] < 0) {
			return absent;
		}
		int n = Math.min(counts[slot] & 0xFF, OPTION_WIDTH);
		for (int i = 0; i < n; i++) {
			// Types are compared unsigned, so types 200..203, which are stored as negative bytes,
			// still match.
			if ((types[slot][i] & 0xFF) == optionType) {
				return values[slot][i];
			}
		}
		return absent;
	}

	private static void setOption(int index, int optionType, int value) {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		byte[] counts = index < EQUIP_SLOTS ? p.equipGemCounts : p.slotCounts;
		byte[][] types = index < EQUIP_SLOTS ? p.equipGemKeys : p.slotTypes;
		int[][] values = index < EQUIP_SLOTS ? p.equipGemValues : p.slotValues;
		int slot = index < EQUIP_SLOTS ? index : index - EQUIP_SLOTS;
		// The index must point at a filled slot, because no bounds or empty check is made here.
		int n = Math.min(counts[slot] & 0xFF, OPTION_WIDTH);
		for (int i = 0; i < n; i++) {
			if ((types[slot][i] & 0xFF) == optionType) {
				values[slot][i] = value;
				return;
			}
		}
		// A full row of 20 entries leaves the value unstored.
		if (n < OPTION_WIDTH) {
			types[slot][n] = (byte) optionType;
			values[slot][n] = value;
			counts[slot] = (byte) (n + 1);
		}
	}

	private static boolean pay(int xu, int luong) throws Exception {
		// Awakening always charges xu and lượng, never yên.
		if (!CurrencyWallet.canAfford(xu, 0L, luong)) {
			KhanhNguyen9872.sendCommand("Không đủ xu hoặc lượng.");
			return false;
		}
		CurrencyWallet.spend(xu, 0L, luong);
		return true;
	}

	private static void awakeningChanged() throws Exception {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		ItemStats.incrementVersion(p);
		changed = false;
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();
		CurrencyWallet.sendWalletState();
		KhanhNguyen9872.sendRefresh();
	}

	// ------------------------------------------------------------------------------------------
	// Clan seal ("Ấn tộc"), fusion, ruby and book

	/** Raises the clan seal in the bag by one level for one upgrade permit. */
	static void confirmFirstChoice() throws Exception {
		// The first seal in the bag is the one raised, and its level is kept in the upgrade byte.
		int slot = findItem(SEAL_ITEM_ID);
		if (slot < 0) {
			KhanhNguyen9872.sendMessage("Bạn chưa có " + itemName(SEAL_ITEM_ID) + ".");
			return;
		}
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		int level = p.slotLevels[slot] & 0xFF;
		if (level >= MAX_SEAL_LEVEL) {
			KhanhNguyen9872.sendMessage("Ấn tộc đã đạt cấp tối đa.");
			return;
		}
		// The permit is consumed before the level changes, and only once the level cap is known
		// not to be reached.
		if (!consume(SEAL_PERMIT_ID, 1)) {
			KhanhNguyen9872.sendMessage("Bạn cần có " + itemName(SEAL_PERMIT_ID) + ".");
			return;
		}
		p.slotLevels[slot] = (byte) (level + 1);
		ItemStats.incrementVersion(p);
		changed = false;
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();
		KhanhNguyen9872.sendRefresh();
		KhanhNguyen9872.sendMessage("Ấn tộc đã được thăng lên cấp " + (level + 1) + ".");
	}

	/** Cancels the clan seal: every seal in the bag is removed. */
	static void confirmSecondChoice() throws Exception {
		int held = countItem(SEAL_ITEM_ID);
		if (held <= 0) {
			KhanhNguyen9872.sendMessage("Bạn chưa có " + itemName(SEAL_ITEM_ID) + ".");
			return;
		}
		consume(SEAL_ITEM_ID, held);
		changed = false;
		KhanhNguyen9872.refreshState();
		KhanhNguyen9872.sendRefresh();
		KhanhNguyen9872.sendMessage("Đã hủy ấn.");
	}

	/** Fusion confirmed in the menu: 10 of itemId (880..887) make one of the next level at 50%. */
	static void applyItemChoice(int itemId) throws Exception {
		// Only ids 880..887 fuse, so the result is at most 888.
		if (itemId < 880 || itemId > 887) {
			return;
		}
		if (countItem(itemId) < FUSION_COUNT) {
			KhanhNguyen9872.sendMessage("Bạn cần có " + FUSION_COUNT + " " + itemName(itemId) + ".");
			return;
		}
		// A free slot is needed before anything is consumed.
		if (findFreeSlot(KhanhNguyen9872.currentPlayer().itemIds) < 0) {
			KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
			return;
		}
		consume(itemId, FUSION_COUNT);
		// On a failed roll, all 10 inputs are lost. The result is added locked.
		if (KhanhNguyen9872.nextRandom(100) < 50) {
			addItem(itemId + 1, 1, true, (byte) 0, (byte) 0);
			KhanhNguyen9872.sendMessage("Ghép thành công " + itemName(itemId + 1) + ".");
		} else {
			KhanhNguyen9872.sendMessage("Ghép thất bại.");
		}
		changed = false;
		KhanhNguyen9872.refreshState();
		KhanhNguyen9872.sendRefresh();
	}

	static void prepareRuby() throws Exception {
		prepare(RUBY_ITEM_ID);
	}

	static int rateRuby() throws Exception {
		return train(RUBY_ITEM_ID);
	}

	static int upgradeRuby() throws Exception {
		return upgrade(RUBY_ITEM_ID);
	}

	/** The book of the player's school: 397..402 for schools 1..6. */
	static void prepareBook() throws Exception {
		int book = bookId();
		if (book < 0) {
			KhanhNguyen9872.sendMessage("Con chưa vào trường nào.");
			return;
		}
		prepare(book);
	}

	static int rateBook() throws Exception {
		int book = bookId();
		return book < 0 ? -1 : train(book);
	}

	static int upgradeBook() throws Exception {
		int book = bookId();
		return book < 0 ? -1 : upgrade(book);
	}

	private static int bookId() {
		int school = KhanhNguyen9872.currentPlayer().entityY;
		// Schools 1..6 map to consecutive ids. For example, school 3 gives 399.
		return school >= 1 && school <= 6 ? BOOK_ITEM_ID + school - 1 : -1;
	}

	/** Gives the item once: nothing when the player already holds it. */
	private static void prepare(int id) throws Exception {
		// Any existing copy in the bag blocks a second one.
		if (findItem(id) >= 0) {
			KhanhNguyen9872.sendMessage("Con đã có " + itemName(id) + " rồi.");
			return;
		}
		if (addItem(id, 1, true, (byte) 0, (byte) 0) < 0) {
			KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
			return;
		}
		changed = false;
		KhanhNguyen9872.refreshState();
		KhanhNguyen9872.sendRefresh();
		KhanhNguyen9872.sendMessage("Con nhận được " + itemName(id) + ".");
	}

	/**
	 * One training session for yên: 1..10 training points on the item. Returns the points, -1
	 * when nothing happened (no item, or not enough yên).
	 */
	private static int train(int id) throws Exception {
		int slot = findItem(id);
		if (slot < 0) {
			KhanhNguyen9872.sendMessage("Con chưa có " + itemName(id) + ".");
			return -1;
		}
		// spend returns false without charging when the yên is short.
		if (!CurrencyWallet.spend(0L, TRAINING_COST, 0L)) {
			KhanhNguyen9872.sendMessage("Không đủ yên.");
			return -1;
		}
		// The 1..10 points add to the training option of bag item index 16 + slot. Only the state
		// and wallet are resent.
		int points = 1 + KhanhNguyen9872.nextRandom(10);
		setOption(EQUIP_SLOTS + slot, TRAINING_OPTION, optionValue(EQUIP_SLOTS + slot, TRAINING_OPTION, 0) + points);
		changed = false;
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();
		CurrencyWallet.sendWalletState();
		return points;
	}

	/**
	 * Upgrade with the training points: level n needs 10 * (n + 1) points and succeeds with
	 * 100 - 8n percent. 1 = raised, 0 = failed (points spent), -1 = refused with a message.
	 */
	private static int upgrade(int id) throws Exception {
		int slot = findItem(id);
		if (slot < 0) {
			KhanhNguyen9872.sendMessage("Con chưa có " + itemName(id) + ".");
			return -1;
		}
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		int level = p.slotLevels[slot] & 0xFF;
		// The cap is at least 1, so a template with 0 or no row still allows level 1.
		int max = Math.max(1, getMaxLevel(id));
		if (level >= max) {
			KhanhNguyen9872.sendMessage(itemName(id) + " đã đạt cấp tối đa.");
			return -1;
		}
		int points = optionValue(EQUIP_SLOTS + slot, TRAINING_OPTION, 0);
		// For example, level 2 needs 30 points and succeeds with 84 percent. The points are
		// deducted before the roll.
		int needed = 10 * (level + 1);
		if (points < needed) {
			KhanhNguyen9872.sendMessage("Cần luyện thêm " + (needed - points) + " điểm.");
			return -1;
		}
		setOption(EQUIP_SLOTS + slot, TRAINING_OPTION, points - needed);
		boolean success = KhanhNguyen9872.nextRandom(100) < Math.max(10, 100 - 8 * level);
		if (success) {
			p.slotLevels[slot] = (byte) (level + 1);
			// On success, the item's options shift by one upgrade level.
			adjustStones(p.slotCounts, p.slotTypes, p.slotValues, slot, 1);
			ItemStats.incrementVersion(p);
		}
		changed = false;
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();
		KhanhNguyen9872.sendRefresh();
		return success ? 1 : 0;
	}

	private static int findItem(int id) {
		KhanhNguyen9872.Character p = KhanhNguyen9872.currentPlayer();
		// Returns the first matching bag slot when the id is held in several.
		for (int i = 0; i < p.itemIds.length; i++) {
			if (p.itemIds[i] >= 0 && (p.itemIds[i] & 0xFFFF) == id) {
				return i;
			}
		}
		return -1;
	}
}
