/*
 * Runs a seasonal event that shows up to three roaming event NPCs on fixed maps and handles the
 * event's crafting, item-opening, exchange and ranking menus. A periodic update() moves, relocates
 * and animates the NPCs through static per-index arrays. refreshSelected() keeps at most one of
 * them spawned for the player's current map and zone slot, enqueuing create, move and remove
 * packets as that choice changes. Menu action codes from showCraftMenu and showPlantMenu are
 * routed by handleAction, and a numeric dialog answer comes back through handleInput into
 * exchangeItems. Item grants are drawn from weighted tables in a blob store keyed by string hash,
 * and progress is kept at fixed indices of the player's questFlags array. All state is static, so
 * reset() must run when a new session starts, and enable() or start() must run before update()
 * does any work.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds only static state and static methods; the private constructor below keeps it from being
 * instantiated.
 */
final class LunarNewYearEvent {
   static final int NPC_VENDOR_ID = 33;
   static final int NPC_MAI_TREE_ID = 41;
   private static final int ITEM_GLUTINOUS_RICE = 639;
   private static final int ITEM_GREEN_BEAN = 638;
   private static final int ITEM_LEAF_WRAP = 640;
   private static final int ITEM_BAMBOO_STRIP = 641;
   private static final int ITEM_PORK = 642;
   private static final int ITEM_BANH_CHUNG = 643;
   private static final int ITEM_BANH_TET = 644;
   private static final int ITEM_MAI_BRANCH = 646;
   private static final int ITEM_FIREWORK = 674;
   private static final int ITEM_LUCKY_ENVELOPE = 582;
   private static final int SKILL_ID_EVENT_A = 382;
   private static final int SKILL_ID_SPARK = 478;
   private static final int ITEM_FIREWORK_BOX = 676;
   private static final int MONSTER_ID_A = 778;
   private static final int MONSTER_ID_B = 849;
   private static final int MONSTER_ID_C = 799;
   private static final int MONSTER_ID_D = 800;
   private static final int MONSTER_ID_E = 798;
   private static final int MONSTER_ID_F = 850;
   private static final int MONSTER_ID_G = 851;
   private static final int MONSTER_ID_H = 781;
   private static final int MONSTER_ID_I = 830;
   private static final int PET_ID = 1076;
   private static final int MONSTER_ID_J = 806;
   private static final int MONSTER_ID_K = 805;
   private static final int TET_COSTUME_MALE = 1083;
   private static final int TET_COSTUME_FEMALE = 1084;
   private static final int ITEM_NEW_YEAR_GIFT = 797;
   private static final int ITEM_VILLAGE_CHEST = 921;
   private static final int MONSTER_ID_L = 802;
   private static final int MONSTER_ID_M = 803;
   private static final int MONSTER_ID_N = 804;
   private static final int ITEM_CAKE_FLAG_A = 337;
   private static final int ITEM_CAKE_FLAG_B = 338;
   private static final int ITEM_RECIPE_A = 407;
   private static final int ITEM_RECIPE_B = 408;
   private static final int KIND_ID_A = 4;
   private static final int KIND_ID_B = 26;
   private static final int ITEM_SPECIAL_A = 225;
   private static final int ITEM_SPECIAL_B = 226;
   private static final int ITEM_SPECIAL_C = 231;
   private static final int TET_ITEM_1 = 568;
   private static final int TET_ITEM_2 = 569;
   private static final int TET_ITEM_3 = 570;
   private static final int TET_ITEM_4 = 571;
   /**
    * Membership list checked by isTetItem; the order differs from numeric order, but only
    * membership matters.
    */
   private static final int[] TET_ITEM_IDS = new int[]{568, 569, 571, 570};
   /**
    * Pool used by giveRewardBag, which draws one entry uniformly through the session helper's
    * nextRandom over these 8 ids.
    */
   private static final int[] CAKE_RECIPE_ITEM_IDS = new int[]{1052, 1049, 1050, 1053, 1054, 1048, 1051, 1055};
   /**
    * 24 × 3,600,000 ms; the 15- and 30-day values below are 15 and 30 times this, and the same
    * values appear as literals in exchangeCake and giveRewardBag.
    */
   private static final long ONE_DAY_MILLIS = 86400000L;
   private static final long FIFTEEN_DAYS_MILLIS = 1296000000L;
   private static final long THIRTY_DAYS_MILLIS = 2592000000L;
   private static final int MAX_COUNT = 9999;
   private static final int MAX_BAG_SLOTS = 10;
   /**
    * Indices into the player's questFlags array, reached through counters(); addCounters writes 70
    * to 73, while canTakeEnvelope and takeEnvelope cap index 113 at 10.
    */
   static final int COUNTER_LUCKY_MONEY = 70;
   static final int COUNTER_BANH_CHUNG_MADE = 71;
   static final int COUNTER_BANH_TET_MADE = 72;
   static final int COUNTER_FIREWORK_SHOT = 73;
   static final int COUNTER_ENVELOPES_TAKEN = 113;
   /**
    * Parallel arrays indexed by NPC slot 0..2: map id, NPC id, name, look parts and home
    * coordinates all share one index, so adding an NPC means extending each of them and the size-3
    * state arrays below in step.
    */
   private static final int[] TREE_TYPE_IDS = new int[]{1, 72, 27};
   private static final int[] NPC_IDS = new int[]{-150001, -150072, -150027};
   private static final String[] NPC_NAMES = new String[]{"C\u00f4 Toyotomi", "Th\u1ea7y Ookamesama", "Th\u1ea7y Kazeto"};
   private static final short[] NPC_LOOK_A = new short[]{44, 53, 65};
   private static final short[] NPC_LOOK_B = new short[]{45, 54, 66};
   private static final short[] NPC_LOOK_C = new short[]{46, 55, 67};
   private static final short[] NPC_BASE_X = new short[]{1207, 1426, 502};
   private static final short[] NPC_BASE_Y = new short[]{168, 552, 408};
   private static final String[] GREETING_MESSAGES = new String[]{"Ch\u00fac m\u1eebng n\u0103m m\u1edbi 2023", "Xu\u00e2n n\u00e0y h\u01a1n h\u1eb3n m\u1ea5y xu\u00e2n qua.", "V\u1ea1n s\u1ef1 an khang v\u1ea1n s\u1ef1 l\u00e0nh.", "Ph\u00fac l\u1ed9c \u0111\u01b0a nhau \u0111\u1ebfn t\u1eebng nh\u00e0. V\u00e0i l\u1eddi cung ch\u00fac t\u00e2n ni\u00ean m\u1edbi.", "V\u1ea1n s\u1ef1 nh\u01b0 \u00fd, t\u1ec9 s\u1ef1 nh\u01b0 m\u01a1, tri\u1ec7u tri\u1ec7u b\u1ea5t ng\u1edd, kh\u00f4ng ch\u1edd c\u0169ng \u0111\u1ebfn.", "Hoa \u0111\u00e0o n\u1edf, chim \u00e9n v\u1ec1, m\u00f9a xu\u00e2n l\u1ea1i \u0111\u1ebfn.", "Ch\u00fac m\u1ed9t n\u0103m m\u1edbi: ngh\u00ecn s\u1ef1 nh\u01b0 \u00fd, v\u1ea1n s\u1ef1 nh\u01b0 m\u01a1, tri\u1ec7u s\u1ef1 b\u1ea5t ng\u1edd, t\u1ef7 l\u1ea7n h\u1ea1nh ph\u00fac.", "Ch\u00fac n\u0103m m\u1edbi s\u1ee9c kh\u1ecfe d\u1ebbo dai, c\u00f4ng vi\u1ec7c thu\u1eadn l\u1ee3i th\u0103ng ti\u1ebfn d\u00e0i d\u00e0i, phi nh\u1eefng n\u01b0\u1edbc \u0111\u1ea1i ti\u1ebfn t\u1edbi th\u00e0nh c\u00f4ng."};
   private static final String MAI_TREE_MESSAGE = "Ch\u00fac m\u1eebng n\u0103m m\u1edbi, c\u00e1c con h\u00e3y t\u1edbi g\u1ed1c c\u00e2y mai t\u1ea1i c\u00e1c tr\u01b0\u1eddng \u0111\u1ec3 nh\u1eadn qu\u00e1 nh\u00e9";
   private static final long TICK_FAST_MILLIS = 2000L;
   private static final long TICK_5S_MILLIS = 5000L;
   private static final long TICK_10S_MILLIS = 10000L;
   private static final long TICK_MINUTE_MILLIS = 60000L;
   private static final int MAX_SCORE = 2000000;
   /**
    * Chosen sub-area for each NPC, stored as a byte and always read unsigned with & 255 before
    * comparing with a zone slot.
    */
   private static final byte[] NPC_STATE_BYTES = new byte[3];
   private static final short[] NPC_X = new short[3];
   private static final short[] NPC_Y = new short[3];
   /**
    * Absolute System.currentTimeMillis() deadlines, one per NPC, for the move, chat, effect and
    * relocation timers in update().
    */
   private static final long[] NEXT_MOVE_TIME = new long[3];
   private static final long[] NEXT_SPEAK_TIME = new long[3];
   private static final long[] NEXT_EFFECT_TIME = new long[3];
   private static final long[] NEXT_RESPAWN_TIME = new long[3];
   /**
    * initialized gates the one-time setup in initState; active is set by enable() and start();
    * greetedOnce limits the opening greeting to one per reset().
    */
   private static boolean initialized;
   private static boolean active;
   private static boolean greetedOnce;
   /**
    * Index of the NPC currently spawned for the player, or -1 when none is shown; every create and
    * remove packet goes through a change of this value.
    */
   private static int selectedIndex = -1;
   /**
    * State of the local linear congruential generator; reset() reseeds it from the session id, so
    * each session gets its own sequence.
    */
   private static int randomSeed = 539164962;
   /**
    * Action codes paired with menu labels in BattleMenu.openMenu and dispatched in handleAction,
    * which compares them as literals of the same values.
    */
   private static final int ACTION_MENU_ROOT = 41000;
   private static final int ACTION_MOONCAKE_SHOW = 41001;
   private static final int ACTION_MOONCAKE_MAKE = 41002;
   private static final int ACTION_FIREWORK_MAKE = 41003;
   private static final int ACTION_EXCHANGE_CAKE = 41004;
   private static final int ACTION_LANTERN_MENU = 41005;
   private static final int ACTION_LANTERN_XU = 41006;
   private static final int ACTION_LANTERN_500 = 41007;
   private static final int ACTION_RANKING_MENU = 41008;
   private static final int ACTION_RANKING_TOP = 41009;
   private static final int ACTION_REWARD_MENU = 41010;
   private static final int ACTION_LUCKY_TOP = 41011;
   private static final int ACTION_LUCKY_REWARD = 41012;
   private static final int ACTION_BANH_TOP = 41013;
   private static final int ACTION_BANH_REWARD = 41014;
   private static final int ACTION_RECIPE_GUIDE = 41015;
   private static final int ACTION_PLUM_TAKE = 41016;
   private static final int ACTION_PLUM_GUIDE = 41017;
   private static final int PHASE_IDLE = 0;
   private static final int PHASE_WAITING = 1;
   private static final int PHASE_DONE = 2;
   /**
    * Blob store opened by name; hasKey and findItemByKey look entries up by String.hashCode() of a
    * key such as "EVENT_GOLD".
    */
   private static final BlobStore RECIPE_TABLE = new BlobStore("event_wire");
   /**
    * Parallel map-id and coordinate arrays checked by isNearTree; the first three entries match
    * the maps and home positions of the three NPCs.
    */
   private static final int[] SPOT_IDS = new int[]{72, 27, 1, 22, 10, 32, 17, 38, 43, 48, 162, 138};
   private static final short[] SPOT_X = new short[]{1426, 502, 1207, 1427, 621, 1804, 320, 626, 360, 921, 583, 611};
   private static final short[] SPOT_Y = new short[]{552, 408, 168, 264, 288, 384, 288, 312, 360, 408, 408, 312};
   /**
    * Set together by startChooseTarget and cleared together by handleInput; -1 in pendingIndex
    * means no craft dialog is waiting for an answer.
    */
   private static int pendingIndex = -1;
   private static int pendingTick = -1;

