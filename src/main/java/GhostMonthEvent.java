/**
 * The ghost month event (event 4): votive paper and incense dropped by monsters, offering trays
 * bought at NPC 33, and the offering itself: a tray scatters money and gifts around the player and
 * sometimes calls up a wandering ghost whose defeat pays a reward.
 */
final class GhostMonthEvent {
   /**
    * Menus and prompts are handled only for this NPC.
    */
   private static final int NPC_VENDOR_ID = 33;
   private static final int ITEM_VOTIVE_PAPER = 791;
   private static final int ITEM_INCENSE = 793;
   private static final int ITEM_OFFERING_TRAY = 794;
   private static final int KIND_WANDERING_GHOST = 232;
   /**
    * Indices into the player's questFlags, read and written through EventModule.
    */
   private static final int COUNTER_OFFERINGS = 84;
   private static final int COUNTER_GHOSTS_FREED = 85;
   /**
    * Yen per tray; make multiplies it by the amount.
    */
   private static final int TRAY_PRICE = 20000;
   /**
    * The three action codes are consecutive, which handleMenu's range check relies on.
    */
   private static final int ACTION_MAKE_TRAY = 43200;
   private static final int ACTION_POINTS = 43201;
   private static final int ACTION_GUIDE = 43202;
   /**
    * The most trays one amount prompt can make.
    */
   private static final int MAX_AMOUNT = 100;
   /**
    * What an offering or a freed ghost leaves, parallel arrays: item id and cumulative weight out
    * of OFFERING_WEIGHT_TOTAL.
    */
   private static final int[] OFFERING_ITEM_IDS = new int[]{383, 384, 385, 611, 612, 1072, 1073};
   /**
    * Chances by index, from the differences: 383 has 25 in 100, 384 has 20, 385 has 15, 611 has
    * 15, 612 has 13, 1072 has 7 and 1073 has 5.
    */
   private static final int[] OFFERING_WEIGHTS = new int[]{25, 45, 60, 75, 88, 95, 100};
   private static final int OFFERING_WEIGHT_TOTAL = 100;
   /**
    * pendingIndex of 0 or more marks an open amount prompt; pendingTick is the session id taken
    * when it opened.
    */
   private static int pendingIndex = -1;
   private static int pendingTick = -1;

   private GhostMonthEvent() {
   }

   static void reset() {
      pendingIndex = -1;
      pendingTick = -1;
   }

   static void open(int npcId) throws Exception {
      // Labels and action codes pair up by position.
      BattleMenu.openMenu(npcId, new String[]{"Sắm mâm cúng", "Điểm cúng", "Hướng dẫn"}, new int[]{ACTION_MAKE_TRAY, ACTION_POINTS, ACTION_GUIDE});
   }

