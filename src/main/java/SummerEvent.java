/**
 * The summer event (event 5): sea fish (items 895-901) dropped by monsters and sold to the
 * fisherman (NPC 18) at prices that change every hour, kill milestones, ice cream, and the summer
 * store (shop 7 through SeasonalStoreLoader).
 */
final class SummerEvent {
   /**
    * Only this NPC's menu is answered by handleMenu. WomenDayEvent answers the same NPC, and the
    * two stay apart because each claims only its own action range.
    */
   private static final int NPC_VENDOR_ID = 33;
   /**
    * Sale messages come from this NPC, while menu replies come from NPC_VENDOR_ID.
    */
   private static final int NPC_FISHERMAN_ID = 18;
   private static final int ITEM_FIRST_FISH = 895;
   private static final int ITEM_KING_CRAB = 901;
   private static final int ITEM_ICE_CREAM = 903;
   /**
    * Indices into EventModule's counter array. Fish sales and ice cream feed the points counter,
    * and onRelease feeds the kills counter.
    */
   private static final int COUNTER_SUMMER_POINTS = 86;
   private static final int COUNTER_SUMMER_KILLS = 87;
   private static final int KILL_MILESTONE = 100;
   /**
    * Menu code 1007 opens shop 7, the shop the seasonal store files extend while this event runs
    * (SeasonalStoreLoader).
    */
   private static final int SHOP_CODE = 1007;
   /**
    * The three actions must stay consecutive because handleMenu claims a code by range. SHOP_CODE
    * lies outside that range, so a shop pick gets false and is left to the caller.
    */
   private static final int ACTION_PRICES = 43300;
   private static final int ACTION_POINTS = 43301;
   private static final int ACTION_GUIDE = 43302;
   /**
    * Epoch milliseconds are divided by this to number the hour, which keys the price table.
    */
   private static final long HOUR_MILLIS = 3600000L;
   /**
    * Indexed by item id - 895, in the order of the fisherman's menu: Xương cá, Giao lục, Cá Koi,
    * Cá đĩa lam, Buồm tím, Sao biển xanh, Cua hoàng đế.
    */
   private static final int[] FISH_BASE_PRICES = new int[]{500, 1000, 2000, 3000, 4000, 6000, 10000};
   /**
    * Cumulative drop weights of the same seven fish out of 100; the rarer the fish, the dearer.
    */
   private static final int[] FISH_WEIGHTS = new int[]{30, 52, 68, 80, 89, 96, 100};
   /**
    * Current prices by fish index. They stay 0 until refreshTableD first rolls them while the
    * event runs.
    */
   private static final int[] FISH_PRICES = new int[7];
   /**
    * Epoch hour of the current table. The value -1 matches no hour, so the first refresh after
    * reset always rolls.
    */
   private static long priceHour = -1L;
   /**
    * Holds the item id awaiting an amount, together with the session that asked for it. The value
    * -1 in both means no prompt is open.
    */
   private static int pendingIndex = -1;
   private static int pendingTick = -1;

   private SummerEvent() {
   }

   static void reset() {
      // Clearing priceHour forces a reroll on the next refresh. Because the table depends only on
      // the hour, this gives back the same prices within the same hour.
      pendingIndex = -1;
      pendingTick = -1;
      priceHour = -1L;
   }

   // Called on every fourth pump: rolls a new price table when the hour changes.
   static void refreshTableD() {
      // Outside the event both the table and priceHour are left untouched.
      if (EventCalendar.isEvent5Active()) {
         // Counts whole hours since the epoch, so a new table comes exactly when this count ticks
         // over, not an hour after the last roll.
         long hour = System.currentTimeMillis() / HOUR_MILLIS;
         if (hour != priceHour) {
            priceHour = hour;
            // The table follows from the hour alone, so every session sees the same prices in the
            // same hour: 80% to 130% of the base price.
            int seed = (int)hour * 1103515245 + 12345;

            for(int i = 0; i < FISH_PRICES.length; ++i) {
               // The (int) cast keeps the hour's low 32 bits, and the multiplications wrap in int
               // arithmetic, which Java defines. The sequence is therefore the same on every run
               // for a given hour.
               seed = seed * 1103515245 + 12345;
               // Masking off the sign bit keeps the remainder in 0..50, so the factor runs from 80
               // to 130. A factor of 80 on the 500 base gives 400, and 130 on the 10000 base gives
               // 13000; the integer division rounds down.
               FISH_PRICES[i] = FISH_BASE_PRICES[i] * (80 + (seed & 2147483647) % 51) / 100;
            }
         }

      }
   }

