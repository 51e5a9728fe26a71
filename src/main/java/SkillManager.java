/*
 * Handles a character's skills, stat and skill points, and the packets that report them. Skill
 * books are fetched by id from the "skill_wire" blob store and parsed into SkillTable objects,
 * with only the most recent one cached; bot skill pages come from "bot_skill_wire" as a count byte
 * followed by 21-byte records. The prepare and cast paths fill shared static SkillCast and
 * SkillRef objects, so a caller must read a result before the next prepare call overwrites it, and
 * calcSkillDamage reuses the last prepared cast when its skill and level still match. Player
 * handlers (select, learn, upgrade, allocate, school join and resets, point items) change the
 * current character, bump its ItemStats version, mark state dirty and enqueue -30 subpackets with
 * the new values. A delayed skill tick is stored in questFlags[20] and questFlags[23] by
 * scheduleSkillTick and sent later by flushSkillTick.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Static-only holder; the private constructor blocks instances, so every caller shares one book
 * cache, one cooldown table and the same result objects.
 */
final class SkillManager {
   /**
    * Skill book bytes keyed by skill id; loadSkillBook parses them into a SkillTable.
    */
   private static final BlobStore skillWire = new BlobStore("skill_wire");
   /**
    * Bot skill pages keyed by slot * 256 + level, as computed in loadSkillPage.
    */
   private static final BlobStore botSkillWire = new BlobStore("bot_skill_wire");
   /**
    * Length of one skill-page record: skill id byte, max-level byte, three unsigned 16-bit values
    * (power, delay, MP cost), three 32-bit ints, and a final weight byte at offset 20.
    */
   private static final int recordSize = 21;

   private static final int castMode = 2;
   /**
    * Starter items per class, indexed by class type minus one in joinSchool; these five arrays
    * need at least triggerSkillIds.length entries, since that length bounds the type check.
    */
   private static final int[] triggerSkillIds = new int[]{40, 49, 58, 67, 76, 85};
   private static final int[] bookSkillIds = new int[]{94, 114, 99, 109, 104, 119};
   private static final byte[] bookIndices = new byte[]{1, 1, 2, 2, 3, 3};
   /**
    * Option arrays given only to the second starter item (bookSkillIds), paired with the matching
    * bookCosts row.
    */
   private static final byte[][] bookLevels = new byte[][]{{0, 1, 8, 10, 21, 19, 30}, {0, 1, 9, 10, 22, 19, 30}, {0, 1, 8, 10, 21, 19, 30}, {0, 1, 9, 10, 22, 19, 30}, {0, 1, 8, 10, 21, 19, 30}, {0, 1, 9, 10, 22, 19, 30}};
   private static final int[][] bookCosts = new int[][]{{100, 100, 10, 5, 100, 10, 5}, {100, 100, 10, 5, 100, 10, 5}, {100, 100, 10, 5, 100, 10, 5}, {100, 100, 10, 5, 100, 10, 5}, {100, 100, 10, 5, 100, 10, 5}, {100, 100, 10, 5, 100, 10, 5}};

   /**
    * Sent as the CSkill payload when a character joins a school.
    */
   private static final byte[] emptyBytes = new byte[0];
   /**
    * Epoch milliseconds of the last accepted cast per skill id, 0 meaning never; ids outside
    * 0..127 count as on cooldown in isOnCooldown and are rejected early by useSkill.
    */
   private static final long[] lastCastTimes = new long[128];
   /**
    * Reused result of getCurrentCast; each call overwrites it.
    */
   private static final SkillCast castResult = new SkillCast();
   /**
    * Shared result of prepareCast, prepareDirectCast and prepareLevelCast; calcSkillDamage reads
    * it back when skillId and cachedLevel match.
    */
   private static final SkillCast cachedCast = new SkillCast();
   private static final SkillRef effectResult = new SkillRef();
   /**
    * Level key of the last prepared cast or effect, -1 when none; prepareDirectCast stores -1000 -
    * levelIndex, which is -1000 or lower for any non-negative index, so no ordinary level matches
    * it.
    */
   private static int cachedLevel = -1;
   /**
    * One-entry book cache: id of the last lookup and its parsed table.
    */
   private static int cachedBookId = -1;
   private static SkillTable cachedSkillBook = null;

   private SkillManager() {
   }

   /**
    * Clears every cooldown, then the pending skill tick, leaving questFlags[20] = 0 and [23] = -1,
    * the same empty state flushSkillTick leaves after sending.
    */
   static void resetCooldowns() {
      for(int skillId = 0; skillId < lastCastTimes.length; ++skillId) {
         lastCastTimes[skillId] = 0L;
      }
      // Any failure while reaching the player is swallowed, so the cooldown reset above still
      // takes effect.
      try {
          KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
          player.questFlags[20] = 0;
          player.questFlags[23] = -1;
          ItemStats.incrementVersion(player);
      } catch (Throwable ignored) {
      }
   }

   /**
    * Makes skill id 0 the selected skill, learning it first if needed; returns false only when
    * book 0 is missing, lacks a level-0 row, or the known-skill arrays are full.
    */
   static boolean selectDefaultSkill() throws Exception {
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      // Already known: only the selection changes, and both info packets are resent.
      if (findKnownSkillSlot(player, 0) >= 0) {
          player.mobTableTypeB = 0;
          KhanhNguyen9872.markDirty();
          KhanhNguyen9872.refreshState();
          sendSkillInfo();
          sendSkillList();
          return true;
      }
      SkillTable book = loadSkillBook(0);
      if (book == null || book.indexOfSlot(0) < 0 || player.expBoostLevel >= player.indexB.length) {
          return false;
      }
      // Known skills live in parallel arrays: indexB holds ids, recvIntsB holds level numbers and
      // expBoostLevel counts the used entries, so an append writes at the count before raising it.
      player.indexB[player.expBoostLevel] = 0;
      player.recvIntsB[player.expBoostLevel] = 0;
      player.expBoostLevel++;
      player.mobTableTypeB = 0;
      ItemStats.incrementVersion(player);
      KhanhNguyen9872.markDirty();
      KhanhNguyen9872.refreshState();
      sendSkillInfo();
      sendSkillList();
      return true;
   }

