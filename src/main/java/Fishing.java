/*
 * Runs a timed fishing activity and a pet-feeding flow for the current player, with all state held
 * in static fields. handleAction routes item actions. Casting or reeling checks the player's
 * position and bag space, consumes the needed items, and arms a timer that tick must keep polling.
 * When the timer expires, tick either draws a weighted reward or rolls a catch whose odds shift
 * with the miss streak. The catch codes 598 to 600, plus 604 and 605, also come back through
 * handleAction as results that act on pets stored in a long array, where a pet is packed into one
 * negative long and a positive value is an egg's hatch time. When several pets qualify, their
 * names go out in a packet and the request waits in the pending fields until confirmChoice reads
 * the reply.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Every member is static, so the class holds a single fishing timer and a single pending choice,
 * and the private constructor blocks instances.
 */
final class Fishing {
      /**
       * Action ids checked by handleAction: 548 casts with a 3 second wait, and 597 reels on the
       * rare-fishing map with a 1 second wait.
       */
      private static final int castCode = 548;
      private static final int reelCode = 597;
      /**
       * 598, 599 and 600 are the catch grades that classifyCatch returns and the item ids
       * giveFishResult adds to the bag; handleAction also accepts the same numbers as result codes
       * for feeding pets.
       */
      private static final int resultNormal = 598;
      private static final int resultGood = 599;
      private static final int resultRare = 600;
      /**
       * Bait and lure item ids. When both are held, the lure is used and the base miss range drops
       * from 75 to 50.
       */
      private static final int baitItem = 602;
      private static final int lureItem = 603;
      /**
       * 604 routes to handleEvolve and then, after a choice, to grantSpiritCard; 605 routes to
       * handleTransfer and then to tryEvolve.
       */
      private static final int enhanceCode = 604;
      private static final int evolveCode = 605;
      /**
       * firstIndex, modeFirst, modeSecond, percentMax and starMax also act as the plain numbers 0,
       * 1, 2, 100 and 3 in arithmetic below, for example starMax + 2 = 5 in the catch messages and
       * modeSecond + modeFirst = 3 as the shortest accepted payload, so changing one changes every
       * such use.
       */
      private static final int firstIndex = 0;

      private static final int percentMax = 100;
      private static final int starMax = 3;
      private static final int attrA = 102;
      private static final int attrB = 103;

      /**
       * oneWeekMs sets how long a granted spirit card lasts from the moment it is created.
       */
      private static final long castDelayMs = 3000L;
      private static final long shortDelayMs = 1000L;
      private static final long oneWeekMs = 604800000L;

      private static final int modeFirst = 1;
      private static final int modeSecond = 2;

      /**
       * Parallel arrays indexed by rewardIndex; the entry -2 gives no item, only a snapped-line
       * message.
       */
      private static final int[] rewardItems = new int[] {6, 7, 8, 9, 10, -2};
      private static final int[] rewardWeights = new int[] {50, 50, 40, 30, 20, 20};
      /**
       * Must equal the sum of rewardWeights (50+50+40+30+20+20 = 210); otherwise some rolls fall
       * past the table, and rewardIndex returns 6, which giveReward drops.
       */
      private static final int weightTotal = 210;
      private static final int stateIdle = 0;
      private static final int stateCasting = 1;
      private static final int stateWaiting = 2;
      private static final int stateDone = 3;

      /**
       * Field widths of a packed pet: 7 bits level, 2 bits star, 15 bits exp, 17 bits power (up to
       * 131071) and 15 bits health.
       */
      private static final long levelMask = 127L;
      private static final long starMask = 3L;
      private static final long expMask = 32767L;
      private static final long powerMask = 131071L;
      private static final long healthMask = 32767L;

      /**
       * Set by startTimer and cleared by stopFishing; while it is true, tryCast and tryReel accept
       * the action but do nothing.
       */
      private static boolean fishing;

      /**
       * action picks which result tick produces (2 means giveFishResult, anything else
       * giveReward); session is the index captured at start, -1 when idle.
       */
      private static int action;
      private static long deadline;
      private static int session = -1;

      /**
       * Consecutive misses. It survives stopFishing and is reset only by a catch or by reset, so
       * it carries across casts.
       */
      private static int failStreak;
      /**
       * Captured in tryReel and read by giveFishResult when the timer fires; stopFishing zeroes
       * them.
       */
      private static int baitPower;
      private static int waterBonus;
      private static boolean hasSecondBait;

