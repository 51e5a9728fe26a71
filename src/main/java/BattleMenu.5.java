import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class BattleMenu {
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

    private static int menuMode = -1;
    private static int[] optionTypes = new int[0];
    private static boolean fusionMode;
    private static int pendingFusionItem = -1;
    private static int pendingItemId = -1;
    private static int pendingItemCount;
    private static byte pendingItemUpgrade;
    private static byte pendingItemElement;
    private static boolean pendingItemLocked;
    private static long pendingItemExpiry = -1L;
    private static long challengeStartTime;
    private static long challengeLastTick;

    /**
     * Second step of giving an item. Needs an item already chosen. Blank input keeps the count set
     * earlier.
     */
    private static void applyItemQuantity(String input) throws Exception {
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
            KhanhNguyen9872.openInputDialog("Option id:param, id:param (tr\u1ed1ng = theo DB)", 30015);
            return;
        }
        giveSelectedItem(null, null);
    }

    /**
     * Item types 0 to 15 count as equipment and go through the option dialog before being given.
     */
    private static boolean isEquipment(int itemId) throws Exception {
        int type = ItemDatabase.getItemType(itemId);
        if (type >= 0 && type <= 15) {
            return true;
        }
        return false;
    }

    /**
     * Parses "id [count] [upgrade] [element] [lock] [days]". Omitted fields default to count 1,
     * upgrade 0, element 0, locked, and no expiry.
     */
    private static void parseItemSpec(String command) throws Exception {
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
        if (!ItemDatabase.itemExists(itemId)) {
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
                        KhanhNguyen9872.openInputDialog("Option id:param, id:param (tr\u1ed1ng = theo DB)", 30015);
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
    private static void applyItemOptions(String input) throws Exception {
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
                if (optionId < 0 || optionId > 255 || !ItemDatabase.optionExists(optionId)) {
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
        int result = ItemDatabase.addItem(itemId, count, pendingItemLocked, pendingItemUpgrade, pendingItemElement,
                pendingItemExpiry, optionIds, optionParams);
        // Id and expiry are cleared even when addItem fails, so the same item cannot be given
        // twice. Count, upgrade, element and lock are left as they were.
        pendingItemId = -1;
        pendingItemExpiry = -1L;
        if (result >= 0) {
            KhanhNguyen9872.sendMessage(new StringBuffer("\u0110\u00e3 nh\u1eadn item ").append(ItemDatabase.getItemName(itemId))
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
        KhanhNguyen9872.sendMessage(new StringBuffer("B\u1ea1n \u0111\u00e3 quy \u0111\u1ed5i th\u00e0nh c\u00f4ng ")
                .append(formatNumber(amount * (toXu ? 3000L : 10000L))).append(toXu ? " xu" : " y\u00ean").append(".")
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
    private static String formatNumber(long value) {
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
        KhanhNguyen9872.Player player = KhanhNguyen9872.currentPlayer();
        if (clanWarState()[0] == 0) {
            KhanhNguyen9872.sendMessage("k\u1ebb kh\u00f4ng bang kh\u00f4ng ph\u00e1i l\u00e0m sao c\u00f3 quy\u1ec1n l\u00ean ti\u1ebfng");
            return;
        }
        String target = clanName == null ? "" : clanName.trim();
        if (target.length() == 0) {
            KhanhNguyen9872.sendMessage("Gia t\u1ed9c n\u00e0y kh\u00f4ng t\u1ed3n t\u1ea1i");
            return;
        }
        // A player with an empty clan name is compared and announced as "Offline".
        String ownClan = player.clanName != null && player.clanName.length() != 0 ? player.clanName : "Offline";
        if (target.equalsIgnoreCase(ownClan)) {
            KhanhNguyen9872.sendMessage("Kh\u00f4ng th\u1ec3 th\u00e1ch \u0111\u1ea5u b\u1ea3n th\u00e2n.");
            return;
        }
        int clanId = ClanRegistry.findClanId(target, player.serverId);
        if (clanId <= 0) {
            KhanhNguyen9872.sendMessage("Gia t\u1ed9c n\u00e0y kh\u00f4ng t\u1ed3n t\u1ea1i");
            return;
        }
        // The old war is stopped and its state reset before slots 93 to 97 are filled, so no
        // values from an earlier challenge remain.
        setClanWarActive(false);
        resetClanWarState();
        int[] state = clanWarState();
        state[93] = clanId;
        // The level is stored as at least 1.
        state[94] = Math.max(1, PlayerStats.getLevel(player));
        state[95] = ClanRegistry.getClanLevel(clanId);
        state[96] = 0;
        state[97] = 0;
        challengeStartTime = System.currentTimeMillis();
        challengeLastTick = 0L;
        // When the target leader is offline, only slot 93 is cleared. The other slots and the
        // start time stay as set above.
        if (!ClanRegistry.isLeaderOnline(clanId)) {
            state[93] = 0;
            KhanhNguyen9872.sendMessage(new StringBuffer("Hi\u1ec7n t\u1ea1i t\u1ed9c tr\u01b0\u1edfng gia t\u1ed9c ").append(target)
                    .append(" kh\u00f4ng c\u00f3 m\u1eb7t \u1edf \u0111\u00e2y.").toString());
            return;
        }
        KhanhNguyen9872.sendMessage(new StringBuffer("Ta \u0111\u00e3 g\u1edfi l\u1eddi m\u1eddi th\u00e1ch \u0111\u1ea5u \u0111\u1ebfn gia t\u1ed9c ")
                .append(target).toString());
        KhanhNguyen9872.showEffect(129, 120, 288);
        KhanhNguyen9872.showNotice(new StringBuffer("T\u1ed9c tr\u01b0\u1edfng ").append(ClanRegistry.getLeaderName(clanId))
                .append(" \u0111\u00e3 ch\u1ea5p nh\u1eadn l\u1eddi th\u00e1ch \u0111\u1ea5u c\u1ee7a gia t\u1ed9c ")
                .append(ownClan).append(".").toString());
        startClanWarTimer();
    }

    /**
     * The menu ids map to fusion choices 300 to 307. Any other id opens nothing but still clears
     * fusionMode.
     */
    static void openFusionMenu(int menuId) throws Exception {
        fusionMode = false;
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
        KhanhNguyen9872.Player player = KhanhNguyen9872.currentPlayer();
        fusionMode = false;
        openMenu(-2, new String[]{player.autoPickup ? "T\u1eaft" : "B\u1eadt", "C\u00e0i \u0111\u1eb7t"}, new int[]{308, 309});
    }

    private static void openPickupMenu() throws Exception {
        KhanhNguyen9872.Player player = KhanhNguyen9872.currentPlayer();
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
        KhanhNguyen9872.Player player = KhanhNguyen9872.currentPlayer();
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
        KhanhNguyen9872.sendPacket((byte) 119, buffer.toByteArray());
    }

    /**
     * Only item ids 880 to 887 can be fused. Other ids return without a message.
     */
    private static void confirmFusion(int itemId) throws Exception {
        if (itemId >= 880 && itemId <= 887) {
            // The result needs one free bag slot, checked before the prompt is shown.
            if (InventoryBag.countFreeSlots() == 0) {
                KhanhNguyen9872.sendMessage("H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
                return;
            }
            // Kept for the confirm action 320, which works from this stored id.
            pendingFusionItem = itemId;
            showConfirm(5, 320, -2,
                    new StringBuffer("B\u1ea1n c\u00f3 mu\u1ed1n gh\u00e9p 10 ").append(ItemDatabase.getItemName(itemId))
                    .append(" + 1 tr\u01b0\u1ee3ng linh h\u1ed3n + 5 b\u1ee5i linh h\u1ed3n v\u1edbi t\u1ec9 l\u1ec7 th\u00e0nh c\u00f4ng l\u00e0 50% kh\u00f4ng?")
                    .toString());
            return;
        }
    }

    /**
     * Clears all menu state. The toggle is sent only when there is no message to show.
     */
    private static void closeMenu(int option, String message) throws Exception {
        menuMode = -1;
        optionTypes = new int[0];
        fusionMode = false;
        if (message != null) {
            KhanhNguyen9872.sendMessage(message);
        } else {
            KhanhNguyen9872.sendToggle(true);
        }
    }
}