   /**
    * True only when a current cast exists and castSkill accepts it.
    */
   static boolean tryCastCurrent() throws Exception {
      SkillCast cast = getCurrentCast();
      if (cast != null && castSkill(cast)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds the cast for the selected skill, or a fallback basic cast when no known skill is
    * selected; returns null for a dead player, a level with no book row, or a book whose revision
    * is not 1.
    */
   static SkillCast getCurrentCast() throws Exception {
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      if (player.dead) {
         return null;
      }
      // The selection is read as unsigned 16 bits, so "none" (-1) becomes 65535, which never
      // matches a known id masked to 0..255 and leads to the fallback cast.
      int skillId = player.mobTableTypeB & '\uffff';
      int knownIndex = findKnownSkillSlot(player, skillId);
      if (knownIndex < 0) {
         setFallbackCast(castResult, player.entityY & 255);
         return castResult;
      }
      SkillTable book = loadSkillBook(skillId);
      // recvIntsB holds a level number; indexOfSlot maps it to a row of the book.
      int index = book == null ? -1 : book.indexOfSlot(player.recvIntsB[knownIndex] & 255);
      if (index < 0) {
         return null;
      }
      // Only revision-1 books are cast here; revision-2 books go through useSkill.
      if ((book.revision & 255) != 1) {
         return null;
      }
      fillCast(castResult, skillId, player.entityY & 255, book, index);
      return castResult;
   }

   /**
    * Charges a prepared cast: refuses a dead player, a skill still on cooldown or too little MP,
    * and otherwise records the time, spends MP and reports it.
    */
   static boolean castSkill(SkillCast cast) throws Exception {
      if (cast == null) {
         return false;
      }
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      if (player.dead) {
         return false;
      }
      int skillId = cast.skillId;
      int index = cast.levelIndex;
      // The fallback cast from setFallbackCast has levelIndex -1 and succeeds with no cooldown or
      // MP check.
      if (index < 0) {
         return true;
      }
      long now = System.currentTimeMillis();
      // bonusA carries the book's baseValues entry (see fillCast), used here as the cooldown
      // length.
      if (isOnCooldown(skillId, cast.bonusA, now)) {
         return false;
      }
      int mpCost = cast.mpCost;
      if (player.mp < mpCost) {
         KhanhNguyen9872.sendMessage("Không đủ MP để sử dụng kỹ năng.");
         return false;
      }
      // Time and MP are changed only after every check passes, so a refused cast leaves the
      // cooldown and MP untouched.
      lastCastTimes[skillId] = now;
      player.mp -= mpCost;
      // Pushes the new MP to the client under opcode -121 before the state is marked dirty and an
      // autosave is requested with a 30000 ms argument.
      KhanhNguyen9872.sendByteInt((byte)-121, player.mp);
      KhanhNguyen9872.markDirty();
      KhanhNguyen9872.autoSave(30000L);
      return true;
   }

   /**
    * Fills cachedCast with the highest-ranked row allowed at level (see findBestLevel), using the
    * book's versionMajor as castSource, and stores level so calcSkillDamage can reuse this cast.
    */
   static SkillCast prepareCast(int skillId, int level) throws Exception {
      SkillTable book = loadSkillBook(skillId);
      if (book == null || (book.revision & 255) != 1) {
         return null;
      }
      int index = findBestLevel(book, level);
      if (index < 0) {
         return null;
      }
      fillCast(cachedCast, skillId, book.versionMajor & 255, book, index);
      cachedLevel = level;
      return cachedCast;
   }

   /**
    * Like prepareCast but looks up the row for an exact level number, and stores a cachedLevel
    * that ordinary levels never match.
    */
   static SkillCast prepareDirectCast(int skillId, int levelIndex) throws Exception {
      SkillTable book = loadSkillBook(skillId);
      if (book == null || (book.revision & 255) != 1) {
         return null;
      }
      int index = book.indexOfSlot(levelIndex);
      if (index < 0) {
         return null;
      }
      fillCast(cachedCast, skillId, book.versionMajor & 255, book, index);
      cachedLevel = -1000 - levelIndex;
      return cachedCast;
   }

   /**
    * Returns the first value listed for the given level's row, or 0 when the book, the row or its
    * value list is missing.
    */
   static int getSkillLevelValue(int skillId, int levelIndex) throws Exception {
      SkillTable book = loadSkillBook(skillId);
      if (book == null) {
         return 0;
      }
      int index = book.indexOfSlot(levelIndex);
      return index >= 0 && (book.levelValues[index]).length != 0 ? book.levelValues[index][0] : 0;
   }

   /**
    * Only slots 1 to 6 have pages; level is clamped to 1..130 before forming the key, so slot 2 at
    * level 45 reads key 557 and slot 1 at level 200 reads key 386.
    */
   static byte[] loadSkillPage(int slot, int level) throws Exception {
      if (slot >= 1 && slot <= 6) {
         if (level < 1) {
            level = 1;
         }
         if (level > 130) {
            level = 130;
         }
         return botSkillWire.findShared(slot * 256 + level);
      }
      return null;
   }

   /**
    * Chooses which records of a bot page fit in a weight budget; a missing, empty or wrongly sized
    * page is returned as is, and when every record fits the original array itself is returned.
    */
   static byte[] pickSkillSlots(int slot, int level, int seed, int budget) throws Exception {
      byte[] table = loadSkillPage(slot, level);
      if (table == null || table.length < 1) {
         return table;
      }
      int total = table[0] & 255;
      if (total <= 0 || table.length != 1 + total * 21) {
         return table;
      }
      // A negative budget counts as 0, so only records with weight 0 can then be chosen.
      int usedBudget = Math.max(0, budget);
      int mask = 0;
      int chosen = 0;
      int remaining = usedBudget;
      // Each pick scans records not yet chosen whose weight byte fits the remaining budget and
      // takes the one with the highest score; picking stops once none fits.
      for(int pick = 0; pick < total; ++pick) {
         int best = -1;
         int bestScore = Integer.MIN_VALUE;
         for(int i = 0; i < total; ++i) {
            if ((mask & 1 << i) == 0) {
               int domain = table[1 + i * 21 + 20] & 255;
               if (domain <= remaining) {
                  // The score depends only on seed, record index and level, so the ranking is
                  // fixed for one call; multiplication wraps silently and the mask keeps the
                  // result non-negative, so any candidate beats the Integer.MIN_VALUE start.
                  int score = seed ^ i * 1103515245 ^ level * 7919;
                  score = (score ^ score >>> 16) & Integer.MAX_VALUE;
                  if (score > bestScore) {
                     bestScore = score;
                     best = i;
                  }
               }
            }
         }
         if (best < 0) {
            break;
         }
         mask |= 1 << best;
         ++chosen;
         remaining -= table[1 + best * 21 + 20] & 255;
      }
      if (chosen == total) {
         return table;
      }
      // chosen is below total (at most 255), so the count fits in the first byte.
      byte[] result = new byte[1 + chosen * 21];
      result[0] = (byte)chosen;
      int outOffset = 1;
      // Chosen records are copied in rotated order starting at seed modulo total; for seed 7 and
      // total 3 the scan visits records 1, 2, 0.
      int start = total == 0 ? 0 : (seed & Integer.MAX_VALUE) % total;
      for(int n = 0; n < total; ++n) {
         int idx = (start + n) % total;
         if ((mask & 1 << idx) != 0) {
            System.arraycopy(table, 1 + idx * 21, result, outOffset, 21);
            outOffset += 21;
         }
      }
      return result;
   }

   static byte[] loadSkillPageForSlot(int slot, int level, int slotIndex) throws Exception {
      return loadSkillPage(slot, level);
   }

   /**
    * Lists, for skill ids 1 to 90, the books of class mode with revision 0, 2 or 4 and their best
    * row for slotIndex taken as a level, as a count byte followed by (skill id, row index) byte
    * pairs.
    */
   static byte[] buildSkillList(int mode, int slotIndex) throws Exception {
      // 181 bytes hold the count plus a pair for each of the 90 ids, so the scan cannot overflow
      // it.
      byte[] tmp = new byte[181];
      int count = 0;
      for(int skillId = 1; skillId <= 90; ++skillId) {
         SkillTable book = loadSkillBook(skillId);
         if (book != null && (book.versionMajor & 255) == mode) {
            int revision = book.revision & 255;
            if (revision == 0 || revision == 2 || revision == 4) {
               int index = findBestLevel(book, slotIndex);
               if (index >= 0) {
                  int offset = 1 + count * 2;
                  tmp[offset] = (byte)skillId;
                  tmp[offset + 1] = (byte)index;
                  ++count;
               }
            }
         }
      }
      byte[] out = new byte[1 + count * 2];
      out[0] = (byte)count;
      if (count > 0) {
         System.arraycopy(tmp, 1, out, 1, count * 2);
      }
      return out;
   }

   /**
    * Adds up, over the rows listed by buildSkillList, the values of revision-0 books into 72
    * totals indexed by key; keys 72 and above are ignored. A row with keys {3, 3} and values {5,
    * 7} adds 12 to totals[3].
    */
   static int[] sumSkillStats(int mode, int slotIndex) throws Exception {
      int[] totals = new int[72];
      byte[] table = buildSkillList(mode, slotIndex);
      int count = table != null && table.length >= 1 ? table[0] & 255 : 0;
      for(int slot = 0; slot < count; ++slot) {
         int offset = 1 + slot * 2;
         int skillId = table[offset] & 255;
         int level = table[offset + 1] & 255;
         SkillTable book = loadSkillBook(skillId);
         // The second byte of each pair is a row index, so it is checked against the row count
         // before use.
         if (book != null && (book.revision & 255) == 0 && level < (book.levelKeys).length) {
            for(int j = 0; j < book.levelKeys[level].length; ++j) {
               int key = book.levelKeys[level][j] & 255;
               if (key < totals.length) {
                  totals[key] += book.levelValues[level][j];
               }
            }
         }
      }
      return totals;
   }

   /**
    * Reads one (skill id, row) pair from a buildSkillList-style table into the shared
    * effectResult; a negative slotIndex picks pair 0 and larger ones wrap, so with 4 pairs
    * slotIndex 6 reads pair 2 at offset 5.
    */
   static SkillRef prepareEffect(byte[] table, int specialIndex, int level, int slotIndex) throws Exception {
      if (table == null || table.length < 1) {
         return null;
      }
      int total = table[0] & 255;
      if (total <= 0 || table.length != 1 + total * 2) {
         return null;
      }
      int slot = slotIndex < 0 ? 0 : slotIndex % total;
      int offset = 1 + slot * 2;
      int skillId = table[offset] & 255;
      int levelIndex = table[offset + 1] & 255;
      SkillTable book = loadSkillBook(skillId);
      // Any revision except 1 is accepted, and the row must be within the book's row count.
      if (book != null && (book.revision & 255) != 1 && levelIndex >= 0 && levelIndex < book.types.length) {
         effectResult.skillId = skillId;
         effectResult.levelIndex = levelIndex;
         effectResult.castSource = specialIndex;
         effectResult.castType = book.revision & 255;
         // Negative table values are floored at 0; cost is the unsigned 16-bit iconIds entry, the
         // same column fillCast uses for MP cost.
         effectResult.minValue = Math.max(0, book.minLevels[levelIndex]);
         effectResult.maxValue = Math.max(0, book.maxLevels[levelIndex]);
         effectResult.cost = book.iconIds[levelIndex] & '\uffff';
         effectResult.extra = Math.max(0, book.baseValues[levelIndex]);
         cachedLevel = level;
         return effectResult;
      } else {
         return null;
      }
   }

   /**
    * Both lookups return 0 for a null ref or a missing book and otherwise pass the ref's row and
    * key to the book.
    */
   static int getEffectValue(SkillRef ref, int key) throws Exception {
      if (ref == null) {
         return 0;
      }
      SkillTable book = loadSkillBook(ref.skillId);
      return book == null ? 0 : book.valueForKey(ref.levelIndex, key);
   }

   static int getEffectRate(SkillRef ref, int key) throws Exception {
      if (ref == null) {
         return 0;
      }
      SkillTable book = loadSkillBook(ref.skillId);
      return book == null ? 0 : book.valueAt(ref.levelIndex, key);
   }

   /**
    * Applies the buff of a revision-2 effect ref, following the same skill-to-effect mapping as
    * useSkill except skill 22 and ids 67 to 72; a null ref, another cast type or a dead player
    * does nothing.
    */
   static void triggerPassiveEffect(SkillRef ref) throws Exception {
      if (ref == null) {
         return;
      }
      if (ref.castType != 2) {
         return;
      }
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      if (player.dead) {
         return;
      }
      int skillId = ref.skillId;
      if (skillId == 6) {
         EffectManager.setEffect(15, toMillis(getEffectValue(ref, 53)), 0);
      } else if (skillId == 15) {
         EffectManager.setEffect(16, 5000L, getEffectValue(ref, 52));
      } else if (skillId == 13) {
         // Skill 13 scales the buff base stat by a percentage: base 400 with value 25 gives 400 *
         // 25 / 100 = 100.
         int base = getBuffBaseStat(player);
         EffectManager.setEffect(9, 30000L, base * getEffectValue(ref, 51) / 100);
      } else if (skillId == 31) {
         EffectManager.setEffect(10, 90000L, getEffectValue(ref, 30));
      } else if (skillId == 33) {
         EffectManager.setEffect(17, 5000L, getEffectValue(ref, 56));
      } else if (skillId == 58) {
         EffectManager.setEffect(11, Math.max(0, getEffectRate(ref, 0)), 15000);
      } else if (skillId == 47) {
         EffectManager.setEffectWithValues(8, 5000L, getEffectValue(ref, 27), getEffectValue(ref, 43));
      } else if (skillId == 51) {
         EffectManager.setEffectWithValues(19, 90000L, getEffectValue(ref, 45), getEffectValue(ref, 46));
      } else if (skillId == 52) {
         EffectManager.setEffectWithValues(20, toMillis(getEffectValue(ref, 40)), 3, 2);
      }
   }

   /**
    * Sums the weight bytes of a bot page; null or empty gives 0 and a wrongly sized page gives
    * Integer.MAX_VALUE, above any real sum (at most 255 * 255). Weights 3, 0 and 5 sum to 8.
    */
   static int getSkillWeightSum(byte[] table) {
      if (table == null || table.length < 1) {
         return 0;
      }
      int total = table[0] & 255;
      if (table.length != 1 + total * 21) {
         return Integer.MAX_VALUE;
      }
      int sum = 0;
      for(int i = 0; i < total; ++i) {
         sum += table[1 + i * 21 + 20] & 255;
      }
      return sum;
   }

   /**
    * Decodes one 21-byte record of a bot page into cachedCast as a castType-1 cast at row 0; a
    * negative slotIndex picks record 0 and larger ones wrap modulo the record count.
    */
   static SkillCast prepareLevelCast(byte[] table, int castSource, int level, int slotIndex) throws Exception {
      if (table == null || table.length < 1) {
         return null;
      }
      int total = table[0] & 255;
      if (total == 0 || table.length != 1 + total * 21) {
         return null;
      }
      int slot = slotIndex < 0 ? 0 : slotIndex % total;
      int offset = 1 + slot * 21;
      cachedCast.skillId = table[offset] & 255;
      cachedCast.levelIndex = 0;
      cachedCast.castSource = castSource;
      cachedCast.castType = 1;
      // A stored max level of 0 is raised to 1.
      cachedCast.maxLevel = Math.max(1, table[offset + 1] & 255);
      // Multi-byte fields are big-endian; the three 32-bit fields keep their sign.
      cachedCast.power = readU16(table, offset + 2);
      cachedCast.delay = readU16(table, offset + 4);
      cachedCast.mpCost = readU16(table, offset + 6);
      cachedCast.bonusA = readI32(table, offset + 8);
      cachedCast.bonusB = readI32(table, offset + 12);
      cachedCast.bonusC = readI32(table, offset + 16);
      cachedCast.duration = table[offset + 20] & 255;
      cachedLevel = level;
      return cachedCast;
   }

   /**
    * Copies one book row into a cast; bonusB and bonusC take the cooldowns and durations columns,
    * which calcDamage later applies as percent and flat bonus.
    */
   private static void fillCast(SkillCast cast, int skillId, int castSource, SkillTable book, int index) {
      cast.skillId = skillId;
      cast.levelIndex = index;
      cast.castSource = castSource;
      cast.castType = book.revision & 255;
      // A zero flags byte still gives maxLevel 1.
      cast.maxLevel = Math.max(1, book.flags[index] & 255);
      cast.power = Math.max(0, book.minLevels[index]);
      cast.delay = Math.max(0, book.maxLevels[index]);
      cast.mpCost = book.iconIds[index] & '\uffff';
      cast.bonusA = book.baseValues[index];
      cast.bonusB = book.cooldowns[index];
      cast.bonusC = book.durations[index];
      // duration is the row's slots value minus one, never negative: slots 3 gives 2 and slots 0
      // gives 0.
      cast.duration = Math.max(0, (book.slots[index] & 255) - 1);
   }

   /**
    * Basic cast used when no known skill is selected: power 70, delay 50, no cost, and levelIndex
    * -1 so castSkill charges nothing.
    */
   private static void setFallbackCast(SkillCast cast, int castSource) {
      cast.skillId = 0;
      cast.levelIndex = -1;
      cast.castSource = castSource;
      cast.castType = 1;
      cast.maxLevel = 1;
      cast.power = 70;
      cast.delay = 50;
      cast.mpCost = 0;
      cast.bonusA = 0;
      cast.bonusB = 0;
      cast.bonusC = 0;
      cast.duration = 0;
   }

   /**
    * Uses the selected revision-2 skill: the same dead, cooldown and MP checks as castSkill but
    * read straight from the book row, then the effect for that skill id, and finally a dirty mark
    * and state refresh.
    */
   static void useSkill(byte[] packet) throws Exception {
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      if (player.dead) {
         return;
      }
      int skillId = player.mobTableTypeB & '\uffff';
      int index = findKnownSkillSlot(player, skillId);
      // Bounding the id here keeps the lastCastTimes write below inside the array.
      if (index < 0 || skillId < 0 || skillId >= lastCastTimes.length) {
         return;
      }
      SkillTable book = loadSkillBook(skillId);
      int level = book == null ? -1 : book.indexOfSlot(player.recvIntsB[index] & 255);
      if (level < 0 || (book.revision & 255) != 2) {
         return;
      }
      long now = System.currentTimeMillis();
      // The row's baseValues entry serves as the cooldown, as bonusA does in castSkill.
      if (isOnCooldown(skillId, book.baseValues[level], now)) {
         return;
      }
      int mpCost = book.iconIds[level] & '\uffff';
      if (player.mp < mpCost) {
         KhanhNguyen9872.sendMessage("Không đủ MP để sử dụng kỹ năng.");
         return;
      }
      lastCastTimes[skillId] = now;
      player.mp -= mpCost;
      KhanhNguyen9872.sendByteInt((byte)-121, player.mp);
      // Ids 67 to 72 are the class-specific skills mapSkillId yields for item 547; they apply two
      // non-negative row values through FlagChecks.
      if (skillId >= 67 && skillId <= 72) {
         FlagChecks.applyCloneSkill(Math.max(0, book.valueAt(level, 0)), Math.max(0, book.valueAt(level, 1)));
      } else if (skillId == 6) {
         EffectManager.setEffect(15, toMillis(book.valueForKey(level, 53)), 0);
      } else if (skillId == 15) {
         EffectManager.setEffect(16, 5000L, book.valueForKey(level, 52));
      } else if (skillId == 13) {
         int base = getBuffBaseStat(player);
         EffectManager.setEffect(9, 30000L, base * book.valueForKey(level, 51) / 100);
      } else if (skillId == 22) {
         // Skill 22 places an effect beside the player and schedules a delayed packet after the
         // row's key-49 value in seconds.
         scheduleSkillTick(packet, book.valueForKey(level, 49));
      } else if (skillId == 31) {
         EffectManager.setEffect(10, 90000L, book.valueForKey(level, 30));
      } else if (skillId == 33) {
         EffectManager.setEffect(17, 5000L, book.valueForKey(level, 56));
      } else if (skillId == 58) {
         EffectManager.setEffect(11, Math.max(0, book.valueAt(level, 0)), 15000);
      } else if (skillId == 47) {
         EffectManager.setEffectWithValues(8, 5000L, book.valueForKey(level, 27), book.valueForKey(level, 43));
      } else if (skillId == 51) {
         EffectManager.setEffectWithValues(19, 90000L, book.valueForKey(level, 45), book.valueForKey(level, 46));
      } else if (skillId == 52) {
         EffectManager.setEffectWithValues(20, toMillis(book.valueForKey(level, 40)), 3, 2);
      }
      refreshSkillState();
   }

   /**
    * Sends the pending skill tick once its due second has passed; questFlags[20] holds the due
    * time in epoch seconds (0 means none) and questFlags[23] the value to send.
    */
   static void flushSkillTick() {
      try {
         KhanhNguyen9872.Character account = KhanhNguyen9872.currentPlayer();
         int nowSeconds = (int)(System.currentTimeMillis() / 1000L);
         if (account.questFlags[20] > 0 && account.questFlags[20] <= nowSeconds) {
            int skillId = account.questFlags[23];
            // A negative stored value means nothing to send, but the pending state is still
            // cleared below.
            if (skillId >= 0) {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream(2);
               DataOutputStream out = new DataOutputStream(bytes);
               out.writeShort(skillId);
               out.flush();
               KhanhNguyen9872.enqueuePacket((byte)77, bytes.toByteArray());
            }
            account.questFlags[20] = 0;
            account.questFlags[23] = -1;
            KhanhNguyen9872.markDirty();
         }
      } catch (Throwable ex) {
         System.out.println(new StringBuffer("NINJA_SCHOOL_OFFLINE_SKILL_TICK ").append(ex.toString()).toString());
      }
   }

   /**
    * A skill is on cooldown when a cast is recorded and the milliseconds since it are below max(0,
    * cooldownSeconds); a recorded time in the future counts as ready.
    */
   private static boolean isOnCooldown(int skillId, int cooldownSeconds, long now) {
      if (skillId < 0 || skillId >= lastCastTimes.length) {
         return true;
      }
      long age = now - lastCastTimes[skillId];
      return lastCastTimes[skillId] != 0L && age >= 0L && age < Math.max(0, cooldownSeconds);
   }

   /**
    * Negative seconds count as 0; the long multiply keeps large values from wrapping, so 90 gives
    * 90000.
    */
   private static long toMillis(int seconds) {
      return Math.max(0, seconds) * 1000L;
   }

   /**
    * Announces an effect at the player's position and records a tick due after max(1, second)
    * seconds; the flags go on currentPlayer while the name comes from currentPlayerOrBot.
    */
   private static void scheduleSkillTick(byte[] packet, int second) throws Exception {
      KhanhNguyen9872.Character account = KhanhNguyen9872.currentPlayer();
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      // A negative first packet byte faces left, putting the effect 20 pixels left of the player;
      // otherwise 20 pixels right.
      int dir = packet != null && packet.length > 0 && packet[0] < 0 ? -1 : 1;
      int effectX = KhanhNguyen9872.getPosX() + 20 * dir;
      int effectY = KhanhNguyen9872.getPosY();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(player.playerName.length() + 8);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(player.playerName);
      out.writeShort((short)effectX);
      out.writeShort((short)effectY);
      out.flush();
      KhanhNguyen9872.enqueuePacket((byte)75, bytes.toByteArray());
      // Stored here and sent back by flushSkillTick when the tick is due.
      account.questFlags[23] = KhanhNguyen9872.getCellCount();
      long due = System.currentTimeMillis() / 1000L + Math.max(1, second);
      // questFlags holds ints, so a due time past Integer.MAX_VALUE is capped instead of wrapping
      // negative.
      account.questFlags[20] = due > 2147483647L ? Integer.MAX_VALUE : (int)due;
   }

   private static void refreshSkillState() {
      KhanhNguyen9872.markDirty();
      KhanhNguyen9872.refreshState();
   }

   /**
    * Packet layout: one skipped byte, an unsigned stat type 0..3 and an unsigned 16-bit amount,
    * spent from the delays pool; nothing happens before a class is joined.
    */
   static void allocateStatPoints(byte[] packet) throws Exception {
      if (packet == null || packet.length < 4) {
         return;
      }
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(packet));
      input.readByte();
      int statType = input.readUnsignedByte();
      int amount = input.readUnsignedShort();
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      if ((player.entityY & 255) == 0) {
         return;
      }
      if (statType < 0 || statType > 3 || amount <= 0) {
         return;
      }
      // The amount must not exceed the pool; with delays 30 and amount 12 on stat 0 at 15, that
      // stat becomes 27 and the pool 18.
      if (amount > (player.delays & '\uffff')) {
         KhanhNguyen9872.sendMessage("Bạn không đủ điểm tiềm năng.");
         return;
      }
      // Stats 0 and 1 are 16-bit and clamped to 32767; stats 2 and 3 are ints clamped to
      // Integer.MAX_VALUE.
      if (statType == 0) {
         player.delaySeconds = clampToShort((player.delaySeconds & '\uffff') + amount);
      } else if (statType == 1) {
         player.cooldownUntil = clampToShort((player.cooldownUntil & '\uffff') + amount);
      } else if (statType == 2) {
         player.entityExpireAt = clampToInt((long)player.entityExpireAt + (long)amount);
      } else {
         player.indexA = clampToInt((long)player.indexA + (long)amount);
      }
      player.delays = (short)((player.delays & '\uffff') - amount);
      ItemStats.incrementVersion(player);
      KhanhNguyen9872.markDirty();
      KhanhNguyen9872.refreshState();
      sendPotentialInfo();
      QuestManager.onNineTwo();
   }

   /**
    * Packet layout: one skipped byte, an unsigned 16-bit skill id and an unsigned byte of points,
    * spent from the chargeLocked pool to raise a known skill's level.
    */
   static void upgradeSkillLevel(byte[] packet) throws Exception {
      if (packet == null || packet.length < 4) {
         return;
      }
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(packet));
      input.readByte();
      int skillId = input.readUnsignedShort();
      int points = input.readUnsignedByte();
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      if ((player.entityY & 255) == 0) {
         return;
      }
      int knownIndex = findKnownSkillSlot(player, skillId);
      if (knownIndex < 0 || points <= 0) {
         return;
      }
      if (points > (player.chargeLocked & '\uffff')) {
         KhanhNguyen9872.sendMessage("Bạn không đủ điểm kỹ năng.");
         return;
      }
      SkillTable book = loadSkillBook(skillId);
      int newLevel = (player.recvIntsB[knownIndex] & 255) + points;
      // The book's versionMinor is the level cap checked here, and the new level must also have
      // its own row.
      if (book == null || newLevel > (book.versionMinor & 255)) {
         KhanhNguyen9872.sendMessage("Kỹ năng đã đạt cấp tối đa.");
         return;
      }
      int index = book.indexOfSlot(newLevel);
      if (index < 0) {
         return;
      }
      // The row's types value is the player level needed, the same bound findBestLevel applies.
      if ((book.types[index] & 255) > player.level) {
         KhanhNguyen9872.sendMessage("Trình độ không đủ yêu cầu.");
         return;
      }
      if (skillId >= 67 && skillId <= 72) {
         if (!FlagChecks.isCloneSummoned()) {
            KhanhNguyen9872.sendMessage("Hãy triệu hồi phân thân.");
            return;
         }
         // Clone skills also need a summoned clone of at least ten times the new level, so level 4
         // needs clone level 40.
         if (newLevel * 10 > FlagChecks.getCloneLevel()) {
            KhanhNguyen9872.sendMessage("Trình độ của phân thân không đủ yêu cầu.");
            return;
         }
      }
      // Level and points change only after every check has passed.
      player.recvIntsB[knownIndex] = (byte)newLevel;
      player.chargeLocked = (short)((player.chargeLocked & '\uffff') - points);
      ItemStats.incrementVersion(player);
      KhanhNguyen9872.markDirty();
      KhanhNguyen9872.refreshState();
      sendSkillList();
      QuestManager.onNineOne();
   }

