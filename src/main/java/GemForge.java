/*
 * Performs four equipment and stone actions on the current player's inventory, each driven by a
 * byte array whose entries are mostly inventory slot indices. The actions split a piece's upgrade
 * back into stones, merge stones, upgrade a piece, and move a piece's upgrade onto another piece.
 * Stone tiers index gemPowers, which gives each stone's worth in experience, while the per-level
 * tables are indexed by the equipment's current level. Each action validates its input, edits the
 * slot arrays, then calls markDirty and refreshState before queuing its reply with enqueuePacket.
 * The merge and upgrade actions also charge through CurrencyWallet.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class GemForge {

	/**
	 * Stone template ids 0 to 11 index this table, with each tier worth four times the one before.
	 * Refunds, merge rates and upgrade rates are all measured in these units.
	 */
	private static final int[] gemPowers = { 1, 4, 16, 64, 256, 1024, 4096, 16384, 65536, 262144, 1048576, 4194304 };
	/**
	 * Experience needed per upgrade level for equipment of even item type. oddTypeCosts and
	 * oneTypeCosts serve odd types and type 1, and type 1 is tested first even though it is odd.
	 */
	private static final int[] evenTypeCosts = { 4, 9, 33, 132, 177, 256, 656, 2880, 3968, 6016, 13440, 54144, 71680,
			108544, 225280, 1032192 };
	private static final int[] oddTypeCosts = { 6, 14, 50, 256, 320, 512, 1024, 5120, 6016, 9088, 19904, 86016, 108544,
			166912, 360448, 1589248 };
	private static final int[] oneTypeCosts = { 18, 42, 132, 627, 864, 1360, 2816, 13824, 17792, 26880, 54016, 267264,
			315392, 489472, 1032192, 4587520 };
	/**
	 * Indexed by the tier a merge aims for, so merging toward tier 2 costs trainPrices[2] = 160.
	 */
	private static final int[] trainPrices = { 10, 40, 160, 640, 2560, 10240, 40960, 163840, 655360, 1310720, 3932160,
			11796480 };
	private static final int[] evenUpgradePrices = { 120, 270, 990, 3960, 5310, 7680, 19680, 86400, 119040, 180480,
			403200, 1624320, 2150400, 3256320, 6758400, 10137600 };
	private static final int[] oddUpgradePrices = { 180, 420, 1500, 7680, 9600, 15360, 30720, 153600, 180480, 272640,
			597120, 2580480, 3256320, 5007360, 10813440, 16220160 };
	private static final int[] oneUpgradePrices = { 540, 1260, 3960, 18810, 25920, 40800, 84480, 414720, 533760, 806400,
			1620480, 8017920, 9461760, 14684160, 22026240, 33039360 };
	/**
	 * Extra amountC charged per current level when the lucky flag is set.
	 */
	private static final int[] luckBonuses = { 1, 2, 3, 4, 5, 10, 15, 20, 50, 100, 150, 200, 300, 400, 500, 600 };
	/**
	 * Upper bound on the success percentage for each current level, applied before the lucky
	 * multiplier.
	 */
	private static final int[] maxChances = { 80, 75, 70, 65, 60, 55, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5 };

	private GemForge() {
	}

	/** TÁCH ĐÁ: hoàn lại một nửa lượng đá đã dùng để nâng cấp trang bị */
	static void splitStones(byte[] ids) throws Exception {
		if (ids == null || ids.length == 0) return;
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();

		// ids[0] is the only slot read. A negative item id marks an empty slot.
		int slot = ids[0] & 0xFF;
		if (slot >= player.itemIds.length || player.itemIds[slot] < 0) return;

		int templateId = player.itemIds[slot] & 0xFFFF;
		int itemType = Inventory.getItemType(templateId);
		int sockets = player.slotLevels[slot] & 0xFF;

		if (sockets <= 0 || itemType < 0 || itemType > 9) {
			KhanhNguyen9872.sendMessage("Không th\u1EC3 tách trang b\u1ECB ch\u01B0a n\u00E2ng c\u1EA5p.");
			return;
		}

		// Summing the cost of each level already reached gives the experience that went into the
		// piece. An even-type piece at level 3 holds 4 + 9 + 33 = 46, so the refund is 23.
		int[] costs = (itemType == 1) ? oneTypeCosts : (((itemType & 1) == 0) ? evenTypeCosts : oddTypeCosts);
		long totalExp = 0;
		for (int i = 0; i < sockets && i < costs.length; i++) totalExp += costs[i];

		long refund = totalExp / 2;
		int[] gems = new int[player.itemIds.length];
		int gemCount = 0;

		// Greedy change-making from the top tier down. A refund of 23 becomes one tier-2 stone
		// (16), one tier-1 stone (4) and three tier-0 stones (1 each), five stones in all; tier 0
		// being worth 1 leaves no remainder.
		for (int i = gemPowers.length - 1; i >= 0 && refund > 0; i--) {
			while (refund >= gemPowers[i]) {
				if (gemCount >= gems.length) {
					KhanhNguyen9872.sendMessage("Hành trang không đủ chỗ để tách đá.");
					return;
				}
				gems[gemCount++] = i;
				refund -= gemPowers[i];
			}
		}

		// Counting free slots before placing anything means the inventory is either fully updated
		// or left as it was.
		int free = 0;
		for (int i = 0; i < player.itemIds.length; i++) {
			if (player.itemIds[i] < 0) free++;
		}
		if (free < gemCount) {
			KhanhNguyen9872.sendMessage("Hành trang không đủ chỗ để tách đá.");
			return;
		}

		int[] slots = new int[gemCount];
		for (int i = 0; i < gemCount; i++) {
			int target = Inventory.findFreeSlot(player.itemIds);
			player.itemIds[target] = (short) gems[i];
			player.itemCounts[target] = 1;
			// New stones are created locked, at level 0 and with count 1, which is the count
			// upgradeEquipment requires of a stone.
			player.itemLocked[target] = true;
			player.slotLevels[target] = 0;
			player.itemFlagsB[target] = 0;
			slots[i] = target;
		}

		// Stones are stripped and the level is reset only after the refund stones are placed.
		Inventory.adjustStones(player.slotCounts, player.slotTypes, player.slotValues, slot, -sockets);
		player.slotLevels[slot] = 0;
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();

		// The reply is a count byte, then for each new stone its slot byte and its tier as a
		// short.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(1 + gemCount * 3);
		DataOutputStream writer = new DataOutputStream(buffer);
		writer.writeByte(gemCount);
		for (int i = 0; i < gemCount; i++) {
			writer.writeByte(slots[i]);
			writer.writeShort(gems[i]);
		}
		writer.flush();
		KhanhNguyen9872.enqueuePacket((byte) 22, buffer.toByteArray());
	}

	/** LUYỆN ĐÁ: gộp các viên đá đã chọn thành một viên cấp cao hơn */
	static void trainStones(byte[] ids, boolean semiAttribute) throws Exception {
		if (ids == null || ids.length < 2) {
			KhanhNguyen9872.sendMessage("C\u1EA7n ch\u1ECDn \u00EDt nh\u1EA5t hai vi\u00EAn \u0111\u00E1.");
			return;
		}

		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		boolean[] used = new boolean[player.itemIds.length];
		// At most 24 entries are taken. Duplicate and out-of-range slots are skipped, and slots
		// holding anything but a tier 0 to 10 stone are ignored, while a tier 11 stone met during
		// the scan aborts the whole merge.
		int[] selected = new int[Math.min(24, ids.length)];
		int count = 0;
		long exp = 0;

		for (int i = 0; i < ids.length && count < selected.length; i++) {
			int slot = ids[i] & 0xFF;
			if (slot >= player.itemIds.length || used[slot]) continue;
			used[slot] = true;
			short gem = player.itemIds[slot];
			if (gem < 0 || gem > 11) continue;
			if (gem == 11) {
				KhanhNguyen9872.sendMessage("\u0110\u00E1 \u0111\u00E3 \u0111\u1EA1t c\u1EA5p t\u1ED1i \u0111a.");
				return;
			}
			selected[count++] = slot;
			exp += gemPowers[gem];
		}

		if (count < 2) {
			KhanhNguyen9872.sendMessage("C\u1EA7n ch\u1ECDn \u00EDt nh\u1EA5t hai vi\u00EAn \u0111\u00E1 h\u1EE3p l\u1EC7.");
			return;
		}

		// catIndex is the highest tier strictly below the pooled experience. Two tier-1 stones
		// give 8, so catIndex is 1 and the target is tier 2 (16), a rate of 8 * 100 / 16 = 50.
		// Four tier-0 stones give exactly 4, so catIndex is 0 and the rate is 100.
		int catIndex = 0;
		for (int p = gemPowers.length - 1; p >= 0; p--) {
			if (exp > gemPowers[p]) {
				catIndex = p;
				break;
			}
		}
		// Clamping to 10 keeps catIndex + 1 inside gemPowers and trainPrices.
		if (catIndex >= gemPowers.length - 1) catIndex = gemPowers.length - 2;

		int rate = (int) (exp * 100 / gemPowers[catIndex + 1]);
		// Rates of 40 or less are refused before anything is charged.
		if (rate <= 40) {
			KhanhNguyen9872.sendMessage("T\u1EC9 l\u1EC7 tr\u00EAn 40% m\u1EDBi c\u00F3 th\u1EC3 luy\u1EC7n.");
			return;
		}

		int cost = trainPrices[catIndex + 1];
		if (semiAttribute) {
			if (!CurrencyWallet.spend(cost, 0, 0)) {
				KhanhNguyen9872.sendMessage("B\u1EA1n kh\u00F4ng \u0111\u1EE7 xu \u0111\u1EC3 luy\u1EC7n \u0111\u00E1.");
				return;
			}
		} else {
			// Ưu tiên trừ yên trước, phần còn thiếu trừ vào xu
			int yenPart = Math.min(cost, CurrencyWallet.getAmountB());
			if (!CurrencyWallet.spend(cost - yenPart, yenPart, 0)) {
				KhanhNguyen9872.sendMessage("B\u1EA1n kh\u00F4ng \u0111\u1EE7 xu v\u00E0 y\u00EAn \u0111\u1EC3 luy\u1EC7n \u0111\u00E1.");
				return;
			}
		}

		// The first chosen slot receives the result; it is emptied with the others and then
		// refilled.
		int primary = selected[0];
		for (int i = 0; i < count; i++) Inventory.clearSlot(player, selected[i]);

		boolean success = KhanhNguyen9872.nextRandom(100) < rate;
		// On failure the player still gets a stone, of tier catIndex, one below the target, but
		// all input stones are consumed.
		int resultingGem = success ? catIndex + 1 : catIndex;

		player.itemIds[primary] = (short) resultingGem;
		player.itemCounts[primary] = 1;
		player.itemLocked[primary] = true;
		player.slotLevels[primary] = 0;
		player.itemFlagsB[primary] = 0;
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();

		ByteArrayOutputStream buffer = new ByteArrayOutputStream(16);
		DataOutputStream writer = new DataOutputStream(buffer);
		writer.writeByte(success ? 1 : 0);
		writer.writeByte(primary);
		writer.writeShort(resultingGem);
		writer.writeBoolean(true);
		writer.writeBoolean(false);
		// The amountB field appears only in the non-semiAttribute reply, whose packet id also
		// differs, so the reader must know which variant it has.
		if (!semiAttribute) writer.writeInt(CurrencyWallet.getAmountB());
		writer.writeInt(CurrencyWallet.getAmountA());
		writer.flush();
		KhanhNguyen9872.enqueuePacket((byte) (semiAttribute ? 19 : 20), buffer.toByteArray());
	}

	/** NÂNG CẤP TRANG BỊ: dùng đá và tối đa một bảo hiểm để tăng cấp trang bị */
	static void upgradeEquipment(byte[] ids) throws Exception {
		if (ids == null || ids.length < 3) return;
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();

		// ids[0] is the lucky flag, ids[1] the equipment slot, and every later byte a candidate
		// stone or insurance slot.
		boolean lucky = ids[0] == 1;
		int equipmentSlot = ids[1] & 0xFF;
		if (equipmentSlot >= player.itemIds.length || player.itemIds[equipmentSlot] < 0) return;

		int templateId = player.itemIds[equipmentSlot] & 0xFFFF;
		int itemType = Inventory.getItemType(templateId);
		if (itemType < 0 || itemType > 9) {
			KhanhNguyen9872.sendMessage("Trang b\u1ecb n\u00E0y kh\u00F4ng th\u1EC3 n\u00E2ng c\u1EA5p.");
			return;
		}

		int currentLevel = player.slotLevels[equipmentSlot] & 0xFF;
		if (currentLevel >= Inventory.getMaxLevel(templateId)) {
			KhanhNguyen9872.sendMessage("Trang b\u1ecb \u0111\u00E3 \u0111\u1EA1t c\u1EA5p n\u00E2ng t\u1ED1i \u0111a.");
			return;
		}

		boolean hasBase = false;
		int insuranceCount = 0;

		boolean[] selectedGems = new boolean[player.itemIds.length];
		int[] gemIndices = new int[player.itemIds.length];
		int gemCount = 0;
		// Marking the equipment slot first stops it from being picked again as a stone.
		selectedGems[equipmentSlot] = true;

		for (int i = 2; i < ids.length; i++) {
			int slot = ids[i] & 0xFF;
			if (slot >= player.itemIds.length || selectedGems[slot] || player.itemIds[slot] < 0) continue;
			selectedGems[slot] = true;
			// Only single items count. Stacks are skipped and are not cleared later.
			if ((player.itemCounts[slot] & 0xFFFF) != 1) continue;

			int gemTemplateId = player.itemIds[slot] & 0xFFFF;
			int gemType = Inventory.getItemType(gemTemplateId);

			// Templates 0 to 11 are stones and type 28 items are insurance; anything else is
			// ignored. More than 18 accepted entries aborts the upgrade.
			if (gemTemplateId <= 11 || gemType == 28) {
				if (gemTemplateId <= 11) hasBase = true;
				else insuranceCount++;

				if (gemCount >= 18) {
					KhanhNguyen9872.sendMessage("Ch\u1EC9 \u0111\u01B0\u1EE3c ch\u1ECDn t\u1ED1i \u0111a 18 \u0111\u00E1 n\u00E2ng c\u1EA5p.");
					return;
				}
				gemIndices[gemCount++] = slot;
			}
		}

		if (insuranceCount > 1) {
			KhanhNguyen9872.sendMessage("Ch\u1EC9 \u0111\u01B0\u1EE3c s\u1EED d\u1EE5ng m\u1ED9t b\u1EA3o hi\u1EC3m!");
			return;
		}
		if (!hasBase) {
			KhanhNguyen9872.sendMessage("H\u00E3y ch\u1ECDn \u0111\u00E1 n\u00E2ng c\u1EA5p.");
			return;
		}

		long exp = 0;
		for (int i = 0; i < gemCount; i++) {
			int gemTemplateId = player.itemIds[gemIndices[i]] & 0xFFFF;
			if (gemTemplateId <= 11) exp += gemPowers[gemTemplateId];
		}

		int successRate, goldPrice;
		if (itemType == 1) {
			// The percentage is pooled experience over the level's cost. An even-type piece at
			// level 0 with one tier-1 stone gets 4 * 100 / 4 = 100.
			successRate = (int) (exp * 100 / oneTypeCosts[currentLevel]);
			goldPrice = oneUpgradePrices[currentLevel];
		} else if ((itemType & 1) == 0) {
			successRate = (int) (exp * 100 / evenTypeCosts[currentLevel]);
			goldPrice = evenUpgradePrices[currentLevel];
		} else {
			successRate = (int) (exp * 100 / oddTypeCosts[currentLevel]);
			goldPrice = oddUpgradePrices[currentLevel];
		}

		// The cap applies first, so that example drops to 80; from level 14 the cap is one lower.
		// The lucky multiplier then raises 80 to 120.
		int cap = maxChances[currentLevel];
		if (currentLevel >= 14) cap--;
		if (successRate > cap) successRate = cap;

		int luckPrice = 0;
		if (lucky) {
			successRate = successRate * 150 / 100;
			luckPrice = luckBonuses[currentLevel];
		}

		// Ưu tiên trừ yên trước, phần còn thiếu trừ vào xu
		int yenPart = Math.min(goldPrice, CurrencyWallet.getAmountB());
		// remainingXu is the part of goldPrice taken from amountA, while luckPrice is taken from
		// amountC in the same spend call.
		int remainingXu = goldPrice - yenPart;

		if (!CurrencyWallet.spend(remainingXu, yenPart, luckPrice)) {
			KhanhNguyen9872.sendMessage("B\u1EA1n kh\u00F4ng \u0111\u1EE7 xu, y\u00EAn v\u00E0 l\u01B0\u1EE3ng \u0111\u1EC3 n\u00E2ng c\u1EA5p.");
			return;
		}

		// Only an insurance item inside its template's level bound protects against losing levels:
		// 242 below level 8, 284 below 12, 285 below 14 and 475 below 16.
		boolean safetyCharm = false;
		for (int i = 0; i < gemCount; i++) {
			int gemTemplateId = player.itemIds[gemIndices[i]] & 0xFFFF;
			if (gemTemplateId > 11) {
				if (gemTemplateId == 242 && currentLevel < 8) safetyCharm = true;
				else if (gemTemplateId == 284 && currentLevel < 12) safetyCharm = true;
				else if (gemTemplateId == 285 && currentLevel < 14) safetyCharm = true;
				else if (gemTemplateId == 475 && currentLevel < 16) safetyCharm = true;
			}
		}

		// Stones and insurance are consumed after payment and before the roll, whatever its
		// outcome.
		for (int i = 0; i < gemCount; i++) Inventory.clearSlot(player, gemIndices[i]);

		boolean success = KhanhNguyen9872.nextRandom(100) < successRate;
		int levelDelta = 0;

		if (!success) {
			// A failed roll at level 5 or above without protection falls back to the nearest lower
			// checkpoint. Level 6 loses 2 to reach 4, level 13 drops to 12 and level 15 to 14,
			// while level 8 stays put and levels 0 to 4 never drop.
			if (!safetyCharm && currentLevel > 4) {
				if (currentLevel >= 14) levelDelta = 14 - currentLevel;
				else if (currentLevel >= 12) levelDelta = 12 - currentLevel;
				else levelDelta = (currentLevel / 4) * 4 - currentLevel;
			}
		} else {
			levelDelta = 1;
		}

		// adjustStones gets the signed change so the stone data follows the new level.
		if (levelDelta != 0) Inventory.adjustStones(player.slotCounts, player.slotTypes, player.slotValues, equipmentSlot, levelDelta);
		player.slotLevels[equipmentSlot] = (byte) (currentLevel + levelDelta);
		player.itemLocked[equipmentSlot] = true;

		// Fires only on a successful step onto level 8.
		if (success && (player.slotLevels[equipmentSlot] & 0xFF) == 8) {
			BattleMenu.onTaskEvent(templateId, player.slotLevels[equipmentSlot] & 0xFF);
		}
		// Task steps that wait for an upgraded kind: 1 the weapon, odd the jewellery, even the clothes.
		QuestManager.onNumberResult(itemType, success ? 1 : 0);

		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();
		sendEquipmentState(success ? (byte) 1 : 0, player.slotLevels[equipmentSlot]);
	}

	/** CHUYỂN HÓA TRANG BỊ: chuyển cấp nâng từ trang bị nguồn sang trang bị đích cùng loại */
	static void convertEquipment(byte[] ids) throws Exception {
		if (ids == null || ids.length < 4) return;
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();

		// ids[1] is the source, ids[2] the target and ids[3] the item to be consumed, which must
		// be of type 27.
		int sourceSlot = ids[1] & 0xFF;
		int targetSlot = ids[2] & 0xFF;
		int itemSlot2 = ids[3] & 0xFF;

		if (sourceSlot >= player.itemIds.length || targetSlot >= player.itemIds.length || itemSlot2 >= player.itemIds.length) return;
		if (sourceSlot == targetSlot || player.itemIds[sourceSlot] < 0 || player.itemIds[targetSlot] < 0 || player.itemIds[itemSlot2] < 0) return;

		int sourceTemplate = player.itemIds[sourceSlot] & 0xFFFF;
		int targetTemplate = player.itemIds[targetSlot] & 0xFFFF;
		int sourceType = Inventory.getItemType(sourceTemplate);
		int targetType = Inventory.getItemType(targetTemplate);
		int thirdType = Inventory.getItemType(player.itemIds[itemSlot2] & 0xFFFF);

		// Both pieces must fall in the same group from categoryOf, so the cost table they use is
		// the same.
		if (categoryOf(sourceType) < 0 || categoryOf(sourceType) != categoryOf(targetType)) {
			KhanhNguyen9872.sendMessage("Trang b\u1ecb kh\u00F4ng c\u00F9ng lo\u1EA1i.");
			return;
		}

		int sockets = player.slotLevels[sourceSlot] & 0xFF;
		// The source must carry at least one level and the target none, and the target's itemLevel
		// must be at least the source's.
		if (sockets == 0 || player.slotLevels[targetSlot] != 0 || Inventory.itemLevel(sourceTemplate) > Inventory.itemLevel(targetTemplate)) {
			KhanhNguyen9872.sendMessage("Trang b\u1ecb chuy\u1ec3n h\u00F3a ch\u01B0a \u0111\u00E1p \u1EE9ng \u0111i\u1EC1u ki\u1EC7n.");
			return;
		}
		if (thirdType != 27) {
			KhanhNguyen9872.sendMessage("V\u1EADt ph\u1EA9m th\u1EE9 ba kh\u00F4ng ph\u1EA3i chuy\u1EC3n h\u00F3a l\u1EC7nh.");
			return;
		}

		// Levels move whole: the target gains exactly what the source loses, and the third item is
		// the only one removed.
		Inventory.adjustStones(player.slotCounts, player.slotTypes, player.slotValues, targetSlot, sockets);
		Inventory.adjustStones(player.slotCounts, player.slotTypes, player.slotValues, sourceSlot, -sockets);
		player.slotLevels[sourceSlot] = 0;
		player.slotLevels[targetSlot] = (byte) sockets;
		player.itemLocked[sourceSlot] = true;
		player.itemLocked[targetSlot] = true;

		Inventory.clearSlot(player, itemSlot2);
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();

		ByteArrayOutputStream buffer = new ByteArrayOutputStream(5);
		DataOutputStream writer = new DataOutputStream(buffer);
		writer.writeByte(168);
		writer.writeByte(sourceSlot);
		writer.writeByte(player.slotLevels[sourceSlot]);
		writer.writeByte(targetSlot);
		writer.writeByte(player.slotLevels[targetSlot]);
		writer.flush();
		KhanhNguyen9872.enqueuePacket((byte) -28, buffer.toByteArray());
	}

	/**
	 * Groups item types into type 1, even types 0 to 8 and odd types 3 to 9, matching the three
	 * cost tables; any other type returns -1.
	 */
	private static int categoryOf(int itemType) {
		if (itemType == 1) return 0;
		if (itemType == 0 || itemType == 2 || itemType == 4 || itemType == 6 || itemType == 8) return 1;
		if (itemType == 3 || itemType == 5 || itemType == 7 || itemType == 9) return 2;
		return -1;
	}

	private static void sendEquipmentState(byte success, byte newLevel) throws Exception {
		// 14 bytes fit the payload exactly: the success byte, 12 from writeAmounts and the new
		// level byte.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(14);
		DataOutputStream writer = new DataOutputStream(buffer);
		writer.writeByte(success);
		CurrencyWallet.writeAmounts(writer);
		writer.writeByte(newLevel);
		writer.flush();
		KhanhNguyen9872.enqueuePacket((byte) 21, buffer.toByteArray());
	}
}
