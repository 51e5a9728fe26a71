/*
 * Runs the mid-autumn event from shared static state. NPC menus open a baking prompt, tryHandle
 * reads the typed amount and passes it to bake, and handleItem eats mooncakes or lights a star
 * lantern. A lantern starts a timed parade whose end time, walked distance, visited maps and
 * points are fed by onPlayerMove, onLeaveMap and onEnterMap and checked by refreshTableF. Reaching
 * the goal ends the parade and calls up a jade rabbit, and rabbitOut then blocks new lanterns
 * until onRelease pays out. countExtraEntries and writeExtraEntries must see the same map so the
 * count matches the bytes written.
 */
import java.io.DataOutputStream;

/**
 * The mid-autumn event (event 9): Chị Hằng (NPC 34) stands in the three school villages and bakes
 * mooncakes from flour, lotus seeds and salted eggs dropped by monsters; a star lantern starts a
 * lantern parade that earns points for walking and for every map visited, and a full parade calls
 * up the jade rabbit. The mid-autumn store is shop 7 through SeasonalStoreLoader.
 */
final class MidAutumnEvent {
   private static final int NPC_VENDOR_ID = 33;
   private static final int NPC_MOON_LADY_ID = 34;
   private static final int ITEM_FLOUR = 915;
   private static final int ITEM_LOTUS_SEED = 916;
   private static final int ITEM_SALTED_EGG = 917;
   private static final int ITEM_BAKED_MOONCAKE = 918;
   private static final int ITEM_SOFT_MOONCAKE = 919;
   private static final int ITEM_STAR_LANTERN = 920;
   private static final int KIND_JADE_RABBIT = 233;
   private static final int COUNTER_MOON_POINTS = 92;
   private static final int COUNTER_PARADES = 93;
   /**
    * Menu code 1007 opens shop 7, the shop the seasonal store files extend while this event runs
    * (SeasonalStoreLoader).
    */
   private static final int SHOP_CODE = 1007;
   /**
    * The five action codes form one range, 43600..43604, which handleMenu claims; the recipe index
    * is the action minus ACTION_MAKE_BAKED, so 0 is baked and 1 is soft.
    */
   private static final int ACTION_MAKE_BAKED = 43600;
   private static final int ACTION_MAKE_SOFT = 43601;
   private static final int ACTION_LADY_GUIDE = 43602;
   private static final int ACTION_POINTS = 43603;
   private static final int ACTION_GUIDE = 43604;
   /**
    * Upper limit on one baking order, passed to EventModule.make.
    */
   private static final int MAX_AMOUNT = 1000;
   /**
    * A parade lasts 300,000 ms (five minutes), and the lantern effect repeats at most every 10,000
    * ms while it runs.
    */
   private static final long PARADE_MILLIS = 300000L;
   private static final long EFFECT_MILLIS = 10000L;
   /**
    * Walking scores one point per 2000 px of Manhattan distance and 10 points finish the parade;
    * at most 16 maps are remembered, and the starting map is one of them.
    */
   private static final int STEP_DISTANCE = 2000;
   private static final int PARADE_GOAL = 10;
   private static final int MAX_PARADE_MAPS = 16;
   /**
    * Chị Hằng's place in each school village; the three arrays are parallel.
    */
   private static final int[] LADY_MAPS = new int[]{1, 27, 72};
   private static final short[] LADY_X = new short[]{1150, 1863, 784};
   private static final short[] LADY_Y = new short[]{168, 360, 648};
   /**
    * The recipe of the open amount prompt, or -1 when none is open, and the session id taken when
    * it was opened; both are cleared as soon as an answer arrives.
    */
   private static int pendingIndex = -1;
   private static int pendingTick = -1;
   /**
    * Parade state is meaningful only while paradeActive is true, and startParade sets all of it
    * afresh.
    */
   private static boolean paradeActive;
   private static long paradeEnd;
   private static long nextEffectTime;
   private static int paradeDistance;
   private static int paradePoints;
   /**
    * Last known player position, used to measure each movement step.
    */
   private static int lastX;
   private static int lastY;
   /**
    * The map being left, stored by onLeaveMap and used by onEnterMap so that stepping back into
    * that same map scores nothing.
    */
   private static int leftMapId = -1;
   /**
    * Maps already counted in this parade; entries at or past paradeMapCount are stale.
    */
   private static final int[] PARADE_MAPS = new int[MAX_PARADE_MAPS];
   private static int paradeMapCount;
   // Set while a jade rabbit called up by a parade is still standing.
   private static boolean rabbitOut;