      /**
       * pendingMode 0 means no choice is waiting; 1 adds exp, 2 tries a star evolution, 3 grants a
       * spirit card.
       */
      private static int pendingMode;
      private static int pendingSession = -1;
      private static int pendingSlot = -1;
      private static int pendingItem = -1;
      private static int candidateCount;
      /**
       * Pet slot indexes found by collectCandidates. Only the first candidateCount entries are
       * meaningful, and clearPending resets the count without wiping the array.
       */
      private static final int[] candidates = new int[2];

      private Fishing() {}

      /**
       * Returns true for every id this class owns, even when the request is refused, and false for
       * any other id.
       */
      static boolean handleAction(int itemIndex, int actionId) throws Exception {
            if (actionId == castCode) {
                  return tryCast(itemIndex);
            }
            if (actionId == reelCode) {
                  return tryReel(itemIndex);
            }
            if (actionId == resultNormal || actionId == resultGood || actionId == resultRare || actionId == enhanceCode || actionId == evolveCode) {
                  handleResult(itemIndex, actionId);
                  return true;
            }
            return false;
      }

      /**
       * Each refusal path returns before anything is consumed; the pole is used once, and only a
       * return of exactly 1 arms the timer.
       */
      private static boolean tryCast(int pole) throws Exception {
            if (fishing) {
                  return true;
            }
            KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
            // The spot 12 units above the player must pass canStandAt, or the cast is refused with
            // a message.
            if (!KhanhNguyen9872.canStandAt(player.posX, player.posY - 12)) {
                  KhanhNguyen9872.sendMessage("Hãy đứng chỗ có nước để câu");
                  return true;
            }
            if (Inventory.findFreeSlot(player.itemIds) < firstIndex) {
                  KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
                  return true;
            }
            if (Inventory.useItem(pole, modeFirst) != modeFirst) {
                  return true;
            }
            // With action 1, tick calls giveReward once the 3 seconds pass.
            startTimer(modeFirst, castDelayMs);
            KhanhNguyen9872.sendToggle(true);
            KhanhNguyen9872.sendCommand("Đang câu cá bận lắm bạn ơi");
            return true;
      }

      /**
       * Checks, in order: position, being on map 32, holding bait or lure, and bag space. It then
       * uses the pole and one bait item and arms a 1 second timer with action 2, so tick will call
       * giveFishResult.
       */
      private static boolean tryReel(int pole) throws Exception {
            if (fishing) {
                  return true;
            }
            KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
            if (!KhanhNguyen9872.canStandAt(player.posX, player.posY - 12)) {
                  KhanhNguyen9872.sendToggle(true);
                  KhanhNguyen9872.sendCommand("Sao mình có thể thông minh vậy được");
                  return true;
            }
            if (player.mapId != 32) {
                  KhanhNguyen9872.sendToggle(true);
                  KhanhNguyen9872.sendCommand("Ở đây quá tầm thường để câu cá hiếm");
                  return true;
            }

            int bait = findSlotWithItem(player, baitItem);
            int lure = findSlotWithItem(player, lureItem);
            if (bait < firstIndex && lure < firstIndex) {
                   int rescuedBosses = BossSaveStore.countNearby(player.posX, player.posY, 200);
                   String ownerName = BossSaveStore.nearbyPlayerName(player.posX, player.posY);
                   // The roll range starts at 2 and gains one if more than 3 nearby entries are
                   // counted and one if a nearby name is found. Example: count 5 with no name
                   // gives range 3, so roll 2 picks the nameless plea. Count 0 with a name also
                   // gives range 3, but roll 2 falls through to the named message.
                   int mode = KhanhNguyen9872.nextRandom(modeSecond + (rescuedBosses > starMax ? firstIndex + 1 : firstIndex) + (ownerName == null ? firstIndex : firstIndex + 1));
                   String message;
                   if (mode == firstIndex) {
                         message = "Hết mồi rồi kìa bạn ơi";
                   } else if (mode == 1) {
                         message = "Hết mồi rồi! ra mua của ông Goshoo để câu tiếp thôi";
                   } else if (rescuedBosses > starMax && mode == modeSecond) {
                         message = "Ai cho xin ít mồi câu với";
                   } else {
                         message = new StringBuffer("Bạn @").append(ownerName).append(" cho mình xin ít mồi được không ?").toString();
                   }
                   KhanhNguyen9872.sendToggle(true);
                   KhanhNguyen9872.sendCommand(message);
                   return true;
            }
            if (Inventory.findFreeSlot(player.itemIds) < firstIndex) {
                  KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
                  return true;
            }

            // These are stored before any item is used; each nearby entry within 200 adds 5 to the
            // miss range in giveFishResult.
            waterBonus = BossSaveStore.fishingPenalty();
            baitPower = BossSaveStore.countNearby(player.posX, player.posY, 200);
            hasSecondBait = lure >= firstIndex;

            // Both uses must return exactly 1 before the timer is armed.
            if (Inventory.useItem(pole, modeFirst) != modeFirst) {
                  return true;
            }
            if (Inventory.useItem(hasSecondBait ? lure : bait, modeFirst) != modeFirst) {
                  return true;
            }

            startTimer(modeSecond, shortDelayMs);
            KhanhNguyen9872.sendToggle(true);
            KhanhNguyen9872.sendCommand("Đang thả câu...");
            return true;
      }

