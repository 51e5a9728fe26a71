/**
 * Builds a character's derived combat numbers from its gear, skills and active effects, and caches
 * the result on the character. getStats returns the cached StatSummary while the character's
 * statsVersion still matches. Otherwise computeStats rebuilds it: equipment, fashion, mount and
 * pet slots add option stats into a 161-entry bonus array, a few equipped ids add fixed amounts,
 * and learned skill books add into three 72-entry totals. These arrays are then folded with the
 * character's base values into one summary. Callers must call incrementVersion after any
 * stat-affecting change, or the stale summary keeps being returned.
 */
final class ItemStats {

	/**
	 * Read only by loadRequirements, which takes column 1 of each row as that option's level tier.
	 */
	private static final OfflineTable itemOptionTable = new OfflineTable("item_option");

	/**
	 * Sizes both the per-option bonus array and the tier cache, so an option id of 161 or more is
	 * dropped by every apply method.
	 */
	private static final int OPTION_COUNT = 161;
	/**
	 * Sizes the skill totals; skill stat keys of 72 or more are ignored by applySetBonuses.
	 */
	private static final int STAT_COUNT = 72;

	/**
	 * Stays null until the first meetsLevelRequirement call, then holds one tier byte per option
	 * id for all characters.
	 */
	private static byte[] optionTiers;

	private ItemStats() {
	}

	/**
	 * Bumping the counter is the only way to invalidate the cache, because getStats compares it
	 * with cachedVersion; a null character is ignored.
	 */
	static void incrementVersion(KhanhNguyen9872.Character character) {
		if (character != null) {
			character.statsVersion++;
		}
	}

	/**
	 * A cache hit needs both a stored summary and an equal version. The same instance is returned
	 * on every hit, so a caller that changes its fields changes the cached copy until the next
	 * recompute.
	 */
	static StatSummary getStats(KhanhNguyen9872.Character character) throws Exception {
		if ((character.cachedStats != null) && (character.cachedVersion == character.statsVersion)) {
			return character.cachedStats;
		}
		StatSummary summary = computeStats(character);
		character.cachedStats = summary;
		character.cachedVersion = character.statsVersion;
		return summary;
	}