   private MidAutumnEvent() {
   }

   /**
    * Clears a pending prompt as well as all parade and rabbit state.
    */
   static void reset() {
      pendingIndex = -1;
      pendingTick = -1;
      resetBossTable();
   }

   // Run at login: no parade and no jade rabbit carry over from the last session.
   static void resetBossTable() {
      paradeActive = false;
      paradeEnd = 0L;
      nextEffectTime = 0L;
      paradeDistance = 0;
      paradePoints = 0;
      paradeMapCount = 0;
      leftMapId = -1;
      rabbitOut = false;
   }

   // Event 9 has ended: a parade still running is called off.
   static void stop() {
      // The notice is sent only when a parade was running, and a failed send is swallowed so the
      // state is still reset.
      if (paradeActive) {
         try {
            KhanhNguyen9872.sendMessage("Trung Thu đã qua, đèn ông sao đã tắt.");
         } catch (Exception e) {
         }
      }

      resetBossTable();
   }

   static void open(int npcId) throws Exception {
      BattleMenu.openMenu(npcId, new String[]{"Cửa hàng Trung Thu", "Điểm Trung Thu", "Hướng dẫn"}, new int[]{SHOP_CODE, ACTION_POINTS, ACTION_GUIDE});
   }

   static void showNpcMenu(int npcId) throws Exception {
      if (!EventCalendar.isEvent9Active()) {
         // Outside the event the lady shows an empty menu instead of the baking choices.
         BattleMenu.openMenu(npcId, new String[0], new int[0]);
      } else {
         BattleMenu.openMenu(npcId, new String[]{"Làm bánh nướng", "Làm bánh dẻo", "Hướng dẫn"}, new int[]{ACTION_MAKE_BAKED, ACTION_MAKE_SOFT, ACTION_LADY_GUIDE});
      }
   }

   static boolean handleMenu(int npcId, int action) throws Exception {
      if (action < ACTION_MAKE_BAKED || action > ACTION_GUIDE) {
         return false;
      } else if (npcId != (action <= ACTION_LADY_GUIDE ? NPC_MOON_LADY_ID : NPC_VENDOR_ID)) {
         // Actions 43600-43602 belong to Chị Hằng and 43603-43604 to the event NPC.
         return false;
      } else if (!EventCalendar.isEvent9Active()) {
         // Returning true marks the action as handled, so no other handler picks it up after the
         // event has ended.
         BattleMenu.sendMessage(npcId, "Trung Thu đã qua.");
         return true;
      } else {
         switch(action) {
         case ACTION_MAKE_BAKED:
         case ACTION_MAKE_SOFT:
            // The session id lets readAmount reject an answer that belongs to another session.
            pendingIndex = action - ACTION_MAKE_BAKED;
            pendingTick = KhanhNguyen9872.sessionId();
            KhanhNguyen9872.sendTextShort(action == ACTION_MAKE_BAKED ? "Số bánh nướng cần làm" : "Số bánh dẻo cần làm", EventModule.DIALOG_AMOUNT);
            return true;
         case ACTION_LADY_GUIDE:
            KhanhNguyen9872.sendNamedPair("Hướng dẫn", "- Bánh nướng: 2 bột mì + 1 hạt sen + 1 trứng muối.\n- Bánh dẻo: 2 bột mì + 2 hạt sen.\n- Ăn bánh để nhận kinh nghiệm và điểm Trung Thu.");
            return true;
         case ACTION_POINTS:
            EventModule.showCounters("Điểm Trung Thu", "Điểm Trung Thu", COUNTER_MOON_POINTS, "Số lần rước đèn", COUNTER_PARADES);
            return true;
         default:
            KhanhNguyen9872.sendNamedPair("Hướng dẫn", "- Chị Hằng đứng ở ba trường, đánh quái cùng cấp để nhặt bột mì, hạt sen, trứng muối mang tới làm bánh.\n- Thắp đèn ông sao để rước đèn trong 5 phút: mỗi quãng đường đi được và mỗi bản đồ mới ghé qua đều được điểm; đủ 10 điểm thì Thỏ Ngọc hiện ra.");
            return true;
         }
      }
   }