      /**
       * Recording the current index lets tick cancel the cast if that index changes before the
       * deadline.
       */
      private static void startTimer(int mode, long delay) {
            fishing = true;
            action = mode;
            session = KhanhNguyen9872.getCurrentIndex();
            deadline = System.currentTimeMillis() + delay;
      }

      /**
       * Meant to be called repeatedly. It cancels the cast on a session change, waits for the
       * deadline, then resolves it once. An exception from the result is shown as its message, or
       * as its toString when the message is null, and stopFishing still runs.
       */
      static void tick() {
            if (!fishing) {
                  return;
            }
            if (session != KhanhNguyen9872.getCurrentIndex()) {
                  stopFishing();
                  return;
            }
            if (System.currentTimeMillis() < deadline) {
                  return;
            }
            try {
                  if (action == modeSecond) {
                        giveFishResult();
                  } else {
                        giveReward();
                  }
            } catch (Exception e) {
                  try {
                        String message = e.getMessage();
                        KhanhNguyen9872.sendMessage(message == null ? e.toString() : message);
                  } catch (Exception ignored) {}
            }
            stopFishing();
      }

      /**
       * Example: a roll of 120 passes index 0 (left 70) and index 1 (left 20), then stops at index
       * 2 since 20 < 40, giving item 8.
       */
      private static void giveReward() throws Exception {
            int mode = rewardIndex(KhanhNguyen9872.nextRandom(weightTotal));
            if (mode < firstIndex || mode >= rewardItems.length) {
                  return;
            }
            int reward = rewardItems[mode];
            if (reward == -1) {
                  int exp = (KhanhNguyen9872.nextRandom(9) + 1) * 100000;
                  KhanhNguyen9872.delayedSave(exp);
                  KhanhNguyen9872.sendCommand(new StringBuffer("Bạn nhận được ").append(exp).append(" kinh nghiệm").toString());
            } else if (reward == -2) {
                  KhanhNguyen9872.sendCommand("Ôi? Dây câu đứt mất rồi!");
            } else {
                  Inventory.addItem(reward, modeFirst, false, (byte) 0, (byte) 0);
                  if (rewardWeights[mode] < percentMax / 10) {
                        KhanhNguyen9872.sendCommand(new StringBuffer("tôi câu được vật phẩm ").append(reward).append(" ").append(KhanhNguyen9872.nextRandom(200) + 300).append(" nè").toString());
                  }
            }
      }