	private static StatSummary computeStats(KhanhNguyen9872.Character character) throws Exception {
		// bonuses is indexed by option id; the three skill arrays are indexed by skill stat key
		// and kept apart because each feeds different summary fields.
		int[] bonuses = new int[OPTION_COUNT];
		int[] activeSkillTotals = new int[STAT_COUNT];
		int[] typeZeroTotals = new int[STAT_COUNT];
		int[] typeOneTotals = new int[STAT_COUNT];
		
		for (int idx = 0; idx < character.equipIds.length; idx++) {
			// A negative id marks an empty slot; isExpired treats an expiry of zero or less as
			// never expiring.
			if (character.equipIds[idx] >= 0 && !isExpired(character.equipExpiry[idx])) {
				// The level byte is masked to 0..255 and, because checkLevel is true, options
				// whose tier needs a higher level add nothing.
				applyIndexedBonuses(bonuses, character.equipGemCounts[idx], character.equipGemKeys[idx], character.equipGemValues[idx], character.equipLevels[idx] & 0xFF, true);
				applyGemBonuses(bonuses, character, 5, idx, character.equipIds[idx], character.equipLevels[idx] & 0xFF, true);
			}
		}
		for (int idx = 0; idx < character.fashionIds.length; idx++) {
			if (character.fashionIds[idx] >= 0 && !isExpired(character.fashionExpiry[idx])) {
				applyIndexedBonuses(bonuses, character.fashionGemCounts[idx], character.fashionGemKeys[idx], character.fashionGemValues[idx], character.fashionTypes[idx] & 0xFF, true);
				applyGemBonuses(bonuses, character, 6, idx, character.fashionIds[idx], character.fashionTypes[idx] & 0xFF, true);
			}
		}
		// Mount slot 4 gates the whole set: if it is empty or expired, no mount slot contributes,
		// and mount options skip the tier check.
		if (character.mountIds[4] >= 0 && !isExpired(character.mountExpiry[4])) {
			for (int idx = 0; idx < character.mountIds.length; idx++) {
				if (character.mountIds[idx] >= 0 && !isExpired(character.mountExpiry[idx])) {
					applyIndexedBonuses(bonuses, character.indexQueueB[idx], character.indexQueueHead[idx], character.indexQueueTail[idx], character.idQueueTail[idx] & 0xFF, false);
				}
			}
		}
		// Pets follow the same rule as mounts: slot 4 must be filled and unexpired before any pet
		// slot adds its options.
		if ((character.petIds[4] >= 0) && !isExpired(character.petExpiry[4])) {
			for (int idx = 0; idx < character.petIds.length; idx++) {
				if (character.petIds[idx] >= 0 && !isExpired(character.petExpiry[idx])) {
					applyIndexedBonuses(bonuses, character.petGemCounts[idx], character.petGemKeys[idx], character.petGemValues[idx], character.petTypes[idx] & 0xFF, false);
				}
			}
		}
		// At most one of these fixed bonuses applies, since the branches test distinct equipped
		// ids.
		int equippedId = KhanhNguyen9872.getEquippedId(character);
		if ((equippedId == 711) || (equippedId == 714)) {
			int equippedLevel = KhanhNguyen9872.getEquippedLevel(character);
			if (equippedLevel >= 4) {
				// Levels 4 to 6 add 1000, 7 to 9 add 2000, 10 and up add 3000, below 4 nothing; at
				// level 8, option 125 gains 2000 and option 100 gains 40.
				bonuses[125] = saturatedAdd(bonuses[125], equippedLevel <= 6 ? 1000 : (equippedLevel <= 9 ? 2000 : 3000));
			}
			bonuses[100] = saturatedAdd(bonuses[100], equippedLevel * 5);
		} else if ((equippedId == 774) || (equippedId == 786) || (equippedId == 787)) {
			int equippedLevel = KhanhNguyen9872.getEquippedLevel(character);
			// Id 774 feeds option 127, 786 feeds 130 and 787 feeds 131, which end up as
			// earthResist, holyResist and darkResist; level 5 adds 15.
			int slotIndex = (equippedId == 774) ? 127 : ((equippedId == 786) ? 130 : 131);
			bonuses[slotIndex] = saturatedAdd(bonuses[slotIndex], equippedLevel * 3);
			bonuses[100] = saturatedAdd(bonuses[100], 50);
		} else if (equippedId == 820) {
			bonuses[82] = saturatedAdd(bonuses[82], 1000);
			bonuses[87] = saturatedAdd(bonuses[87], 1000);
			bonuses[69] = saturatedAdd(bonuses[69], 10);
			bonuses[58] = saturatedAdd(bonuses[58], 20);
		}
		SkillTable bestSkill = null;
		int bestLevel = -1;
		// Walks the first expBoostLevel entries, pairing a skill id from indexB with a value from
		// recvIntsB that indexOfSlot turns into a level row; books that fail to load are skipped.
		for (int skillIdx = 0; skillIdx < character.expBoostLevel; skillIdx++) {
			int skillId = character.indexB[skillIdx] & 0xFF;
			SkillTable skill = SkillManager.loadSkillBook(skillId);
			if (skill == null) {
				continue;
			}
			int skillLevel = skill.indexOfSlot(character.recvIntsB[skillIdx] & 0xFF);
			if (skillLevel >= 0) {
				// The revision byte routes the skill: 0 adds into typeZeroTotals, 1 into
				// typeOneTotals, and any other value into neither.
				int skillType = skill.revision & 0xFF;
				if (skillType == 0) {
					applySetBonuses(typeZeroTotals, skill, skillLevel);
				}
				if (skillType == 1) {
					applySetBonuses(typeOneTotals, skill, skillLevel);
				}
				// The skill whose id equals the low 16 bits of mobTableTypeB is also added to
				// activeSkillTotals; if several entries match, each adds and the last one becomes
				// bestSkill.
				if (skillId == (character.mobTableTypeB & 0xFFFF)) {
					bestSkill = skill;
					bestLevel = skillLevel;
					applySetBonuses(activeSkillTotals, skill, skillLevel);
				}
			}
		}
		int primaryBase = character.delaySeconds & 0xFFFF;
		int secondaryBase = character.cooldownUntil & 0xFFFF;
		// Negative values are clamped to zero so they cannot lower HP, MP or group-1 damage.
		int primaryBonus = Math.max(0, character.entityExpireAt);
		int secondaryBonus = Math.max(0, character.indexA);
		int statA = valueOrZero(bonuses, 57);
		int statB = valueOrZero(bonuses, 58);
		StatSummary summary = new StatSummary();
		// Integer division truncates the percentage: base 200, statB 10, statA 5 and option 12 at
		// 3 give 200 + 20 + 5 + 3 = 228.
		summary.attackRating = secondaryBase + (secondaryBase * statB / 100) + statA + valueOrZero(bonuses, 12);
		// Uses the same base without option 12, scaled by 1.5: with the numbers above, (200 + 5 +
		// 20) * 150 / 100 = 337.
		summary.criticalRating = ((secondaryBase + statA + (secondaryBase * statB / 100)) * 150) / 100;
		// Categories 2, 4 and 6 take their power from secondaryBonus and may use effect 13; every
		// other category uses primaryBase.
		int categoryGroup = groupOf(character.entityY & 0xFF);
		int secondaryEffect = EffectManager.findEffectSecondaryValue(character, 15);
		int effect13 = EffectManager.findEffectSlot(character, 13);
		int power;
		int totalPower;
		if (categoryGroup == 0) {
			power = primaryBase + statA + (primaryBase * statB / 100);
			totalPower = power + valueOrZero(bonuses, 38) + ((power * valueOrZero(activeSkillTotals, 11)) / 100);
			if (secondaryEffect > 0) {
				totalPower += (power * secondaryEffect) / 100;
			}
			// power is counted twice, once inside totalPower and once at the end, so power 100
			// with no bonuses gives maxDamage 200.
			summary.maxDamage = totalPower + valueOrZero(bonuses, 0) + valueOrZero(bonuses, 21) + valueOrZero(bonuses, 23) + valueOrZero(bonuses, 25) + ((power * valueOrZero(bonuses, 8)) / 100) + power;
		} else {
			power = secondaryBonus + statA + (secondaryBonus * statB / 100);
			totalPower = power + valueOrZero(bonuses, 38) + ((power * valueOrZero(activeSkillTotals, 11)) / 100);
			if (secondaryEffect > 0) {
				totalPower += (power * secondaryEffect) / 100;
			}
			if (effect13 > 0) {
				totalPower += (power * effect13) / 100;
			}
			summary.maxDamage = totalPower + valueOrZero(bonuses, 1) + valueOrZero(bonuses, 22) + valueOrZero(bonuses, 24) + valueOrZero(bonuses, 26) + ((power * valueOrZero(bonuses, 9)) / 100) + power;
		}
		int effect21 = EffectManager.findEffectSlot(character, 21);
		if (effect21 > 0) {
			summary.maxDamage += (power * effect21) / 100;
		}
		summary.maxDamage += valueOrZero(bonuses, 73) + valueOrZero(bonuses, 87) + valueOrZero(bonuses, 76);
		// Option 94 is a percentage of four times power: power 100 and option 94 at 5 add 20.
		summary.maxDamage += ((power * 4) * valueOrZero(bonuses, 94)) / 100;
		summary.maxDamage += valueOrZero(typeZeroTotals, 8) + valueOrZero(typeZeroTotals, 6) + valueOrZero(typeZeroTotals, 9) + valueOrZero(typeZeroTotals, 7) + valueOrZero(typeZeroTotals, 1);
		// Adds active-skill keys 2 through 10 inclusive as flat damage.
		for (int statIndex = 2; statIndex <= 10; statIndex++) {
			summary.maxDamage += valueOrZero(activeSkillTotals, statIndex);
		}
		// The best skill's first type selects a percentage of totalPower: 30 uses type-one key 58,
		// 40 uses 59, 50 uses 60, and other types add nothing.
		if (bestSkill != null && bestLevel >= 0 && bestSkill.types.length > 0) {
			int bestType = bestSkill.types[0] & 0xFF;
			if (bestType == 30) {
				summary.maxDamage += (totalPower * valueOrZero(typeOneTotals, 58)) / 100;
			}
			if (bestType == 40) {
				summary.maxDamage += (totalPower * valueOrZero(typeOneTotals, 59)) / 100;
			}
			if (bestType == 50) {
				summary.maxDamage += (totalPower * valueOrZero(typeOneTotals, 60)) / 100;
			}
		}
		// subgroupOf pairs categories 1-2, 3-4 and 5-6 to options 88, 89 and 90; category 0 or
		// anything else gets none.
		int subgroup = subgroupOf(character.entityY & 0xFF);
		if (subgroup == 1) {
			summary.maxDamage += valueOrZero(bonuses, 88);
		}
		if (subgroup == 2) {
			summary.maxDamage += valueOrZero(bonuses, 89);
		}
		if (subgroup == 3) {
			summary.maxDamage += valueOrZero(bonuses, 90);
		}
		// The floor of 1 keeps minDamage at least 1 as well.
		if (summary.maxDamage <= 0) {
			summary.maxDamage = 1;
		}
		// minDamage is maxDamage less a truncated tenth: 228 gives 228 - 22 = 206, and 1 gives 1.
		summary.minDamage = summary.maxDamage - (summary.maxDamage / 10);
		// Base 10 with no stat options gives maxBase 100 before percentage and flat additions.
		int maxBase = (primaryBonus + statA + ((primaryBonus * statB) / 100)) * 10;
		summary.maxHp = maxBase + ((maxBase * (valueOrZero(bonuses, 31) + valueOrZero(bonuses, 61) + valueOrZero(typeZeroTotals, 17))) / 100);
		summary.maxHp += valueOrZero(bonuses, 6) + valueOrZero(bonuses, 32) + valueOrZero(bonuses, 77) + valueOrZero(bonuses, 82) + valueOrZero(bonuses, 125);
		// Option 128 is applied after the flat additions, so it scales those as well as the base.
		summary.maxHp += (summary.maxHp * valueOrZero(bonuses, 128)) / 100;
		summary.maxHp += EffectManager.findEffectSlot(character, 23);
		// A result of zero or below falls back to 50.
		if (summary.maxHp <= 0) {
			summary.maxHp = 50;
		}
		// Despite its name, minBase is the ×10 MP base built from secondaryBonus.
		int minBase = (secondaryBonus + statA + ((secondaryBonus * statB) / 100)) * 10;
		// Both maxima are ×10 scaled from the same kind of base, so the two stay comparable.
		// maxMp counts its base twice, so a new character has 50 HP and 100 MP, the defaults
		// that Character starts with.
		summary.maxMp = minBase + minBase + ((minBase * (valueOrZero(bonuses, 28) + valueOrZero(bonuses, 60) + valueOrZero(typeZeroTotals, 18))) / 100);
		summary.maxMp += valueOrZero(bonuses, 7) + valueOrZero(bonuses, 19) + valueOrZero(bonuses, 29) + valueOrZero(bonuses, 83) + valueOrZero(bonuses, 117);
		// maxMp shares the same floor of 50 as maxHp.
		if (summary.maxMp <= 0) {
			summary.maxMp = 50;
		}
		summary.expBonus = valueOrZero(bonuses, 47) + valueOrZero(bonuses, 74) + valueOrZero(bonuses, 80) + valueOrZero(bonuses, 124);
		// criticalRating keeps its 1.5× base from above and now gains flat options, skill key 13
		// and effect 7.
		summary.criticalRating += valueOrZero(bonuses, 5) + valueOrZero(bonuses, 17) + valueOrZero(bonuses, 62) + valueOrZero(bonuses, 68) + valueOrZero(bonuses, 78) + valueOrZero(bonuses, 84) + valueOrZero(bonuses, 115) + valueOrZero(typeZeroTotals, 13) + EffectManager.findEffectSlot(character, 7);
		summary.attackRating += valueOrZero(bonuses, 10) + valueOrZero(bonuses, 18) + valueOrZero(bonuses, 75) + valueOrZero(bonuses, 86) + valueOrZero(bonuses, 116) + valueOrZero(typeZeroTotals, 12) + EffectManager.findEffectSlot(character, 20);
		// sharedStats and effectStats go into strength, dexterity and intelligence alike.
		int sharedStats = valueOrZero(bonuses, 36) + valueOrZero(bonuses, 118) + valueOrZero(typeZeroTotals, 19);
		int effectStats = EffectManager.findEffectSlot(character, 15) + EffectManager.findEffectSlot(character, 22);
		summary.strength = valueOrZero(bonuses, 2) + valueOrZero(bonuses, 11) + valueOrZero(bonuses, 33) + valueOrZero(bonuses, 70) + valueOrZero(bonuses, 96) + valueOrZero(typeZeroTotals, 20) + sharedStats + effectStats;
		// Option 12 also counts toward attackRating, so a value there raises both fields.
		summary.dexterity = valueOrZero(bonuses, 3) + valueOrZero(bonuses, 12) + valueOrZero(bonuses, 34) + valueOrZero(bonuses, 71) + valueOrZero(bonuses, 95) + valueOrZero(typeZeroTotals, 21) + sharedStats + effectStats;
		summary.intelligence = valueOrZero(bonuses, 4) + valueOrZero(bonuses, 13) + valueOrZero(bonuses, 35) + valueOrZero(bonuses, 72) + valueOrZero(bonuses, 97) + valueOrZero(typeZeroTotals, 22) + sharedStats + effectStats;
		summary.fireResist = valueOrZero(bonuses, 48);
		summary.iceResist = valueOrZero(bonuses, 49);
		summary.lightningResist = valueOrZero(bonuses, 50);
		summary.earthResist = valueOrZero(bonuses, 127);
		summary.holyResist = valueOrZero(bonuses, 130);
		summary.darkResist = valueOrZero(bonuses, 131);
		summary.poisonResist = valueOrZero(bonuses, 51);
		summary.stunResist = valueOrZero(bonuses, 52);
		summary.slowResist = valueOrZero(bonuses, 53);
		summary.silenceResist = valueOrZero(bonuses, 54);
		summary.damageReduction = valueOrZero(bonuses, 63) + valueOrZero(bonuses, 98);
		summary.skillCooldownBonus = valueOrZero(bonuses, 136);
		summary.evasionRating = valueOrZero(bonuses, 14) + valueOrZero(bonuses, 37) + valueOrZero(bonuses, 69) + valueOrZero(bonuses, 92) + valueOrZero(bonuses, 114) + valueOrZero(typeZeroTotals, 14);
		summary.blockRating = valueOrZero(bonuses, 105);
		summary.healthBonus = valueOrZero(bonuses, 39) + valueOrZero(bonuses, 67);
		summary.manaBonus = valueOrZero(typeZeroTotals, 65);
		summary.staminaBonus = valueOrZero(typeZeroTotals, 61);
		summary.regenBonus = valueOrZero(bonuses, 15) + valueOrZero(bonuses, 91) + valueOrZero(bonuses, 126) + valueOrZero(typeZeroTotals, 15);
		// reserved is always zero.
		summary.reserved = 0;
		summary.petBonus = valueOrZero(typeZeroTotals, 33);
		// Base speed is 5, plus 2 while mount slot 4 is filled and unexpired, plus option 93.
		summary.moveSpeed = 5 + ((character.mountIds[4] >= 0 && !isExpired(character.mountExpiry[4])) ? 2 : 0) + valueOrZero(bonuses, 93);
		summary.dropRateBonus = valueOrZero(bonuses, 100) + valueOrZero(typeZeroTotals, 29);
		return summary;
	}

