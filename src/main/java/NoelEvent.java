/**
 * The Christmas event (event 2): materials dropped by monsters, gift boxes made at NPC 33, the
 * snowman and reindeer platform bosses of the three school villages, the reindeer king summoned
 * with item 743, and the Noel store (shop 7 through SeasonalStoreLoader).
 */
final class NoelEvent {
   /**
    * Every menu action is accepted only from this NPC.
    */
   private static final int NPC_VENDOR_ID = 33;
   private static final int ITEM_REINDEER_SUMMON = 743;
   private static final int ITEM_CANDY_CANE = 769;
   private static final int ITEM_GOLD_BELL = 770;
   private static final int ITEM_STOCKING = 771;
   private static final int ITEM_GIFT_BOX = 772;
   private static final int KIND_SNOWMAN = 227;
   private static final int KIND_REINDEER = 228;
   private static final int KIND_REINDEER_KING = 230;
   private static final int COUNTER_GIFTS_OPENED = 80;
   private static final int COUNTER_NOEL_POINTS = 81;
   /**
    * Menu code 1007 opens shop 7, the shop the seasonal store files extend while this event runs
    * (SeasonalStoreLoader).
    */
   private static final int SHOP_CODE = 1007;
   /**
    * The four action codes form the range 43000..43003 that handleMenu claims.
    */
   private static final int ACTION_MAKE_GIFT = 43000;
   private static final int ACTION_SUMMON_EXCHANGE = 43001;
   private static final int ACTION_POINTS = 43002;
   private static final int ACTION_GUIDE = 43003;
   /**
    * Upper limit on one gift-box order, passed to EventModule.make.
    */
   private static final int MAX_AMOUNT = 1000;
   /**
    * The three school villages; each holds one snowman (index 0) and one reindeer (index 1). The
    * positions are parallel to BOSS_MAPS, two per map.
    */
   private static final int[] BOSS_MAPS = new int[]{1, 27, 72};
   /**
    * Entry map*2 is the snowman and map*2+1 the reindeer, so on map 27 (index 1) they stand at
    * (502, 408) and (1621, 384).
    */
   private static final short[] BOSS_X = new short[]{1207, 227, 502, 1621, 1426, 705};
   private static final short[] BOSS_Y = new short[]{168, 408, 408, 384, 552, 672};
   /**
    * Gift box contents, parallel arrays: item id and cumulative weight out of GIFT_WEIGHT_TOTAL.
    */
   private static final int[] GIFT_ITEM_IDS = new int[]{383, 384, 385, 611, 612, 807, 808, 809, 743};
   /**
    * Each item's share is the step up from the previous bound: 383 gets 20, 384 gets 15, and the
    * summon 743 gets 4 out of 100.
    */
   private static final int[] GIFT_WEIGHTS = new int[]{20, 35, 45, 60, 72, 82, 90, 96, 100};
   private static final int GIFT_WEIGHT_TOTAL = 100;
   /**
    * Marker for the open prompt (only 0 is used) and the session id taken when it was opened.
    */
   private static int pendingIndex = -1;
   private static int pendingTick = -1;

   private NoelEvent() {
   }

   static void reset() {
      pendingIndex = -1;
      pendingTick = -1;
   }

   static void open(int npcId) throws Exception {
      BattleMenu.openMenu(npcId, new String[]{"Làm hộp quà", "Đổi tuần lộc", "Cửa hàng Noel", "Điểm Noel", "Hướng dẫn"}, new int[]{ACTION_MAKE_GIFT, ACTION_SUMMON_EXCHANGE, SHOP_CODE, ACTION_POINTS, ACTION_GUIDE});
   }

   static boolean handleMenu(int npcId, int action) throws Exception {
      if (action < ACTION_MAKE_GIFT || action > ACTION_GUIDE) {
         return false;
      } else if (npcId != NPC_VENDOR_ID) {
         return false;
      } else if (!EventCalendar.isEvent2Active()) {
         BattleMenu.sendMessage(npcId, "Sự kiện Noel đã kết thúc.");
         return true;
      } else {
         switch(action) {
         case ACTION_MAKE_GIFT:
            pendingIndex = 0;
            // The session id is kept so readAmount can reject an answer from another session.
            pendingTick = KhanhNguyen9872.sessionId();
            KhanhNguyen9872.sendTextShort("Số hộp quà cần làm", EventModule.DIALOG_AMOUNT);
            return true;
         case ACTION_SUMMON_EXCHANGE:
            exchangeSummon(npcId);
            return true;
         case ACTION_POINTS:
            EventModule.showCounters("Điểm Noel", "Điểm Noel", COUNTER_NOEL_POINTS, "Hộp quà đã mở", COUNTER_GIFTS_OPENED);
            return true;
         default:
            KhanhNguyen9872.sendNamedPair("Hướng dẫn", "- Đánh quái cùng cấp để nhặt Kẹo gậy, Chuông vàng và Tất Noel.\n- Hộp quà Noel: 3 kẹo gậy + 2 chuông vàng + 1 tất Noel.\n- Người tuyết và tuần lộc xuất hiện ở các trường, hạ chúng để nhận quà.\n- 10 hộp quà đổi được 1 Lệnh triệu hồi Vua tuần lộc.");
            return true;
         }
      }
   }