      /**
       * Miss range example: lure held, waterBonus 0 and baitPower 2 give 50 - 0 + 10 = 60. Without
       * a lure it would be 85.
       */
      private static void giveFishResult() throws Exception {
            int power = (hasSecondBait ? 50 : 75) - waterBonus + baitPower * 5;
            // After more than 20 straight misses, the miss range is halved with integer division,
            // e.g. 61 becomes 30.
            if (failStreak > 20) {
                  power /= 2;
            }

            // With power 60 and streak 0 the range is 76: rolls 0 to 59 miss, 60 to 69 give 598,
            // 70 to 74 give 599 and 75 gives 600.
            int mode = classifyCatch(KhanhNguyen9872.nextRandom(calcStrength(power, failStreak)), power, failStreak);
            if (mode < firstIndex) {
                  // The number of possible miss messages grows by one at each streak threshold (3,
                  // 6, 10, 14). A roll of 0 keeps the default, and cursor walks the unlocked
                  // messages in order, so with streak 7 the range is 3: roll 1 picks the
                  // second-miss line and roll 2 the count line.
                  int total = modeFirst;
                  if (failStreak >= 3) total++;
                  if (failStreak >= 6) total++;
                  if (failStreak >= 10) total++;
                  if (failStreak >= 14) total++;

                  int value = KhanhNguyen9872.nextRandom(total);
                  String message = "Hụt mất rồi :(";
                  if (value > firstIndex) {
                        int cursor = modeFirst;
                        if (failStreak >= 3) {
                              if (value == cursor) message = "Lại hụt mất rồi";
                              cursor++;
                        }
                        if (failStreak >= 6) {
                              if (value == cursor) message = new StringBuffer("Hụt ").append(failStreak).append(" lần rồi").toString();
                              cursor++;
                        }
                        if (failStreak >= 10) {
                              if (value == cursor) message = "Chắc khó câu lắm đây ToT";
                              cursor++;
                        }
                        if (failStreak >= 14 && value == cursor) {
                              message = "Nản quá! cá ơi cắn đi mồi đi mà";
                        }
                  }
                  KhanhNguyen9872.sendCommand(message);
                  // The streak grows only on misses, which widens the catch ranges in calcStrength
                  // and classifyCatch on the next reel.
                  failStreak++;
                  return;
            }

            Inventory.addItem(mode, modeFirst, false, (byte) 0, (byte) 0);
            String itemName = Inventory.itemName(mode);
            String message = new StringBuffer("Dính rồi! ").append(itemName).toString();

            // Same scheme as the miss messages: extra choices are unlocked by a first-try catch,
            // by a catch after more than 5 misses, or by a rare grade, and cursor assigns them in
            // that order.
            int total = modeFirst;
            if (failStreak == firstIndex) total++;
            if (failStreak > starMax + 2) total++;
            if (mode == resultRare) total++;

            int value = KhanhNguyen9872.nextRandom(total);
            if (value > firstIndex) {
                  int cursor = modeFirst;
                  if (failStreak == firstIndex) {
                        if (value == cursor) message = new StringBuffer("Một phát ăn ngay ").append(itemName).toString();
                        cursor++;
                  }
                  if (failStreak > starMax + 2) {
                        if (value == cursor) message = "Cuối cùng cũng câu được một con";
                        cursor++;
                  }
                  if (mode == resultRare && value == cursor) {
                        message = failStreak > 10 ? "Haha! không uổng công" : new StringBuffer("Hên qua! thả vài lần mà đã câu được ").append(itemName).toString();
                  }
            }

            KhanhNguyen9872.sendCommand(message);
            // Any catch resets the streak to zero, whatever its grade.
            failStreak = firstIndex;
      }

      // Size of the roll range: the miss range plus the normal, good and rare ranges.
      private static int calcStrength(int power, int failStreak) {
            // The three streak terms are the normal range 10 + fs/3, the good range 5 + fs/4 and
            // the rare range 1 + fs/5, and they must stay in step with classifyCatch. Example:
            // power 60 and streak 12 give 60 + 14 + 8 + 3 = 85.
            int streak = Math.max(firstIndex, power) + 10;
            streak += failStreak / 3;
            streak += 5;
            streak += failStreak / 4;
            streak += modeFirst;
            streak += failStreak / 5;
            return streak;
      }

      /**
       * Slices the roll in order: miss range, then normal, then good. Anything left over counts as
       * rare, so a roll past the expected range still returns 600.
       */
      static int classifyCatch(int roll, int power, int failStreak) {
            int base = Math.max(firstIndex, power);
            if (roll < base) {
                  return -1;
            }
            roll -= base;

            int normal = 10 + failStreak / 3;
            if (roll < normal) {
                  return resultNormal;
            }
            roll -= normal;

            int good = 5 + failStreak / 4;
            if (roll < good) {
                  return resultGood;
            }

            return resultRare;
      }

      /**
       * Walks the cumulative weights. A roll at or past their sum returns rewardWeights.length,
       * and a negative roll returns index 0.
       */
      static int rewardIndex(int roll) {
            int remaining = roll;
            for (int i = firstIndex; i < rewardWeights.length; i++) {
                  if (remaining < rewardWeights[i]) {
                        return i;
                  }
                  remaining -= rewardWeights[i];
            }
            return rewardWeights.length;
      }

      /**
       * Compares only the low 16 bits of the id and count, skips negative ids, and returns the
       * first slot holding the item with a count above zero, or -1.
       */
      private static int findSlotWithItem(KhanhNguyen9872.Character player, int itemId) {
            for (int i = firstIndex; i < player.itemIds.length; i++) {
                  if (player.itemIds[i] >= firstIndex && (player.itemIds[i] & 65535) == itemId && (player.itemCounts[i] & 65535) > firstIndex) {
                        return i;
                  }
            }
            return -1;
      }

