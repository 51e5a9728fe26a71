/**
 * The ghost month event (event 4): votive paper and incense dropped by monsters, offering trays
 * bought at NPC 33, and the offering itself: a tray scatters money and gifts around the player and
 * sometimes calls up a wandering ghost whose defeat pays a reward.
 */
final class GhostMonthEvent {
   private static final int NPC_VENDOR_ID = 33;
   private static final int ITEM_VOTIVE_PAPER = 791;
   private static final int ITEM_INCENSE = 793;
   private static final int ITEM_OFFERING_TRAY = 794;
   private static final int KIND_WANDERING_GHOST = 232;
   private static final int COUNTER_OFFERINGS = 84;
   private static final int COUNTER_GHOSTS_FREED = 85;
   private static final int TRAY_PRICE = 20000;
   private static final int ACTION_MAKE_TRAY = 43200;
   private static final int ACTION_POINTS = 43201;
   private static final int ACTION_GUIDE = 43202;
   private static final int DIALOG_AMOUNT = 9999;
   private static final int MAX_AMOUNT = 100;
   /**
    * What an offering or a freed ghost leaves, parallel arrays: item id and cumulative weight out
    * of OFFERING_WEIGHT_TOTAL.
    */
   private static final int[] OFFERING_ITEM_IDS = new int[]{383, 384, 385, 611, 612, 1072, 1073};
   private static final int[] OFFERING_WEIGHTS = new int[]{25, 45, 60, 75, 88, 95, 100};
   private static final int OFFERING_WEIGHT_TOTAL = 100;
   private static int pendingIndex = -1;
   private static int pendingTick = -1;

   private GhostMonthEvent() {
   }

   static void reset() {
      pendingIndex = -1;
      pendingTick = -1;
   }

   static void open(int npcId) throws Exception {
      BattleMenu.openMenu(npcId, new String[]{"Sắm mâm cúng", "Điểm cúng", "Hướng dẫn"}, new int[]{ACTION_MAKE_TRAY, ACTION_POINTS, ACTION_GUIDE});
   }

   static boolean handleMenu(int npcId, int action) throws Exception {
      if (action < ACTION_MAKE_TRAY || action > ACTION_GUIDE) {
         return false;
      } else if (npcId != NPC_VENDOR_ID) {
         return false;
      } else if (!EventCalendar.isEvent4Active()) {
         BattleMenu.sendMessage(npcId, "Tháng cô hồn đã qua.");
         return true;
      } else {
         switch(action) {
         case ACTION_MAKE_TRAY:
            pendingIndex = 0;
            pendingTick = KhanhNguyen9872.sessionId();
            KhanhNguyen9872.sendTextShort("Số mâm cúng cần sắm", DIALOG_AMOUNT);
            return true;
         case ACTION_POINTS:
            KhanhNguyen9872.sendNamedPair("Điểm cúng", (new StringBuffer("- Số lần cúng: ")).append(counters()[COUNTER_OFFERINGS]).append("\n- Cô hồn đã siêu thoát: ").append(counters()[COUNTER_GHOSTS_FREED]).toString());
            return true;
         default:
            KhanhNguyen9872.sendNamedPair("Hướng dẫn", "- Đánh quái cùng cấp để nhặt Vàng mã và Nhang.\n- Mâm cúng: 5 vàng mã + 3 nhang + 20.000 yên.\n- Dùng mâm cúng để cúng cô hồn: tiền và quà rơi quanh bạn, đôi khi cô hồn hiện ra, hạ nó để giúp siêu thoát và nhận quà.");
            return true;
         }
      }
   }

   static boolean tryHandle(int dialogId, String text) throws Exception {
      if (dialogId == DIALOG_AMOUNT && pendingIndex >= 0) {
         int tick = pendingTick;
         // Each opened prompt accepts one answer; one from another session is consumed and
         // dropped.
         reset();
         if (tick != KhanhNguyen9872.sessionId() || !EventCalendar.isEvent4Active()) {
            return true;
         } else {
            int amount = 1;
            if (text != null && text.length() != 0) {
               try {
                  amount = Integer.parseInt(text);
               } catch (NumberFormatException e) {
                  BattleMenu.sendMessage(NPC_VENDOR_ID, "Số lượng không hợp lệ!");
                  return true;
               }
            }

            makeTrays(amount);
            return true;
         }
      } else {
         return false;
      }
   }

   static boolean useItem(int slot, int itemId) throws Exception {
      if (itemId == ITEM_OFFERING_TRAY) {
         Inventory.consumeAt(slot, 1);
         makeOffering();
         return true;
      } else if (itemId == ITEM_VOTIVE_PAPER || itemId == ITEM_INCENSE) {
         KhanhNguyen9872.sendMessage("Mang vàng mã và nhang tới NPC sự kiện để sắm mâm cúng.");
         return true;
      } else {
         return false;
      }
   }

   // A level-matched kill drops votive paper or incense (65/35).
   static void onHit(int monsterLevel, short x, short y) throws Exception {
      if (BossSpawn.rollHit(monsterLevel)) {
         giveOrDrop(KhanhNguyen9872.nextRandom(100) < 65 ? ITEM_VOTIVE_PAPER : ITEM_INCENSE, x, y);
      }
   }