   static boolean handleMenu(int npcId, int action) throws Exception {
      // Actions outside this module's range return false so other modules can take them.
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
            // The prompt's answer comes back through tryHandle in DIALOG_AMOUNT.
            pendingIndex = 0;
            pendingTick = KhanhNguyen9872.sessionId();
            KhanhNguyen9872.sendTextShort("Số mâm cúng cần sắm", EventModule.DIALOG_AMOUNT);
            return true;
         case ACTION_POINTS:
            EventModule.showCounters("Điểm cúng", "Số lần cúng", COUNTER_OFFERINGS, "Cô hồn đã siêu thoát", COUNTER_GHOSTS_FREED);
            return true;
         default:
            KhanhNguyen9872.sendNamedPair("Hướng dẫn", "- Đánh quái cùng cấp để nhặt Vàng mã và Nhang.\n- Mâm cúng: 5 vàng mã + 3 nhang + 20.000 yên.\n- Dùng mâm cúng để cúng cô hồn: tiền và quà rơi quanh bạn, đôi khi cô hồn hiện ra, hạ nó để giúp siêu thoát và nhận quà.");
            return true;
         }
      }
   }

   static boolean tryHandle(int dialogId, String text) throws Exception {
      // Any other dialog, or an answer while no prompt of this module is open, returns false so
      // ServerMessageHandler can offer it to the next module.
      if (dialogId == EventModule.DIALOG_AMOUNT && pendingIndex >= 0) {
         // The session id is copied before reset clears it.
         int tick = pendingTick;
         // Each opened prompt accepts one answer; one from another session is consumed and
         // dropped.
         reset();
         long amount = EventModule.readAmount(tick, EventCalendar.isEvent4Active(), text, NPC_VENDOR_ID);
         // Example: 2 trays take 10 votive paper, 6 incense and 40000 yen, and add 2 trays to the
         // bag.
         if (amount != EventModule.NO_AMOUNT && EventModule.make(NPC_VENDOR_ID, (int)amount, MAX_AMOUNT, new int[]{ITEM_VOTIVE_PAPER, ITEM_INCENSE}, new int[]{5, 3}, (long)TRAY_PRICE, ITEM_OFFERING_TRAY)) {
            BattleMenu.sendMessage(NPC_VENDOR_ID, (new StringBuffer("Đã sắm ")).append(amount).append(" mâm cúng.").toString());
         }

         return true;
      } else {
         return false;
      }
   }

   static boolean useItem(int slot, int itemId) throws Exception {
      if (itemId == ITEM_OFFERING_TRAY) {
         // The tray is used up before the offering is made.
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
      // Rolls 1 to 65 give votive paper, 66 to 100 incense.
      EventModule.dropOnHit(monsterLevel, x, y, new int[]{ITEM_VOTIVE_PAPER, ITEM_INCENSE}, new int[]{65, 100});
   }

   // A freed wandering ghost leaves one gift and some money where it fell.
   static void onRelease(int kind, short x, short y) throws Exception {
      // Only the wandering ghost kind counts; other kinds are ignored here.
      if (kind == KIND_WANDERING_GHOST) {
         // The gift drops on the ground where the ghost fell and does not go to the bag.
         DropManager.spawnAt(OFFERING_ITEM_IDS[EventModule.rollIndex(OFFERING_WEIGHTS, OFFERING_WEIGHT_TOTAL)], x, y);
         // The money pile is drawn between 10000 and 30000.
         KhanhNguyen9872.dropMoney(x, y, KhanhNguyen9872.randomInRange(10000, 30000));
         EventModule.addCounter(COUNTER_GHOSTS_FREED, 1);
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
      // nextRandom(3) adds 0 to 2, giving three to five piles.
      int piles = 3 + KhanhNguyen9872.nextRandom(3);

      for(int i = 0; i < piles; ++i) {
         // Piles alternate sides at growing distance: i = 0 gives +24, 1 gives -24, 2 gives +48, 3
         // gives -48 and 4 gives +72 px.
         int offset = (i / 2 + 1) * 24 * (i % 2 == 0 ? 1 : -1);
         // Each pile is drawn between 1000 and 5000.
         KhanhNguyen9872.dropMoney((short)(x + offset), y, KhanhNguyen9872.randomInRange(1000, 5000));
      }

      // The gift lands on the ground at the player's own position, not in the bag.
      DropManager.spawnAt(OFFERING_ITEM_IDS[EventModule.rollIndex(OFFERING_WEIGHTS, OFFERING_WEIGHT_TOTAL)], x, y);
      EventModule.addCounter(COUNTER_OFFERINGS, 1);
      // The offering counter rises before the ghost roll, so every tray counts whether or not a
      // ghost appears.
      if (KhanhNguyen9872.nextRandom(5) == 0) {
         // The ghost has 2000 hp per clamped player level and appears 48 px to the right.
         EventModule.callUp(KIND_WANDERING_GHOST, 2000, x, y);
         KhanhNguyen9872.sendMessage("Một cô hồn đã hiện ra!");
      }

   }
}