      /**
       * Requires questFlags[0] to be positive. Due eggs hatch first so new pets can be candidates.
       * Codes 598 to 600 feed exp, 605 goes to handleTransfer and any other code (604) to
       * handleEvolve.
       */
      private static void handleResult(int slot, int resultCode) throws Exception {
            KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
            if (player.questFlags[firstIndex] <= firstIndex) {
                  KhanhNguyen9872.sendMessage("Hãy tham gia vào gia tộc để thực hiện");
                  return;
            }
            if (refreshSlots(player)) {
                  KhanhNguyen9872.markDirty();
                  KhanhNguyen9872.refreshState();
            }
            if (resultCode == resultNormal || resultCode == resultGood || resultCode == resultRare) {
                  upgradeWithSpirit(player, slot, resultCode);
            } else if (resultCode == evolveCode) {
                  handleTransfer(player, slot, resultCode);
            } else {
                  handleEvolve(player, slot, resultCode);
            }
      }

      /**
       * No pet below level 100 stops with a message. One such pet is fed at once. Two or more open
       * a prompt.
       */
      private static void upgradeWithSpirit(KhanhNguyen9872.Character player, int slot, int resultCode) throws Exception {
            collectCandidates(player, modeFirst);
            if (candidateCount == firstIndex) {
                  KhanhNguyen9872.sendMessage("Thần thú đã đạt max level, hãy nâng sao");
                  clearPending();
                  return;
            }
            if (candidateCount == 1) {
                  int target = candidates[firstIndex];
                  clearPending();
                  // The direct path uses expForGrade (100, 200 or 400), while the prompt path in
                  // confirmChoice uses costForGrade (50, 150 or 1000).
                  applyExp(player, target, slot, resultCode, expForGrade(resultCode));
                  return;
            }
            savePending(modeFirst, slot, resultCode);
      }

      /**
       * Candidates are pets at level 100 with fewer than 3 stars; with none, the pending state is
       * cleared without a message.
       */
      private static void handleTransfer(KhanhNguyen9872.Character player, int slot, int resultCode) throws Exception {
            collectCandidates(player, modeSecond);
            if (candidateCount > firstIndex) {
                  savePending(modeSecond, slot, resultCode);
            } else {
                  clearPending();
            }
      }

      /**
       * Mode 3 accepts every hatched pet, so a prompt is sent even when only one pet qualifies.
       */
      private static void handleEvolve(KhanhNguyen9872.Character player, int slot, int resultCode) throws Exception {
            collectCandidates(player, 3);
            if (candidateCount > firstIndex) {
                  savePending(3, slot, resultCode);
            } else {
                  clearPending();
            }
      }

      /**
       * Rebuilds the list from scratch, keeping only negative slot values (packed pets or -1) and
       * then applying the mode's level and star filters.
       */
      private static void collectCandidates(KhanhNguyen9872.Character player, int mode) {
            candidateCount = firstIndex;
            for (int i = firstIndex; i < player.pets.length; i++) {
                  if (!isSlotLocked(player, i)) {
                        continue;
                  }
                  if (mode == modeFirst && getLevel(player, i) >= percentMax) {
                        continue;
                  }
                  if (mode == modeSecond && (getLevel(player, i) != percentMax || getStar(player, i) >= starMax)) {
                        continue;
                  }
                  candidates[candidateCount++] = i;
            }
      }

      /**
       * The packet holds one UTF name per candidate in candidate order, so index i in the reply
       * selects candidates[i]. The session is recorded so a reply from a different index is
       * ignored.
       */
      private static void savePending(int mode, int slot, int resultCode) throws Exception {
            pendingMode = mode;
            pendingSession = KhanhNguyen9872.getCurrentIndex();
            pendingSlot = slot;
            pendingItem = resultCode;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream(32);
            DataOutputStream output = new DataOutputStream(bytes);
            for (int i = firstIndex; i < candidateCount; i++) {
                  output.writeUTF(elementName(candidates[i]));
            }
            output.flush();
            KhanhNguyen9872.enqueuePacket((byte) 63, bytes.toByteArray());
      }