   /**
    * Selects a known skill by the big-endian id in the first two bytes; an unknown id is ignored
    * and no packet is sent.
    */
   static void selectSkill(byte[] packet) throws Exception {
      if (packet == null || packet.length < 2) {
         return;
      }
      int skillId = (packet[0] & 255) << 8 | packet[1] & 255;
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      if (findKnownSkillSlot(player, skillId) >= 0) {
         player.mobTableTypeB = (short)skillId;
         ItemStats.incrementVersion(player);
         KhanhNguyen9872.markDirty();
      }
   }

   /**
    * Learns the skill an item maps to for the current class; returns false only when the item maps
    * to no skill, and otherwise true with a message, even when nothing is learned.
    */
   static boolean learnSkill(int itemIndex, int itemType) throws Exception {
      int rawId = itemType;
      int skillId = mapSkillId(rawId, KhanhNguyen9872.currentPlayerOrBot().entityY & 255);
      if (skillId < 0) {
         return false;
      }
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      if (findKnownSkillSlot(player, skillId) >= 0) {
         KhanhNguyen9872.sendMessage("Chiêu này đã học.");
         return true;
      }
      SkillTable book = loadSkillBook(skillId);
      if (book == null || (book.versionMajor & 255) != (player.entityY & 255)) {
         KhanhNguyen9872.sendMessage("Sách này không phù hợp với lớp hiện tại.");
         return true;
      }
      // New skills start at level 1 when the book has that row, else at level 0.
      int startIndex = book.indexOfSlot(1) >= 0 ? 1 : 0;
      int index = book.indexOfSlot(startIndex);
      // A full known-skill list returns without a message and without using up the item.
      if (index < 0 || player.expBoostLevel >= player.indexB.length) {
         return true;
      }
      player.indexB[player.expBoostLevel] = (byte)skillId;
      player.recvIntsB[player.expBoostLevel] = (byte)startIndex;
      player.expBoostLevel++;
      // Selection is set only when none exists and the book is castable (revision 1).
      if (player.mobTableTypeB < 0 && (book.revision & 255) == 1) {
         player.mobTableTypeB = (short)skillId;
      }
      ItemStats.incrementVersion(player);
      Inventory.clearSlot(player, itemIndex);
      KhanhNguyen9872.markDirty();
      KhanhNguyen9872.refreshState();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(4);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(-102);
      out.writeByte(itemIndex);
      out.writeShort(book.skillIds[index]);
      out.flush();
      // Subpacket -102 reports the consumed item slot and the row's skillIds value.
      KhanhNguyen9872.enqueuePacket((byte)-30, bytes.toByteArray());
      sendSkillList();
      QuestManager.onNineZero();
      return true;
   }

