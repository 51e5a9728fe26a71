import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class KhanhNguyen9872 implements Runnable {
	private static final int CONST_39 = 39;

	private static final int CODE_K = 122;

	private static final int CODE_L = 114;

	private static final int CONST_113 = 113;

	private static final int CONST_111 = 111;

	private static final int CODE_O = 110;

	private static final int CODE_P = 108;

	private static final int CODE_Q = 105;

	private static final int CONST_100 = 100;

	private static final int CONST_74 = 74;

	private static final int CONST_100001 = 100001;

	private static final int CLAN_FLAG_A = 4;

	private static final int CONST_9 = 9;

	private static final int CONST_176 = 176;

	private static final int BYTE_RANGE_MAX = 127;

	private static final int CONST_124 = 124;

	private static final long RECONNECT_DELAY_MS = 2000L;

	private static final int CONST_63M = 63;

	private static final long MAX_CACHE_BYTES = 262144L;

	private static final long CONST_3000B = 3000L;

	private static final int CONST_100G = 100;

	private static final int CONST_53 = 53;

	private static final byte SLOT_TYPE_MARK = 8;

	private static final byte TYPE_BYTE_77 = 77;

	private static final byte TYPE_BYTE_6 = 6;

	private static Character[] accounts;

	private static int currentIndex;

	private static boolean dirty;

	private static long[] levelTable;

	private static long cachedTotalExp = -1L;

	private static String mode = "offline";

	private static int[] cellValues;

	private static int[] capacities;

	private static byte[] buffer;

	private static byte[] entityFlags;

	private static boolean[] entityVisible;

	private static boolean[] entityAggressive;

	private static byte[] categories;

	private static short[] entityX;

	private static short[] entityY;

	private static int[] delays;

	private static byte[] chargeLocked;

	private static short[] delaySeconds;

	private static long[] cooldownUntil;

	private static long[] entityExpireAt;

	private static final int[] recvIntsB = new int[64];

	private static byte expBoostLevel;

	static final byte MODE_IDLE = 0;

	static final byte MODE_ALT = 1;

	static final byte MSG_KIND_2 = 2;

	static final byte MODE_STORE = 3;

	static final byte MODE_RETRIEVE = 4;

	static final byte MODE_TRASH = 5;

	static final byte MODE_OFFLINE = 6;

	static final byte MODE_ITEM = 7;

	private static byte currentMode = 0;

	private static void resetState() {
		cellValues = null;
		capacities = null;
		buffer = null;
		entityFlags = null;
		entityVisible = null;
		entityAggressive = null;
		categories = null;
		entityX = null;
		entityY = null;
		delays = null;
		chargeLocked = null;
		delaySeconds = null;
		cooldownUntil = null;
		entityExpireAt = null;
		KhanhNguyen9872.resetCounters();
		DropManager.reset();
	}

	/**
	 * Returns false when no cell data is loaded or the table is empty, and true only when every
	 * entry has dropped to zero or below.
	 */
	static boolean isSoldOut() {
		if (cellValues == null || cellValues.length == 0)
			return false;
		for (int i = 0; i < cellValues.length; i++)
			if (cellValues[i] > 0)
				return false;
		return true;
	}

	/**
	 * The payload holds target indices, one unsigned byte each. Types 4 and 73 prefix them with a
	 * count byte, type 119 carries exactly one, and any other type treats the whole payload as
	 * indices.
	 */
	private static void attackTargets(byte type, byte[] payload) throws Exception {
		Character p = KhanhNguyen9872.currentPlayerOrBot();
		if (p.dead)
			return;
		if (p.equippedIds[1] < 0) {
			KhanhNguyen9872.sendCommand("Bạn chưa có vũ khí");
			return;
		}
		if (payload == null || payload.length == 0 || (cellValues) == null)
			return;
		SkillManager.SkillCast cast = SkillManager.getCurrentCast();
		if (cast == null)
			return;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		int count;
		if (type == 4 || type == 73) {
			count = in.readUnsignedByte();
		} else if (type == 119) {
			count = 1;
		} else {
			count = payload.length;
		}
		int lock = 0;
		// Stops at the declared count, at the end of the payload, or when the 64-entry recvIntsB
		// buffer is full. Out-of-range indices and targets with no value left are dropped, so lock
		// counts only live targets.
		for (int read = 0; read < count && in.available() > 0 && lock < (recvIntsB).length; read++) {
			int idx = in.readUnsignedByte();
			if (idx >= 0 && idx < (cellValues).length && (cellValues)[idx] > 0) {
				recvIntsB[lock++] = idx;
			}
		}
		if (lock == 0)
			return;
		int first = recvIntsB[0];

		int m = cast.skillId;
		// Skill 42 moves the player onto the first target before the reach check, so that check
		// measures from the new position.
		if (m == 42) {
			setPosition((int) (entityX[first]), (int) (entityY[first]));
		}
		int kind = (categories[first]) & 0xff;
		Character account = accounts[currentIndex];
		if (!CombatMath.canReach(account.posX, account.posY, entityX[first], entityY[first], cast.power, cast.delay,
				kind))
			return;
		if (!SkillManager.isCastable(cast))
			return;
		Character.SaveSlot passive = Character.getSaveSlot(p);
		boolean hit = CombatMath.rollHit(passive.attackPower, nextRandom(1000));
		int critBonus = 0;
		// Cancelling effect 11 forces a hit and adds the crit bonus for every target in this cast.
		if (EffectManager.cancelEffect(11)) {
			hit = true;
			critBonus = (passive.critBonus);
		}
		if (attackTarget(first, passive, hit, critBonus, m)) {
			FlagChecks.recordAttack(first, m);
		}
		// further targets are hit only when they stand close to the first one
		int hitCount = 1;
		// Caps the targets hit by cast.maxLevel. An extra target only uses up a hit when it is
		// within 100 units of the first target on both axes; targets farther away are skipped
		// without counting.
		int maxHits = Math.min(cast.maxLevel, lock);
		for (int i = 1; i < lock && hitCount < maxHits; i++) {
			int extra = recvIntsB[i];
			if ((cellValues)[extra] <= 0)
				continue;
			if (Math.abs(entityX[extra] - entityX[first]) <= CONST_100
					&& Math.abs(entityY[extra] - entityY[first]) <= CONST_100) {
				if (attackTarget(extra, passive, hit, critBonus, m)) {
					FlagChecks.recordAttack(extra, m);
				}
				hitCount++;
			}
		}
	}

	private static boolean attackTarget(int idx, Character.SaveSlot passive, boolean isCrit, int critBonus, int skillId)
			throws Exception {
		if (idx < 0 || idx >= (cellValues).length || (cellValues)[idx] <= 0)
			return false;
		Character p = KhanhNguyen9872.currentPlayerOrBot();
		if (!BattleManager.isAllowedTeamTile(accounts[currentIndex].mapId))
			return false;
		boolean caveDamage = CaveManager.isTileInStage(accounts[currentIndex].mapId);
		boolean questDamage = QuestManager.isOnMapFor(accounts[currentIndex].mapId);
		int targetLevel = (buffer[idx]) & 0xff;
		int kind = (categories[idx]) & 0xff;
		if (!Achievements.isValidKind(kind))
			return false;

		// On a dodge the client still gets the target's current value through packet 51, and no
		// damage or reward follows.
		if (CombatMath.rollDodge(nextRandom(targetLevel + 10),
				nextRandom((passive.evasion) + 100), skillId)) {
			sendItemCount(idx);
			BossSaveStore.markSaved(idx);
			return false;
		}
		int rawDamage;
		if (kind == 0) {
			// Kind 0 ignores the player's stats and takes a fifth of capacity, at least 1. For
			// example, capacity 12 gives 2 and capacity 3 gives 1.
			rawDamage = Math.max(1, (capacities[idx]) / 5);
		} else {
			rawDamage = CombatMath.calcDamage(
					randomInRange(passive.minDamage, (passive.maxDamage)), isCrit, passive.critChance,
					(passive.critMultiplier), (critBonus), (passive.damageBonus));

		}
		int d = Achievements.clampGain(BossSpawn.adjustFor(kind, rawDamage));
		if (d <= 0)
			return false;
		if (d < 1)
			d = 1;
		// Damage is clamped to what remains, so the value reaches exactly 0 on a kill and never
		// goes negative.
		if (d > (cellValues)[idx])
			d = (cellValues)[idx];
		(cellValues)[idx] -= d;
		// The reduced value is copied to every map system before the reward and packet, so all of
		// them see the post-hit figure.
		BossSpawn.setHp(accounts[currentIndex].mapId, kind, entityX[idx], entityY[idx],
				(cellValues)[idx]);
		ClanTerritory.setSlotValue(accounts[currentIndex].mapId, idx, (cellValues)[idx]);
		BeastGateEvent.setStageHp(accounts[currentIndex].mapId, idx, (cellValues)[idx]);
		if (CaveManager.isBossReady(accounts[currentIndex].mapId)) {
			CaveManager.setBossTimer(idx, (cellValues)[idx]);
		}
		// Experience is computed from the clamped damage d, not from the raw roll.
		applyDamage(idx, d);
		ByteArrayOutputStream packet = new ByteArrayOutputStream(18);
		DataOutputStream dataOut = new DataOutputStream(packet);
		dataOut.writeByte(idx);
		if ((cellValues)[idx] <= 0) {
			int questEvent = QuestManager.getQuestEvent(kind);
			int drop = DropManager.rollDrop(idx, kind, targetLevel, (entityFlags)[idx] & 0xff,
					(entityVisible)[idx], entityAggressive[idx], entityX[idx],
					entityY[idx], questEvent);
			// Kill packet -4 holds the index, the damage, the crit flag and the drop slot. It
			// omits the remaining value and capacity that the non-kill packet -1 carries.
			dataOut.writeInt(d);
			dataOut.writeBoolean(isCrit);
			DropManager.writeSlot(dataOut, drop);
			dataOut.flush();
			KhanhNguyen9872.enqueuePacket((byte) -4, packet.toByteArray());
			Achievements.markUsed(kind);
			p.kills++;
			QuestManager.onMonsterKilled(kind, (entityFlags)[idx] & 0xff);
			BattleManager.recordHit(kind, (entityFlags)[idx] & 0xff);
			BattleMenu.onTaskProgress(kind, targetLevel, (entityFlags)[idx] & 0xff);
			BossSpawn.kill(accounts[currentIndex].mapId, kind, entityX[idx], entityY[idx], 0);
			BossSpawn.dispatchRelease(kind, entityX[idx], entityY[idx]);
			BeastGateEvent.onBattleResult(accounts[currentIndex].mapId, idx, kind);
			if (!caveDamage && !questDamage) {
				// delaySeconds is read as unsigned, 0 to 65535 seconds. For example, 30 sets
				// cooldownUntil to now + 30000 ms, and 0 means no cooldown. Cave and quest maps
				// always clear the cooldown.
				int respawnDelay = (int) ((delaySeconds)[idx] & 0xffff);
				(cooldownUntil)[idx] = (respawnDelay <= 0) ? 0L
						: System.currentTimeMillis() + respawnDelay * 1000L;
			} else {
				(cooldownUntil)[idx] = 0L;
			}
			CaveManager.recordCaveEvent(kind, targetLevel, (entityFlags)[idx] & 0xff);
			ClanTerritory.applyGateAction(accounts[currentIndex].mapId, idx, kind,
					(entityFlags)[idx] & 0xff);

			QuestManager.refresh();
			QuestManager.sync();

			dirty = true;
			KhanhNguyen9872.saveAccounts();
		} else {
			dataOut.writeInt((cellValues)[idx]);
			dataOut.writeInt(d);
			dataOut.writeBoolean(isCrit);
			dataOut.writeByte((entityFlags)[idx]);
			dataOut.writeInt((capacities)[idx]);
			dataOut.flush();
			KhanhNguyen9872.enqueuePacket((byte) -1, packet.toByteArray());
		}
		BossSaveStore.markSaved(idx);
		return true;
	}

	private static void sendItemCount(int idx) throws Exception {
		ByteArrayOutputStream packet = new ByteArrayOutputStream(6);
		DataOutputStream out = new DataOutputStream(packet);
		out.writeByte(idx);
		out.writeInt((cellValues)[idx]);
		out.flush();
		KhanhNguyen9872.enqueuePacket((byte) 51, packet.toByteArray());
	}

	private static void applyDamage(int idx, int dmg) throws Exception {
		computeReward(KhanhNguyen9872.currentPlayerOrBot(), KhanhNguyen9872.currentPlayerOrBot(), idx,
				dmg);
	}

	static void grantBattleReward(Character player, int dmg, int idx) throws Exception {
		if (player == null)
			return;
		computeReward(player, accounts[currentIndex], idx, dmg);
	}

	private static void computeReward(Character player, Character account, int idx, int damage)
			throws Exception {
		if (player == null || account == null)
			return;
		int kind = (categories[idx]) & 0xff;
		int mobLevel = (buffer[idx]) & 0xff;
		if (kind == 0)
			return;
		// Gives nothing when the mob's level differs from the player's by more than 10 either way.
		// Kind 0 never gives experience.
		if (Math.abs(mobLevel - player.level) > 10) {
			return;
		}
		// step is level / 20 with a minimum of 1. Levels 1-39 give 1, 40-59 give 2, and so on.
		int step = player.level / 20;
		if (step == 0)
			step = 1;
		long base = (long) damage * step;
		// Higher-level mobs add experience and lower-level mobs take it away, in whole numbers.
		// For example, damage 200 at player level 45 gives step 2 and base 400. A level 48 mob
		// then yields 200 + 400*6/100 = 224, and a level 40 mob yields 200 - 40 = 160.
		long exp = base / 2L + (base * ((mobLevel - player.level) * step)) / 100L;
		// Visible entities give a hundredth of the experience. Otherwise rarity 1 doubles it and
		// rarity 2 multiplies it by 5.
		if (entityVisible[idx])
			exp = exp / CONST_100G;
		else {
			int rarity = (entityFlags)[idx] & 0xff;
			if (rarity == 1)
				exp = exp * 2L;
			else if (rarity == 2)
				exp = exp * 5L;
		}

		int expEffectVal = EffectManager.hasEffect(38) ? EffectManager.getEffectValueBySlot(38) : 0;
		int expRate = Character.getSaveSlot(player).expBonusPercent + expEffectVal;
		// expRate is a percentage added to the total. For example, 25 turns 160 into 200.
		if (expRate != 0)
			exp = exp + (exp * expRate / CONST_100);
		int expX = EffectManager.getEffectValueByType(18);
		if (expX > 0)
			exp = exp * expX;
		if (expBoostLevel == 2)
			exp = exp * 2L;
		// The final ×10 comes after every bonus. Results of 0 or less grant nothing.
		exp = exp * 10L;
		if (exp > 0)
			giveExp(account, exp);
	}

	/**
	 * Subtracts each table entry from the experience in turn and counts how many fit, clamped to
	 * 1..130. With the built-in table, 1000 exp passes 0, 200 and 600, leaving 200, which is less
	 * than 1200, so the result is level 3.
	 */
	private static int levelFromExp(long totalExp, int fromLevel) {
		long[] table = loadLevelTable();
		long remain = Math.max(0, totalExp);
		int level = 0;
		while (level < table.length && remain >= table[level]) {
			remain -= table[level];
			level++;
		}
		return Math.max(1, Math.min(130, level));
	}

	/**
	 * The result is cached, including the built-in table used on any failure, so a bad embedded
	 * table is read only once. The layout skipped here is two header bytes, five int-length
	 * blocks, then a byte count of entries sized in 2-byte units. The long thresholds follow after
	 * one more count byte.
	 */
	private static long[] loadLevelTable() {
		if (levelTable != null)
			return levelTable;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadEmbeddedTable(3)));
			in.readByte();
			in.readByte();
			for (int i = 0; i < 5; i++) {
				int l = in.readInt();
				skipBytes(in, l);
			}
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				int l = in.readUnsignedByte() * 2;
				skipBytes(in, l);
			}
			n = in.readUnsignedByte();
			long[] out = new long[n];
			for (int i = 0; i < n; i++)
				out[i] = in.readLong();
			in.close();
			levelTable = out;
		} catch (Throwable e) {
			levelTable = new long[] { 0, 200, 600, 1200, 2500, 5000, 9000 };
		}
		return levelTable;
	}

	/**
	 * A cachedTotalExp below 0 means not yet computed. The result is the table sum minus one, or
	 * 17499 with the built-in table.
	 */
	static long getMaxExp() {
		if (cachedTotalExp >= 0)
			return cachedTotalExp;
		long total = 0;
		long[] t = loadLevelTable();
		for (int i = 0; i < t.length; i++) {
			long v = t[i];
			// saturate instead of wrapping on overflow
			total = (v > 0 && v > Long.MAX_VALUE - total) ? Long.MAX_VALUE : total + v;
		}
		cachedTotalExp = total > 0 ? total - 1 : 0;
		return cachedTotalExp;
	}

	/**
	 * Tổng exp của {@code count} mốc đầu trong bảng levelTable; giá trị âm bị bỏ qua và
	 * tổng dừng ở Long.MAX_VALUE thay vì tràn.
	 */
	static long sumExpUpTo(int count) {
		long[] t = loadLevelTable();
		int n = Math.max(0, Math.min(count, t.length));
		long sum = 0L;
		for (int j = 0; j < n; j++) {
			long v = Math.max(0L, t[j]);
			sum = (v > Long.MAX_VALUE - sum) ? Long.MAX_VALUE : sum + v;
		}
		return sum;
	}

	static int levelForExp(long exp) {
		return levelFromExp(exp, 0);
	}

	/**
	 * Out-of-range levels are clamped to the first or last entry, and negative entries read as 0.
	 */
	static long getExpAtLevel(int level) {
		long[] t = loadLevelTable();
		if (t.length == 0)
			return 0;
		return Math.max(0L, t[Math.max(0, Math.min(level, t.length - 1))]);
	}

	private static void skipBytes(DataInputStream in, int n) throws Exception {
		// The exception makes loadLevelTable fall back to its built-in table.
		if (n < 0)
			throw new Exception("negative embedded table length");
		for (int i = 0; i < n; i++)
			in.readByte();
	}

	static void switchMap(int targetMap, int x, int y) throws Exception {
		switchMapWith(targetMap, -1, x, y);
	}

	/**
	 * Moves the current player to {@code targetMap} at (x, y). A {@code zoneSlot} >= 0
	 * selects that zone; -1 resets the zone only when the map really changes. On failure
	 * the old map, position and zone are restored and the exception is rethrown.
	 */
	static void switchMapWith(int targetMap, int zoneSlot, int x, int y) throws Exception {
		// Only map ids 0 to 176 are accepted. This check runs before any state is touched.
		if (targetMap < 0 || targetMap > CONST_176)
			throw new Exception(new StringBuffer("invalid offline map id ").append(targetMap).toString());
		Character player = accounts[currentIndex];
		boolean mapChanged = player.mapId != targetMap;
		// The old map, position and zone are captured before the try block so the catch can
		// restore them.
		int oldMapId = player.mapId;
		short oldX = player.posX;
		short oldY = player.posY;
		int oldZoneSlot = ServerMessageHandler.getZoneSlot();
		try {
			sendPosition();
			MapTransition.begin();
			QuestManager.beforeMapChange(targetMap);
			ArenaChallenge.onLostBattle(targetMap);
			player.mapId = targetMap;
			if (zoneSlot >= 0) {
				ServerMessageHandler.setZoneSlot(zoneSlot);
			} else if (mapChanged) {
				ServerMessageHandler.resetZoneSlot();
			}
			player.posX = (short) x;
			player.posY = (short) y;
			loadMobTable();
			QuestManager.afterMapChange(targetMap);
			BattleManager.onScreenChange(oldMapId, targetMap);
			sendMapInfo((byte) -18);
			markDirty();
			refreshState();
		} catch (Exception e) {
			player.mapId = oldMapId;
			player.posX = oldX;
			player.posY = oldY;
			try {
				ServerMessageHandler.setZoneSlot(oldZoneSlot);
				loadMobTable();
			} catch (Exception ignored) {
				ServerMessageHandler.resetZoneSlot();
			}
			throw e;
		}
		// The steps from here on run only after a successful switch.
		MapTransition.end();
		BossSaveStore.saveAll();
		LunarNewYearEvent.start();
		FujukaEvent.updateZoneState();
		FlagChecks.refreshFlags();
	}

	static void refreshState2() throws Exception {
		MapTransition.begin();
		ArenaChallenge.forfeitChallenge();
		loadMobTable();
		BattleManager.refresh();
		sendMapInfo((byte) -18);
		MapTransition.end();
		BossSaveStore.saveAll();
		LunarNewYearEvent.start();
		FujukaEvent.updateZoneState();
		FlagChecks.refreshFlags();
	}

	static void sendByteInt(byte type, int value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(5);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(type);
		out.writeInt(value);
		out.flush();
		KhanhNguyen9872.enqueuePacket((byte) -30, bytes.toByteArray());
	}

	static void sendTradeLimit(int limit) throws Exception {
		// Negative limits are sent as 0.
		if (limit < 0)
			limit = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(5);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(-95);
		out.writeInt(limit);
		out.flush();
		KhanhNguyen9872.enqueuePacket((byte) -30, bytes.toByteArray());
	}

	/**
	 * Energy is clamped into 0..max before sending, and max is at least 1, so the client never
	 * receives a zero maximum.
	 */
	static void sendBagInfo() throws Exception {
		Character p = currentPlayer();
		int maxEnergy = SkillManager.getStatA(p);
		if (maxEnergy < 1)
			maxEnergy = 1;
		if (p.energy < 0)
			p.energy = 0;
		if (p.energy > maxEnergy) {
			p.energy = maxEnergy;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(13);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(-59);
		out.writeInt(getCurrentIndex());
		out.writeInt(p.energy);
		out.writeInt(maxEnergy);
		out.flush();
		KhanhNguyen9872.enqueuePacket((byte) -30, bytes.toByteArray());
	}

	/**
	 * Revives the current player in place when {@code dead} is set: restores energy,
	 * delays the monsters' next action, and resends position and stats.
	 */
	static void reconnectPlayer() throws Exception {
		Character p = accounts[currentIndex];
		if (!p.dead)
			return;
		markOnline(p);
		resetTimers();
		sendHeartbeat();
		sendStats(p);

		markDirty();
		refreshState();

	}

	/**
	 * Each special area gets the first chance to handle the player, and the first one that does
	 * ends this call. Only a dead player who is in none of them is revived and moved to the home
	 * map with the zone reset.
	 */
	private static void syncPlayerState() throws Exception {
		if (FujukaEvent.isActive())
			return;
		if (BattleManager.handlePendingLeave())
			return;
		if (BeastGateEvent.exitGroupRoom())
			return;
		if (ClanTerritory.recallFromTerritory())
			return;
		if (CaveManager.tryBossBattle())
			return;
		Character p = accounts[currentIndex];
		if (!p.dead)
			return;
		markOnline(p);
		QuestManager.beforeMapChange(p.homeMapId);
		p.mapId = p.homeMapId;
		p.posX = p.homeX;
		p.posY = p.homeY;
		ServerMessageHandler.resetZoneSlot();
		loadMobTable();
		sendHeartbeat();
		sendMapInfo((byte) -18);
		BossSaveStore.saveAll();
		LunarNewYearEvent.start();
		FujukaEvent.updateZoneState();
		FlagChecks.refreshFlags();
		sendStats(p);
		markDirty();
		refreshState();
	}

	static void markOnline(Character p) throws Exception {
		p.dead = false;
		p.energy = SkillManager.getStatA(p);
		p.maxEnergy = SkillManager.getStatB(p);
	}

	static void sendHeartbeat() throws Exception {
		KhanhNguyen9872.enqueuePacket((byte) -10, new byte[0]);
		sendPosition2();
	}

	static void sendStats(Character p) throws Exception {
		sendByteInt((byte) -122, p.energy);
		sendByteInt((byte) -121, p.maxEnergy);
	}

	private static void resetTimers() {
		if (entityExpireAt == null)
			return;
		// Every entity's expiry is pushed to now + 3000 ms, giving a revived player a short window
		// before entities act.
		long timeout = System.currentTimeMillis() + KhanhNguyen9872.CONST_3000B;
		for (int i = 0; i < (entityExpireAt).length; i++)
			(entityExpireAt)[i] = timeout;
	}

	private static void sendPosition2() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(4);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort((accounts[currentIndex]).posX);
		out.writeShort((accounts[currentIndex]).posY);
		out.flush();
		KhanhNguyen9872.enqueuePacket((byte) 52, bytes.toByteArray());
	}

	static void resendPosition() throws Exception {
		sendPosition2();
	}

	static void sendItemList() throws Exception {
		Character a = accounts[currentIndex];
		int kind = (int) (KhanhNguyen9872.MODE_IDLE);
		buildRewardTable((byte) kind, null, null, a.groupAIds, a.groupACounts, a.groupAFlags, a.groupAKinds,
				a.groupALevels, a.groupAExpiry);
	}

	static void sendSkillList() throws Exception {
		Character a = accounts[currentIndex];
		buildRewardTable(KhanhNguyen9872.MODE_ALT, "Bộ sưu tập", "Sử dụng", a.groupBIds, a.groupBCounts,
				a.groupBFlags, a.groupBKinds, a.groupBLevels, a.groupBExpiry);
	}

	static void sendCostumeList() throws Exception {
		Character a = accounts[currentIndex];
		buildRewardTable(KhanhNguyen9872.MSG_KIND_2, "Cải trang", "Sử dụng", a.outfitIds, a.outfitCounts,
				a.outfitLocked, a.outfitLevels, a.outfitFlags, a.outfitExpiry);
	}

	static void sendThresholdRewards() throws Exception {
		Character a = accounts[currentIndex];
		short[] ids = new short[12];
		short[] counts = new short[12];
		boolean[] locked = new boolean[12];
		byte[] tiers = new byte[12];
		byte[] flags = new byte[12];
		long[] expiry = new long[12];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = -1;
			expiry[i] = -1L;
			// Shows the 12 equipped slots. Only items that pass isLowRank appear, and every other
			// slot is sent as empty with id -1 and expiry -1.
			if (i < a.equippedIds.length && a.equippedIds[i] >= 0 && isLowRank(a.equippedIds[i] & 0xffff)) {
				ids[i] = a.equippedIds[i];
				counts[i] = 1;
				locked[i] = true;
				tiers[i] = a.equippedTiers[i];
				flags[i] = a.equippedFlags[i];
				expiry[i] = a.equippedExpiry[i];
			}
		}
		buildRewardTable((byte) 5, "Tăng ngưỡng", "Bắt đầu", ids, counts, locked, tiers,
				flags, expiry);
	}

	static void sendMilestoneRewards() throws Exception {
		Character a = accounts[currentIndex];
		int slots = Inventory.countSlots();
		short[] ids = new short[slots];
		short[] counts = new short[slots];
		boolean[] locked = new boolean[slots];
		byte[] tiers = new byte[slots];
		byte[] flags = new byte[slots];
		long[] expiry = new long[slots];
		// Each slot is read from the bag when Inventory maps it to a bag index. Otherwise it falls
		// back to the equipped slot with the same number, or is left empty with id -1.
		for (int i = 0; i < slots; i++) {
			int s = Inventory.slotAt(i);
			int idx = Inventory.indexFor(s);
			if (idx >= 0 && idx < a.bagIds.length) {
				ids[i] = a.bagIds[idx];
				counts[i] = a.bagCounts[idx];
				locked[i] = a.bagLocked[idx];
				tiers[i] = a.bagKinds[idx];
				flags[i] = a.bagLevels[idx];
				expiry[i] = a.bagExpiry[idx];
			} else if (s >= 0 && s < a.equippedIds.length) {
				ids[i] = a.equippedIds[s];
				counts[i] = 1;
				locked[i] = true;
				tiers[i] = a.equippedTiers[s];
				flags[i] = a.equippedFlags[s];
				expiry[i] = a.equippedExpiry[s];
			} else {
				ids[i] = -1;
				expiry[i] = -1L;
			}
		}
		buildRewardTable((byte) (KhanhNguyen9872.MODE_RETRIEVE + 2), "Thăng cấp", "Bắt đầu", ids, counts, locked,
				tiers, flags, expiry);
	}

	private static void buildRewardTable(byte type, String title, String description, short[] skillIds,
			short[] values, boolean[] isElite, byte[] levels, byte[] itemIds, long[] mask) throws Exception {
		// Records the type so getLastRewardType reports which table the client was last shown. A
		// null title or description is sent as "".
		currentMode = type;
		Inventory.setHeader(CLAN_FLAG_A, title == null ? "" : title, description == null ? "" : description);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(160);
		DataOutputStream dataOut = new DataOutputStream(bytes);
		dataOut.writeInt(CurrencyWallet.getAmountD());
		writeSlots(dataOut, skillIds, values, isElite, levels, itemIds, mask);
		dataOut.flush();
		KhanhNguyen9872.enqueuePacket((byte) 31, bytes.toByteArray());
	}

	static void sendRewardTable(byte type, String title, String description, short[] skillIds, short[] values,
			boolean[] isElite, byte[] levels, byte[] itemIds, long[] mask) throws Exception {
		buildRewardTable(type, title, description, skillIds, values, isElite, levels, itemIds, mask);
	}

	static byte getLastRewardType() {
		return currentMode;
	}

	/**
	 * Navigation errors are swallowed, so a failed category change leaves the menu as it was.
	 */
	public static void adminCatalogNav(int direction) {
		try {
			BattleMenu.cycleCategory(direction);
		} catch (Exception ignored) {
		}
	}

	static int findEquippedIndex(Character p) {
		if (p == null || p.equippedOutfitId < 0)
			return -1;
		for (int i = 0; i < p.outfitIds.length; i++)
			if (p.outfitIds[i] == p.equippedOutfitId && !isDue(p.outfitExpiry[i], System.currentTimeMillis()))
				return i;

		return -1;
	}

	static int getEquippedId(Character p) {
		int idx = findEquippedIndex(p);
		return idx < 0 ? -1 : p.outfitIds[idx] & 0xffff;
	}

	static int getEquippedLevel(Character p) {
		int idx = findEquippedIndex(p);
		return idx < 0 ? 0 : p.outfitLevels[idx] & 0xff;
	}

	static void unequipCostume() throws Exception {
		Character p = KhanhNguyen9872.currentPlayer();
		if (p.equippedOutfitId < 0) {
			KhanhNguyen9872.sendMessage("Bạn chưa cải trang.");
			return;
		}
		p.equippedOutfitId = -1;

		Character.refreshCostume(p);
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();

		KhanhNguyen9872.sendRefresh();
		KhanhNguyen9872.sendMessage("Tháo cải trang thành công.");
	}

}