      /**
       * Returns false when nothing is pending, when the payload is null or shorter than 3 bytes,
       * or when the header is not 0 (which also drops the pending choice). Every other path
       * returns true, even if nothing is applied.
       */
      static boolean confirmChoice(byte[] payload) throws Exception {
            if (pendingMode == firstIndex || payload == null || payload.length < modeSecond + modeFirst) {
                  return false;
            }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            int header;
            int selectedRaw;
            // A payload of 4 or more bytes skips its first byte and reads the header and selection
            // from the next two; a 3-byte payload reads them from bytes 0 and 1.
            if (payload.length >= starMax + modeFirst) {
                  input.readByte();
                  header = input.readUnsignedByte();
                  selectedRaw = input.readUnsignedByte();
            } else {
                  header = input.readUnsignedByte();
                  selectedRaw = input.readUnsignedByte();
            }
            input.close();

            if (header != firstIndex) {
                  clearPending();
                  return false;
            }

            int mode = pendingMode;
            int requestSession = pendingSession;
            int preferredSlot = pendingSlot;
            int resultCode = pendingItem;
            // This local int hides the candidates array, which is why the next line reaches the
            // array through Fishing.candidates.
            int candidates = candidateCount;
            int target = selectedRaw >= firstIndex && selectedRaw < candidates ? Fishing.candidates[selectedRaw] : -1;
            // Everything needed is copied into locals first, because clearing here makes each
            // reply usable only once.
            clearPending();

            if (requestSession != KhanhNguyen9872.getCurrentIndex() || target < firstIndex) {
                  return true;
            }

            KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
            // The item is looked up again since the bag may have changed while waiting; the pet's
            // level and star are also rechecked below against current values.
            int itemSlot = findIndexOfItem(player, preferredSlot, resultCode);
            if (itemSlot < firstIndex || !isSlotLocked(player, target)) {
                  return true;
            }

            if (mode == modeFirst && getLevel(player, target) < percentMax) {
                  applyExp(player, target, itemSlot, resultCode, costForGrade(resultCode));
            } else if (mode == modeSecond && getLevel(player, target) == percentMax && getStar(player, target) < starMax) {
                  tryEvolve(player, target, itemSlot);
            } else if (mode == 3) {
                  grantSpiritCard(player, target, itemSlot);
            }

            return true;
      }

      /**
       * Prefers the slot remembered with the request if it still holds the item with a nonzero
       * count; otherwise it searches the whole bag.
       */
      private static int findIndexOfItem(KhanhNguyen9872.Character player, int preferredSlot, int itemId) {
            if (preferredSlot >= firstIndex && preferredSlot < player.itemIds.length && (player.itemIds[preferredSlot] & 65535) == itemId && (player.itemCounts[preferredSlot] & 65535) > firstIndex) {
                  return preferredSlot;
            }
            return findSlotWithItem(player, itemId);
      }

      private static int expForGrade(int resultCode) {
            if (resultCode == resultGood) return 200;
            if (resultCode == resultRare) return 400;
            return 100;
      }

      private static int costForGrade(int resultCode) {
            if (resultCode == resultGood) return 150;
            if (resultCode == resultRare) return 1000;
            return 50;
      }

      /**
       * Exp past the star's cap resets exp to 0 and adds one level, dropping any surplus. Growth
       * is level/10 with a minimum of 1. Example: star 2 rising to level 25 gives growth 2, health
       * +20 and power +80 to +120. Level is capped at 100.
       */
      private static void applyExp(KhanhNguyen9872.Character player, int target, int preferredSlot, int resultCode, int exp) throws Exception {
            int slot = findIndexOfItem(player, preferredSlot, resultCode);
            if (slot < firstIndex) {
                  return;
            }

            int newExp = getExp(player, target) + exp;
            int maxExp = getMaxExp(player, target);
            int level = getLevel(player, target);
            int star = getStar(player, target);
            int power = getPower(player, target);
            int health = getHealth(player, target);
            if (newExp > maxExp) {
                  newExp = firstIndex;
                  level++;
                  if (level <= percentMax) {
                        int growth = level / 10;
                        if (growth == firstIndex) growth++;
                        health += star * 5 * growth;
                        power += star * (20 + KhanhNguyen9872.nextRandom(11)) * growth;
                  }
                  if (level > percentMax) {
                        level = percentMax;
                  }
            }

            // packSlot clamps every field, so stats that overflow their bit widths saturate rather
            // than wrap.
            player.pets[target] = packSlot(level, star, newExp, power, health);
            KhanhNguyen9872.markDirty();
            // The item is looked up again for the use call rather than reusing slot.
            Inventory.useItem(findIndexOfItem(player, preferredSlot, resultCode), modeFirst);
      }

      /**
       * Succeeds when the roll is below 5 out of 100. Success adds a star (capped at 3) and resets
       * level to 1 and exp to 0 while keeping power and health. The item is used up whether it
       * succeeds or fails.
       */
      private static void tryEvolve(KhanhNguyen9872.Character player, int target, int slot) throws Exception {
            boolean success = KhanhNguyen9872.nextRandom(percentMax) < percentMax / 20;
            if (success) {
                  int star = getStar(player, target) + 1;
                  if (star > starMax) {
                        star = starMax;
                  }
                  player.pets[target] = packSlot(modeFirst, star, firstIndex, getPower(player, target), getHealth(player, target));
                  KhanhNguyen9872.markDirty();
                  KhanhNguyen9872.sendMessage(new StringBuffer("Tiến hóa thành công! ").append(elementName(target)).append(" đã đạt ").append(star).append(" sao").toString());
            } else {
                  KhanhNguyen9872.sendMessage("Tiến hóa thất bại!");
            }
            Inventory.useItem(slot, modeFirst);
      }