   static boolean tryHandle(int dialogId, String text) throws Exception {
      // Claims the amount dialog only while this event has a prompt open; otherwise another
      // handler may take the same dialog id.
      if (dialogId == EventModule.DIALOG_AMOUNT && pendingIndex >= 0) {
         // Copied before clearing, so the answer is processed with the prompt's own recipe and
         // session.
         int recipe = pendingIndex;
         int tick = pendingTick;
         // Each opened prompt accepts one answer; one from another session is consumed and
         // dropped.
         pendingIndex = -1;
         pendingTick = -1;
         long amount = EventModule.readAmount(tick, EventCalendar.isEvent9Active(), text, NPC_MOON_LADY_ID);
         // NO_AMOUNT means nothing is baked, but the dialog still counts as handled.
         if (amount != EventModule.NO_AMOUNT) {
            bake(recipe, (int)amount);
         }

         return true;
      } else {
         return false;
      }
   }

   static boolean handleItem(int slot, int itemId) throws Exception {
      if (itemId == ITEM_BAKED_MOONCAKE || itemId == ITEM_SOFT_MOONCAKE) {
         // A mooncake is consumed whatever the event state, so mooncakes stay usable after the
         // event ends.
         Inventory.consumeAt(slot, 1);
         boolean baked = itemId == ITEM_BAKED_MOONCAKE;
         // A baked cake passes 3,000,000 to 5,000,000 to delayedSave and adds 3 points; a soft one
         // passes 1,000,000 to 3,000,000 and adds 2.
         KhanhNguyen9872.delayedSave(baked ? (long)KhanhNguyen9872.randomInRange(3000000, 5000000) : (long)KhanhNguyen9872.randomInRange(1000000, 3000000));
         EventModule.addCounter(COUNTER_MOON_POINTS, baked ? 3 : 2);
         return true;
      } else if (itemId == ITEM_STAR_LANTERN) {
         // The checks run in this order, and the lantern is consumed only when a parade actually
         // starts.
         if (!EventCalendar.isEvent9Active()) {
            KhanhNguyen9872.sendCommand("Vật phẩm này chỉ sử dụng được trong dịp Trung Thu.");
         } else if (paradeActive) {
            KhanhNguyen9872.sendCommand("Bạn đang rước đèn.");
         } else if (rabbitOut) {
            KhanhNguyen9872.sendCommand("Thỏ Ngọc đang chờ bạn, hãy hạ nó trước.");
         } else {
            Inventory.consumeAt(slot, 1);
            startParade();
         }

         return true;
      } else {
         return false;
      }
   }

   // A level-matched kill drops flour, a lotus seed or a salted egg (50/30/20).
   static void onHit(int monsterLevel, short x, short y) throws Exception {
      EventModule.dropOnHit(monsterLevel, x, y, new int[]{ITEM_FLOUR, ITEM_LOTUS_SEED, ITEM_SALTED_EGG}, new int[]{50, 80, 100});
   }

   // The jade rabbit leaves two baked mooncakes, a lantern and money.
   static void onRelease(int kind, short x, short y) throws Exception {
      // Only a rabbit raised by a parade pays out, and clearing rabbitOut first lets the next
      // lantern be lit.
      if (kind == KIND_JADE_RABBIT && rabbitOut) {
         rabbitOut = false;
         // The drops are spread 12 px apart (x, x+12, x-12) so they do not stack on one spot.
         DropManager.spawnAt(ITEM_BAKED_MOONCAKE, x, y);
         DropManager.spawnAt(ITEM_BAKED_MOONCAKE, (short)(x + 12), y);
         DropManager.spawnAt(ITEM_STAR_LANTERN, (short)(x - 12), y);
         KhanhNguyen9872.dropMoney(x, y, KhanhNguyen9872.randomInRange(30000, 60000));
         EventModule.addCounter(COUNTER_MOON_POINTS, 10);
      }

   }

