/**
 * Issues a skill use for the current player when the equipped items qualify, at most once per 5000
 * ms. runAutoUse is gated by the shared static nextRunTime, which resetCooldown clears so the next
 * call runs at once. It picks a tier from the equipped items, a group from the low byte of
 * entityY, and maps the pair to a skill code through getSkillCode.
 */
final class CooldownTask {
	private static final long COOLDOWN_MS = 5000L;
	/**
	 * Earliest wall-clock millisecond at which runAutoUse may act again; zero lets it run on the
	 * next call.
	 */
	private static long nextRunTime;

	private CooldownTask() {
	}

	static void resetCooldown() {
		nextRunTime = 0L;
	}

	static void runAutoUse() {
		long now = System.currentTimeMillis();
		if (now < nextRunTime)
			return;
		// This is set before the try, so an exception or an early return still uses up the whole
		// window.
		nextRunTime = now + COOLDOWN_MS;
		try {
			KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
			if (character.dead)
				return;
			int tier = getTrainingTier(character);
			if (tier < 0)
				return;
			// Only the low byte of entityY is used: 1 or 2 give group 1, 3 or 4 give 2, 5 or 6
			// give 3, and anything else gives 0, which shares codes with group 1.
			int group = getStageGroup(character.entityY & 0xff);
			int skillCode = getSkillCode(group, tier);
			// A code of -1 from an unmapped pair sends nothing.
			if (skillCode > 0)
				KhanhNguyen9872.sendSkillUse(skillCode, (int) COOLDOWN_MS, 0, 0);
		} catch (Exception ignored) {
		}
	}

	// Needs exactly ten qualifying items; the tier follows the lowest of their highest levels.
	static int getTrainingTier(KhanhNguyen9872.Character character) {
		int count = 0;
		// It starts at 10, so ten items all reaching level 10 or higher yield tier 2.
		int minGroup = 10;
		long now = System.currentTimeMillis();
		for (int idx = 0; idx < character.equipIds.length; idx++) {
			if (character.equipIds[idx] < 0)
				continue;
			// An item is skipped if its expiry is positive and not later than now; an expiry of
			// zero or below keeps it counted.
			if (isWithinWindow(character.equipExpiry[idx], now))
				continue;
			int inventoryType;
			try {
				inventoryType = Inventory.getItemType(character.equipIds[idx] & 0xFFFF);
			} catch (Exception ignored) {
				continue;
			}
			if (inventoryType < 0 || inventoryType > 9)
				continue;
			count++;
			int maxLevel = 0;
			// The slot count is clamped to the skill array length, so levels must be at least that
			// long.
			int slotCount = character.runeCounts[idx] & 0xFF;
			short[] skills = character.equipSkillIds[idx];
			byte[] levels = character.equipSkillLevels[idx];
			if (slotCount > skills.length)
				slotCount = skills.length;
			for (int j = 0; j < slotCount; j++) {
				if (skills[j] < 0)
					continue;
				int level = levels[j] & 0xFF;
				if (level > maxLevel)
					maxLevel = level;
			}
			if (maxLevel < minGroup)
				minGroup = maxLevel;
		}
		// More than ten also fails. Example: ten items whose highest levels are 9, 10, …, 10 give
		// minGroup 9 and tier 1; one item at 5 gives -1.
		if (count != 10)
			return -1;
		if (minGroup == 6 || minGroup == 7)
			return 0;
		if (minGroup == 8 || minGroup == 9)
			return 1;
		if (minGroup == 10)
			return 2;
		return -1;
	}

	private static int getSkillCode(int type, int stage) {
		// Groups 0 and 1 map tiers 0..2 to codes 9..11, group 2 to 3..5 and group 3 to 6..8; any
		// other pair gives -1.
		if (type == 0 || type == 1) {
			if (stage == 0)
				return 9;
			if (stage == 1)
				return 10;
			if (stage == 2)
				return 11;
		} else if (type == 2) {
			if (stage == 0)
				return 3;
			if (stage == 1)
				return 4;
			if (stage == 2)
				return 5;
		} else if (type == 3) {
			if (stage == 0)
				return 6;
			if (stage == 1)
				return 7;
			if (stage == 2)
				return 8;
		}
		return -1;
	}

	private static int getStageGroup(int type) {
		if (type == 1 || type == 2)
			return 1;
		if (type == 3 || type == 4)
			return 2;
		if (type == 5 || type == 6)
			return 3;
		return 0;
	}

	/**
	 * True only for a positive value at or before the limit.
	 */
	private static boolean isWithinWindow(long value, long limit) {
		return value > 0L && value <= limit;
	}
}
