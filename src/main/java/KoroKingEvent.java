/**
 * The Koro King event (event 8): Koro points from kills and clan territory runs raise the player's
 * Koro tier, which adds damage and opens the fight with the Koro King, called up with a Koro token.
 * Outside event 8 every hook leaves the game as it is.
 */
final class KoroKingEvent {
   /**
    * Menu actions are handled only for this vendor NPC, and the replies to a chest exchange are
    * sent to the same id.
    */
   private static final int NPC_VENDOR_ID = 33;
   private static final int ITEM_KORO_TOKEN = 913;
   private static final int ITEM_KORO_CHEST = 914;
   private static final int KIND_KORO_KING = 229;
   /**
    * These are indexes into EventModule.counters(). The points counter drives tier(), and the
    * kills counter is only read on the rank screen.
    */
   private static final int COUNTER_KORO_POINTS = 90;
   private static final int COUNTER_KING_KILLS = 91;
   /**
    * The tier is points / POINTS_PER_TIER, capped at MAX_TIER, so 1,000 points or more reach the
    * last of the eleven TIER_NAMES.
    */
   private static final int POINTS_PER_TIER = 100;
   private static final int MAX_TIER = 10;
   /**
    * The cap is applied after the tier boost in clampGain, so against the Koro King it outweighs
    * any bonus.
    */
   private static final int KING_HIT_CAP = 50000;
   private static final int CHEST_PRICE = 300;
   /**
    * These are three consecutive action ids, in the same order as the labels in open(). handleMenu
    * claims only the range ACTION_RANK to ACTION_GUIDE.
    */
   private static final int ACTION_RANK = 43500;
   private static final int ACTION_CHEST = 43501;
   private static final int ACTION_GUIDE = 43502;
   private static final int MAX_AMOUNT = 100;
   /**
    * Koro chest contents, parallel arrays: item id and cumulative weight out of
    * CHEST_WEIGHT_TOTAL.
    */
   private static final int[] CHEST_ITEM_IDS = new int[]{383, 384, 385, 611, 612, 811, 812, 813, 1073};
   /**
    * Each weight is a running total, so item i weighs CHEST_WEIGHTS[i] minus the entry before it.
    * For example, 383 weighs 15 in 100, 385 weighs 10 and 1073 weighs 4.
    */
   private static final int[] CHEST_WEIGHTS = new int[]{15, 30, 40, 55, 68, 80, 89, 96, 100};
   private static final int CHEST_WEIGHT_TOTAL = 100;
   /**
    * The array is indexed by tier(), which runs 0 to MAX_TIER, so it must keep MAX_TIER + 1
    * entries.
    */
   private static final String[] TIER_NAMES = new String[]{"Tân binh", "Koro Đồng", "Koro Bạc", "Koro Vàng", "Koro Bạch kim", "Koro Kim cương", "Koro Tinh anh", "Koro Cao thủ", "Koro Đại sư", "Koro Huyền thoại", "Vua Koro"};
   /**
    * The chest prompt sets both fields. pendingIndex >= 0 marks a prompt waiting for an answer,
    * and pendingTick holds the sessionId it was opened in.
    */
   private static int pendingIndex = -1;
   private static int pendingTick = -1;
   // The kind checked last by isValidKind, i.e. the target of the attack being worked out.
   private static int targetKind = -1;

   private KoroKingEvent() {
   }

   /**
    * Clears the pending prompt and the remembered target, so no later answer or hit is tied to
    * earlier state.
    */
   static void reset() {
      pendingIndex = -1;
      pendingTick = -1;
      targetKind = -1;
   }

   static void open(int npcId) throws Exception {
      BattleMenu.openMenu(npcId, new String[]{"Bảng Koro King", "Đổi rương Koro", "Hướng dẫn"}, new int[]{ACTION_RANK, ACTION_CHEST, ACTION_GUIDE});
   }