   static boolean tryHandle(int dialogId, String text) throws Exception {
      // Claims the amount dialog only while this event's prompt is open.
      if (dialogId == EventModule.DIALOG_AMOUNT && pendingIndex >= 0) {
         // Read before reset() clears it.
         int tick = pendingTick;
         // Each opened prompt accepts one answer; one from another session is consumed and
         // dropped.
         reset();
         long amount = EventModule.readAmount(tick, EventCalendar.isEvent2Active(), text, NPC_VENDOR_ID);
         // Each box takes 3 candy canes, 2 gold bells and 1 stocking, and the points equal the
         // boxes made; so 4 boxes use 12, 8 and 4 materials and add 4 points. Nothing is awarded
         // when make fails.
         if (amount != EventModule.NO_AMOUNT && EventModule.make(NPC_VENDOR_ID, (int)amount, MAX_AMOUNT, new int[]{ITEM_CANDY_CANE, ITEM_GOLD_BELL, ITEM_STOCKING}, new int[]{3, 2, 1}, 0L, ITEM_GIFT_BOX)) {
            EventModule.addCounter(COUNTER_NOEL_POINTS, (int)amount);
            BattleMenu.sendMessage(NPC_VENDOR_ID, (new StringBuffer("Đã làm ")).append(amount).append(" hộp quà Noel.").toString());
         }

         return true;
      } else {
         return false;
      }
   }

   static boolean useItem(int slot, int itemId) throws Exception {
      if (itemId == ITEM_GIFT_BOX) {
         int rewardId = EventModule.openBox(slot, GIFT_ITEM_IDS, GIFT_WEIGHTS, GIFT_WEIGHT_TOTAL);
         // A negative reward id means no box was opened, and then no counters change.
         if (rewardId >= 0) {
            KhanhNguyen9872.delayedSave((long)KhanhNguyen9872.randomInRange(1000000, 3000000));
            // Every opened box adds 1 to the opened count and 5 Noel points.
            EventModule.addCounter(COUNTER_GIFTS_OPENED, 1);
            EventModule.addCounter(COUNTER_NOEL_POINTS, 5);
            EventModule.sayReceived(rewardId);
         }

         return true;
      } else if (itemId == ITEM_CANDY_CANE || itemId == ITEM_GOLD_BELL || itemId == ITEM_STOCKING) {
         KhanhNguyen9872.sendMessage("Mang nguyên liệu tới NPC sự kiện để làm hộp quà Noel.");
         return true;
      } else {
         return false;
      }
   }

   // A level-matched kill drops one material: candy cane, gold bell or stocking (45/35/20).
   static void onHit(int monsterLevel, short x, short y) throws Exception {
      EventModule.dropOnHit(monsterLevel, x, y, new int[]{ITEM_CANDY_CANE, ITEM_GOLD_BELL, ITEM_STOCKING}, new int[]{45, 80, 100});
   }

   static void onRelease(int kind, short x, short y) throws Exception {
      if (kind == KIND_SNOWMAN) {
         // The snowman drops 2 plus nextRandom(3) canes on alternating sides with growing spread:
         // offsets 0, -12, +24, -36.
         int canes = 2 + KhanhNguyen9872.nextRandom(3);

         for(int i = 0; i < canes; ++i) {
            DropManager.spawnAt(ITEM_CANDY_CANE, (short)(x + (i % 2 == 0 ? i : -i) * 12), y);
         }

         KhanhNguyen9872.dropMoney(x, y, KhanhNguyen9872.randomInRange(5000, 10000));
         EventModule.addCounter(COUNTER_NOEL_POINTS, 2);
      } else if (kind == KIND_REINDEER) {
         // The reindeer drops one gift box and a gold bell 12 px to its right, and adds 5 points.
         DropManager.spawnAt(ITEM_GIFT_BOX, x, y);
         DropManager.spawnAt(ITEM_GOLD_BELL, (short)(x + 12), y);
         EventModule.addCounter(COUNTER_NOEL_POINTS, 5);
      } else if (kind == KIND_REINDEER_KING) {
         // The reindeer king drops three boxes at -16, 0 and +16 px and a stocking at +32, plus
         // money and 20 points.
         for(int i = 0; i < 3; ++i) {
            DropManager.spawnAt(ITEM_GIFT_BOX, (short)(x + (i - 1) * 16), y);
         }

         DropManager.spawnAt(ITEM_STOCKING, (short)(x + 32), y);
         KhanhNguyen9872.dropMoney(x, y, KhanhNguyen9872.randomInRange(50000, 100000));
         EventModule.addCounter(COUNTER_NOEL_POINTS, 20);
      }

   }

