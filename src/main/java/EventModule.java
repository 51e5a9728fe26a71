/**
 * What the event modules (NoelEvent, HalloweenEvent, GhostMonthEvent, SummerEvent, WomenDayEvent,
 * KoroKingEvent, MidAutumnEvent) do alike: their counters in the player's quest flags, the answer
 * to an amount prompt, making items from materials, weighted reward rolls, boxes opened from the
 * bag and drops that go to the bag when there is room.
 */
final class EventModule {
   /**
    * Every module asks its amounts in this dialog; ServerMessageHandler hands each answer to the
    * modules in turn and the one with a prompt open takes it.
    */
   static final int DIALOG_AMOUNT = 9999;
   // readAmount's result for an answer that is dropped or refused.
   static final long NO_AMOUNT = Long.MIN_VALUE;

   private EventModule() {
   }

   /**
    * Returns the current player's questFlags array itself, not a copy, so the writes in setCounter
    * land straight in the player's flags; every index passed in must lie inside that array.
    */
   static int[] counters() {
      return KhanhNguyen9872.currentPlayer().questFlags;
   }

   static void addCounter(int index, int delta) {
      // The sum is taken in long so a counter near the top cannot wrap: 2147483600 plus 100 gives
      // 2147483700, which setCounter stores as 2147483647.
      setCounter(index, (long)counters()[index] + (long)delta);
   }

   static void setCounter(int index, long value) {
      // Values above Integer.MAX_VALUE are stored as Integer.MAX_VALUE; anything else is narrowed
      // to int as it is.
      counters()[index] = value > 2147483647L ? 2147483647 : (int)value;
      // Only marked dirty: the counters change on kills and moves, and the periodic save stores
      // them.
      KhanhNguyen9872.markDirty();
   }

   // Shows two counters under a title, one "- label: value" line each.
   static void showCounters(String title, String firstLabel, int firstIndex, String secondLabel, int secondIndex) throws Exception {
      // Both counters are read at the moment of the call, giving two lines such as "- Số lần cúng:
      // 3" and "- Cô hồn đã siêu thoát: 1" under the title.
      KhanhNguyen9872.sendNamedPair(title, (new StringBuffer("- ")).append(firstLabel).append(": ").append(counters()[firstIndex]).append("\n- ").append(secondLabel).append(": ").append(counters()[secondIndex]).toString());
   }

   /**
    * The answer to an amount prompt opened in session tick: blank means 1, and text that is no
    * number is refused with a message from npcId. NO_AMOUNT when the answer is refused, comes from
    * another session or comes once the event (active) is over.
    */
   static long readAmount(int tick, boolean active, String text, int npcId) throws Exception {
      // tick is the session id saved when the prompt opened. An answer that arrives after a
      // session change, or after the event has ended, is dropped without a message, so nothing is
      // made from it.
      if (tick != KhanhNguyen9872.sessionId() || !active) {
         return NO_AMOUNT;
      } else {
         int amount = 1;
         // Null or empty text keeps the default of 1.
         if (text != null && text.length() != 0) {
            try {
               // parseInt takes a leading sign, so "-3" passes here and checkAmount refuses it
               // later; letters or a number beyond int range, such as "99999999999", throw and are
               // refused here.
               amount = Integer.parseInt(text);
            } catch (NumberFormatException e) {
               BattleMenu.sendMessage(npcId, "Số lượng không hợp lệ!");
               return NO_AMOUNT;
            }
         }

         // Widened to long so that no int answer can be mistaken for NO_AMOUNT, which lies outside
         // int range.
         return (long)amount;
      }
   }

   // False, with a message from npcId, for an amount below 1 or above maxAmount.
   static boolean checkAmount(int npcId, int amount, int maxAmount) throws Exception {
      // "0" or a negative answer ends here.
      if (amount < 1) {
         BattleMenu.sendMessage(npcId, "Số lượng tối thiểu là 1.");
         return false;
      } else if (amount > maxAmount) {
         // The limit is shown with thousands grouping, e.g. a maxAmount of 1000 for Halloween
         // baskets.
         BattleMenu.sendMessage(npcId, (new StringBuffer("Số lượng tối đa là ")).append(StringUtils.formatThousands(String.valueOf(maxAmount))).append(".").toString());
         return false;
      } else {
         return true;
      }
   }