   private LunarNewYearEvent() {
   }

   /**
    * Returns every flag to its starting value so the next enable() or start() rebuilds NPC state
    * through initState and can greet again.
    */
   static void reset() {
      pendingIndex = -1;
      pendingTick = -1;
      initialized = false;
      active = false;
      greetedOnce = false;
      selectedIndex = -1;
      // XOR with the session id gives each session a different NPC movement and chat sequence from
      // the same base constant.
      randomSeed = 0x20230122 ^ KhanhNguyen9872.sessionId();
   }

   /**
    * Marks the event active, builds NPC state if needed, sends the greeting once per reset while
    * the event calendar allows it, then spawns the NPC matching the current map and zone if any.
    */
   static void enable() throws Exception {
      active = true;
      initState();
      if (EventCalendar.isEvent1Active() && !greetedOnce) {
         for(int i = 0; i < NPC_NAMES.length; ++i) {
            KhanhNguyen9872.sendLabeledPair(NPC_NAMES[i], "Ch\u00fac m\u1eebng n\u0103m m\u1edbi, c\u00e1c con h\u00e3y t\u1edbi g\u1ed1c c\u00e2y mai t\u1ea1i c\u00e1c tr\u01b0\u1eddng \u0111\u1ec3 nh\u1eadn qu\u00e1 nh\u00e9");
         }

         greetedOnce = true;
      }

      refreshSelected();
   }

   /**
    * Clearing selectedIndex before refreshSelected makes a create packet go out even when the same
    * NPC was already selected, since refreshSelected only sends when the index changes; no remove
    * is sent for the old one.
    */
   static void start() throws Exception {
      active = true;
      selectedIndex = -1;
      // Clears existing drops with the false flag before the NPC is re-created.
      DropManager.clearWire(false);
      initState();
      refreshSelected();
   }