   // Called on every fourth pump: ends a parade whose time is up and lights the lantern effect.
   static void refreshTableF() {
      if (paradeActive) {
         // Errors from sending are swallowed so the periodic caller keeps running.
         try {
            long now = System.currentTimeMillis();
            // The order matters: an ended event stops everything, an expired timer ends the parade
            // with the score message, and only a live parade gets the effect, at most once per
            // EFFECT_MILLIS.
            if (!EventCalendar.isEvent9Active()) {
               stop();
            } else if (now >= paradeEnd) {
               paradeActive = false;
               KhanhNguyen9872.sendMessage((new StringBuffer("Đèn đã tắt. Điểm rước đèn: ")).append(paradePoints).toString());
            } else if (now >= nextEffectTime) {
               nextEffectTime = now + EFFECT_MILLIS;
               KhanhNguyen9872.sendSlotAction(0, KhanhNguyen9872.getPosX(), KhanhNguyen9872.getPosY(), 0, 5);
            }
         } catch (Exception e) {
         }

      }
   }

   // Each STEP_DISTANCE pixels walked during a parade is worth one point.
   static void onPlayerMove() throws Exception {
      if (paradeActive) {
         int x = KhanhNguyen9872.getPosX();
         int y = KhanhNguyen9872.getPosY();
         // A jump of more than 600 px is a teleport or a map change, not walking.
         int step = Math.abs(x - lastX) + Math.abs(y - lastY);
         // The position is updated even for a skipped jump, so the next step is measured from the
         // new place.
         lastX = x;
         lastY = y;
         if (step <= 600) {
            paradeDistance += step;

            // The remainder carries over: 1900 walked plus a 350 step gives 2250, which is one
            // point with 250 kept. Because steps are capped at 600, each call adds at most one
            // point.
            while(paradeDistance >= STEP_DISTANCE) {
               paradeDistance -= STEP_DISTANCE;
               addParadePoints(1);
            }
         }

      }
   }

   // Runs while the player still stands on the old map.
   static void onLeaveMap() {
      // Outside a parade -1 is stored so a later entry cannot match a stale map.
      leftMapId = paradeActive ? KhanhNguyen9872.getSlot() : -1;
   }

   // Each map entered for the first time during a parade is worth two points.
   static void onEnterMap() throws Exception {
      if (paradeActive) {
         int mapId = KhanhNguyen9872.getSlot();
         // The position is reset on arrival so the jump across maps is not counted as walking.
         lastX = KhanhNguyen9872.getPosX();
         lastY = KhanhNguyen9872.getPosY();
         // Scores 2 only when the map is not the one just left, has not been visited and the list
         // has room; for example, five new maps give 10 points and end the parade.
         if (mapId != leftMapId && !visited(mapId) && paradeMapCount < MAX_PARADE_MAPS) {
            PARADE_MAPS[paradeMapCount++] = mapId;
            addParadePoints(2);
         }
      }

      // Cleared on every entry so it applies to one map change only.
      leftMapId = -1;
   }

   static int countExtraEntries(int mapId) {
      // Returns 1 on a lady's map during the event and 0 otherwise, the same test
      // writeExtraEntries applies before writing.
      return EventCalendar.isEvent9Active() && indexOfMap(mapId) >= 0 ? 1 : 0;
   }