   static void open(int npcId) throws Exception {
      BattleMenu.openMenu(npcId, new String[]{"Giá cá hôm nay", "Cửa hàng hè", "Điểm sự kiện hè", "Hướng dẫn"}, new int[]{ACTION_PRICES, SHOP_CODE, ACTION_POINTS, ACTION_GUIDE});
   }

   static boolean handleMenu(int npcId, int action) throws Exception {
      // Codes outside 43300..43302 are left to other handlers. Inside the range, once the NPC
      // matches, the action is always claimed, even after the event has ended.
      if (action < ACTION_PRICES || action > ACTION_GUIDE) {
         return false;
      } else if (npcId != NPC_VENDOR_ID) {
         return false;
      } else if (!EventCalendar.isEvent5Active()) {
         BattleMenu.sendMessage(npcId, "Sự kiện hè đã kết thúc.");
         return true;
      } else {
         switch(action) {
         case ACTION_PRICES:
            // Refreshed here as well, so the list shows the current hour's prices even between
            // pumps.
            refreshTableD();
            StringBuffer text = new StringBuffer();

            for(int i = 0; i < FISH_PRICES.length; ++i) {
               text.append("- ").append(Inventory.itemName(ITEM_FIRST_FISH + i)).append(": ").append(FISH_PRICES[i]).append(" yên\n");
            }

            text.append("Giá thay đổi mỗi giờ.");
            KhanhNguyen9872.sendNamedPair("Giá cá", text.toString());
            return true;
         case ACTION_POINTS:
            EventModule.showCounters("Điểm sự kiện hè", "Điểm hè", COUNTER_SUMMER_POINTS, "Quái đã hạ", COUNTER_SUMMER_KILLS);
            return true;
         default:
            KhanhNguyen9872.sendNamedPair("Hướng dẫn", "- Đánh quái cùng cấp để nhặt cá biển.\n- Bán cá cho ngư dân ở làng Chài, giá đổi mỗi giờ.\n- Cứ 100 quái hạ được trong sự kiện, bạn nhận một Cua hoàng đế.\n- Kem mát lạnh bán ở cửa hàng hè.");
            return true;
         }
      }
   }

   // Codes 5895-5901 of the fisherman's "Bán cá" menu: asks how many of that fish to sell.
   static void handleItemAction(int npcId, int itemId) throws Exception {
      // Only the seven fish ids are handled, and any other code is ignored silently. For example,
      // code 5901 gives item 901, whose price sits in slot 901 - 895 = 6.
      if (itemId >= ITEM_FIRST_FISH && itemId <= ITEM_KING_CRAB) {
         if (!EventCalendar.isEvent5Active()) {
            BattleMenu.sendMessage(npcId, "Ta chỉ thu mua cá trong sự kiện hè.");
         } else if (Inventory.countItem(itemId) < 1) {
            BattleMenu.sendMessage(npcId, (new StringBuffer("Bạn không có ")).append(Inventory.itemName(itemId)).toString());
         } else {
            refreshTableD();
            // The item and the session are kept for tryHandle, which reads the answer. Opening
            // another prompt before answering replaces them.
            pendingIndex = itemId;
            pendingTick = KhanhNguyen9872.sessionId();
            KhanhNguyen9872.sendTextShort((new StringBuffer("Bán ")).append(Inventory.itemName(itemId)).append(" (").append(FISH_PRICES[itemId - ITEM_FIRST_FISH]).append(" yên)").toString(), EventModule.DIALOG_AMOUNT);
         }
      }
   }

