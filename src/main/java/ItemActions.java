/**
 * Handles use of consumable items that change the current player's mount, which is kept at index 4
 * of the character's per-slot arrays. mountIds holds the mount type, idQueueTail its level,
 * idQueueCount its stars, and indexQueueHead, indexQueueTail and indexQueueB its attribute ids,
 * attribute values and attribute count. useItem dispatches on the item id. Each handler checks the
 * mount, changes those arrays, calls saveAndRefresh and consumes one item from the slot. Boost
 * items add experience that raises the level and grants bonuses at milestones, star items add
 * stars by chance, and the unlock item adds hidden attributes by chance. useItem returns false
 * only for ids it does not handle, and every handler returns true even when it rejects the use.
 */
final class ItemActions {
	private static final int unlockItem = 837;
	private static final int motorbikeItem = 469;
	private static final int beastItem = 444;
	private static final int starUpgradeItem = 780;
	private static final int starUpgradeAltItem = 454;
	private static final int boost5Item = 449;
	private static final int boost7Item = 450;
	private static final int boost14Item = 451;
	private static final int boost20Item = 452;
	private static final int boost25Item = 453;
	private static final int boost200Item = 573;
	private static final int boost400Item = 574;
	private static final int boost600Item = 575;
	private static final int boost100Item = 576;
	private static final int boost250Item = 577;
	private static final int boost500Item = 578;
	private static final int boost50Item = 778;
	private static final int beastStageA = 776;
	private static final int beastStageB = 777;
	private static final int beastTypeT = 850;
	private static final int beastTypeU = 798;
	private static final int beastTypeV = 802;
	private static final int beastTypeW = 803;
	private static final int beastTypeX = 804;
	private static final int beastTypeY = 830;
	private static final int beastTypeZ = 1076;
	private static final int beastTypeA = 443;
	private static final int motorbikeTypeB = 523;
	private static final int motorbikeTypeC = 485;
	private static final int motorbikeTypeD = 524;

	// Attribute ids and the bonus each one gains at every level milestone.
	private static final int[] itemCodes = new int[] { 6, 7, 10, 67, 68, 69, 70, 71, 72, 73, 74 };
	/**
	 * Paired by position with itemCodes, so attribute 73 gains 100. Star upgrades subtract eight
	 * times this value.
	 */
	private static final int[] itemValues = new int[] { 50, 50, 10, 5, 10, 10, 5, 5, 5, 100, 50 };

	private ItemActions() {
	}

	static boolean useItem(int inventorySlot, int itemId) throws Exception {
		// The boostType argument selects the allowed mounts: 0 means rideable types, 1 means
		// motorbike types C and D, and 2 means the boostable beasts.
		switch (itemId) {
		case boost100Item:
			return applyBoost(inventorySlot, 100, 1);
		case boost250Item:
			return applyBoost(inventorySlot, 250, 1);
		case boost500Item:
			return applyBoost(inventorySlot, 500, 1);
		case boost50Item:
			return applyBoost(inventorySlot, 50, 2);
		case boost200Item:
			return applyBoost(inventorySlot, 200, 0);
		case unlockItem:
			return unlockBeast(inventorySlot);
		case boost400Item:
			return applyBoost(inventorySlot, 400, 0);
		case boost600Item:
			return applyBoost(inventorySlot, 600, 0);
		case starUpgradeItem:
			return useStarUpgrade(inventorySlot, true);
		case starUpgradeAltItem:
			return useStarUpgrade(inventorySlot, false);
		case beastItem:
			return useBeast(inventorySlot);
		case boost5Item:
			return applyBoost(inventorySlot, 5, 0);
		case boost7Item:
			return applyBoost(inventorySlot, 7, 0);
		case boost14Item:
			return applyBoost(inventorySlot, 14, 0);
		case boost20Item:
			return applyBoost(inventorySlot, 20, 0);
		case boost25Item:
			return applyBoost(inventorySlot, 25, 0);
		case motorbikeItem:
			return useMotorbike(inventorySlot);
		default:
			return false;
		}
	}