   static int getBossCount(int mapId) {
      // Each village holds two bosses; any other map holds none.
      return indexOfMap(mapId) >= 0 ? 2 : 0;
   }

   static int getKind(int mapId, int index) {
      // Index 0 is the snowman and 1 the reindeer; -1 marks an unknown map or index, which the
      // lookups below turn into zeros.
      if (indexOfMap(mapId) >= 0 && index >= 0 && index < 2) {
         return index == 0 ? KIND_SNOWMAN : KIND_REINDEER;
      } else {
         return -1;
      }
   }

   static int getHp(int mapId, int index) {
      int kind = getKind(mapId, index);
      // The snowman has 50,000 hp and the reindeer 200,000; 0 means there is no boss.
      return kind == KIND_SNOWMAN ? 50000 : (kind == KIND_REINDEER ? 200000 : 0);
   }

   static int getLevel(int mapId, int index) {
      int kind = getKind(mapId, index);
      return kind == KIND_SNOWMAN ? 40 : (kind == KIND_REINDEER ? 70 : 0);
   }

   static short getX(int mapId, int index) {
      int map = indexOfMap(mapId);
      // Two entries per map, so map 72 (index 2) reads entries 4 and 5.
      return map >= 0 && index >= 0 && index < 2 ? BOSS_X[map * 2 + index] : 0;
   }

   static short getY(int mapId, int index) {
      int map = indexOfMap(mapId);
      return map >= 0 && index >= 0 && index < 2 ? BOSS_Y[map * 2 + index] : 0;
   }

   // Experience for the kill: a tenth of the boss hp.
   static int getReward(int mapId, int index) {
      // The snowman gives 50,000 / 10 = 5,000, the reindeer 20,000, and 0 outside the boss table.
      return getHp(mapId, index) / 10;
   }

   // Respawn delay in seconds.
   static int getExtra(int mapId, int index) {
      int kind = getKind(mapId, index);
      return kind == KIND_SNOWMAN ? 120 : (kind == KIND_REINDEER ? 300 : 0);
   }

   static boolean isRare(int kind) {
      // The reindeer king counts here too, although it has no platform slot.
      return kind == KIND_SNOWMAN || kind == KIND_REINDEER || kind == KIND_REINDEER_KING;
   }

   static boolean isElite(int kind) {
      // The snowman is rare but not elite.
      return kind == KIND_REINDEER || kind == KIND_REINDEER_KING;
   }

   // Reindeer take half damage and the reindeer king a tenth; a hit always does at least 1.
   static int adjust(int kind, int damage) {
      // Zero or negative damage passes through unchanged.
      if (damage <= 0) {
         return damage;
      } else if (kind == KIND_REINDEER_KING) {
         // Integer division: 25 damage to the king gives 2, and 7 gives 0, which is raised to 1; 7
         // damage to a reindeer gives 3.
         return Math.max(1, damage / 10);
      } else {
         return kind == KIND_REINDEER ? Math.max(1, damage / 2) : damage;
      }
   }

   private static int indexOfMap(int mapId) {
      // The map's position in BOSS_MAPS is also its block of two in BOSS_X and BOSS_Y.
      for(int i = 0; i < BOSS_MAPS.length; ++i) {
         if (BOSS_MAPS[i] == mapId) {
            return i;
         }
      }

      return -1;
   }

   // Ten gift boxes buy one reindeer-king summon (item 743).
   private static void exchangeSummon(int npcId) throws Exception {
      // Both checks come before consume, so boxes are taken only when the summon has room in the
      // inventory.
      if (Inventory.countItem(ITEM_GIFT_BOX) < 10) {
         BattleMenu.sendMessage(npcId, "Bạn cần có 10 hộp quà Noel.");
      } else if (QuestManager.getFreeSlots() < 1) {
         BattleMenu.sendMessage(npcId, "Hành trang không còn chỗ trống.");
      } else if (Inventory.consume(ITEM_GIFT_BOX, 10)) {
         // The summon is granted only if consume reported success.
         Inventory.addItem(ITEM_REINDEER_SUMMON, 1, false, (byte)0, (byte)0);
         BattleMenu.sendMessage(npcId, "Bạn nhận được lệnh triệu hồi Vua tuần lộc.");
      }
   }
}