   /**
    * NPC indexes 9 to 11 are the three schools; npcId 1 joins a class and npcId 2 resets points.
    */
   static boolean handleSchoolAction(int npcIndex, int npcId, int menuIndex) throws Exception {
      if (npcIndex < 9 || npcIndex > 11) {
         return false;
      }
      if (npcId == 1 && menuIndex >= 0 && menuIndex < 2) {
         // Each school offers two class types: (npcIndex - 9) * 2 + menuIndex + 1, so NPC 10 with
         // menu 1 gives type 4.
         joinSchool((npcIndex - 9) * 2 + menuIndex + 1, npcIndex);
         return true;
      }
      if (npcId == 2 && menuIndex == 0) {
         resetPotentialPoints(npcIndex);
         return true;
      }
      if (npcId == 2 && menuIndex == 1) {
         resetSkillPoints(npcIndex);
         return true;
      }
      return false;
   }

   /**
    * Handles the six point item templates; returns false only for other templates, and true
    * otherwise, even when the item is not used.
    */
   static boolean usePointItem(int index, int tmplId) throws Exception {
      if (tmplId != 240 && tmplId != 241 && tmplId != 252 && tmplId != 253 && tmplId != 308 && tmplId != 309) {
         return false;
      }
      KhanhNguyen9872.Character account = KhanhNguyen9872.currentPlayer();
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      int count = account.itemCounts[index] & '\uffff';
      if (count <= 0) {
         return true;
      }
      int[] c = player.questFlags;
      // 240 and 241 each add one potential or skill reset to counters 74 and 75 with no cap; the
      // whole stack count is passed to consumeItem.
      if (tmplId == 240) {
         c[74]++;
         KhanhNguyen9872.markDirty();
         Inventory.consumeItem(index, count);
         KhanhNguyen9872.sendCommand(new StringBuffer("Số lần tẩy điểm tiềm năng của bạn là ").append(c[74]).toString());
         return true;
      } else if (tmplId == 241) {
         c[75]++;
         KhanhNguyen9872.markDirty();
         Inventory.consumeItem(index, count);
         KhanhNguyen9872.sendCommand(new StringBuffer("Số lần tẩy điểm kỹ năng của bạn là ").append(c[75]).toString());
         return true;
      } else {
         int counterIndex;
         int maxCount;
         // 253 and 309 grant 10 potential points, capped at 8 and 10 uses through counters 76 and
         // 78, which calcMaxSkillPoints adds back after a potential reset.
         if (tmplId != 252 && tmplId != 308) {
            counterIndex = tmplId == 253 ? 76 : 78;
            maxCount = tmplId == 253 ? 8 : 10;
            if (c[counterIndex] >= maxCount) {
               KhanhNguyen9872.sendMessage("Đã hết số lần sử dụng.");
               return true;
            }

            c[counterIndex]++;
            player.delays = clampToShort((player.delays & '\uffff') + 10);
            KhanhNguyen9872.markDirty();
            sendPotentialInfo();
            Inventory.consumeItem(index, count);
            KhanhNguyen9872.sendCommand("Bạn nhận được 10 điểm tiềm năng.");
            return true;
         } else {
            // 252 and 308 grant one skill point, capped at 3 and 10 uses through counters 77 and
            // 79, which resetSkillPoints adds back.
            counterIndex = tmplId == 252 ? 77 : 79;
            maxCount = tmplId == 252 ? 3 : 10;
            if (c[counterIndex] >= maxCount) {
               KhanhNguyen9872.sendMessage("Đã hết số lần sử dụng.");
               return true;
            }
            c[counterIndex]++;
            player.chargeLocked = clampToShort((player.chargeLocked & '\uffff') + 1);
            ItemStats.incrementVersion(player);
            KhanhNguyen9872.markDirty();
            sendSkillList();
            Inventory.consumeItem(index, count);
            KhanhNguyen9872.sendCommand("Bạn nhận được 1 điểm kỹ năng.");
            return true;
         }
      }
   }