      /**
       * The item is used first, and nothing is granted unless that use returns 1.
       */
      private static void grantSpiritCard(KhanhNguyen9872.Character player, int target, int slot) throws Exception {
            if (Inventory.useItem(slot, modeFirst) != modeFirst) {
                  KhanhNguyen9872.sendMessage("Kho đã hết Triệu Hồi Thú Thần");
                  return;
            }

            // Card id is the base for the slot plus star minus 1: slot 0 gives 584 to 586 for
            // stars 1 to 3, and other slots give 587 to 589.
            int itemId = (target == firstIndex ? 584 : 587) + getStar(player, target) - modeFirst;
            byte[] indexes = {(byte) attrA, (byte) attrB};
            int[] values = {getPower(player, target), getHealth(player, target)};
            // The card expires one week after now and carries the pet's power and health as
            // attribute values 102 and 103.
            Inventory.addItem(itemId, modeFirst, true, (byte) 0, (byte) 0, System.currentTimeMillis() + oneWeekMs, indexes, values);
      }

      /**
       * Resets the count but not the candidates array; pendingMode 0 is what marks no pending
       * choice.
       */
      static void clearPending() {
            pendingMode = firstIndex;
            pendingSession = -1;
            pendingSlot = -1;
            pendingItem = -1;
            candidateCount = firstIndex;
      }

      /**
       * Out-of-range slots and a null player are ignored rather than thrown on.
       */
      static void setSlotValue(KhanhNguyen9872.Character player, int slot, long value) {
            if (player == null || slot < firstIndex || slot >= player.pets.length) {
                  return;
            }
            player.pets[slot] = value;
      }

      /**
       * Zero marks an empty slot: tryOccupySlot leaves it alone and isSlotLocked reports false for
       * it.
       */
      static void clearSlot(KhanhNguyen9872.Character player, int slot) {
            if (player == null || slot < firstIndex || slot >= player.pets.length) {
                  return;
            }
            player.pets[slot] = firstIndex;
      }

      // A positive value is the hatch time of an egg; -1 or a due hatch time becomes a level 1 pet.
      static boolean tryOccupySlot(KhanhNguyen9872.Character player, int slot, long now) {
            if (player == null || slot < firstIndex || slot >= player.pets.length) {
                  return false;
            }
            long value = player.pets[slot];
            // Zero (empty) and negative packed pets are left untouched; only -1 and a positive
            // time at or before now are replaced.
            if (value != -1L && (value <= firstIndex || value > now)) {
                  return false;
            }
            // A new pet is level 1, star 1, exp 0, power 1000 and health 100, the same defaults
            // the getters report for -1.
            player.pets[slot] = packSlot(modeFirst, modeFirst, firstIndex, percentMax * 10, percentMax);
            return true;
      }

      /**
       * Uses a single timestamp for all slots and reports whether any slot hatched, so the caller
       * can save and refresh.
       */
      private static boolean refreshSlots(KhanhNguyen9872.Character player) {
            boolean changed = false;
            long now = System.currentTimeMillis();
            for (int i = firstIndex; i < player.pets.length; i++) {
                  if (tryOccupySlot(player, i, now)) {
                        changed = true;
                  }
            }
            return changed;
      }

      /**
       * True for any negative value, that is a packed pet or the -1 marker, and false for an empty
       * slot, an egg or an invalid index.
       */
      static boolean isSlotLocked(KhanhNguyen9872.Character player, int slot) {
            return player != null && slot >= firstIndex && slot < player.pets.length && player.pets[slot] < firstIndex;
      }

      // Bits 0-6 level, 7-8 star, 9-23 exp, 24-40 power, 41-55 health; the sign bit marks a packed pet.
      static long packSlot(int level, int star, int exp, int power, int health) {
            // Starting from Long.MIN_VALUE keeps every packed pet negative. Out-of-range input
            // saturates, e.g. level 0 stores 1 and power 200000 stores 131071.
            long value = Long.MIN_VALUE;
            value |= (long) clampRange(level, modeFirst, percentMax) & levelMask;
            value |= ((long) clampRange(star, modeFirst, starMax) & starMask) << 7;
            value |= ((long) clampRange(exp, firstIndex, 32767) & expMask) << 9;
            value |= ((long) clampRange(power, firstIndex, 131071) & powerMask) << 24;
            value |= ((long) clampRange(health, firstIndex, 32767) & healthMask) << 41;
            return value;
      }