	private static boolean unlockBeast(int inventorySlot) throws Exception {
		KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
		int beastType = getBeastType(character);
		if (beastType < 0) {
			KhanhNguyen9872.sendCommand("Vui lòng đeo thú cưỡi trước khi thực hiện");
			return true;
		}
		// A mount below level 99 is rejected with a message, and the item is kept.
		if ((character.idQueueTail[4] & 0xFF) < 99) {
			KhanhNguyen9872.sendCommand("Thú cưới chưa đạt cấp độ tối đa");
			return true;
		}
		// At least 4 stars are required, which is the maximum that upgradeStarLevel allows.
		if ((character.idQueueCount[4] & 0xFF) < 4) {
			KhanhNguyen9872.sendCommand("Thú cưỡi cần đạt 5 sao mới có thể thực hiện");
			return true;
		}
		// Only five types can qualify: Z with fewer than 11 attributes, T with fewer than 8, and
		// stage B, D and Y with exactly 6.
		int attributeCount = character.indexQueueB[4] & 0xFF;
		boolean hasHidden = false;
		if (beastType == beastTypeZ) {
			if (attributeCount < 11)
				hasHidden = true;
		} else if (beastType == beastTypeT) {
			if (attributeCount < 8)
				hasHidden = true;
		} else if (beastType == beastStageB) {
			if (attributeCount == 6)
				hasHidden = true;
		} else if (beastType == motorbikeTypeD) {
			if (attributeCount == 6)
				hasHidden = true;
		} else if (beastType == beastTypeY) {
			if (attributeCount == 6)
				hasHidden = true;
		}
		if (!hasHidden) {
			KhanhNguyen9872.sendCommand("Thú cưỡi không có chỉ số ẩn, không thể khai mở");
			return true;
		}
		// The unlock succeeds only when nextRandom(20) returns 0.
		boolean success = KhanhNguyen9872.nextRandom(20) == 0;
		if (success) {
			if (beastType == beastTypeZ) {
				addAttributeIfMissing(character, 58, 20);
				addAttributeIfMissing(character, 128, 5);
				addAttributeIfMissing(character, 127, 10);
				addAttributeIfMissing(character, 130, 10);
				addAttributeIfMissing(character, 131, 10);
			} else if (beastType == beastTypeT) {
				addAttributeIfMissing(character, 58, 20);
				addAttributeIfMissing(character, 94, 20);
			} else if (beastType == beastStageB) {
				int value = 8 + KhanhNguyen9872.nextRandom(3);
				appendAttribute(character, 128, value);
			} else if (beastType == motorbikeTypeD) {
				int value = 5 + KhanhNguyen9872.nextRandom(4);
				appendAttribute(character, 58, value);
			} else {
				// Only type Y reaches this branch, because no other type passes the
				// hidden-attribute check.
				int value = KhanhNguyen9872.nextRandom(5);
				appendAttribute(character, 134, value);
			}
			saveAndRefresh(character);
			if (beastType == beastTypeZ || beastType == beastTypeT)
				KhanhNguyen9872.sendCommand("Khai mở thành công, thú cưỡi được tăng thêm chỉ số");
			else
				KhanhNguyen9872.sendCommand("Khai mở thành công, thú cưỡi được tăng thêm một chỉ số");
		} else {
			KhanhNguyen9872.sendCommand("Khai mở thất bại, hao phí 1 Khai Thú Lệnh");
		}
		// The item is consumed on both success and failure, but not on the earlier rejections.
		Inventory.consumeItem(inventorySlot, 1);
		return true;
	}

