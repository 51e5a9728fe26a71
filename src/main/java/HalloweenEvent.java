/**
 * The Halloween event (event 3): pumpkins and ghost candy dropped by monsters, candy baskets made
 * at NPC 33, the Hang Nymoz cave that BattleManager runs, and the Halloween store (shop 7 through
 * SeasonalStoreLoader).
 */
final class HalloweenEvent {
   private static final int NPC_VENDOR_ID = 33;
   private static final int ITEM_PUMPKIN = 779;
   private static final int ITEM_GHOST_CANDY = 782;
   private static final int ITEM_CANDY_BASKET = 790;
   private static final int MAP_NYMOZ = 176;
   private static final int COUNTER_HALLOWEEN_POINTS = 82;
   private static final int COUNTER_BASKETS_OPENED = 83;
   /**
    * Menu code 1007 opens shop 7, the shop the seasonal store files extend while this event runs
    * (SeasonalStoreLoader).
    */
   private static final int SHOP_CODE = 1007;
   private static final int ACTION_NYMOZ = 43100;
   private static final int ACTION_MAKE_BASKET = 43101;
   private static final int ACTION_POINTS = 43102;
   private static final int ACTION_GUIDE = 43103;
   private static final int DIALOG_AMOUNT = 9999;
   private static final int MAX_AMOUNT = 1000;
   /**
    * Candy basket contents, parallel arrays: item id and cumulative weight out of
    * BASKET_WEIGHT_TOTAL.
    */
   private static final int[] BASKET_ITEM_IDS = new int[]{383, 384, 385, 611, 612, 810, 811, 812, 813};
   private static final int[] BASKET_WEIGHTS = new int[]{20, 35, 45, 60, 72, 82, 90, 96, 100};
   private static final int BASKET_WEIGHT_TOTAL = 100;
   private static int pendingIndex = -1;
   private static int pendingTick = -1;

   private HalloweenEvent() {
   }

   static void reset() {
      pendingIndex = -1;
      pendingTick = -1;
   }

   static void open(int npcId) throws Exception {
      BattleMenu.openMenu(npcId, new String[]{"Hang Nymoz", "Làm giỏ kẹo", "Cửa hàng Halloween", "Điểm Halloween", "Hướng dẫn"}, new int[]{ACTION_NYMOZ, ACTION_MAKE_BASKET, SHOP_CODE, ACTION_POINTS, ACTION_GUIDE});
   }

