/**
 * The women's days (event 6, 8 March, and event 7, 20 October): roses and ribbons dropped by
 * monsters, bouquets tied at NPC 33 (each day has its own bouquet), gift boxes left by bosses, and
 * the women's store (shop 7 through SeasonalStoreLoader).
 */
final class WomenDayEvent {
   /**
    * This is the same NPC as SummerEvent's vendor. The action codes 43400..43402 keep the two
    * menus apart in handleMenu.
    */
   private static final int NPC_VENDOR_ID = 33;
   private static final int ITEM_ROSE = 905;
   private static final int ITEM_RIBBON = 907;
   private static final int ITEM_BOUQUET_INTERNATIONAL = 910;
   private static final int ITEM_BOUQUET_VIETNAMESE = 911;
   /**
    * Gift boxes come from bosses through onSpecial and, one bouquet in five, from giving bouquets.
    * They open only while either day runs.
    */
   private static final int ITEM_GIFT_BOX = 912;
   /**
    * Indices into EventModule's counter array, shown together by the points menu entry.
    */
   private static final int COUNTER_BOUQUETS_GIVEN = 88;
   private static final int COUNTER_WOMEN_POINTS = 89;
   /**
    * Menu code 1007 opens shop 7, the shop the seasonal store files extend while this event runs
    * (SeasonalStoreLoader).
    */
   private static final int SHOP_CODE = 1007;
   private static final int ACTION_MAKE_BOUQUET = 43400;
   private static final int ACTION_POINTS = 43401;
   private static final int ACTION_GUIDE = 43402;
   /**
    * Upper bound on the bouquets a single prompt may make; it is handed to EventModule.make.
    */
   private static final int MAX_AMOUNT = 1000;
   /**
    * Gift box contents, parallel arrays: item id and cumulative weight out of GIFT_WEIGHT_TOTAL.
    */
   private static final int[] GIFT_ITEM_IDS = new int[]{383, 384, 385, 611, 612, 807, 810, 1072};
   /**
    * Item 383 takes the first 20 of 100 and item 1072 the last 6 (100 minus 94). Both arrays must
    * keep the same length and order.
    */
   private static final int[] GIFT_WEIGHTS = new int[]{20, 35, 45, 60, 72, 84, 94, 100};
   private static final int GIFT_WEIGHT_TOTAL = 100;
   /**
    * Holds the bouquet item id of the day that opened the prompt, with the prompting session
    * beside it. The value -1 means none is pending.
    */
   private static int pendingIndex = -1;
   private static int pendingTick = -1;

   private WomenDayEvent() {
   }

   static void reset() {
      pendingIndex = -1;
      pendingTick = -1;
   }

   static void openInternational(int npcId) throws Exception {
      // Both days offer the same action codes and differ only in labels. The bouquet made is
      // chosen by currentBouquet, not by which menu was opened.
      BattleMenu.openMenu(npcId, new String[]{"Bó hoa 8/3", "Cửa hàng 8/3", "Điểm tặng hoa", "Hướng dẫn"}, new int[]{ACTION_MAKE_BOUQUET, SHOP_CODE, ACTION_POINTS, ACTION_GUIDE});
   }

   static void openVietnamese(int npcId) throws Exception {
      // Same codes as openInternational, so the same handleMenu and tryHandle branches serve both
      // days.
      BattleMenu.openMenu(npcId, new String[]{"Bó hoa 20/10", "Cửa hàng 20/10", "Điểm tặng hoa", "Hướng dẫn"}, new int[]{ACTION_MAKE_BOUQUET, SHOP_CODE, ACTION_POINTS, ACTION_GUIDE});
   }

   static boolean handleMenu(int npcId, int action) throws Exception {
      if (action < ACTION_MAKE_BOUQUET || action > ACTION_GUIDE) {
         return false;
      } else if (npcId != NPC_VENDOR_ID) {
         return false;
      } else if (!isActive()) {
         BattleMenu.sendMessage(npcId, "Sự kiện đã kết thúc.");
         return true;
      } else {
         switch(action) {
         case ACTION_MAKE_BOUQUET:
            // isActive has just passed, so currentBouquet is never -1 here, and the stored value
            // marks the prompt as open.
            pendingIndex = currentBouquet();
            pendingTick = KhanhNguyen9872.sessionId();
            KhanhNguyen9872.sendTextShort("Số bó hoa cần làm", EventModule.DIALOG_AMOUNT);
            return true;
         case ACTION_POINTS:
            EventModule.showCounters("Điểm tặng hoa", "Điểm", COUNTER_WOMEN_POINTS, "Bó hoa đã tặng", COUNTER_BOUQUETS_GIVEN);
            return true;
         default:
            KhanhNguyen9872.sendNamedPair("Hướng dẫn", "- Đánh quái cùng cấp để nhặt Hoa hồng và Ruy băng.\n- Bó hoa: 9 hoa hồng + 1 ruy băng.\n- Dùng bó hoa để tặng, mỗi lần tặng được kinh nghiệm và điểm, đôi khi kèm hộp quà.\n- Hạ boss trong sự kiện sẽ rơi hộp quà và hoa hồng.");
            return true;
         }
      }
   }