   static boolean tryHandle(int dialogId, String text) throws Exception {
      // The amount dialog is claimed only while a summer prompt is open; otherwise false leaves
      // the same dialog id to other handlers.
      if (dialogId == EventModule.DIALOG_AMOUNT && pendingIndex >= 0) {
         int itemId = pendingIndex;
         int tick = pendingTick;
         // Each opened prompt accepts one answer; one from another session is consumed and
         // dropped.
         pendingIndex = -1;
         pendingTick = -1;
         // readAmount gets the prompt's session and whether the event still runs. Any result other
         // than NO_AMOUNT goes to sellFish, narrowed to int.
         long amount = EventModule.readAmount(tick, EventCalendar.isEvent5Active(), text, NPC_FISHERMAN_ID);
         if (amount != EventModule.NO_AMOUNT) {
            sellFish(itemId, (int)amount);
         }

         return true;
      } else {
         return false;
      }
   }

   static boolean handleItem(int slot, int itemId) throws Exception {
      if (itemId != ITEM_ICE_CREAM) {
         return false;
      } else if (!EventCalendar.isEvent5Active()) {
         KhanhNguyen9872.sendCommand("Vật phẩm này chỉ sử dụng được trong sự kiện hè.");
         return true;
      } else {
         // The ice cream is used up first; the save and the single point then follow
         // unconditionally.
         Inventory.consumeAt(slot, 1);
         KhanhNguyen9872.delayedSave((long)KhanhNguyen9872.randomInRange(2000000, 5000000));
         EventModule.addCounter(COUNTER_SUMMER_POINTS, 1);
         return true;
      }
   }

   // A level-matched kill drops one sea fish, rare ones less often.
   static void onHit(int monsterLevel, short x, short y) throws Exception {
      if (BossSpawn.rollHit(monsterLevel)) {
         // Per the cumulative weights, the first fish takes 30 shares of 100 and the king crab
         // takes 4 (100 minus 96). The index picked is added to 895.
         EventModule.giveOrDrop(ITEM_FIRST_FISH + EventModule.rollIndex(FISH_WEIGHTS, 100), x, y);
      }
   }

   // Every kill counts; each hundredth kill of the summer drops a king crab.
   static void onRelease(int kind, short x, short y) throws Exception {
      EventModule.addCounter(COUNTER_SUMMER_KILLS, 1);
      // The counter is read after the increment, so going from 99 to 100 drops the crab and going
      // from 100 to 101 does not.
      if (EventModule.counters()[COUNTER_SUMMER_KILLS] % KILL_MILESTONE == 0) {
         DropManager.spawnAt(ITEM_KING_CRAB, x, y);
         KhanhNguyen9872.sendMessage((new StringBuffer("Bạn đã hạ ")).append(EventModule.counters()[COUNTER_SUMMER_KILLS]).append(" quái trong sự kiện hè!").toString());
      }

   }

   private static void sellFish(int itemId, int amount) throws Exception {
      // The count is checked again at sale time, because the bag may have changed since the
      // prompt.
      int have = Inventory.countItem(itemId);
      if (amount < 1) {
         BattleMenu.sendMessage(NPC_FISHERMAN_ID, "Số lượng tối thiểu là 1.");
      } else if (have < amount) {
         BattleMenu.sendMessage(NPC_FISHERMAN_ID, (new StringBuffer("Bạn chỉ có ")).append(have).append(" ").append(Inventory.itemName(itemId)).toString());
      } else if (Inventory.consume(itemId, amount)) {
         // The product is taken in long because 200,000 fish at 13,000 yen each would make
         // 2,600,000,000, past the int range.
         long total = (long)FISH_PRICES[itemId - ITEM_FIRST_FISH] * amount;
         // The wallet is credited and its state sent before points are added. Three crabs at
         // 12,000 yen make 36,000 yen and 36 points; a sale under 1,000 yen earns none.
         CurrencyWallet.addAmountB(total);
         CurrencyWallet.sendWalletState();
         // One summer point per 1,000 yen of fish sold.
         EventModule.addCounter(COUNTER_SUMMER_POINTS, (int)Math.min(2147483647L, total / 1000L));
         BattleMenu.sendMessage(NPC_FISHERMAN_ID, (new StringBuffer("Bạn nhận được ")).append(total).append(" yên.").toString());
      }
   }
}
