/**
 * The Halloween event (event 3): pumpkins and ghost candy dropped by monsters, candy baskets made
 * at NPC 33, the Hang Nymoz cave that BattleManager runs, and the Halloween store (shop 7 through
 * SeasonalStoreLoader).
 */
final class HalloweenEvent {
   /**
    * Menus and prompts are handled only for this NPC.
    */
   private static final int NPC_VENDOR_ID = 33;
   private static final int ITEM_PUMPKIN = 779;
   private static final int ITEM_GHOST_CANDY = 782;
   private static final int ITEM_CANDY_BASKET = 790;
   private static final int MAP_NYMOZ = 176;
   /**
    * Indices into the player's questFlags, read and written through EventModule.
    */
   private static final int COUNTER_HALLOWEEN_POINTS = 82;
   private static final int COUNTER_BASKETS_OPENED = 83;
   /**
    * Menu code 1007 opens shop 7, the shop the seasonal store files extend while this event runs
    * (SeasonalStoreLoader).
    */
   private static final int SHOP_CODE = 1007;
   /**
    * The four action codes are consecutive, which handleMenu's range check relies on. SHOP_CODE
    * lies outside that range, so handleMenu returns false for it and the shop is opened elsewhere.
    */
   private static final int ACTION_NYMOZ = 43100;
   private static final int ACTION_MAKE_BASKET = 43101;
   private static final int ACTION_POINTS = 43102;
   private static final int ACTION_GUIDE = 43103;
   /**
    * The most baskets one amount prompt can make.
    */
   private static final int MAX_AMOUNT = 1000;
   /**
    * Candy basket contents, parallel arrays: item id and cumulative weight out of
    * BASKET_WEIGHT_TOTAL.
    */
   private static final int[] BASKET_ITEM_IDS = new int[]{383, 384, 385, 611, 612, 810, 811, 812, 813};
   /**
    * Chances by index, from the differences: 20, 15, 10, 15, 12, 10, 8, 6 and 4 in 100, so 813 is
    * the rarest.
    */
   private static final int[] BASKET_WEIGHTS = new int[]{20, 35, 45, 60, 72, 82, 90, 96, 100};
   private static final int BASKET_WEIGHT_TOTAL = 100;
   /**
    * pendingIndex of 0 or more marks an open amount prompt; pendingTick is the session id taken
    * when it opened.
    */
   private static int pendingIndex = -1;
   private static int pendingTick = -1;

   private HalloweenEvent() {
   }

   static void reset() {
      pendingIndex = -1;
      pendingTick = -1;
   }

   static void open(int npcId) throws Exception {
      // Labels and codes pair up by position; the shop entry carries SHOP_CODE instead of an
      // action.
      BattleMenu.openMenu(npcId, new String[]{"Hang Nymoz", "Làm giỏ kẹo", "Cửa hàng Halloween", "Điểm Halloween", "Hướng dẫn"}, new int[]{ACTION_NYMOZ, ACTION_MAKE_BASKET, SHOP_CODE, ACTION_POINTS, ACTION_GUIDE});
   }

