import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class KhanhNguyen9872 implements Runnable {
  private static PlayerCharacter[] accounts;
  private static int currentIndex;
  private static boolean sendingEnabled;
  private static int loadCount;
  private static boolean dirty;
  private static String mode = "offline";
  private static final Object sendLock = new Object();
  private static int phase;

  private static byte[] buffer;

  private static final byte[] packetCodes;

  private static void runPhase() {
    int mod = phase;
    // The phase advances before its group runs, so an exception thrown by one group still lets the
    // next call move on. The & 3 keeps the cycle at 0, 1, 2, 3 and back to 0, so each group runs
    // on every fourth call.
    phase = (phase + 1) & 3;
    if (mod == 0) {
      EventCalendar.refreshEventState();
      EffectManager.tickEffects();
      SkillManager.flushSkillTick();
      FlagChecks.refreshFlagTable();
      if (sendingEnabled) { Inventory.refreshInventory(); CooldownTask.runAutoUse(); }
      Fishing.tick();
      BossDataTableD.refreshTableD();
      BossDataTableF.refreshTableF();
      BossSpawn.tick();
    } else if (mod == 1) {
      restoreCharges();
      runTurn();
    } else if (mod == 2) {
      // Each subsystem in this group has its own try, so one failure does not skip the ones after
      // it. The other groups have no such guard, and an exception there ends the rest of that
      // group.
      try { CaveManager.refreshCave(); } catch (Exception e) {}
      try { BeastGateEvent.tickEvent(); } catch (Exception e) {}
      try { ClanTerritory.tickTimers(); } catch (Exception e) {}
      try { FujukaEvent.tickEvent(); } catch (Exception e) {}
      try { QuestManager.tick(); } catch (Exception e) {}
      try { BattleManager.tick(); } catch (Exception e) {}
      try { ArenaChallenge.tickArena(); } catch (Exception e) {}
    } else {
      DropManager.tick();
      BossSaveStore.tickSaveStore();
      LunarNewYearEvent.update();
      BattleMenu.tickDuel();
    }
  }

  public static void send(byte code, byte[] data) {
    // Frames matched here skip the send lock and can run at the same time as a locked dispatch.
    if (isDirectFrame(code, data)) {
      dispatch(code, data);
      return;
    }
    synchronized (sendLock) { dispatch(code, data); }
  }

  // Frames that are handled without taking the send lock.
  private static boolean isDirectFrame(byte code, byte[] data) {
    // 256 cannot equal any byte value (-128..127), so a null or empty payload never matches a
    // sub-code.
    int arg = data != null && data.length > 0 ? data[0] : 256;
    if (code == 125 || code == 122) return true;
    if (code == -30) return arg == -103;
    if (code != -28) return false;
    return arg == -122 || arg == -121 || arg == -120 || arg == -119 || arg == -115 || arg == -109 || arg == -108 || arg == 122;
  }

  private static void dispatch(byte code, byte[] data) {
    KhanhNguyen9872.loadAccounts();
    int arg0 = data != null && data.length > 0 ? data[0] : 256;
    try {
      if (code == -27) return;
      if (code == -109) { ServerMessageHandler.sendOfflineReset(data); return; }
      if (code == -29) {
        if (arg0 == -127) { sendVersionFrame(); return; }
        if (MessageDispatch.handleLockedFeature(arg0, data)) return;
        return;
      }
      if (code == -28) { dispatchSystem(arg0, data); return; }
      if (code == -30) { dispatchSession(arg0, data); return; }
      if (code == 125) { OfflineAssets.sendEffect(data); return; }
      if (code == 122) { OfflineAssets.sendAutoEffect(data); return; }
      if (code == -23 || code == -22 || code == -21 || code == -20 || code == -19) {
        if (FujukaEvent.onServerPacketCheck(code, data)) return;
        if (BossSaveStore.tryHandleSaveData(code, data)) return;
        ServerMessageHandler.handleCommand(code, data);
        return;
      }
      // Before a slot is entered, only menu-status frames are handled. Every code below this point
      // is dropped.
      if (!sendingEnabled) { if (MessageDispatch.handleMenuStatus(code, data)) return; }
      if (!sendingEnabled) return;
      if (code == 1) { handlePosition(data); return; }
      if (code == -17) { checkMapWarp(); return; }
      if (code == 12) { ServerMessageHandler.handleEnterArea(data); return; }
      if (code == -14) { DropManager.pickUp(data); return; }
      if (code == -12) { DropManager.dropFromInventory(data); return; }
      if (code == 60 || code == 4 || code == 73 || code == 119) { attackTargets(code, data); return; }
      if (code == 40) { Fishing.clearPending(); ItemUsage.clearPending(); BattleMenu.dispatchCode(data); return; }
      if (code == 29) { if (!Fishing.confirmChoice(data) && !ItemUsage.handlePacket(data)) BattleMenu.dispatchPair(data); return; }
      if (code == 47) { QuestManager.onPacket(data); return; }
      if (code == 31) { sendItemList(); return; }
      if (code == 16) { moveToInventory(data); return; }
      if (code == 17) { moveFromInventory(data); return; }
      if (code == 11) { useItem(data); return; }
      if (code == 15) { Inventory.moveItemSlot(data); return; }
      if (code == 108) { Inventory.useBagItem(data); return; }
      if (code == 19) { GemForge.trainStones(data, true); return; }
      if (code == 20) { GemForge.trainStones(data, false); return; }
      if (code == 21) { GemForge.upgradeEquipment(data); return; }
      if (code == 22 || code == 126) { GemForge.splitStones(data); return; }
      if (code == 13) { Inventory.equipItem(data); return; }
      if (code == 14) { Inventory.unequipItem(data); return; }
      if (code == 42) { Inventory.dropItem(data); return; }
      if (code == 41) { SkillManager.selectSkill(data); return; }
      if (code == -10) { reconnectPlayer(); return; }
      if (code == -9) { syncPlayerState(); return; }
      if (code == 28) { ServerMessageHandler.selectZoneSlot(data); return; }
      if (code == 36) { ServerMessageHandler.changeArea(); return; }
      if (code == 74) { SkillManager.useSkill(data); return; }
      if (code == 92) { ServerMessageHandler.handleClientPacket(data); return; }
      if (code == 93 || code == 94 || code == 25) { if (!FujukaEvent.onServerPacket(code, data) && !BossSaveStore.trySaveData(code, data)) ServerMessageHandler.forwardChatWithName(code, data); return; }
      if (code == 107) { BattleMenu.handleResponse(data); return; }
      if (code == 99 || code == 100) { ServerMessageHandler.handleServerCode((int) code, data); return; }
      if (code == 102 || code == 104 || code == 105) { ServerMessageHandler.handleTradeOp(code, data); return; }
      if (code == 110 || code == 111 || code == 112 || code == 124) { EquipmentHandler.dispatch(code, data); return; }
      if (code == 117) { ServerMessageHandler.handleSlotSelect(data); return; }
      if (code == 121) { ServerMessageHandler.forwardArenaPacket(data); return; }
      if (MessageDispatch.handleMenuStatus(code, data)) return;
      if (FujukaEvent.onServerPacketCheck(code, data)) return;
      if (BossSaveStore.tryHandleSaveData(code, data)) return;
      if (ServerMessageHandler.handleCommand(code, data)) return;
    } catch (Throwable t) {
      System.out.println("NINJA_SCHOOL_OFFLINE_ENGINE_ERROR " + t.toString());
    }
  }

  /**
   * This locks on the class, not on sendLock, so a flush can overlap a locked dispatch.
   */
  public static synchronized void flush() {
    if (dirty) saveAccounts();
    BossSaveStore.persistSaveStore();
    FlagChecks.saveFlagTable();
  }

  private static void dispatchSystem(int arg, byte[] data) throws Exception {
    if (OfflineAssets.handleRequest(arg, data)) return;
    // The second arguments 8, 77, 6 and 9 are the same values that sendVersionFrame writes into
    // bytes 1..4.
    if (arg == -122) { enqueuePacket((byte) -28, loadStaticPacket(3, (byte) 8)); return; }
    if (arg == -121) { enqueuePacket((byte) -28, loadStaticPacket(4, (byte) 77)); return; }
    if (arg == -120) { enqueuePacket((byte) -28, loadStaticPacket(5, (byte) 6)); return; }
    if (arg == -119) { enqueuePacket((byte) -28, loadStaticPacket(6, (byte) 9)); return; }
    if (arg == -101) { sendSlotList(); return; }
    if (arg == -126) { enterSlot(data); return; }
    if (arg == -125) { createSlot(data); return; }
    if (arg == -98) { QuestManager.abandonTask(); return; }
    if (arg == -88) { GemForge.convertEquipment(data); return; }
    if (arg == -85) { Inventory.handleShopBuy(data); return; }
    if (arg == -72) { if (!BattleManager.flipCard(data, 1)) BattleMenu.dispatchCodeWithMode(data, 1); return; }
    if (MessageDispatch.handleDuelInvite(arg, data)) return;
    if (ServerMessageHandler.handleCodeA(arg, data)) return;
  }

  private static void sendVersionFrame() throws Exception {
    byte[] data = readResource("/offline/version.bin");
    // The frame must have at least 6 bytes and start with -123. Bytes 1..4 are overwritten in
    // place.
    if (data.length < 6 || data[0] != -123) throw new Exception("invalid offline 2.1.7 version frame");
    data[1] = 8;
    data[2] = 77;
    data[3] = 6;
    data[4] = 9;
    enqueuePacket((byte) -28, data);
  }

  private static void dispatchSession(int arg, byte[] data) throws Exception {
    if (BossSaveStore.trySaveDataByCode(arg, data)) return;
    // Sub-code -70 is consumed with no reply.
    if (arg == -70) { ignorePacket(data); return; }
    if (arg == -103) { Inventory.applyInventoryUpdate(data); return; }
    if (arg == -107) {
      PlayerCharacter a = accounts[currentIndex];
      // The slot arrays are compacted, written to storage at once, and the sub-code is echoed back
      // as acknowledgement.
      compactSlots(a.slotShortA, a.slotShortB, a.slotFlags, a.slotByteA, a.slotByteB, a.slotLongs, a.slotByteC, a.slotGemIds, a.slotGemLevels, a.slotByteD, a.slotSkillIds, a.slotSkillLevels);
      dirty = true;
      saveAccounts();
      enqueuePacket((byte) -30, new byte[] { -107 });
      return;
    }
    if (arg == -106) {
      PlayerCharacter b = accounts[currentIndex];
      compactSlots(b.altSlotShortA, b.altSlotShortB, b.altSlotFlags, b.altSlotByteA, b.altSlotByteB, b.altSlotLongs, b.altSlotByteC, b.altSlotGemIds, b.altSlotGemLevels, b.altSlotByteD, b.altSlotSkillIds, b.altSlotSkillLevels);
      dirty = true;
      saveAccounts();
      enqueuePacket((byte) -30, new byte[] { -106 });
      return;
    }
    if (arg == -109) { SkillManager.allocateStatPoints(data); return; }
    if (arg == -108) { SkillManager.upgradeSkillLevel(data); return; }
    if (MessageDispatch.handleClanSingleMember(arg, data)) return;
    if (ServerMessageHandler.handleCodeB(arg, data)) return;
  }

  private static void ignorePacket(byte[] data) {
  }

  private static void sendSlotList() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(-126);
    // Only the first four accounts are listed, even when more are stored.
    int count = slotCount();
    out.writeByte(count);
    // One stats buffer is reused for every entry. Each entry is classId, name, job name, level,
    // then four shorts.
    short[] stats = new short[4];
    for (int i = 0; i < count; i++) {
      PlayerCharacter a = accounts[i];
      out.writeByte(a.classId);
      out.writeUTF(a.playerName);
      out.writeUTF(jobName(a.jobCode));
      out.writeByte(a.level);
      Inventory.fillCombatStats(a, stats);
      out.writeShort(stats[0]);
      out.writeShort(stats[1]);
      out.writeShort(stats[2]);
      out.writeShort(stats[3]);
    }
    out.flush();
    enqueuePacket((byte) -28, bytes.toByteArray());
  }

  static String jobName(byte jobCode) {
    // Masking to 0..255 sends negative codes, like everything outside 1..6, to the default.
    switch (jobCode & 0xff) {
      case 1: return "Ninja Kiếm";
      case 2: return "Ninja Phi tiêu";
      case 3: return "Ninja Kunai";
      case 4: return "Ninja Cung";
      case 5: return "Ninja Đao";
      case 6: return "Ninja Quạt";
      default: return "Chưa vào trường";
    }
  }

  private static void createSlot(byte[] data) throws Exception {
    // When no slot can be created, the current list is resent unchanged.
    if (slotCount() >= 4 || accounts.length >= 9 || data == null) {
      sendSlotList();
      return;
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    in.readByte();
    String originalName = trimName(in.readUTF());
    byte jobCode = in.readByte();
    // The level is read unsigned, so it ranges over 0..255.
    short level = (short) in.readUnsignedByte();
    String name = originalName;
    // An empty name becomes "offline" plus the new account count, so with 2 accounts it becomes
    // "offline3".
    if (name.length() == 0) name = new StringBuffer("offline").append(accounts.length + 1).toString();
    name = uniqueName(name);
    PlayerCharacter[] next = new PlayerCharacter[accounts.length + 1];
    System.arraycopy(accounts, 0, next, 0, accounts.length);
    next[accounts.length] = new PlayerCharacter(name, jobCode, level);
    accounts = next;
    // The new character is appended last and becomes the current one.
    currentIndex = accounts.length - 1;
    dirty = true;
    saveAccounts();
    sendSlotList();
  }

  private static String trimName(String name) {
    if (name == null) return "";
    String cleaned = name.trim();
    // Surrounding whitespace is removed and the name is cut to at most 15 characters. Null gives
    // "".
    if (cleaned.length() > 15) cleaned = cleaned.substring(0, 15);
    return cleaned;
  }

  // Appends a counter to the name, keeping it within 15 characters, until no slot uses it.
  private static String uniqueName(String name) {
    String result = name;
    // Suffixes start at 2, so a taken "Ninja" becomes "Ninja2", then "Ninja3". The base is always
    // cut from the given name, not from the previous try. With a 15-character name and suffix 10,
    // 13 characters of the base are kept.
    int suffix = 2;
    for (;;) {
      if (findSlotIndex(result) < 0) return result;
      String suffixText = String.valueOf(suffix++);
      int maxBaseLen = 15 - suffixText.length();
      result = new StringBuffer().append(name.substring(0, Math.min(name.length(), maxBaseLen))).append(suffixText).toString();
    }
  }

  private static int slotCount() {
    // With no accounts loaded this returns 0.
    return accounts == null ? 0 : Math.min(4, accounts.length);
  }

  private static int findSlotIndex(String playerName) {
    for (int i = 0; i < accounts.length; i++) {
      // Names are compared exactly and case-sensitively. The first match wins.
      if (accounts[i].playerName.equals(playerName)) return i;
    }
    return -1;
  }

  private static void enterSlot(byte[] data) throws Exception {
    int index;
    String selectedName = "";
    // A payload of one byte or less leaves the name empty.
    if (data != null && data.length > 1) {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      in.readByte();
      selectedName = in.readUTF();
    }
    index = findSlotIndex(selectedName);
    // A name found beyond the first four accounts counts as not found, and the list is resent.
    if (index < 0 || index >= slotCount()) {
      sendSlotList();
      return;
    }
    if (index >= 0) {
      // Re-entering the slot that is already active after a load does nothing.
      if (sendingEnabled && index == currentIndex && loadCount >= 1) return;
      currentIndex = index;
    }
    QuestManager.resetState();
    BattleMenu.resetMenu();
    CaveManager.updateCave();
    QuestManager.restoreSpawn();
    dirty = true;
    sendingEnabled = true;
    loadCount++;
    Inventory.initInventory();
    CooldownTask.resetCooldown();
    SkillManager.resetCooldowns();
    BeastGateEvent.restoreRoomState();
    ClanTerritory.restoreSavedStats();
    FujukaEvent.prepareEntry();
    BattleManager.syncPlayerState();
    ArenaChallenge.syncArenaState();
    // When startMapLoad returns true, the load packets below are not sent from here.
    if (startMapLoad()) {
      saveAccounts();
      return;
    }
    saveAccounts();
    // Steps 10..51 except 48 each send one packet, with its code taken from packetCodes[step -
    // 10]. Step 12 is built from the live character, and step 13 loads the mob table before the
    // map is sent.
    for (int code = 10; code <= 51; code++) {
      if (code == 48) continue;
      byte rawCode = packetCodes[code - 10];
      if (code == 12) {
        enqueuePacket(rawCode, buildPlayerInfo());
      } else if (code == 13) {
        loadMobTable();
        sendMapInfo(rawCode);
      } else {
        enqueuePacket(rawCode, loadPacketData(code));
      }
    }
    announceReady();
  }

  private static void announceReady() throws Exception {
    sendEntityList();
    sendStatus();
    EffectManager.restoreEffects();
    QuestManager.refreshTask();
    QuestManager.resendTaskList();
    BattleMenu.refreshTasks();
    BossSaveStore.resetSaveTimer();
    BattleMenu.onLoginRefresh();
    BossSpawn.rollSpawns();
    LunarNewYearEvent.enable();
    FujukaEvent.markZoneEntered();
    FlagChecks.applyFlagDefaults();
    // The hp value logged is SkillManager.getStatA of the current account.
    System.out.println(new StringBuffer().append("NINJA_SCHOOL_OFFLINE_WORLD_READY slot=").append(currentIndex).append(" name=").append(accounts[currentIndex].playerName).append(" map=").append(accounts[currentIndex].mapId).append(" hp=").append(SkillManager.getStatA(accounts[currentIndex])).toString());
  }

  // Reads the stored player-info template for its header fields and rebuilds the packet from the current character.
  private static byte[] buildPlayerInfo() throws Exception {
    PlayerCharacter a = accounts[currentIndex];
    PlayerCharacter self = currentPlayerOrBot();
    byte[] data = loadPacketData(12);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    // The template is only read for its version, clan name and icon, and X/Y. Every other read
    // just skips a field, so the read sequence must match the template layout exactly.
    byte version = in.readByte();
    in.readInt();
    String clanName = in.readUTF();
    byte clanIcon = 0;
    // The clan icon byte exists only when the clan name is non-empty. The same rule applies when
    // writing it below.
    if (clanName.length() > 0) clanIcon = in.readByte();
    // A positive first quest flag replaces the clan with the display name, or "Offline", and icon
    // 4.
    if (a.questFlags[0] > 0) {
      clanName = a.displayName != null && a.displayName.length() != 0 ? a.displayName : "Offline";
      clanIcon = 4;
    }
    in.readByte();
    in.readByte();
    in.readShort();
    in.readByte();
    in.readUTF();
    in.readByte();
    in.readByte();
    in.readInt();
    in.readInt();
    in.readInt();
    in.readInt();
    in.readLong();
    in.readLong();
    short dataX = in.readShort();
    short dataY = in.readShort();
    in.readByte();
    in.readShort();
    in.readShort();
    in.readShort();
    in.readInt();
    in.readInt();
    in.readShort();
    // The template must carry zero skills, because no per-skill fields are skipped before the next
    // reads.
    if (in.readUnsignedByte() != 0) throw new IllegalStateException("Unexpected ME_LOAD_ALL skill template");
    in.readInt();
    in.readInt();
    in.readInt();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(512 + a.playerName.length());
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(version);
    // Ids are one-based slot indexes, so slot 0 is sent as id 1.
    out.writeInt(currentIndex + 1);
    out.writeUTF(clanName);
    if (clanName.length() > 0) out.writeByte(clanIcon);
    out.writeByte(a.jobId);
    out.writeByte(self.classId);
    out.writeShort(Inventory.getAttackBonus(self));
    out.writeByte(PlayerCharacter.ownerOf(self).jobId);
    out.writeUTF(a.playerName);
    out.writeByte(ServerMessageHandler.getSecondaryStatus(a));
    out.writeByte(ServerMessageHandler.getStatusByte(a));
    int statA = SkillManager.getStatA(self);
    int statB = SkillManager.getStatB(self);
    int statC = clampStat(self.baseX, statA, self.baseZ);
    int statD = clampStat(self.baseY, statB, false);
    out.writeInt(statA);
    out.writeInt(statC);
    out.writeInt(statB);
    out.writeInt(statD);
    out.writeLong(self.sessionStart);
    out.writeLong(SaveSlotHelper.storedExp(a));
    out.writeShort(dataX);
    out.writeShort(dataY);
    out.writeByte(self.jobCode);
    out.writeShort(self.stamina);
    out.writeShort(self.energy);
    out.writeShort(self.maxEnergy);
    out.writeInt(self.coinsA);
    out.writeInt(self.coinsB);
    out.writeShort(self.karma);
    out.writeByte(self.skillCount);
    for (int i = 0; i < self.skillCount; i++) {
      short damage = SkillManager.calcDamage(self, self.skillRanks[i] & 0xff);
      // Negative damage is sent as 0.
      out.writeShort(damage < 0 ? 0 : damage);
    }
    out.writeInt(a.attrA);
    out.writeInt(a.attrB);
    out.writeInt(a.attrC);
    writeSlots(out, a.slotShortA, a.slotShortB, a.slotFlags, a.slotByteA, a.slotByteB, a.slotLongs);
    // 16 entries are always written, and the two level bytes follow only for non-negative ids. The
    // item list below follows the same rule.
    for (int i = 0; i < 16; i++) {
      out.writeShort(self.skillIds[i]);
      if (self.skillIds[i] >= 0) {
        out.writeByte(self.skillLevelsA[i]);
        out.writeByte(self.skillLevelsB[i]);
      }
    }
    out.writeBoolean(!FlagChecks.isFlagSet());
    out.writeBoolean(false);
    out.writeShort(Inventory.getAttackBonus(self));
    out.writeShort(Inventory.getDefenseBonus(self));
    out.writeShort(Inventory.getSpeedBonus(self));
    out.writeShort(Inventory.getHitBonus(self));
    short[] extra = Inventory.getSkillBonuses(self);
    for (int i = 0; i < 10; i++) out.writeShort(extra[i]);
    for (int i = 0; i < 16; i++) {
      out.writeShort(self.itemIds[i]);
      if (self.itemIds[i] >= 0) {
        out.writeByte(self.itemCountsA[i]);
        out.writeByte(self.itemCountsB[i]);
      }
    }
    out.flush();
    return bytes.toByteArray();
  }

  private static byte[] buildMapPayload() throws Exception {
    PlayerCharacter character = accounts[currentIndex];
    byte[] out = loadOfflineResource('m', character.mapId);
    // The header length is a short at offset 4, and the section after it starts 7 bytes in. If
    // that short is 10, the zone slot goes at byte 16, X at bytes 17-18 and Y at bytes 19-20.
    int cursor = 7 + readUnsignedShort(out, 4);
    out[cursor - 1] = (byte) ServerMessageHandler.getZoneSlot();
    writeShort(out, cursor, character.posX);
    writeShort(out, cursor + 2, character.posY);
    byte[] bossPayload;
    // Boss-ready maps get the fixed mob list. Other maps are patched in order: ClanTerritory, then
    // BeastGateEvent, then BossSpawn. All of this runs before rewriteMapInfo, so the patches see
    // 23-byte mob records.
    if (CaveManager.isBossReady(character.mapId)) bossPayload = buildDungeonMap(out); else bossPayload = BossSpawn.injectBosses(BeastGateEvent.patchEventData(ClanTerritory.patchPacket(out, character.mapId), character.mapId), character.mapId);
    return QuestManager.patchPacket(ChristmasTreeData.decorateTree(bossPayload, character.mapId));
  }

  private static void sendMapInfo(byte rawCode) throws Exception {
    enqueuePacket(rawCode, rewriteMapInfo(buildMapPayload()));
    DropManager.refreshBoss();
    SeasonalStoreItems.refreshStore();
  }

  // Widens the byte at offset 5 of each 23-byte mob record to a short.
  private static byte[] rewriteMapInfo(byte[] data) throws Exception {
    if (data == null || data.length < 12) throw new Exception("short MAP_INFO");
    int cursor = 7 + readUnsignedShort(data, 4);
    // These 4 bytes are the position written by buildMapPayload. The waypoint list follows, as a
    // count byte and 8 bytes per waypoint.
    cursor += 4;
    if (cursor >= data.length) throw new Exception("short MAP_INFO waypoints");
    cursor += 1 + (data[cursor] & 0xff) * 8;
    if (cursor >= data.length) throw new Exception("short MAP_INFO mobs");
    int mobCount = data[cursor] & 0xff;
    int mobStart = ++cursor;
    cursor += mobCount * 23;
    if (cursor > data.length) throw new Exception("short MAP_INFO mob records");
    // Each record grows from 23 to 24 bytes, so 3 mobs add 3 bytes.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + mobCount);
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(data, 0, mobStart);
    for (int i = 0; i < mobCount; i++) {
      int source = mobStart + i * 23;
      out.write(data, source, 5);
      out.writeShort(data[source + 5] & 0xff);
      out.write(data, source + 6, 17);
    }
    out.write(data, cursor, data.length - cursor);
    out.flush();
    return bytes.toByteArray();
  }

  private static void sendPosition() throws Exception {
    PlayerCharacter a = accounts[currentIndex];
    // The packet is 9 bytes: the leading 0 byte, a 4-byte id and two shorts.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(9);
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0);
    out.writeInt(playerId());
    out.writeShort(a.posX);
    out.writeShort(a.posY);
    out.flush();
    enqueuePacket((byte) 119, bytes.toByteArray());
  }

  static void setPosition(int x, int y) throws Exception {
    PlayerCharacter a = accounts[currentIndex];
    // The coordinates are cast to short, so values outside -32768..32767 wrap.
    a.posX = (short) x;
    a.posY = (short) y;
    onPositionChanged();
    sendPosition();
  }

  // Replaces the map's mob list with two fixed entries.
  private static byte[] buildDungeonMap(byte[] original) throws Exception {
    int cursor = 7 + readUnsignedShort(original, 4) + 4;
    int waypoints = original[cursor] & 0xff;
    cursor += 1 + waypoints * 8;
    // Unlike in rewriteMapInfo, mobStart here points at the count byte itself, which is replaced
    // along with the records.
    int mobStart = cursor;
    int mobCount = original[cursor++] & 0xff;
    cursor += mobCount * 23;
    if (cursor > original.length) throw new Exception("short dungeon map payload");
    // 46 is room for two 23-byte records.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(original.length + 46);
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(original, 0, mobStart);
    out.writeByte(2);
    writeHeader(out, 0, (short) 756);
    writeHeader(out, 1, (short) 708);
    out.write(original, cursor, original.length - cursor);
    out.flush();
    return bytes.toByteArray();
  }

  private static final int CONST_122 = 122;
  private static final int CONST_114 = 114;
  private static final int CONST_39 = 39;
  private static final int CONST_80 = 80;
  private static final int CONST_74 = 74;
  private static final int MSG_READY = 9;
  private static final int CONST_176 = 176;
  private static final int CONST_124 = 124;
  private static final int CONST_63 = 63;
  private static final int CONST_64 = 64;
  private static final int MSG_LOGIN_OK = 7;
  private static final int CONST_8 = 8;
  private static final long FLUSH_DELAY_MS = 25L;
  private static final int CONST_4 = 4;
  private static final int MAP_BYTES_LIMIT = 12288;
  private static final int CONST_48 = 48;
  private static final int CONST_98304 = 98304;
  private static final long MAX_CACHE_BYTES = 262144L;
  private static final long CONST_3000A = 3000L;
  private static final long CONST_3000B = 3000L;
  private static final byte SLOT_TYPE_MARK = 8;
  static final byte MODE_IDLE = 0;
  static final byte MODE_ALT = 1;
  static final byte MSG_KIND_2 = 2;
  static final byte MODE_STORE = 3;
  static final byte MODE_RETRIEVE = 4;
  static final byte MODE_TRASH = 5;
  static final byte MODE_OFFLINE = 6;
  static final byte MODE_ITEM = 7;

  static {
    // Packet code sent for each load step 10..51 when entering a slot.
    packetCodes = new byte[] { -30, 31, -30, -18, 117, 117, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, -30, -30, -30, 53, -30, -30, -30 };
  }

  static Class loaderClass;
}