   // A freed wandering ghost leaves one gift and some money where it fell.
   static void onRelease(int kind, short x, short y) throws Exception {
      if (kind == KIND_WANDERING_GHOST) {
         DropManager.spawnAt(rollOffering(), x, y);
         KhanhNguyen9872.dropMoney(x, y, randomInRange(10000, 30000));
         addCounter(COUNTER_GHOSTS_FREED, 1);
         KhanhNguyen9872.sendMessage("Cô hồn đã được siêu thoát.");
      }

   }

   /**
    * Scatters three to five money piles and one gift around the player; one offering in five calls
    * up a wandering ghost beside the player, at a level close to the player's.
    */
   private static void makeOffering() throws Exception {
      short x = (short)KhanhNguyen9872.getPosX();
      short y = (short)KhanhNguyen9872.getPosY();
      int piles = 3 + KhanhNguyen9872.nextRandom(3);

      for(int i = 0; i < piles; ++i) {
         int offset = (i / 2 + 1) * 24 * (i % 2 == 0 ? 1 : -1);
         KhanhNguyen9872.dropMoney((short)(x + offset), y, randomInRange(1000, 5000));
      }

      DropManager.spawnAt(rollOffering(), x, y);
      addCounter(COUNTER_OFFERINGS, 1);
      if (KhanhNguyen9872.nextRandom(5) == 0) {
         int level = Math.max(1, Math.min(255, KhanhNguyen9872.currentPlayer().level));
         int hp = 2000 * level;
         KhanhNguyen9872.spawnBossMob(0, KIND_WANDERING_GHOST, hp, hp, level, (short)(x + 48), y, hp / 10);
         KhanhNguyen9872.sendMessage("Một cô hồn đã hiện ra!");
      }

   }

   private static void makeTrays(int amount) throws Exception {
      if (amount < 1) {
         BattleMenu.sendMessage(NPC_VENDOR_ID, "Số lượng tối thiểu là 1.");
      } else if (amount > MAX_AMOUNT) {
         BattleMenu.sendMessage(NPC_VENDOR_ID, "Số lượng tối đa là 100.");
      } else {
         int[] materialIds = new int[]{ITEM_VOTIVE_PAPER, ITEM_INCENSE};
         int[] materialCounts = new int[]{5, 3};

         // Materials and money are checked before anything is taken, so a shortfall takes
         // nothing.
         for(int i = 0; i < materialIds.length; ++i) {
            if (Inventory.countItem(materialIds[i]) < materialCounts[i] * amount) {
               BattleMenu.sendMessage(NPC_VENDOR_ID, (new StringBuffer("Không đủ ")).append(Inventory.itemName(materialIds[i])).toString());
               return;
            }
         }

         if (!CurrencyWallet.canAfford(0L, (long)TRAY_PRICE * amount, 0L)) {
            BattleMenu.sendMessage(NPC_VENDOR_ID, "Không đủ yên.");
         } else if (QuestManager.getFreeSlots() < 1) {
            BattleMenu.sendMessage(NPC_VENDOR_ID, "Hành trang không còn chỗ trống.");
         } else {
            for(int i = 0; i < materialIds.length; ++i) {
               if (!Inventory.consume(materialIds[i], materialCounts[i] * amount)) {
                  return;
               }
            }

            CurrencyWallet.spend(0L, (long)TRAY_PRICE * amount, 0L);
            CurrencyWallet.sendWalletState();
            if (Inventory.addItem(ITEM_OFFERING_TRAY, amount, false, (byte)0, (byte)0) >= 0) {
               BattleMenu.sendMessage(NPC_VENDOR_ID, (new StringBuffer("Đã sắm ")).append(amount).append(" mâm cúng.").toString());
            }
         }
      }
   }

   private static void giveOrDrop(int itemId, short x, short y) throws Exception {
      // The item goes to the bag when there is room; otherwise it drops at the kill position.
      if (QuestManager.getFreeSlots() <= 0 || Inventory.addItem(itemId, 1, false, (byte)0, (byte)0) < 0) {
         DropManager.spawnAt(itemId, x, y);
      }
   }

   private static int rollOffering() {
      int roll = KhanhNguyen9872.nextRandom(OFFERING_WEIGHT_TOTAL) + 1;

      for(int i = 0; i < OFFERING_WEIGHTS.length; ++i) {
         if (roll <= OFFERING_WEIGHTS[i]) {
            return OFFERING_ITEM_IDS[i];
         }
      }

      return OFFERING_ITEM_IDS[OFFERING_ITEM_IDS.length - 1];
   }

   private static void addCounter(int index, int delta) {
      long sum = (long)counters()[index] + (long)delta;
      counters()[index] = sum > 2147483647L ? 2147483647 : (int)sum;
      // Only marked dirty: the counters change on kills and moves, and the periodic save stores
      // them.
      KhanhNguyen9872.markDirty();
   }

   private static int[] counters() {
      return KhanhNguyen9872.currentPlayer().questFlags;
   }

   private static int randomInRange(int min, int max) {
      return min + KhanhNguyen9872.nextRandom(Math.max(1, max - min + 1));
   }
}