   /**
    * Enrolls a character with no class into class type 1..6: needs level 10 or more, taskId at
    * least 9 with a negative taskStep, and nothing in equipIds[1].
    */
   static void joinSchool(int type, int schoolIndex) throws Exception {
      int index;
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      if ((player.entityY & 255) != 0) {
         BattleMenu.sendMessage(schoolIndex, "Con đã vào lớp từ trước rồi mà!");
         return;
      }
      if (player.level < 10 || player.taskId < 9 || player.taskStep >= 0) {
         BattleMenu.sendMessage(schoolIndex, "Con vẫn chưa đủ điều kiện để vào lớp (trình độ từ cấp 10 và làm xong nhiệm vụ tìm hiểu trường");
         return;
      }
      if (player.equipIds[1] >= 0) {
         BattleMenu.sendMessage(schoolIndex, "Con hãy gỡ bỏ tạp niệm bằng cách cất vũ khí đang sử dụng vào hành trang trước rồi hãy vào lớp học của ta.");
         return;
      }
      if (type >= 1 && type <= triggerSkillIds.length) {
         player.entityY = (byte)type;
         // Starting pools: level 12 gives 3 skill points and 120 in delays from calcHpForLevel.
         player.chargeLocked = clampToShort(player.level - 9);
         player.delays = clampToShort(calcHpForLevel(player.level));
         // Odd types (1, 3, 5) and even types start with different base stats.
         if (type != 1 && type != 3 && type != 5) {
            player.delaySeconds = 5;
            player.cooldownUntil = 5;
            player.entityExpireAt = 10;
            player.indexA = 10;
         } else {
            player.delaySeconds = 15;
            player.cooldownUntil = 5;
            player.entityExpireAt = 5;
            player.indexA = 5;
         }
         // The known-skill count and selection are reset here, because clearKnownSkills leaves the
         // count untouched.
         player.expBoostLevel = 0;
         player.mobTableTypeB = -1;
         clearKnownSkills(player);
         player.clearCounters();
         ItemStats.incrementVersion(player);
         index = type - 1;
         KhanhNguyen9872.markDirty();
         sendNamedPacket("OSkill", player.oSkillData);
         sendNamedPacket("KSkill", player.kSkillData);
         sendNamedPacket("CSkill", emptyBytes);
         String message = getSchoolWelcome(schoolIndex);
         if (message != null) {
            BattleMenu.sendMessage(schoolIndex, message);
         }

         sendSkillInfo();
         // Gives the two starter items for this class, the second with its option arrays.
         Inventory.addItem(triggerSkillIds[index], 1, true, (byte)0, bookIndices[index]);
         Inventory.addItemWithOptions(bookSkillIds[index], 1, true, (byte)0, bookIndices[index], -1L, bookLevels[index], bookCosts[index]);
         QuestManager.acceptRequest();
      }
   }