   /**
    * Hiding removes the spawned NPC and clears drops even when the event is inactive; showing
    * re-spawns only when active. Any exception is swallowed, so a failing packet leaves
    * selectedIndex as it was at that point.
    */
   static void setActive(boolean visible) {
      try {
         initState();
         if (!visible) {
            if (selectedIndex >= 0) {
               sendRemove(selectedIndex);
            }

            selectedIndex = -1;
            DropManager.clearWire(true);
         } else if (active) {
            refreshSelected();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Called periodically; for each of the three NPCs, checks four independent timers and acts only
    * on the ones whose deadline has passed, sending packets only for the NPC that is spawned.
    */
   static void update() {
      if (active && EventCalendar.isEvent1Active()) {
         try {
            initState();
            long now = System.currentTimeMillis();

            for(int i = 0; i < TREE_TYPE_IDS.length; ++i) {
               // Movement runs every 2,000 ms for every NPC so positions stay current even when
               // not shown; only the spawned one gets a move packet.
               if (now >= NEXT_MOVE_TIME[i]) {
                  NEXT_MOVE_TIME[i] = now + 2000L;
                  randomizePosition(i);
                  if (selectedIndex == i) {
                     sendUpdate(i);
                  }
               }

               // Every 60,000 ms the NPC moves to a new random sub-area; a spawned NPC says
               // farewell and is removed first so refreshSelected can re-create it if the new area
               // still matches.
               if (now >= NEXT_RESPAWN_TIME[i]) {
                  NEXT_RESPAWN_TIME[i] = now + 60000L;
                  boolean wasSelected = selectedIndex == i;
                  if (wasSelected) {
                     KhanhNguyen9872.sendNpcChat(NPC_IDS[i], "Ta \u0111i khu kh\u00e1c ph\u00e1t ti\u1ebfp \u0111\u00e2y, t\u1ea1m bi\u1ec7t c\u00e1c con");
                     sendRemove(i);
                     selectedIndex = -1;
                  }

                  int areaCount = ServerMessageHandler.zoneSubAreaCount(TREE_TYPE_IDS[i]);
                  // Uniform pick in 0..areaCount-1, e.g. 5 sub-areas give 0..4; a map reporting no
                  // sub-areas keeps the NPC in area 0.
                  NPC_STATE_BYTES[i] = (byte)(areaCount <= 0 ? 0 : nextRandom(areaCount));
                  // Drops are cleared only when the NPC was shown and its new area no longer
                  // matches the zone the player is in.
                  if (wasSelected && (NPC_STATE_BYTES[i] & 255) != ServerMessageHandler.getZoneSlot()) {
                     DropManager.clearWire(true);
                  }

                  refreshSelected();
               } else {
                  if (now >= NEXT_EFFECT_TIME[i]) {
                     NEXT_EFFECT_TIME[i] = now + 10000L;
                     if (selectedIndex == i) {
                        // One or two drops per 10-second effect tick.
                        int dropCount = 1 + nextRandom(2);

                        for(int j = 0; j < dropCount; ++j) {
                           // The offset is j·6 with alternating sign, so j=0 stays at the NPC's x
                           // and j=1 lands 6 pixels to the left.
                           DropManager.tryAddWire(382, (short)(NPC_X[i] + j * 6 * (j % 2 == 0 ? 1 : -1)), NPC_Y[i]);
                        }

                        KhanhNguyen9872.sendSlotAction(0, NPC_X[i], NPC_Y[i], 0, 5);
                     }
                  }

                  if (now >= NEXT_SPEAK_TIME[i]) {
                     NEXT_SPEAK_TIME[i] = now + 5000L;
                     if (selectedIndex == i) {
                        // Picks a greeting uniformly from the 8 messages every 5 seconds while the
                        // NPC is spawned.
                        KhanhNguyen9872.sendNpcChat(NPC_IDS[i], GREETING_MESSAGES[nextRandom(GREETING_MESSAGES.length)]);
                     }
                  }
               }
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Returns 1 only when the map hosts one of the NPCs and that NPC's current sub-area equals the
    * given slot; otherwise, or while the event is off, returns 0.
    */
   static int hasState(int mapId, int slot) throws Exception {
      if (!EventCalendar.isEvent1Active()) {
         return 0;
      } else {
         initState();
         int index = indexOf(mapId);
         return index >= 0 && (NPC_STATE_BYTES[index] & 255) == slot ? 1 : 0;
      }
   }

   /**
    * Appends one 12-byte record (int id, short x, short y, int value) for the spawned NPC and
    * returns the number of records written, 0 or 1; a non-null filter that lacks the NPC's id
    * suppresses it.
    */
   static int writeSelected(DataOutputStream out, int[] allowedIds) throws Exception {
      if (EventCalendar.isEvent1Active() && selectedIndex >= 0) {
         int index = selectedIndex;
         if (allowedIds != null && !contains(allowedIds, NPC_IDS[index])) {
            return 0;
         } else {
            out.writeInt(NPC_IDS[index]);
            out.writeShort(NPC_X[index]);
            out.writeShort(NPC_Y[index]);
            out.writeInt(2000000);
            return 1;
         }
      } else {
         return 0;
      }
   }

   static boolean handlePacket(byte type, byte[] data) throws Exception {
      if (!EventCalendar.isEvent1Active()) {
         return false;
      } else {
         initState();
         // A negative index means the packet names none of this event's NPCs, so false lets other
         // handlers process it.
         int index = parseIndex(data);
         if (index < 0) {
            return false;
         } else if (type == 93) {
            sendInfo(index);
            return true;
         } else if (type == 94) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Allows an envelope while counter 113 is below 10 and otherwise sends the limit message.
    */
   static boolean canTakeEnvelope() throws Exception {
      if (counters()[113] < 10) {
         return true;
      } else {
         KhanhNguyen9872.sendMessage("M\u1ed7i ng\u01b0\u1eddi ch\u1ec9 \u0111\u01b0\u1ee3c nh\u1eadn t\u1ed1i \u0111a 10 bao l\u00ec x\u00ec.");
         return false;
      }
   }

   /**
    * Increments counter 113 only below 10, but marks the player dirty and refreshes state even
    * when the cap is already reached.
    */
   static void takeEnvelope() {
      if (counters()[113] < 10) {
         counters()[113]++;
      }

      KhanhNguyen9872.markDirty();
      KhanhNguyen9872.refreshState();
   }

   /**
    * Runs once until reset(): picks each NPC's sub-area, places it at its home position and arms
    * its timers.
    */
   private static void initState() throws Exception {
      if (!initialized) {
         long now = System.currentTimeMillis();

         for(int i = 0; i < TREE_TYPE_IDS.length; ++i) {
            int areaCount = ServerMessageHandler.zoneSubAreaCount(TREE_TYPE_IDS[i]);
            NPC_STATE_BYTES[i] = (byte)(areaCount <= 0 ? 0 : nextRandom(areaCount));
            NPC_X[i] = NPC_BASE_X[i];
            NPC_Y[i] = NPC_BASE_Y[i];
            // Zero deadlines make movement and chat fire on the first update(), while effects wait
            // 10 s and relocation waits 60 s from now.
            NEXT_MOVE_TIME[i] = 0L;
            NEXT_SPEAK_TIME[i] = 0L;
            NEXT_EFFECT_TIME[i] = now + 10000L;
            NEXT_RESPAWN_TIME[i] = now + 60000L;
         }

         initialized = true;
      }
   }

   /**
    * Works out which NPC belongs on the player's current map and zone slot and sends packets only
    * when that differs from selectedIndex, so repeated calls with no change send nothing.
    */
   private static void refreshSelected() throws Exception {
      if (active && EventCalendar.isEvent1Active()) {
         int mapId = KhanhNguyen9872.getSlot();
         int index = indexOf(mapId);
         // Being on the NPC's map is not enough; the zone slot must also equal the NPC's chosen
         // sub-area.
         if (index >= 0 && (NPC_STATE_BYTES[index] & 255) != ServerMessageHandler.getZoneSlot()) {
            index = -1;
         }

         if (selectedIndex != index) {
            // The old NPC is removed before the new one is created, so at most one event NPC is on
            // screen.
            if (selectedIndex >= 0) {
               sendRemove(selectedIndex);
            }

            selectedIndex = index;
            if (index >= 0) {
               sendCreate(index);
            }

         }
      }
   }

   /**
    * Linear search of the three map ids; returns the NPC index or -1.
    */
   private static int indexOf(int mapId) {
      for(int i = 0; i < TREE_TYPE_IDS.length; ++i) {
         if (TREE_TYPE_IDS[i] == mapId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Moves the NPC 10 to 50 pixels left or right of its home x and clamps to 24 pixels inside the
    * map; e.g. home 1207, roll 20 and direction -1 gives x = 1207 - 30 = 1177.
    */
   private static void randomizePosition(int index) throws Exception {
      int direction = nextRandom(2) == 0 ? -1 : 1;
      int x = NPC_BASE_X[index] + (10 + nextRandom(41)) * direction;
      // The right-hand clamp applies only when the map width leaves maxX at 24 or more, so a zero
      // or tiny width keeps just the left bound.
      int maxX = KhanhNguyen9872.getWidthPixels(TREE_TYPE_IDS[index]) - 24;
      if (x < 24) {
         x = 24;
      }

      if (maxX >= 24 && x > maxX) {
         x = maxX;
      }

      NPC_X[index] = (short)x;
      // One time in five the NPC is drawn 72 pixels above its home y; otherwise it sits at home y.
      NPC_Y[index] = (short)(NPC_BASE_Y[index] - (nextRandom(5) == 0 ? 72 : 0));
   }

   /**
    * Builds the create packet (type 3) from the NPC's id, name, look parts and current position;
    * the field order and count are what the receiver parses, so fields cannot be added or
    * reordered alone.
    */
   private static void sendCreate(int index) throws Exception {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(96);
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeInt(NPC_IDS[index]);
      out.writeUTF("");
      out.writeBoolean(false);
      out.writeByte(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeShort(NPC_LOOK_A[index]);
      out.writeUTF(NPC_NAMES[index]);
      out.writeInt(2000000);
      out.writeInt(2000000);
      out.writeByte(150);
      out.writeShort(-1);
      out.writeShort(NPC_LOOK_B[index]);
      out.writeShort(NPC_LOOK_C[index]);
      out.writeByte(-1);
      out.writeShort(NPC_X[index]);
      out.writeShort(NPC_Y[index]);
      out.writeShort(0);
      out.writeShort(0);
      out.writeByte(0);
      out.writeBoolean(true);
      out.writeBoolean(false);
      out.writeShort(NPC_LOOK_A[index]);
      out.writeShort(-1);
      out.writeShort(NPC_LOOK_B[index]);
      out.writeShort(NPC_LOOK_C[index]);

      // Ten trailing -1 shorts complete the record.
      for(int i = 0; i < 10; ++i) {
         out.writeShort(-1);
      }

      out.flush();
      KhanhNguyen9872.enqueuePacket((byte)3, buffer.toByteArray());
   }

   /**
    * Type 2 packet whose body is just the NPC id as a 4-byte big-endian int.
    */
   private static void sendRemove(int index) throws Exception {
      byte[] data = new byte[4];
      writeIntBigEndian(data, 0, NPC_IDS[index]);
      KhanhNguyen9872.enqueuePacket((byte)2, data);
   }

   /**
    * Type 1 move packet of 8 bytes packed by hand in big-endian order, matching DataOutputStream;
    * e.g. x 1207 = 0x04B7 becomes bytes 0x04, 0xB7.
    */
   private static void sendUpdate(int index) throws Exception {
      byte[] data = new byte[8];
      writeIntBigEndian(data, 0, NPC_IDS[index]);
      data[4] = (byte)(NPC_X[index] >> 8);
      data[5] = (byte)NPC_X[index];
      data[6] = (byte)(NPC_Y[index] >> 8);
      data[7] = (byte)NPC_Y[index];
      KhanhNguyen9872.enqueuePacket((byte)1, data);
   }

   /**
    * Reply to packet type 93, sent back as type 93 with the NPC's id, name and look followed by a
    * fixed block of constant fields whose layout must stay as written.
    */
   private static void sendInfo(int index) throws Exception {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(128);
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeInt(NPC_IDS[index]);
      out.writeUTF(NPC_NAMES[index]);
      out.writeShort(NPC_LOOK_A[index]);
      out.writeByte(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeInt(2000000);
      out.writeInt(2000000);
      out.writeInt(0);
      out.writeInt(0);
      out.writeByte(0);
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(0);
      out.writeInt(0);
      out.writeInt(0);

      int i;
      for(i = 0; i < 6; ++i) {
         out.writeShort(0);
      }

      out.writeByte(150);
      out.writeShort(321);
      out.writeUTF("");

      for(i = 0; i < 11; ++i) {
         out.writeShort(0);
      }

      for(i = 0; i < 5; ++i) {
         out.writeByte(0);
      }

      for(i = 0; i < 16; ++i) {
         out.writeShort(-1);
      }

      for(i = 0; i < 16; ++i) {
         out.writeShort(-1);
      }

      out.flush();
      KhanhNguyen9872.enqueuePacket((byte)93, buffer.toByteArray());
   }

   // Matches the packet against an NPC either by its UTF name or by its leading int id.
   private static int parseIndex(byte[] data) {
      if (data == null) {
         return -1;
      } else {
         int value;
         if (data.length >= 2) {
            // Reads the first two bytes as the unsigned length prefix that DataInputStream.readUTF
            // expects.
            value = (data[0] & 255) << 8 | data[1] & 255;
            // The name path is tried only when the declared length fits the packet; an id like
            // -150001 starts with bytes 0xFF 0xFD, a length of 65533, so short id packets skip
            // straight to the int match.
            if (value >= 0 && value + 2 <= data.length) {
               try {
                  String name = (new DataInputStream(new ByteArrayInputStream(data))).readUTF();

                  for(int i = 0; i < NPC_NAMES.length; ++i) {
                     if (NPC_NAMES[i].equals(name)) {
                        return i;
                     }
                  }
               } catch (Exception e) {
               }
            }
         }

         // Falls back to reading the first four bytes as a big-endian NPC id; packets shorter than
         // 4 bytes that matched no name give -1.
         if (data.length >= 4) {
            value = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;

            for(int i = 0; i < NPC_IDS.length; ++i) {
               if (NPC_IDS[i] == value) {
                  return i;
               }
            }

            return -1;
         } else {
            return -1;
         }
      }
   }

   /**
    * Linear membership test used by writeSelected's id filter.
    */
   private static boolean contains(int[] values, int value) {
      for(int i = 0; i < values.length; ++i) {
         if (values[i] == value) {
            return true;
         }
      }

      return false;
   }

   // Linear congruential generator for the NPC movement and chat.
   private static int nextRandom(int bound) {
      // A bound of 0 or 1 returns 0 without advancing the seed, so such calls leave the sequence
      // unchanged.
      if (bound <= 1) {
         return 0;
      } else {
         // The int product wraps modulo 2^32; masking with 2147483647 clears the sign bit so the
         // remainder falls in 0..bound-1.
         randomSeed = randomSeed * 1103515245 + 12345;
         return (randomSeed & 2147483647) % bound;
      }
   }

   /**
    * Writes value as 4 big-endian bytes at offset; the caller supplies an array with room for
    * offset + 4.
    */
   private static void writeIntBigEndian(byte[] data, int offset, int value) {
      data[offset] = (byte)(value >> 24);
      data[offset + 1] = (byte)(value >> 16);
      data[offset + 2] = (byte)(value >> 8);
      data[offset + 3] = (byte)value;
   }

   /**
    * Labels and action codes are paired by position, so both arrays must change together.
    */
   static void showCraftMenu(int npcId) throws Exception {
      BattleMenu.openMenu(npcId, new String[]{"L\u00e0m b\u00e1nh", "L\u00e0m ph\u00e1o hoa", "\u00c1o d\u00e0i", "\u0110\u1ed5i l\u1ed3ng \u0111\u00e8n", "\u0110ua TOP", "H\u01b0\u1edbng d\u1eabn"}, new int[]{41000, 41003, 41004, 41005, 41008, 41015});
   }

   static void showPlantMenu(int npcId) throws Exception {
      BattleMenu.openMenu(npcId, new String[]{"May m\u1eafn \u0111\u1ea7u xu\u00e2n", "H\u01b0\u1edbng d\u1eabn"}, new int[]{41016, 41017});
   }

   /**
    * Routes a menu action; each case first checks the NPC id (33 for the crafting vendor, 41 for
    * the tree) and returns false on a mismatch so another handler can try. Codes 41000, 41005,
    * 41008, 41009 and 41010 only open submenus that lead to further codes.
    */
   static boolean handleAction(int npcId, int action) throws Exception {
      switch(action) {
      case 41000:
         if (npcId != 33) {
            return false;
         }

         BattleMenu.openMenu(npcId, new String[]{"B\u00e1nh ch\u01b0ng", "B\u00e1nh t\u00e9t"}, new int[]{41001, 41002});
         return true;
      case 41001:
         if (npcId != 33) {
            return false;
         }

         startChooseTarget(0, "B\u00e1nh ch\u01b0ng");
         return true;
      case 41002:
         if (npcId != 33) {
            return false;
         }

         startChooseTarget(1, "B\u00e1nh t\u00e9t");
         return true;
      case 41003:
         if (npcId != 33) {
            return false;
         }

         startChooseTarget(2, "L\u00e0m ph\u00e1o hoa");
         return true;
      case 41004:
         if (npcId != 33) {
            return false;
         }

         exchangeCake();
         return true;
      case 41005:
         if (npcId != 33) {
            return false;
         }

         BattleMenu.openMenu(npcId, new String[]{"2tr xu", "500 l\u01b0\u1ee3ng"}, new int[]{41006, 41007});
         return true;
      case 41006:
         if (npcId != 33) {
            return false;
         }

         showLanternExchange(false);
         return true;
      case 41007:
         if (npcId != 33) {
            return false;
         }

         showLanternExchange(true);
         return true;
      case 41008:
         if (npcId != 33) {
            return false;
         }

         BattleMenu.openMenu(npcId, new String[]{"B\u00f9a may m\u1eafn", "L\u00e0m b\u00e1nh ch\u01b0ng"}, new int[]{41009, 41010});
         return true;
      case 41009:
         if (npcId != 33) {
            return false;
         }

         BattleMenu.openMenu(npcId, new String[]{"B\u1ea3ng x\u1ebfp h\u1ea1ng", "Ph\u1ea7n th\u01b0\u1edfng"}, new int[]{41011, 41012});
         return true;
      case 41010:
         if (npcId != 33) {
            return false;
         }

         BattleMenu.openMenu(npcId, new String[]{"B\u1ea3ng x\u1ebfp h\u1ea1ng", "Ph\u1ea7n th\u01b0\u1edfng"}, new int[]{41013, 41014});
         return true;
      case 41011:
         if (npcId != 33) {
            return false;
         }

         // The ranking view reads counter 70.
         sendNotice(70, "B\u00f9a may m\u1eafn");
         return true;
      case 41012:
         if (npcId != 33) {
            return false;
         }

         KhanhNguyen9872.sendNamedPair("Ph\u1ea7n th\u01b0\u1edfng", topRewardText());
         return true;
      case 41013:
         if (npcId != 33) {
            return false;
         }

         // The ranking view reads counter 71.
         sendNotice(71, "L\u00e0m b\u00e1nh ch\u01b0ng");
         return true;
      case 41014:
         if (npcId != 33) {
            return false;
         }

         KhanhNguyen9872.sendNamedPair("Ph\u1ea7n th\u01b0\u1edfng", dressRewardText());
         return true;
      case 41015:
         if (npcId != 33) {
            return false;
         }

         showRecipeGuide();
         return true;
      case 41016:
         if (npcId != 41) {
            return false;
         }

         // Code 41016 performs the tree take in showPlumBlossomGuide; code 41017 only shows text.
         showPlumBlossomGuide();
         return true;
      case 41017:
         if (npcId != 41) {
            return false;
         }

         KhanhNguyen9872.sendNamedPair("H\u01b0\u1edbng d\u1eabn", "- \u0110\u1ec3 nh\u1eadn th\u01b0\u1edfng t\u1ea1i c\u00e2y mai, c\u00e1c b\u1ea1n c\u1ea7n ph\u1ea3i c\u00f3 B\u00f9a May M\u1eafn\n- V\u1edbi m\u1ed7i B\u00f9a May M\u1eafn treo t\u1ea1i c\u00e2y mai b\u1ea1n s\u1ebd nh\u1eadn th\u00eam \u0111\u01b0\u1ee3c m\u1ed9t ph\u1ea7n th\u01b0\u1edfng kinh nghi\u1ec7m c\u00f9ng v\u1edbi m\u1ed9t ph\u1ea7n qu\u00e0 ng\u1eabu nhi\u00ean.");
         return true;
      default:
         return false;
      }
   }

   /**
    * Accepts the answer to the craft quantity dialog (id 9999) opened by startChooseTarget;
    * returns false for other dialogs or when nothing is pending.
    */
   static boolean handleInput(int dialogId, String text) throws Exception {
      if (dialogId == 9999 && pendingIndex >= 0) {
         int recipe = pendingIndex;
         int tick = pendingTick;
         // Clears the pending recipe before anything else, so each opened dialog accepts one
         // answer.
         pendingIndex = -1;
         pendingTick = -1;
         // An answer from a dialog opened in an earlier session is swallowed, returning true
         // without crafting.
         if (tick != KhanhNguyen9872.sessionId()) {
            return true;
         } else if (text != null && text.length() != 0) {
            int amount;
            try {
               // Any parsable int, including zero or negative, goes to exchangeItems, which
               // enforces the 1..1000 range.
               amount = Integer.parseInt(text);
            } catch (NumberFormatException e) {
               BattleMenu.sendMessage(33, "S\u1ed1 l\u01b0\u1ee3ng kh\u00f4ng h\u1ee3p l\u1ec7!");
               return true;
            }

            exchangeItems(recipe, amount);
            return true;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns true for every item id this event owns, whether or not using it succeeded, so callers
    * stop looking for other handlers.
    */
   static boolean handleItemUse(int slot, int itemId) throws Exception {
      switch(itemId) {
      case 382:
      case 478:
         tryUseItem(slot, itemId, "EVENT_GOLD");
         return true;
      case 582:
         // Envelope item 582: a successful open adds 1 to counter 70 and plays an effect at the
         // player's position.
         if (tryUseItem(slot, itemId, "EVENT_GOLD")) {
            addCounters(1, 0, 0, 0);
            KhanhNguyen9872.sendSlotAction(0, KhanhNguyen9872.getPosX(), KhanhNguyen9872.getPosY(), 0, 5);
         }

         return true;
      case 643:
      case 644:
         tryUseItem(slot, itemId, "EVENT_GOLD");
         return true;
      case 646:
         // Item 646 can be used only within 100 pixels of a tree listed in SPOT_IDS on the current
         // map.
         if (!isNearTree()) {
            KhanhNguyen9872.sendMessage("\u0110i t\u00ecm c\u00e2y hoa mai h\u00e0ng real, \u0111\u1ee9ng d\u01b0\u1edbi c\u00e2y \u0111\u1ec3 s\u1eed d\u1ee5ng");
            return true;
         } else {
            if (tryUseItem(slot, itemId, "EVENT_GOLD")) {
               // A successful use adds 1 to counters 70 and 72.
               addCounters(1, 0, 1, 0);
            }

            return true;
         }
      case 676:
         // Item 676 is consumed without any table lookup and only adds 1 to counter 73.
         if (Inventory.removeItem(slot, 1) == 1) {
            addCounters(0, 0, 0, 1);
            KhanhNguyen9872.sendMessage((new StringBuffer("S\u1ed1 l\u1ea7n vui xu\u00e2n hi\u1ec7n t\u1ea1i: ")).append(counters()[73]).toString());
         }

         return true;
      default:
         return false;
      }
   }

   /**
    * When the roll for this monster succeeds, draws one item from the "LUNAR_MONSTER" table and
    * puts it in the bag, or drops it at the kill position when the bag has no free slot or the add
    * fails.
    */
   static void onMonsterKilled(int monsterId, short x, short y) throws Exception {
      if (BossSpawn.rollHit(monsterId)) {
         int itemId = findItemByKey("LUNAR_MONSTER");
         if (itemId < 0) {
            return;
         }

         // Items whose type is 25 are added as bound.
         boolean bound = Inventory.itemType(itemId) == 25;

         if (QuestManager.getFreeSlots() > 0) {
            int addedSlot = Inventory.addItem(itemId, 1, bound, (byte)0, (byte)0);
            if (addedSlot >= 0) {
               return;
            }
         }

         DropManager.spawnAt(itemId, x, y);
      }
   }

   /**
    * Returns 1 for kinds 26 and 4 and 0 otherwise; rewriteItems uses it directly as the number of
    * extra records.
    */
   static int isSpecialKind(int kind) {
      return kind != 26 && kind != 4 ? 0 : 1;
   }

   /**
    * Only index 0 exists per kind: kind 26 maps to item 225 and kind 4 to item 231; anything else
    * gives -1.
    */
   static int itemIdFor(int kind, int index) {
      if (index != 0) {
         return -1;
      } else if (kind == 26) {
         return 225;
      } else {
         return kind == 4 ? 231 : -1;
      }
   }

   /**
    * Price for the single record: 20200 for kind 26, 1000000000 for kind 4, 0 otherwise.
    */
   static int priceFor(int kind, int index) {
      if (index != 0) {
         return 0;
      } else if (kind == 26) {
         return 20200;
      } else {
         return kind == 4 ? 1000000000 : 0;
      }
   }

   /**
    * Count for the single record: 10 for kind 26, 100 for kind 4, 0 otherwise.
    */
   static int countFor(int kind, int index) {
      if (index != 0) {
         return 0;
      } else if (kind == 26) {
         return 10;
      } else {
         return kind == 4 ? 100 : 0;
      }
   }

   static short iconFor(int kind, int index) {
      if (index != 0) {
         return 0;
      } else if (kind == 26) {
         return 3355;
      } else {
         return (short)(kind == 4 ? 1928 : 0);
      }
   }

   /**
    * Level is 240 for index 0 whatever the kind, and 0 for any other index.
    */
   static short levelFor(int kind, int index) {
      return (short)(index != 0 ? 0 : 240);
   }

   /**
    * Computes (count + count²/5) × 20 with integer division; count 10 gives (10 + 20) × 20 = 600,
    * count 100 gives (100 + 2000) × 20 = 42000.
    */
   static int experienceFor(int kind, int index) {
      int count = countFor(kind, index);
      return (count + count * count / 5) * 20;
   }

   /**
    * Bonus keyed on the resolved item: 65 for 225, 900 for 231, 0 otherwise.
    */
   static int bonusFor(int kind, int index) {
      int itemId = itemIdFor(kind, index);
      return itemId == 225 ? 65 : (itemId == 231 ? 900 : 0);
   }

   static boolean isValidItem(int itemId) {
      return itemId == 225 || itemId == 226 || itemId == 231;
   }

   static boolean isSpecialItemKind(int itemId) {
      return itemId == 225 || itemId == 226;
   }

   // Inserts this event's extra 23-byte item records into the item list of the packet.
   static byte[] rewriteItems(byte[] data, int kind) throws Exception {
      // extraCount is 0 or 1, so at most one record is inserted; all other kinds return the packet
      // unchanged.
      int extraCount = isSpecialKind(kind);
      if (extraCount != 0 && data != null && data.length >= 12) {
         // Skips 7 bytes, a variable block whose length is the unsigned short at bytes 4..5, and 4
         // more bytes; e.g. a length of 3 puts offset at 14.
         int offset = 7 + ((data[4] & 255) << 8 | data[5] & 255) + 4;
         if (offset >= 0 && offset < data.length) {
            // Skips a count byte and that many 8-byte entries; e.g. data[14] = 2 moves offset to
            // 14 + 1 + 16 = 31, where the item count byte sits.
            offset += 1 + (data[offset] & 255) * 8;
            if (offset >= 0 && offset < data.length) {
               int itemCount = data[offset] & 255;
               int tailOffset = offset + 1 + itemCount * 23;
               // The tail must lie inside the packet, and the new count must still fit in the
               // single unsigned count byte.
               if (tailOffset >= 0 && tailOffset <= data.length && itemCount + extraCount <= 255) {
                  ByteArrayOutputStream buffer = new ByteArrayOutputStream(data.length + extraCount * 23);
                  DataOutputStream out = new DataOutputStream(buffer);
                  // Rebuilds the packet as prefix, new count, existing 23-byte records, inserted
                  // records and the untouched tail, so bytes after the list keep their order.
                  out.write(data, 0, offset);
                  out.writeByte(itemCount + extraCount);
                  out.write(data, offset + 1, itemCount * 23);

                  for(int i = 0; i < extraCount; ++i) {
                     writeItemRecord(out, kind, i);
                  }

                  out.write(data, tailOffset, data.length - tailOffset);
                  out.flush();
                  return buffer.toByteArray();
               } else {
                  return data;
               }
            } else {
               return data;
            }
         } else {
            return data;
         }
      } else {
         return data;
      }
   }

   /**
    * Writes one 23-byte record: five zero bytes, item id as one byte (its low 8 bits), 1, price,
    * count byte, price again, icon, level and three flag bytes. rewriteItems' size arithmetic
    * depends on this exact length.
    */
   private static void writeItemRecord(DataOutputStream out, int kind, int index) throws Exception {
      int itemId = itemIdFor(kind, index);
      int price = priceFor(kind, index);
      out.writeByte(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeByte(itemId);
      out.writeByte(1);
      out.writeInt(price);
      out.writeByte(countFor(kind, index));
      out.writeInt(price);
      out.writeShort(iconFor(kind, index));
      out.writeShort(levelFor(kind, index));
      out.writeByte(5);
      out.writeByte(0);
      out.writeByte(1);
   }

   /**
    * Item 225 lowers counter 73 by 1 and drops money scaled by level; item 226 grants one item
    * from the "LUNAR_GOLD2" table; other ids do nothing.
    */
   static void onTileUse(int itemId, short x, short y) throws Exception {
      if (itemId == 225) {
         addCounters(0, 0, 0, -1);
         // Level is floored at 1; e.g. level 50 drops between 5,000 and 10,000, and the long
         // bounds are clamped to Integer.MAX_VALUE before narrowing to int.
         int level = Math.max(1, LevelTable.levelOf(KhanhNguyen9872.currentPlayer()));
         long minAmount = level * 100L;
         long maxAmount = level * 200L;
         if (minAmount > 2147483647L) {
            minAmount = 2147483647L;
         }

         if (maxAmount > 2147483647L) {
            maxAmount = 2147483647L;
         }

         KhanhNguyen9872.dropMoney(x, y, randomInRange((int)minAmount, (int)maxAmount));
      } else if (itemId == 226) {
         int rewardId = findItemByKey("LUNAR_GOLD2");
         if (rewardId >= 0) {
            giveItem(rewardId);
         }
      }

   }

   /**
    * Maps an index among the player's event-item slots to a real slot; e.g. index 1 returns the
    * slot of the second slot holding one of TET_ITEM_IDS, or -1 when there are fewer.
    */
   static int findSlotByIndex(int index) {
      if (index < 0) {
         return -1;
      } else {
         KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
         int found = 0;

         for(int slot = 0; slot < character.itemIds.length; ++slot) {
            // found is compared before it is incremented, so index 0 matches the first qualifying
            // slot.
            if (isTetItem(character.itemIds[slot] & '\uffff') && found++ == index) {
               return slot;
            }
         }

         return -1;
      }
   }

   /**
    * Consumes one event item at the indexed slot and grants a random item from
    * CAKE_RECIPE_ITEM_IDS carrying the consumed item's options, optional rolled options, and a
    * 30-day expiry.
    */
   static void giveRewardBag(int index, boolean withBonus) throws Exception {
      int slot = findSlotByIndex(index);
      if (slot >= 0) {
         KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
         // The option count from slotCounts is limited by the stored option array length so the
         // copy loop stays in bounds.
         int optionCount = character.slotCounts[slot] & 255;
         optionCount = Math.min(optionCount, character.slotTypes[slot].length);
         // Capacity is the existing options plus 1 (or 5 with the bonus), capped at 16; e.g. 3
         // options with the bonus give room for 8.
         byte[] optionIds = new byte[Math.min(16, optionCount + (withBonus ? 5 : 1))];
         int[] optionValues = new int[optionIds.length];
         int length = 0;

         for(int i = 0; i < optionCount && length < optionIds.length; ++i) {
            optionIds[length] = character.slotTypes[slot][i];
            optionValues[length] = character.slotValues[slot][i];
            ++length;
         }

         // Nothing is granted unless exactly one item was removed from the slot.
         if (Inventory.removeItem(slot, 1) == 1) {
            int rewardId = CAKE_RECIPE_ITEM_IDS[KhanhNguyen9872.nextRandom(CAKE_RECIPE_ITEM_IDS.length)];
            // One chance in 200 adds option 98 with a value from 1 to 30.
            if (KhanhNguyen9872.nextRandom(200) == 0) {
               length = setEntry(optionIds, optionValues, length, 98, randomInRange(1, 30));
            }

            if (withBonus) {
               length = addRandomEntries(optionIds, optionValues, length);
            }

            // Unfilled capacity is trimmed so only real entries are passed to addItemWithOptions.
            if (length != optionIds.length) {
               byte[] trimmedIds = new byte[length];
               int[] trimmedValues = new int[length];
               System.arraycopy(optionIds, 0, trimmedIds, 0, length);
               System.arraycopy(optionValues, 0, trimmedValues, 0, length);
               optionIds = trimmedIds;
               optionValues = trimmedValues;
            }

            int addedSlot = Inventory.addItemWithOptions(rewardId, 1, false, (byte)0, (byte)0, System.currentTimeMillis() + 2592000000L, optionIds, optionValues);
            if (addedSlot >= 0) {
               // The toggle is sent only when the reward landed in a slot.
               KhanhNguyen9872.sendToggle(true);
            }

         }
      }
   }

   /**
    * Records the recipe and the session id, then opens the numeric dialog 9999 whose answer
    * handleInput passes to exchangeItems.
    */
   private static void startChooseTarget(int recipe, String title) throws Exception {
      pendingIndex = recipe;
      pendingTick = KhanhNguyen9872.sessionId();
      KhanhNguyen9872.sendTextShort(title, 9999);
   }

   /**
    * Crafts amount units of a recipe: 0 uses five materials and credits counters 71 and 72 with
    * amount, 1 uses four materials plus 90,000 coins each, 2 uses ten of item 674 each and credits
    * counter 72 with amount + 1. Unknown recipes do nothing.
    */
   private static void exchangeItems(int recipe, int amount) throws Exception {
      int banhChungAdded = 0;
      int pointsAdded = 0;
      int[] materialIds;
      int[] materialCounts;
      int productId;
      long coinCost = 0L;
      switch(recipe) {
      case 0:
         materialIds = new int[]{639, 638, 641, 642, 640};
         materialCounts = new int[]{1, 1, 1, 1, 1};
         productId = 643;
         banhChungAdded = amount;
         pointsAdded = amount;
         break;
      case 1:
         materialIds = new int[]{639, 638, 641, 640};
         materialCounts = new int[]{1, 1, 1, 1};
         productId = 644;
         coinCost = 90000L;
         break;
      case 2:
         materialIds = new int[]{674};
         materialCounts = new int[]{10};
         productId = 582;
         // e.g. crafting 3 adds 4 to counter 72.
         pointsAdded = amount + 1;
         break;
      default:
         return;
      }

      // Accepts 1..1000 units; each side sends its own message.
      if (amount >= 1) {
         if (amount > 1000) {
            BattleMenu.sendMessage(33, "S\u1ed1 l\u01b0\u1ee3ng t\u1ed1i \u0111a l\u00e0 1.000.");
            return;
         } else {
            int i;
            for(i = 0; i < materialIds.length; ++i) {
               // The product is computed in long and capped at 32767; e.g. 1000 units of recipe 2
               // need 10,000 and pass.
               long needed = (long)materialCounts[i] * (long)amount;
               // hasItemWithMinCount needs a single stack holding the whole requirement; several
               // smaller stacks together do not count.
               if (needed > 32767L || !hasItemWithMinCount(materialIds[i], (int)needed)) {
                  BattleMenu.sendMessage(33, (new StringBuffer("Kh\u00f4ng \u0111\u1ee7 ")).append(Inventory.itemName(materialIds[i])).toString());
                  return;
               }
            }

            // Coin cost scales with amount, so recipe 1 at 1000 units needs 90,000,000 coins;
            // other recipes cost 0.
            if (!CurrencyWallet.canAfford(coinCost * amount, 0L, 0L)) {
               BattleMenu.sendMessage(33, "Kh\u00f4ng \u0111\u1ee7 xu.");
               return;
            } else if (QuestManager.getFreeSlots() < 1) {
               BattleMenu.sendMessage(33, "H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
               return;
            } else {
               // Materials are consumed only after every check has passed; the loop stops at the
               // first consume that returns false.
               for(i = 0; i < materialIds.length; ++i) {
                  if (!Inventory.consume(materialIds[i], materialCounts[i] * amount)) {
                     return;
                  }
               }

               CurrencyWallet.spend(coinCost * amount, 0L, 0L);
               CurrencyWallet.sendWalletState();

               // Counters are credited only when the crafted stack was added to the bag.
               int addedSlot = Inventory.addItem(productId, amount, false, (byte)0, (byte)0);
               if (addedSlot < 0) {
                  return;
               } else {
                  addCounters(0, banhChungAdded, pointsAdded, 0);
               }
            }
         }
      } else {
         BattleMenu.sendMessage(33, "S\u1ed1 l\u01b0\u1ee3ng t\u1ed1i thi\u1ec3u l\u00e0 1.");
      }
   }

   /**
    * Trades 20 of item 644, taken from a single stack, for a costume with rolled options that
    * expires in 15 days.
    */
   private static void exchangeCake() throws Exception {
      if (!hasItemWithMinCount(644, 20)) {
         BattleMenu.sendMessage(33, "B\u1ea1n c\u1ea7n c\u00f3 \u0111\u1ee7 20 chi\u1ebfc b\u00e1nh t\u00e9t ");
      } else if (QuestManager.getFreeSlots() < 1) {
         BattleMenu.sendMessage(33, "H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
      } else {
         // Gender 1 receives item 1083; any other gender receives 1084.
         int costumeId = KhanhNguyen9872.currentPlayer().gender == 1 ? 1083 : 1084;
         byte[][] idsHolder = new byte[1][];
         int[][] valuesHolder = new int[1][];
         buildRecipe(idsHolder, valuesHolder);
         byte[] optionIds = idsHolder[0];
         int[] optionValues = valuesHolder[0];
         // The costume is added only when the 20 items were consumed.
         if (Inventory.consume(644, 20)) {
            Inventory.addItemWithOptions(costumeId, 1, false, (byte)0, (byte)0, System.currentTimeMillis() + 1296000000L, optionIds, optionValues);
         }
      }
   }

   static void showLanternExchange(boolean paidInGold) throws Exception {
      sendExchangeOptions(paidInGold, paidInGold ? "\u0110\u1ed5i l\u1ed3ng \u0111\u00e8n 500 l\u01b0\u1ee3ng" : "\u0110\u1ed5i l\u1ed3ng \u0111\u00e8n 2tr xu", paidInGold ? "\u0110\u1ed5i (500l)" : "\u0110\u1ed5i (2tr xu)");
   }

   /**
    * Collects every slot holding one of TET_ITEM_IDS into parallel arrays: a first pass counts
    * them to size the arrays, a second pass fills them in slot order.
    */
   static void sendExchangeOptions(boolean paidInGold, String title, String buttonText) throws Exception {
      KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
      int count = 0;

      for(int slot = 0; slot < character.itemIds.length; ++slot) {
         if (isTetItem(character.itemIds[slot] & '\uffff')) {
            ++count;
         }
      }

      short[] ids = new short[count];
      short[] amounts = new short[count];
      boolean[] bound = new boolean[count];
      byte[] upgradeLevels = new byte[count];
      byte[] classes = new byte[count];
      long[] expiries = new long[count];
      int index = 0;

      for(int slot = 0; slot < character.itemIds.length; ++slot) {
         if (isTetItem(character.itemIds[slot] & '\uffff')) {
            ids[index] = character.itemIds[slot];
            amounts[index] = character.itemCounts[slot];
            bound[index] = character.itemLocked[slot];
            upgradeLevels[index] = character.slotLevels[slot];
            classes[index] = character.itemFlagsB[slot];
            expiries[index] = character.itemExpiry[slot];
            ++index;
         }
      }

      // Table type 4 is sent for the gold variant and 3 for the coin variant.
      KhanhNguyen9872.sendRewardTable(paidInGold ? (byte)4 : (byte)3, title, buttonText, ids, amounts, bound, upgradeLevels, classes, expiries);
   }

   /**
    * Handles action 41016: needs at least 20 hp and a free slot, uses the first slot holding item
    * 646 with the "LUNAR_GOLD2" table, and on success adds 1 to counters 70 and 72.
    */
   private static void showPlumBlossomGuide() throws Exception {
      if (KhanhNguyen9872.currentPlayer().hp < 20) {
         KhanhNguyen9872.sendMessage("Kh\u00f4ng \u0111\u1ee7 s\u1ee9c kh\u1ecfe.");
         return;
      }

      if (QuestManager.getFreeSlots() < 1) {
         KhanhNguyen9872.sendCommand("H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
         return;
      }

      int slot = findItemIndex(646);
      if (slot < 0) {
         KhanhNguyen9872.sendMessage("Kh\u00f4ng c\u00f3 b\u00f9a may m\u1eafn.");
         return;
      }

      if (tryUseItem(slot, 646, "LUNAR_GOLD2")) {
         addCounters(1, 0, 1, 0);
      }
   }

   /**
    * Handles action 41015: shows counters 70 and 71 followed by fixed recipe text.
    */
   private static void showRecipeGuide() throws Exception {
      StringBuffer text = new StringBuffer();
      text.append("- S\u1ed1 b\u00f9a h\u00e1i l\u1ed9c : ").append(formatNumber(counters()[70])).append("\n");
      text.append("- S\u1ed1 b\u00e1nh ch\u01b0ng \u0111\u00e3 l\u00e0m : ").append(formatNumber(counters()[71])).append("\n");
      text.append("===C\u00d4NG TH\u1ee8C===\n\n");
      text.append("B\u00e1nh t\u00e9t : 1 n\u1ebfp + 1 l\u00e1 dong + 1 \u0111\u1eadu xanh + 1 l\u1ea1t tre + 90k xu\n\n");
      text.append("B\u00e1nh ch\u01b0ng : 1 n\u1ebfp + 1 l\u00e1 dong + 1 \u0111\u1eadu xanh + 1 l\u1ea1t tre + 1 th\u1ecbt heo\n\n");
      text.append("T\u1ec9 l\u1ec7 m\u1edf \u0111\u1ed3 b\u00e1nh ch\u01b0ng v\u00e0 b\u00e1nh t\u00e9t l\u00e0 nh\u01b0 nhau\n\n");
      text.append("\u0110\u1ed3 v\u0129nh vi\u1ec5n l\u00ean ktg khi m\u1edf b\u00e1nh bao g\u1ed3m : 5 lo\u1ea1i m\u1eb7t n\u1ea1 trang b\u1ecb 2, b\u1ea1ch h\u1ed3, ph\u01b0\u1ee3ng ho\u00e0ng b\u0103ng, h\u1ecfa k\u00ec l\u00e2n, l\u00e2n s\u01b0 v\u0169");
      KhanhNguyen9872.sendNamedPair("H\u01b0\u1edbng D\u1eabn", text.toString());
   }

   // Formats a number with comma thousands separators.
   private static String formatNumber(int value) {
      String digits = String.valueOf(value);
      StringBuffer result = new StringBuffer(digits.length() + digits.length() / 3);
      // The sign is written first and skipped, so comma placement counts digits only.
      int start = digits.charAt(0) == '-' ? 1 : 0;
      if (start == 1) {
         result.append('-');
      }

      for(int i = start; i < digits.length(); ++i) {
         // A comma goes before a digit when the digits left, including it, are a multiple of 3;
         // e.g. -1234567 gets commas before positions with 6 and 3 left, giving -1,234,567.
         if (i > start && (digits.length() - i) % 3 == 0) {
            result.append(',');
         }

         result.append(digits.charAt(i));
      }

      return result.toString();
   }

   private static String topRewardText() {
      return "Time Ch\u1ed1t Top : 15/2 \n\nTop 1\nV\u0169 kh\u00ed 100 +16 khai h\u00f3a 9 tinh luy\u1ec7n 9 theo ph\u00e1i v\u0129nh vi\u1ec5n\n1000 \u0111\u00e1 danh v\u1ecdng 5\n1000 \u0111\u00e1 \u1ea5n t\u1ed9c 5\n\nTop 2\nV\u0169 kh\u00ed 100 +16 khai h\u00f3a 7 tinh luy\u1ec7n 7 theo ph\u00e1i v\u0129nh vi\u1ec5n\n1000 \u0111\u00e1 danh v\u1ecdng 4\n1000 \u0111\u00e1 \u1ea5n t\u1ed9c 4\n\nTop 3,4,5\nV\u0169 kh\u00ed 100 +16 khai h\u00f3a 5 tinh luy\u1ec7n 5 theo ph\u00e1i v\u0129nh vi\u1ec5n\n1000 \u0111\u00e1 danh v\u1ecdng 3\n1000 \u0111\u00e1 \u1ea5n t\u1ed9c 3\n1 vi\u00ean ng\u1ecdc 6 max option t\u1ef1 ch\u1ecdn\n\nTop 6,7,8,9,10\nV\u0169 kh\u00ed 100 +16 khai h\u00f3a 2 tinh luy\u1ec7n 2 theo ph\u00e1i 30 ng\u00e0y\n1000 \u0111\u00e1 danh v\u1ecdng 2\n1000 \u0111\u00e1 \u1ea5n t\u1ed9c 2";
   }

   private static String dressRewardText() {
      return "Time Ch\u1ed1t Top : 15/2 \n\nTop 1\nH\u1ecfa k\u1ef3 L\u00e2n v\u0129nh vi\u1ec5n ch\u1ecdn ch\u1ec9 s\u1ed1\n\u00c1o d\u00e0i v\u0129nh vi\u1ec5n\n1 vi\u00ean ng\u1ecdc 10 max option t\u1ef1 ch\u1ecdn\n\nTop 2\nH\u1ecfa k\u1ef3 L\u00e2n v\u0129nh vi\u1ec5n random ch\u1ec9 s\u1ed1\n\u00c1o d\u00e0i v\u0129nh vi\u1ec5n\n1 vi\u00ean ng\u1ecdc 8 max option t\u1ef1 ch\u1ecdn\n\nTop 3,4,5\nH\u1ecfa k\u1ef3 L\u00e2n v\u0129nh vi\u1ec5n random ch\u1ec9 s\u1ed1\n\u00c1o d\u00e0i v\u0129nh vi\u1ec5n\n1 vi\u00ean ng\u1ecdc 6 max option t\u1ef1 ch\u1ecdn\n\nTop 6,7,8,9,10\nH\u1ecfa k\u1ef3 L\u00e2n 30 ng\u00e0y\n\u00c1o d\u00e0i 30 ng\u00e0y";
   }

   /**
    * The slot must be in range and hold itemId; then the key must exist, a bag slot must be free
    * and one item must be removed, all before tryGiveItemByKey grants the reward.
    */
   static boolean tryUseItem(int slot, int itemId, String key) throws Exception {
      KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
      if (slot >= 0 && slot < character.itemIds.length && (character.itemIds[slot] & '\uffff') == itemId) {
         if (!hasKey(key)) {
            return false;
         } else if (QuestManager.getFreeSlots() < 1) {
            KhanhNguyen9872.sendCommand("H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
            return false;
         } else if (Inventory.removeItem(slot, 1) != 1) {
            return false;
         } else {
            return tryGiveItemByKey(key);
         }
      } else {
         return false;
      }
   }

   /**
    * Grants one item drawn from the key's weighted table, scheduling a delayed save first; returns
    * false when the key is missing, the table is empty, or the item could not be added.
    */
   static boolean tryGiveItemByKey(String key) throws Exception {
      if (!hasKey(key)) {
         return false;
      } else {
         // The delay is computed in long: randomInRange gives 10,000,000 to 15,000,000, times 10
         // gives 100,000,000 to 150,000,000.
         KhanhNguyen9872.delayedSave((long)randomInRange(10000000, 15000000) * 10L);
         int itemId = findItemByKey(key);
         return itemId < 0 ? false : giveItem(itemId);
      }
   }

   /**
    * True only for a non-null key whose hash has an entry in RECIPE_TABLE.
    */
   static boolean hasKey(String key) throws Exception {
      if (key != null && RECIPE_TABLE.find(key.hashCode()) != null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Item 778 comes as 5 to 10 units, all others as one; items 799 and 800 get three fixed
    * options, item 849 gets options from buildRecipe, and the expiry comes from expiryFor.
    */
   static boolean giveItem(int itemId) throws Exception {
      int amount = itemId == 778 ? randomInRange(5, 10) : 1;
      byte[] optionIds = null;
      int[] optionValues = null;
      if (itemId != 799 && itemId != 800) {
         if (itemId == 849) {
            byte[][] idsHolder = new byte[1][];
            int[][] valuesHolder = new int[1][];
            buildRecipe(idsHolder, valuesHolder);
            optionIds = idsHolder[0];
            optionValues = valuesHolder[0];
         }
      } else {
         optionIds = new byte[]{94, 92, 86};
         optionValues = new int[]{15, 100, 200};
      }

      int addedSlot = Inventory.addItemWithOptions(itemId, amount, false, (byte)0, (byte)0, expiryFor(itemId), optionIds, optionValues);
      return addedSlot >= 0;
   }

   /**
    * Like giveItem but always one unit with a caller-given expiry, and only item 849 gets rolled
    * options.
    */
   static boolean giveItemUntil(int itemId, long expiry) throws Exception {
      byte[] optionIds = null;
      int[] optionValues = null;
      if (itemId == 849) {
         byte[][] idsHolder = new byte[1][];
         int[][] valuesHolder = new int[1][];
         buildRecipe(idsHolder, valuesHolder);
         optionIds = idsHolder[0];
         optionValues = valuesHolder[0];
      }

      int addedSlot = Inventory.addItemWithOptions(itemId, 1, false, (byte)0, (byte)0, expiry, optionIds, optionValues);
      return addedSlot >= 0;
   }

   /**
    * Item 798 lasts 3 to 10 days; the listed ids, items 337 and 338, and event items last 3 days
    * (259,200,000 ms); 407, 408, 814 to 818, 797 and 921 last 7 days (604,800,000 ms); every other
    * item gets -1.
    */
   private static long expiryFor(int itemId) {
      long now = System.currentTimeMillis();
      if (itemId == 798) {
         return now + 86400000L * (long)randomInRange(3, 10);
      } else if (itemId != 850 && itemId != 851 && itemId != 781 && itemId != 802 && itemId != 803 && itemId != 804 && itemId != 830 && itemId != 799 && itemId != 800 && itemId != 806 && itemId != 805 && itemId != 1076) {
         if (itemId != 407 && itemId != 408 && (itemId < 814 || itemId > 818) && itemId != 797 && itemId != 921) {
            return itemId != 337 && itemId != 338 && !isTetItem(itemId) ? -1L : now + 259200000L;
         } else {
            return now + 604800000L;
         }
      } else {
         return now + 259200000L;
      }
   }

   /**
    * Scans bound stacks first, then unbound, and succeeds only if one stack alone holds minCount;
    * e.g. stacks of 12 and 10 fail a check for 20.
    */
   private static boolean hasItemWithMinCount(int itemId, int minCount) {
      KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();

      for(int pass = 0; pass < 2; ++pass) {
         boolean bound = pass == 0;

         for(int slot = 0; slot < character.itemIds.length; ++slot) {
            if ((character.itemIds[slot] & '\uffff') == itemId && character.itemLocked[slot] == bound && (character.itemCounts[slot] & '\uffff') >= minCount) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns the first slot holding itemId, or -1.
    */
   private static int findItemIndex(int itemId) {
      KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();

      for(int slot = 0; slot < character.itemIds.length; ++slot) {
         if ((character.itemIds[slot] & '\uffff') == itemId) {
            return slot;
         }
      }

      return -1;
   }

   // True when the player stands within 100 pixels of a mai tree on the current map.
   private static boolean isNearTree() {
      int mapId = KhanhNguyen9872.getSlot();
      int playerX = KhanhNguyen9872.getPosX();
      int playerY = KhanhNguyen9872.getPosY();

      for(int i = 0; i < SPOT_IDS.length; ++i) {
         if (SPOT_IDS[i] == mapId) {
            int dx = playerX - SPOT_X[i];
            int dy = playerY - SPOT_Y[i];
            // Compares squared distance with 100² = 10000 in long to avoid overflow; e.g. an
            // offset of 60 by 80 is exactly 100 pixels and counts as near.
            if ((long)dx * dx + (long)dy * dy <= 10000L) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Linear membership test against the four event item ids.
    */
   private static boolean isTetItem(int itemId) {
      for(int i = 0; i < TET_ITEM_IDS.length; ++i) {
         if (TET_ITEM_IDS[i] == itemId) {
            return true;
         }
      }

      return false;
   }

   // Adds one to four distinct random bonus options.
   private static int addRandomEntries(byte[] ids, int[] values, int length) {
      int[] optionIds = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 9, 57, 58, 87};
      int[] minValues = new int[]{200, 200, 100, 100, 100, 50, 1000, 50, 50, 80, 20, 1000};
      int[] maxValues = new int[]{500, 500, 150, 150, 150, 100, 2000, 200, 200, 120, 30, 5000};
      // Adds between 1 and 4 entries, fewer when the arrays run out of room.
      int entryCount = randomInRange(1, 4);
      int[] optionValues = new int[optionIds.length];

      int i;
      for(i = 0; i < optionValues.length; ++i) {
         // A value is rolled for all 12 candidates up front, so the shared random generator
         // advances 12 times before any pick.
         optionValues[i] = randomInRange(minValues[i], maxValues[i]);
      }

      boolean[] available = new boolean[optionIds.length];

      for(i = 0; i < available.length; ++i) {
         available[i] = true;
      }

      for(int added = 0; added < entryCount && length < ids.length; ++added) {
         int remaining = 0;

         for(int k = 0; k < available.length; ++k) {
            if (available[k]) {
               ++remaining;
            }
         }

         if (remaining == 0) {
            break;
         }

         // Picks the pick-th still-available candidate; e.g. with candidates 0 and 2 already taken
         // and pick 2, the loop skips them and chooses candidate 3.
         int pick = KhanhNguyen9872.nextRandom(remaining);
         int chosen = -1;

         for(int k = 0; k < available.length; ++k) {
            if (available[k] && pick-- == 0) {
               chosen = k;
               break;
            }
         }

         if (chosen < 0) {
            break;
         }

         // Marking the choice unavailable keeps each option id at most once per call.
         available[chosen] = false;
         length = setEntry(ids, values, length, optionIds[chosen], optionValues[chosen]);
      }

      return length;
   }

   /**
    * Appends one id and value when there is room and returns the new length; a full array returns
    * length unchanged.
    */
   private static int setEntry(byte[] ids, int[] values, int length, int id, int value) {
      if (length >= ids.length) {
         return length;
      } else {
         ids[length] = (byte)id;
         values[length] = value;
         return length + 1;
      }
   }

   /**
    * Fills the two one-element holders with parallel option arrays: three fixed options, plus one
    * chance in 6 of an extra option valued 0 to 80 and one chance in 6 of three more fixed
    * options, giving sizes 3, 4, 6 or 7.
    */
   private static void buildRecipe(byte[][] idsHolder, int[][] valuesHolder) {
      boolean withExtra = KhanhNguyen9872.nextRandom(6) == 0;
      int extraValue = withExtra ? randomInRange(0, 80) : 0;
      boolean withTriple = KhanhNguyen9872.nextRandom(6) == 0;
      int size = 3 + (withExtra ? 1 : 0) + (withTriple ? 3 : 0);
      byte[] ids = new byte[size];
      int[] values = new int[size];
      ids[0] = 125;
      values[0] = 3000;
      ids[1] = 117;
      values[1] = 3000;
      ids[2] = 94;
      values[2] = 10;
      int index = 3;
      if (withExtra) {
         // Option ids above 127 are stored as negative bytes.
         ids[index] = -120;
         values[index] = extraValue;
         ++index;
      }

      if (withTriple) {
         ids[index] = 127;
         values[index++] = 10;
         ids[index] = -126;
         values[index++] = 10;
         ids[index] = -125;
         values[index] = 10;
      }

      idsHolder[0] = ids;
      valuesHolder[0] = values;
   }

   /**
    * Adds each non-zero delta to counters 70 to 73 in order, saturating at the int limits; the
    * player is marked dirty and refreshed only when some delta was non-zero.
    */
   private static void addCounters(int luckyMoney, int banhChung, int points, int fireworks) {
      boolean changed = false;
      if (luckyMoney != 0) {
         counters()[70] = addSaturated(counters()[70], luckyMoney);
         changed = true;
      }

      if (banhChung != 0) {
         counters()[71] = addSaturated(counters()[71], banhChung);
         changed = true;
      }

      if (points != 0) {
         counters()[72] = addSaturated(counters()[72], points);
         changed = true;
      }

      if (fireworks != 0) {
         counters()[73] = addSaturated(counters()[73], fireworks);
         changed = true;
      }

      if (changed) {
         KhanhNguyen9872.markDirty();
         KhanhNguyen9872.refreshState();
      }

   }

   /**
    * Sums in long and clamps; e.g. 2147483647 + 1 stays 2147483647.
    */
   private static int addSaturated(int value, int delta) {
      long sum = (long)value + (long)delta;
      return sum > 2147483647L ? 2147483647 : (sum < -2147483648L ? -2147483648 : (int)sum);
   }

   /**
    * Returns the current player's questFlags array itself, so writes through it change the
    * player's stored flags.
    */
   private static int[] counters() {
      return KhanhNguyen9872.currentPlayer().questFlags;
   }

   // Picks an item id from a weighted table stored under the key's hash.
   private static int findItemByKey(String key) throws Exception {
      byte[] data = RECIPE_TABLE.find(key.hashCode());
      if (data == null) {
         return -1;
      } else {
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

         try {
            int count = stream.readUnsignedShort();
            int[] thresholds = new int[count];
            short[] itemIds = new short[count];

            for(int i = 0; i < count; ++i) {
               thresholds[i] = stream.readInt();
               itemIds[i] = stream.readShort();
            }

            int total = stream.readInt();
            if (total <= 0) {
               return -1;
            } else {
               // Binary search for the first threshold >= roll; e.g. thresholds 10, 30, 100 with
               // total 100 and roll 25 select the second entry.
               int roll = KhanhNguyen9872.nextRandom(total) + 1;
               int low = 0;
               int high = count - 1;

               while(low < high) {
                  int mid = low + high >>> 1;
                  if (thresholds[mid] < roll) {
                     low = mid + 1;
                     continue;
                  }

                  high = mid;
               }

               return itemIds[low] & '\uffff';
            }
         } finally {
            stream.close();
         }
      }
   }

   /**
    * Inclusive on both ends, e.g. (3, 10) returns 3 + a value in 0..7; when max < min the range
    * floors at 1 and min is returned.
    */
   private static int randomInRange(int min, int max) {
      return min + KhanhNguyen9872.nextRandom(Math.max(1, max - min + 1));
   }

   /**
    * Shows only the current player as entry 1 when the counter is positive, and an empty text
    * otherwise.
    */
   private static void sendNotice(int counterIndex, String title) throws Exception {
      KhanhNguyen9872.sendNamedPair(title, counters()[counterIndex] <= 0 ? "" : (new StringBuffer("1. ")).append(KhanhNguyen9872.currentPlayer().playerName).append(" ").toString());
   }
}