   /**
    * Makes amount of productId from materialCounts[i] * amount of each materialIds[i] and, when
    * price is above 0, price yen apiece; npcId tells what is wrong. True once the items are in the
    * bag: the caller then counts them and says so.
    */
   static boolean make(int npcId, int amount, int maxAmount, int[] materialIds, int[] materialCounts, long price, int productId) throws Exception {
      // Example with the offering tray recipe: amount 4 needs 20 votive paper (5 × 4), 12 incense
      // (3 × 4) and 80000 yen (20000 × 4).
      if (!checkAmount(npcId, amount, maxAmount)) {
         return false;
      } else {
         // Materials and money are checked before anything is taken, so a shortfall takes
         // nothing.
         for(int i = 0; i < materialIds.length; ++i) {
            // Each material must be held at its per-item count times amount; amount is already
            // capped by maxAmount, which keeps the product small.
            if (Inventory.countItem(materialIds[i]) < materialCounts[i] * amount) {
               BattleMenu.sendMessage(npcId, (new StringBuffer("Không đủ ")).append(Inventory.itemName(materialIds[i])).toString());
               return false;
            }
         }

         // The yen cost goes in canAfford's middle argument, with 0 for the other two, in the same
         // order spend uses below.
         if (price > 0L && !CurrencyWallet.canAfford(0L, price * amount, 0L)) {
            BattleMenu.sendMessage(npcId, "Không đủ yên.");
            return false;
         } else if (QuestManager.getFreeSlots() < 1) {
            BattleMenu.sendMessage(npcId, "Hành trang không còn chỗ trống.");
            return false;
         } else {
            // Materials are taken only after every check has passed.
            for(int i = 0; i < materialIds.length; ++i) {
               if (!Inventory.consume(materialIds[i], materialCounts[i] * amount)) {
                  return false;
               }
            }

            // A zero price, as for Halloween baskets, neither charges the wallet nor resends its
            // state.
            if (price > 0L) {
               CurrencyWallet.spend(0L, price * amount, 0L);
               CurrencyWallet.sendWalletState();
            }

            // A negative addItem result counts as failure, so true means the product went into the
            // bag.
            return Inventory.addItem(productId, amount, false, (byte)0, (byte)0) >= 0;
         }
      }
   }

   /**
    * Index into a table of cumulative weights out of total: a roll of 1..total takes the first
    * weight at or above it, and the last entry past them all.
    */
   static int rollIndex(int[] weights, int total) {
      // Example with the weights {25, 45, 60, 75, 88, 95, 100}: a roll of 50 passes 25 and 45 and
      // stops at 60, index 2. Each index's chance is its weight minus the one before it, here 15
      // in 100.
      int roll = KhanhNguyen9872.nextRandom(total) + 1;

      for(int i = 0; i < weights.length; ++i) {
         if (roll <= weights[i]) {
            return i;
         }
      }

      // Reached only when the roll exceeds the last weight, i.e. when a table ends below total.
      return weights.length - 1;
   }

   /**
    * Opens the box in slot: it is used up and one item rolled from itemIds and weights (cumulative,
    * out of total) goes to the bag. The item id, or -1 with a message when the bag is full.
    */
   static int openBox(int slot, int[] itemIds, int[] weights, int total) throws Exception {
      // The bag is checked first, so a full bag leaves the box unopened in its slot.
      if (QuestManager.getFreeSlots() < 1) {
         KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
         return -1;
      } else {
         // The box is taken from its slot before the reward is rolled and added.
         Inventory.consumeAt(slot, 1);
         int rewardId = itemIds[rollIndex(weights, total)];
         Inventory.addItem(rewardId, 1, false, (byte)0, (byte)0);
         return rewardId;
      }
   }

   static void sayReceived(int itemId) throws Exception {
      // The message carries the item's name as Inventory.itemName gives it.
      KhanhNguyen9872.sendMessage((new StringBuffer("Bạn nhận được ")).append(Inventory.itemName(itemId)).toString());
   }

   // A level-matched kill gives one of itemIds, picked by weights (cumulative, out of 100).
   static void dropOnHit(int monsterLevel, short x, short y, int[] itemIds, int[] weights) throws Exception {
      // BossSpawn.rollHit decides from the monster level whether this kill drops anything at all;
      // the weights then choose the item.
      if (BossSpawn.rollHit(monsterLevel)) {
         giveOrDrop(itemIds[rollIndex(weights, 100)], x, y);
      }
   }

   static void giveOrDrop(int itemId, short x, short y) throws Exception {
      // The item goes to the bag when there is room; otherwise it drops at the kill position.
      if (QuestManager.getFreeSlots() <= 0 || Inventory.addItem(itemId, 1, false, (byte)0, (byte)0) < 0) {
         DropManager.spawnAt(itemId, x, y);
      }
   }

   /**
    * Calls up a boss of kind 48 px right of (x, y) at the player's level (1 to 255), with
    * hpPerLevel hp per level and a tenth of its hp as the reward.
    */
   static void callUp(int kind, int hpPerLevel, short x, short y) throws Exception {
      // Example: at player level 40 and hpPerLevel 2000 the boss has 80000 hp and a reward of
      // 8000. Level 300 is held to 255, which gives 510000 hp.
      int level = Math.max(1, Math.min(255, KhanhNguyen9872.currentPlayer().level));
      int hp = hpPerLevel * level;
      KhanhNguyen9872.spawnBossMob(0, kind, hp, hp, level, (short)(x + 48), y, hp / 10);
   }
}