	/**
	 * The count byte is clamped to statIds.length; statValues must be at least that long. Ids
	 * outside the bonus array are skipped, and checkLevel false adds every option regardless of
	 * tier.
	 */
	private static void applyIndexedBonuses(int[] bonuses, byte count, byte[] statIds, int[] statValues, int level, boolean checkLevel) throws Exception {
		int n = count & 0xFF;
		if (n > statIds.length) {
			n = statIds.length;
		}
		for (int j = 0; j < n; j++) {
			int statId = statIds[j] & 0xFF;
			if (statId < bonuses.length) {
				if (!checkLevel || meetsLevelRequirement(statId, level)) {
					bonuses[statId] = saturatedAdd(bonuses[statId], statValues[j]);
				}
			}
		}
	}

	private static void applyGemBonuses(int[] bonuses, KhanhNguyen9872.Character character, int group, int index, int itemId, int level, boolean checkLevel) throws Exception {
		// Group 5 reads rune counts with equipSkillIds rows and group 6 reads seal counts with
		// sealIds rows; any other group returns before touching slots.
		byte[] counts = (group == 5) ? character.runeCounts : ((group == 6) ? character.sealCounts : null);
		short[][] slotIds = (group == 5) ? character.equipSkillIds : ((group == 6) ? character.sealIds : null);
		if (counts == null || index < 0 || index >= counts.length) {
			return;
		}
		int slotCount = counts[index] & 0xFF;
		// The item's type selects which option triples count: type 1 uses key 106, types 0, 2, 4,
		// 6 and 8 use 107, and every other type uses 108.
		int cardTier = Inventory.getItemType(itemId & 0xFFFF);
		int typeKey;
		if (cardTier == 1) {
			typeKey = 106;
		} else if ((cardTier == 0) || (cardTier == 2) || (cardTier == 4) || (cardTier == 6) || (cardTier == 8)) {
			typeKey = 107;
		} else {
			typeKey = 108;
		}
		for (int s = 0; s < slotCount && s < slotIds[index].length; s++) {
			short optionId = slotIds[index][s];
			// Option ids outside optionIds, or whose optionIds entry is negative, are skipped.
			if (optionId < 0 || optionId >= character.optionIds.length || character.optionIds[optionId] < 0) {
				continue;
			}
			int optionCount = character.optionCounts[optionId] & 0xFF;
			// Scans only while a full triple fits: optionCount 5 tests positions 0 to 2. The break
			// after the first match means each option adds at most one triple.
			for (int pos = 0; pos + 2 < optionCount; pos++) {
				if ((character.optionValueTypes[optionId][pos] & 0xFF) != typeKey) {
					continue;
				}
				// The two entries after the type key name stat ids, and their amounts sit at the
				// same positions in optionValues.
				int statIdA = character.optionValueTypes[optionId][pos + 1] & 0xFF;
				int statIdB = character.optionValueTypes[optionId][pos + 2] & 0xFF;
				if (statIdA < bonuses.length) {
					if (!checkLevel || meetsLevelRequirement(statIdA, level)) {
						bonuses[statIdA] = saturatedAdd(bonuses[statIdA], character.optionValues[optionId][pos + 1]);
					}
				}
				if (statIdB < bonuses.length) {
					if (!checkLevel || meetsLevelRequirement(statIdB, level)) {
						bonuses[statIdB] = saturatedAdd(bonuses[statIdB], character.optionValues[optionId][pos + 2]);
					}
				}
				break;
			}
		}
	}