   static boolean handleMenu(int npcId, int action) throws Exception {
      // Actions outside this range, or from another NPC, return false so that other handlers can
      // claim them. Inside the range, an ended event still consumes the action and shows a notice.
      if (action < ACTION_RANK || action > ACTION_GUIDE) {
         return false;
      } else if (npcId != NPC_VENDOR_ID) {
         return false;
      } else if (!EventCalendar.isEvent8Active()) {
         BattleMenu.sendMessage(npcId, "Sự kiện Koro King đã kết thúc.");
         return true;
      } else {
         switch(action) {
         case ACTION_RANK:
            // For example, 250 points give tier 2, shown as "Koro Bạc" with 4% extra damage, which
            // matches the 2% per tier in clampGain.
            int tier = tier();
            StringBuffer text = new StringBuffer();
            text.append("- Điểm Koro: ").append(EventModule.counters()[COUNTER_KORO_POINTS]).append("\n");
            text.append("- Danh hiệu: ").append(TIER_NAMES[tier]).append("\n");
            text.append("- Sát thương cộng thêm: ").append(tier * 2).append("%\n");
            text.append("- Vua Koro đã hạ: ").append(EventModule.counters()[COUNTER_KING_KILLS]);
            KhanhNguyen9872.sendNamedPair("Koro King", text.toString());
            return true;
         case ACTION_CHEST:
            pendingIndex = 0;
            // The session is recorded with the prompt, and tryHandle hands it to readAmount when
            // the typed answer arrives.
            pendingTick = KhanhNguyen9872.sessionId();
            KhanhNguyen9872.sendTextShort("Số rương Koro cần đổi (300 điểm/rương)", EventModule.DIALOG_AMOUNT);
            return true;
         default:
            KhanhNguyen9872.sendNamedPair("Hướng dẫn", "- Mỗi quái hạ được trong sự kiện: 1 điểm Koro; hoàn thành lãnh địa gia tộc: 20 điểm; hạ Vua Koro: 50 điểm.\n- Cứ 100 điểm lên một bậc, mỗi bậc cộng 2% sát thương (tối đa 20%).\n- Dùng Lệnh bài Koro để gọi Vua Koro; cần từ bậc Koro Đồng mới đánh được, mỗi đòn tối đa 50.000.\n- 300 điểm đổi một rương Koro.");
            return true;
         }
      }
   }

   static boolean tryHandle(int dialogId, String text) throws Exception {
      // Only the amount dialog with a prompt pending is claimed; otherwise the dialog is left for
      // other handlers.
      if (dialogId == EventModule.DIALOG_AMOUNT && pendingIndex >= 0) {
         int tick = pendingTick;
         // Each opened prompt accepts one answer; one from another session is consumed and
         // dropped.
         pendingIndex = -1;
         pendingTick = -1;
         // readAmount receives the session the prompt was opened in, whether the event is still
         // on, and the vendor id. It yields NO_AMOUNT when no usable amount results.
         long amount = EventModule.readAmount(tick, EventCalendar.isEvent8Active(), text, NPC_VENDOR_ID);
         // An accepted amount goes to exchangeChests, which relies on it being 1 to MAX_AMOUNT.
         if (amount != EventModule.NO_AMOUNT && EventModule.checkAmount(NPC_VENDOR_ID, (int)amount, MAX_AMOUNT)) {
            exchangeChests((int)amount);
         }

         return true;
      } else {
         return false;
      }
   }

   static boolean handleItem(int slot, int itemId) throws Exception {
      if (itemId == ITEM_KORO_TOKEN) {
         if (!EventCalendar.isEvent8Active()) {
            KhanhNguyen9872.sendCommand("Vật phẩm này chỉ sử dụng được trong sự kiện Koro King.");
            return true;
         } else {
            // One token is used up before the spawn, so each token calls one Koro King. Outside
            // the event the token is kept.
            Inventory.consumeAt(slot, 1);
            // The king appears 48 units to the right of the player, with both coordinates cast to
            // short.
            short x = (short)(KhanhNguyen9872.getPosX() + 48);
            short y = (short)KhanhNguyen9872.getPosY();
            KhanhNguyen9872.spawnBossMob(0, KIND_KORO_KING, 5000000, 5000000, 100, x, y, 500000);
            KhanhNguyen9872.sendMessage("Vua Koro đã xuất hiện!");
            return true;
         }
      } else if (itemId == ITEM_KORO_CHEST) {
         int rewardId = EventModule.openBox(slot, CHEST_ITEM_IDS, CHEST_WEIGHTS, CHEST_WEIGHT_TOTAL);
         // A negative id from openBox means nothing was given, so no message is sent.
         if (rewardId >= 0) {
            EventModule.sayReceived(rewardId);
         }

         return true;
      } else {
         return false;
      }
   }

   // Clan territory runs finished during the event add points.
   static void addProgress(int points) throws Exception {
      if (EventCalendar.isEvent8Active()) {
         // The tier is read before the points change so that announceTier can detect a rise.
         int before = tier();
         addCounter(COUNTER_KORO_POINTS, points);
         announceTier(before);
      }
   }

   // False refuses the attack: the Koro King fights only players of tier 1 or more.
   static boolean isValidKind(int kind) throws Exception {
      // The kind is recorded before the check, even when the attack is refused, and clampGain
      // reads it afterward.
      targetKind = kind;
      if (kind == KIND_KORO_KING && EventCalendar.isEvent8Active() && tier() < 1) {
         KhanhNguyen9872.sendMessage("Cần đạt bậc Koro Đồng (100 điểm Koro) để đánh Vua Koro.");
         return false;
      } else {
         return true;
      }
   }

