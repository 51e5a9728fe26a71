import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * NPC menu and dialog handling. The current menu's id and its per-entry action ids are kept in
 * static fields, so only one menu is open at a time and each new menu replaces the previous one.
 * Keeps all menu, task, festival and betting state in static fields, so there is one copy for the
 * current player. resetMenu clears it.
 */
final class BattleMenu {
    /**
     * Each record is an unsigned short line count followed by that many writeUTF strings. Both
     * readers below depend on this layout.
     */
    private static final BlobStore npcTalkWire = new BlobStore("npc_talk_wire");
    private static final BlobStore npcDialogueWire = new BlobStore("npc_dialogue_wire");

    /**
     * Masking with 0x7FFFFFFF clears the sign bit, so the seed always lies in 0..2147483647.
     */
    private static int randomSeed = (int) (System.currentTimeMillis() & 0x7FFFFFFFL);
    private static final int GROUP_1000 = 1000;
    private static final int GROUP_2000 = 2000;
    private static final int GROUP_3000 = 3000;
    private static final int GROUP_4000 = 4000;
    private static final int GROUP_5000 = 5000;
    private static final int GROUP_6000 = 6000;
    private static final int GROUP_7000 = 7000;
    private static final int ACTION_1 = 1;
    private static final int ACTION_2 = 2;
    private static final int ACTION_3 = 3;
    private static final int ACTION_4 = 4;
    private static final int ACTION_5 = 5;
    private static final int ACTION_6 = 6;
    private static final int ACTION_7 = 7;
    private static final int ACTION_8 = 8;
    private static final int ACTION_9 = 9;
    private static final int ACTION_10 = 10;
    private static final int MENU_CODE_11 = 11;
    private static final int MENU_CODE_12 = 12;
    private static final int MENU_CODE_13 = 13;
    private static final int MENU_CODE_14 = 14;
    private static final int code15 = 15;
    private static final int code56 = 56;
    private static final int code57 = 57;
    private static final int code58 = 58;
    private static final int code16 = 16;
    private static final int code17 = 17;
    private static final int code18 = 18;
    private static final int code19 = 19;
    private static final int code20 = 20;
    private static final int code21 = 21;
    private static final int code22 = 22;
    private static final int code23 = 23;
    private static final int code24 = 24;
    private static final int code25 = 25;
    private static final int code26 = 26;
    private static final int code27 = 27;
    private static final int code28 = 28;
    private static final int code29 = 29;
    private static final int code30 = 30;
    private static final int code31 = 31;
    private static final int code32 = 32;
    private static final int code33 = 33;
    private static final int code34 = 34;
    private static final int code35 = 35;
    private static final int code36 = 36;
    private static final int code37 = 37;
    private static final int code38 = 38;
    private static final int code39 = 39;
    private static final int PACKET_CODE_40 = 40;
    private static final int code43 = 43;
    private static final int code44 = 44;
    private static final int code45 = 45;
    private static final int code46 = 46;
    private static final int code47 = 47;
    private static final int code50 = 50;
    private static final int code51 = 51;
    private static final int code52 = 52;
    private static final int code53 = 53;
    private static final int code54 = 54;
    private static final int code48 = 48;
    private static final int code49 = 49;
    private static final int code170 = 170;
    private static final int code171 = 171;
    private static final int code172 = 172;
    private static final int code173 = 173;
    private static final int code174 = 174;
    private static final int code175 = 175;
    private static final int code176 = 176;
    private static final int code177 = 177;
    private static final int code178 = 178;
    private static final int code181 = 181;
    private static final int code182 = 182;
    private static final int code183 = 183;
    private static final int code184 = 184;
    private static final int code100 = 100;
    private static final int ERROR_CODE = 101;
    private static final int code102 = 102;
    private static final int code103 = 103;
    private static final int code104 = 104;
    private static final int code105 = 105;
    private static final int code106 = 106;
    private static final int code107 = 107;
    private static final int code110 = 110;
    private static final int code111 = 111;
    private static final int code112 = 112;
    private static final int code113 = 113;
    private static final int code114 = 114;
    private static final int code115 = 115;
    private static final int code120 = 120;
    private static final int code121 = 121;
    private static final int code122 = 122;
    private static final int code123 = 123;
    private static final int code124 = 124;
    private static final int code125 = 125;
    private static final int code126 = 126;
    private static final int code130 = 130;
    private static final int code131 = 131;
    private static final int code140 = 140;
    private static final int code141 = 141;
    private static final int code142 = 142;
    private static final int code150 = 150;
    private static final int code151 = 151;
    private static final int chatCodeAlpha = 152;
    private static final int chatCodeBeta = 330;
    private static final int code160 = 160;
    private static final int code161 = 161;
    private static final int code162 = 162;
    private static final int code163 = 163;
    private static final int code164 = 164;
    private static final int code165 = 165;
    private static final int code166 = 166;
    private static final int code350 = 350;
    private static final int code350b = 350;
    private static final int code351 = 351;
    private static final int code352 = 352;
    private static final int code353 = 353;
    private static final int code190 = 190;
    private static final int code191 = 191;
    private static final int code192 = 192;
    private static final int code193 = 193;
    private static final int code194 = 194;
    private static final int code195 = 195;
    private static final int code196 = 196;
    private static final int code197 = 197;
    private static final int code198 = 198;
    private static final int code199 = 199;
    private static final int code200 = 200;
    private static final int code201 = 201;
    private static final int code202 = 202;
    private static final int code267 = 267;
    private static final int code268 = 268;
    private static final int code321 = 321;
    private static final int code322 = 322;
    private static final int code323 = 323;
    private static final int code269 = 269;
    private static final int code324 = 324;
    private static final int code325 = 325;
    private static final int code326 = 326;
    private static final int code327 = 327;
    private static final int code380 = 380;
    private static final int code30b = 30;
    private static final int code8b = 8;
    private static final int code0 = 0;
    private static final int code1b = 1;
    private static final int code2b = 2;
    private static final String separator = "\u0001";  // separator
    private static final int code203 = 203;
    private static final int code204 = 204;
    private static final int code205 = 205;
    private static final int code206 = 206;
    private static final int code207 = 207;
    private static final int code208 = 208;
    private static final int code209 = 209;
    private static final int code210 = 210;
    private static final int code211 = 211;
    private static final int code212 = 212;
    private static final int code213 = 213;
    private static final int code214 = 214;
    private static final int code215 = 215;
    private static final int code216 = 216;
    private static final int code217 = 217;
    private static final int code218 = 218;
    private static final int code219 = 219;
    private static final int code220 = 220;
    private static final int code221 = 221;
    private static final int code222 = 222;
    private static final int code223 = 223;
    private static final int code224 = 224;
    private static final int code225 = 225;
    private static final int code226 = 226;
    private static final int code227 = 227;
    private static final int code228 = 228;
    private static final int code229 = 229;
    private static final int code230 = 230;
    private static final int code231 = 231;
    private static final int code232 = 232;
    private static final int code233 = 233;
    private static final int code234 = 234;
    private static final int code235 = 235;
    private static final int code236 = 236;
    private static final int code237 = 237;
    private static final int code238 = 238;
    private static final int code239 = 239;
    private static final int code240 = 240;
    private static final int code241 = 241;
    private static final int code242 = 242;
    private static final int code243 = 243;
    private static final int code244 = 244;
    private static final int code245 = 245;
    private static final int code246 = 246;
    private static final int code247 = 247;
    private static final int code248 = 248;
    private static final int code249 = 249;
    private static final int code250 = 250;
    private static final int code251 = 251;
    private static final int code252 = 252;
    private static final int code253 = 253;
    private static final int code254 = 254;
    private static final int code255 = 255;
    private static final int code256 = 256;
    private static final int code257 = 257;
    private static final int code258 = 258;
    private static final int code259 = 259;
    private static final int code260 = 260;
    private static final int code261 = 261;
    private static final int code262 = 262;
    private static final int code263 = 263;
    private static final int code264 = 264;
    private static final int code265 = 265;
    private static final int code266 = 266;
    private static final int code270 = 270;
    private static final int code271 = 271;
    private static final int code272 = 272;
    private static final int code273 = 273;
    private static final int code274 = 274;
    private static final int code275 = 275;
    private static final int code276 = 276;
    private static final int code277 = 277;
    private static final int code278 = 278;
    private static final int code279 = 279;
    private static final int code280 = 280;
    private static final int code281 = 281;
    private static final int code282 = 282;
    private static final int code283 = 283;
    private static final int code284 = 284;
    private static final int code285 = 285;
    private static final int code286 = 286;
    private static final int code287 = 287;
    private static final int code288 = 288;
    private static final int code289 = 289;
    private static final int code290 = 290;
    private static final int code291 = 291;
    private static final int code292 = 292;
    private static final int code293 = 293;
    private static final int code294 = 294;
    private static final int code295 = 295;
    private static final int code296 = 296;
    private static final int code297 = 297;
    private static final int codeMinus2 = -2;
    private static final int code300 = 300;
    private static final int code308 = 308;
    private static final int code309 = 309;
    private static final int code310 = 310;
    private static final int code311 = 311;
    private static final int code312 = 312;
    private static final int code313 = 313;
    private static final int code314 = 314;
    private static final int code315 = 315;
    private static final int code316 = 316;
    private static final int code320 = 320;
    private static final int code5c = 5;
    private static final int code100b = 100;
    private static final int code101b = 101;
    private static final int code102b = 102;
    private static final int code2402 = 2402;
    private static final int code2003 = 2003;
    private static final int code30001 = 30001;
    private static final int code30002 = 30002;
    private static final int code30003 = 30003;
    private static final int code30004 = 30004;
    private static final int code30005 = 30005;
    private static final int code30006 = 30006;
    private static final int code30007 = 30007;
    private static final int code30008 = 30008;
    private static final int code30009 = 30009;
    private static final int code30010 = 30010;
    private static final int code30011 = 30011;
    private static final int code30012 = 30012;
    private static final int code30013 = 30013;
    private static final int code30014 = 30014;
    private static final int code30015 = 30015;
    private static final int code30016 = 30016;
    private static final int code9999 = 9999;
    private static final int code1b2 = 1;
    private static final int code2b2 = 2;
    private static final int code0b = 0;
    private static final int code1c = 1;
    private static final int code2c = 2;
    private static final int code340 = 340;
    private static final int code12b = 12;
    private static final int code38b = 38;
    private static final int codeMinus72 = -72;
    private static final int code1314079537 = 1314079537;
    private static final int code9b = 9;
    private static final long code86400000 = 86400000L;
    /**
     * These values are npc ids matched in showActionMenu; ids with no constant appear there as
     * literals, and ACTION_FIFTY, ACTION_QUEST, ACTION_VILLAGE, ACTION_HUNDREDTHREE and
     * ACTION_ARENA match no case, so they fall to the default menu.
     */
    static final int ACTION_NONE = 0;
    static final int kindOne = 1;
    static final int ACTION_TWO = 2;
    static final int ACTION_THREE = 3;
    static final int ACTION_FOUR = 4;
    static final int kindFive = 5;
    static final int MODE_SHOP = 6;
    static final int ACTION_SEVEN = 7;
    static final int ACTION_EIGHT = 8;
    static final int ACTION_NINE = 9;
    static final int ACTION_TEN = 10;
    static final int ACTION_ELEVEN = 11;
    static final int ACTION_CLAN = 12;
    static final int ACTION_SHOP = 13;
    static final int ACTION_GUILD = 14;
    static final int ACTION_TOURNAMENT = 15;
    static final int ACTION_RANKING = 16;
    static final int ACTION_THIRTYTWO = 32;
    static final int ACTION_CHALLENGE = 33;
    static final int ACTION_THIRTY_FOUR = 34;
    static final int ACTION_BETTING = 35;
    static final int SCREEN_DUEL_ARENA = 36;
    static final int MODE_CONFIRM = 37;
    static final int MODE_CANCEL = 38;
    static final int MODE_RETRY = 39;
    static final int MODE_CLOSE = 40;
    static final int ACTION_FORTY_ONE = 41;
    static final int MODE_REFRESH = 42;
    static final int ACTION_FORTY_THREE = 43;
    static final int ACTION_FORTY_FOUR = 44;
    static final int ACTION_FORTYFIVE = 45;
    static final int ACTION_FORTYSIX = 46;
    static final int ACTION_FORTYSEVEN = 47;
    static final int ACTION_FORTYEIGHT = 48;
    static final int ACTION_FORTYNINE = 49;
    static final int ACTION_FIFTY = 50;
    static final int ACTION_QUEST = 74;
    static final int ACTION_SEVENTYFIVE = 75;
    static final int ACTION_SEVENTYSIX = 76;
    static final int ACTION_SEVENTYSEVEN = 77;
    static final int ACTION_SEVENTYEIGHT = 78;
    static final int ACTION_SEVENTYNINE = 79;
    static final int ACTION_EIGHTY = 80;
    static final int ACTION_EIGHTYONE = 81;
    static final int ACTION_EIGHTYTWO = 82;
    static final int ACTION_EIGHTYTHREE = 83;
    static final int ACTION_EIGHTYFOUR = 84;
    static final int ACTION_EIGHTYFIVE = 85;
    static final int ACTION_EIGHTYSIX = 86;
    static final int ACTION_EIGHTYSEVEN = 87;
    static final int OP_ACCEPT_DAILY = 88;
    static final int OP_ABANDON_DAILY = 89;
    static final int ACTION_VILLAGE = 90;
    static final int OP_ACCEPT_HUNT = 91;
    static final int CODE_92 = 92;
    static final int CODE_93 = 93;
    static final int CODE_94 = 94;
    static final int CODE_95 = 95;
    static final int CODE_96 = 96;
    static final int CODE_97 = 97;
    static final int CODE_98 = 98;
    static final int CODE_99 = 99;
    static final int CODE_100 = 100;
    static final int CODE_101 = 101;
    static final int CODE_102 = 102;
    static final int ACTION_HUNDREDTHREE = 103;
    static final int ACTION_ARENA = 104;
    static final int OP_LIMIT_REACHED = 111;
    static final int kindOneHundredTwelve = 112;
    private static final int code0c = 0;
    private static final int code1d = 1;
    private static final int code0d = 0;
    private static final int code1e = 1;
    private static final int code2d = 2;
    private static final int code3b = 3;
    private static final int code4b = 4;
    private static final int code5b = 5;
    /**
     * Target counts per task kind. The kind is a random index into this array, so adding an entry
     * adds a kind.
     */
    private static final int[] taskTargets = {10, 5, 5, 10, 1000000, 1};
    /**
     * Indexed by the current upgrade level minus one. It has nine entries, so only levels 1 to 9
     * can be upgraded.
     */
    private static final int[] itemIdRange = {695, 696, 697, 698, 699, 700, 701, 702, 703};
    /**
     * Success percent per upgrade level, indexed like itemIdRange. The two arrays must stay the
     * same length.
     */
    private static final int[] dropChances = {50, 35, 25, 20, 15, 12, 10, 8, 5};
    /**
     * One reputation kind per entry. Every reputation check loops over all ten, so adding a name
     * raises the requirement for every exchange and upgrade.
     */
    private static final String[] itemNames = {
            "Nón", "Vũ khí", "Áo", "Liên", "Găng tay",
            "Nhẫn", "Quần", "Ngọc bội", "Giày", "Phù"
    };
    /**
     * -1 together with an empty groupSlots means no group is selected; cases 7 and 8 reset both
     * together.
     */
    private static int activeGroup = -1;
    private static int[] groupSlots = new int[0];
    /**
     * These fields are static, so one copy is shared by every call to this class rather than kept
     * per player id.
     */
    private static boolean awaitingReply;
    private static int pendingType = -1;
    private static int pendingAction = -1;
    private static int pendingValue = -1;
    /**
     * -1 means no index is held; codes 281 and 283 pass this value on as it stands.
     */
    private static int lastIndex = -1;
    private static String pendingName;
    /**
     * -1 means nothing is pending; codes 292 to 294 consume the value and put it back to -1.
     */
    private static int pendingItem = -1;
    /**
     * Set by code 315 just before the prompt goes out, so the next text reply can be told apart
     * from other inputs.
     */
    private static boolean awaitingQuantityInput;
    private static int pendingItemId = -1;
    // catalog view: 0 = category list, 1 = item list, 2 = page picker of a large category
    private static int countA;
    private static int countB;
    private static int lastSlot = -1;
    private static int currentMenuId = -1;
    private static int[] categoryIds;
    private static int[][] categoryItems;
    private static long lastPendingCheck;
    private static int lastCode = -1;
    // Card table loaded from select_card.bin, per row: id, weight (all weights
    // below 1,000,000 together), item count, expiry days (0..20, 0 = no expiry)
    private static short[] cardIds;
    private static int[] cardWeights;
    private static int[] cardPrizes;
    private static byte[] byteBuffer;
    private static int bufferLength;
    private static final int stateIdle = 0;
    private static final int stateBusy = 1;
    private static final int stateDone = 2;
    private static final int stateLimit = 7;
    private static final int phaseNone = 0;
    private static final int phaseStart = 1;
    private static final int phaseWait = 2;
    private static final int phaseSend = 3;
    private static final int phaseRecv = 4;
    private static final int phaseClose = 5;
    private static final int phaseError = 6;
    private static final int timeoutLimit = 120;
    private static final int maxRetry = 35;
    private static final int maxPow2Bit = 0x40000000;
    private static final int maxPow2Mask = 0x3FFFFFFF;
    /**
     * Holds two rooms of seven ints each. Room r starts at r * 7, and the betting code uses
     * offsets 1, 2 and 6.
     */
    private static final int[] gameState = new int[14];  // 7 slots per room; slots 0-5: round, seconds left, own stake, last prize, last winner's stake, winner name color
    private static final String[] emptyPair = {"", ""};
    // Wall-clock time up to which the round timers have been counted down.
    private static long lastTickTime;
    private static int currentRoom = -1;
    /**
     * Starts on. It decides which main-menu entries appear and whether the tournament can be
     * viewed or entered.
     */
    private static boolean autoRefresh = true;
    private static final long shortDelay = 500;
    private static final long longDelay = 5000;
    /**
     * Wall-clock milliseconds, set only when a tournament match starts.
     */
    private static long lastDuelTick;
    private static long lastBetTick;
    private static long nextDueC;
    private static long nextDueD;
    private static boolean betActive;
    private static long lastTickTime2;
    private static long lastWinTime;
    private static final String[] categoryNames = {
            "Nón", "Vũ khí", "Áo", "Dây chuyền", "Găng tay",
            "Nhẫn", "Quần", "Ngọc bội", "Giày", "Phù",
            "Thú nuôi", "Mặt nạ", "Áo choàng", "Bảo tay", "Mắt thần",
            "Bí kíp", "HP", "MP", "Thức ăn", "Tiền",
            "Túi tiền", "Thịt", "Ngọc rồng", "NV lưu", "NV chờ",
            "Nhiệm vụ", "Huyền tinh", "Khác", "Bảo hiểm", "Thú cưỡi 1",
            "Thú cưỡi 2", "Thú cưỡi 3", "Thú cưỡi 4", "Thú cưỡi 5", "Ngọc khảm",
            "Linh thú 1", "Linh thú 2", "Linh thú 3", "Linh thú 4",
    };

    static Class hostClass;

    private static final int ACTION_HUNDRED_ONE = 101;
    static final int OP_SETTINGS = 35;
    private static final int MENU_ACTION_40 = 40;
    static final int MENU_ACTION_0 = 0;
    static final int MENU_ACTION_2 = 2;
    static final int MENU_ACTION_3 = 3;
    static final int MENU_ACTION_4 = 4;
    static final int MENU_ACTION_7 = 7;
    static final int MENU_ACTION_8 = 8;
    static final int MENU_ACTION_9 = 9;
    static final int MENU_ACTION_10 = 10;
    static final int MENU_ACTION_11 = 11;
    static final int MENU_ACTION_12 = 12;
    static final int MENU_ACTION_34 = 34;
    static final int MENU_ACTION_41 = 41;
    static final int MENU_ACTION_43 = 43;
    static final int MENU_ACTION_44 = 44;
    static final int MENU_ACTION_45 = 45;
    static final int MENU_ACTION_46 = 46;
    static final int MENU_ACTION_47 = 47;
    static final int MENU_ACTION_48 = 48;
    static final int MENU_ACTION_103 = 103;
    static final int MENU_ACTION_104 = 104;
    private static int pendingItemCount;
    private static byte pendingItemUpgrade;
    private static byte pendingItemElement;
    private static boolean pendingItemLocked;
    private static long pendingItemExpiry = -1L;
    private static long challengeStartTime;

    private BattleMenu() {}

    /**
     * Reads the menu id (U16, big-endian) from the packet and shows that menu.
     */
    static void dispatchCode(byte[] data) throws Exception {
        if (data == null || data.length < 2) {
            return;
        }
        int code = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        QuestManager.validateCurrent(code);
        awaitingReply = true;
        showActionMenu(code);
    }

    /**
     * Reads a (group, index) pair whose position in the packet depends on
     * the packet length, then dispatches it.
     */
    static void dispatchPair(byte[] data) throws Exception {
        if (data == null || data.length < 2) {
            return;
        }
        int type;
        int action;
        if (data.length >= 4) {
            type = data[1] & 0xFF;
            action = data[2] & 0xFF;
        } else if (data.length == 2) {
            type = data[0] & 0xFF;
            action = data[1] & 0xFF;
        } else {
            // three bytes: the pair starts at byte 1 only if byte 1 holds the active group
            int first = data[0] & 0xFF;
            int second = data[1] & 0xFF;
            if ((activeGroup == -2 || first == activeGroup)
                    || (data[1] & 0xFF) != activeGroup) {
                type = first;
                action = second;
            } else {
                type = data[1] & 0xFF;
                action = data[2] & 0xFF;
            }
        }
        dispatchIndexed(type, action);
    }

    /**
     * Parses data: byte[0]=U8 group code, byte[1]=U8 index. Returns true if
     * it dispatches (index within groupSlots bounds).
     */
    static boolean tryDispatch(byte[] data) throws Exception {
        if (data == null || data.length < 2) {
            return false;
        }
        if (groupSlots == null) {
            return false;
        }
        int code;
        int index;
        code  = data[0] & 0xFF;
        index = data[1] & 0xFF;
        if (activeGroup != -2 && code != activeGroup && activeGroup < 0) {
            return false;
        }
        if (index >= groupSlots.length) {
            return false;
        }
        dispatchIndexed(code, index);
        return true;
    }

    private static void dispatchIndexed(int group, int action)
            throws Exception {
        if (groupSlots == null) {
            return;
        }
        if (action < 0 || action >= groupSlots.length) return;
        if (activeGroup != -2 && activeGroup < 0) {
            return;
        }
        int resolved = (activeGroup == -2) ? -2
                : ((group == activeGroup) ? group : activeGroup);
        QuestManager.validateCurrent(resolved);
        dispatchAction(resolved, groupSlots[action]);
    }


    /**
     * In every openMenu call the label array and the code array are parallel, so label i triggers
     * code i. Keep both the same length and order when editing.
     */
    private static void showActionMenu(int npcId) throws Exception {
        // The timed-stage check runs before the switch so that it overrides every npc's own menu
        // with a single exit option. It also clears awaitingReply.
        if (QuestManager.isInMinigame(npcId)) {
            awaitingReply = false;
            openMenu(npcId, new String[]{"Rời khỏi nơi này"}, new int[]{284});
            return;
        }

        switch (npcId) {
            case ACTION_NONE: {
                showMainMenu(npcId);
                break;
            }
            case kindOne: {
                openMenu(npcId, new String[]{"Y phục", "Nói chuyện"}, new int[]{3, 1});
                break;
            }
            case ACTION_TWO: {
                openMenu(npcId, new String[]{"Trang sức", "Nhiệm vụ danh vọng", "Nói chuyện"}, new int[]{4, 5, 1});
                break;
            }
            case 3: {
                openMenu(npcId, new String[]{"Dược phẩm (Yên)", "Dược phẩm (Xu)", "Nói chuyện"}, new int[]{1007, 1006, 1});
                break;
            }
            case 4: {
                openMenu(npcId, new String[]{"Thức ăn (Yên)", "Thức ăn (Xu)", "Nói chuyện", "Thiên Địa bảng"}, new int[]{1009, 1008, 1, 18});
                break;
            }
            case 5: {
                openMenu(npcId, new String[]{"Khai Hóa", "Lưu tọa độ", "Vùng Đất Ma Quỷ", "Mở rương", "Nói chuyện"}, new int[]{44, 7, 8, 6, 1});
                break;
            }
            case 6: {
                openMenu(npcId, new String[]{"Nâng cấp", "Luyện đá", "Tách", "Chuyển hóa", "Luyện ngọc", "Khảm", "Gọt ngọc", "Tháo ngọc", "Nói chuyện"}, new int[]{9, 10, 2013, 2033, 2046, 2047, 2049, 2050, 1});
                break;
            }
            case 7: {
                // Outside a town map this npc shows no menu. It clears the group selection and
                // sends a toggle instead.
                if (!isTownMap()) {
                    activeGroup = -1;
                    groupSlots = new int[0];
                    KhanhNguyen9872.sendToggle(true);
                    return;
                }

                openMenu(npcId, new String[]{"Nói chuyện", "Làng Kojin", "Làng Sanzu", "Làng Tone", "Làng chài", "Làng Chakumi", "Làng Echigo", "Làng Oshin"}, new int[]{1, 3010, 3017, 3022, 3032, 3038, 3043, 3048});
                break;
            }
            case 8: {
                // Same rule as case 7, but gated on the capital map.
                if (!isCapitalMap()) {
                    activeGroup = -1;
                    groupSlots = new int[0];
                    KhanhNguyen9872.sendToggle(true);
                    return;
                }

                openMenu(npcId, new String[]{"Trường Hirosaki", "Trường Haruna", "Trường Ookaza", "Nói chuyện"}, new int[]{3001, 3027, 3072, 1});
                break;
            }
            case 9: {
                showSocialMenu(npcId, "Ninja Kiếm", 1, "Ninja Phi Tiêu", 2);
                break;
            }
            case 10: {
                showSocialMenu(npcId, "Ninja Kunai", 3, "Ninja Cung", 4);
                break;
            }
            case ACTION_ELEVEN: {
                showSocialMenu(npcId, "Ninja Đao", 5, "Ninja Quạt", 6);
                break;
            }
            case ACTION_CLAN: {
                openMenu(npcId, new String[]{"Nhận kiếm gỗ", "Hướng dẫn", "Nói chuyện", "Hủy vật phẩm và nhiệm vụ", "Thứ thân", "Chủ thân"}, new int[]{48, 14, 1, 56, 57, 58});
                break;
            }
            case ACTION_SHOP: {
                openMenu(npcId, new String[]{"Chọn khu vực"}, new int[]{16});
                break;
            }
            case ACTION_GUILD:
            case ACTION_TOURNAMENT:
            case ACTION_RANKING: {
                ChristmasTreeData.giveOrnamentTasks(npcId);
                break;
            }
            case 17: {
                // The greeting is extra. The empty menu below opens whether or not it is sent.
                if (QuestManager.isSpecialAction(npcId)) {
                    sendMessage(npcId, "Xin chào, ta là người dân ở làng Chài, trên dường đi đã bị bọn quái thú tấn công, xin hãy giúp ta tìm đường quay trở về.");
                }
                openMenu(npcId, new String[0], new int[0]);
                break;
            }
            case 18: {
                openMenu(npcId, new String[]{"Bán cá", "Nói chuyện"}, new int[]{17, 1});
                break;
            }
            case 19: {
                openMenu(npcId, new String[0], new int[0]);
                break;
            }
            case 20: {
                if (hasPermission(32, 1)) {
                    openMenu(npcId, new String[]{"Nhận cần câu", "Nói chuyện"}, new int[]{22, 1});
                } else {
                    openMenu(npcId, new String[]{"Nói chuyện"}, new int[]{1});
                }
                break;
            }
            case 21: {
                openMenu(npcId, new String[]{"Nhận Ruby", "Luyện Ruby", "Nâng cấp Ruby", "Nói chuyện"}, new int[]{19, 20, 21, 1});
                break;
            }
            case 22: {
                openMenu(npcId, new String[]{"Nói chuyện", "Ninja đệ nhất", "Bảng xếp hạng"}, new int[]{1, 350, 352});
                break;
            }
            case 23: {
                if (hasPermission(23, 1)) {
                    openMenu(npcId, new String[]{"Nhận chìa khóa", "Nói chuyện"}, new int[]{23, 1});
                } else {
                    openMenu(npcId, new String[]{"Nói chuyện"}, new int[]{1});
                }
                break;
            }
            case 24: {
                openMenu(npcId, new String[]{"Đổi lượng sang xu ", "Đổi lượng sang yên ", "Top VXMM", "Top Săn Boss", "Nhận thưởng thăng cấp", "Nói chuyện"}, new int[]{53, 54, 210, 211, 31, 1});
                break;
            }
            case 25: {
                if (isAdminRoom()) {
                    openMenu(npcId, new String[]{"Rời khỏi nơi này", "Tổng kết"}, new int[]{234, 222});
                } else {
                    openMenu(npcId, new String[]{"Trang chủ", "NV mỗi ngày", "NV Truy bắt Tà Thú", "Chiến trường", "Thất thú ải"}, new int[]{49, 29, 30, 219, 235});
                }
                break;
            }
            case 26: {
                openMenu(npcId, new String[]{"Cửa hàng", "Quầy sách", "Thời trang", "Gia tộc"}, new int[]{1014, 1015, 1032, 1034});
                break;
            }
            case 27: {
                openMenu(npcId, new String[]{"Cắm chìa khóa"}, new int[]{40});
                break;
            }
            case 28: {
                openMenu(npcId, new String[]{"Gian hàng", "Bán vật phẩm", "Nhận lại vật phâm"}, new int[]{150, 151, 152});
                break;
            }
            case 29:
            case 31:
            case 35: {
                resetPending(npcId, null);
                break;
            }
            case 30: {
                openMenu(npcId, new String[]{"Lật hình", "Mã quà tặng", "Vòng quay vip", "Vòng quay thường"}, new int[]{160, 35, 161, 162});
                break;
            }
            case 32: {
                openMenu(npcId, new String[]{"Chiến trường kẹo", "Gia tộc chiến", "Liên Server", "Đổi điểm tinh tú", "Tinh luyện"}, new int[]{236, 239, 241, 242, 43});
                break;
            }
            case ACTION_CHALLENGE: {
                EventCalendar.runCurrentEvent(npcId);
                break;
            }
            case 34: {
                MidAutumnEvent.showNpcMenu(npcId);
                break;
            }
            case 36: {
                if (KhanhNguyen9872.isReady()) {
                    openMenu(npcId, new String[]{"Quản lý", "Tiện ích"}, new int[]{190, 189});
                } else {
                    resetPending(npcId, "Bạn không có quyền sử dụng chức năng này.");
                }
                break;
            }
            case 37: {
                showDuelMenu(npcId);
                break;
            }
            case 38: {
                ChristmasTreeData.giveGuideTask(npcId);
                break;
            }
            case 39:
            case 43: {
                openMenu(npcId, new String[]{"Nhận bí kíp", "Luyện bí kíp", "Nâng cấp bí kíp", "Nói chuyện"}, new int[]{36, 37, 38, 1});
                break;
            }
            case 40: {
                openMenu(npcId, new String[]{"Nói chuyện", "Thánh địa Fujuka"}, new int[]{1, 39});
                break;
            }
            case 41: {
                LunarNewYearEvent.showPlantMenu(npcId);
                break;
            }
            case 42: {
                ChristmasTreeData.giveCakeTask(npcId);
                break;
            }
            default: {
                openMenu(npcId, new String[]{"Nói chuyện"}, new int[]{1});
            }
        }

    }