   static boolean handleMenu(int npcId, int action) throws Exception {
      // Codes outside this module's range, including SHOP_CODE, return false so other handlers can
      // take them.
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
            // The cave itself and its bosses are run by BattleManager.
            BattleManager.openNymozCave();
            return true;
         case ACTION_MAKE_BASKET:
            pendingIndex = 0;
            pendingTick = KhanhNguyen9872.sessionId();
            // The prompt's answer comes back through tryHandle in DIALOG_AMOUNT.
            KhanhNguyen9872.sendTextShort("Số giỏ kẹo cần làm", EventModule.DIALOG_AMOUNT);
            return true;
         case ACTION_POINTS:
            EventModule.showCounters("Điểm Halloween", "Điểm Halloween", COUNTER_HALLOWEEN_POINTS, "Giỏ kẹo đã mở", COUNTER_BASKETS_OPENED);
            return true;
         default:
            KhanhNguyen9872.sendNamedPair("Hướng dẫn", "- Đánh quái cùng cấp để nhặt Bí ngô và Kẹo ma; trong Hang Nymoz mỗi con quái đều rơi bí ngô.\n- Giỏ kẹo Halloween: 5 bí ngô + 5 kẹo ma.\n- Hang Nymoz mở trong một giờ: hạ 5 boss để nhận lượt lật hình.");
            return true;
         }
      }
   }

   static boolean tryHandle(int dialogId, String text) throws Exception {
      // Any other dialog, or an answer while no prompt of this module is open, returns false so
      // the next module can try it.
      if (dialogId == EventModule.DIALOG_AMOUNT && pendingIndex >= 0) {
         // The session id is copied before reset clears it.
         int tick = pendingTick;
         // Each opened prompt accepts one answer; one from another session is consumed and
         // dropped.
         reset();
         long amount = EventModule.readAmount(tick, EventCalendar.isEvent3Active(), text, NPC_VENDOR_ID);
         // Baskets cost materials only, with price 0. Example: 3 baskets take 15 pumpkins and 15
         // ghost candy and give 3 Halloween points.
         if (amount != EventModule.NO_AMOUNT && EventModule.make(NPC_VENDOR_ID, (int)amount, MAX_AMOUNT, new int[]{ITEM_PUMPKIN, ITEM_GHOST_CANDY}, new int[]{5, 5}, 0L, ITEM_CANDY_BASKET)) {
            EventModule.addCounter(COUNTER_HALLOWEEN_POINTS, (int)amount);
            BattleMenu.sendMessage(NPC_VENDOR_ID, (new StringBuffer("Đã làm ")).append(amount).append(" giỏ kẹo Halloween.").toString());
         }

         return true;
      } else {
         return false;
      }
   }

   static boolean useItem(int slot, int itemId) throws Exception {
      if (itemId == ITEM_CANDY_BASKET) {
         // openBox returns -1 when the bag is full; the basket then stays in its slot and nothing
         // is counted.
         int rewardId = EventModule.openBox(slot, BASKET_ITEM_IDS, BASKET_WEIGHTS, BASKET_WEIGHT_TOTAL);
         if (rewardId >= 0) {
            // The basket passes delayedSave a random value between 1000000 and 3000000, ten times
            // the range a ghost candy uses.
            KhanhNguyen9872.delayedSave((long)KhanhNguyen9872.randomInRange(1000000, 3000000));
            EventModule.addCounter(COUNTER_BASKETS_OPENED, 1);
            // Each opened basket adds 5 points on top of the point earned when it was made.
            EventModule.addCounter(COUNTER_HALLOWEEN_POINTS, 5);
            EventModule.sayReceived(rewardId);
         }

         return true;
      } else if (itemId == ITEM_GHOST_CANDY) {
         // A ghost candy is eaten for a little experience.
         Inventory.consumeAt(slot, 1);
         // Drawn between 100000 and 300000.
         KhanhNguyen9872.delayedSave((long)KhanhNguyen9872.randomInRange(100000, 300000));
         return true;
      } else if (itemId == ITEM_PUMPKIN) {
         // Pumpkins are not used from the bag; the message points the player to the NPC.
         KhanhNguyen9872.sendMessage("Mang bí ngô tới NPC sự kiện để làm giỏ kẹo.");
         return true;
      } else {
         return false;
      }
   }

   // A level-matched kill drops a pumpkin or a ghost candy (60/40).
   static void onHit(int monsterLevel, short x, short y) throws Exception {
      // Rolls 1 to 60 give a pumpkin, 61 to 100 a ghost candy.
      EventModule.dropOnHit(monsterLevel, x, y, new int[]{ITEM_PUMPKIN, ITEM_GHOST_CANDY}, new int[]{60, 100});
   }

   // Inside Hang Nymoz every kill drops a pumpkin, and one kill in three a ghost candy as well.
   static void onRelease(int kind, short x, short y) throws Exception {
      // The monster kind is not checked; any kill counts while getSlot() equals MAP_NYMOZ.
      if (KhanhNguyen9872.getSlot() == MAP_NYMOZ) {
         DropManager.spawnAt(ITEM_PUMPKIN, x, y);
         if (KhanhNguyen9872.nextRandom(3) == 0) {
            // The candy drops 12 px to the right of the pumpkin.
            DropManager.spawnAt(ITEM_GHOST_CANDY, (short)(x + 12), y);
         }

         // One Halloween point per kill in the cave, whether or not candy dropped.
         EventModule.addCounter(COUNTER_HALLOWEEN_POINTS, 1);
      }

   }
}