   static boolean tryHandle(int dialogId, String text) throws Exception {
      if (dialogId == EventModule.DIALOG_AMOUNT && pendingIndex >= 0) {
         int bouquetId = pendingIndex;
         int tick = pendingTick;
         // Each opened prompt accepts one answer; one from another session is consumed and
         // dropped.
         reset();
         // Where SummerEvent passes whether its event runs, this passes whether the day that
         // opened the prompt is still today. An answer given across a change of day is therefore
         // judged against the day it was asked on.
         long amount = EventModule.readAmount(tick, bouquetId == currentBouquet(), text, NPC_VENDOR_ID);
         // Each bouquet takes nine roses and one ribbon, as the guide text says, and yields
         // bouquetId. The confirmation is sent only when both readAmount and make succeed.
         if (amount != EventModule.NO_AMOUNT && EventModule.make(NPC_VENDOR_ID, (int)amount, MAX_AMOUNT, new int[]{ITEM_ROSE, ITEM_RIBBON}, new int[]{9, 1}, 0L, bouquetId)) {
            BattleMenu.sendMessage(NPC_VENDOR_ID, (new StringBuffer("Đã làm ")).append(amount).append(" bó hoa.").toString());
         }

         return true;
      } else {
         return false;
      }
   }

   static boolean handleItem(int slot, int itemId) throws Exception {
      if (itemId == ITEM_BOUQUET_INTERNATIONAL || itemId == ITEM_BOUQUET_VIETNAMESE) {
         // Each day's bouquet is given only on its own day.
         if (itemId != currentBouquet()) {
            // Outside both days currentBouquet is -1, so every bouquet is refused then. The item
            // stays in the bag and the call is still claimed.
            KhanhNguyen9872.sendCommand("Bó hoa này chỉ tặng được trong ngày lễ của nó.");
            return true;
         } else {
            Inventory.consumeAt(slot, 1);
            KhanhNguyen9872.delayedSave((long)KhanhNguyen9872.randomInRange(2000000, 4000000));
            EventModule.addCounter(COUNTER_BOUQUETS_GIVEN, 1);
            EventModule.addCounter(COUNTER_WOMEN_POINTS, 10);
            // One bouquet in five comes back with a gift box.
            if (KhanhNguyen9872.nextRandom(5) == 0 && QuestManager.getFreeSlots() > 0) {
               // With no free slot, the box is simply not given and no message is sent.
               Inventory.addItem(ITEM_GIFT_BOX, 1, false, (byte)0, (byte)0);
               KhanhNguyen9872.sendMessage("Bạn nhận được một hộp quà.");
            }

            return true;
         }
      } else if (itemId == ITEM_GIFT_BOX) {
         if (!isActive()) {
            KhanhNguyen9872.sendCommand("Vật phẩm này chỉ sử dụng được trong sự kiện.");
            return true;
         } else {
            // A negative result from openBox means no reward, so nothing is announced.
            int rewardId = EventModule.openBox(slot, GIFT_ITEM_IDS, GIFT_WEIGHTS, GIFT_WEIGHT_TOTAL);
            if (rewardId >= 0) {
               EventModule.sayReceived(rewardId);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   // A level-matched kill drops a rose or a ribbon (75/25).
   static void onHit(int monsterLevel, short x, short y) throws Exception {
      // The weights are cumulative: a roll below 75 of 100 gives the rose, and the rest gives the
      // ribbon.
      EventModule.dropOnHit(monsterLevel, x, y, new int[]{ITEM_ROSE, ITEM_RIBBON}, new int[]{75, 100});
   }

   // Any kill, whatever its level, has a 1 in 20 chance to leave a rose, so high-level players
   // still find roses on low-level maps.
   static void onRelease(int kind, short x, short y) throws Exception {
      if (KhanhNguyen9872.nextRandom(20) == 0) {
         DropManager.spawnAt(ITEM_ROSE, x, y);
      }

   }

   // A boss kill leaves a gift box and five roses where it fell.
   static void onSpecial(short x, short y) throws Exception {
      DropManager.spawnAt(ITEM_GIFT_BOX, x, y);

      for(int i = 0; i < 5; ++i) {
         // i - 2 runs from -2 to 2, spreading the roses 12 apart around the boss. At x = 100 they
         // land at 76, 88, 100, 112 and 124.
         DropManager.spawnAt(ITEM_ROSE, (short)(x + (i - 2) * 12), y);
      }

      EventModule.addCounter(COUNTER_WOMEN_POINTS, 5);
   }

   private static boolean isActive() {
      // Either day counts as active for menus and gift boxes, while bouquets check their own day
      // through currentBouquet.
      return EventCalendar.isEvent6Active() || EventCalendar.isEvent7Active();
   }

   // The bouquet of the day being held, or -1 outside both days.
   private static int currentBouquet() {
      // Checked first, so if both days were active the international bouquet would be the one made
      // and accepted.
      if (EventCalendar.isEvent6Active()) {
         return ITEM_BOUQUET_INTERNATIONAL;
      } else {
         return EventCalendar.isEvent7Active() ? ITEM_BOUQUET_VIETNAMESE : -1;
      }
   }
}