   static boolean handleMenu(int npcId, int action) throws Exception {
      if (action < ACTION_NYMOZ || action > ACTION_GUIDE) {
         return false;
      } else if (npcId != NPC_VENDOR_ID) {
         return false;
      } else if (!EventCalendar.isEvent3Active()) {
         BattleMenu.sendMessage(npcId, "Sự kiện Halloween đã kết thúc.");
         return true;
      } else {
         switch(action) {
         case ACTION_NYMOZ:
            BattleManager.openNymozCave();
            return true;
         case ACTION_MAKE_BASKET:
            pendingIndex = 0;
            pendingTick = KhanhNguyen9872.sessionId();
            KhanhNguyen9872.sendTextShort("Số giỏ kẹo cần làm", DIALOG_AMOUNT);
            return true;
         case ACTION_POINTS:
            KhanhNguyen9872.sendNamedPair("Điểm Halloween", (new StringBuffer("- Điểm Halloween: ")).append(counters()[COUNTER_HALLOWEEN_POINTS]).append("\n- Giỏ kẹo đã mở: ").append(counters()[COUNTER_BASKETS_OPENED]).toString());
            return true;
         default:
            KhanhNguyen9872.sendNamedPair("Hướng dẫn", "- Đánh quái cùng cấp để nhặt Bí ngô và Kẹo ma; trong Hang Nymoz mỗi con quái đều rơi bí ngô.\n- Giỏ kẹo Halloween: 5 bí ngô + 5 kẹo ma.\n- Hang Nymoz mở trong một giờ: hạ 5 boss để nhận lượt lật hình.");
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
         if (tick != KhanhNguyen9872.sessionId() || !EventCalendar.isEvent3Active()) {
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

            makeBaskets(amount);
            return true;
         }
      } else {
         return false;
      }
   }

   static boolean useItem(int slot, int itemId) throws Exception {
      if (itemId == ITEM_CANDY_BASKET) {
         if (QuestManager.getFreeSlots() < 1) {
            KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
            return true;
         } else {
            Inventory.consumeAt(slot, 1);
            int rewardId = rollBasket();
            Inventory.addItem(rewardId, 1, false, (byte)0, (byte)0);
            KhanhNguyen9872.delayedSave((long)randomInRange(1000000, 3000000));
            addCounter(COUNTER_BASKETS_OPENED, 1);
            addCounter(COUNTER_HALLOWEEN_POINTS, 5);
            KhanhNguyen9872.sendMessage((new StringBuffer("Bạn nhận được ")).append(Inventory.itemName(rewardId)).toString());
            return true;
         }
      } else if (itemId == ITEM_GHOST_CANDY) {
         // A ghost candy is eaten for a little experience.
         Inventory.consumeAt(slot, 1);
         KhanhNguyen9872.delayedSave((long)randomInRange(100000, 300000));
         return true;
      } else if (itemId == ITEM_PUMPKIN) {
         KhanhNguyen9872.sendMessage("Mang bí ngô tới NPC sự kiện để làm giỏ kẹo.");
         return true;
      } else {
         return false;
      }
   }

   // A level-matched kill drops a pumpkin or a ghost candy (60/40).
   static void onHit(int monsterLevel, short x, short y) throws Exception {
      if (BossSpawn.rollHit(monsterLevel)) {
         giveOrDrop(KhanhNguyen9872.nextRandom(100) < 60 ? ITEM_PUMPKIN : ITEM_GHOST_CANDY, x, y);
      }
   }

   // Inside Hang Nymoz every kill drops a pumpkin, and one kill in three a ghost candy as well.
   static void onRelease(int kind, short x, short y) throws Exception {
      if (KhanhNguyen9872.getSlot() == MAP_NYMOZ) {
         DropManager.spawnAt(ITEM_PUMPKIN, x, y);
         if (KhanhNguyen9872.nextRandom(3) == 0) {
            DropManager.spawnAt(ITEM_GHOST_CANDY, (short)(x + 12), y);
         }

         addCounter(COUNTER_HALLOWEEN_POINTS, 1);
      }

   }

   private static void makeBaskets(int amount) throws Exception {
      if (amount < 1) {
         BattleMenu.sendMessage(NPC_VENDOR_ID, "Số lượng tối thiểu là 1.");
      } else if (amount > MAX_AMOUNT) {
         BattleMenu.sendMessage(NPC_VENDOR_ID, "Số lượng tối đa là 1.000.");
      } else {
         int[] materialIds = new int[]{ITEM_PUMPKIN, ITEM_GHOST_CANDY};
         int[] materialCounts = new int[]{5, 5};

         // Every material is checked before any is removed, so a shortfall takes nothing.
         for(int i = 0; i < materialIds.length; ++i) {
            if (Inventory.countItem(materialIds[i]) < materialCounts[i] * amount) {
               BattleMenu.sendMessage(NPC_VENDOR_ID, (new StringBuffer("Không đủ ")).append(Inventory.itemName(materialIds[i])).toString());
               return;
            }
         }

         if (QuestManager.getFreeSlots() < 1) {
            BattleMenu.sendMessage(NPC_VENDOR_ID, "Hành trang không còn chỗ trống.");
         } else {
            for(int i = 0; i < materialIds.length; ++i) {
               if (!Inventory.consume(materialIds[i], materialCounts[i] * amount)) {
                  return;
               }
            }

            if (Inventory.addItem(ITEM_CANDY_BASKET, amount, false, (byte)0, (byte)0) >= 0) {
               addCounter(COUNTER_HALLOWEEN_POINTS, amount);
               BattleMenu.sendMessage(NPC_VENDOR_ID, (new StringBuffer("Đã làm ")).append(amount).append(" giỏ kẹo Halloween.").toString());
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

   private static int rollBasket() {
      int roll = KhanhNguyen9872.nextRandom(BASKET_WEIGHT_TOTAL) + 1;

      for(int i = 0; i < BASKET_WEIGHTS.length; ++i) {
         if (roll <= BASKET_WEIGHTS[i]) {
            return BASKET_ITEM_IDS[i];
         }
      }

      return BASKET_ITEM_IDS[BASKET_ITEM_IDS.length - 1];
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