	private static void addAttributeIfMissing(KhanhNguyen9872.Character character, int attributeId, int value) {
		// Attributes already present are skipped, so repeat unlocks on Z or T add only the missing
		// ones.
		int index = findAttributeSlot(character, attributeId);
		if (index >= 0)
			return;
		appendAttribute(character, attributeId, value);
	}

	private static void appendAttribute(KhanhNguyen9872.Character character, int attributeId, int value) {
		int count = character.indexQueueB[4] & 0xFF;
		// When the id array is full the attribute is dropped silently; the count is stored back as
		// a byte.
		if (count >= character.indexQueueHead[4].length)
			return;
		character.indexQueueHead[4][count] = (byte) attributeId;
		character.indexQueueTail[4][count] = value;
		character.indexQueueB[4] = (byte) (count + 1);
	}

	private static boolean useMotorbike(int inventorySlot) throws Exception {
		KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
		int beastType = getBeastType(character);
		if (beastType < 0) {
			KhanhNguyen9872.sendMessage("Bạn chưa sử dụng xe máy.");
			return true;
		}
		// The motorbike item works only on type D and the beast item on every other type. Both add
		// 200 to attribute 66 and consume the item even when attribute 66 is absent and nothing
		// changes.
		if (beastType == motorbikeTypeD) {
			boostAttribute66(character, 200);
			saveAndRefresh(character);
			Inventory.consumeItem(inventorySlot, 1);
		} else {
			KhanhNguyen9872.sendMessage("Không thể dùng cho thú cưỡi.");
		}
		return true;
	}

	private static boolean useBeast(int inventorySlot) throws Exception {
		KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
		int beastType = getBeastType(character);
		if (beastType < 0) {
			KhanhNguyen9872.sendMessage("Bạn chưa sử dụng thú cưỡi.");
			return true;
		}
		if (beastType != motorbikeTypeD) {
			boostAttribute66(character, 200);
			saveAndRefresh(character);
			Inventory.consumeItem(inventorySlot, 1);
		} else {
			KhanhNguyen9872.sendMessage("Không thể dùng cho xe máy.");
		}
		return true;
	}

	private static boolean useStarUpgrade(int inventorySlot, boolean isStar) throws Exception {
		KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
		int beastType = getBeastType(character);
		if (beastType < 0)
			return true;
		// isNonStarBeast does not exclude T, so type T passes for both items.
		boolean eligible = isStar ? isStarBeast(beastType) : isNonStarBeast(beastType);
		if (eligible) {
			// upgradeStarLevel also returns true on a failed roll, so the item is consumed then
			// too; it is kept only when level or stars reject the use.
			if (upgradeStarLevel(character)) {
				Inventory.consumeItem(inventorySlot, 1);
			}
		}
		return true;
	}

	private static boolean applyBoost(int inventorySlot, int amount, int boostType) throws Exception {
		if (canApplyBoost(amount, boostType)) {
			// The item is consumed only when the boost was applied.
			Inventory.consumeItem(inventorySlot, 1);
		}
		return true;
	}

	// Raises attribute 66, clamped to 0..1000.
	private static void boostAttribute66(KhanhNguyen9872.Character character, int amount) {
		int slot = findAttributeSlot(character, 66);
		if (slot < 0)
			return;
		int value = character.indexQueueTail[4][slot] + amount;
		if (value > 1000)
			value = 1000;
		if (value < 0)
			value = 0;
		character.indexQueueTail[4][slot] = value;
	}