   // Writes exactly countExtraEntries(mapId) 6-byte map NPC entries: 0, x, y, NPC id.
   static void writeExtraEntries(DataOutputStream out, int mapId) throws Exception {
      int index = indexOfMap(mapId);
      if (EventCalendar.isEvent9Active() && index >= 0) {
         // The entry is 1 + 2 + 2 + 1 bytes: a leading zero, x and y as shorts, then the NPC id as
         // one byte.
         out.writeByte(0);
         out.writeShort(LADY_X[index]);
         out.writeShort(LADY_Y[index]);
         out.writeByte(NPC_MOON_LADY_ID);
      }

   }

   private static void startParade() throws Exception {
      paradeActive = true;
      long now = System.currentTimeMillis();
      paradeEnd = now + PARADE_MILLIS;
      // Set to now so the first refresh shows the effect at once.
      nextEffectTime = now;
      paradeDistance = 0;
      paradePoints = 0;
      paradeMapCount = 0;
      // The starting map is recorded as visited, so it never scores.
      PARADE_MAPS[paradeMapCount++] = KhanhNguyen9872.getSlot();
      lastX = KhanhNguyen9872.getPosX();
      lastY = KhanhNguyen9872.getPosY();
      // The parade counter grows when a parade starts, not when it completes.
      EventModule.addCounter(COUNTER_PARADES, 1);
      KhanhNguyen9872.sendMessage("Bắt đầu rước đèn trong 5 phút!");
   }

   private static void addParadePoints(int points) throws Exception {
      // Each point goes both to the parade total and to the lasting moon-point counter, and an
      // effect is shown at the player.
      paradePoints += points;
      EventModule.addCounter(COUNTER_MOON_POINTS, points);
      KhanhNguyen9872.sendSlotAction(0, KhanhNguyen9872.getPosX(), KhanhNguyen9872.getPosY(), 0, 5);
      // A full parade ends at once and calls up the jade rabbit beside the player.
      if (paradePoints >= PARADE_GOAL) {
         // Clearing paradeActive stops further walking and map scoring, while rabbitOut blocks new
         // lanterns until onRelease sees the rabbit.
         paradeActive = false;
         rabbitOut = true;
         EventModule.callUp(KIND_JADE_RABBIT, 3000, (short)KhanhNguyen9872.getPosX(), (short)KhanhNguyen9872.getPosY());
         KhanhNguyen9872.sendMessage("Thỏ Ngọc đã hiện ra!");
      }

   }

   private static boolean visited(int mapId) {
      // Linear search over the at most 16 remembered maps.
      for(int i = 0; i < paradeMapCount; ++i) {
         if (PARADE_MAPS[i] == mapId) {
            return true;
         }
      }

      return false;
   }

   private static int indexOfMap(int mapId) {
      // Returns the index into the parallel LADY arrays, or -1 when the map has no lady.
      for(int i = 0; i < LADY_MAPS.length; ++i) {
         if (LADY_MAPS[i] == mapId) {
            return i;
         }
      }

      return -1;
   }

   private static void bake(int recipe, int amount) throws Exception {
      int[] materialIds;
      int[] materialCounts;
      int productId;
      // Recipe 0 is baked (per cake 2 flour, 1 lotus seed and 1 salted egg); any other value is
      // soft (2 flour and 2 lotus seeds).
      if (recipe == 0) {
         materialIds = new int[]{ITEM_FLOUR, ITEM_LOTUS_SEED, ITEM_SALTED_EGG};
         materialCounts = new int[]{2, 1, 1};
         productId = ITEM_BAKED_MOONCAKE;
      } else {
         materialIds = new int[]{ITEM_FLOUR, ITEM_LOTUS_SEED};
         materialCounts = new int[]{2, 2};
         productId = ITEM_SOFT_MOONCAKE;
      }

      // The confirmation is sent only when make returns true; at the guide's per-cake rates, 5
      // baked cakes take 10 flour, 5 seeds and 5 eggs.
      if (EventModule.make(NPC_MOON_LADY_ID, amount, MAX_AMOUNT, materialIds, materialCounts, 0L, productId)) {
         BattleMenu.sendMessage(NPC_MOON_LADY_ID, (new StringBuffer("Đã làm ")).append(amount).append(" ").append(Inventory.itemName(productId)).toString());
      }
   }
}