	/**
	 * Tiers 3 to 7 require levels 4, 8, 12, 14 and 16; tier 0, any other tier and ids outside the
	 * table always pass.
	 */
	static boolean meetsLevelRequirement(int statId, int level) throws Exception {
		loadRequirements();
		if (statId < 0 || statId >= optionTiers.length) {
			return true;
		}
		int tier = optionTiers[statId] & 0xFF;
		if (tier == 3) {
			return level >= 4;
		}
		if (tier == 4) {
			return level >= 8;
		}
		if (tier == 5) {
			return level >= 12;
		}
		if (tier == 6) {
			return level >= 14;
		}
		if (tier == 7) {
			return level >= 16;
		}
		return true;
	}

	/**
	 * The array is built locally and stored only when complete; rows the table lacks get tier 0,
	 * which never blocks an option.
	 */
	private static void loadRequirements() throws Exception {
		if (optionTiers != null) {
			return;
		}
		byte[] tiers = new byte[OPTION_COUNT];
		for (int i = 0; i < tiers.length; i++) {
			PackedValues packed = itemOptionTable.find(i);
			// intAt(1) is narrowed to a byte here and masked back to 0..255 when read.
			tiers[i] = (byte) (packed == null ? 0 : packed.intAt(1));
		}
		optionTiers = tiers;
	}