   /**
    * Resets potential points at the character's own school while counter 74 is positive: delays is
    * recomputed by calcMaxSkillPoints and the four stats return to class bases.
    */
   static void resetPotentialPoints(int schoolIndex) throws Exception {
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      if (!isEligibleSchool(player, schoolIndex)) {
         BattleMenu.sendMessage(schoolIndex, "Con không phải là học sinh của trường này, không thể tẩy điểm ở đây.");
         return;
      }
      int[] c = player.questFlags;
      if (c[74] <= 0) {
         BattleMenu.sendMessage(schoolIndex, "Số lần tẩy điểm tiềm năng của con đã hết.");
         return;
      }
      player.delays = clampToShort(calcMaxSkillPoints(player));
      // The low bit of the class type separates odd types 1, 3, 5 from even ones.
      if ((player.entityY & 1) == 1) {
         player.delaySeconds = 10;
         player.cooldownUntil = 5;
         player.entityExpireAt = 5;
         player.indexA = 5;
      } else {
         player.delaySeconds = 5;
         player.cooldownUntil = 5;
         player.entityExpireAt = 5;
         player.indexA = 10;
      }

      c[74]--;
      ItemStats.incrementVersion(player);
      KhanhNguyen9872.markDirty();
      KhanhNguyen9872.refreshState();
      sendPotentialInfo();
      if (c[74] > 0) {
          BattleMenu.sendMessage(schoolIndex, "Ta đã giúp con tẩy điểm tiềm năng. Con vẫn có thể tẩy thêm được " + c[74] + " lần tẩy tiềm năng nữa.");
      } else {
          BattleMenu.sendMessage(schoolIndex, "Ta đã giúp con tẩy điểm tiềm năng. Đây là lần cuối con được tẩy tiềm năng, hãy sử dụng cho thật tốt điểm tiềm năng nhé.");
      }
   }

   /**
    * Resets skill points at the character's own school while counter 75 is positive, returning
    * every known skill to level 1 (or 0 when the book lacks a level-1 row).
    */
   static void resetSkillPoints(int schoolIndex) throws Exception {
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      if (!isEligibleSchool(player, schoolIndex)) {
          BattleMenu.sendMessage(schoolIndex, "Con không phải là học sinh của trường này, không thể tẩy điểm ở đây.");
         return;
      }
      int[] c = player.questFlags;
      if (c[75] <= 0) {
          BattleMenu.sendMessage(schoolIndex, "Số lần tẩy điểm kỹ năng của con đã hết.");
         return;
      }
      // Points equal level minus 9 plus item-granted points, so level 30 with counters 2 and 1
      // gives 24.
      player.chargeLocked = clampToShort(player.level - 9 + c[77] + c[79]);

      for(int index = 0; index < player.expBoostLevel; ++index) {
         SkillTable book = loadSkillBook(player.indexB[index] & 255);
         player.recvIntsB[index] = (byte)(book != null && book.indexOfSlot(1) >= 0 ? 1 : 0);
      }

      c[75]--;
      ItemStats.incrementVersion(player);
      KhanhNguyen9872.markDirty();
      KhanhNguyen9872.refreshState();
      sendSkillList();
      sendNamedPacket("OSkill", player.oSkillData);
      sendNamedPacket("KSkill", player.kSkillData);
      sendNamedPacket("CSkill", player.mailIds);
      if (c[75] > 0) {
          BattleMenu.sendMessage(schoolIndex, "Ta đã giúp con tẩy điểm kỹ năng. Con vẫn có thể tẩy thêm được " + c[75] + " lần tẩy kỹ năng nữa.");
      } else {
          BattleMenu.sendMessage(schoolIndex, "Ta đã giúp con tẩy điểm kỹ năng. Đây là lần cuối con được tẩy kỹ năng, hãy sử dụng cho thật tốt điểm kỹ năng nhé.");
      }
   }