	private static boolean canApplyBoost(int amount, int boostType) throws Exception {
		KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
		int beastType = getBeastType(character);
		if (beastType < 0) {
			KhanhNguyen9872.sendCommand("Bạn cần có thú cưỡi");
			return false;
		}
		// Only a mount whose expiry is exactly -1 is boosted; any other value rejects the use
		// without a message.
		if (character.mountExpiry[4] != -1L)
			return false;
		if (boostType == 0 && !isRideable(beastType)) {
			KhanhNguyen9872.sendCommand("Chỉ sử dụng cho thú cưỡi");
			return false;
		}
		if (boostType == 1 && beastType != motorbikeTypeC && beastType != motorbikeTypeD) {
			KhanhNguyen9872.sendCommand("Chỉ sử dụng cho xe máy");
			return false;
		}
		if (boostType == 2 && !isBoostableBeast(beastType)) {
			KhanhNguyen9872.sendCommand("Chỉ sử dụng cho Trâu,Hổ và Lân,Phượng hoàng băng, ngựa");
			return false;
		}
		if ((character.idQueueTail[4] & 0xFF) >= 99) {
			KhanhNguyen9872.sendCommand("Thú cưới đã đạt cấp tối đa");
			return false;
		}
		// Attribute 65 holds experience; every 1000 points is one level.
		int slot = findAttributeSlot(character, 65);
		if (slot >= 0) {
			character.indexQueueTail[4][slot] = character.indexQueueTail[4][slot] + amount;
			// Example: at level 5 with 900 experience, an amount of 250 gives 1150, which becomes
			// 150 at level 6.
			while (character.indexQueueTail[4][slot] >= 1000) {
				int remainder = character.indexQueueTail[4][slot] - 1000;
				character.indexQueueTail[4][slot] = remainder;
				character.idQueueTail[4]++;
				// The level is incremented before the check adds one, so bonuses fire when the
				// stored level reaches 9, 19, …, 99.
				int level = (character.idQueueTail[4] & 0xFF) + 1;
				if (level == 10 || level == 20 || level == 30 || level == 40 || level == 50 || level == 60
						|| level == 70 || level == 80 || level == 90 || level == 100) {
					applyAttributeBonus(character, level, beastType);
				}
			}
		}
		saveAndRefresh(character);
		return true;
	}

	private static boolean upgradeStarLevel(KhanhNguyen9872.Character character) throws Exception {
		int beastType = getBeastType(character);
		if (beastType < 0)
			return false;
		int level = character.idQueueTail[4] & 0xFF;
		int stars = character.idQueueCount[4] & 0xFF;
		if (level < 99) {
			KhanhNguyen9872.sendCommand("Thú cưới chưa đạt cấp độ tối đa");
			return false;
		}
		if (stars >= 4) {
			KhanhNguyen9872.sendCommand("Không thể nâng thêm sao");
			return false;
		}
		int roll = KhanhNguyen9872.nextRandom(100);
		// Integer division makes the roll threshold 30, 15, 10 or 7 for 0, 1, 2 or 3 current
		// stars.
		if ((30 / (stars + 1)) > roll) {
			stars = stars + 1;
			character.idQueueCount[4] = (byte) stars;
			// Success resets the level and experience (attribute 65) to 0 and leaves attribute 66
			// untouched. Each weighted attribute loses eight times its weight, so attribute 6
			// drops by 400.
			character.idQueueTail[4] = 0;
			int count = character.indexQueueB[4] & 0xFF;
			if (count > character.indexQueueHead[4].length)
				count = character.indexQueueHead[4].length;
			for (int idx = 0; idx < count; idx++) {
				int attributeId = character.indexQueueHead[4][idx] & 0xFF;
				if (attributeId == 65) {
					character.indexQueueTail[4][idx] = 0;
				} else if (attributeId != 66) {
					int weight = getAttributeWeight(attributeId);
					if (weight >= 0)
						character.indexQueueTail[4][idx] = character.indexQueueTail[4][idx] - (weight * 8);
				}
			}
			// A stage A mount that reaches 4 stars changes into stage B.
			if (stars == 4 && beastType == beastStageA)
				character.mountIds[4] = beastStageB;
			saveAndRefresh(character);
			KhanhNguyen9872.sendCommand("Nâng cấp thành công, thú cưới được tặng 1 sao");
		} else {
			KhanhNguyen9872.sendCommand("Nâng cấp thất bại, hao phí 1 Tiến hoá thảo");
		}
		return true;
	}

