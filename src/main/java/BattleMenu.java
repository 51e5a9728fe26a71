final class BattleMenu {
    private static final BlobStore npcTalkWire = new BlobStore("npc_talk_wire");
    private static final BlobStore npcDialogueWire = new BlobStore("npc_dialogue_wire");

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
    private static final int[] taskTargets = {10, 5, 5, 10, 1000000, 1};
    private static final int[] itemIdRange = {695, 696, 697, 698, 699, 700, 701, 702, 703};
    private static final int[] dropChances = {50, 35, 25, 20, 15, 12, 10, 8, 5};
    private static final String[] itemNames = {
            "Nón", "Vũ khí", "Áo", "Liên", "Găng tay",
            "Nhẫn", "Quần", "Ngọc bội", "Giày", "Phù"
    };
    private static int activeGroup = -1;
    private static int[] groupSlots = new int[0];
    private static boolean awaitingReply;
    private static int pendingType = -1;
    private static int pendingAction = -1;
    private static int pendingValue = -1;
    private static int lastIndex = -1;
    private static String pendingName;
    private static int pendingItem = -1;
    private static boolean awaitingQuantityInput;
    private static int pendingItemId = -1;
    private static int lastStatus;
    private static byte modeByte;
    private static byte pendingUseType;
    private static boolean enabled;
    private static long lastTick = -1;
    private static int countA;
    private static int countB;
    private static int lastSlot = -1;
    private static int currentMenuId = -1;
    private static int[] categoryIds;
    private static int[][] categoryItems;
    private static long lastPendingCheck;
    private static int lastCode = -1;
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
    private static final int[] gameState = new int[14];
    private static final String[] emptyPair = {"", ""};
    private static long lastTickTime;
    private static int currentRoom = -1;
    private static boolean autoRefresh = true;
    private static final long shortDelay = 500;
    private static final long longDelay = 5000;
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

    private BattleMenu() {}

    /**
     * Reads the menu id (U16, big-endian) from the packet and shows that menu.
     */
    static void openMenu(byte[] data) throws Exception {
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
    static void selectMenuOption(byte[] data) throws Exception {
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
}