      static int getLevel(KhanhNguyen9872.Character player, int slot) {
            long value = player.pets[slot];
            // The -1 marker reads as a level 1 pet; every other value is decoded from its bit
            // field.
            return value == -1L ? modeFirst : (int) (value & levelMask);
      }

      static int getStar(KhanhNguyen9872.Character player, int slot) {
            long value = player.pets[slot];
            // The unsigned shift moves the star bits down before masking, so the sign bit cannot
            // leak into the result.
            return value == -1L ? modeFirst : (int) (value >>> 7 & starMask);
      }

      static int getExp(KhanhNguyen9872.Character player, int slot) {
            long value = player.pets[slot];
            return value == -1L ? firstIndex : (int) (value >>> 9 & expMask);
      }

      static int getPower(KhanhNguyen9872.Character player, int slot) {
            long value = player.pets[slot];
            return value == -1L ? percentMax * 10 : (int) (value >>> 24 & powerMask);
      }

      static int getHealth(KhanhNguyen9872.Character player, int slot) {
            long value = player.pets[slot];
            return value == -1L ? percentMax : (int) (value >>> 41 & healthMask);
      }

      static int getMaxExp(KhanhNguyen9872.Character player, int slot) {
            // The exp cap is 20000 at 3 stars and 10000 otherwise, both within the 15-bit exp
            // field.
            return getStar(player, slot) == starMax ? percentMax * 200 : percentMax * 100;
      }

      /**
       * Writes one of two record layouts. A positive value is an egg: its name, the same id twice,
       * the remaining milliseconds, byte 0, a label and byte 1. Any other value is written as a
       * pet: name and level, sprite and icon, -1, byte 2, two stat lines, exp, max exp and star.
       */
      static void writeSlotInfo(DataOutputStream output, KhanhNguyen9872.Character player, int slot) throws Exception {
            long value = player.pets[slot];
            boolean first = slot == firstIndex;
            if (value > firstIndex) {
                  output.writeUTF(first ? "Trứng Hải Mã" : "Trứng Dị Long");
                  output.writeShort(first ? 2494 : 2493);
                  output.writeShort(first ? 2494 : 2493);
                  // Remaining time is clamped to the int range from 0 upward, so an overdue egg
                  // reports 0.
                  output.writeInt((int) Math.max(firstIndex, Math.min(2147483647L, value - System.currentTimeMillis())));
                  output.writeByte(firstIndex);
                  output.writeUTF("Thời gian nở: ");
                  output.writeByte(modeFirst);
                  return;
            }

            int star = getStar(player, slot);
            output.writeUTF(new StringBuffer(elementName(slot)).append(" cấp ").append(getLevel(player, slot)).toString());
            // spriteId gives 2484 to 2486 for slot 0 with stars 1 to 3 and 2487 to 2489 for other
            // slots; iconId gives 2502 to 2504 and 2506 to 2508.
            output.writeShort(spriteId(slot, star));
            output.writeShort(iconId(slot, star));
            output.writeInt(-1);
            output.writeByte(starMax - 1);
            output.writeUTF(new StringBuffer("Sát thương quái: ").append(getPower(player, slot)).toString());
            output.writeUTF(new StringBuffer("Sát thương người: ").append(getHealth(player, slot)).toString());
            output.writeInt(getExp(player, slot));
            output.writeInt(getMaxExp(player, slot));
            output.writeByte(star);
      }

      /**
       * Only slot 0 is told apart; every other slot shares the second name and the second set of
       * ids.
       */
      private static String elementName(int slot) {
            return slot == firstIndex ? "Hải mã" : "Dị long";
      }

      private static int spriteId(int slot, int star) {
            return (slot == firstIndex ? 2483 : 2486) + star;
      }

      private static int iconId(int slot, int star) {
            return (slot == firstIndex ? 2501 : 2505) + star;
      }

      /**
       * The min bound is checked first, so if min exceeds max the result is min.
       */
      private static int clampRange(int value, int min, int max) {
            if (value < min) return min;
            if (value > max) return max;
            return value;
      }

      static boolean isFishing() {
            return fishing;
      }

      /**
       * Also drops any pending choice and the miss streak, which stopFishing alone keeps.
       */
      static void reset() {
            stopFishing();
            clearPending();
            failStreak = firstIndex;
      }

      /**
       * Clears the timer and the per-reel values but leaves failStreak and the pending choice
       * untouched.
       */
      private static void stopFishing() {
            fishing = false;
            action = firstIndex;
            deadline = 0L;
            session = -1;
            baitPower = firstIndex;
            waterBonus = firstIndex;
            hasSecondBait = false;
      }
}