    /**
     * Map 110 (bet arena) and map 161 (tournament) replace the usual menu. Elsewhere the label for
     * code 256 follows autoRefresh, and code 253 is offered only while it is on.
     */
    private static void showMainMenu(int npcId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();

        if (player.mapId == 110) {
            openMenu(npcId, new String[]{"Rời khỏi nơi này", "Đặt cược", "Nói chuyện"}, new int[]{248, 249, 1});
        } else if (player.mapId == 161) {
            showDuelMenu(npcId);
        } else if (autoRefresh) {
            openMenu(npcId, new String[]{"Binh khí", "Gia tộc", "Hang động sau trường", "Lôi đài", "Ninja tài năng", "Tắt TLS", "Nói chuyện"}, new int[]{1002, 24, 25, 26, 253, 256, 1});
        } else {
            openMenu(npcId, new String[]{"Binh khí", "Gia tộc", "Hang động sau trường", "Lôi đài", "Bật TLS", "Nói chuyện"}, new int[]{1002, 24, 25, 26, 256, 1});
        }

    }

    /**
     * Slot 0 of the table selects the menu. A value of zero or less gives the founding options,
     * and any positive value gives the domain options. Codes 114, 263 and 264 appear in both.
     */
    private static void showClanMenu(int npcId) throws Exception {
        int[] table = getCcTable();

        if (table[0] <= 0) {
            openMenu(npcId, new String[]{"Thành lập", "Thăng ấn", "Hướng dẫn", "Hủy ấn"}, new int[]{110, 114, 263, 264});
        } else {
            openMenu(npcId, new String[]{"Lãnh địa gia tộc", "Nhận ấn tộc", "Giấy phép nâng cấp", "Thăng ấn", "Hướng dẫn", "Hủy ấn"}, new int[]{111, 112, 113, 114, 263, 264});
        }

    }

    /**
     * The position is not recorded while on map 110 or 161. This keeps the return point outside
     * the arena and tournament maps, even if this is called again from inside them.
     */
    private static void saveCurrentState() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();