   /**
    * Subpacket -126: header, four base stats, class type, skill points, then potential points.
    */
   static void sendSkillInfo() throws Exception {
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(32);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(-126);
      writeSkillHeader(out, player);
      out.writeShort(player.delaySeconds);
      out.writeShort(player.cooldownUntil);
      out.writeInt(player.entityExpireAt);
      out.writeInt(player.indexA);
      out.writeByte(player.entityY);
      out.writeShort(player.chargeLocked);
      out.writeShort(player.delays);
      out.flush();
      KhanhNguyen9872.enqueuePacket((byte)-30, bytes.toByteArray());
   }

   /**
    * Subpacket -125: header, skill points, known count, then one short per known skill holding its
    * row's skillIds value, or 0 when the book or row is missing, so the count always matches the
    * shorts written.
    */
   static void sendSkillList() throws Exception {
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(-125);
      writeSkillHeader(out, player);
      out.writeShort(player.chargeLocked);
      out.writeByte(player.expBoostLevel);

      for(int index = 0; index < player.expBoostLevel; ++index) {
         SkillTable book = loadSkillBook(player.indexB[index] & 255);
         int levelSlot = book == null ? -1 : book.indexOfSlot(player.recvIntsB[index] & 255);
         int skillId = levelSlot < 0 ? 0 : (int)book.skillIds[levelSlot];
         out.writeShort(skillId);
      }

      out.flush();
      KhanhNguyen9872.enqueuePacket((byte)-30, bytes.toByteArray());
   }

   /**
    * Subpacket -109: header, potential points, then the four base stats.
    */
   static void sendPotentialInfo() throws Exception {
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(32);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(-109);
      writeSkillHeader(out, player);
      out.writeShort(player.delays);
      out.writeShort(player.delaySeconds);
      out.writeShort(player.cooldownUntil);
      out.writeInt(player.entityExpireAt);
      out.writeInt(player.indexA);
      out.flush();
      KhanhNguyen9872.enqueuePacket((byte)-30, bytes.toByteArray());
   }

   static void sendNamedPacket(String name, byte[] data) throws Exception {
      sendNamedPacketWithFlag(name, data, (byte)0);
   }