	private static void applyAttributeBonus(KhanhNguyen9872.Character character, int level, int beastType) {
		int count = character.indexQueueB[4] & 0xFF;
		if (count > character.indexQueueHead[4].length)
			count = character.indexQueueHead[4].length;
		for (int idx = 0; idx < count; idx++) {
			int attributeId = character.indexQueueHead[4][idx] & 0xFF;
			if (attributeId == 65 || attributeId == 66)
				continue;
			int weight = getAttributeWeight(attributeId);
			if (weight < 0)
				continue;
			// At the level-10 milestone on a zero-star mount of the listed types, the value is
			// divided by ten before the weight is added. Example: 120 becomes 12, and then 62 with
			// weight 50.
			if (level == 10 && (character.idQueueCount[4] & 0xFF) == 0) {
				if (beastType == motorbikeTypeB || beastType == beastTypeT || beastType == beastTypeV
						|| beastType == beastTypeW || beastType == beastTypeX || beastType == beastTypeY
						|| beastType == beastTypeZ) {
					character.indexQueueTail[4][idx] = character.indexQueueTail[4][idx] / 10;
				}
			}
			character.indexQueueTail[4][idx] = character.indexQueueTail[4][idx] + weight;
		}
	}

	private static boolean isStarBeast(int beastType) {
		return beastType == beastStageA || beastType == beastStageB || beastType == beastTypeT
				|| beastType == beastTypeU || beastType == beastTypeV || beastType == beastTypeW
				|| beastType == beastTypeX || beastType == beastTypeY || beastType == beastTypeZ;
	}

	private static boolean isNonStarBeast(int beastType) {
		return beastType != beastStageA && beastType != beastStageB && beastType != beastTypeY
				&& beastType != beastTypeZ && beastType != beastTypeV && beastType != beastTypeW
				&& beastType != beastTypeX && beastType != beastTypeU && beastType != beastStageB;
	}

	private static boolean isRideable(int beastType) {
		return beastType == beastTypeA || beastType == motorbikeTypeB || beastType == beastTypeU
				|| beastType == motorbikeTypeD || beastType == beastTypeY;
	}

	private static boolean isBoostableBeast(int beastType) {
		return beastType == beastStageB || beastType == beastStageA || beastType == beastTypeT
				|| beastType == beastTypeZ || beastType == beastTypeY || beastType == beastTypeU
				|| beastType == beastTypeV || beastType == beastTypeW || beastType == beastTypeX;
	}

	private static int getBeastType(KhanhNguyen9872.Character character) {
		// Returns -1 when there is no character or when the mount id is negative; otherwise it
		// reads the id as an unsigned 16-bit value.
		if (character == null)
			return -1;
		if (character.mountIds[4] < 0)
			return -1;
		return character.mountIds[4] & 0xFFFF;
	}

	private static int findAttributeSlot(KhanhNguyen9872.Character character, int attributeId) {
		// Searches only the first min(count, array length) entries and returns the first match.
		int count = character.indexQueueB[4] & 0xFF;
		if (count > character.indexQueueHead[4].length)
			count = character.indexQueueHead[4].length;
		for (int idx = 0; idx < count; idx++) {
			if ((character.indexQueueHead[4][idx] & 0xFF) == attributeId)
				return idx;
		}
		return -1;
	}

	private static int getAttributeWeight(int attributeId) {
		// Attributes without a weight return -1, and callers then leave them unchanged.
		for (int idx = 0; idx < itemCodes.length; idx++) {
			if (itemCodes[idx] == attributeId)
				return itemValues[idx];
		}
		return -1;
	}

	private static void saveAndRefresh(KhanhNguyen9872.Character character) throws Exception {
		// Bumps the item version, marks the state dirty, then resends the entity list.
		ItemStats.incrementVersion(character);
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.sendEntityList();
	}
}