        if (player.mapId != 110 && player.mapId != 161) {
            player.savedMapId = player.mapId;
            player.savedX = player.posX;
            player.savedY = player.posY;
        }

    }

    private static void resumeBattleState(int npcId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // A pending bet duel is closed out first, while the player is still reported on map 110.
        if (player.mapId == 110 && player.betDuelActive) {
            endBetDuel(false);
        }

        int mapId = player.savedMapId;

        // No usable saved position: fall back to the home position
        if (mapId < 0 || mapId == 110 || mapId == 161) {
            mapId = player.homeMapId;
            player.savedX = player.homeX;
            player.savedY = player.homeY;
        }

        // If no saved position is usable, this moves to the home map using the home coordinates
        // copied above.
        KhanhNguyen9872.switchMap(mapId, player.savedX, player.savedY);
    }

    private static void placeBet(String text) throws Exception {
        int amount;

        // The digit check rejects signs and other characters. parseInt can still throw when the
        // digits overflow an int, and that case gets the same invalid-amount message.
        if (isDigits(text)) {
            try {
                amount = Integer.parseInt(text);
            } catch (Exception e) {
                KhanhNguyen9872.sendMessage("Số tiền đặt cược không hợp lệ.");
                return;
            }

            // Accepted bets run from 1000 to 100000 inclusive. Affordability is checked only after
            // the range check.
            if (amount < 1000) {
                sendMessage(0, "Tối thiểu phải là 1.000xu.");
            } else if (amount > 100000) {
                sendMessage(0, "Chỉ được đặt tối đa 100.000 xu.");
            } else if (CurrencyWallet.canAfford(amount, 0L, 0L)) {
                KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
                player.betAmount = amount;

                // A duel starts only when all three hold: a challenge is flagged, slot 87 holds an
                // opponent id, and the player is on map 110. Otherwise the bet is only stored and
                // confirmed.
                if (player.betDuelActive && getCcTable()[87] > 0 && player.mapId == 110) {
                    startBetDuel();
                } else {
                    KhanhNguyen9872.sendMessage("Đã đặt cược " + formatWithCommas((long) amount) + " xu cho trận đấu.");
                }

            } else {
                KhanhNguyen9872.sendMessage("Không đủ xu.");
            }
        } else {
            KhanhNguyen9872.sendMessage("Số tiền đặt cược không hợp lệ.");
        }

    }

    private static void challengePlayer(String name) throws Exception {
        // A null name becomes empty and is rejected as invalid.
        String targetName = name == null ? "" : name.trim();

        if (targetName.length() == 0) {
            KhanhNguyen9872.sendMessage("Tên nhân vật không hợp lệ.");
        } else {
            KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
            int opponentId = BossSaveStore.findIdByName(targetName);

            // No opponent was found. The challenge flag is still set, but clearing slot 87 means a
            // later bet only gets stored and confirmed.
            if (opponentId <= 0) {
                player.betDuelActive = true;
                getCcTable()[87] = 0;
                KhanhNguyen9872.sendMessage("Đã gửi lời thách đấu tới " + targetName + ". Hãy chọn một ninja đang có mặt để bắt đầu.");
            } else {
                // Any earlier bet duel is ended, and the position is saved, before slots 87 to 91
                // are rewritten and the map switches to 110.
                endBetDuel(false);
                saveCurrentState();
                int[] table = getCcTable();
                table[87] = opponentId;
                // The player's HP is clamped to at least 1, so a zero or negative value from
                // getMaxHp becomes 1.
                table[88] = Math.max(1, SkillManager.getMaxHp(player));
                table[89] = BossSaveStore.getHp(opponentId);
                table[90] = 0;
                table[91] = 0;
                player.betDuelActive = true;
                BossSaveStore.prepareOpponent(opponentId);
                KhanhNguyen9872.switchMap(110, 155, 264);
                KhanhNguyen9872.sendNamedPair("Lôi đài", BossSaveStore.getName(opponentId) + " đã chấp nhận thách đấu. Hãy đặt cược để bắt đầu.");
                resetClientState();
            }

        }
    }

    private static void reloadData() throws Exception {
        BattleManager.sendBattleInfo();
    }

    private static void showMatchResults() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] table = getCcTable();
        String result = "";
        // Slot 12 counts wins and slot 92 counts losses. With neither above zero, an empty text is
        // sent.
        if (table[12] > 0) {
            result = result + "1. " + player.playerName + " thắng " + table[12] + " trận\n";
        }
        if (table[92] > 0) {
            result = result + "2. " + player.playerName + " thua " + table[92] + " trận\n";
        }
        if (result.length() == 0) {
            result = "";
        }
        KhanhNguyen9872.sendNamedPair("Kết quả", result);
    }

    private static void showTournamentMenu(int npcId) throws Exception {
        // While autoRefresh is off, the tournament is reported closed and no menu opens.
        if (!autoRefresh) {
            KhanhNguyen9872.sendMessage("Ninja tài năng chưa mở cửa hoặc đã kết thúc.");
        } else if (KhanhNguyen9872.currentPlayer().duelRegistered) {
            // A player already in the tournament is offered only "join" (code 254). Others can
            // also choose "watch" (code 255).
            openMenu(npcId, new String[]{"Tham gia"}, new int[]{254});
        } else {
            openMenu(npcId, new String[]{"Xem thi đấu", "Tham gia"}, new int[]{255, 254});
        }
    }

    private static void startTournamentMatch() throws Exception {
        if (!autoRefresh) {
            KhanhNguyen9872.sendMessage("Ninja tài năng chưa mở cửa hoặc đã kết thúc.");
        } else {
            KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
            int[] table = getCcTable();
            // Slot 80 caches the opponent. A new opponent is searched for by level, and cached,
            // only when the cached id has no name.
            int opponentId = table[80];
            if (BossSaveStore.getName(opponentId).length() == 0) {
                opponentId = BossSaveStore.findEntry(player.level, 0);
                table[80] = opponentId;
            }

            // An id of zero or less means nobody is entered, so no match state is changed.
            if (opponentId <= 0) {
                KhanhNguyen9872.sendMessage("Chưa có người chơi nào tham gia thi đấu");
            } else {
                // The position is saved before the switch to map 161, so resumeBattleState can
                // return the player to it.
                saveCurrentState();
                player.duelRegistered = true;
                player.duelPresent = true;
                player.tournamentOver = false;
                // Slots 81 to 85 hold the match state. Slot 82 takes the player's stat clamped to
                // at least 1, and slot 83 takes the opponent's stat.
                table[81] = 1;
                table[82] = Math.max(1, SkillManager.getMaxHp(player));
                table[83] = BossSaveStore.getHp(opponentId);
                table[84] = 0;
                table[85] = 0;
                lastDuelTick = System.currentTimeMillis();
                BossSaveStore.prepareOpponent(opponentId);
                KhanhNguyen9872.switchMap(161, 360, 384);
                KhanhNguyen9872.sendNamedPair("Ninja Tài Năng", "Xin chào " + player.playerName + "!\nTrận đấu của bạn sẽ bắt đầu sau ít phút nữa, hãy cố gắng hết sức để hạ gục đối thủ của bạn.\nChúc may mắn <3");
                resetClientState();
            }
        }
    }

    private static void showDuelOpenError() throws Exception {
        if (autoRefresh) {
            saveCurrentState();
            KhanhNguyen9872.switchMap(161, 360, 384);
        } else
            KhanhNguyen9872.sendMessage("Ninja tài năng chưa mở cửa hoặc đã kết thúc.");
    }

    private static void showDuelMenu(int menuId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        boolean duelFinished = ccTable[85] != 0;
        int size = 3;
        if (player.duelRegistered && !player.duelStarted && !duelFinished) ++size;
        if (player.duelStarted || player.duelRegistered) ++size;
        if (player.duelRegistered && !player.duelStarted && !duelFinished) ++size;

        String[] menuItems = new String[size];
        int[] actionIds = new int[size];
        int i = 0;

        if (player.duelRegistered && !player.duelStarted && !duelFinished) {
            menuItems[i] = "Bắt đầu";
            actionIds[i] = 257;
            ++i;
        }

        if (player.duelStarted || player.duelRegistered) {
            menuItems[i] = "Hủy trận";
            actionIds[i] = 258;
            ++i;
        }

        if (player.duelRegistered && !player.duelStarted && !duelFinished) {
            menuItems[i] = "Mời";
            actionIds[i] = 259;
            ++i;
        }

        menuItems[i] = "DS thi đấu";
        actionIds[i] = 260;
        ++i;
        menuItems[i] = "Kết quả";
        actionIds[i] = 261;
        ++i;
        menuItems[i] = "Rời khỏi nơi này";
        actionIds[i] = 262;

        openMenu(menuId, menuItems, actionIds);
    }

    private static void startDuel() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        int opponentId = ccTable[80];
        if (!player.duelPresent || !player.duelRegistered || opponentId <= 0) {
            KhanhNguyen9872.sendMessage("Chưa có người chơi nào tham gia thi đấu");
            return;
        }

        if(!BossSaveStore.prepareOpponent(opponentId)){
            KhanhNguyen9872.sendMessage("Chưa có người chơi nào tham gia thi đấu");
            return;
        }
        player.duelStarted = true;
        ccTable[85] = 0;
        ccTable[82] = Math.max(1, SkillManager.getMaxHp(player));
        ccTable[83] = BossSaveStore.getHp(opponentId);
        ccTable[84] = 0;
        lastDuelTick = System.currentTimeMillis();
        KhanhNguyen9872.switchMap(161, 260, 288);
        BossSaveStore.placeOpponent(opponentId, 510, 288);
        KhanhNguyen9872.sendCommand(new StringBuffer("Trận thi đấu giữa ").append(player.playerName.toUpperCase()).append(" và ").append(BossSaveStore.getOpponentName(opponentId).toUpperCase()).append(" chính thức bắt đầu, hãy cùng đón xem ai sẽ là đội chiến thắng").toString());
        resetClientState();
    }

    private static void cancelDuel() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.duelStarted && !player.duelRegistered) {
            KhanhNguyen9872.sendMessage("Trận đấu chưa bắt đầu");
            return;
        }
        resetDuelState();
        KhanhNguyen9872.sendCommand("Trận đấu đã bị hủy vì một số lý do nhất định");
    }

    private static void inviteToDuel() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.duelRegistered || player.duelStarted) return;
        int opponentId = getCcTable()[80];
        if (opponentId > 0 && player.duelPresent) {
            BossSaveStore.prepareOpponent(opponentId);
            KhanhNguyen9872.sendCommand(new StringBuffer("Đã mời ").append(player.playerName).append(", ").append(BossSaveStore.getOpponentName(opponentId)).append(" vào trận đấu").toString());
        }
    }

    private static void showDuelList() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        int opponentId = ccTable[80];
        String content;
        if (!player.duelRegistered || opponentId <= 0) {
            content = "Hiện chưa có cặp thi đấu nào";
        } else {
            content = ">>> " + player.playerName + " <<<\n- " + player.playerName + " (" + player.level + ") - " + (player.duelPresent ? "Có mặt" : "Vắng mặt") + "\n\n______________\n\n>>> " + BossSaveStore.getOpponentName(opponentId) + " <<<\n- " + BossSaveStore.getOpponentName(opponentId) + " (" + BossSaveStore.getLevel(opponentId) + ") - " + (ccTable[85] == 0 ? "Có mặt" : "Vắng mặt") + "\n";
        }
        KhanhNguyen9872.sendNamedPair("DS Thi Đấu", content);
    }

    private static void showDuelResult() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        String opponentName = BossSaveStore.getOpponentName(ccTable[80]);
        String resultText = "";
        if (ccTable[85] == 1 && opponentName.length() > 0) {
            resultText = new StringBuffer().append(resultText).append("- Phe ").append(player.playerName.toUpperCase()).append(" thắng phe ").append(opponentName.toUpperCase()).append("\n").toString();
        } else if (ccTable[85] == 2 && opponentName.length() > 0) {
            resultText = new StringBuffer().append(resultText).append("- Phe ").append(opponentName.toUpperCase()).append(" thắng phe ").append(player.playerName.toUpperCase()).append("\n").toString();
        }
        if (ccTable[13] > 0)
            resultText = new StringBuffer().append(resultText).append("- ").append(player.playerName).append(" thắng ").append(ccTable[13]).append(" trận\n").toString();
        if (ccTable[86] > 0)
            resultText = new StringBuffer().append(resultText).append("- ").append(player.playerName).append(" thua ").append(ccTable[86]).append(" trận\n").toString();
        KhanhNguyen9872.sendNamedPair("Kết Quả", resultText);
    }

    private static void exitDuel(int menuId) throws Exception {
        resetDuelState();
        resumeBattleState(menuId);
    }

    private static void startBetDuel() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        int opponentId = ccTable[87];
        int bet = player.betAmount;
        if (!player.betDuelActive || opponentId <= 0 || bet < 1000 || bet > 100000 || !CurrencyWallet.canAfford(bet, 0L, 0L)) {
            if (!CurrencyWallet.canAfford(bet, 0L, 0L))
                KhanhNguyen9872.sendMessage("Không đủ xu.");
            return;
        }
        if(!BossSaveStore.prepareOpponent(opponentId)){
           return;
        }
        if (!CurrencyWallet.spend(bet, 0L, 0L)) {
            BossSaveStore.releaseOpponent(opponentId);
            KhanhNguyen9872.sendMessage("Không đủ xu.");
            return;
        }
        betActive = true;
        ccTable[88] = Math.max(1, SkillManager.getMaxHp(player));
        ccTable[89] = BossSaveStore.getHp(opponentId);
        ccTable[90] = 0;
        ccTable[91] = 0;
        long now = System.currentTimeMillis();
        lastBetTick = now;
        nextDueC = 0L;
        // the bet duel ends in a draw after ten minutes
        nextDueD = now + 10 * 60 * 1000L;
        BattleManager.startBattle(KhanhNguyen9872.getCurrentIndex(), player.playerName, BossSaveStore.getOpponentName(opponentId), opponentId, nextDueD);
        KhanhNguyen9872.switchMap(160, 205, 264);
        BossSaveStore.placeOpponent(opponentId, 565, 264);
        KhanhNguyen9872.sendCommand("Trận đấu bắt đầu.");
        KhanhNguyen9872.sendTradeLimit(10 * 60);
        CurrencyWallet.sendWalletState();
        resetClientState();
    }

    private static void endBetDuel(boolean alsoClearTarget) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        int opponentId = ccTable[87];
        if (opponentId > 0) BossSaveStore.releaseOpponent(opponentId);
        player.betDuelActive = false;
        ccTable[88] = 0;
        ccTable[89] = 0;
        ccTable[90] = 0;
        ccTable[91] = 0;
        if (alsoClearTarget) ccTable[87] = 0;
        lastBetTick = 0L;
        nextDueC = 0L;
        nextDueD = 0L;
        betActive = false;
        player.betAmount = 0;
        BattleManager.onBattleEnd(KhanhNguyen9872.getCurrentIndex());
    }

    private static void resetDuelState() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        int opponentId = ccTable[80];
        if (opponentId > 0) BossSaveStore.releaseOpponent(opponentId);
        player.duelStarted = false;
        player.duelRegistered = false;
        player.duelPresent = false;
        ccTable[80] = 0;
        ccTable[81] = 0;
        ccTable[82] = 0;
        ccTable[83] = 0;
        ccTable[84] = 0;
        ccTable[85] = 0;
        lastDuelTick = 0L;
        resetClientState();
    }

    static boolean handleDuelTap(int packetId, int hp) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (player.duelStarted && ccTable[85] == 0 && ccTable[80] == packetId && player.mapId == 161) {
            if(BossSaveStore.dodges(packetId, ccTable[84])){
                ccTable[84]++;
                sendDuelHit(packetId, ccTable[83], 0);
                KhanhNguyen9872.markDirty();
                return true;
            }
            applyDuelHit(packetId, hp);
            return true;
        } else if (player.betDuelActive && ccTable[91] == 0 && ccTable[87] == packetId && player.mapId == 160) {
            if (BossSaveStore.dodges(packetId, ccTable[90])){
                ccTable[90]++;
                sendDuelHit(packetId, ccTable[89], 0);
                KhanhNguyen9872.markDirty();
                return true;
            }

            applyBetHit(packetId, hp);
            return true;
        } else if (ccTable[97] == 0 && ccTable[93] == packetId && player.mapId == 129) {
            if(BossSaveStore.dodges(packetId, ccTable[96])){
                ccTable[96]++;
                sendDuelHit(packetId, ccTable[95], 0);
                KhanhNguyen9872.markDirty();
                return true;
            }
            applyThirdHit(packetId, hp);
            return true;
        } else {
            return false;
        }
    }

    private static void applyDuelHit(int packetId, int hp) throws Exception {
        int[] ccTable = getCcTable();
        hp = Math.max(1, hp);
        int stock = ccTable[83] - hp;
        if (stock < 0) stock = 0;
        ccTable[83] = stock;
        ccTable[84]++;
        sendDuelHit(packetId, stock, hp);
        if (stock <= 0)
            finishDuelRound(true);
        else
            KhanhNguyen9872.markDirty();
    }

    private static void applyBetHit(int packetId, int hp) throws Exception {
        int[] ccTable = getCcTable();
        hp = Math.max(1, hp);
        int stock = ccTable[89] - hp;
        if (stock < 0) stock = 0;
        ccTable[89] = stock;
        ccTable[90]++;
        sendDuelHit(packetId, stock, hp);
        if (stock <= 0)
            finishBetRound(true);
        else
            KhanhNguyen9872.markDirty();
    }

    private static void applyThirdHit(int packetId, int hp) throws Exception {
        int[] ccTable = getCcTable();
        hp = Math.max(1, hp);
        int stock = ccTable[95] - hp;
        if (stock < 0) stock = 0;
        ccTable[95] = stock;
        ccTable[96]++;
        sendDuelHit(packetId, stock, hp);
        if (stock <= 0)
            announceBattleResult(true);
        else
            KhanhNguyen9872.markDirty();
    }

    private static void sendDuelHit(int packetId, int remainingRaw, int dealt) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(20);
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(packetId);
        out.writeInt(Math.max(0, remainingRaw));
        out.writeInt(dealt);
        out.writeInt(0);
        out.writeInt(0);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 62, buffer.toByteArray());
        if (remainingRaw <= 0) {
            // the opponent is down: send the removal packet as well
            ByteArrayOutputStream buffer2 = new ByteArrayOutputStream(4);
            DataOutputStream out2 = new DataOutputStream(buffer2);
            out2.writeInt(packetId);
            out2.flush();
            KhanhNguyen9872.enqueuePacket((byte) 0, buffer2.toByteArray());
        }
    }

    private static void finishDuelRound(boolean playerWon) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (ccTable[85] != 0) return;
        int opponentId = ccTable[80];
        ccTable[85] = playerWon ? 1 : 2;
        player.duelStarted = true;
        if (playerWon) {
            ccTable[13]++;
            player.duelWins++;
        } else {
            ccTable[86]++;
        }
        BossSaveStore.releaseOpponent(opponentId);
        String winner = playerWon ? player.playerName.toUpperCase() : BossSaveStore.getOpponentName(opponentId).toUpperCase();
        String loser = playerWon ? BossSaveStore.getOpponentName(opponentId).toUpperCase() : player.playerName.toUpperCase();
        KhanhNguyen9872.sendCommand(new StringBuffer("Phe ").append(winner).append(" đã giành chiến thắng trước phe ").append(loser).toString());
        resetClientState();
    }

    private static void finishBetRound(boolean playerWon) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (ccTable[91] != 0) return;
        int opponentId = ccTable[87];
        ccTable[91] = playerWon ? 1 : 2;
        if (playerWon) ccTable[12]++;
        else ccTable[92]++;
        if (playerWon && betActive) {
            CurrencyWallet.addAmountA(duelReward(player.betAmount));
            CurrencyWallet.sendWalletState();
        }
        betActive = false;
        BossSaveStore.releaseOpponent(opponentId);
        String winner = playerWon ? player.playerName : BossSaveStore.getOpponentName(opponentId);
        String loser = playerWon ? BossSaveStore.getOpponentName(opponentId) : player.playerName;
        KhanhNguyen9872.sendCommand(new StringBuffer("Phe ").append(winner).append(" đã dành chiến thắng trước phe ").append(loser).toString());
        nextDueC = System.currentTimeMillis();
        nextDueD = 0L;
        BattleManager.onBattleReady(KhanhNguyen9872.getCurrentIndex());
        resetClientState();
    }

    static int duelReward(int bet) {
        if (bet <= 0) return 0;
        int doubled = bet * 2;
        return doubled - (int) (doubled * 1L / 100L);
    }

    static int drawReward(int bet) {
        if (bet <= 0) return 0;
        int doubled = bet * 2;
        int afterFee = doubled - doubled * 10 / 100;
        return afterFee / 2;
    }

    private static void finishDrawRound() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (ccTable[91] != 0) return;
        int opponentId = ccTable[87];
        ccTable[91] = 3;
        if (betActive) {
            CurrencyWallet.addAmountA(drawReward(player.betAmount));
            CurrencyWallet.sendWalletState();
        }
        betActive = false;
        BossSaveStore.releaseOpponent(opponentId);
        KhanhNguyen9872.sendCommand(new StringBuffer("Phe ").append(player.playerName).append(" với phe ").append(BossSaveStore.getOpponentName(opponentId)).append(" hòa").toString());
        nextDueC = System.currentTimeMillis();
        nextDueD = 0L;
        BattleManager.onBattleReady(KhanhNguyen9872.getCurrentIndex());
        resetClientState();
    }

    static void cancelBet() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.betDuelActive) return;
        int[] ccTable = getCcTable();
        if (ccTable[91] == 0) finishBetRound(false);
        int opponentId = ccTable[87];
        if (opponentId > 0) BossSaveStore.releaseOpponent(opponentId);
        player.betDuelActive = false;
        player.betAmount = 0;
        ccTable[88] = 0;
        ccTable[89] = 0;
        ccTable[90] = 0;
        lastBetTick = 0L;
        nextDueC = 0L;
        nextDueD = 0L;
        betActive = false;
        BattleManager.onBattleEnd(KhanhNguyen9872.getCurrentIndex());
        resetClientState();
    }

    static void tickDuel() {
        try {
            tickTimers();
            tickDuelRound();
            tickBetRound();
            updateBattle();
            checkPendingDuels();
        } catch (Exception ex) {
        }
    }

    private static void checkPendingDuels() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.timedEffectActive) return;
        long now = System.currentTimeMillis();
        if (now - lastPendingCheck < 5000L) return;
        lastPendingCheck = now;
        int i;
        // the effect stays on while any held item 572 has no or a future expiry time
        for (i = 0; i < player.itemIds.length; ++i) {
            if ((player.itemIds[i] & 0xFFFF) != 0x23C) continue;
            if ((player.itemCounts[i] & 0xFFFF) == 0) continue;
            long deadline = player.itemExpiry[i];
            if (deadline <= 0L || deadline > now) return;
        }
        player.timedEffectActive = false;
        sendPickupSetting(false, player.pickupRange);
    }

    private static void tickDuelRound() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (!player.duelStarted || ccTable[85] != 0 || player.mapId != 161) return;
        int opponentId = ccTable[80];
        if (opponentId <= 0) {
            finishDuelRound(false);
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastDuelTick < 500L) return;
        lastDuelTick = now;
        applyDuelHit(opponentId, Math.max(1, SkillManager.getAttack(player) / 4));
        if (ccTable[85] != 0) return;
        int npcHit = BossSaveStore.opponentAttack(opponentId, ccTable[84], now);
        if (npcHit < 0) return;
        int myHp = ccTable[82] - npcHit;
        if (myHp < 0) myHp = 0;
        ccTable[82] = myHp;
        ccTable[84]++;
        if (myHp <= 0)
            finishDuelRound(false);
        else
            KhanhNguyen9872.markDirty();
    }

    private static void tickBetRound() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (!player.betDuelActive) return;
        int opponentId = ccTable[87];
        if (opponentId <= 0) return;
        long now = System.currentTimeMillis();
        if (ccTable[91] != 0) {
            // five seconds after the result, send the player back
            if (nextDueC > 0L && now - nextDueC >= 5000L) {
                BossSaveStore.releaseOpponent(opponentId);
                player.betDuelActive = false;
                ccTable[88] = 0;
                ccTable[89] = 0;
                ccTable[90] = 0;
                int returnMapId = player.savedMapId;
                if (returnMapId < 0 || returnMapId == 110 || returnMapId == 160 || returnMapId == 161) {
                    returnMapId = player.homeMapId;
                }
                player.betAmount = 0;
                betActive = false;
                nextDueD = 0L;
                BattleManager.onBattleEnd(KhanhNguyen9872.getCurrentIndex());
                KhanhNguyen9872.switchMap(returnMapId, player.savedX, player.savedY);
                resetClientState();
            }
            return;
        }
        if (nextDueD > 0L && now >= nextDueD) {
            finishDrawRound();
            return;
        }
        if (player.mapId != 160) return;
        if (now - lastBetTick < 500L) return;
        lastBetTick = now;
        applyBetHit(opponentId, Math.max(1, SkillManager.getAttack(player) / 4));
        if (ccTable[91] != 0) return;
        int npcHit = BossSaveStore.opponentAttack(opponentId, ccTable[90], now);
        if (npcHit < 0) return;
        int myHp = ccTable[88] - npcHit;
        if (myHp < 0) myHp = 0;
        ccTable[88] = myHp;
        ccTable[90]++;
        if (myHp <= 0)
            finishBetRound(false);
        else
            KhanhNguyen9872.markDirty();
    }


    /**
     * Settles the battle once. battle[97] is 0 while undecided, then 1 for a win or 2 for a loss,
     * so a second call returns early. battle[98] counts wins and battle[99] counts losses.
     */
    private static void announceBattleResult(boolean performerWon) throws Exception {
        KhanhNguyen9872.Character performer = KhanhNguyen9872.currentPlayer();
        int[] battle = getCcTable();
        if (battle[97] != 0) return;
        int opponentId = battle[93];
        battle[97] = performerWon ? 1 : 2;
        if (performerWon) {
            battle[98]++;
        } else {
            battle[99]++;
        }
        if (opponentId > 0) BossSaveStore.releaseOpponent(opponentId);
        // A null or empty display name is announced as "Offline".
        String performerName = performer.displayName != null && performer.displayName.length() != 0 ? performer.displayName : "Offline";
        String opponentName = BossSaveStore.getClanName(opponentId);
        String clanA = performerWon ? performerName : opponentName;
        String clanB = performerWon ? opponentName : performerName;
        KhanhNguyen9872.sendCommand(new StringBuffer().append("Gia t\u1ed9c ").append(clanA).append(" \u0111\u00e3 gi\u00e0nh chi\u1ebfn th\u1eafng tr\u01b0\u1edbc gia t\u1ed9c ").append(clanB).toString());
        // Starts the five-second countdown that updateBattle uses to move the player off the map.
        lastWinTime = System.currentTimeMillis();
        resetClientState();
    }

    /**
     * Clears battle[94] to battle[97] and releases any held opponent. The opponent in battle[93]
     * is kept unless clearTarget is set. Zero timestamps let the next tick run at once and stop
     * any pending return countdown.
     */
    private static void resetBattleState(boolean clearTarget) throws Exception {
        int[] battle = getCcTable();
        int opponentId = battle[93];
        if (opponentId > 0) BossSaveStore.releaseOpponent(opponentId);
        battle[94] = 0;
        battle[95] = 0;
        battle[96] = 0;
        battle[97] = 0;
        if (clearTarget) battle[93] = 0;
        lastTickTime2 = 0L;
        lastWinTime = 0L;
    }

    /**
     * Does nothing without an opponent in battle[93]. Before a result it ticks damage. After a
     * result it only waits out the return delay.
     */
    private static void updateBattle() throws Exception {
        KhanhNguyen9872.Character performer = KhanhNguyen9872.currentPlayer();
        int[] battle = getCcTable();
        int opponentId = battle[93];
        if (opponentId <= 0) return;
        long now = System.currentTimeMillis();
        if (battle[97] != 0) {
            // Five seconds after the result, send the player back to a regular map.
            if (lastWinTime > 0L && now - lastWinTime >= 5000L) {
                resetBattleState(true);
                int safeMap = performer.savedMapId;
                // Negative ids and maps 110, 129, 160 and 161 are never used as the return map.
                // Those fall back to the home map and home coordinates.
                boolean invalidMap = safeMap < 0 || safeMap == 110 || safeMap == 129 || safeMap == 160 || safeMap == 161;
                if (invalidMap) {
                    safeMap = performer.homeMapId;
                    performer.savedX = performer.homeX;
                    performer.savedY = performer.homeY;
                }
                KhanhNguyen9872.switchMap(safeMap, performer.savedX, performer.savedY);
                resetClientState();
                return;
            }
        } else if (performer.mapId == 129 && now - lastTickTime2 >= 500L) {
            lastTickTime2 = now;
            // The player's hit is a quarter of attack, at least 1. Attack 10 gives 2, and attack 3
            // gives 0, raised to 1.
            int yourHit = SkillManager.getAttack(performer) / 4;
            yourHit = Math.max(1, yourHit);
            applyThirdHit(opponentId, yourHit);
            // If the player's hit already settled the battle, skip the counter-damage for this
            // tick.
            if (battle[97] != 0) return;
            // battle[96] is the tick count so far. A negative result means no damage this tick,
            // and the counter is not advanced.
            int damageEach = BossSaveStore.opponentAttack(opponentId, battle[96], now);
            if (damageEach < 0) return;
            // HP is clamped at 0. With 30 HP and 45 damage it becomes 0 and the loss is announced.
            int hp = battle[94] - damageEach;
            if (hp < 0) hp = 0;
            battle[94] = hp;
            battle[96]++;
            if (hp <= 0) {
                announceBattleResult(false);
            } else {
                KhanhNguyen9872.markDirty();
            }
        }
    }

    /**
     * Checks run in order: clan in battle[0], digits only, parse, range 1 to 50, then at least 6
     * free inventory slots. A negative addItem result ends the call without a message.
     */
    private static void buyRerolls(String quantityText) throws Exception {
        int[] battle = getCcTable();
        int clanId = battle[0];
        if (clanId <= 0) {
            KhanhNguyen9872.sendMessage("B\u1ea1n \u0111\u00e3 c\u00f3 gia t\u1ed9c \u0111\u00e2u.");
            return;
        }
        if (!isDigits(quantityText)) {
            KhanhNguyen9872.sendMessage("S\u1ed1 l\u01b0\u1ee3ng nh\u1eadp v\u00e0o kh\u00f4ng h\u1ee3p l\u1ec7");
            return;
        }
        int quantity;
        // Digit-only text can still overflow int, as with "99999999999", so the parse failure is
        // caught too.
        try {
            quantity = Integer.parseInt(quantityText);
        } catch (Exception e) {
            KhanhNguyen9872.sendMessage("S\u1ed1 l\u01b0\u1ee3ng nh\u1eadp v\u00e0o kh\u00f4ng h\u1ee3p l\u1ec7");
            return;
        }
        if (quantity > 50) {
            KhanhNguyen9872.sendMessage("B\u1ea1n c\u00f3 th\u1ec3 \u0111\u1ed5i t\u1ed1i \u0111a 50 l\u1ea7n");
            return;
        }
        if (quantity < 1) {
            KhanhNguyen9872.sendMessage("B\u1ea1n ph\u1ea3i \u0111\u1ed5i \u00edt nh\u1ea5t 1 l\u1ea7n");
            return;
        }
        int occupied = countFreeInventorySlots();
        if (occupied < 6) {
            KhanhNguyen9872.sendMessage("H\u00e3y ch\u1eeba ra 6 ch\u1ed7 tr\u1ed1ng trong h\u00e0nh trang");
            return;
        }
        int createdIndex = Inventory.addItem(894, quantity, true, (byte) 0, (byte) 0);
        if (createdIndex < 0) {
            return;
        }
        KhanhNguyen9872.sendMessage(new StringBuffer().append("B\u1ea1n \u0111\u00e3 mua th\u00e0nh c\u00f4ng ").append(quantity).append(" gi\u1ea5y ph\u00e9p").toString());
    }

    /**
     * A slot counts as free when its entry is negative.
     */
    private static int countFreeInventorySlots() throws Exception {
        KhanhNguyen9872.Character ch = KhanhNguyen9872.currentPlayer();
        short[] inventory = ch.itemIds;
        int free = 0;
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] >= 0) continue;
            free++;
        }
        return free;
    }

    private static void showGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair("H\u01b0\u1edbng d\u1eabn \u1ea5n t\u1ed9c",
                "H\u00e3y tham gia v\u00e0o 1 gia t\u1ed9c b\u1ea5t k\u00ec \u0111\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c \u1ea5n t\u1ed9c \n\n\u0110\u1ec3 th\u0103ng \u1ea5n t\u1ed9c b\u1ea1n c\u1ea7n : gi\u1ea5y ph\u00e9p n\u00e2ng c\u1ea5p + \u0111\u00e1 linh h\u1ed3n\n\n\u0110\u00e1 linh h\u1ed3n t\u00ecm \u1edf s\u1ef1 ki\u1ec7n \n\nC\u00f3 th\u1ec3 ph\u00f9 ph\u00e9p t\u1ea1o \u0111\u00e1 linh h\u1ed3n t\u1eeb : b\u1ee5i linh h\u1ed3n + tr\u01b0\u1ee3ng linh h\u1ed3n\n\nXem chi ti\u1ebft t\u1ea1i : gameportal.example/Tinhnang");
    }

    private static void showSocialMenu(int parentOp,
                                      String postureTitle,
                                      int myAmount,
                                      String amountLabel,
                                      int postureIndex) throws Exception {
        openMenu(parentOp, new String[]{
                "B\u1ea3ng x\u1ebfp h\u1ea1ng",
                "Nh\u1eadp h\u1ecdc",
                "T\u1ea9y \u0111i\u1ec3m",
                "N\u00f3i chuy\u1ec7n",
                "Giao chi\u1ebfn"
        }, new int[]{2, ACTION_ELEVEN, ACTION_CLAN, 1, 13});
    }

    /**
     * battle[7] holds the last check-in day and bit 1 of battle[8] marks the welcome gift as
     * taken. Each label list must match its action list in length and order; entries are dropped
     * in pairs.
     */
    private static void showMainMenu2(int parentOp) throws Exception {
        int[] battle = getCcTable();
        // Whole UTC days since the epoch. 172800000 ms gives day 2.
        int dayUtc = (int) (System.currentTimeMillis() / 86400000L);
        boolean needCheckin = battle[7] != dayUtc;
        boolean needWelcome = (battle[8] & 1) == 0;
        // The label holds a literal backslash followed by n, not a newline character.
        String expLabel = isExpDisabled() ? "[T\u1eaft]\\nKh\u00f4ng nh\u1eadn kinh nghi\u1ec7m" : "[B\u1eadt]\\nKh\u00f4ng nh\u1eadn kinh nghi\u1ec7m";
        String botLabel = BossSaveStore.isBotEnabled() ? "T\u1eaft Bot" : "B\u1eadt Bot";
        if (needCheckin && needWelcome) {
            openMenu(parentOp, new String[]{"\u0110i\u1ec3m danh", "Qu\u00e0 t\u00e2n th\u1ee7", "Nh\u1eadp giftcode", expLabel, "B\u1ecf h\u1ebft nhi\u1ec7m v\u1ee5", "Thu\u00ea Server Game", "\u0110\u1ed5i t\u00ean \u0111\u0103ng nh\u1eadp", "\u0110\u1ed5i t\u00ean nh\u00e2n v\u1eadt", "\u0110\u1ed5i t\u00ean clan", "H\u1ee7y clan", "T\u00ecnh tr\u1ea1ng boss", "T\u00ecnh tr\u1ea1ng s\u1ef1 ki\u1ec7n", botLabel, "Nh\u1eadn v\u1eadt ph\u1ea9m", "Nh\u1eadn xu", "Nh\u1eadn l\u01b0\u1ee3ng", "Nh\u1eadn y\u00ean"}, new int[]{ACTION_CHALLENGE, ACTION_THIRTY_FOUR, 35, 197, 15, 202, 198, 199, 200, 201, 265, 266, 268, 267, 321, 322, 323});
        } else if (needCheckin) {
            openMenu(parentOp, new String[]{"\u0110i\u1ec3m danh", "Nh\u1eadp giftcode", expLabel, "B\u1ecf h\u1ebft nhi\u1ec7m v\u1ee5", "Thu\u00ea Server Game", "\u0110\u1ed5i t\u00ean \u0111\u0103ng nh\u1eadp", "\u0110\u1ed5i t\u00ean nh\u00e2n v\u1eadt", "\u0110\u1ed5i t\u00ean clan", "H\u1ee7y clan", "T\u00ecnh tr\u1ea1ng boss", "T\u00ecnh tr\u1ea1ng s\u1ef1 ki\u1ec7n", botLabel, "Nh\u1eadn v\u1eadt ph\u1ea9m", "Nh\u1eadn xu", "Nh\u1eadn l\u01b0\u1ee3ng", "Nh\u1eadn y\u00ean"}, new int[]{ACTION_CHALLENGE, 35, 197, 15, 202, 198, 199, 200, 201, 265, 266, 268, 267, 321, 322, 323});
        } else if (needWelcome) {
            openMenu(parentOp, new String[]{"Qu\u00e0 t\u00e2n th\u1ee7", "Nh\u1eadp giftcode", expLabel, "B\u1ecf h\u1ebft nhi\u1ec7m v\u1ee5", "Thu\u00ea Server Game", "\u0110\u1ed5i t\u00ean \u0111\u0103ng nh\u1eadp", "\u0110\u1ed5i t\u00ean nh\u00e2n v\u1eadt", "\u0110\u1ed5i t\u00ean clan", "H\u1ee7y clan", "T\u00ecnh tr\u1ea1ng boss", "T\u00ecnh tr\u1ea1ng s\u1ef1 ki\u1ec7n", botLabel, "Nh\u1eadn v\u1eadt ph\u1ea9m", "Nh\u1eadn xu", "Nh\u1eadn l\u01b0\u1ee3ng", "Nh\u1eadn y\u00ean"}, new int[]{ACTION_THIRTY_FOUR, 35, 197, 15, 202, 198, 199, 200, 201, 265, 266, 268, 267, 321, 322, 323});
        } else {
            openMenu(parentOp, new String[]{"Nh\u1eadp giftcode", expLabel, "B\u1ecf h\u1ebft nhi\u1ec7m v\u1ee5", "Thu\u00ea Server Game", "\u0110\u1ed5i t\u00ean \u0111\u0103ng nh\u1eadp", "\u0110\u1ed5i t\u00ean nh\u00e2n v\u1eadt", "\u0110\u1ed5i t\u00ean clan", "H\u1ee7y clan", "T\u00ecnh tr\u1ea1ng boss", "T\u00ecnh tr\u1ea1ng s\u1ef1 ki\u1ec7n", botLabel, "Nh\u1eadn v\u1eadt ph\u1ea9m", "Nh\u1eadn xu", "Nh\u1eadn l\u01b0\u1ee3ng", "Nh\u1eadn y\u00ean"}, new int[]{35, 197, 15, 202, 198, 199, 200, 201, 265, 266, 268, 267, 321, 322, 323});
        }
    }

    /**
     * Resource 0 is xu, 1 is luong, and any other value is yen, each asking for 500,000,000. A
     * result of 0 or less means nothing was added; the wallet state is pushed only on success.
     */
    private static void grantBonus(int parentOp, int resource) throws Exception {
        int added;
        String resourceName;
        if (resource == 0) {
            added = CurrencyWallet.addAmountA(500000000L);
            resourceName = "xu";
        } else if (resource == 1) {
            added = CurrencyWallet.addAmountC(500000000L);
            resourceName = "l\u01b0\u1ee3ng";
        } else {
            added = CurrencyWallet.addAmountB(500000000L);
            resourceName = "y\u00ean";
        }
        if (added <= 0) {
            KhanhNguyen9872.sendCommand(new StringBuffer().append("B\u1ea1n \u0111\u00e3 \u0111\u1ea1t gi\u1edbi h\u1ea1n 2.000.000.000 ").append(resourceName).append(".").toString());
            return;
        }
        CurrencyWallet.sendWalletState();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.sendCommand(new StringBuffer().append("B\u1ea1n nh\u1eadn \u0111\u01b0\u1ee3c ").append(added).append(" ").append(resourceName).append(".").toString());
    }

    private static void showServerMenu(int parentOp) throws Exception {
        openMenu(parentOp, new String[]{"Th\u00f4ng tin", "T\u00ecnh tr\u1ea1ng boss", "T\u00ecnh tr\u1ea1ng s\u1ef1 ki\u1ec7n", "\u0110i t\u1edbi", "L\u01b0u d\u1eef li\u1ec7u", "B\u1ea3o tr\u00ec", "T\u00ecm ng\u01b0\u1eddi ch\u01a1i", "Nh\u1eadp l\u1ec7nh"}, new int[]{191, 265, 266, 192, 193, 194, 195, 196});
    }

    /**
     * The player id is kept in lastIndex so actions 281 and 283 in handleResponse act on this
     * player.
     */
    static void openPlayerMenu(int parentOp, int playerId) throws Exception {
        KhanhNguyen9872.Character target = KhanhNguyen9872.getPlayer(playerId);
        if (target == null) {
            KhanhNguyen9872.sendMessage("Kh\u00f4ng t\u00ecm th\u1ea5y ng\u01b0\u1eddi ch\u01a1i n\u00e0y!");
            return;
        }
        lastIndex = playerId;
        openMenu(parentOp, new String[]{"Th\u00f4ng tin", "Kh\u00f3a t\u00e0i kho\u1ea3n", "\u0110i t\u1edbi"}, new int[]{281, 282, 283});
    }

    /**
     * Level 9 is the ceiling. A negative level queues type 10 with action 295, otherwise type 11
     * with action 296; handleResponse treats both alike. Rate and costs are shown for the next
     * level.
     */
    static void showAwakeningUpgrade(int slot) throws Exception {
        if (!Inventory.canAwaken(slot)) return;
        int level = Inventory.getAwakenThreshold(slot);
        if (level >= 9) {
            KhanhNguyen9872.sendCommand("\u0110\u00e3 \u0111\u1ea1t ng\u01b0\u1ee1ng t\u1ed1i \u0111a");
            return;
        }
        int target = level + 1;
        // Set before queueAction, which leaves lastIndex untouched, so the confirmed action reads
        // this slot.
        lastIndex = slot;
        queueAction(level < 0 ? 10 : 11, level < 0 ? 295 : 296, 5, new StringBuffer().append("Th\u0103ng ng\u01b0\u1ee1ng khai h\u00f3a l\u00ean c\u1ea5p ").append(target).append(" \n T\u1ef7 l\u1ec7 th\u00e0nh c\u00f4ng: ").append(Inventory.getThresholdSuccessRate(target)).append("% \n C\u1ea7n ").append(formatWithCommas((long) Inventory.getThresholdXuCost(target))).append(" xu v\u00e0 ").append(formatWithCommas((long) Inventory.getThresholdLuongCost(target))).append(" l\u01b0\u1ee3ng").toString());
    }

    static void showAwakeningLevelUp(int slot) throws Exception {
        int itemIndex = Inventory.findAwakenItem(slot);
        if (itemIndex < 0) return;
        // A non-negative blocking threshold means the threshold must be raised before any
        // level-up.
        if (Inventory.getBlockingThreshold(itemIndex) >= 0) {
            KhanhNguyen9872.sendCommand("B\u1ea1n c\u1ea7n n\u00e2ng ng\u01b0\u1ee1ng khai h\u00f3a \u0111\u1ec3 ti\u1ebfp t\u1ee5c n\u00e2ng c\u1ea5p.");
            return;
        }
        int level = Inventory.getAwakenThreshold(itemIndex);
        int tier = Inventory.getAwakenLevel(itemIndex);
        // pendingItem carries the item into the branch choice, since this path queues no
        // confirmation.
        if (tier == 0) {
            // First level: let the player pick the attribute branch.
            pendingItem = itemIndex;
            openMenu(kindFive, new String[]{"S\u1ee9c m\u1ea1nh", "Ph\u00f2ng th\u1ee7", "H\u1ed3i ph\u1ee5c"}, new int[]{292, 293, 294});
            return;
        }
        // The tier can never pass the threshold. At threshold 9 the message reports the maximum
        // instead.
        if (level <= tier) {
            KhanhNguyen9872.sendCommand(level < 9 ? "B\u1ea1n c\u1ea7n n\u00e2ng ng\u01b0\u1ee1ng khai h\u00f3a \u0111\u1ec3 ti\u1ebfp t\u1ee5c n\u00e2ng c\u1ea5p." : "B\u1ea1n \u0111\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a n\u00e2ng c\u1ea5p.");
            return;
        }
        int tierIdx = tier + 1;
        lastIndex = itemIndex;
        queueAction(ACTION_CLAN, 297, kindFive, new StringBuffer().append("Th\u0103ng c\u1ea5p khai h\u00f3a l\u00ean c\u1ea5p ").append(tierIdx).append(" \n T\u1ef7 l\u1ec7 th\u00e0nh c\u00f4ng: ").append(Inventory.getLevelSuccessRate(tierIdx)).append("% \n C\u1ea7n ").append(formatWithCommas((long) Inventory.getLevelXuCost(tierIdx))).append(" xu v\u00e0 ").append(formatWithCommas((long) Inventory.getLevelLuongCost(tierIdx))).append(" l\u01b0\u1ee3ng").toString());
    }

    /**
     * Drops any open group selection and any text left by an earlier confirmation before recording
     * the new one.
     */
    private static void queueAction(int type, int action, int value, String message) throws Exception {
        activeGroup = -1;
        groupSlots = new int[0];
        awaitingReply = false;
        pendingType = type;
        pendingAction = action;
        pendingValue = value;
        pendingName = null;
        KhanhNguyen9872.sendNotice(type, message);
    }

    private static void queueActionWithText(int type, int action, int value, String message, String text) throws Exception {
        queueAction(type, action, value, message);
        // Set after queueAction, because queueAction clears pendingName.
        pendingName = text;
    }

    /**
     * Confirms or cancels the one pending action. Empty data is ignored, as is any reply when
     * nothing is pending.
     */
    static void handleResponse(byte[] data) throws Exception {
        if (data == null || data.length == 0) return;
        // Reads the byte unsigned, so -1 becomes 255.
        int reply = data[0] & 0xff;
        // Reply 0 cancels whatever confirmation is pending.
        if (reply == 0) {
            pendingType = -1;
            pendingAction = -1;
            pendingValue = -1;
            lastIndex = -1;
            pendingName = null;
            // Only a cancel clears pendingItem; a confirmation leaves it as it was.
            pendingItem = -1;
            KhanhNguyen9872.sendToggle(true);
            return;
        }
        if (pendingType < 0) return;
        // The reply must equal the pending type, except that reply 1 confirms any positive pending
        // type.
        if (reply != pendingType && !(reply == kindOne && pendingType > 0)) return;
        int action = pendingAction;
        int value = pendingValue;
        int idx = lastIndex;
        String text = pendingName;
        // Pending state is cleared before dispatch, so a repeated reply cannot run the same action
        // twice. Unknown action codes fall through and do nothing.
        pendingType = -1;
        pendingAction = -1;
        pendingValue = -1;
        lastIndex = -1;
        pendingName = null;
        switch (action) {
            case 270: {
                KhanhNguyen9872.changeUsername(text);
                break;
            }
            case 271: {
                KhanhNguyen9872.renamePlayer(text);
                break;
            }
            case 272: {
                KhanhNguyen9872.renameClan(text);
                break;
            }
            case 273: {
                KhanhNguyen9872.disbandClan();
                break;
            }
            case 274: {
                runFreeAction(value);
                break;
            }
            case 275: {
                Inventory.confirmFirstChoice();
                break;
            }
            case 276: {
                Inventory.confirmSecondChoice();
                break;
            }
            case 277: {
                cancelDailyTask(value);
                break;
            }
            case 278: {
                performUpgrade(value, false);
                break;
            }
            case 279: {
                performUpgrade(value, true);
                break;
            }
            case 280: {
                buyReputation(value);
                break;
            }
            case 281: {
                KhanhNguyen9872.showPlayerInfo(idx);
                break;
            }
            case 283: {
                KhanhNguyen9872.warpToPlayerMap(idx);
                break;
            }
            case 295:
            case 296: {
                Inventory.upgradeThreshold(idx);
                break;
            }
            case 297: {
                Inventory.upgradeAwakenLevel(idx);
                break;
            }
            case 320: {
                Inventory.applyItemChoice(idx);
                break;
            }
        }
    }

    private static void runFreeAction(int value) throws Exception {
        QuestManager.startRaid();
    }

    /**
     * Valid names are 1 to 15 ASCII letters or digits after trimming. " ab1 " passes, while "a b"
     * and null fail.
     */
    private static boolean isValidName(String name) {
        if (name == null) return false;
        String t = name.trim();
        if (t.length() < 1 || t.length() > 15) return false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')))
                return false;
        }
        return true;
    }

    private static String normalizeName(String name) {
        // Null stays null.
        return name == null ? null : name.trim().toLowerCase();
    }

    /**
     * Flips bit 2 of battle[8], then reopens the menu so the label shows the new state.
     */
    private static void toggleExpGain(int parentOp) throws Exception {
        int[] battle = getCcTable();
        int bit = battle[8];
        if ((bit & 2) == 0) {
            battle[8] = bit | 2;
            resetClientState();
            KhanhNguyen9872.sendMessage("B\u1eadt kh\u00f4ng nh\u1eadn kinh nghi\u1ec7m");
        } else {
            battle[8] = bit & ~2;
            resetClientState();
            KhanhNguyen9872.sendMessage("T\u1eaft kh\u00f4ng nh\u1eadn kinh nghi\u1ec7m");
        }
        showMainMenu2(parentOp);
    }

    static boolean isExpDisabled() {
        int[] battle = getCcTable();
        // Bit 2 set means experience gain is turned off.
        return (battle[8] & 2) != 0;
    }

    /**
     * Second step of giving an item. Needs an item already chosen. Blank input keeps the count of 1
     * that promptQuantity set.
     */
    private static void setSelectedCount(String input) throws Exception {
        if (pendingItemId < 0) {
            KhanhNguyen9872.sendMessage("H\u00e3y ch\u1ecdn v\u1eadt ph\u1ea9m trong r\u01b0\u01a1ng tr\u01b0\u1edbc.");
            return;
        }
        String text = input == null ? "" : input.trim();
        if (text.length() > 0) {
            int count;
            try {
                count = Integer.parseInt(text);
            } catch (Exception e) {
                KhanhNguyen9872.sendMessage("S\u1ed1 l\u01b0\u1ee3ng kh\u00f4ng h\u1ee3p l\u1ec7.");
                return;
            }
            // The upper bound 32767 is the largest value of a signed 16-bit number.
            if (count < 1 || count > 32767) {
                KhanhNguyen9872.sendMessage("S\u1ed1 l\u01b0\u1ee3ng ph\u1ea3i t\u1eeb 1 \u0111\u1ebfn 32767.");
                return;
            }
            pendingItemCount = count;
        }
        // Equipment asks for its options before it is given
        if (isEquipment(pendingItemId)) {
            KhanhNguyen9872.sendTextShort("Option id:param, id:param (tr\u1ed1ng = theo DB)", 30015);
            return;
        }
        giveSelectedItem(null, null);
    }

    /**
     * Item types 0 to 15 count as equipment and go through the option dialog before being given.
     */
    private static boolean isEquipment(int itemId) throws Exception {
        int type = Inventory.getItemType(itemId);
        if (type >= 0 && type <= 15) {
            return true;
        }
        return false;
    }

    /**
     * Parses "id [count] [upgrade] [element] [lock] [days]". Omitted fields default to count 1,
     * upgrade 0, element 0, locked, and no expiry.
     */
    private static void setSelectedItem(String command) throws Exception {
        // Cleared first, so any rejected command leaves no item pending for the later dialogs.
        pendingItemId = -1;
        int[] cursor = new int[1];
        String itemToken = nextToken(command, cursor);
        if (itemToken == null) {
            KhanhNguyen9872.sendMessage("C\u00fa ph\u00e1p: ID item [s\u1ed1 l\u01b0\u1ee3ng] [n\u00e2ng c\u1ea5p] [h\u1ec7] [kh\u00f3a 0/1] [h\u1ea1n ng\u00e0y].");
            return;
        }
        String countToken = nextToken(command, cursor);
        String upgradeToken = nextToken(command, cursor);
        String elementToken = nextToken(command, cursor);
        String lockToken = nextToken(command, cursor);
        String daysToken = nextToken(command, cursor);
        // A seventh token is a syntax error, not ignored.
        if (nextToken(command, cursor) != null) {
            KhanhNguyen9872.sendMessage("C\u00fa ph\u00e1p: ID item [s\u1ed1 l\u01b0\u1ee3ng] [n\u00e2ng c\u1ea5p] [h\u1ec7] [kh\u00f3a 0/1] [h\u1ea1n ng\u00e0y].");
            return;
        }
        int count = 1;
        int upgrade = 0;
        int element = 0;
        int lock = 1;
        int days = 0;
        int itemId;
        try {
            itemId = Integer.parseInt(itemToken);
            if (countToken != null) {
                count = Integer.parseInt(countToken);
            }
            if (upgradeToken != null) {
                upgrade = Integer.parseInt(upgradeToken);
            }
            if (elementToken != null) {
                element = Integer.parseInt(elementToken);
            }
            if (lockToken != null) {
                lock = Integer.parseInt(lockToken);
            }
            if (daysToken != null) {
                days = Integer.parseInt(daysToken);
            }
        } catch (Exception e) {
            KhanhNguyen9872.sendMessage("Th\u00f4ng s\u1ed1 v\u1eadt ph\u1ea9m kh\u00f4ng h\u1ee3p l\u1ec7.");
            return;
        }
        if (!Inventory.itemExists(itemId)) {
            KhanhNguyen9872.sendMessage("Item ID kh\u00f4ng t\u1ed3n t\u1ea1i trong DB.");
            return;
        }
        // Checks run in order: count, then upgrade 0..16, then element 0..3, then lock 0/1 and
        // days 0..3650. Only the first failing range is reported.
        if (count >= 1 && count <= 32767) {
            if (upgrade >= 0 && upgrade <= 16) {
                if (element >= 0 && element <= 3) {
                    if (lock >= 0 && lock <= 1 && days >= 0 && days <= 3650) {
                        pendingItemId = itemId;
                        pendingItemCount = count;
                        pendingItemUpgrade = (byte) upgrade;
                        pendingItemElement = (byte) element;
                        pendingItemLocked = lock != 0;
                        // 0 days means the item never expires
                        pendingItemExpiry = days == 0 ? -1L : System.currentTimeMillis() + days * 86400000L;
                        // On success the option dialog always opens, whatever the item type.
                        KhanhNguyen9872.sendTextShort("Option id:param, id:param (tr\u1ed1ng = theo DB)", 30015);
                        return;
                    }
                    KhanhNguyen9872.sendMessage("Kh\u00f3a ch\u1ec9 nh\u1eadn 0/1, h\u1ea1n ng\u00e0y t\u1eeb 0 \u0111\u1ebfn 3650.");
                    return;
                }
                KhanhNguyen9872.sendMessage("H\u1ec7 v\u1eadt ph\u1ea9m ph\u1ea3i t\u1eeb 0 \u0111\u1ebfn 3.");
                return;
            }
            KhanhNguyen9872.sendMessage("C\u1ea5p n\u00e2ng c\u1ea5p ph\u1ea3i t\u1eeb 0 \u0111\u1ebfn 16.");
            return;
        }
        KhanhNguyen9872.sendMessage("S\u1ed1 l\u01b0\u1ee3ng ph\u1ea3i t\u1eeb 1 \u0111\u1ebfn 32767.");
    }

    /**
     * Last step of giving an item. Input looks like "id:param,id:param", and '=' is accepted in
     * place of ':'.
     */
    private static void setOptionList(String input) throws Exception {
        if (pendingItemId < 0) {
            KhanhNguyen9872.sendMessage("H\u00e3y nh\u1eadp th\u00f4ng tin item tr\u01b0\u1edbc.");
            return;
        }
        String text = input == null ? "" : input.trim();
        byte[] optionIds = null;
        int[] optionParams = null;
        // Empty or "-" keeps the options from the DB
        if (text.length() > 0 && !text.equals("-")) {
            byte[] idBuffer = new byte[20];
            int[] paramBuffer = new int[20];
            int optionCount = 0;
            int end;
            // Entries are split on ','. A trailing or doubled comma yields an empty entry and
            // rejects the whole input.
            for (int start = 0; start <= text.length(); start = end + 1) {
                end = text.indexOf(',', start);
                if (end < 0) {
                    end = text.length();
                }
                String entry = text.substring(start, end).trim();
                int separator = entry.indexOf(':');
                if (separator < 0) {
                    separator = entry.indexOf('=');
                }
                // The separator must have text on both sides, so ":5" and "3:" are rejected.
                if (entry.length() == 0 || separator <= 0 || separator >= entry.length() - 1) {
                    KhanhNguyen9872.sendMessage("C\u00fa ph\u00e1p option: id:param,id:param");
                    return;
                }
                int optionId;
                int param;
                try {
                    optionId = Integer.parseInt(entry.substring(0, separator).trim());
                    param = Integer.parseInt(entry.substring(separator + 1).trim());
                } catch (Exception e) {
                    KhanhNguyen9872.sendMessage("Option ID ho\u1eb7c param kh\u00f4ng h\u1ee3p l\u1ec7.");
                    return;
                }
                // Ids up to 255 are allowed but stored in a byte, so 200 is held as -56.
                if (optionId < 0 || optionId > 255 || !Inventory.optionExists(optionId)) {
                    KhanhNguyen9872.sendMessage(new StringBuffer("Option ID kh\u00f4ng t\u1ed3n t\u1ea1i trong DB: ")
                            .append(optionId).toString());
                    return;
                }
                // At most 20 options, matching the buffer size. The 21st entry rejects the input.
                if (optionCount >= idBuffer.length) {
                    KhanhNguyen9872.sendMessage("M\u1ed9t item ch\u1ec9 nh\u1eadn t\u1ed1i \u0111a 20 option.");
                    return;
                }
                idBuffer[optionCount] = (byte) optionId;
                paramBuffer[optionCount] = param;
                optionCount++;
                // Leaves after the last entry. Otherwise start would move past the end of the
                // text.
                if (end == text.length()) {
                    break;
                }
            }
            // Trimmed copies hold exactly the parsed options. Null arrays, left when the input is
            // blank or "-", mean the DB options.
            optionIds = new byte[optionCount];
            optionParams = new int[optionCount];
            System.arraycopy(idBuffer, 0, optionIds, 0, optionCount);
            System.arraycopy(paramBuffer, 0, optionParams, 0, optionCount);
        }
        giveSelectedItem(optionIds, optionParams);
    }

    /**
     * Gives the pending item with the stored fields. The confirmation message is sent only when
     * addItem returns 0 or more.
     */
    private static void giveSelectedItem(byte[] optionIds, int[] optionParams) throws Exception {
        if (pendingItemId < 0) {
            KhanhNguyen9872.sendMessage("H\u00e3y nh\u1eadp th\u00f4ng tin item tr\u01b0\u1edbc.");
            return;
        }
        int itemId = pendingItemId;
        int count = pendingItemCount;
        int result = Inventory.addItem(itemId, count, pendingItemLocked, pendingItemUpgrade, pendingItemElement,
                pendingItemExpiry, optionIds, optionParams);
        // Id and expiry are cleared even when addItem fails, so the same item cannot be given
        // twice. Count, upgrade, element and lock are left as they were.
        pendingItemId = -1;
        pendingItemExpiry = -1L;
        if (result >= 0) {
            KhanhNguyen9872.sendMessage(new StringBuffer("\u0110\u00e3 nh\u1eadn item ").append(Inventory.itemName(itemId))
                    .append(" (ID: ").append(itemId).append(") x").append(count)
                    .append(" v\u00e0o h\u00e0nh trang.").toString());
        }
    }

    // Returns the next whitespace-separated token, advancing cursor[0]; null when none is left
    private static String nextToken(String text, int[] cursor) {
        if (text == null) {
            return null;
        }
        int length = text.length();
        // Any char up to and including space, control chars too, counts as a separator.
        while (cursor[0] < length && text.charAt(cursor[0]) <= ' ') {
            cursor[0]++;
        }
        if (cursor[0] >= length) {
            return null;
        }
        int start = cursor[0];
        while (cursor[0] < length && text.charAt(cursor[0]) > ' ') {
            cursor[0]++;
        }
        return text.substring(start, cursor[0]);
    }

    /**
     * Accepts only 1000 to 200000. Output is 3000 xu or 10000 yen per unit.
     */
    private static void exchangeGold(String value, boolean toXu) throws Exception {
        // Digits only: signs, spaces and empty input are refused. parseInt below then fails only
        // for values past int range.
        if (!isDigits(value)) {
            KhanhNguyen9872.sendMessage("S\u1ed1 l\u01b0\u1ee3ng nh\u1eadp v\u00e0o kh\u00f4ng h\u1ee3p l\u1ec7");
            return;
        }
        int amount;
        try {
            amount = Integer.parseInt(value);
        } catch (Exception e) {
            KhanhNguyen9872.sendMessage("S\u1ed1 l\u01b0\u1ee3ng nh\u1eadp v\u00e0o kh\u00f4ng h\u1ee3p l\u1ec7");
            return;
        }
        if (amount > 200000) {
            KhanhNguyen9872.sendMessage("Ch\u1ec9 c\u00f3 th\u1ec3 \u0111\u1ed5i t\u1ed1i \u0111a 100k l\u01b0\u1ee3ng 1 l\u1ea7n");
            return;
        }
        if (amount < 1000) {
            KhanhNguyen9872.sendMessage("Ch\u1ec9 ph\u1ea3i \u0111\u1ed5i \u00edt nh\u1ea5t 1k l\u01b0\u1ee3ng 1 l\u1ea7n");
            return;
        }
        // The amount is paid in l\u01b0\u1ee3ng and credited at 3000 xu or 10000 y\u00ean each.
        if (!CurrencyWallet.spend(0L, 0L, amount)) {
            KhanhNguyen9872.sendMessage("Kh\u00f4ng \u0111\u1ee7 l\u01b0\u1ee3ng.");
            return;
        }
        if (toXu) {
            CurrencyWallet.addAmountA(amount * 3000L);
        } else {
            CurrencyWallet.addAmountB(amount * 10000L);
        }
        CurrencyWallet.sendWalletState();
        KhanhNguyen9872.sendMessage(new StringBuffer("B\u1ea1n \u0111\u00e3 quy \u0111\u1ed5i th\u00e0nh c\u00f4ng ")
                .append(formatWithCommas(amount * (toXu ? 3000L : 10000L))).append(toXu ? " xu" : " y\u00ean").append(".")
                .toString());
    }

    private static boolean isDigits(String text) {
        if (text != null && text.length() != 0) {
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch < '0' || ch > '9') {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Formats a number with ',' as thousands separator
    private static String formatWithCommas(long value) {
        String digits = String.valueOf(value);
        int signLength = digits.length() > 0 && digits.charAt(0) == '-' ? 1 : 0;
        // Capacity is the digits plus one comma per full group of three.
        StringBuffer buffer = new StringBuffer(digits.length() + (digits.length() - signLength) / 3);
        for (int i = 0; i < digits.length(); i++) {
            if (i >= signLength && i > signLength && (digits.length() - i) % 3 == 0) {
                buffer.append(',');
            }
            buffer.append(digits.charAt(i));
        }
        return buffer.toString();
    }

    /**
     * The challenge is refused when state slot 0 is 0.
     */
    private static void challengeClan(String clanName) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (getCcTable()[0] == 0) {
            KhanhNguyen9872.sendMessage("k\u1ebb kh\u00f4ng bang kh\u00f4ng ph\u00e1i l\u00e0m sao c\u00f3 quy\u1ec1n l\u00ean ti\u1ebfng");
            return;
        }
        String target = clanName == null ? "" : clanName.trim();
        if (target.length() == 0) {
            KhanhNguyen9872.sendMessage("Gia t\u1ed9c n\u00e0y kh\u00f4ng t\u1ed3n t\u1ea1i");
            return;
        }
        // A player with an empty clan name is compared and announced as "Offline".
        String ownClan = player.displayName != null && player.displayName.length() != 0 ? player.displayName : "Offline";
        if (target.equalsIgnoreCase(ownClan)) {
            KhanhNguyen9872.sendMessage("Kh\u00f4ng th\u1ec3 th\u00e1ch \u0111\u1ea5u b\u1ea3n th\u00e2n.");
            return;
        }
        int clanId = BossSaveStore.findClanId(target, player.serverId);
        if (clanId <= 0) {
            KhanhNguyen9872.sendMessage("Gia t\u1ed9c n\u00e0y kh\u00f4ng t\u1ed3n t\u1ea1i");
            return;
        }
        // The old war is stopped and its state reset before slots 93 to 97 are filled, so no
        // values from an earlier challenge remain.
        resetBattleState(false);
        int[] state = getCcTable();
        state[93] = clanId;
        // The level is stored as at least 1.
        state[94] = Math.max(1, LevelTable.levelOf(player));
        state[95] = BossSaveStore.getClanLevel(clanId);
        state[96] = 0;
        state[97] = 0;
        challengeStartTime = System.currentTimeMillis();
        lastTickTime2 = 0L;
        // When the target leader is offline, only slot 93 is cleared. The other slots and the
        // start time stay as set above.
        if (!BossSaveStore.isLeaderOnline(clanId)) {
            state[93] = 0;
            KhanhNguyen9872.sendMessage(new StringBuffer("Hi\u1ec7n t\u1ea1i t\u1ed9c tr\u01b0\u1edfng gia t\u1ed9c ").append(target)
                    .append(" kh\u00f4ng c\u00f3 m\u1eb7t \u1edf \u0111\u00e2y.").toString());
            return;
        }
        KhanhNguyen9872.sendMessage(new StringBuffer("Ta \u0111\u00e3 g\u1edfi l\u1eddi m\u1eddi th\u00e1ch \u0111\u1ea5u \u0111\u1ebfn gia t\u1ed9c ")
                .append(target).toString());
        KhanhNguyen9872.sendSlotAction(129, 120, 288, 0, 5);
        KhanhNguyen9872.sendCommand(new StringBuffer("T\u1ed9c tr\u01b0\u1edfng ").append(BossSaveStore.getName(clanId))
                .append(" \u0111\u00e3 ch\u1ea5p nh\u1eadn l\u1eddi th\u00e1ch \u0111\u1ea5u c\u1ee7a gia t\u1ed9c ")
                .append(ownClan).append(".").toString());
        startClanWarTimer();
    }

    /**
     * Starts the war clock once the challenge is accepted: updateBattle exchanges hits on the next
     * tick on map 129, and no return countdown is left from an earlier war.
     */
    private static void startClanWarTimer() throws Exception {
        lastTickTime2 = 0L;
        lastWinTime = 0L;
        resetClientState();
    }

    /**
     * The menu ids map to fusion choices 300 to 307. Any other id opens nothing but still clears
     * awaitingReply.
     */
    static void openFusionMenu(int menuId) throws Exception {
        awaitingReply = false;
        if (menuId == 890) {
            openMenu(-2, new String[]{"Gh\u00e9p c\u1ea5p 2", "Gh\u00e9p c\u1ea5p 3", "Gh\u00e9p c\u1ea5p 4"},
                    new int[]{300, 301, 302});
        } else if (menuId == 891) {
            openMenu(-2, new String[]{"Gh\u00e9p c\u1ea5p 5", "Gh\u00e9p c\u1ea5p 6", "Gh\u00e9p c\u1ea5p 7"},
                    new int[]{303, 304, 305});
        } else if (menuId == 892) {
            openMenu(-2, new String[]{"Gh\u00e9p c\u1ea5p 8", "Gh\u00e9p c\u1ea5p 9"}, new int[]{306, 307});
        }
    }

    static void openAutoPickupMenu() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        awaitingReply = false;
        openMenu(-2, new String[]{player.autoPickup ? "T\u1eaft" : "B\u1eadt", "C\u00e0i \u0111\u1eb7t"}, new int[]{308, 309});
    }

    private static void openPickupMenu() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int range = player.pickupRange;
        // Ranges outside 1..360, including 0, are shown as the whole map.
        String rangeText = range > 0 && range <= 360 ? String.valueOf(range) : "To\u00e0n map";
        String[] modeNames = {"Kh\u00f4ng nh\u1eb7t g\u00ec c\u1ea3", "Nh\u1eb7t t\u1ea5t c\u1ea3",
                "Nh\u1eb7t v.ph\u1ea9m h\u1eefu \u00edch", "Nh\u1eb7t theo danh s\u00e1ch"};
        // Masking maps a negative byte to 128..255. Any mode past the four names falls back to the
        // first one.
        int mode = player.pickupMode & 0xff;
        if (mode >= modeNames.length) {
            mode = 0;
        }
        openMenu(-2, new String[]{new StringBuffer("Ph\u1ea1m vi: ").append(rangeText).toString(),
                new StringBuffer("T\u1ef1 \u0111\u1ed9ng nh\u1eb7t: ").append(modeNames[mode]).toString()}, new int[]{310, 311});
    }

    private static void openPickupRangeMenu() throws Exception {
        openMenu(-2, new String[]{"To\u00e0n map", "Ph\u1ea1m vi 240", "Ph\u1ea1m vi 360", "T\u00f9y ch\u1ec9nh"},
                new int[]{312, 313, 314, 315});
    }

    private static void openPickupFilterMenu() throws Exception {
        openMenu(-2, new String[]{"Kh\u00f4ng nh\u1eb7t g\u00ec c\u1ea3", "Nh\u1eb7t t\u1ea5t c\u1ea3",
                "Nh\u1eb7t v.ph\u1ea9m h\u1eefu \u00edch", "Nh\u1eb7t theo danh s\u00e1ch"},
                new int[]{316, 317, 318, 319});
    }

    private static void togglePickup() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        player.autoPickup = !player.autoPickup;
        sendPickupSetting(player.autoPickup, player.pickupRange);
    }

    /**
     * Packet 119 carries either one byte 1 (off), or byte -1 followed by a 4-byte range (on). That
     * makes at most 5 bytes, which matches the buffer size.
     */
    private static void sendPickupSetting(boolean enabled, int range) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(5);
        DataOutputStream out = new DataOutputStream(buffer);
        if (enabled) {
            out.writeByte(-1);
            // A range of 0 or less is sent as 1000.
            out.writeInt(range <= 0 ? 1000 : range);
        } else {
            out.writeByte(1);
        }
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 119, buffer.toByteArray());
    }

    /**
     * Only item ids 880 to 887 can be fused. Other ids return without a message.
     */
    private static void confirmFusion(int itemId) throws Exception {
        if (itemId >= 880 && itemId <= 887) {
            // The result needs one free bag slot, checked before the prompt is shown.
            if (QuestManager.getFreeSlots() == 0) {
                KhanhNguyen9872.sendMessage("H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
                return;
            }
            // Kept for the confirm action 320, which works from this stored id.
            lastIndex = itemId;
            queueAction(5, 320, -2,
                    new StringBuffer("B\u1ea1n c\u00f3 mu\u1ed1n gh\u00e9p 10 ").append(Inventory.itemName(itemId))
                    .append(" + 1 tr\u01b0\u1ee3ng linh h\u1ed3n + 5 b\u1ee5i linh h\u1ed3n v\u1edbi t\u1ec9 l\u1ec7 th\u00e0nh c\u00f4ng l\u00e0 50% kh\u00f4ng?")
                    .toString());
            return;
        }
    }

    /**
     * Clears all menu state. The toggle is sent only when there is no message to show.
     */
    private static void resetPending(int option, String message) throws Exception {
        activeGroup = -1;
        groupSlots = new int[0];
        awaitingReply = false;
        if (message != null) {
            KhanhNguyen9872.sendMessage(message);
        } else {
            KhanhNguyen9872.sendToggle(true);
        }
    }

    /**
     * Routes one menu code. Order matters: the feature modules are asked first and any of them can
     * claim a code, even one the switch below also handles. Then the range checks run, and only
     * after those the exact-value switch. A code that nothing matches is dropped without a reply.
     */
    private static void dispatchAction(int playerId, int menuCode) throws Exception {
        // each feature module gets the first chance to handle the code
        if (EventCalendar.handleEventPacket(playerId, menuCode)) {
            return;
        }

        if (NoelEvent.handleMenu(playerId, menuCode)) {
            return;
        }

        if (HalloweenEvent.handleMenu(playerId, menuCode)) {
            return;
        }

        if (GhostMonthEvent.handleMenu(playerId, menuCode)) {
            return;
        }

        if (SummerEvent.handleMenu(playerId, menuCode)) {
            return;
        }

        if (WomenDayEvent.handleMenu(playerId, menuCode)) {
            return;
        }

        if (KoroKingEvent.handleMenu(playerId, menuCode)) {
            return;
        }

        if (MidAutumnEvent.handleMenu(playerId, menuCode)) {
            return;
        }

        if (ChristmasTreeData.completeTask(playerId, menuCode)) {
            return;
        }

        if (LunarNewYearEvent.handleAction(playerId, menuCode)) {
            return;
        }

        // Codes 300 to 307 map onto 880 to 887; for example 303 becomes confirmFusion(883). The
        // upper bound is exclusive, so 308 falls through to its own check.
        if (menuCode >= 300 && menuCode < 300 + 8) {
            confirmFusion(880 + menuCode - 300);
            return;
        }
        if (menuCode >= 316 && menuCode < 320) {
            // Codes 316 to 319 store filters 0 to 3. The cast to byte cannot overflow in this
            // range.
            KhanhNguyen9872.currentPlayer().pickupMode = (byte) (menuCode - 316);
            return;
        }
        if (menuCode == 308) {
            togglePickup();
            return;
        }
        if (menuCode == 309) {
            openPickupMenu();
            return;
        }
        if (menuCode == 310) {
            openPickupRangeMenu();
            return;
        }
        if (menuCode == 311) {
            openPickupFilterMenu();
            return;
        }
        if (menuCode == 312 || menuCode == 313 || menuCode == 314) {
            // 312 stores -1, 313 stores 240 and 314 stores 360. Every other code leaves the range
            // unchanged.
            KhanhNguyen9872.currentPlayer().pickupRange = (menuCode == 312 ? -1 : (menuCode == 313 ? 240 : 360));
            return;
        }
        if (menuCode == 315) {
            // The flag must be set before the prompt is sent, so that the reply is read as a range
            // value.
            awaitingQuantityInput = true;
            KhanhNguyen9872.sendTextShort("Phạm vi", 9999);
            return;
        }
        // The values that other menus offer (1014 to 1019, 1032, 1034) reach this check and open
        // shops 14 to 19, 32 and 34. Any new shop code has to stay below 1100.
        if (menuCode >= 1000 && menuCode < 1100) {
            Inventory.openShop(menuCode - 1000);
            return;
        }
        // Menu entries such as 2010, 2011, 2012, 2031, 2043 to 2045 land here as panels 10, 11,
        // 12, 31 and 43 to 45.
        if (menuCode >= 2000 && menuCode < 2100) {
            Inventory.openPanel(menuCode - 2000);
            return;
        }
        // The area number is menuCode - 3000, so 3000 to 3199 gives areas 0 to 199.
        if (menuCode >= 3000 && menuCode < 3200) {
            enterArea(menuCode - 3000);
            return;
        }
        if (menuCode >= 4000 && menuCode < 4010) {
            SkillManager.joinSchool(menuCode - 4000, playerId);
            return;
        }
        if (menuCode >= 5000 && menuCode < 6000) {
            SummerEvent.handleItemAction(playerId, menuCode - 5000);
            return;
        }
        if (menuCode >= 6000 && menuCode < 6200) {
            openHelpPanel(menuCode - 6000);
            return;
        }
        // The level entries of case 31 (7010 to 7050) become sub-menus 10 to 50. The bound 7131
        // keeps indices at 130 or below.
        if (menuCode >= 7000 && menuCode < 7131) {
            openSubMenu(playerId, menuCode - 7000);
            return;
        }
        // Options 0 to 11. This check runs before the switch, so no switch case between 330 and
        // 341 could ever be reached.
        if (menuCode >= 330 && menuCode < 342) {
            ServerMessageHandler.sendItemsByCategory(menuCode - 330);
            return;
        }
        // The six weapon entries offered by case 352 (354 to 359) are all handled here before the
        // switch. None of them passes its own index on.
        if (menuCode >= 354 && menuCode <= 359) {
            sendNumberedEntry(playerId);
            return;
        }
        // Codes 380 to 387 select items 0 to 7.
        if (menuCode >= 380 && menuCode < 388) {
            selectMenuItem(playerId, menuCode - 380);
            return;
        }
        // The codes left at this point are exact values. Many are the values that the menus opened
        // below hand back as the user's next choice.
        switch (menuCode) {
            case 1:
                sendQuestHint(playerId);
                break;
            case 2:
                openRankMenu(playerId);
                break;
            case 3:
                openClothesMenu(playerId);
                break;
            case 4:
                // Labels and codes are parallel arrays: the label at index i sends the code at
                // index i. Here the four labels open shops 16 to 19.
                openMenu(playerId, new String[]{"Liên", "Nhẫn", "Ngọc bội", "Phù"}, new int[]{1016, 1017, 1018, 1019});
                break;
            case 5:
                // The codes do not follow label order. The last label, the guide, sends 104, while
                // the three upgrade or purchase labels send 105 to 107.
                openMenu(playerId, new String[]{"Nhận", "Trả", "Hủy", "Nhận Geningan", "Nâng cấp", "Nâng cấp VIP", "Mua điểm danh vọng", "Hướng dẫn"}, new int[]{100, 101, 102, 103, 105, 106, 107, 104});
                break;
            case 6:
                openMenu(playerId, new String[]{"Mở rương", "Mở giới hạn xu", "Mở bộ sưu tập", "Cải trang", "Tháo cải trang"}, new int[]{52, 216, 45, 46, 47});
                break;
            case 7:
                savePosition(playerId);
                break;
            case 8:
                // Below level 60 only a message is sent and the map switch is skipped.
                if (KhanhNguyen9872.currentPlayer().level < 60) {
                    sendMessage(playerId, "Trình độ cấp 60 mới có thể sử dụng chức năng này.");
                } else {
                    KhanhNguyen9872.switchMap(139, 40, 384);
                }
                break;
            case 9:
                openMenu(playerId, new String[]{"Thường", "Cẩn thận", "Hướng dẫn"}, new int[]{2010, 2031, 1});
                break;
            case 10:
                openMenu(playerId, new String[]{"Yên", "Xu"}, new int[]{2012, 2011});
                break;
            case 11:
                openNinjaMenu(playerId);
                break;
            case 12:
                openMenu(playerId, new String[]{"Tiềm năng", "Kỹ năng"}, new int[]{512, 513});
                break;
            case 13:
                openGroupMenu(playerId);
                break;
            case 14:
                sendMainMenu(playerId);
                break;
            case 15:
                queueAction(7, 274, playerId, "Bạn có muốn dùng 2000 lượng bỏ qua hết nhiệm vụ để lấy yoroi ?");
                break;
            case 16:
                ServerMessageHandler.changeAreaChecked(true);
                break;
            case 17:
                openMenu(playerId, new String[]{"Xương cá", "Giao lục", "Cá Koi", "Cá đĩa lam", "Buồm tím", "Sao biển xanh", "Cua hoàng đế"}, new int[]{5895, 5896, 5897, 5898, 5899, 5900, 5901});
                break;
            case 18:
                openRegisterMenu(playerId);
                break;
            case 19:
                Inventory.prepareRuby();
                break;
            case 20:
                int value = Inventory.rateRuby();
                // A negative rating sends nothing. Otherwise the parity of the rating picks which
                // of the two texts is shown.
                if (value >= 0) {
                    sendMessage(playerId, value % 2 == 0 ? "Ta cảm thấy ruby của con khá mạnh đấy!" : "Con chỉ cần cố gắng một chút nữa thôi!");
                }
                break;
            case 21:
                int result = Inventory.upgradeRuby();
                // Only results 1 and 0 produce a message; any other value is silent.
                if (result == 1) {
                    sendMessage(playerId, "Nâng cấp thành công!");
                } else if (result == 0) {
                    sendMessage(playerId, "Nâng cấp thất bại!");
                }
                break;
            case 22:
                if (hasPermission(32, 1)) {
                    replaceItem(playerId, 266, "cần câu");
                }
                break;
            case 23:
                if (hasPermission(23, 1)) {
                    replaceItem(playerId, 231, "chìa khóa cơ quan");
                }
                break;
            case 24:
                showClanMenu(playerId);
                break;
            case 25:
                openRewardMenu(playerId);
                break;
            case 26:
                openMenu(playerId, new String[]{"Thách đấu", "Xem thi đấu", "Kết quả"}, new int[]{250, 251, 252});
                break;
            case 27:
                showTournamentMenu(playerId);
                break;
            case 28:
                openMenu(playerId, new String[]{"Cửa hàng", "Quầy sách", "Thời trang", "Gia tộc"}, new int[]{1014, 1015, 1032, 1034});
                break;
            case 29:
                openMenu(playerId, new String[]{"Nhận", "Hủy", "Hoàn thành", "Đi làm NV"}, new int[]{120, 121, 122, 126});
                break;
            case 30:
                openMenu(playerId, new String[]{"Nhận", "Hủy", "Hoàn thành"}, new int[]{123, 124, 125});
                break;
            case 31:
                openMenu(playerId, new String[]{"Cấp 10", "Cấp 20", "Cấp 30", "Cấp 40", "Cấp 50"}, new int[]{7010, 7020, 7030, 7040, 7050});
                break;
            case 32:
                showEventMenu(playerId);
                break;
            case 33:
                openSlotMenu(playerId);
                break;
            case 34:
                openTeamMenu(playerId);
                break;
            case 35:
                openEventBoard(playerId);
                break;
            case 36:
                Inventory.prepareBook();
                break;
            case 37:
                value = Inventory.rateBook();
                if (value >= 0) {
                    sendMessage(playerId, value % 2 == 0 ? "Ta cảm thấy bí kíp của con khá mạnh đấy!" : "Con chỉ cần cố gắng một chút nữa thôi!");
                }
                break;
            case 38:
                result = Inventory.upgradeBook();
                if (result == 1) {
                    sendMessage(playerId, "Nâng cấp thành công!");
                } else if (result == 0) {
                    sendMessage(playerId, "Nâng cấp thất bại!");
                }
                break;
            case 39:
                FujukaEvent.startEvent();
                break;
            case 40:
                ClanTerritory.openLockedGate();
                break;
            case 43:
                openMenu(playerId, new String[]{"Luyện tinh thạch", "Tinh luyện vật phẩm", "Dịch chuyển trang bị", "Hướng dẫn"}, new int[]{2043, 2044, 2045, 244});
                break;
            case 44:
                openMenu(playerId, new String[]{"Thăng Ngưỡng", "Thăng Cấp", "Hướng dẫn"}, new int[]{50, 51, 1});
                break;
            case 45:
                KhanhNguyen9872.sendSkillList();
                break;
            case 46:
                KhanhNguyen9872.sendCostumeList();
                break;
            case 47:
                KhanhNguyen9872.unequipCostume();
                break;
            case 48:
                replaceItem(playerId, 194, "kiếm gỗ");
                break;
            case 49:
                enterArea(KhanhNguyen9872.currentPlayer().homeMapId);
                break;
            case 50:
                KhanhNguyen9872.sendThresholdRewards();
                break;
            case 51:
                KhanhNguyen9872.sendMilestoneRewards();
                break;
            case 52:
                KhanhNguyen9872.sendItemList();
                break;
            case 53:
                KhanhNguyen9872.sendTextShort("Nhập số lần cần quy đổi", 30007);
                break;
            case 54:
                KhanhNguyen9872.sendTextShort("Nhập số lần cần quy đổi ", 30008);
                break;
            case 56:
                QuestManager.resetAllTasks();
                break;
            case 57:
                FlagChecks.checkPrimary();
                break;
            case 58:
                FlagChecks.checkSecondary();
                break;

            case 100:
                acceptDailyTask(playerId);
                break;
            case 101:
                completeDailyTask(playerId);
                break;
            case 102:
                // When slot 3 of the table is 0, the task is cancelled at once. Otherwise the
                // cancel is queued behind a yes/no prompt.
                if (getCcTable()[3] == 0) {
                    cancelDailyTask(playerId);
                    break;
                }
                queueAction(4, 277, playerId, "Bạn có muốn hủy nhiệm vụ danh vọng hay không?");
                break;
            case 103:
                exchangeReputation(playerId);
                break;
            case 104:
                sendMessage(playerId, buildBattleInfo());
                break;
            case 105:
                confirmUpgrade(playerId, false);
                break;
            case 106:
                confirmUpgrade(playerId, true);
                break;
            case 107:
                confirmBuyReputation(playerId);
                break;
            case 110:
                if (getCcTable()[0] > 0) {
                    sendMessage(playerId, "Bạn đã có gia tộc đâu.");
                    break;
                }
                KhanhNguyen9872.sendTextShort("Tên gia tộc", 12);
                break;
            case 111:
                ClanTerritory.enterTerritory();
                break;

            case kindOneHundredTwelve:
                // Cases 112 and 113 do nothing except send a message when slot 0 is 0.
                if (getCcTable()[0] == 0) {
                    sendMessage(playerId, "Bạn đã có gia tộc đâu.");
                    break;
                }
                offerItem(playerId, 870, "ấn tộc");
                break;
            case 113:
                if (getCcTable()[0] == 0) {
                    sendMessage(playerId, "Bạn đã có gia tộc đâu.");
                    break;
                }
                KhanhNguyen9872.sendTextShort("Nhập số lần đổi", 30012);
                break;
            case 114:
                queueAction(6, 275, playerId, "Bạn có muốn thăng cấp Ấn tộc với vật phẩm và giấy phép cần thiết không?");
                break;
            case 115:
                if (getCcTable()[0] <= 0) {
                    KhanhNguyen9872.disbandClan();
                    break;
                }
                queueAction(1, 273, playerId, "Bạn có chắc chắn muốn giải tán gia tộc?");
                break;

            case 120:
                acceptDailyTask2(playerId);
                break;
            case 121:
                abandonDailyTask(playerId);
                break;
            case 122:
                claimDailyReward(playerId);
                break;
            case 123:
                acceptHuntTask(playerId);
                break;
            case 124:
                abandonHuntTask(playerId);
                break;
            case 125:
                claimHuntReward(playerId);
                break;
            case 126:
                guideToTaskTarget(playerId);
                break;
            case 130:
            case 131:
                sendNumberedEntry(playerId);
                break;

            case 140:
                addPoints(playerId);
                break;
            case 141:
                spendPoints(playerId);
                break;
            case 142:
                KhanhNguyen9872.send((byte) -28, new byte[]{-82});
                break;

            case 150:
                openPanelA(playerId);
                break;
            case 151:
                Inventory.openPanel(36);
                break;
            case 152:
                ServerMessageHandler.reclaimExpiredListings();
                break;

            case 160:
                refreshSelected();
                break;
            case 161:
            case 162:
                // 161 stores state 1 and 162 stores state 0.
                setFlagState(playerId, menuCode == 161 ? 1 : 0);
                break;
            case 163:
                openPanelB(playerId);
                break;
            case 164:
                openPanelC(playerId);
                break;
            case 165:
                openPanelD(1);
                break;
            case 166:
                openPanelD(2);
                break;

            case 170:
                // Accepting sends 171, and declining sends 174, which reopens the action menu.
                openConfirm(playerId, "Bạn có muốn nhận nhiệm vụ này.", new String[]{"Nhận", "Hủy"}, new int[]{171, 174});
                break;
            case 171:
                QuestManager.dispatchAction(1, playerId);
                break;
            case 172:
                QuestManager.dispatchAction(2, playerId);
                break;
            case 173:
                QuestManager.dispatchAction(3, playerId);
                break;
            case 174:
                // Set before the menu is shown so the reply to it is expected.
                awaitingReply = true;
                showActionMenu(playerId);
                break;
            case 175:
                QuestManager.dispatchAction(4, playerId);
                break;
            case 176:
                QuestManager.dispatchAction(5, playerId);
                break;
            case 177:
                QuestManager.dispatchAction(6, playerId);
                break;
            case 178:
                QuestManager.dispatchAction(7, playerId);
                break;

            case 181:
            case 182:
            case 183:
            case 184:
                // Codes 181 to 184 report items 1 to 4. The catch step is checked after the item
                // is recorded, so the new step is the one tested.
                QuestManager.onItemUsed(menuCode - 181 + 1);
                if (QuestManager.isCatchStep()) {
                    openServerMenu(playerId);
                }
                break;

            case 189:
                showMainMenu2(playerId);
                break;
            case 190:
                showServerMenu(playerId);
                break;
            case 191:
                KhanhNguyen9872.showServerInfo();
                break;
            case 192:
                KhanhNguyen9872.sendTextShort("Nhập ID MAP", 30001);
                break;
            case 193:
                KhanhNguyen9872.refreshState();
                KhanhNguyen9872.sendMessage("Đã lưu dữ liệu!");
                break;
            case 194:
                KhanhNguyen9872.reloadArea();
                break;
            case 195:
                KhanhNguyen9872.sendTextShort("Tìm người chơi", 30002);
                break;
            case 196:
                KhanhNguyen9872.sendTextShort("Nhập lệnh", 30003);
                break;
            case 197:
                toggleExpGain(playerId);
                break;
            case 198:
                KhanhNguyen9872.sendTextShort("Tên đăng nhập mới", 30004);
                break;
            case 199:
                KhanhNguyen9872.sendTextShort("Tên nhân vật mới", 30005);
                break;
            case 200:
                KhanhNguyen9872.sendTextShort("Tên clan mới", 30006);
                break;
            case 201:
                if (getCcTable()[0] <= 0) {
                    KhanhNguyen9872.disbandClan();
                    break;
                }
                queueAction(1, 273, playerId, "Bạn có chắc chắn muốn giải tán gia tộc?");
                break;
            case 202:
                KhanhNguyen9872.sendMessage("Máy chủ đang hoạt động ổn định.");
                break;

            case 203:
                showNewPlayerGuide();
                break;
            case 204:
                showSkillGuide();
                break;
            case 205:
                showPkGuide();
                break;
            case 206:
                showPartyGuide();
                break;
            case 207:
                showStoneGuide();
                break;
            case 208:
                showUpgradeGuide();
                break;
            case 209:
                showActivityGuide();
                break;

            case 210:
                showRankingMenu(playerId, true);
                break;
            case 211:
                showRankingMenu(playerId, false);
                break;
            case 212:
                showRankingList(true);
                break;
            case 213:
            case 215:
                KhanhNguyen9872.sendMessage("Phần thưởng sẽ sớm ra mắt!");
                break;
            case 214:
                showRankingList(false);
                break;
            case 216:
                openMenu(playerId, new String[]{"Xu hành trang"}, new int[]{217});
                break;
            case 217:
                openMenu(playerId, new String[]{"Mở 100tr (1.200 lượng)"}, new int[]{218});
                break;
            case 218:
                sendMessage(playerId, new StringBuffer().append("Giới hạn xu của bạn đã được tăng lên ").append(getCoinCapText()).toString());
                break;
            case 219:
                showGuideMenu(playerId);
                break;
            case 220:
                setOptionState(playerId, 0);
                break;
            case 221:
                setOptionState(playerId, 1);
                break;
            case 222:
                openMiniGame();
                break;
            case 223:
                KhanhNguyen9872.sendNamedPair("Rikudou", "Chiến trường là nơi hội tụ của 2 phe Nhẫn giả");
                break;
            case 224:
                // Each bracket leads to its own pair of codes: 225 gives 228/229, 226 gives
                // 230/231, 227 gives 232/233, and each pair is then sent as weekly or monthly.
                openMenu(playerId, new String[]{"Từ 30 đến 50", "Từ 70 đến 90", "Tất cả"}, new int[]{225, 226, 227});
                break;
            case 225:
                openMenu(playerId, new String[]{"Top Tuần", "Top Tháng"}, new int[]{228, 229});
                break;
            case 226:
                openMenu(playerId, new String[]{"Top Tuần", "Top Tháng"}, new int[]{230, 231});
                break;
            case 227:
                openMenu(playerId, new String[]{"Top Tuần", "Top Tháng"}, new int[]{232, 233});
                break;
            case 228:
                sendChatMessage("Từ 30 đến 50", "Top Tuần");
                break;
            case 229:
                sendChatMessage("Từ 30 đến 50", "Top Tháng");
                break;
            case 230:
                sendChatMessage("Từ 70 đến 90", "Top Tuần");
                break;
            case 231:
                sendChatMessage("Từ 70 đến 90", "Top Tháng");
                break;
            case 232:
                sendChatMessage("Tất cả", "Top Tuần");
                break;
            case 233:
                sendChatMessage("Tất cả", "Top Tháng");
                break;

            case 234:
                closeMiniGame(playerId);
                break;
            case 235:
                requireLevelCheck(playerId);
                break;
            case 236:
                showJoinMenu(playerId);
                break;
            case 237:
                leaveMiniGame(playerId);
                break;
            case 238:
            case 243:
                // 238 and 243 share this path. Every entry of menus 241 and 242 sends 243,
                // whichever label is picked.
                resetPending(playerId, null);
                break;

            case 239:
                openMenu(playerId, new String[]{"Thách đấu"}, new int[]{240});
                break;
            case 240:
                KhanhNguyen9872.sendTextShort("Nhập tên gia tộc đối thủ", 30009);
                break;
            case 241:
                // All three labels send the same code, so the option chosen is not passed on.
                openMenu(playerId, new String[]{"1 ngày", "3 ngày", "Hướng dẫn"}, new int[]{243, 243, 243});
                break;
            case 242:
                openMenu(playerId, new String[]{"Bí kíp 3 ngày", "Bí kíp 7 ngày", "Bí kíp 15 ngày"}, new int[]{243, 243, 243});
                break;
            case 244:
                showRefineGuide();
                break;
            case 245:
                handleSchoolFeature(playerId);
                break;
            case 246:
                notifySchoolLocked();
                break;
            case 247:
                notifySchoolLocked();
                break;
            case 248:
                resumeBattleState(playerId);
                break;
            case 249:
                KhanhNguyen9872.sendTextShort("Số tiền đặt cược", 30010);
                break;
            case 250:
                KhanhNguyen9872.sendTextShort("Nhập tên nhân vật", 30011);
                break;
            case 251:
                reloadData();
                break;
            case 252:
                showMatchResults();
                break;
            case 253:
                showTournamentMenu(playerId);
                break;
            case 254:
                startTournamentMatch();
                break;
            case 255:
                showDuelOpenError();
                break;
            case 256:
                // The flag is flipped before the text is picked, so the message describes the new
                // state.
                autoRefresh = !autoRefresh;
                KhanhNguyen9872.sendMessage(autoRefresh ? "Ninja tài năng đã mở cửa." : "Ninja tài năng đã đóng cửa.");
                break;
            case 257:
                startDuel();
                break;
            case 258:
                cancelDuel();
                break;
            case 259:
                inviteToDuel();
                break;
            case 260:
                showDuelList();
                break;
            case 261:
                showDuelResult();
                break;
            case 262:
                exitDuel(playerId);
                break;
            case 263:
                showGuide();
                break;
            case 264:
                queueAction(8, 276, playerId, "Bạn có muốn Hủy ấn không?");
                break;
            case 265:
                BossSpawn.broadcastStatus();
                break;

            case 266:
                EventCalendar.showEventStatus();
                break;
            case 267:
                showItemSourceMenu(playerId);
                break;
            case 268:
                announceBotState(playerId);
                break;
            case 269:
                KhanhNguyen9872.sendTextShort("ID item [SL] [nâng cấp] [hệ] [khóa] [hạn ngày]", 30014);
                break;
            case 281:
                KhanhNguyen9872.showPlayerInfo(lastIndex);
                break;
            case 282:
                KhanhNguyen9872.sendTextShort("Thời hạn (giờ), bỏ trống nếu vĩnh viễn", 30013);
                break;
            case 283:
                KhanhNguyen9872.warpToPlayerMap(lastIndex);
                break;
            case 284:
                QuestManager.checkTimeout();
                break;
            case 285:
                BattleManager.endCandyBattle();
                break;
            case 286:
            case 289:
                // Each pair of codes shares one handler. The first code of the pair (286, 287,
                // 288) passes 1 and the second (289, 290, 291) passes 0.
                startRound(menuCode == 286 ? 1 : 0);
                break;
            case 287:
            case 290:
                toggleAutoJoin(menuCode == 287 ? 1 : 0);
                break;
            case 288:
            case 291:
                sendRoundInfo(menuCode == 288 ? 1 : 0);
                break;
            case 292: {
                // The pending item is read and reset to -1 before use. It is therefore cleared
                // even if useItem throws, and a repeated code passes -1. Cases 293 and 294 do the
                // same with counts 2 and 3.
                int pending = BattleMenu.pendingItem;
                BattleMenu.pendingItem = -1;
                Inventory.awakenItem(pending, 1);
                break;
            }
            case 293: {
                int pending = BattleMenu.pendingItem;
                BattleMenu.pendingItem = -1;
                Inventory.awakenItem(pending, 2);
                break;
            }
            case 294: {
                int pending = BattleMenu.pendingItem;
                BattleMenu.pendingItem = -1;
                Inventory.awakenItem(pending, 3);
                break;
            }
            case 321:
                grantBonus(playerId, 0);
                break;
            case 322:
                grantBonus(playerId, 1);
                break;
            case 323:
                grantBonus(playerId, 2);
                break;
            case 324:
                // Paging state is reset before the first page is drawn, so the page starts from
                // zero and no slot is selected. Codes 325 to 327 then page onward from this state.
                countB = 0;
                lastSlot = -1;
                showCategoryPage(playerId);
                break;
            case 325:
            case 326:
            case 327:
                handlePagingButton(playerId, menuCode);
                break;
            case 350:
                openMenu(playerId, new String[]{"Tham gia"}, new int[]{351});
                break;
            case 351:
                KhanhNguyen9872.sendMessage("Ninja đệ nhất hiện chưa mở đăng ký.");
                break;
            case 352:
                // Each weapon sends one of 354 to 359, which the range check above catches first.
                openMenu(playerId, new String[]{"Kiếm", "Tiêu", "Kunai", "Cung", "Đao", "Quạt"}, new int[]{354, 355, 356, 357, 358, 359});
                break;
            case 512:
                SkillManager.resetPotentialPoints(playerId);
                break;
            case 513:
                SkillManager.resetSkillPoints(playerId);
                break;
        }
    }

    /**
     * The labels and action ids are parallel arrays. A selected entry index is looked up in
     * groupSlots, so both arrays must have the same length and order.
     */
    static void openMenu(int n, String[] stringArray, int[] nArray) throws Exception {
        if (stringArray.length != nArray.length) {
            throw new Exception(new StringBuffer().append("NPC menu/action mismatch ").append(n).toString());
        }
        // The flag is cleared before the quest check, so only the first menu opened after it was
        // set gets the quest entry.
        if (awaitingReply) {
            awaitingReply = false;
            int n2 = QuestManager.evaluateAction(n);
            if (n2 != 0) {
                // The quest entry goes at index 0 of both arrays, which shifts every original
                // entry down by one and keeps labels and actions aligned.
                String[] stringArray2 = new String[stringArray.length + 1];
                int[] nArray2 = new int[nArray.length + 1];
                stringArray2[0] = QuestManager.getStepText(n2);
                // Step 1 maps to 170, steps 3 to 7 map to 173 and 175 to 178, and any other
                // result, including 2, falls back to 172.
                nArray2[0] = n2 == 1 ? 170 : (n2 == 3 ? 173 : (n2 == 4 ? 175 : (n2 == 5 ? 176 : (n2 == 6 ? 177 : (n2 == 7 ? 178 : 172)))));
                System.arraycopy(stringArray, 0, stringArray2, 1, stringArray.length);
                System.arraycopy(nArray, 0, nArray2, 1, nArray.length);
                stringArray = stringArray2;
                nArray = nArray2;
            }
        }
        activeGroup = n;
        groupSlots = nArray;
        // An empty menu sends no packet. The state is reset to "none open" and a toggle is sent
        // instead.
        if (stringArray.length == 0) {
            activeGroup = -1;
            groupSlots = new int[0];
            KhanhNguyen9872.sendToggle(true);
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(128);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // The packet body is only the UTF strings back to back with no count, so the reader has to
        // consume entries until the data ends.
        for (int i = 0; i < stringArray.length; ++i) {
            dataOutputStream.writeUTF(stringArray[i]);
        }
        dataOutputStream.flush();
        KhanhNguyen9872.enqueuePacket((byte)63, byteArrayOutputStream.toByteArray());
    }

    private static void openConfirm(int n, String string, String[] stringArray, int[] nArray) throws Exception {
        if (stringArray.length != nArray.length) {
            throw new Exception(new StringBuffer().append("NPC confirm/action mismatch ").append(n).toString());
        }
        // The state is set before the packet is built, so a later write failure still leaves this
        // dialog recorded as active.
        activeGroup = n;
        groupSlots = nArray;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(192);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeShort(n);
        dataOutputStream.writeUTF(string);
        // The count is written as one byte, so only the low 8 bits are sent. More than 255 entries
        // would be miscounted by the reader.
        dataOutputStream.writeByte(stringArray.length);
        for (int i = 0; i < stringArray.length; ++i) {
            dataOutputStream.writeUTF(stringArray[i]);
        }
        dataOutputStream.flush();
        KhanhNguyen9872.enqueuePacket((byte)39, byteArrayOutputStream.toByteArray());
    }

    /**
     * Returns without opening anything when there is no quest data.
     */
    static void openServerMenu(int n) throws Exception {
        byte[] byArray = QuestManager.findQuestData();
        if (byArray == null) {
            return;
        }
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byArray));
        String string = dataInputStream.readUTF();
        // This byte is read only to advance past it. Its value is not used.
        dataInputStream.readUnsignedByte();
        int n2 = dataInputStream.readUnsignedByte();
        String[] stringArray = new String[n2];
        int[] nArray = new int[n2];
        for (int i = 0; i < n2; ++i) {
            int n3 = dataInputStream.readUnsignedByte();
            stringArray[i] = dataInputStream.readUTF();
            // Entry numbers start at 1 and map onto actions from 181, so 1 becomes 181 and 3
            // becomes 183.
            nArray[i] = 181 + n3 - 1;
        }
        dataInputStream.close();
        BattleMenu.openConfirm(n, string, stringArray, nArray);
    }

    private static void openPanelA(int n) throws Exception {
        String[] stringArray = new String[]{"Đá", "Nón", "Vũ khí", "Áo", "Dây chuyền", "Găng tay", "Nhẫn", "Quần", "Ngọc Bội", "Giày", "Bùa", "Linh tinh"};
        int[] nArray = new int[stringArray.length];
        for (int i = 0; i < nArray.length; ++i) {
            // The actions run from 330 to 341 in the same order as the twelve labels.
            nArray[i] = 330 + i;
        }
        BattleMenu.openMenu(n, stringArray, nArray);
    }

    private static void openNinjaMenu(int n) throws Exception {
        if (n == 9) {
            BattleMenu.openMenu(n, new String[]{"Ninja Kiếm", "Ninja Phi Tiêu"}, new int[]{4001, 4002});
        } else if (n == 10) {
            BattleMenu.openMenu(n, new String[]{"Ninja Kunai", "Ninja Cung"}, new int[]{4003, 4004});
        } else {
            BattleMenu.openMenu(n, new String[]{"Ninja Đao", "Ninja Quạt"}, new int[]{4005, 4006});
        }
    }

    private static void openRankMenu(int n) throws Exception {
        // All four entries share action 130, so they differ only by their position in the menu.
        BattleMenu.openMenu(n, new String[]{"Top đại gia", "Top cao thủ", "Top gia tộc", "Top hang động"}, new int[]{130, 130, 130, 130});
    }

    private static void openRegisterMenu(int n) throws Exception {
        BattleMenu.openMenu(n, new String[]{"\u0110\u0103ng k\u00fd", "Chinh ph\u1ee5c", "Thi\u00ean b\u1ea3ng", "\u0110\u1ecba b\u1ea3ng"}, new int[]{163, 164, 165, 166});
    }

    private static void openPanelB(int n) throws Exception {
        ArenaChallenge.registerForBoard(n);
    }

    private static void openPanelC(int n) throws Exception {
        ArenaChallenge.showBoardSlots(n);
    }

    private static void openPanelD(int n) throws Exception {
        ArenaChallenge.showBoardRanking(n);
    }

    private static int rankOf(KhanhNguyen9872.Character character) {
        return ArenaChallenge.boardTypeOf(character);
    }

    private static String labelFor(int n) {
        return ArenaChallenge.boardName(n);
    }

    private static void openClothesMenu(int n) throws Exception {
        boolean bl = KhanhNguyen9872.currentPlayer().gender == 1;
        // Gender 1 gets the even ids 1020 to 1028. Every other gender gets the odd ids 1021 to
        // 1029, in the same label order.
        BattleMenu.openMenu(n, new String[]{"Nón", "Áo", "Găng tay", "Quần", "Giày"}, bl ? new int[]{1020, 1022, 1024, 1026, 1028} : new int[]{1021, 1023, 1025, 1027, 1029});
    }

    private static void openRewardMenu(int n) throws Exception {
        BattleMenu.openMenu(n, new String[]{"Nhận thưởng", "Cấp 35", "Cấp 45", "Cấp 55", "Cấp 65", "Cấp 75", "Cấp 95"}, new int[]{142, 6001, 6002, 6003, 6004, 6005, 6006});
    }

    private static void openGroupMenu(int n) throws Exception {
        BattleMenu.openMenu(n, new String[]{"Tham gia", "Thành tích", "Hướng dẫn"}, new int[]{245, 246, 247});
    }

    private static void handleSchoolFeature(int n) throws Exception {
        BattleMenu.notifySchoolLocked();
    }

    private static void notifySchoolLocked() throws Exception {
        KhanhNguyen9872.sendMessage("Máy chủ gốc chưa mở tính năng Giao chiến trường học.");
    }

    /**
     * The stage flags are reset even when the player is not on a stage map.
     */
    static void advanceStage() throws Exception {
        BattleMenu.resetStageFlags();
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        // Only maps 150 to 152 return the player. Each one sends the player to the same map and
        // spawn point that enterArea uses for 1, 27 and 72.
        if (character.mapId < 150 || character.mapId > 152) {
            return;
        }
        if (character.mapId == 150) {
            character.mapId = 1;
            character.posX = 193;
            character.posY = 384;
        } else if (character.mapId == 151) {
            character.mapId = 27;
            character.posX = 647;
            character.posY = 408;
        } else {
            character.mapId = 72;
            character.posX = 1611;
            character.posY = 672;
        }
        // The online mark is refreshed only for online characters and happens after the move.
        // Status, zone, dirty flag and refresh always follow.
        if (character.dead) {
            KhanhNguyen9872.markOnline(character);
        }
        ServerMessageHandler.clearStatusByte(character);
        ServerMessageHandler.resetZoneSlot();
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * The school battle of maps 150 to 152 is locked (notifySchoolLocked), so nothing sets a stage
     * flag and there is none to clear; advanceStage still moves the player off those maps.
     */
    static void resetStageFlags() {
    }

    private static void openHelpPanel(int n) throws Exception {
        CaveManager.enterStage(n);
    }

    private static boolean isTownMap() {
        int n = KhanhNguyen9872.getSlot();
        return n == 10 || n == 17 || n == 22 || n == 32 || n == 38 || n == 43 || n == 48 || n == 138 || n == 162;
    }

    private static boolean isCapitalMap() {
        int n = KhanhNguyen9872.getSlot();
        return n == 1 || n == 27 || n == 72 || n == 0 || n == 56 || n == 73;
    }

    /**
     * Maps 0, -1, 22 and every id of 72 or above are always open. The other maps need a minimum
     * rank, and because each check is "at least", a higher rank also opens every lower group.
     */
    private static boolean isMapUnlocked(int n) {
        if (n == 0 || n >= 72 || n == -1) {
            return true;
        }
        int n2 = KhanhNguyen9872.currentPlayer().level;
        if (n == 22) {
            return true;
        }
        if (n2 >= 3 && (n == 21 || n == 23)) {
            return true;
        }
        if (n2 >= 5 && (n == 6 || n == 20)) {
            return true;
        }
        if (n2 >= 6 && (n == 25 || n == 69 || n == 70 || n == 2 || n == 71 || n == 26)) {
            return true;
        }
        if (n2 >= 8 && (n == 27 || n == 1)) {
            return true;
        }
        if (n2 >= 10 && (n == 3 || n == 4 || n == 28 || n == 60 || n == 39 || n == 46)) {
            return true;
        }
        if (n2 >= 14 && (n == 29 || n == 40 || n == 5)) {
            return true;
        }
        if (n2 >= 15 && (n == 7 || n == 8 || n == 65 || n == 30 || n == 31)) {
            return true;
        }
        if (n2 >= 16 && (n == 63 || n == 47 || n == 9)) {
            return true;
        }
        if (n2 >= 17 && (n == 32 || n == 61 || n == 33)) {
            return true;
        }
        if (n2 >= 18 && (n == 48 || n == 50 || n == 10 || n == 11)) {
            return true;
        }
        if (n2 >= 19 && n == 49) {
            return true;
        }
        if (n2 >= 21 && (n == 12 || n == 34 || n == 51 || n == 57)) {
            return true;
        }
        if (n2 >= 22 && n == 35) {
            return true;
        }
        if (n2 >= 24 && (n == 52 || n == 66)) {
            return true;
        }
        if (n2 >= 25 && n == 13) {
            return true;
        }
        if (n2 >= 26 && n == 64) {
            return true;
        }
        if (n2 >= 27 && n == 14) {
            return true;
        }
        if (n2 >= 28 && (n == 38 || n == 15 || n == 68 || n == 67 || n == 16)) {
            return true;
        }
        if (n2 >= 31 && (n == 68 || n == 67 || n == 16)) {
            return true;
        }
        // This last group needs rank 30. Any map not listed anywhere stays locked.
        return n2 >= 30 && (n == 17 || n == 41 || n == 43 || n == 42 || n == 59 || n == 24 || n == 36 || n == 37 || n == 62 || n == 44 || n == 45 || n == 53 || n == 54 || n == 55 || n == 18 || n == 19 || n == 58);
    }

    private static void enterArea(int n) throws Exception {
        if (!BattleMenu.isMapUnlocked(n)) {
            KhanhNguyen9872.sendMessage("Bạn chưa thể đến khu vực này. Hãy hoàn thành nhiệm vụ trước.");
            return;
        }
        // This is the default spawn for maps without their own entry point below.
        int n2 = 35;
        int n3 = 100;
        if (n == 22) {
            n2 = 228;
            n3 = 192;
        } else if (n == 10) {
            n2 = 109;
            n3 = 264;
        } else if (n == 17) {
            n2 = 1480;
            n3 = 264;
        } else if (n == 32) {
            n2 = 2502;
            n3 = 384;
        } else if (n == 38) {
            n2 = 397;
            n3 = 336;
        } else if (n == 43) {
            n2 = 2529;
            n3 = 240;
        } else if (n == 48) {
            n2 = 140;
            n3 = 432;
        } else if (n == 1) {
            n2 = 193;
            n3 = 384;
        } else if (n == 27) {
            n2 = 647;
            n3 = 408;
        } else if (n == 72) {
            n2 = 1611;
            n3 = 672;
        }
        KhanhNguyen9872.switchMap(n, n2, n3);
    }

    private static void savePosition(int n) throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        character.savedMapId = character.mapId;
        character.savedX = character.posX;
        character.savedY = character.posY;
        // The client state is reset after the save so it shows the new saved position.
        BattleMenu.resetClientState();
        BattleMenu.sendMessage(n, "L\u01b0u to\u1ea1 \u0111\u1ed9 th\u00e0nh c\u00f4ng.");
    }

    /**
     * Adds one copy only when none is held, so repeated calls never stack the item.
     */
    private static void offerItem(int n, int n2, String string) throws Exception {
        if (Inventory.countItem(n2) > 0) {
            return;
        }
        Inventory.addItem(n2, 1, true, (byte)0, (byte)0);
    }

    /**
     * Every held copy is removed before one is added, so the count ends at one whatever it was.
     */
    private static void replaceItem(int n, int n2, String string) throws Exception {
        int n3 = Inventory.countItem(n2);
        if (n3 > 0) {
            Inventory.consume(n2, n3);
        }
        Inventory.addItem(n2, 1, true, (byte)0, (byte)0);
    }

    private static boolean hasPermission(int n, int n2) throws Exception {
        return QuestManager.isAtStep(n, n2);
    }

    private static void acceptDailyTask(int n) throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        int[] nArray = BattleMenu.getCcTable();
        if (character.level < 50) {
            BattleMenu.sendMessage(n, "Trình độ từ cấp 50 trở lên mới được tham gia.");
            return;
        }
        // The checks run in order: level, then an active task, then tasks left today. The first
        // one that fails sends its message and stops.
        if (nArray[3] != 0) {
            BattleMenu.sendMessage(n, "Con hãy hoàn thành nhiệm vụ được giao trước.");
            return;
        }
        if (nArray[4] <= 0) {
            BattleMenu.sendMessage(n, "Con đã hoàn thành đủ số nhiệm vụ cho ngày hôm nay rồi");
            return;
        }
        // Drawn before the item pick. A failed pick returns silently and leaves the daily count
        // unused.
        int n2 = KhanhNguyen9872.nextRandom(taskTargets.length);
        int n3 = pickRandomTaskIndex(character);
        if (n3 < 0) {
            return;
        }
        // slot 3: task active, 32: task kind, 33: target count, 34: task item, 16: progress, 4: tasks left today
        nArray[3] = 1;
        nArray[32] = n2;
        // For example, kind 4 needs 1000000 and kind 5 needs 1.
        nArray[33] = taskTargets[n2];
        nArray[34] = n3;
        nArray[16] = 0;
        nArray[4] = nArray[4] - 1;
        BattleMenu.resetClientState();
        BattleMenu.sendMessage(n, BattleMenu.describeTaskDetail());
    }

    private static void completeDailyTask(int n) throws Exception {
        int[] nArray = BattleMenu.getCcTable();
        if (nArray[3] == 0) {
            BattleMenu.sendMessage(n, "Hi\u1ec7n t\u1ea1i con ch\u01b0a nh\u1eadn nhi\u1ec7m v\u1ee5 n\u00e0o");
        } else if (nArray[16] >= nArray[33]) {
            int n2 = Inventory.getItemType(nArray[34]);
            // Reputation is given only for an item index from 0 to 9. The task is cleared either
            // way, so an out-of-range index finishes the task with no reward.
            if (n2 >= 0 && n2 < itemNames.length) {
                BattleMenu.addReputation(n2, 5);
                BattleMenu.sendMessage(n, "- 5 \u0111i\u1ec3m danh v\u1ecdng " + itemNames[n2]);
            }
            BattleMenu.resetTaskSlots(nArray);
            BattleMenu.resetClientState();
        } else {
            BattleMenu.sendMessage(n, "Con h\u00e3y ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 \u0111\u01b0\u1ee3c giao tr\u01b0\u1edbc.");
        }
    }

    private static void cancelDailyTask(int n) throws Exception {
        int[] nArray = BattleMenu.getCcTable();
        if (nArray[3] == 0) {
            BattleMenu.sendMessage(n, "Hi\u1ec7n t\u1ea1i con ch\u01b0a nh\u1eadn nhi\u1ec7m v\u1ee5 n\u00e0o");
            return;
        }
        // The description is taken before resetTaskSlots clears the task. Cancelling does not give
        // back the daily count used when the task was accepted.
        String string = BattleMenu.describeTaskDetail();
        BattleMenu.resetTaskSlots(nArray);
        BattleMenu.resetClientState();
        KhanhNguyen9872.sendNamedPair("Thông báo", "Đã hủy nhiệm vụ " + string);
    }

    private static void exchangeReputation(int n) throws Exception {
        // Every one of the ten kinds needs at least 100. The first kind that falls short stops the
        // exchange.
        for (int i = 0; i < itemNames.length; ++i) {
            if (BattleMenu.readTaskSlot(i) >= 100) continue;
            BattleMenu.sendMessage(n, "Kh\u00f4ng \u0111\u1ee7 100 \u0111i\u1ec3m danh v\u1ecdng m\u1ed7i lo\u1ea1i.");
            return;
        }
        if (Inventory.findFreeSlot(KhanhNguyen9872.currentPlayer().itemIds) < 0) {
            BattleMenu.sendMessage(n, "H\u00e0nh trang kh\u00f4ng \u0111\u1ee7 ch\u1ed7 tr\u1ed1ng.");
            return;
        }
        int n2 = Inventory.addItem(685, 1, true, (byte)0, (byte)0);
        // The client state is reset only when the item was actually added.
        if (n2 >= 0) {
            BattleMenu.resetClientState();
        }
    }

    private static void confirmUpgrade(int n, boolean bl) throws Exception {
        if (BattleMenu.checkUpgradeRequirements(n, bl) < 0) {
            return;
        }
        // The level is read as an unsigned byte. checkUpgradeRequirements has already limited it
        // to 1 to 9, so the index below is valid.
        int n2 = KhanhNguyen9872.currentPlayer().equipLevels[14] & 0xFF;
        // The second mode doubles the chance, so level 3 shows 25% or 50%.
        int n3 = dropChances[n2 - 1] * (bl ? 2 : 1);
        BattleMenu.queueAction(bl ? 3 : 2, bl ? 279 : 278, n, new StringBuffer().append("B\u1ea1n c\u00f3 mu\u1ed1n n\u00e2ng c\u1ea5p Nguy\u1ec7t Nh\u00e3n v\u1edbi t\u1ec9 l\u1ec7 th\u00e0nh c\u00f4ng l\u00e0 ").append(n3).append("% kh\u00f4ng?").toString());
    }

    private static void performUpgrade(int n, boolean bl) throws Exception {
        // Requirements are checked again here because reputation, items or bag space may have
        // changed since the confirmation was shown.
        int n2 = BattleMenu.checkUpgradeRequirements(n, bl);
        if (n2 < 0) {
            return;
        }
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        int n3 = character.equipLevels[14] & 0xFF;
        int n4 = dropChances[n3 - 1];
        if (bl) {
            n4 *= 2;
        }
        // For example, a chance of 25 succeeds when the roll from 0 to 99 is below 25.
        boolean bl2 = KhanhNguyen9872.nextRandom(100) < n4;
        if (bl2) {
            // The next level is the item id right after the current slot-14 id, read as an
            // unsigned 16-bit value.
            int n5 = (character.equipIds[14] & 0xFFFF) + 1;
            Inventory.clearSlot(14);
            Inventory.addItem(n5, 1, true, (byte)0, (byte)0);
        } else {
            BattleMenu.sendMessage(n, "N\u00e2ng c\u1ea5p th\u1ea5t b\u1ea1i.");
        }
        // This runs whether the upgrade succeeds or fails.
        Inventory.consume(n2, 10);
        BattleMenu.resetClientState();
    }

    private static int checkUpgradeRequirements(int n, boolean bl) throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        // -1 tells the caller to stop. A message has already been sent for every failure.
        if (character.equipIds.length <= 14 || character.equipIds[14] < 0) {
            BattleMenu.sendMessage(n, "H\u00e3y s\u1eed d\u1ee5ng Nguy\u1ec7t Nh\u00e3n \u0111\u1ec3 s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng n\u00e0y.");
            return -1;
        }
        int n2 = character.equipLevels[14] & 0xFF;
        if (n2 >= 10 || n2 < 1 || n2 > itemIdRange.length) {
            BattleMenu.sendMessage(n, n2 >= 10 ? "Nguy\u1ec7t Nh\u00e3n \u0111\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a." : "H\u00e3y s\u1eed d\u1ee5ng Nguy\u1ec7t Nh\u00e3n \u0111\u1ec3 s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng n\u00e0y.");
            return -1;
        }
        // Each reputation kind needs (level + 1) times 100, so level 3 needs 400 of each kind.
        int n3 = (n2 + 1) * 100;
        for (int i = 0; i < itemNames.length; ++i) {
            if (BattleMenu.readTaskSlot(i) >= n3) continue;
            BattleMenu.sendMessage(n, new StringBuffer().append("Kh\u00f4ng \u0111\u1ee7 ").append(n3).append(" \u0111i\u1ec3m danh v\u1ecdng m\u1ed7i lo\u1ea1i.").toString());
            return -1;
        }
        int n4 = itemIdRange[n2 - 1];
        if (!BattleMenu.hasItemCount(n4, 10)) {
            BattleMenu.sendMessage(n, new StringBuffer().append("Y\u00eau c\u1ea7u ph\u1ea3i c\u00f3 10 vi\u00ean ").append(Inventory.getItemName(n4)).toString());
            return -1;
        }
        if (Inventory.findFreeSlot(character.itemIds) < 0) {
            BattleMenu.sendMessage(n, "H\u00e0nh trang kh\u00f4ng \u0111\u1ee7 ch\u1ed7 tr\u1ed1ng.");
            return -1;
        }
        // On success it returns the material item id for the level, for example 697 for level 3.
        return n4;
    }

    private static final class ChannelInfo {
        final int mapId;
        final int targetId;
        final int level;

        ChannelInfo(int mapId, int targetId, int level) {
            this.mapId = mapId;
            this.targetId = targetId;
            this.level = level;
        }
    }

    /**
     * Same level and cap checks as buyReputation, but only queues a confirmation prompt.
     */
    private static void confirmBuyReputation(int sessionId) throws Exception {
        if (KhanhNguyen9872.currentPlayer().level < 50) {
            sendMessage(sessionId, "Bạn cần đạt đến level 50");
            return;
        }
        // The cap is checked on slots 0 to 5 only; any value above 900 blocks the purchase.
        for (int slot = 0; slot < 6; slot++) {
            if (readTaskSlot(slot) > 900) {
                sendMessage(sessionId, "Đã vượt giới hạn điểm danh vọng có thể mua");
                return;
            }
        }
        queueAction(9, 280, sessionId, "Bạn có muốn dùng 80.000 lượng để nhận 100 điểm danh vọng mỗi loại?");
    }

    private static void buyReputation(int sessionId) throws Exception {
        if (KhanhNguyen9872.currentPlayer().level < 50) {
            sendMessage(sessionId, "Bạn cần đạt đến level 50");
            return;
        }
        for (int slot = 0; slot < 6; slot++) {
            if (readTaskSlot(slot) > 900) {
                sendMessage(sessionId, "Đã vượt giới hạn điểm danh vọng có thể mua");
                return;
            }
        }
        int index = 0;
        // 200 steps of 5 points give 1000 points, which is 100 for each of the 10 entries in
        // itemNames. The index moves only when its current slot reports maxed.
        for (int attempt = 0; attempt < 200; attempt++) {
            if (isReputationMaxed(readTaskSlot(index))) {
                for (int candidate = 0; candidate < itemNames.length; candidate++) {
                    index = candidate;
                    if (!isReputationMaxed(readTaskSlot(index))) {
                        break;
                    }
                }
            }
            addReputation(index, 5);
        }
        resetClientState();
        sendMessage(sessionId, " 100 điểm danh vọng ");
    }

    static boolean useExtraAttempts(int sessionId, int itemId) throws Exception {
        // Only item 705 is handled here. A true return means the item was dealt with, even when
        // the daily limit refused it.
        if (itemId != 705) {
            return false;
        }
        int[] state = getCcTable();
        // state[40] is the daily use count, refilled to 6 on a new day. Each use adds 5 to
        // state[4] and consumes one item.
        if (state[40] <= 0) {
            KhanhNguyen9872.sendMessage("Đã hết số lần dùng trong ngày hôm nay rồi.");
            return true;
        }
        state[4] += 5;
        state[40]--;
        Inventory.removeItem(sessionId, 1);
        resetClientState();
        KhanhNguyen9872.sendMessage("Bạn nhận được thêm 5 lần làm nhiệm vụ danh vọng.");
        return true;
    }

    private static void acceptDailyTask2(int sessionId) throws Exception {
        int[] state = getCcTable();
        // Runs before the checks so a new day refills state[44] before it is tested.
        resetDailyTasksIfNewDay();
        if (state[1] != 0) {
            sendMessage(sessionId, "Nhiệm vụ lần trước ta giao, con vẫn chưa hoàn thành.");
            return;
        }
        if (KhanhNguyen9872.currentPlayer().level < 30) {
            sendMessage(sessionId, "Con hãy cố gắng luyện tập đạt cấp 30 rồi quay lại đây gặp ta.");
            return;
        }
        if (state[44] <= 0) {
            sendMessage(sessionId, "Hôm nay con đã làm hết nhiệm vụ ta giao. Hãy quay lại vào ngày hôm sau.");
            return;
        }
        ChannelInfo task = findDailyTaskOrder(KhanhNguyen9872.currentPlayer().level);
        if (task == null) {
            return;
        }
        state[1] = 1;
        state[2] = 0;
        // The kill requirement is 20 plus nextRandom(20). Example: a roll of 7 gives 27.
        state[43] = 20 + KhanhNguyen9872.nextRandom(20);
        state[41] = task.targetId;
        state[42] = task.mapId;
        // The allowance is spent only after a task row was found, so a null lookup costs nothing.
        state[44]--;
        resetClientState();
        saveTaskState(0);
        // Counts after the decrement. Example: the first accept of the day takes state[44] from 20
        // to 19 and reports 1.
        sendMessage(sessionId, new StringBuffer().append("Đây là lần nhận nhiệm vụ thứ ").append(20 - state[44]).append(" trong ngày hôm nay. Mỗi ngày được nhận tối đa 20 lần con nhé.").toString());
    }

    private static void abandonDailyTask(int sessionId) throws Exception {
        if (getCcTable()[1] == 0) {
            sendMessage(sessionId, "Hiện tại con không có nhiệm vụ để hủy.");
            return;
        }
        // The task is cleared before the cancel packet is sent, so any state saved after this has
        // no active task.
        clearDailyTask();
        resetClientState();
        sendTaskCancel(0);
        sendMessage(sessionId, "Ta đã hủy nhiệm vụ của con. Lần sau cố gắng hoàn thành tốt nhiệm vụ con nhé.");
    }

    private static void claimDailyReward(int sessionId) throws Exception {
        int[] state = getCcTable();
        if (state[1] == 0) {
            sendMessage(sessionId, "Hãy làm việc cho ta bằng cách làm nhiệm vụ, sau khi hoàn thành con sẽ nhận được phần thưởng từ ta.");
            return;
        }
        // The reward requires progress to have reached the requirement set at accept time.
        if (state[2] < state[43]) {
            sendMessage(sessionId, "Con hãy hoàn thành nhiệm vụ rồi quay lại đây.");
            return;
        }
        Inventory.addItem(251, 2, true, (byte) 0, (byte) 0);
        // state[50] counts completed daily tasks and is raised only here.
        state[50]++;
        addTaskScore(10);
        clearDailyTask();
        resetClientState();
        sendTaskCancel(0);
        QuestManager.onEvent30And39();
        sendMessage(sessionId, "Tốt lắm! Ta có phần thưởng dành cho con.");
    }

    private static void guideToTaskTarget(int sessionId) throws Exception {
        if (getCcTable()[1] == 0) {
            sendMessage(sessionId, "Hãy nhận nhiệm vụ mỗi ngày từ ta rồi mới sử dụng tính năng này.");
            return;
        }
        // state[42] holds the task row's map id.
        KhanhNguyen9872.switchMap(getCcTable()[42], 120, 0);
    }

    private static void acceptHuntTask(int sessionId) throws Exception {
        int[] state = getCcTable();
        resetDailyTasksIfNewDay();
        if (state[10] != 0) {
            sendMessage(sessionId, "Nhiệm vụ lần trước ta giao, con vẫn chưa hoàn thành.");
            return;
        }
        if (KhanhNguyen9872.currentPlayer().level < 30) {
            sendMessage(sessionId, "Con hãy cố gắng luyện tập đạt cấp 30 rồi quay lại đây gặp ta.");
            return;
        }
        if (state[48] <= 0) {
            sendMessage(sessionId, "Nhiệm vụ truy bắt tà thú của ngày hôm nay đã hết con hãy quay lại vào ngày mai.");
            return;
        }
        ChannelInfo task = findHuntTaskOrder(KhanhNguyen9872.currentPlayer().level);
        if (task == null) {
            return;
        }
        state[10] = 1;
        state[11] = 0;
        // A hunt always needs exactly one qualifying kill.
        state[47] = 1;
        state[45] = task.targetId;
        state[46] = task.mapId;
        state[48]--;
        resetClientState();
        saveTaskState(1);
        sendMessage(sessionId, "Con hay sớm hoàn thành nhiệm vụ để nhận thưởng từ ta.");
    }

    private static void abandonHuntTask(int sessionId) throws Exception {
        if (getCcTable()[10] == 0) {
            sendMessage(sessionId, "Hiện tại con không có nhiệm vụ để hủy.");
            return;
        }
        clearHuntTask();
        resetClientState();
        sendTaskCancel(1);
        sendMessage(sessionId, "Ta đã hủy nhiệm vụ của con. Lần sau cố gắng hoàn thành tốt nhiệm vụ con nhé.");
    }

    private static void claimHuntReward(int sessionId) throws Exception {
        int[] state = getCcTable();
        if (state[10] == 0) {
            sendMessage(sessionId, "Hãy làm việc cho ta bằng cách làm nhiệm vụ, sau khi hoàn thành con sẽ nhận được phần thưởng từ ta.");
            return;
        }
        if (state[11] < state[47]) {
            sendMessage(sessionId, "Con hãy hoàn thành nhiệm vụ rồi quay lại đây.");
            return;
        }
        Inventory.addItem(251, 5, true, (byte) 0, (byte) 0);
        addTaskScore(10);
        clearHuntTask();
        resetClientState();
        sendTaskCancel(1);
        QuestManager.onEvent30Alt();
        sendMessage(sessionId, "Tốt lắm! Ta có phần thưởng dành cho con.");
    }

    static void onTaskProgress(int taskId, int level, int kind) throws Exception {
        int[] state = getCcTable();
        // Daily progress counts any kind of kill on the target, stops at the requirement, and
        // sends the new count.
        if (state[1] != 0 && state[2] < state[43] && taskId == state[41]) {
            state[2]++;
            sendTaskValue(0, state[2]);
        }
        // Hunt progress counts only kind-3 kills.
        if (state[10] != 0 && state[11] < state[47] && taskId == state[45] && kind == 3) {
            state[11]++;
            sendTaskValue(1, state[11]);
        }
        // Mode progress counts only when the kill's level is within 10 of the player's.
        if (Math.abs(KhanhNguyen9872.currentPlayer().level - level) <= 10) {
            if (kind == 1 && state[32] == 0) {
                setTaskMode(1);
            } else if (kind == 2 && state[32] == 1) {
                setTaskMode(1);
            }
        }
        KhanhNguyen9872.markDirty();
    }

    private static void addTaskScore(int amount) {
        int[] state = getCcTable();
        // No score accrues while state[0] is zero or negative.
        if (amount <= 0 || state[0] <= 0) {
            return;
        }
        state[104] = saturatingAdd(state[104], amount);
        state[103] = saturatingAdd(state[103], amount);
    }

    /**
     * Expects a positive amount. Example: value MAX_VALUE - 5 plus 10 returns MAX_VALUE instead of
     * wrapping negative.
     */
    private static int saturatingAdd(int value, int amount) {
        if (value >= Integer.MAX_VALUE - amount) {
            return Integer.MAX_VALUE;
        }
        return value + amount;
    }

    private static boolean resetDailyTasksIfNewDay() {
        // Day number is whole days since the epoch plus one, so a zeroed state[49] never equals a
        // real day and the first call always resets. Example: 86400000 ms gives day 2.
        int day = (int) (System.currentTimeMillis() / 86400000L) + 1;
        // A clock before the epoch would give zero or less, so the day is clamped to 1.
        if (day <= 0) {
            day = 1;
        }
        int[] state = getCcTable();
        if (state[49] == day) {
            return false;
        }
        state[49] = day;
        // Per-day allowances: 6 extra-attempt items, 20 daily task accepts and 2 hunt accepts.
        state[4] = 20;
        state[40] = 6;
        state[44] = 20;
        state[48] = 2;
        state[100] = 1;
        state[101] = 1;
        state[102] = 2;
        KhanhNguyen9872.markDirty();
        return true;
    }

    /**
     * On a new day the client is reset. Active tasks with a nonzero requirement are then resent so
     * the client shows them again.
     */
    static void refreshTasks() throws Exception {
        if (resetDailyTasksIfNewDay()) {
            resetClientState();
        }
        int[] state = getCcTable();
        if (state[1] != 0 && state[43] > 0) {
            saveTaskState(0);
        }
        if (state[10] != 0 && state[47] > 0) {
            saveTaskState(1);
        }
    }

    // Each task-order row is four unsigned bytes: map id, target id, level, task type (0 daily, 1 hunt).
    private static ChannelInfo findDailyTaskOrder(int level) throws Exception {
        // Picks the daily task in three passes over the file, reopening it each time because the
        // stream cannot rewind. Pass one finds the type-0 level nearest the player, pass two
        // counts type-0 rows within 5 levels of it, and pass three returns the pick-th such row,
        // so every counted row is equally likely. Example: at level 37 with rows at 35 and 40, 35
        // is nearest and rows from 30 to 40 qualify.
        DataInputStream stream = openTaskOrderData();
        int bestLevel = -1;
        int bestDiff = Integer.MAX_VALUE;
        try {
            int count = readTaskCount(stream);
            for (int row = 0; row < count; row++) {
                // Unused columns are still read so the stream stays on four-byte row boundaries.
                stream.readUnsignedByte();
                stream.readUnsignedByte();
                int rowLevel = stream.readUnsignedByte();
                if (stream.readUnsignedByte() == 0) {
                    int diff = Math.abs(rowLevel - level);
                    // Strict less-than keeps the first row on a tie.
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestLevel = rowLevel;
                    }
                }
            }
        } finally {
            stream.close();
        }
        if (bestLevel < 0) {
            return null;
        }
        int matches = 0;
        stream = openTaskOrderData();
        try {
            int count = readTaskCount(stream);
            for (int row = 0; row < count; row++) {
                stream.readUnsignedByte();
                stream.readUnsignedByte();
                int rowLevel = stream.readUnsignedByte();
                if (stream.readUnsignedByte() == 0 && Math.abs(rowLevel - bestLevel) <= 5) {
                    matches++;
                }
            }
        } finally {
            stream.close();
        }
        // Guards against the second pass finding nothing, so nextRandom is never called with zero.
        if (matches <= 0) {
            return null;
        }
        int pick = KhanhNguyen9872.nextRandom(matches);
        stream = openTaskOrderData();
        try {
            int count = readTaskCount(stream);
            for (int row = 0; row < count; row++) {
                int mapId = stream.readUnsignedByte();
                int targetId = stream.readUnsignedByte();
                int rowLevel = stream.readUnsignedByte();
                if (stream.readUnsignedByte() == 0 && Math.abs(rowLevel - bestLevel) <= 5) {
                    if (pick-- == 0) {
                        return new ChannelInfo(mapId, targetId, rowLevel);
                    }
                }
            }
            return null;
        } finally {
            stream.close();
        }
    }

    /**
     * Returns the type-1 row with the nearest level, the first one on a tie, or null when the file
     * has no type-1 row.
     */
    private static ChannelInfo findHuntTaskOrder(int level) throws Exception {
        DataInputStream stream = openTaskOrderData();
        ChannelInfo task = null;
        int bestDiff = Integer.MAX_VALUE;
        try {
            int count = readTaskCount(stream);
            for (int row = 0; row < count; row++) {
                int mapId = stream.readUnsignedByte();
                int targetId = stream.readUnsignedByte();
                int rowLevel = stream.readUnsignedByte();
                if (stream.readUnsignedByte() == 1) {
                    int diff = Math.abs(rowLevel - level);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        task = new ChannelInfo(mapId, targetId, rowLevel);
                    }
                }
            }
            return task;
        } finally {
            stream.close();
        }
    }

    /**
     * The packet is: type byte, progress int, required int, title, note naming the map, then the
     * target id and map id as single bytes. Both come from unsigned bytes of the task file, so
     * they fit.
     */
    private static void saveTaskState(int type) throws Exception {
        int[] state = getCcTable();
        int progress = type == 0 ? state[2] : state[11];
        int required = type == 0 ? state[43] : state[47];
        // targetMap reads state[41]/state[45], which hold the row's target id; targetArea reads
        // the map id.
        int targetMap = type == 0 ? state[41] : state[45];
        int targetArea = type == 0 ? state[42] : state[46];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(96);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeInt(progress);
        out.writeInt(required);
        out.writeUTF(type == 0 ? "Nhiệm vụ hàng ngày" : "Nhiệm vụ truy bắt tà thú");
        out.writeUTF(new StringBuffer().append("Ghi chú: đi đến ").append(KhanhNguyen9872.readMapName(targetArea)).append(" để làm nhiệm vụ.").toString());
        out.writeByte(targetMap);
        out.writeByte(targetArea);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 96, bytes.toByteArray());
    }

    /**
     * Sends a five-byte packet with the type byte and the new progress value.
     */
    private static void sendTaskValue(int type, int value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(5);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeInt(value);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 97, bytes.toByteArray());
    }

    private static void sendTaskCancel(int type) throws Exception {
        KhanhNguyen9872.enqueuePacket((byte) 98, new byte[] { (byte) type });
    }

    private static void clearDailyTask() {
        int[] state = getCcTable();
        state[1] = 0;
        state[2] = 0;
        state[43] = 0;
        state[41] = 0;
        state[42] = 0;
    }

    private static void clearHuntTask() {
        int[] state = getCcTable();
        state[10] = 0;
        state[11] = 0;
        state[47] = 0;
        state[45] = 0;
        state[46] = 0;
    }

    private static DataInputStream openTaskOrderData() throws Exception {
        // Falls back to a classpath lookup when the resource store has no copy. The class is
        // resolved once and cached in hostClass.
        InputStream stream = OfflinePackReader.open("/offline/task_order.bin");
        if (stream == null) {
            if (hostClass == null) {
                hostClass = BattleMenu.class;
            }
            stream = hostClass.getResourceAsStream("/offline/task_order.bin");
        }
        if (stream == null) {
            throw new Exception("Missing task-order data");
        }
        return new DataInputStream(stream);
    }

    private static int readTaskCount(DataInputStream stream) throws Exception {
        // File header magic
        if (stream.readInt() != 1414484529) {
            throw new Exception("Bad task-order data");
        }
        int count = stream.readUnsignedShort();
        // Rows counted from 1 to 8192 are accepted. Any other count, or a wrong header, fails the
        // read instead of returning no task.
        if (count < 1 || count > 8192) {
            throw new Exception("Bad task-order count");
        }
        return count;
    }

    static void addModeFourProgress(int amount) throws Exception {
        // Mode progress applies only while state[32] is 4. The next two methods do the same for 5.
        if (amount > 0 && getCcTable()[32] == 4) {
            setTaskMode(amount);
        }
    }

    static void onTaskEvent(int value, int kind) throws Exception {
        if (kind == 8 && value >= 0 && getCcTable()[32] == 5) {
            setTaskMode(1);
        }
    }

    static void addModeFiveProgress(int amount) throws Exception {
        if (amount > 0 && getCcTable()[32] == 5) {
            setTaskMode(amount);
        }
    }

    // Picks a uniformly random card id among the rows that match the criteria, or -1 if none match.
    private static int pickRandomTaskIndex(KhanhNguyen9872.Character criteria) throws Exception {
        int matches = 0;
        DataInputStream stream = openCardOrderStream();
        try {
            int count = readCardCount(stream);
            for (int row = 0; row < count; row++) {
                // Arguments are evaluated left to right, which matches the row layout: an unsigned
                // short followed by two unsigned bytes.
                if (matchesCriteria(criteria, stream.readUnsignedShort(), stream.readUnsignedByte(), stream.readUnsignedByte())) {
                    matches++;
                }
            }
        } finally {
            stream.close();
        }
        if (matches == 0) {
            return -1;
        }
        int pick = KhanhNguyen9872.nextRandom(matches);
        stream = openCardOrderStream();
        try {
            int count = readCardCount(stream);
            for (int row = 0; row < count; row++) {
                int cardId = stream.readUnsignedShort();
                // Both byte arguments are read before matchesCriteria runs, so the row is fully
                // consumed even when it does not match; pick is decremented only for matching
                // rows.
                if (matchesCriteria(criteria, cardId, stream.readUnsignedByte(), stream.readUnsignedByte()) && pick-- == 0) {
                    return cardId;
                }
            }
            return -1;
        } finally {
            stream.close();
        }
    }
    
    /**
     * Looks in the offline pack first and falls back to the classpath resource. It throws rather
     * than returning null when neither has the file, and the caller must close the stream.
     */
    private static DataInputStream openCardOrderStream() throws Exception {
        InputStream stream = OfflinePackReader.open("/offline/full/glory.bin");
        if (stream == null) {
            stream = BattleMenu.class.getResourceAsStream("/offline/full/glory.bin");
        }
        if (stream == null) {
            throw new Exception("Missing glory task data");
        } else {
            return new DataInputStream(stream);
        }
    }
    
    /**
     * After the four-byte magic comes an unsigned 16-bit count. Only 1 to 256 is accepted, so a
     * zero or oversized count stops loading with an exception.
     */
    private static int readCardCount(DataInputStream stream) throws Exception {
        // magic "GLR1"
        if (stream.readInt() != 1196184113) {
            throw new Exception("Bad glory task data");
        } else {
            int count = stream.readUnsignedShort();
            if (count >= 1 && count <= 256) {
                return count;
            } else {
                throw new Exception("Bad glory task count");
            }
        }
    }
    
    /**
     * Slot 1 checks the weapon against the low byte of the class. Slots 0, 2, 4, 6 and 8 need a
     * gender match, slots 3, 5, 7 and 9 have no restriction, and any other slot is refused.
     */
    private static boolean matchesCriteria(KhanhNguyen9872.Character player, int itemId, int slotType, int gender) {
        if (slotType == 1) {
            return Inventory.canUseWeapon(itemId, player.entityY & 255);
        } else if (slotType == 0 || slotType == 2 || slotType == 4 || slotType == 6 || slotType == 8) {
            return gender == (player.gender & 255);
        } else {
            if (slotType != 3 && slotType != 5 && slotType != 7 && slotType != 9) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    /**
     * Pass 0 looks only at locked slots and pass 1 only at unlocked ones, so together every slot
     * is checked. Counts are compared as unsigned 16-bit values.
     */
    private static boolean hasItemCount(int itemId, int minCount) {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        for(int pass = 0; pass < 2; ++pass) {
            boolean locked = pass == 0;
            for(int slot = 0; slot < player.itemIds.length; ++slot) {
                if ((player.itemIds[slot] & '\uffff') == itemId && player.itemLocked[slot] == locked && (player.itemCounts[slot] & '\uffff') >= minCount) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Progress moves only while a task is active, the amount is positive, the goal is above zero
     * and the required item sits in its own equip slot.
     */
    private static void setTaskMode(int amount) throws Exception {
        int[] table = getCcTable();
        if (amount <= 0 || table[3] == 0) {
            return;
        }
        int goal = table[33];
        int requiredItem = table[34];
        int equipSlot = Inventory.getItemType(requiredItem);
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (goal > 0 && equipSlot >= 0 && equipSlot < player.equipIds.length && (player.equipIds[equipSlot] & '\uffff') == requiredItem) {
            int before = table[16];
            int after = before + amount;
            // This clamps to the goal, and the after < before test also catches int overflow. With
            // before 8, goal 10 and amount 5, the stored value is 10.
            if (after > goal || after < before) {
                after = goal;
            }
            table[16] = after;
            KhanhNguyen9872.markDirty();
            KhanhNguyen9872.refreshState();
            // The completion message is sent only on the call that crosses the goal. Later calls
            // at the goal get the plain step text.
            if (before < goal && after >= goal) {
                KhanhNguyen9872.sendMessage("Hoàn thành nhiệm vụ. Hãy gặp Ameji để trả nhiệm vụ.");
            } else {
                KhanhNguyen9872.sendMessage(describeTaskStep());
            }
        }
    }
    
    /**
     * Clears the active flag, type, goal, required item and progress. The daily counters in
     * table[4] and table[40] are left as they are.
     */
    private static void resetTaskSlots(int[] table) {
        table[3] = 0;
        table[32] = 0;
        table[33] = 0;
        table[34] = 0;
        table[16] = 0;
    }
    
    private static String buildBattleInfo() throws Exception {
        int[] table = getCcTable();
        String detail = table[3] == 0 ? "" : describeTaskDetail();
        return new StringBuffer(String.valueOf(detail)).append("- Có thể nhận thêm ").append(table[4]).append("  nhiệm vụ trong ngày.\n").append("- Sử dụng danh vọng phù để tăng số lần làm nhiệm vụ trong ngày.\n").append("- Có thể sử dụng thêm ").append(table[40]).append("  Danh vọng phù trong ngày.").toString();
    }

    private static String describeTaskDetail() throws Exception {
        int[] table = getCcTable();
        String text = new StringBuffer(String.valueOf(taskTypeName(table[32]))).append("\n").append("- Sử dụng ").append(Inventory.itemName(table[34])).append("\n").append(describeTaskStep()).append("\n").toString();
        // Progress equal to or above the goal counts as finished.
        if (table[16] >= table[33]) {
            text = new StringBuffer(String.valueOf(text)).append("- Hoàn thành nhiệm vụ. Hãy gặp Ameji để trả nhiệm vụ\n").toString();
        }
        return text;
    }
    
    private static String describeTaskStep() {
        int[] table = getCcTable();
        int progress = table[16];
        int goal = table[33];
        // Types 0 to 5 are known. Any other type gives an empty line.
        switch(table[32]) {
            case 0:
                return new StringBuffer("- Tiêu diệt ").append(progress).append("/").append(goal).append(" quái tinh anh không chênh lệch quá 10 cấp độ").toString();
            case 1:
                return new StringBuffer("- Tiêu diệt ").append(progress).append("/").append(goal).append(" quái thủ lĩnh không chênh lệch quá 10 cấp độ").toString();
            case 2:
                return new StringBuffer("- Chiến thắng ").append(progress).append("/").append(goal).append(" trận lôi đài với người không chênh lệch quá 10 cấp độ").toString();
            case 3:
                return new StringBuffer("- Cừu sát ").append(progress).append("/").append(goal).append(" người khác nhau không chênh lệch quá 10 cấp độ").toString();
            case 4:
                return new StringBuffer("- Kiếm ").append(progress).append("/").append(goal).append(" yên từ quái vật").toString();
            case 5:
                return new StringBuffer("- Nâng cấp ").append(progress).append("/").append(goal).append(" món lên cấp 8").toString();
            default:
                return "";
        }
    }
    
    private static String taskTypeName(int type) {
        switch(type) {
            case 0:
                return "Tiêu diệt tinh anh";
            case 1:
                return "Tiêu diệt thủ lĩnh";
            case 2:
                return "Chiến thắng lôi đài";
            case 3:
                return "Cừu sát người khác";
            case 4:
                return "Nông dân chăm chỉ";
            case 5:
                return "Nâng cấp vật phẩm";
            default:
                return "Nhiệm vụ danh vọng";
        }
    }
    
    // each int from index 35 on packs two 16-bit counters
    private static int readTaskSlot(int slot) {
        // Slots 0 to 9 map to ints 35 to 39, with an even slot in the low half and an odd slot in
        // the high half. For example, slot 3 is at index 36, bits 16 to 31. A slot out of range
        // reads as 0.
        if (slot >= 0 && slot < itemNames.length) {
            int index = 35 + slot / 2;
            // The unsigned shift plus the mask keeps the sign bit of the packed int out of the
            // result.
            return getCcTable()[index] >>> (slot & 1) * 16 & '\uffff';
        } else {
            return 0;
        }
    }
    
    private static void addReputation(int slot, int amount) {
        if (slot >= 0 && slot < itemNames.length && amount > 0) {
            int total = readTaskSlot(slot) + amount;
            // Saturates at 65535: 65530 + 10 stores 65535.
            if (total > '\uffff' || total < amount) {
                total = '\uffff';
            }
            int index = 35 + slot / 2;
            int shift = (slot & 1) * 16;
            int mask = 65535 << shift;
            int[] table = getCcTable();
            // Only this slot's half is cleared and rewritten, so the partner slot sharing the int
            // keeps its value.
            table[index] = table[index] & ~mask | (total & '\uffff') << shift;
        }
    }
    
    private static boolean isReputationMaxed(int value) {
        int sum = 0;
        for(int slot = 0; slot < itemNames.length; ++slot) {
            sum += readTaskSlot(slot);
        }
        // Integer division truncates. A total of 25 over 10 slots gives 2, so a value of 3 counts
        // as above average.
        sum /= itemNames.length;
        if (value > sum) {
            return true;
        }
        return false;
    }
    
    static int sumTaskSlots() {
        int sum = 0;
        for(int slot = 0; slot < itemNames.length; ++slot) {
            sum += readTaskSlot(slot);
        }
        return sum;
    }
    
    private static void openSubMenu(int npcId, int requiredLevel) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // Each level milestone owns one bit of table[9]: level 10 maps to bit 0 and level 50 to
        // bit 4.
        int bit = requiredLevel / 10 - 1;
        if (player.level < requiredLevel) {
            sendMessage(npcId, new StringBuffer("Yêu cầu cấp ").append(requiredLevel).append(" để nhận thưởng").toString());
        } else if ((getCcTable()[9] & 1 << bit) != 0) {
            sendMessage(npcId, "Mỗi mốc chỉ được nhận một lần.");
        } else {
            // The claimed bit is set before the reward is sent, so a second request for the same
            // milestone is refused.
            getCcTable()[9] |= 1 << bit;
            resetClientState();
            KhanhNguyen9872.sendByteInt((byte) -71, 500);
        }
    }
    
    private static void openSlotMenu(int npcId) throws Exception {
        // This counts whole days since the epoch in UTC, so the gift becomes available again at
        // UTC midnight, not local midnight.
        int today = (int)(System.currentTimeMillis() / 86400000L);
        if (getCcTable()[7] == today) {
            sendMessage(npcId, "Bạn đã nhận phần thưởng rồi");
        } else {
            getCcTable()[7] = today;
            resetClientState();
            sendMessage(npcId, new StringBuffer("Chúc mừng, bạn đã được tặng").append(getCheckInRewardText()).toString());
        }
    }
    
    private static void openTeamMenu(int npcId) throws Exception {
        // Bit 0 of table[8] is a one-time flag that is never cleared here.
        if ((getCcTable()[8] & 1) != 0) {
            sendMessage(npcId, "Bạn đã nhận quà Fan Cứng rồi!");
        } else {
            getCcTable()[8] |= 1;
            resetClientState();
            sendMessage(npcId, new StringBuffer("Chúc mừng, bạn đã được tặng").append(getWelcomeGiftText()).toString());
        }
    }
    
    private static void openEventBoard(int npcId) throws Exception {
        KhanhNguyen9872.sendTextShort("Nhập giftcode", 12345);
    }
    
    static void refreshSelected() throws Exception {
        if (KhanhNguyen9872.currentPlayer().level < 20) {
            KhanhNguyen9872.sendMessage("Bạn phải trên level 20 mới có thể tham gia lật hình");
        } else {
            loadCardTable();
            lastCode = KhanhNguyen9872.getCurrentIndex();
            KhanhNguyen9872.enqueuePacket((byte)30, new byte[]{38});
        }
    }
    
    static void dispatchCodeWithMode(byte[] data, int offset) throws Exception {
        // A tap counts only while lastCode still matches the index recorded by refreshSelected, so
        // taps from an older session are ignored. The chosen cell must be in 0 to 8.
        if (data != null && offset >= 0 && offset < data.length && lastCode == KhanhNguyen9872.getCurrentIndex()) {
            byte chosen = data[offset];
            if (chosen >= 0 && chosen < 9) {
                KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
                if (Inventory.countItem(340) == 0) {
                    KhanhNguyen9872.sendMessage("Bạn không có phiếu may mắn!");
                } else if (!hasNegativeCard(player)) {
                    KhanhNguyen9872.sendMessage("Không đủ chỗ trống.");
                } else {
                    loadCardTable();
                    short[] board = new short[9];
                    int chosenIndex = -1;
                    // Each cell is drawn on its own, so cards may repeat. chosenIndex keeps the
                    // weighted pick for the chosen cell, and drawCard then decides the prize that
                    // replaces it.
                    for(int cell = 0; cell < board.length; ++cell) {
                        int pick = pickWeightedIndex();
                        board[cell] = cardIds[pick];
                        if (cell == chosen) {
                            chosenIndex = pick;
                        }
                    }
                    int prize = drawCard(player, chosenIndex);
                    // A negative prize ends the turn without using up item 340 or sending the
                    // board.
                    if (prize < 0) {
                        return;
                    }
                    board[chosen] = (short)prize;
                    int ticketSlot = -1;
                    // Item 340 is taken from the first slot holding at least one. The board goes
                    // out only when exactly one was consumed.
                    for(int slot = 0; slot < player.itemIds.length; ++slot) {
                        if ((player.itemIds[slot] & '\uffff') == 340 && (player.itemCounts[slot] & '\uffff') > 0) {
                            ticketSlot = slot;
                            break;
                        }
                    }
                    if (ticketSlot >= 0 && Inventory.removeItem(ticketSlot, 1) == 1) {
                        QuestManager.pollTrigger();
                        sendCardList(board);
                    }
                }
            }
        }
    }
    
    static void resetMenu() {
        lastCode = -1;
        resetState();
        markStarted();
        lastDuelTick = 0L;
        lastBetTick = 0L;
        nextDueC = 0L;
        nextDueD = 0L;
        betActive = false;
        revertPendingTarget();
        lastTickTime2 = 0L;
        lastWinTime = 0L;
        pendingType = -1;
        pendingAction = -1;
        pendingValue = -1;
        lastIndex = -1;
        pendingName = null;
        pendingItem = -1;
        awaitingQuantityInput = false;
        pendingItemId = -1;
        pendingItemExpiry = -1L;
        countB = 0;
        lastSlot = -1;
        lastPendingCheck = 0L;
        activeGroup = -1;
        // Replaced with an empty array rather than null.
        groupSlots = new int[0];
        awaitingReply = false;
        EventCalendar.resetEventState();
        NoelEvent.reset();
        HalloweenEvent.reset();
        GhostMonthEvent.reset();
        SummerEvent.reset();
        WomenDayEvent.reset();
        KoroKingEvent.reset();
        MidAutumnEvent.reset();
        ChristmasTreeData.initialize();
        LunarNewYearEvent.reset();
    }
    
    static void onLoginRefresh() {
        ensureTimer(0);
        ensureTimer(1);
    }
    
    private static void revertPendingTarget() {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] table = getCcTable();
        // Acts only when table[93] is positive. Entries 93 to 97 are then zeroed.
        if (table[93] <= 0) {
            return;
        }
        boolean inEventMap = player.mapId == 129;
        table[93] = 0;
        table[94] = 0;
        table[95] = 0;
        table[96] = 0;
        table[97] = 0;
        if (inEventMap) {
            int target = player.savedMapId;
            // A saved map that is negative or equals 110, 129, 160 or 161 is not restored. The
            // default map and default coordinates are used instead.
            if (target < 0 || target == 110 || target == 129 || target == 160 || target == 161) {
                target = player.homeMapId;
                player.savedX = player.homeX;
                player.savedY = player.homeY;
            }
            player.mapId = target;
            player.posX = player.savedX;
            player.posY = player.savedY;
        }
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }
    
    private static void setFlagState(int npcId, int room) throws Exception {
        currentRoom = room;
        if (room == 1) {
            openMenu(npcId, new String[]{"Thông tin", "Tham gia", "Luật chơi"}, new int[]{286, 287, 288});
        } else {
            openMenu(npcId, new String[]{"Thông tin", "Tham gia", "Luật chơi"}, new int[]{289, 290, 291});
        }
    }
    
    private static void toggleAutoJoin(int room) throws Exception {
        ensureTimer(room);
        currentRoom = room;
        // Room 1 and every other room send different fixed codes.
        KhanhNguyen9872.sendTextShort(getRoomName(room), room == 1 ? 2402 : 2003);
    }
    
    private static void applyNameCommand(int room, String text) throws Exception {
        if (text == null || text.length() == 0) {
            return;
        }
        startRound(room);
        placeWager(room, text);
        startRound(room);
    }
    
    private static void placeWager(int room, String text) throws Exception {
        if (!isValidRoom(room)) {
            return;
        }
        // At most eight digits, so the largest input, 99,999,999, always fits in an int.
        if (text != null && text.length() != 0 && text.length() <= 8 && isDigits(text)) {
            int amount;
            try {
                amount = Integer.parseInt(text);
            } catch (Exception e) {
                KhanhNguyen9872.sendCommand("Số xu không hợp lệ!");
                return;
            }
            ensureTimer(room);
            int base = room * 7;
            // The room refuses new wagers once gameState[base + 1] is below 10.
            if (gameState[base + 1] < 10) {
                KhanhNguyen9872.sendCommand("Đã hết thời gian tham gia vui lòng quay lại vào vòng sau");
                return;
            }
            // This player counts toward the cap of 35 only after a first wager is already placed.
            int players = getPlayerCount(room) + (gameState[base + 2] > 0 ? 1 : 0);
            if (players >= 35) {
                KhanhNguyen9872.sendCommand("Số người tham gia tối đa là 35");
                return;
            }
            int minBet = getMinBet(room);
            int maxBet = getMaxBet(room);
            int placed = gameState[base + 2];
            if (placed > 0) {
                // Long arithmetic keeps the sum from overflowing. With a minimum of 1000 and a
                // maximum of 50000, a player who has placed 45000 is told they may add at most
                // 5000. At 49500 placed, the 500 left is below the minimum, so nothing more can be
                // added.
                if ((long)placed + (long)amount > (long)maxBet) {
                    if ((long)maxBet - placed < (long)minBet) {
                        KhanhNguyen9872.sendCommand("Bạn không thể đặt thêm xu");
                    } else {
                        KhanhNguyen9872.sendCommand(new StringBuffer("Bạn chỉ có thể đặt thêm tối đa ").append(formatWithCommas((long)(maxBet - placed))).append(" xu").toString());
                    }
                    return;
                }
                // A top-up must also reach the minimum. gameState[base + 6] always holds the most
                // recent single amount, not the running total.
                if (amount < minBet) {
                    showBetRange(minBet, maxBet);
                    return;
                }
                gameState[base + 2] = placed + amount;
                gameState[base + 6] = amount;
                KhanhNguyen9872.sendCommand(new StringBuffer("Bạn đã đặt thêm ").append(formatWithCommas((long)amount)).append(" xu thành công!").toString());
            } else {
                if (amount < minBet || amount > maxBet) {
                    showBetRange(minBet, maxBet);
                    return;
                }
                gameState[base + 2] = amount;
                gameState[base + 6] = amount;
                KhanhNguyen9872.sendCommand(new StringBuffer("Bạn đã tham gia ").append(formatWithCommas((long)amount)).append(" xu thành công").toString());
            }
        } else {
            KhanhNguyen9872.sendCommand("Số xu không hợp lệ!");
        }
    }
    
    private static void showBetRange(int minBet, int maxBet) throws Exception {
        KhanhNguyen9872.sendCommand(new StringBuffer("Bạn chỉ có thể đặt từ ").append(formatWithCommas((long)minBet)).append(" đến ").append(formatWithCommas((long)maxBet)).append(" xu!").toString());
    }

    private static void startRound(int group) throws Exception {
        if (!isValidRoom(group)) return;
        ensureTimer(group);
        currentRoom = group;
        int base = group * 7;
        int pool = gameState[base + 2];
        int totalPool = getTotalPot(group);
        // Share in hundredths of a percent, with the divisor forced to 1 for an empty pot; e.g.
        // 120,500 of 1,000,000 gives 1205, shown as 12 and "05".
        int percent = (int) (pool * 10000L / (totalPool == 0 ? 1 : totalPool));
        int whole = percent / 100, frac = percent % 100;
        String fracStr = frac == 0 ? "0" : frac < 10 ? "0" + frac : String.valueOf(frac);
        String winner = "Chưa có thông tin!";
        if (emptyPair[group].length() > 0) {
            int numberPick = gameState[base + 5];
            if (numberPick <= 0 || numberPick >= 9) numberPick = 0;
            winner = "Người vừa chiến thắng:\nc" + numberPick + emptyPair[group] + "\nSố xu thắng: " + formatWithCommas((long) gameState[base + 3]) + "Xu \nSố xu tham gia: " + formatWithCommas((long) gameState[base + 4]) + "Xu";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(192);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("typemoi");
        out.writeUTF(getRoomName(group));
        out.writeShort(gameState[base + 1]);
        out.writeUTF(formatWithCommas((long) totalPool) + "Xu");
        out.writeShort(whole);
        out.writeUTF(fracStr);
        // The own stake counts as an extra participant only once something has been staked.
        out.writeShort(getPlayerCount(group) + (pool > 0 ? 1 : 0));
        out.writeUTF(winner);
        out.writeByte(group);
        out.writeUTF(formatWithCommas((long) pool));
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 53, bytes.toByteArray());
    }

    private static void sendRoundInfo(int group) throws Exception {
        ensureTimer(group);
        String text = "- Giá trị nhập xu thấp nhất của mỗi người là " + formatWithCommas((long) getMinBet(group)) + "\n- Giá trị nhập xu cao nhất của mỗi người là " + formatWithCommas((long) getMaxBet(group)) + "\n- Mỗi 2 phút bắt đầu vòng quay một lần." + "\n- Khi có người bắt đầu nhập xu thì mới bắt đầu đêm ngược thời gian." + "\n- Còn 10 giây cuối sẽ bắt đầu khoá không cho gửi xu." + "\n- Người chiến thắng sẽ nhận tổng tất cả số tiền tất cả người chơi khác đặt cược sau khi trừ thuế." + "\n- Người chơi nhiều hơn 10 người thuế sẽ là 10.";
        KhanhNguyen9872.sendNamedPair(getRoomName(group), text);
    }

    private static void tickTimers() throws Exception {
        // Slots 1 and 8 are the seconds-left counters of rooms 0 and 1; with neither running there
        // is nothing to count down.
        if (gameState[1] <= 0 && gameState[8] <= 0) return;
        long now = System.currentTimeMillis();
        // The first tick only records the baseline, so time before it is never charged against a
        // timer.
        if (lastTickTime == 0L) {
            lastTickTime = now;
            return;
        }
        int elapsed = (int) ((now - lastTickTime) / 1000L);
        if (elapsed <= 0) return;
        // Only whole seconds are consumed, so leftover milliseconds carry into the next tick; e.g.
        // 2,700 ms elapsed moves the baseline by 2,000 and keeps 700.
        lastTickTime += elapsed * 1000L;
        for (int g = 0; g < 2; g++) {
            int base = g * 7;
            int timer = gameState[base + 1];
            // A room's clock runs only while it has at least two participants, the own stake
            // counting as one; otherwise it stays frozen.
            if (timer > 0 && getPlayerCount(g) + (gameState[base + 2] > 0 ? 1 : 0) >= 2) {
                if (elapsed < timer) gameState[base + 1] = timer - elapsed;
                else finishRound(g);
            }
        }
    }

    private static void finishRound(int group) throws Exception {
        int base = group * 7;
        int totalPool = getTotalPot(group);
        int playerCount = getPlayerCount(group) + (gameState[base + 2] > 0 ? 1 : 0);
        if (playerCount < 2 || totalPool <= 0) return;

        // pick lies in 1..totalPool and is matched against running stake sums, so each participant
        // owns a slice of the range as wide as its stake.
        int pick = KhanhNguyen9872.nextRandom(totalPool) + 1;
        int sum = 0, winnerIndex = 0, winnerBet = 0;
        for (int i = 0; i < getPlayerCount(group); i++) {
            int bet = rollBetAmount(group, i);
            sum += bet;
            if (winnerIndex == 0 && pick <= sum) {
                winnerIndex = pickWinnerSlot(group, i);
                winnerBet = bet;
            }
        }
        boolean adminWon = false;
        int pendingNeigong = gameState[base + 2];
        // If pick passes every bot stake it falls in the own stake, which fills the rest of the
        // pot.
        if (winnerIndex == 0 && pendingNeigong > 0) {
            adminWon = true;
            winnerBet = pendingNeigong;
        }
        // Tax: 5% above 10 players, otherwise 1% per other player.
        int rewardPool = totalPool;
        int winnings;
        // Example with 5 participants: a pot of 1,000,000 loses 4%, leaving 960,000; above 10
        // participants it loses 1/20, leaving 950,000.
        if (playerCount > 10) winnings = rewardPool - rewardPool / 20;
        else winnings = rewardPool - (rewardPool * (playerCount - 1) / 100);
        String name = adminWon ? KhanhNguyen9872.currentPlayer().playerName : BossSaveStore.getName(winnerIndex);
        if (name == null || name.length() == 0) name = "Admin";
        emptyPair[group] = name;
        gameState[base + 3] = winnings;
        gameState[base + 4] = winnerBet;

        if (adminWon) {
            int unitsPerMillion = gameState[base + 6] / 1000000;
            int flags = getFlags();
            // The saturating add keeps the score within the low 30 bits, so it cannot spill into
            // the 0x40000000 marker bit that getFlags masks off.
            int score = flags > (1073741823 - unitsPerMillion) ? 1073741823 : flags + unitsPerMillion;
            getCcTable()[14] = 0x40000000 | score;
            resetClientState();
        } else {
            BossSaveStore.addScore(winnerIndex, winnerBet / 1000000);
        }

        KhanhNguyen9872.sendLabeledPair("Admin", "Chúc mừng " + emptyPair[group].toUpperCase() + " đã chiến thắng " + formatWithCommas((long) winnings) + " xu trong trò chơi Vòng xoay may mắn với " + formatWithCommas((long) winnerBet) + " xu");

        // Bumping the round number also changes the bot count, bot stakes and winner slots, which
        // are all derived from it.
        gameState[base + 0]++;
        gameState[base + 1] = 120;  // ROUND_DURATION_SEC
        gameState[base + 2] = 0;
        // startRound shows any value outside 1..8 as color 0.
        gameState[base + 5] = KhanhNguyen9872.nextRandom(10);
    }

    private static void ensureTimer(int group) {
        int base = group * 7;
        if (gameState[base + 1] <= 0) {
            gameState[base + 1] = 120;  // ROUND_DURATION_SEC
            // The tick baseline starts when the first timer is armed, so tickTimers counts from
            // this moment.
            if (lastTickTime == 0L) lastTickTime = System.currentTimeMillis();
        }
    }

    private static void resetState() {
        for (int i = 0; i < gameState.length; i++) gameState[i] = 0;
        for (int i = 0; i < emptyPair.length; i++) emptyPair[i] = "";
        lastTickTime = 0L;
        currentRoom = -1;
    }

    private static void markStarted() {
        int[] customCc = getCcTable();
        // Only the first call sets the marker bit with a zero score; later calls keep the stored
        // score.
        if ((customCc[14] & 0x40000000) != 0) return;
        customCc[14] = 1073741824;
        resetClientState();
    }

    private static int getFlags() { return getCcTable()[14] & 0x3fffffff; }

    private static boolean isValidRoom(int group) {
        return group == 0 || group == 1;
    }

    private static String getRoomName(int group) {
        return group == 1 ? "Vòng xoay vip" : "Vòng xoay thường";
    }

    private static int getMinBet(int group) {
        return group == 1 ? 1000000 : 10000;
    }

    private static int getMaxBet(int group) {
        return group == 1 ? 50000000 : 1000000;
    }

    // Number of simulated bot players in the room: 4 to 7, changing each round.
    private static int getPlayerCount(int group) {
        if (!BossSaveStore.isBotEnabled()) return 0;
        // Room 0 cycles 4, 5, 6, 7 as the round number grows; room 1 runs one step ahead.
        return 4 + ((gameState[group * 7 + 0] + group) & 3);
    }

    private static int pickWinnerSlot(int group, int index) {
        int members = BossSaveStore.count();
        if (members <= 0) return 0;
        return BossSaveStore.idAt((gameState[group * 7 + 0] * 5 + group * 11 + index * 3) % members);
    }

    // Deterministic bot stake between the room's limits, in steps of 10000.
    private static int rollBetAmount(int group, int index) {
        int minBet = getMinBet(group) / 10000;
        int maxBet = getMaxBet(group) / 10000;
        int mix = (gameState[group * 7 + 0] + 1) * 1103 + (group + 3) * 7919 + (index + 5) * 3571;
        // Folding as -(mix + 1) keeps Integer.MIN_VALUE from staying negative, which negation
        // alone would not.
        if (mix < 0) mix = -(mix + 1);
        // Example for room 0, round 0, index 0: mix = 1103 + 23757 + 17855 = 42715, the range is
        // 100 steps, so bet = 1 + 15 = 16, i.e. 160,000.
        int bet = minBet + (mix % (maxBet - minBet + 1));
        return bet * 10000;
    }

    private static int getTotalPot(int group) {
        int pot = gameState[group * 7 + 2];
        for (int i = 0; i < getPlayerCount(group); i++) pot += rollBetAmount(group, i);
        return pot;
    }

    private static boolean hasNegativeCard(KhanhNguyen9872.Character ch) {
        short[] k = ch.itemIds;
        for (int i = 0; i < k.length; i++) if (k[i] < 0) return true;
        return false;
    }

    private static int drawCard(KhanhNguyen9872.Character ch, int index) throws Exception {
        if (index < 0 || index >= cardIds.length) return -1;
        int id = cardIds[index] & 0xffff;
        int count = cardPrizes[index];
        // Id 12 is paid into the yen wallet; no inventory item is added for it.
        if (id == 12) {
            CurrencyWallet.addAmountB(count);
            KhanhNguyen9872.sendCommand("Bạn nhận được " + count + " Yên");
            return id;
        }
        // 1 in 2000: a random equipment piece for the player's level band instead.
        if (KhanhNguyen9872.nextRandom(2000) == 0) {
            // The level is rounded down to tens and clamped to 10..80, so level 57 draws from band
            // 50.
            int level = (ch.level / 10) * 10;
            if (level < 10) level = 10;
            if (level > 80) level = 80;
            Inventory.DropSpec equipment = Inventory.rollEquipment(level);
            if (equipment != null) {
                if (Inventory.addItem(equipment.itemId, 1, equipment.persistent, (byte) 0, equipment.level, equipment.expiry, equipment.optionIds, equipment.optionValues) < 0) return -1;
                return equipment.itemId;
            }
        }
        // Expiry 0 means no expiry (-1); otherwise days become a millisecond deadline, e.g. 3 days
        // is now + 259,200,000.
        int expiresIn = byteBuffer[index] & 0xff;
        return Inventory.addItem(id, count, false, (byte) 0, (byte) 0, expiresIn == 0 ? -1L : System.currentTimeMillis() + expiresIn * 86400000L, null, null) < 0 ? -1 : id;
    }

    private static int pickWeightedIndex() {
        // value runs 1..total weight; with weights 3 and 5, values 1 to 3 pick row 0 and 4 to 8
        // pick row 1. The last-row fallback is reached only if the weights no longer sum to
        // bufferLength.
        int value = KhanhNguyen9872.nextRandom(bufferLength) + 1, sum = 0;
        for (int i = 0; i < cardWeights.length; i++) {
            sum += cardWeights[i];
            if (value <= sum) return i;
        }
        return cardWeights.length - 1;
    }

    private static void sendCardList(short[] ids) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1 + ids.length * 2);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(-72);
        for (int i = 0; i < ids.length; i++) out.writeShort(ids[i] & 0xffff);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, bytes.toByteArray());
    }

    private static void loadCardTable() throws Exception {
        // The table is parsed once. The fields are set only after every row validates, so a
        // rejected file leaves them null and the next call retries.
        if (cardIds != null) return;
        InputStream in = OfflinePackReader.open("/offline/full/select_card.bin");
        if (in == null) {
            Class host = hostClass;
            if (host == null) {
                host = BattleMenu.class;
                hostClass = host;
            }
            in = host.getResourceAsStream("/offline/full/select_card.bin");
        }
        if (in == null) throw new Exception("missing SelectCard resource");
        DataInputStream data = new DataInputStream(in);
        try {
            // The header is a fixed magic int followed by format version 1; anything else is
            // rejected before rows are read.
            if (data.readInt() != 1314079537 || data.readUnsignedByte() != 1) {
                throw new Exception("bad SelectCard resource");
            }
            int loaded = data.readUnsignedByte();
            if (loaded < 1 || loaded > 128) throw new Exception("bad SelectCard row count");
            short[] ids = new short[loaded];
            int[] weights = new int[loaded], counts = new int[loaded];
            byte[] expiryDays = new byte[loaded];
            int cumulative = 0;

            // Each row is u16 id, u16 weight, int count and one byte of expiry days, 10 bytes in
            // all.
            for (int i = 0; i < loaded; i++) {
                ids[i] = (short) data.readUnsignedShort();
                weights[i] = data.readUnsignedShort();
                counts[i] = data.readInt();
                expiryDays[i] = data.readByte();

                if (weights[i] <= 0 || counts[i] <= 0 || (expiryDays[i] & 0xff) > 20
                        || cumulative > 1_000_000 - weights[i]) {
                    throw new Exception("bad SelectCard row");
                }
                cumulative += weights[i];
            }
            cardIds = ids;
            cardWeights = weights;
            cardPrizes = counts;
            byteBuffer = expiryDays;
            bufferLength = cumulative;
        } finally {
            data.close();
        }
    }

    private static void showEventMenu(int index) throws Exception {
        openMenu(index, new String[]{"Làm vật phẩm sự kiện", "Nhận thưởng", "Hướng dẫn"}, new int[]{140, 141, 1});

    }

    static void addPoints(int index) throws Exception {
        getCcTable()[6]++;
        resetClientState();
        Inventory.addItem(458, 1, true, (byte) 0, (byte) 0);
    }

    private static void spendPoints(int index) throws Exception {
        // At least 10 points are needed; below that nothing is spent or given.
        if (getCcTable()[6] < 10) return;
        getCcTable()[6] -= 10;
        resetClientState();
        Inventory.addItem(228, 1, true, (byte) 0, (byte) 0);
    }

    private static void showRankingMenu(int index, boolean uiTt) throws Exception {
        openMenu(index, new String[]{"Bảng Xếp Hạng", "Phần Thưởng"}, uiTt ? new int[]{212, 213} : new int[]{214, 215});
    }

    private static void showRankingList(boolean reward) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!reward) {
            String[] names = new String[10];
            int[] values = new int[10];
            int count = 0;
            // Player ids run from 1 to getSize() inclusive.
            for (int id = 1; id <= KhanhNguyen9872.getSize(); id++) {
                int exp = BossSaveStore.getPlayerScore(id);
                if (exp > 0) count = insertTopEntry(names, values, count, KhanhNguyen9872.getName(id), exp);
            }
            for (int i = 0; i < BossSaveStore.count(); i++) {
                int botId = BossSaveStore.idAt(i);
                int level = BossSaveStore.getScore(botId);
                if (level > 0) count = insertTopEntry(names, values, count, BossSaveStore.getName(botId), level);
            }
            String[] finalNames = new String[count];
            int[] totals = new int[count];
            String[] finalexps = new String[count];
            for (int i = 0; i < count; i++) {
                finalNames[i] = names[i];
                totals[i] = i + 1;
                finalexps[i] = "có " + formatWithCommas((long) values[i]) + " điểm";
            }
            ServerMessageHandler.sendRankedList(finalNames, totals, finalexps);
        } else {
            String[] names = new String[10];
            int[] values = new int[10];
            int count = 0;
            int flags = getFlags();
            if (flags > 0) count = insertTopEntry(names, values, count, player.playerName, flags);
            for (int i = 0; i < BossSaveStore.count(); i++) {
                int botId = BossSaveStore.idAt(i);
                int local = BossSaveStore.getEventScore(botId);
                if (local > 0) count = insertTopEntry(names, values, count, BossSaveStore.getName(botId), local);
            }
            String[] finalNames = new String[count];
            int[] totals = new int[count];
            String[] finalexps = new String[count];
            for (int i = 0; i < count; i++) {
                finalNames[i] = names[i];
                totals[i] = i + 1;
                finalexps[i] = "có " + formatWithCommas((long) values[i]) + " điểm";
            }
            ServerMessageHandler.sendRankedList(finalNames, totals, finalexps);
        }
    }

    private static int insertTopEntry(String[] names, int[] values, int count, String name, int value) {
        // Keeps at most values.length entries sorted by descending value; once full, a value not
        // above the current last is dropped, so a tie never displaces an earlier entry.
        if (count >= values.length && value <= values[values.length - 1]) return count;
        // When full, insertion starts at the last slot, so the smallest entry is overwritten as
        // the others shift down.
        int pos = count < values.length ? count : values.length - 1;
        while (pos > 0 && values[pos - 1] < value) {
            if (pos < values.length) {
                values[pos] = values[pos - 1];
                names[pos] = names[pos - 1];
            }
            pos--;
        }
        if (pos < values.length) {
            values[pos] = value;
            names[pos] = name;
        }
        // count grows until the arrays are full and then stays at values.length.
        return count < values.length ? count + 1 : count;
    }

    private static boolean isAdminRoom() {
        int ctype = KhanhNguyen9872.currentPlayer().mapId;
        return ctype == 98 || ctype == 104;
    }

    private static void showGuideMenu(int index) throws Exception {
        openMenu(index, new String[]{"Bạch giả", "Hắc giả", "Tổng kết", "Hướng dẫn", "Top"}, new int[]{220, 221, 222, 223, 224});
    }

    private static void setOptionState(int index, int arg) throws Exception {
        BattleManager.sendAction(arg, index);

    }

    private static void openMiniGame() throws Exception {
        BattleManager.open();

    }

    private static void sendChatMessage(String title, String text) throws Exception {
        BattleManager.showCaption(title, text);

    }

    private static void closeMiniGame(int index) throws Exception {
        BattleManager.close();

    }

    private static void requireLevelCheck(int index) throws Exception {
        if (KhanhNguyen9872.currentPlayer().level < 50) {
            sendMessage(index, "Yêu cầu trình độ cấp 50 trở lên mới có thể tham gia");
            return;
        }
        BeastGateEvent.enterEvent();

    }

    private static void showJoinMenu(int index) throws Exception {
        if (BattleManager.isActive() && BattleManager.hasJoined(KhanhNguyen9872.getCurrentIndex())) openMenu(index, new String[]{"Rời chiến trường","Hướng dẫn"} , new int[]{285,238});
        else openMenu(index, new String[]{"Tham gia","Hướng dẫn"} , new int[]{237,238});
    }

    private static void leaveMiniGame(int index) throws Exception {
        BattleManager.leave();

    }

    /**
     * Each guide method sends one title and body pair in a single call.
     */
    private static void showRefineGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Hướng dẫn",
                "- TINH LUYỆN TRANG BỊ\n"
                        + "  + Để tinh luyện trang bị cần phải có Tử tinh thạch.\n"
                        + "  + Độ tinh luyện cấp 1, 2, 3 cần phải có Tử tinh thạch sơ cấp.\n"
                        + "  + Độ tinh luyện cấp 4, 5, 6 cần phải có Tử tinh thạch trung cấp.\n"
                        + "  + Độ tinh luyện cấp 7, 8, 9 cần phải có Tử tinh thạch cao cấp.\n"
                        + "- LUYỆN TỬ TINH THẠCH\n"
                        + "  + Ghép 9 Tử tinh thạch sơ cấp sẽ nhận được 1 Tử tinh thạch trung cấp.\n"
                        + "  + Ghép 9 Tử tinh thạch trung cấp sẽ nhận được 1 Tử tinh thạch cao cấp.\n"
                        + "  + Ghép 3 Tử tinh thạch sơ cấp với Đá 11 sẽ nhận được 3 Tử tinh thạch trung cấp.\n"
                        + "  + Ghép 3 Tử tinh thạch trung cấp với Đá 12 sẽ nhận được 3 Tử tinh thạch cao cấp.\n"
                        + "- DỊCH CHUYỂN TRANG BỊ\n"
                        + "  + Trang bị dịch chuyển phải là trang bị +12 trở lên.\n"
                        + "  + Trang bị sau khi dịch chuyển sẽ có thêm hai dòng thuộc tính để tinh luyện.\n"
                        + "  + Để dịch chuyển cần phải có đủ 20 chuyển tinh thạch.\n"
                        + "- THĂNG SAO THÚ CƯỠI\n"
                        + "  + Thú cưỡi đạt level 100 người chơi có thể lựa chọn thăng cấp sao.\n"
                        + "  + Thăng sao thành công thú cưỡi sẽ trở về level 1 với tiềm năng tốt hơn.\n"
                        + "  + Cần sử dụng chuyển tinh thạch để tăng sao thú cưỡi.");
    }

    /**
     * Sends a single numbered line, "1. " followed by the current player's name.
     */
    private static void sendNumberedEntry(int id) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        sendMessage(id, new StringBuffer().append("1. ").append(player.playerName).append("\n").toString());
    }

    /**
     * Labels and codes are parallel arrays. The label at position i selects the code at position
     * i, so both must keep the same length and order.
     */
    private static void sendMainMenu(int id) throws Exception {
        openMenu(id, new String[]{
                "Mẹo chơi game",
                "Nhân vật",
                "Chức năng PK",
                "Lập nhóm",
                "Luyện đá",
                "Nâng cấp",
                "Điểm hoạt động"
        }, new int[]{203, 204, 205, 206, 207, 208, 209});
    }

    private static void showNewPlayerGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Hướng dẫn tân thủ",
                "\n\n1.Rèn luyện ruby ở npc Sunoo : \n"
                        + "2.Nạp lượng tại web portal.example để nhận thưởng mốc nạp hấp dẫn\n"
                        + "3.Nếu có nhiệm vụ khó hãy ấn bỏ qua NVCT mất 1k lượng\n"
                        + "4.Đồ 9x mcs kiếm ở thánh địa làng truyền thuyết\n"
                        + "5.Cày top chiến trường nhận rương bạch ngân và mặt nạ thuỷ tinh\n"
                        + "6.Để có ấn tộc hãy vào gia tộc rồi gặp npc Kanata\n"
                        + "7.Khai hoá trang bị ở npc Kamakura\n"
                        + "8.Rèn luyện bí kíp ở npc Tashino\n"
                        + "9.Boss ra lúc 6h và 21h rơi sách võ công 8x 10x,bạch ngân,bát bảo,siêu xe,khí bảo,lang bảo,...");
    }

    private static void showSkillGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Kiếm, Kunai, Đao: Ưu tiên tăng sức mạnh (sức đánh) --> thể lực (HP) --> Thân pháp (Né đòn, chính xác) --> Chakra (MP).\n\n"
                        + "Tiêu, Cung, Quạt: Ưu tiên tăng Chakra (Sức đánh, MP) ->thể lực (HP)--> Thân pháp(Né đòn, chính xác). Không tăng SM.");
    }

    private static void showPkGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Pk thường: trạng thái hòa bình.\n\n"
                        + "Pk phe: không đánh được người cùng nhóm hay cùng bang hội. Giết người không lên điểm hiếu chiến.\n\n"
                        + "Pk dồ sát: có thể đánh tất cả người chơi. Giết 1 người sẽ lên 1 điểm hiếu chiến.\n\n"
                        + "Điểm hiếu chiến cao sẽ không sử dụng bình HP, MP, Thức ăn.\n\n"
                        + "Tỷ thí: chọn người chơi, chọn tỷ thí, chờ người đó đồng ý.\n\n"
                        + "Cừu Sát: Chọn người chơi khác, chọn cừu sát, điểm hiếu chiến tăng 2\n\n");
    }

    private static void showPartyGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Bạn có thể lập nhóm tối đa 6 người chơi.\n\n"
                        + "Những người trong nhóm sẽ nhận được thêm x% điểm kinh nghiệm từ người khác.\n\n"
                        + "Những người cùng nhóm sẽ cùng được vật phẩm, thành tích nếu cùng chung nhiệm vụ.\n\n"
                        + "Để mời người vào nhóm, chọn người đó, và chọn mời vào nhóm. Để quản lý nhóm, chọn Menu/Tính năng/Nhóm\n\n");
    }

    private static void showStoneGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Đá dùng để nâng cấp trang bị. Bạn có thể mua từ cửa hàng hoặc nhặt khi đánh quái. Nâng cấp đá nhằm mực đích nâng cao tỉ lệ thành công khi nâng cấp trang bị cấp cao. Để luyện đá, bạn cần tìm Kenshinto.\n\n"
                        + "Để đảm bảo thành công 100%, 4 viên đá cấp thấp sẽ luyện thành 1 viên đá cấp cao hơn.\n\n");
    }

    private static void showUpgradeGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Nâng cấp trang bị nhằm mục đích gia tăng các chỉ số cơ bản của trang bị. Có các cấp trang bị sau +1, +2, +3, .. tối đa +16. Để thực hiện, bạn cần gặp NPC Kenshinto. Sau đó, tiến hành chọn vật phẩm và số lượng đá đủ để nâng cấp. Lưu ý, trang bị cấp độ 5 trở lên nâng cấp thất bại sẽ bị giảm cấp độ.\n\n"
                        + "Bạn có thể tách một vật phẩm đã nâng cấp và thu lại 50% số đá đã dùng để nâng cấp trang bị đó.\n\n");
    }

    private static void showActivityGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Khi tham gia các hoạt động trong game bạn sẽ nhận được điểm hoạt động. Qua một ngày điểm hoạt động sẽ bị trừ dần (nếu từ 1-49 trừ 1, 50-99 trừ 2, 100-149 trừ 3 ...). Mỗi tuần bạn sẽ có cơ hội đổi Yên sang Xu nếu có đủ điển hoạt động theo yêu cầu của NPC Okanechan.\n\n"
                        + "Một tuần một lần duy nhất được đổi tối đa 70.000 Yên = 70.000 xu.\n\n");
    }

    /**
     * Id 22 gets a fixed reply. Id 12 names the current quest when one is set. All other ids, and
     * id 12 with no title, fall back to a random stored line.
     */
    private static void sendQuestHint(int id) throws Exception {
        String title = QuestManager.getCurrentTitle();
        String text;
        if (id == 22) {
            text = "Ta là Guriin. Hãy chọn Ninja đệ nhất hoặc Bảng xếp hạng.";
        } else if (id == 12 && title != null) {
            text = new StringBuffer().append("Con đang làm nhiệm vụ ").append(title)
                    .append(", hãy chọn Menu/Nhiệm vụ để biết mình đang làm tới đâu.").toString();
        } else {
            text = pickRandomTalk(id);
        }
        // The item event fires only when a message was actually sent. An id with no stored lines
        // sends nothing and records nothing.
        if (text != null) {
            sendMessage(id, text);
            QuestManager.onItemEvent(id);
        }
    }

    /**
     * Returns one stored line for this id, or null when the id has no record or the record holds
     * no lines.
     */
    private static String pickRandomTalk(int id) throws Exception {
        byte[] data = npcTalkWire.find(id);
        if (data == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        int count = stream.readUnsignedShort();
        if (count == 0) {
            stream.close();
            return null;
        }
        // Linear congruential step chooses one of the stored lines
        randomSeed = randomSeed * 1103515245 + 12345;
        // The seed wraps on int overflow and may turn negative; the unsigned shift keeps the value
        // non-negative, so the index is in [0, count). For example, seed 1 becomes 1103527590,
        // shifted gives 551763795, and with 3 lines that is index 0.
        int index = (randomSeed >>> 1) % count;
        String text = null;
        // Every line is read, even after the chosen one. A record shorter than its count ends in
        // an EOFException rather than null.
        for (int j = 0; j < count; j++) {
            String line = stream.readUTF();
            if (j == index) {
                text = line;
            }
        }
        stream.close();
        return text;
    }

    /**
     * Returns the line at the given position, or null when the id has no record or the index is
     * negative or not below the count.
     */
    static String readDialogueLine(int id, int index) throws Exception {
        byte[] data = npcDialogueWire.find(id);
        if (data == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        int count = stream.readUnsignedShort();
        String text = null;
        for (int j = 0; j < count; j++) {
            String line = stream.readUTF();
            if (j == index) {
                text = line;
            }
        }
        stream.close();
        return text;
    }

    /**
     * Payload is the id as a 2-byte short (only the low 16 bits are kept), then the text as
     * writeUTF data, sent as packet type 38. Null text fails on text.length(). Text whose encoded
     * form exceeds 65535 bytes makes writeUTF throw.
     */
    static void sendMessage(int id, String text) throws Exception {
        // The initial capacity is only a size hint. The stream grows if the encoded text is
        // longer.
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() + 8);
        DataOutputStream dataOut = new DataOutputStream(out);
        dataOut.writeShort(id);
        dataOut.writeUTF(text);
        dataOut.flush();
        KhanhNguyen9872.enqueuePacket((byte) 38, out.toByteArray());
    }

    private static String getCoinCapText() {
        return "2.000.000.000 xu";
    }

    private static String getCheckInRewardText() {
        return " phần thưởng điểm danh.";
    }

    private static String getWelcomeGiftText() {
        return " quà tân thủ.";
    }

    /**
     * Returns the player's own array, not a copy, so writes go straight to the player.
     */
    private static int[] getCcTable() {
        return KhanhNguyen9872.currentPlayer().questFlags;
    }

    private static void resetClientState() {
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

 private static void announceBotState(int stateCode) throws Exception {
  if (BossSaveStore.toggleEnabled()) {
   KhanhNguyen9872.sendMessage("Đã bật Bot. Các bot sẽ xuất hiện lại theo lịch.");
  } else {
   KhanhNguyen9872.sendMessage("Đã tắt Bot. Toàn bộ bot đã offline và rời nhóm.");
  }
  showMainMenu2(stateCode);
 }

 static boolean handleBotCommand(int code, String text, int value) throws Exception {
  if (code == 100) {
   int roomId = isValidRoom(value) ? value : BattleMenu.currentRoom;
   if (isValidRoom(roomId)) {
    placeWager(roomId, text);
    startRound(roomId);
   }
   return true;
  }
  if (code == 101) {
   if (isValidRoom(BattleMenu.currentRoom)) {
    startRound(BattleMenu.currentRoom);
   }
   return true;
  }
  if (code == 102) {
   openMenu(30, new String[]{"Vòng xoay vip", "Vòng xoay thường"}, new int[]{161, 162});
   return true;
  }
  return false;
 }

    static boolean handleInputCommand(int code, final String text) throws Exception {
  if (code == 9999 && BattleMenu.awaitingQuantityInput) {
   BattleMenu.awaitingQuantityInput = false;
   try {
    int parsed = Integer.parseInt(text);
    KhanhNguyen9872.currentPlayer().pickupRange = parsed > 360 ? -1 : parsed;
   } catch (Exception ex) {
    KhanhNguyen9872.sendMessage(ex.getMessage());
   }
   return true;
  }
  switch (code) {
   case 2003, 2402 -> {
    applyNameCommand(code == 2003 ? 0 : 1, text);
    return true;
   }
   case 30001 -> {
    KhanhNguyen9872.gotoMap(text);
    return true;
   }
   case 30002 -> {
    KhanhNguyen9872.applyTextInput(text);
    return true;
   }
   case 30003 -> {
    runGmCommand(text);
    return true;
   }
   case 30004 -> {
    if (!isValidName(text)) {
     KhanhNguyen9872.sendMessage("Tên đăng nhập không được chứa ký tự đặc biệt và dài tối đa 15 ký tự.");
    } else {
     queueActionWithText(
      kindOne,
      270,
      MODE_CONFIRM,
      "Bạn có chắc chắn muốn dùng 0 lượng đổi tên đăng nhập thành " + normalizeName(text) + " không?",
      normalizeName(text));
    }
    return true;
   }
   case 30005 -> {
    if (!isValidName(text)) {
     KhanhNguyen9872.sendMessage("Tên nhân vật không được chứa ký tự đặc biệt và dài tối đa 15 ký tự.");
    } else {
     queueActionWithText(
      kindOne,
      271,
      MODE_CONFIRM,
      "Bạn có chắc chắn muốn dùng 0 lượng đổi tên nv thành " + normalizeName(text) + " không?",
      normalizeName(text));
    }
    return true;
   }
   case 30006 -> {
    if (!isValidName(text)) {
     KhanhNguyen9872.sendMessage("Tên clan không được chứa ký tự đặc biệt và dài tối đa 15 ký tự.");
    } else if (getCcTable()[0] <= 0) {
     KhanhNguyen9872.sendMessage("Chỉ dành cho gia tộc");
    } else {
     queueActionWithText(
      kindOne,
      272,
      MODE_CONFIRM,
      "Bạn có chắc chắn muốn dùng 0 lượng đổi tên clan thành " + normalizeName(text) + " không?",
      normalizeName(text));
    }
    return true;
   }
   case 30007 -> {
    exchangeGold(text, true);
    return true;
   }
   case 30008 -> {
    exchangeGold(text, false);
    return true;
   }
   case 30009 -> {
    challengeClan(text);
    return true;
   }
   case 30010 -> {
    placeBet(text);
    return true;
   }
   case 30011 -> {
    challengePlayer(text);
    return true;
   }
   case 30012 -> {
    buyRerolls(text);
    return true;
   }
   case 30013 -> {
    lockPlayerCommand(text);
    return true;
   }
   case 30014 -> {
    setSelectedItem(text);
    return true;
   }
   case 30015 -> {
    setOptionList(text);
    return true;
   }
   case 30016 -> {
    setSelectedCount(text);
    return true;
   }
   default -> { return false; }
  }
 }

 private static void runGmCommand(String text) throws Exception {
  String trimmed = text == null ? "" : text.trim();
  if (trimmed.equalsIgnoreCase("save")) {
   KhanhNguyen9872.refreshState();
   KhanhNguyen9872.sendMessage("Đã lưu dữ liệu!");
   return;
  }
  if (trimmed.equalsIgnoreCase("info")) {
   KhanhNguyen9872.showServerInfo();
   return;
  }
  if (trimmed.equalsIgnoreCase("heal")) {
   KhanhNguyen9872.restoreHp(KhanhNguyen9872.currentPlayer());
   KhanhNguyen9872.restoreMp(KhanhNguyen9872.currentPlayer());
   KhanhNguyen9872.markDirty();
   KhanhNguyen9872.refreshState();
   KhanhNguyen9872.sendMessage("Đã hồi đầy HP/MP.");
   return;
  }
  if (trimmed.length() > 5 && trimmed.substring(0, 5).equalsIgnoreCase("goto ")) {
   KhanhNguyen9872.gotoMap(trimmed.substring(5));
   return;
  }
  if (trimmed.length() > 8 && trimmed.substring(0, 8).equalsIgnoreCase("additem ")) {
   addItemCommand(trimmed.substring(8));
   return;
  }
  KhanhNguyen9872.sendMessage("Lệnh: save, info, heal, goto <map>, additem <tên> <id.id> <số lượng>.");
 }

 private static void lockPlayerCommand(String text) throws Exception {
  KhanhNguyen9872.Character character = KhanhNguyen9872.getPlayer(BattleMenu.lastIndex);
  if (character == null) {
   KhanhNguyen9872.sendMessage("Không tìm thấy người chơi này!");
   return;
  }
  String trimmed = text == null ? "" : text.trim();
  int hours = 0;
  if (trimmed.length() > 0) {
   try {
    hours = Integer.parseInt(trimmed);
    if (hours < 0) {
     throw new Exception();
    }
   } catch (Exception ex) {
    KhanhNguyen9872.sendMessage("Thời hạn không hợp lệ.");
    return;
   }
  }
  KhanhNguyen9872.sendMessage(
   hours == 0
    ? "Đã khóa " + character.playerName + " vĩnh viễn."
    : "Đã khóa " + character.playerName + " trong " + hours + " giờ.");
 }

 private static void addItemCommand(String text) throws Exception {
  int[] index = new int[1];
  String nameToken = nextToken(text, index);
  String rangeToken = nextToken(text, index);
  String countToken = nextToken(text, index);
  String extraToken = nextToken(text, index);
  if (nameToken == null || rangeToken == null || countToken == null || extraToken != null) {
   KhanhNguyen9872.sendMessage("Cú pháp: additem <tên> <id hoặc id.id> <số lượng>.");
   return;
  }
  int count;
  try {
   count = Integer.parseInt(countToken);
  } catch (Exception ex) {
   KhanhNguyen9872.sendMessage("Số lượng không hợp lệ.");
   return;
  }
  if (!nameToken.equalsIgnoreCase(KhanhNguyen9872.currentPlayer().playerName) || count < 1) {
   KhanhNguyen9872.sendMessage("Lệnh này chỉ cấp vật phẩm cho nhân vật đang chọn.");
   return;
  }
  int dot = rangeToken.indexOf('.');
  int low;
  int high;
  try {
   low = Integer.parseInt(dot < 0 ? rangeToken : rangeToken.substring(0, dot));
   high = dot < 0 ? low : Integer.parseInt(rangeToken.substring(dot + 1));
  } catch (Exception ex) {
   KhanhNguyen9872.sendMessage("Khoảng vật phẩm không hợp lệ.");
   return;
  }
  if (low > high) {
   int swap = low;
   low = high;
   high = swap;
  }
  if (low < 0 || high > 32767 || high - low > 255) {
   KhanhNguyen9872.sendMessage("Khoảng vật phẩm vượt giới hạn.");
   return;
  }
  int granted = 0;
  for (int id = low; id <= high; id++) {
   if (Inventory.addItem(id, count, true, (byte) 0, (byte) 0) >= 0) {
    granted++;
   }
  }
  KhanhNguyen9872.sendMessage("Đã cấp " + granted + " loại vật phẩm vào hành trang.");
 }

 private static void showItemSourceMenu(int menuId) throws Exception {
  openMenu(
   menuId,
   new String[]{"Thủ công", "Catalog"},
   new int[]{269, 324});
 }

 // Groups all known items by category once; later calls reuse the result.
 private static void buildItemCatalog() throws Exception {
  if (BattleMenu.categoryIds != null) {
   return;
  }
  int itemCount = Inventory.count();
  int[] counts = new int[64];
  int maxCategory = -1;
  for (int n = 0; n < itemCount; n++) {
   int category = Inventory.getItemType(Inventory.idAt(n));
   if (category >= 0 && category < counts.length) {
    counts[category]++;
    if (category > maxCategory) {
     maxCategory = category;
    }
   }
  }
  int categoryCount = 0;
  for (int c = 0; c <= maxCategory; c++) {
   if (counts[c] > 0) {
    categoryCount++;
   }
  }
  BattleMenu.categoryIds = new int[categoryCount];
  BattleMenu.categoryItems = new int[categoryCount][];
  int slot = 0;
  for (int c = 0; c <= maxCategory; c++) {
   if (counts[c] > 0) {
    BattleMenu.categoryIds[slot] = c;
    BattleMenu.categoryItems[slot] = new int[counts[c]];
    slot++;
   }
  }
  int[] fill = new int[categoryCount];
  for (int n = 0; n < itemCount; n++) {
   int itemId = Inventory.idAt(n);
   int category = Inventory.getItemType(itemId);
   if (category < 0 || category >= counts.length || counts[category] <= 0) {
    continue;
   }
   int idx = 0;
   while (idx < categoryCount && BattleMenu.categoryIds[idx] != category) {
    idx++;
   }
   if (idx < categoryCount) {
    BattleMenu.categoryItems[idx][fill[idx]] = itemId;
    fill[idx]++;
   }
  }
 }

 private static String categoryName(int index) {
  return index >= 0 && index < BattleMenu.categoryNames.length ? BattleMenu.categoryNames[index] : "Loại " + index;
 }

    private static void showCategoryPage(int menuId) throws Exception {
  buildItemCatalog();
  BattleMenu.currentMenuId = menuId;
  BattleMenu.countA = ACTION_NONE;
  int length = BattleMenu.categoryIds.length;
  if (length <= 0) {
   KhanhNguyen9872.sendMessage("Catalog vật phẩm trống.");
   return;
  }
  int start = BattleMenu.countB * 8;
  if (start >= length) {
   BattleMenu.countB = 0;
   start = 0;
  }
  int shown = length - start;
  if (shown > 8) {
   shown = 8;
  }
  boolean hasPrev = BattleMenu.countB > 0;
  boolean hasNext = start + shown < length;
  String[] labels = new String[shown + 1 + (hasPrev ? 1 : 0) + (hasNext ? 1 : 0)];
  int[] codes = new int[labels.length];
  for (int k = 0; k < shown; k++) {
   int pos = start + k;
   int category = BattleMenu.categoryIds[pos];
   labels[k] = categoryName(category) + " (" + BattleMenu.categoryItems[pos].length + ")";
   codes[k] = 380 + k;
  }
  int next = shown;
  if (hasPrev) {
   labels[next] = "Trang trước";
   codes[next++] = 325;
  }
  if (hasNext) {
   labels[next] = "Trang sau";
   codes[next++] = 326;
  }
  labels[next] = "Quay lại";
  codes[next] = 327;
  openMenu(menuId, labels, codes);
 }

    private static void showItemPage(int menuId) throws Exception {
  buildItemCatalog();
  if (BattleMenu.lastSlot < 0 || BattleMenu.lastSlot >= BattleMenu.categoryItems.length) {
   showCategoryPage(menuId);
   return;
  }
  BattleMenu.countA = ACTION_TWO;
  int length = BattleMenu.categoryItems[BattleMenu.lastSlot].length;
  int pages = (length + 30 - 1) / 30;
  if (pages <= 1) {
   BattleMenu.countB = ACTION_NONE;
   showItemList(menuId);
   return;
  }
  int start = BattleMenu.countB * 8;
  if (start >= pages) {
   BattleMenu.countB = ACTION_NONE;
   start = 0;
  }
  int shown = pages - start;
  if (shown > 8) {
   shown = 8;
  }
  boolean hasPrev = BattleMenu.countB > 0;
  boolean hasNext = start + shown < pages;
  String[] labels = new String[shown + 1 + (hasPrev ? 1 : 0) + (hasNext ? 1 : 0)];
  int[] codes = new int[labels.length];
  for (int k = 0; k < shown; k++) {
   int page = start + k;
   int from = page * 30 + 1;
   int to = from + 30 - 1;
   if (to > length) {
    to = length;
   }
   labels[k] = "Trang " + (page + 1) + " (" + from + "-" + to + ")";
   codes[k] = 380 + k;
  }
  int next = shown;
  if (hasPrev) {
   labels[next] = "Trang trước";
   codes[next++] = 325;
  }
  if (hasNext) {
   labels[next] = "Trang sau";
   codes[next++] = 326;
  }
  labels[next] = "Quay lại";
  codes[next] = 327;
  openMenu(menuId, labels, codes);
 }

    private static void showItemList(int menuId) throws Exception {
  buildItemCatalog();
  BattleMenu.currentMenuId = menuId;
  if (BattleMenu.lastSlot < 0 || BattleMenu.lastSlot >= BattleMenu.categoryItems.length) {
   showCategoryPage(menuId);
   return;
  }
  BattleMenu.countA = BattleMenu.kindOne;
  int[] items = BattleMenu.categoryItems[BattleMenu.lastSlot];
  int length = items.length;
  int start = BattleMenu.countB * 30;
  if (start >= length) {
   BattleMenu.countB = ACTION_NONE;
   start = 0;
  }
  int shown = length - start;
  if (shown > 30) {
   shown = 30;
  }
  short[] ids = new short[shown];
  short[] amounts = new short[shown];
  boolean[] flags = new boolean[shown];
  byte[] kinds = new byte[shown];
  byte[] kinds2 = new byte[shown];
  long[] times = new long[shown];
  for (int k = 0; k < shown; k++) {
   ids[k] = (short) items[start + k];
   amounts[k] = 1;
   flags[k] = true;
   times[k] = -1L;
  }
  String title = "\u0001" + categoryName(BattleMenu.categoryIds[BattleMenu.lastSlot]);
  if (length > 30) {
   title += " " + (start + 1) + "-" + (start + shown) + "/" + length;
  }
  KhanhNguyen9872.sendRewardTable((byte) 7, title, "Nhận", ids, amounts, flags, kinds, kinds2, times);
 }

    private static void selectMenuItem(int menuId, int index) throws Exception {
  if (index < 0 || index >= 8) {
   return;
  }
  int start = BattleMenu.countB * 8;
  if (BattleMenu.countA == ACTION_TWO) {
   if (BattleMenu.lastSlot < 0 || BattleMenu.lastSlot >= BattleMenu.categoryItems.length) {
    showCategoryPage(menuId);
    return;
   }
   int pages = (BattleMenu.categoryItems[BattleMenu.lastSlot].length + 30 - 1) / 30;
   int target = start + index;
   if (target >= 0 && target < pages) {
    BattleMenu.countB = target;
    showItemList(menuId);
   }
   return;
  }
  int target = start + index;
  if (target >= 0 && target < BattleMenu.categoryIds.length) {
   BattleMenu.lastSlot = target;
   BattleMenu.countB = ACTION_NONE;
   if (BattleMenu.categoryItems[BattleMenu.lastSlot].length > 30) {
    showItemPage(menuId);
   } else {
    showItemList(menuId);
   }
  }
 }

    private static void handlePagingButton(int menuId, int buttonCode) throws Exception {
  if (buttonCode == 327) {
   if (BattleMenu.countA == ACTION_TWO) {
    BattleMenu.countB = BattleMenu.lastSlot / 8;
    showCategoryPage(menuId);
   } else if (BattleMenu.countA == BattleMenu.kindOne) {
    BattleMenu.countB = BattleMenu.lastSlot / 8;
    showCategoryPage(menuId);
   } else {
    showItemSourceMenu(menuId);
   }
   return;
  }
  int total = BattleMenu.countA == ACTION_TWO && BattleMenu.lastSlot >= 0 && BattleMenu.lastSlot < BattleMenu.categoryItems.length
   ? (BattleMenu.categoryItems[BattleMenu.lastSlot].length + 30 - 1) / 30
   : (BattleMenu.categoryIds == null ? 0 : BattleMenu.categoryIds.length);
  int maxPage = total <= 0 ? 0 : (total - 1) / 8;
  if (buttonCode == 325 && BattleMenu.countB > 0) {
   BattleMenu.countB--;
  } else if (buttonCode == 326 && BattleMenu.countB < maxPage) {
   BattleMenu.countB++;
  }
  if (BattleMenu.countA == ACTION_TWO) {
   showItemPage(menuId);
  } else {
   showCategoryPage(menuId);
  }
 }

    static int getSelectedItemId(int position) throws Exception {
  if (position < 0 || BattleMenu.lastSlot < 0 || BattleMenu.lastSlot >= BattleMenu.categoryItems.length) {
   return -1;
  }
  int[] items = BattleMenu.categoryItems[BattleMenu.lastSlot];
  int index = BattleMenu.countB * 30 + position;
  return index >= 0 && index < items.length ? items[index] : -1;
 }

 static void promptQuantity(int position) throws Exception {
  int itemId = getSelectedItemId(position);
  if (itemId < 0) {
   return;
  }
  BattleMenu.pendingItemId = itemId;
  BattleMenu.pendingItemCount = BattleMenu.kindOne;
  BattleMenu.pendingItemUpgrade = ACTION_NONE;
  BattleMenu.pendingItemElement = ACTION_NONE;
  BattleMenu.pendingItemLocked = true;
  BattleMenu.pendingItemExpiry = -1L;
  KhanhNguyen9872.sendTextShort("Số lượng (trống = 1)", 30016);
 }

 static void cycleCategory(int direction) {
  if (BattleMenu.categoryIds == null || BattleMenu.lastSlot < 0 || BattleMenu.lastSlot >= BattleMenu.categoryItems.length) {
   return;
  }
  try {
   if (direction < 0) {
    if (BattleMenu.lastSlot > 0) {
     BattleMenu.lastSlot--;
    } else {
     BattleMenu.lastSlot = BattleMenu.categoryIds.length - 1;
    }
   } else if (BattleMenu.lastSlot < BattleMenu.categoryIds.length - 1) {
    BattleMenu.lastSlot++;
   } else {
    BattleMenu.lastSlot = 0;
   }
   BattleMenu.countB = ACTION_NONE;
   if (BattleMenu.categoryItems[BattleMenu.lastSlot].length > 30) {
    showItemPage(BattleMenu.currentMenuId);
   } else {
    showItemList(BattleMenu.currentMenuId);
   }
  } catch (Exception ex) {
   try {
    KhanhNguyen9872.sendMessage("Không thể chuyển trang bị: " + ex.getMessage());
   } catch (Exception ignored) {
   }
  }
 }
}