   /**
    * Subpacket -65: UTF name, int byte count, the raw bytes, then the flag byte.
    */
   static void sendNamedPacketWithFlag(String name, byte[] data, byte flag) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + name.length() + 10);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(-65);
      out.writeUTF(name);
      out.writeInt(data.length);
      out.write(data);
      out.writeByte(flag);
      out.flush();
      KhanhNguyen9872.enqueuePacket((byte)-30, bytes.toByteArray());
   }

   /**
    * Subpacket -124: header, sessionStart, both point pools, then the four base stats.
    */
   static void sendStatusInfo() throws Exception {
      KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayerOrBot();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(40);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(-124);
      writeSkillHeader(out, player);
      out.writeLong(player.sessionStart);
      out.writeShort(player.chargeLocked);
      out.writeShort(player.delays);
      out.writeShort(player.delaySeconds);
      out.writeShort(player.cooldownUntil);
      out.writeInt(player.entityExpireAt);
      out.writeInt(player.indexA);
      out.flush();
      KhanhNguyen9872.enqueuePacket((byte)-30, bytes.toByteArray());
   }

   static void onLevelChanged(int oldLevel, int newLevel) throws Exception {
      applyLevelGain(KhanhNguyen9872.currentPlayerOrBot(), oldLevel, newLevel);
   }

   /**
    * Grants points for levels gained, but only upward and only after a class is joined: 10
    * potential per level and one skill point per level above 9, both capped at 32767. From 8 to 12
    * that is 40 potential and 3 skill points.
    */
   static void applyLevelGain(KhanhNguyen9872.Character player, int oldLevel, int newLevel) throws Exception {
      if (player == null || newLevel <= oldLevel) {
         return;
      }
      int gained = newLevel - oldLevel;
      if ((player.entityY & 255) != 0) {
         player.delays = (short)Math.min(32767, (player.delays & '\uffff') + gained * 10);
      }

      if ((player.entityY & 255) != 0 && newLevel > 9) {
         int byLevel = newLevel - Math.max(oldLevel, 9);
         player.chargeLocked = (short)Math.min(32767, (player.chargeLocked & '\uffff') + Math.max(0, byLevel));
      }

      ItemStats.incrementVersion(player);
      KhanhNguyen9872.markDirty();
      sendStatusInfo();
   }

   /**
    * HP and MP maxima come from ItemStats.getStats for the character.
    */
   static int getMaxHp(KhanhNguyen9872.Character player) throws Exception {
      return ItemStats.getStats(player).maxHp;
   }

   static int getMaxMp(KhanhNguyen9872.Character player) throws Exception {
      return ItemStats.getStats(player).maxMp;
   }

   // The player's damage, the top of the roll that a hit on a monster draws from.
   static int getAttack(KhanhNguyen9872.Character player) throws Exception {
      return ItemStats.getStats(player).maxDamage;
   }

   static int getBuffBaseStat(KhanhNguyen9872.Character player) throws Exception {
      return ItemStats.getStats(player).buffBaseStat;
   }

   /**
    * Returns the skill id of the chosen bot page record, or -1 when the page is missing or wrongly
    * sized.
    */
   static int getCastedSkillId(int slot, int level, int slotIndex) throws Exception {
      SkillCast cast = prepareLevelCast(loadSkillPageForSlot(slot, level, 0), slot, level, slotIndex);
      return cast == null ? -1 : cast.skillId;
   }

   /**
    * Damage for a revision-1 skill at a level; a matching prepared cast is reused, otherwise the
    * row comes from findBestLevel, then the level-1 row, then row 0.
    */
   static int calcSkillDamage(int skillId, int level, int base, int a, int b) throws Exception {
      if (cachedCast.skillId == skillId && cachedLevel == level) {
         return calcDamage(cachedCast, base);
      }
      SkillTable book = loadSkillBook(skillId);
      if (book == null || (book.revision & 255) != 1) {
         return Math.max(1, base);
      }
      int index = findBestLevel(book, level);
      if (index < 0) {
         index = book.indexOfSlot(1);
      }
      if (index < 0) {
         index = 0;
      }
      // Same formula as calcDamage: base 200 with a 25 percent bonus and 30 flat gives 200 + 50 +
      // 30 = 280.
      long dmg = (long)Math.max(1, base);
      dmg += dmg * (long)book.cooldowns[index] / 100L;
      dmg += (long)book.durations[index];
      if (dmg < 1L) {
         return 1;
      }
      return dmg > 2147483647L ? Integer.MAX_VALUE : (int)dmg;
   }

   /**
    * Among rows whose types value is at most level, picks the one with the highest slots value,
    * the later row winning ties; -1 when none qualifies. Types {1, 5, 10} with slots {1, 2, 3} at
    * level 7 pick row 1.
    */
   private static int findBestLevel(SkillTable book, int level) {
      if (book == null) {
         return -1;
      }
      int bestIndex = -1;
      int bestSlots = -1;
      for(int i = 0; i < book.slots.length; ++i) {
         if ((book.types[i] & 255) <= level) {
            int slots = book.slots[i] & 255;
            if (slots > bestSlots || slots == bestSlots && i > bestIndex) {
               bestSlots = slots;
               bestIndex = i;
            }
         }
      }
      return bestIndex;
   }

   /**
    * Adds bonusB percent of the base (at least 1) and then bonusC, in long arithmetic, and clamps
    * the result to 1..Integer.MAX_VALUE.
    */
   static int calcDamage(SkillCast cast, int base) {
      if (cast == null) {
         return Math.max(1, base);
      }

      long dmg = (long)Math.max(1, base);
      dmg += dmg * (long)cast.bonusB / 100L;
      dmg += (long)cast.bonusC;
      if (dmg < 1L) {
         return 1;
      }

      return dmg > 2147483647L ? Integer.MAX_VALUE : (int)dmg;
   }

   /**
    * Returns the skillIds value for the character's current level of a known skill, or -1 when the
    * skill is unknown or its level has no row.
    */
   static short getSkillIdFor(KhanhNguyen9872.Character player, int skillId) throws Exception {
      int index = findKnownSkillSlot(player, skillId);
      if (index < 0) {
         return -1;
      }

      SkillTable book = loadSkillBook(skillId);
      int level = book == null ? -1 : book.indexOfSlot(player.recvIntsB[index] & 255);
      return level < 0 ? -1 : book.skillIds[level];
   }

   /**
    * Common prefix of the -30 subpackets: the speed byte and then two ints.
    */
   private static void writeSkillHeader(DataOutputStream out, KhanhNguyen9872.Character player) throws Exception {
      out.writeByte(ItemStats.getStats(player).moveSpeed);
      out.writeInt(getMaxHp(player));
      out.writeInt(getMaxMp(player));
   }

   /**
    * 10 per level, plus another 10 per level above each of 70, 80, 90 and 100; level 85 gives 850
    * + 150 + 50 = 1050.
    */
   private static int calcHpForLevel(int level) {
      int hp = level * 10;
      if (level >= 70) {
         hp += (level - 70) * 10;
      }

      if (level >= 80) {
         hp += (level - 80) * 10;
      }

      if (level >= 90) {
         hp += (level - 90) * 10;
      }

      if (level >= 100) {
         hp += (level - 100) * 10;
      }

      return hp;
   }

   /**
    * Potential pool after a reset: calcHpForLevel plus 10 per level above 130 and above 145, plus
    * 10 per potential item used; level 140 with counter 76 at 2 gives 3600 + 100 + 20 = 3720.
    */
   private static int calcMaxSkillPoints(KhanhNguyen9872.Character player) {
      int level = player.level;
      int points = calcHpForLevel(level);
      if (level >= 130) {
         points += (level - 130) * 10;
      }

      if (level >= 145) {
         points += (level - 145) * 10;
      }

      return points + 10 * (player.questFlags[76] + player.questFlags[78]);
   }

   private static boolean isEligibleSchool(KhanhNguyen9872.Character player, int schoolIndex) {
      int entity = player.entityY & 255;
      // Class types pair into schools: 1 and 2 belong to NPC 9, 3 and 4 to NPC 10, 5 and 6 to NPC
      // 11, matching the type formula in handleSchoolAction.
      int school = entity >= 1 && entity <= 6 ? (entity - 1) / 2 + 1 : 0;
      return schoolIndex == 9 && school == 1 || schoolIndex == 10 && school == 2 || schoolIndex == 11 && school == 3;
   }

   /**
    * Welcome text per school NPC index; null for any other index, so joinSchool then sends none.
    */
   private static String getSchoolWelcome(int school) {
      if (school == 11) {
         return "Chào mừng con đến với trường Haruna. Con hãy sử dụng vũ khí và đọc sách võ công mà ta tặng (mở Menu/Bản thân/Hành trang) để bước đầu chuẩn bị cho việc học tập";
      } else if (school == 9) {
         return "Chào mừng con đến với trường Hirosaki. Con hãy sử dụng vũ khí và đọc sách võ công mà ta tặng (mở Menu/Bản thân/Hành trang) để bước đầu chuẩn bị cho việc học tập";
      } else {
         return school == 10 ? "Chào mừng con đến với trường Ookaza. Con hãy sử dụng vũ khí và đọc sách võ công mà ta tặng (mở Menu/Bản thân/Hành trang) để bước đầu chuẩn bị cho việc học tập" : null;
      }
   }

   /**
    * Maps an item template to a skill id, -1 when unmatched: 40 to 93 give 1 to 54, 311 gives 55,
    * 375 gives 61, 547 gives 66 plus the class (69 for class 3) and only once a class is joined,
    * and 1125 to 1130 give 85 to 90.
    */
   private static int mapSkillId(int rawId, int entity) {
      if (rawId >= 40 && rawId <= 93) {
         return rawId - 39;
      } else if (rawId >= 311 && rawId <= 316) {
         return rawId - 311 + 55;
      } else if (rawId >= 375 && rawId <= 380) {
         return rawId - 375 + 61;
      } else if (rawId == 547 && entity >= 1 && entity <= 6) {
         return 66 + entity;
      } else if (rawId == 552) {
         return 73;
      } else if (rawId == 553) {
         return 78;
      } else if (rawId == 554) {
         return 75;
      } else if (rawId == 555) {
         return 76;
      } else if (rawId == 556) {
         return 74;
      } else if (rawId == 557) {
         return 77;
      } else if (rawId == 558) {
         return 79;
      } else if (rawId == 559) {
         return 83;
      } else if (rawId == 560) {
         return 81;
      } else if (rawId == 561) {
         return 82;
      } else if (rawId == 562) {
         return 80;
      } else if (rawId == 563) {
         return 84;
      } else {
         return rawId >= 1125 && rawId <= 1130 ? rawId - 1125 + 85 : -1;
      }
   }

   /**
    * Linear search of the used entries; ids are compared unsigned, so an id of 256 or more never
    * matches.
    */
   private static int findKnownSkillSlot(KhanhNguyen9872.Character player, int skillId) {
      for(int i = 0; i < player.expBoostLevel; ++i) {
         if ((player.indexB[i] & 255) == skillId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Clears the whole capacity, not just the used entries; ids become -1, which reads as 255 when
    * masked.
    */
   private static void clearKnownSkills(KhanhNguyen9872.Character player) {
      for(int i = 0; i < player.indexB.length; ++i) {
         player.indexB[i] = -1;
         player.recvIntsB[i] = 0;
      }

   }

   /**
    * A hit needs both the same id and a non-null table, so a failed parse is fetched and parsed
    * again on the next call; alternating between two ids parses on every call.
    */
   static SkillTable loadSkillBook(int skillId) throws Exception {
      // Keeps the most recently parsed skill book.
      if (skillId == cachedBookId && cachedSkillBook != null) {
         return cachedSkillBook;
      }
      byte[] data = skillWire.findShared(skillId);
      SkillTable book = SkillTable.parse(data);
      cachedBookId = skillId;
      cachedSkillBook = book;
      return book;
   }

   private static int readU16(byte[] data, int offset) {
      return (data[offset] & 255) << 8 | data[offset + 1] & 255;
   }

   private static int readI32(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   private static SkillTable getSkillBook(int skillId) throws Exception {
      return loadSkillBook(skillId);
   }

   /**
    * Negative values become 0 and anything above 32767 becomes 32767.
    */
   private static short clampToShort(int value) {
      return (short)Math.max(0, Math.min(32767, value));
   }

   private static int clampToInt(long value) {
      return (int)Math.max(0L, Math.min(2147483647L, value));
   }

   /**
    * Result of a prepared cast, filled by fillCast, setFallbackCast or prepareLevelCast; bonusA
    * acts as the cooldown in castSkill and bonusB, bonusC feed calcDamage.
    */
   static final class SkillCast {
      int skillId;
      int levelIndex;
      int castSource;
      int castType;
      int maxLevel;
      int power;
      int delay;
      int mpCost;
      int bonusA;
      int bonusB;
      int bonusC;
      int duration;
   }

   /**
    * Result of prepareEffect; skillId and levelIndex let getEffectValue and getEffectRate go back
    * to the book row.
    */
   static final class SkillRef {
      int skillId;
      int levelIndex;
      int castSource;
      int castType;
      int minValue;
      int maxValue;
      int cost;
      int extra;
   }
}