   // Adds 2% damage per Koro tier during the event; a hit on the Koro King is capped.
   static int clampGain(int damage) {
      // Outside the event, or for zero or negative damage, the value passes through unchanged.
      if (!EventCalendar.isEvent8Active() || damage <= 0) {
         return damage;
      } else {
         // The calculation is done in long to avoid overflow. At tier 10, 1,000,000 damage becomes
         // 1,000,000 * 120 / 100 = 1,200,000; against the Koro King that is then capped to 50,000.
         long boosted = (long)damage * (long)(100 + tier() * 2) / 100L;
         if (targetKind == KIND_KORO_KING && boosted > KING_HIT_CAP) {
            boosted = KING_HIT_CAP;
         }

         // Other targets are not capped, so the boosted value is clamped to int range here.
         return boosted > 2147483647L ? 2147483647 : (int)boosted;
      }
   }

   // Every kill during the event is worth one point; the Koro King fifty.
   static void markUsed(int kind) throws Exception {
      if (EventCalendar.isEvent8Active()) {
         int before = tier();
         // A Koro King kill adds 50 points, half a tier, and also counts toward the kills shown on
         // the rank screen.
         if (kind == KIND_KORO_KING) {
            addCounter(COUNTER_KING_KILLS, 1);
            addCounter(COUNTER_KORO_POINTS, 50);
         } else {
            addCounter(COUNTER_KORO_POINTS, 1);
         }

         announceTier(before);
      }
   }

   // One level-matched kill in five of those that roll a drop gives a Koro token.
   static void onHit(int monsterLevel, short x, short y) throws Exception {
      if (BossSpawn.rollHit(monsterLevel) && KhanhNguyen9872.nextRandom(5) == 0) {
         EventModule.giveOrDrop(ITEM_KORO_TOKEN, x, y);
      }
   }

   // The fallen Koro King leaves two chests and money.
   static void onRelease(int kind, short x, short y) throws Exception {
      // Only the Koro King leaves loot here. Unlike the other hooks, this one does not check
      // whether event 8 is active.
      if (kind == KIND_KORO_KING) {
         DropManager.spawnAt(ITEM_KORO_CHEST, x, y);
         // The second chest is placed 16 units to the right of the first.
         DropManager.spawnAt(ITEM_KORO_CHEST, (short)(x + 16), y);
         KhanhNguyen9872.dropMoney(x, y, KhanhNguyen9872.randomInRange(100000, 200000));
         KhanhNguyen9872.sendMessage("Vua Koro đã bị đánh bại!");
      }

   }

   // The amount is already checked to be 1 to MAX_AMOUNT.
   private static void exchangeChests(int amount) throws Exception {
      // The cost is computed in long. With amount at most 100 it is at most 30,000 points; for
      // example, 3 chests cost 900.
      long cost = (long)CHEST_PRICE * amount;
      // The checks run in order: points, then a free slot, then the add itself. Points are
      // deducted only when addItem returns a non-negative result.
      if (EventModule.counters()[COUNTER_KORO_POINTS] < cost) {
         BattleMenu.sendMessage(NPC_VENDOR_ID, "Không đủ điểm Koro.");
      } else if (QuestManager.getFreeSlots() < 1) {
         BattleMenu.sendMessage(NPC_VENDOR_ID, "Hành trang không còn chỗ trống.");
      } else if (Inventory.addItem(ITEM_KORO_CHEST, amount, false, (byte)0, (byte)0) >= 0) {
         // Spending points can lower the tier; the chests are the price of that.
         addCounter(COUNTER_KORO_POINTS, (int)-cost);
         // The confirmation is sent only after the points have been deducted.
         BattleMenu.sendMessage(NPC_VENDOR_ID, (new StringBuffer("Đã đổi ")).append(amount).append(" rương Koro.").toString());
      }
   }

   private static int tier() {
      int points = EventModule.counters()[COUNTER_KORO_POINTS];
      // Zero or negative points give tier 0. For example, 99 points is tier 0, 100 to 199 is tier
      // 1, and 1,234 is capped at 10.
      return points <= 0 ? 0 : Math.min(MAX_TIER, points / POINTS_PER_TIER);
   }

   private static void announceTier(int before) throws Exception {
      int after = tier();
      // Only a rise is announced, so spending points never triggers a message. A jump of several
      // tiers names only the new one.
      if (after > before) {
         KhanhNguyen9872.sendMessage((new StringBuffer("Bạn đã đạt danh hiệu ")).append(TIER_NAMES[after]).toString());
      }
   }

   // Koro counters never fall below 0.
   private static void addCounter(int index, int delta) {
      // The sum is computed in long and then floored at 0; for example, 250 points plus a delta of
      // -300 is stored as 0.
      EventModule.setCounter(index, Math.max(0L, (long)EventModule.counters()[index] + (long)delta));
   }
}