	/**
	 * level must be a valid row of both levelKeys and levelValues, which the caller ensures by
	 * passing only non-negative indexOfSlot results.
	 */
	private static void applySetBonuses(int[] bonuses, SkillTable skill, int level) {
		for (int idx = 0; idx < skill.levelKeys[level].length; idx++) {
			int statId = skill.levelKeys[level][idx] & 0xFF;
			if (statId < bonuses.length) {
				bonuses[statId] = saturatedAdd(bonuses[statId], skill.levelValues[level][idx]);
			}
		}
	}

	private static boolean isExpired(long expireAt) {
		// Zero or negative means no expiry; an item expires exactly at its stamp, since equality
		// counts as expired.
		return (expireAt > 0L) && (expireAt <= System.currentTimeMillis());
	}

	/**
	 * Out-of-range indices read as 0.
	 */
	private static int valueOrZero(int[] values, int index) {
		return ((index >= 0) && (index < values.length)) ? values[index] : 0;
	}

	private static int groupOf(int category) {
		return ((category == 2) || (category == 4) || (category == 6)) ? 1 : 0;
	}

	private static int subgroupOf(int category) {
		if ((category == 1) || (category == 2)) {
			return 1;
		}
		if ((category == 3) || (category == 4)) {
			return 2;
		}
		if ((category == 5) || (category == 6)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Adding in long avoids wrapping: Integer.MAX_VALUE + 1 stays Integer.MAX_VALUE instead of
	 * turning negative.
	 */
	private static int saturatedAdd(int a, int b) {
		long sum = (long) a + (long) b;
		if (sum > 2147483647L) {
			return Integer.MAX_VALUE;
		}
		if (sum < -2147483648L) {
			return Integer.MIN_VALUE;
		}
		return (int) sum;
	}

	/**
	 * Plain holder filled by computeStats and shared through the character's cache.
	 */
	static final class StatSummary {

		int maxHp;
		int maxMp;
		int maxDamage;
		int minDamage;
		int attackRating;
		int criticalRating;
		int evasionRating;
		int blockRating;
		int healthBonus;
		int manaBonus;
		int staminaBonus;
		int regenBonus;
		int expBonus;
		int strength;
		int dexterity;
		int intelligence;
		int fireResist;
		int iceResist;
		int lightningResist;
		int earthResist;
		int holyResist;
		int darkResist;
		int poisonResist;
		int stunResist;
		int slowResist;
		int silenceResist;
		int damageReduction;
		int skillCooldownBonus;
		int petBonus;
		int reserved;
		int moveSpeed;
		int dropRateBonus;
		// Read by the attack and skill code; no item option feeds them, so they stay 0.
		int critPercent;
		int critPercentBonus;
		int critFlat;
		int damageBonus;
		int reflectDamage;
		int buffBaseStat;
	}
}
