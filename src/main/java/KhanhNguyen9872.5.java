import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class KhanhNguyen9872 implements Runnable {

  private static Character[] accounts;
  private static int currentIndex;

  static Class loaderClass;

  private static String mode = "offline";
  private static boolean sendingEnabled;
  private static boolean dirty;

  private static int[] cellValues;
  private static int[] capacities;

  private static byte[] buffer;
  private static byte[] entityFlags;
  private static byte[] categories;
  private static byte[] chargeLocked;

  private static long[] cooldownUntil;
  private static long[] entityExpireAt;
  private static int indexA;
  private static int indexB;

  private static final int CONST_39 = 39;
  private static final int CODE_K = 122;

    private static final int CODE_Q = 105;
    private static final int CONST_100 = 100;
  private static final int FONT_SMALL = 8;
    private static final int CONST_80 = 80;
    private static final int CLAN_FLAG_A = 4;
  private static final boolean DEBUG_ENABLED = false;
    private static final int BYTE_RANGE_HALF = 128;
    private static final int BYTE_RANGE_MAX = 127;
    private static final int CONST_4G = 4;
    private static final int CONST_124 = 124;
    private static final long RECONNECT_DELAY_MS = 2000L;
  private static final int BAG_CAPACITY = 64;
    private static final int CONST_63K = 63;
    private static final int CONST_48 = 48;
  private static final byte PROTOCOL_VERSION = 9;
  static final byte MODE_IDLE = 0;
  static final byte MODE_ALT = 1;
  static final byte MODE_STORE = 3;
  static final byte MODE_RETRIEVE = 4;
  static final byte MODE_AWAKEN_UPGRADE = 5;
  static final byte MODE_ITEM = 7;
  private static byte currentMode;


    private static void enhanceOutfit(Character paramAccount1, int paramInt) throws Exception {
    if (paramInt < 0 || paramInt >= paramAccount1.collectionIds.length || paramAccount1.collectionIds[paramInt] < 0) {
      return;
    }
    int i = paramAccount1.collectionIds[paramInt] & 0xFFFF;
    int j = getCardTier(i);
    if (j == 0) {
      return;
    }
    int b1 = 0;
    int b2 = 11;
    // Counts the pieces in the same set as the chosen one and tracks their lowest level. It starts
    // at 11 so the first piece always replaces it.
    for (int b3 = 0; b3 < paramAccount1.collectionIds.length; b3++) {
      if (paramAccount1.collectionIds[b3] >= 0) {
        int k = getCardTier(paramAccount1.collectionIds[b3] & 0xFFFF);
        if (k == j) {
          b1++;
          int m = paramAccount1.collectionLevels[b3] & 0xFF;
          if (m < b2) {
            b2 = m;
          }
        }
      }
    }
    // Exactly nine pieces are required. A tenth piece of the same set also blocks the refine.
    if (b1 != 9) {
        // Outfit refine requires 9 matching collection pieces.
        KhanhNguyen9872.sendMessage("Cần đủ 9 trang bị cùng bộ để ghép cải trang.");
      return;
    }
    // Set 1 makes item 711 and set 2 makes 714. If the outfit already exists, only its level
    // changes.
    int n = (j == 1) ? 711 : 714;
    int slot = indexOfShort(paramAccount1.cosmeticIds, n);
    if (slot < 0) {
      slot = findEmptySlot(paramAccount1.cosmeticIds);
      if (slot < 0) {
          KhanhNguyen9872.sendMessage("Kho cải trang không còn chỗ trống.");
          return;
      }
      paramAccount1.cosmeticIds[slot] = (short)n;
        paramAccount1.cosmeticCounts[slot] = 1;
        paramAccount1.cosmeticLocked[slot] = false;
        paramAccount1.cosmeticFlags[slot] = 0;
        paramAccount1.cosmeticExpire[slot] = -1L;
    }
    // The outfit level is the lowest piece level, capped at 10.
    paramAccount1.cosmeticLevels[slot] = (byte)Math.min(10, b2);
    markDirty();
      refreshState();
      KhanhNguyen9872.sendMessage("Đã tạo cải trang " + ((j == 1) ? "Jirai" : "Jumito") + ".");
  }


    private static void changeOutfit(Character paramAccount, int paramInt) throws Exception {
    if (paramInt >= 0 && paramInt < paramAccount.cosmeticIds.length && paramAccount.cosmeticIds[paramInt] >= 0) {
      // An expired outfit is removed rather than worn. It is also unequipped if it was the one
      // worn.
      if (isDue(paramAccount.cosmeticExpire[paramInt], System.currentTimeMillis())) {
        short s = paramAccount.cosmeticIds[paramInt];
        clearSlot(paramAccount.cosmeticIds, paramAccount.cosmeticCounts, paramAccount.cosmeticLocked, paramAccount.cosmeticLevels, paramAccount.cosmeticFlags, paramAccount.cosmeticExpire, paramInt);
          if (paramAccount.equippedCosmetic == s)
          paramAccount.equippedCosmetic = -1;
        markDirty();
        refreshState();
        return;
      }
      // Bumps the character version before refreshing so the new look is sent.
      paramAccount.equippedCosmetic = paramAccount.cosmeticIds[paramInt];
      Character.incrementVersion(paramAccount);
        markDirty();
      refreshState();
      sendRefresh();
      KhanhNguyen9872.sendMessage("Đã cải trang thành " + describeItem(paramAccount.cosmeticIds[paramInt] & 0xFFFF) + ".");
    }
  }


    private static boolean upgradeCollection(int paramInt1, int paramInt2) throws Exception {
    int i = getFusionResult(paramInt2);
    if (i < 0) {
      return false;
    }
    Character character = currentPlayer();
    int j = indexOfShort(character.collectionIds, i);
    // A new collection item costs 1000 units. Raising level m costs 1000*(m+1), so level 3 to 4
    // costs 4000.
    int k = 1000;
    if (j >= 0) {
      int m = character.collectionLevels[j] & 0xFF;
      if (m >= 10) {
        KhanhNguyen9872.sendMessage(describeItem(i) + " đã đạt cấp tối đa.");
        // Returns true even when refused, so that useItem stops at this handler.
        return true;
      }
      k = 1000 * (m + 1);
    }
    if ((character.bagCounts[paramInt1] & 0xFFFF) < k) {
      // Not enough fragments/items to fuse.
      KhanhNguyen9872.sendMessage("Phải có đủ " + k + " mảnh mới có thể chế tạo.");
      return true;
    }
    if (j < 0) {
      j = findEmptySlot(character.collectionIds);
      if (j < 0) {
          KhanhNguyen9872.sendMessage("Bộ sưu tập không còn chỗ trống.");
          return true;
      }
    }
    // Removes the cost only after a target slot is known, so a full collection never consumes
    // items.
    Inventory.removeItem(paramInt1, k);
    if (character.collectionIds[j] < 0) {
      character.collectionIds[j] = (short)i;
      character.collectionCounts[j] = 1;
      character.collectionLevels[j] = 1;
      character.collectionFlags[j] = 0;
      character.collectionLocked[j] = false;
      character.collectionExpire[j] = -1L;
      KhanhNguyen9872.sendMessage("Chúc mừng bạn đã tạo thành công " + describeItem(i) + ".");
    } else {
      character.collectionLevels[j]++;
      KhanhNguyen9872.sendMessage("Chúc mừng bạn đã nâng cấp " + describeItem(i) + " lên cấp " + (character.collectionLevels[j] & 0xFF) + ".");
    }
    markDirty();
    refreshState();
    return true;
  }


    /**
     * Returns -1 for items that cannot be fused, so useItem goes on to its next handler.
     */
    private static int getFusionResult(int paramInt) {
    switch (paramInt) {
      // Fusion table: source item id → resulting item id.
      case 733: return 746;
      case 734: return 747;
      case 735: return 712;
      case 736: return 713;
      case 737: return 748;
      case 738: return 752;
      case 739: return 751;
      case 740: return 750;
      case 741: return 749;
      case 760: return 753;
      case 761: return 754;
      case 762: return 715;
      case 763: return 716;
      case 764: return 755;
      case 765: return 759;
      case 766: return 758;
      case 767: return 757;
      case 768: return 756;
    }
    return -1;
  }


    /**
     * Returns 0 for items outside both sets. enhanceOutfit then does nothing.
     */
    private static int getCardTier(int paramInt) {
    switch (paramInt) {
      // Set an item belongs to: 1 or 2, 0 for none.
      case 712: case 713: case 746: case 747: case 748: case 749: case 750: case 751: case 752: return 1;
      case 715: case 716: case 753: case 754: case 755: case 756: case 757: case 758: case 759: return 2;
    }
    return 0;
  }


    private static int indexOfShort(short[] paramArrayOfshort, int paramInt) {
    for (int b = 0; b < paramArrayOfshort.length; b++) {
      // Compares ids as unsigned values, so an empty slot (-1) reads as 65535 and does not match
      // ordinary ids.
      if ((paramArrayOfshort[b] & 0xFFFF) == paramInt) {
        return b;
      }
    }
    return -1;
  }


    private static void clearSlot(short[] paramArrayOfshort1, short[] paramArrayOfshort2, boolean[] paramArrayOfboolean, byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, long[] paramArrayOflong, int paramInt) {
    // An out-of-range index is ignored.
    if (paramInt < 0 || paramInt >= paramArrayOfshort1.length) {
      return;
    }
    paramArrayOfshort1[paramInt] = -1;
    paramArrayOfshort2[paramInt] = 0;
    paramArrayOfboolean[paramInt] = false;
    paramArrayOfbyte1[paramInt] = 0;
    paramArrayOfbyte2[paramInt] = 0;
    paramArrayOflong[paramInt] = -1L;
  }


    private static boolean isLowRank(int paramInt) throws Exception {
    int i = Inventory.itemType(paramInt);
    // Item types 0 to 9 count as low rank.
    return (i >= 0 && i <= 9) ? true : false;
  }


    private static String describeItem(int rawId) throws Exception {
    return Inventory.itemName(rawId);
  }


    static void sendRefresh() throws Exception {
    sendBagInfo();
    if (sendingEnabled) {
      byte[] arrayOfByte = buildPlayerInfo();
        // The first byte of the player info is overwritten with 115 before it is sent.
        arrayOfByte[0] = 115;
        enqueuePacket((byte)-30, arrayOfByte);
    }
  }


    private static void moveToInventory(byte[] paramArrayOfbyte) throws Exception {
    if (paramArrayOfbyte == null || paramArrayOfbyte.length == 0)
      return;
    Character character = accounts[currentIndex];
    int i = paramArrayOfbyte[0] & 0xFF;
    // Modes other than those handled here fall through to the plain move from the temporary store
    // into the bag.
    if (currentMode == MODE_STORE || currentMode == MODE_RETRIEVE) {
      LunarNewYearEvent.giveRewardBag(i, (currentMode == MODE_RETRIEVE));
      return;
    }
    if (currentMode == MODE_ITEM) {
      BattleMenu.promptQuantity(i);
      return;
    }
    if (currentMode == MODE_ALT) {
      enhanceOutfit(character, i);
      return;
    }
    if (currentMode == 2) {
      changeOutfit(character, i);
      return;
    }
    if (currentMode == 5) {
      BattleMenu.showAwakeningUpgrade(i);
      return;
    }
    if (currentMode == 6) {
      BattleMenu.showAwakeningLevelUp(i);
      return;
    }
    int j = findEmptySlot(character.bagIds);
    // The same full-bag message covers an invalid or empty source slot.
    if (i >= character.tempIds.length || character.tempIds[i] < 0 || j < 0) {
        KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
      return;
    }
    character.bagIds[j] = character.tempIds[i];
    character.bagCounts[j] = character.tempCounts[i];
    character.bagLocked[j] = character.tempLocked[i];
    character.bagLevels[j] = character.tempLevels[i];
    character.bagFlags[j] = character.tempFlags[i];
    character.bagExpire[j] = character.tempExpire[i];
    copyGemSlot(character.tempGemFlags, character.tempGemValues, character.tempGemTimes, i, character.bagGemFlags, character.bagGemValues, character.bagGemTimes, j);
    copySkillSlot(character.tempSkillFlags, character.tempSkillIds, character.tempSkillLevels, i, character.bagSkillFlags, character.bagSkillIds, character.bagSkillLevels, j);
    character.tempIds[i] = -1;
    character.tempCounts[i] = 0;
    character.tempLocked[i] = false;
    character.tempLevels[i] = 0;
    character.tempFlags[i] = 0;
    character.tempExpire[i] = -1L;
    clearGemSlot(character.tempGemFlags, character.tempGemValues, character.tempGemTimes, i);
    clearSkillSlot(character.tempSkillFlags, character.tempSkillIds, character.tempSkillLevels, i);
    // The change is saved before the client is told the source and destination slots.
    dirty = true;
    saveAccounts();
    enqueuePacket((byte)16, new byte[] { (byte)i, (byte)j });
  }


    private static void moveFromInventory(byte[] paramArrayOfbyte) throws Exception {
    if (paramArrayOfbyte == null || paramArrayOfbyte.length == 0)
      return;
    // Storing from the bag is allowed only in idle mode.
    if (currentMode != MODE_IDLE) {
        KhanhNguyen9872.sendMessage("Chỉ rương đồ mới có thể cất vật phẩm từ hành trang.");
      return;
    }
    Character character = accounts[currentIndex];
    int i = paramArrayOfbyte[0] & 0xFF;
    int j = findEmptySlot(character.tempIds);
    if (i >= character.bagIds.length || character.bagIds[i] < 0 || j < 0) {
        KhanhNguyen9872.sendMessage("Rương không còn chỗ trống.");
      return;
    }
    character.tempIds[j] = character.bagIds[i];
    character.tempCounts[j] = character.bagCounts[i];
    character.tempLocked[j] = character.bagLocked[i];
    character.tempLevels[j] = character.bagLevels[i];
    character.tempFlags[j] = character.bagFlags[i];
    character.tempExpire[j] = character.bagExpire[i];
    copyGemSlot(character.bagGemFlags, character.bagGemValues, character.bagGemTimes, i, character.tempGemFlags, character.tempGemValues, character.tempGemTimes, j);
    copySkillSlot(character.bagSkillFlags, character.bagSkillIds, character.bagSkillLevels, i, character.tempSkillFlags, character.tempSkillIds, character.tempSkillLevels, j);
    Inventory.clearSlot(character, i);
    dirty = true;
    saveAccounts();
    enqueuePacket((byte)17, new byte[] { (byte)i, (byte)j });
  }


    private static void useItem(byte[] paramArrayOfbyte) throws Exception {
    if (paramArrayOfbyte == null || paramArrayOfbyte.length == 0)
      return;
    Character character = accounts[currentIndex];
    if (character.busy)
      return;
    if (BossSaveStore.isTrading()) {
        KhanhNguyen9872.sendMessage("Không thể thực hiện khi đang giao dịch.");
      return;
    }
    int i = paramArrayOfbyte[0] & 0xFF;
    if (i >= character.bagIds.length || character.bagIds[i] < 0)
      return;
    int j = character.bagIds[i] & 0xFFFF;
    if (character.level < Inventory.itemLevel(j))
      return;
    // An expired item is not used. One unit of it is removed instead.
    if (isDue(character.bagExpire[i], System.currentTimeMillis())) {
      Inventory.removeItem(i, 1);
      return;
    }
    // Only item classes 0 and 1 restrict use to a matching character class. Any other class value
    // means any character may use the item.
    int k = Inventory.itemClass(j);
    if (k != 0 && k != 1)
      k = -1;
    if (k != -1 && k != (character.classId & 0xFF))
      return;
    // Handlers are tried in this order and the first one that returns true takes the item. Moving
    // a handler changes which one wins for shared ids.
    if (QuestManager.handleUseItem(i, j))
      return;
    if (RewardDispatcher.dispatch(i, j))
      return;
    if (ItemCraftHandler.useItem(i, j))
      return;
    if (ItemUseHandler.useItem(i, j))
      return;
    if (ItemUsage.useItem(i, j))
      return;
    if (SpecialItemHandler.useItem(i, j))
      return;
    if (ItemActions.useItem(i, j))
      return;
    if (BossDataTableD.handleItem(i, j))
      return;
    if (BossDataTableH.handleItem(i, j))
      return;
    if (Achievements.handleItem(i, j))
      return;
    if (BossDataTableF.handleItem(i, j))
      return;
    if (Fishing.handleAction(i, j))
      return;
    if (upgradeCollection(i, j))
      return;
    if (SkillManager.learnSkill(i, j))
      return;
    if (EventCalendar.isEvent1Active() && LunarNewYearEvent.handleItemUse(i, j))
      return;
    if (EventItemUse.useItem(i, j))
      return;
    if (SkillManager.usePointItem(i, j))
      return;
    if (Inventory.handleBagItem(i, j))
      return;
    if (BattleMenu.useExtraAttempts(i, j))
      return;
    if (Inventory.isSpecialItem(i))
      return;
    int m = Inventory.itemType(j);
    if (m == 25 && j == 231) {
      QuestManager.tryStartSecretRoom(i);
      return;
    }
    if (m == 22) {
      useCrystalCombo();
      return;
    }
    if (m == 16) {
      int i1 = getGemReward(j);
      // Refused once charges reach the stat A limit.
      if (i1 <= 0 || character.charges >= SkillManager.getStatA(character))
        return;
      EffectManager.setEffect(21, 3000L, i1);
      Inventory.removeItem(i, 1);
      sendItemUsed(i);
      return;
    }
    if (m == 17) {
      int i1 = getCoinReward(j);
      if (i1 <= 0)
        return;
      // Points are capped at the stat B limit.
      character.points = Math.min(SkillManager.getStatB(character), character.points + i1);
      Inventory.removeItem(i, 1);
      sendByteInt((byte)-121, character.points);
      sendItemUsed(i);
      dirty = true;
      saveAccounts();
      return;
    }
    if (m == 18) {
      int[] arrayOfInt = getTimedBuffConfig(j);
      if (arrayOfInt == null)
        return;
      EffectManager.setEffect(arrayOfInt[0], arrayOfInt[1], arrayOfInt[2]);
      // The whole stack is removed, not a single unit.
      Inventory.removeItem(i, character.bagCounts[i] & 0xFFFF);
      QuestManager.onStepThree(j);
    }
  }


    private static int getGemReward(int paramInt) {
    if (paramInt == 13)
      return 25;
    if (paramInt == 14)
      return 90;
    if (paramInt == 15)
      return 230;
    if (paramInt == 16)
      return 400;
    if (paramInt == 17)
      return 650;
    if (paramInt == 565)
      return 1500;
    return 0;
  }


    private static int getCoinReward(int paramInt) {
    if (paramInt == 18)
      return 150;
    if (paramInt == 19)
      return 500;
    if (paramInt == 20)
      return 1000;
    if (paramInt == 21)
      return 2000;
    if (paramInt == 22)
      return 3500;
    if (paramInt == 566)
      return 5000;
    return 0;
  }


    /**
     * Each entry is {effect id, duration in ms, value}. 1800000 ms is 30 minutes, 86400000 is 24
     * hours and 259200000 is 72 hours.
     */
    private static int[] getTimedBuffConfig(int paramInt) {
    if (paramInt == 23)
      return new int[] { 0, 1800000, 3 };
    if (paramInt == 24)
      return new int[] { 1, 1800000, 20 };
    if (paramInt == 25)
      return new int[] { 2, 1800000, 30 };
    if (paramInt == 26)
      return new int[] { 3, 1800000, 40 };
    if (paramInt == 27)
      return new int[] { 4, 1800000, 50 };
    if (paramInt == 29)
      return new int[] { 28, 1800000, 60 };
    if (paramInt == 30)
      return new int[] { 28, 259200000, 60 };
    if (paramInt == 249)
      return new int[] { 3, 259200000, 40 };
    if (paramInt == 250)
      return new int[] { 4, 259200000, 50 };
    if (paramInt == 409)
      return new int[] { 30, 86400000, 75 };
    if (paramInt == 410)
      return new int[] { 31, 86400000, 90 };
    if (paramInt == 567)
      return new int[] { 35, 86400000, 120 };
    return null;
  }


    private static void sendItemUsed(int paramInt) throws Exception {
    Character character = accounts[currentIndex];
    // The payload is 14 bytes: two single bytes, two ints and two shorts.
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16);
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    dataOutputStream.writeByte(paramInt);
    dataOutputStream.writeByte(Character.getStats(character).statValue);
    dataOutputStream.writeInt(SkillManager.getStatA(character));
    dataOutputStream.writeInt(SkillManager.getStatB(character));
    dataOutputStream.writeShort(0);
    dataOutputStream.writeShort(0);
    dataOutputStream.flush();
    enqueuePacket((byte)11, byteArrayOutputStream.toByteArray());
  }


    private static void useCrystalCombo() throws Exception {
    Character character = accounts[currentIndex];
    if (!isSpecialKind(character.mapId)) {
      sendCommand("Hãy vào trường trước khi sử dụng ngọc rồng.");
      return;
    }
    // Zones 0-2 give tier 1, 3-4 tier 2 and 5-6 tier 3. Any higher zone does nothing.
    int tier = ((character.zone & 0xFF) <= 2) ? 1 : (((character.zone & 0xFF) <= 4) ? 2 : (((character.zone & 0xFF) <= 6) ? 3 : 0));
    if (tier == 0)
      return;
    // Needs one each of items 222 to 228. It records the first bag slot that holds each one.
    int[] arrayOfInt = new int[7];
    for (int n = 0; n < arrayOfInt.length; n++) {
      int i1 = 222 + n;
      arrayOfInt[n] = -1;
      for (int b1 = 0; b1 < character.bagIds.length; b1++) {
        if ((character.bagIds[b1] & 0xFFFF) == i1 && (character.bagCounts[b1] & 0xFFFF) > 0) {
          arrayOfInt[n] = b1;
          break;
        }
      }
      if (arrayOfInt[n] < 0)
        return;
    }
    // The bag-space check runs before the wait so the reward can be added afterwards.
    if (findEmptySlot(character.bagIds) < 0)
      return;
    int i = getCurrentIndex();
    enqueuePacket((byte)-30, new byte[] { -58 });
    Thread.sleep(1500L);
    // Give up if the state changed while waiting.
    if (i != getCurrentIndex())
      return;
    // The reward id is 419 + tier, so 420 to 422. It is added before the seven ingredients are
    // removed, so a failed add keeps them all.
    if (Inventory.addItem(419 + tier, 1, true, (byte)0, (byte)tier) < 0)
      return;
    for (int b = 0; b < arrayOfInt.length; b++)
      Inventory.removeItem(arrayOfInt[b], 1);
  }


    private static void writeSlots(DataOutputStream paramDataOutputStream, short[] paramArrayOfshort1, short[] paramArrayOfshort2, boolean[] paramArrayOfboolean, byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, long[] paramArrayOflong) throws Exception {
    // The slot count is written as one byte, so only the low 8 bits of the length are sent.
    paramDataOutputStream.writeByte(paramArrayOfshort1.length);
    for (int b = 0; b < paramArrayOfshort1.length; b++)
      Inventory.writeSlot(paramDataOutputStream, paramArrayOfshort1[b], paramArrayOfshort2[b], paramArrayOfboolean[b], paramArrayOfbyte1[b], paramArrayOfbyte2[b], (paramArrayOflong == null) ? -1L : paramArrayOflong[b]);
  }


    /**
     * A negative id marks an empty slot. Returns -1 when every slot is in use.
     */
    private static int findEmptySlot(short[] paramArrayOfshort) {
    for (int b = 0; b < paramArrayOfshort.length; b++) {
      if (paramArrayOfshort[b] < 0)
        return b;
    }
    return -1;
  }


    /**
     * Moves every occupied slot (id >= 0) toward the front and keeps their order, so ids [5,-1,7]
     * become [5,7,-1]. b2 is the next free write position and never passes b1, so a copy never
     * overwrites a slot that is still unread. Each source slot is cleared after its copy. All
     * parallel arrays must be at least as long as the id array, and the expiry array must not be
     * null.
     */
    private static void compactSlots(short[] paramArrayOfshort1, short[] paramArrayOfshort2, boolean[] paramArrayOfboolean, byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, long[] paramArrayOflong, byte[] paramArrayOfbyte3, byte[][] paramArrayOfbyte, int[][] paramArrayOfint, byte[] paramArrayOfbyte4, short[][] paramArrayOfshort3, byte[][] paramArrayOfbyte5) {
    int b1;
    int b2 = 0;
    for (b1 = 0; b1 < paramArrayOfshort1.length; b1++) {
      if (paramArrayOfshort1[b1] >= 0) {
        if (b2 != b1) {
          paramArrayOfshort1[b2] = paramArrayOfshort1[b1];
          paramArrayOfshort2[b2] = paramArrayOfshort2[b1];
          paramArrayOfboolean[b2] = paramArrayOfboolean[b1];
          paramArrayOfbyte1[b2] = paramArrayOfbyte1[b1];
          paramArrayOfbyte2[b2] = paramArrayOfbyte2[b1];
          paramArrayOflong[b2] = paramArrayOflong[b1];
          copyGemSlot(paramArrayOfbyte3, paramArrayOfbyte, paramArrayOfint, b1, paramArrayOfbyte3, paramArrayOfbyte, paramArrayOfint, b2);
          copySkillSlot(paramArrayOfbyte4, paramArrayOfshort3, paramArrayOfbyte5, b1, paramArrayOfbyte4, paramArrayOfshort3, paramArrayOfbyte5, b2);
          paramArrayOfshort1[b1] = -1;
          paramArrayOfshort2[b1] = 0;
          paramArrayOfboolean[b1] = false;
          paramArrayOfbyte1[b1] = 0;
          paramArrayOfbyte2[b1] = 0;
          paramArrayOflong[b1] = -1L;
          clearGemSlot(paramArrayOfbyte3, paramArrayOfbyte, paramArrayOfint, b1);
          clearSkillSlot(paramArrayOfbyte4, paramArrayOfshort3, paramArrayOfbyte5, b1);
        }
        b2++;
      }
    }
  }


    static void resetCounters() {
    indexA = 0;
    indexB = 0;
  }


    static int clampToEight(int paramInt) {
    return (paramInt < 8) ? paramInt : 8;
  }


    static int nextIndexA(int paramInt) {
    int i = validIndex(indexA, paramInt);
    indexA = advanceIndex(i, paramInt);
    return i;
  }


    static int nextIndexB(int paramInt) {
    int i = validIndex(indexB, paramInt);
    indexB = advanceIndex(i, paramInt);
    return i;
  }

    /**
     * Returns 0 when the stored cursor is no longer valid, for example after the array got
     * shorter.
     */
    private static int validIndex(int paramInt1, int paramInt2) {
    return (paramInt2 <= 0 || paramInt1 < 0 || paramInt1 >= paramInt2) ? 0 : paramInt1;
  }

    /**
     * Wraps around, so a length of 3 gives 0, 1, 2, 0. A length of 0 or 1 always gives 0.
     */
    private static int advanceIndex(int paramInt1, int paramInt2) {
    return (paramInt2 <= 1) ? 0 : (++paramInt1 >= paramInt2 ? 0 : paramInt1);
  }


    /**
     * Checks at most eight cells per call and resumes where the last call stopped, through indexA.
     * With 20 cells, a full sweep takes three calls.
     */
    private static void restoreCharges() {
    if (cellValues == null || cooldownUntil == null)
      return;
    long l = System.currentTimeMillis();
    int i = clampToEight(cellValues.length);
    while (i-- > 0) {
      int j = nextIndexA(cellValues.length);
      // A cell refills only when it is empty, has a cooldown set, and that cooldown has passed.
      // Its value goes back to full capacity and the cooldown is cleared.
      if (cellValues[j] <= 0 && cooldownUntil[j] > 0L && l >= cooldownUntil[j]) {
        cellValues[j] = capacities[j];
        cooldownUntil[j] = 0L;
        entityExpireAt[j] = l + 3000L;
        if (chargeLocked != null)
          chargeLocked[j] = 0;
        ClanTerritory.setSlotTypeLevel(accounts[currentIndex].mapId, j, cellValues[j]);
        try {
          // The payload is 7 bytes: three single bytes and one int.
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(7);
          DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
          dataOutputStream.writeByte(j);
          dataOutputStream.writeByte(0);
          // Flag values 1 and 2 are sent as 0. Other flag values are sent as they are.
          int k = entityFlags[j] & 0xFF;
          if (k == 1 || k == 2) {
            k = 0;
          }
          dataOutputStream.writeByte(k);
          // The capacity sent is scaled down: divided by 10 for flag 1, or by 100 for flag 2
          // unless the category is 69 or 71. The result is never below 1, so a flag-2 capacity of
          // 50 is sent as 1.
          int m = capacities[j];
          if (entityFlags[j] == 1) {
              m /= 10;
          } else if (entityFlags[j] == 2 
                     && categories[j] != 69 
                     && categories[j] != 71) {
              m /= 100;
          }
          dataOutputStream.writeInt(Math.max(1, m));
          dataOutputStream.flush();
          enqueuePacket((byte)-5, byteArrayOutputStream.toByteArray());
        } catch (Exception exception) {}
      }
    }
  }
}
