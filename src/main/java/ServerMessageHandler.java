/*
 * Handles the local player's side of many client and server packet codes: sub-area (zone)
 * switching backed by a map table, a personal market where items are listed from the bag for a
 * day, and clan features kept in the player's own fields and questFlags entries. Incoming payloads
 * are read with DataInputStream, usually after openStreamSkipping drops a leading subcode byte.
 * Most handlers change player state, call markDirty and refreshState, and then queue a reply built
 * with DataOutputStream through enqueuePacket. The marketplace uses the skill* and optionsB arrays
 * as a listing table parallel to the bag arrays. The clan warehouse uses the gem* arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Static-only class. The private constructor keeps it from being instantiated, and all state lives
 * on the current player object or in the map table.
 */
final class ServerMessageHandler {
    /**
     * questFlags index that holds the selected sub-area. resolveZoneSlot reads it. selectZoneSlot,
     * setZoneSlot and resetZoneSlot write it.
     */
    private static final int zoneSlotIndex = 51;
    /**
     * questFlags index that packs two values: the low byte is the status set by setStatusByte, and
     * bits 8 to 15 hold a secondary value that adjustSecondaryStatus keeps between 0 and 15.
     */
    private static final int equipSlotStatus = 25;
    /**
     * questFlags index used as a trading on/off flag. Any nonzero value counts as on.
     */
    private static final int tradeFlagSlot = 26;
    private static final int pageFlagSlot = 27;
    /**
     * questFlags index that marks the gift code as already redeemed. Once it is set,
     * redeemGiftCode refuses every later attempt.
     */
    private static final int giftCodeSlot = 28;
    /**
     * questFlags counter. It goes up by one when an item is listed and again when a simulated
     * buyer takes a listing.
     */
    private static final int purchaseCountSlot = 52;
    private static final int stateIdle = 0;
    private static final int stateWalk = 1;
    private static final int stateRun = 2;
    private static final int stateSit = 3;
    private static final int stateSwim = 4;
    /**
     * Listing lifetime. handleSellItem sets expiry to listing time plus this value, so subtracting
     * it from the expiry recovers the time the item was listed.
     */
    private static final long MILLIS_PER_DAY = 86_400_000L;
    /**
     * A listing must be at least this old (two minutes) before tryBuyFromShop or findBestItemFor
     * may take it.
     */
    static final long GRACE_MILLIS = 120_000L;
    /**
     * Fee taken from the wallet for each listing. It is charged only after every other check in
     * handleSellItem has passed.
     */
    private static final int SALE_FEE = 100_000;
    private static final int MAX_PRICE = 100_000_000;
    /**
     * Item ids from NON_TRADE_MIN_ID to NON_TRADE_MAX_ID, both ends included, cannot be listed.
     */
    private static final int NON_TRADE_MIN_ID = 292;
    private static final int NON_TRADE_MAX_ID = 305;

    /**
     * Map rows looked up by map id. Column 2 is a text of template objects, column 5 is the
     * sub-area count, and column 9 is a type number that isNonTradeArea tests.
     */
    private static final OfflineTable mapTable = new OfflineTable("map");

    private ServerMessageHandler() {
    }

    /**
     * Acts only when the first byte is 0. A null or empty payload maps to -1 and is ignored. It
     * clears the clan level in questFlags[0] and the clan counters, names, gems, territory entries
     * and saved member data. It then tells the client with a -28 packet carrying subcode -93 and
     * the player's index.
     */
    static void sendOfflineReset(byte[] h) throws Exception {
        byte code = (h == null || h.length == 0) ? (byte) -1 : h[0];
        if (code != 0) {
            return;
        }
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        me.questFlags[0] = 0;
        me.questFlags[103] = 0;
        me.questFlags[104] = 0;
        me.questFlags[111] = 0;
        me.questFlags[112] = 0;
        me.displayName = "Offline";
        me.title = "";
        me.status = "";
        me.note = "";
        KhanhNguyen9872.resetAllGems(me);
        ClanTerritory.revokeEntries();
        BossSaveStore.clearSaveData();
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        // Five bytes: the one-byte subcode followed by the four-byte player index.
        ByteArrayOutputStream bufs = new ByteArrayOutputStream(5);
        DataOutputStream ds = new DataOutputStream(bufs);
        ds.writeByte(-93);
        ds.writeInt(KhanhNguyen9872.getCurrentIndex());
        ds.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, bufs.toByteArray());
    }

    /**
     * The payload is two unsigned bytes: a bag slot and an index into the three parallel
     * destination tables below. The item in that slot must be 35 or 37. For example, h = {3, 2}
     * moves the player to map 72 at (1611, 672) when slot 3 holds item 35 or 37.
     */
    static void handleEnterArea(byte[] h) throws Exception {
        if (h == null || h.length < 2) {
            return;
        }
        int slot = h[0] & 255;
        int mapIdx = h[1] & 255;
        int[] maps = {1, 27, 72, 10, 17, 22, 32, 38, 43, 48};
        // After masking with 255 the index is never negative, so only the upper bound against the
        // table length can reject it.
        if (mapIdx < 0 || mapIdx >= maps.length) {
            return;
        }
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (slot >= me.itemIds.length) {
            return;
        }
        short item = me.itemIds[slot];
        if (item != 35 && item != 37) {
            return;
        }
        long expiry = me.itemExpiry[slot];
        // wps and wpy hold the x and y for the same position in maps, so all three arrays must
        // keep the same length and order.
        int[] wps = {193, 647, 1611, 109, 1480, 228, 2502, 397, 2529, 140};
        int[] wpy = {384, 408, 672, 264, 264, 192, 384, 336, 240, 432};
        KhanhNguyen9872.switchMap(maps[mapIdx], wps[mapIdx], wpy[mapIdx]);
        // The map switch happens first. Item 35 is always used up. Item 37 is removed only when it
        // has a real expiry (not -1) that has already passed.
        if (item == 35 || (item == 37 && expiry != -1L && expiry < System.currentTimeMillis())) {
            Inventory.removeItem(slot, 1);
        }
    }

    /**
     * Code 100 is passed to the battle code. Code 99 only shows a timeout message. Other codes are
     * ignored.
     */
    static void handleServerCode(int c, byte[] h) throws Exception {
        if (c == 100) {
            BattleManager.handleEnterPacket(h);
        } else if (c == 99) {
            KhanhNguyen9872.sendMessage("Đã hết thời gian để chấp nhận yêu cầu.");
        }
    }

    /**
     * Unforced entry point. It applies the proximity and item requirement that changeAreaChecked
     * skips when forced.
     */
    static void changeArea() throws Exception {
        changeAreaChecked(false);
    }

    /**
     * Replies with packet 36: a zone-count byte, then two bytes per zone. The first byte is 1 for
     * the player's current zone plus the event state for that zone, capped at 255. The second byte
     * is always 0. For example, 3 zones with the player in zone 1 and no event state gives {3,
     * 0,0, 1,0, 0,0}.
     */
    static void changeAreaChecked(boolean forced) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        // The non-trade check comes before the forced flag is looked at, so even forced calls are
        // refused on these maps.
        if (isNonTradeArea(me.mapId)) {
            KhanhNguyen9872.sendMessage("Không thể chuyển khu");
            return;
        }
        // Forced calls skip the proximity and item requirement. Unforced calls without it go to
        // runTurn and never reach the zone list.
        if (!forced) {
            if (!hasNearbyTemplate(me)) {
                KhanhNguyen9872.runTurn();
                return;
            }
        }
        // Maps missing from the table, or with a negative count, yield 0 here and get the
        // no-sub-area message.
        int zones = zoneSubAreaCount(me.mapId);
        if (zones < 1) {
            KhanhNguyen9872.sendMessage("Khu vực này không có phân khu.");
            return;
        }
        // A stored slot that is out of range for this map is shown as zone 0 without changing the
        // stored value.
        int current = resolveZoneSlot(me, zones);
        byte[] payload = new byte[1 + zones * 2];
        payload[0] = (byte) zones;
        for (int i = 0; i < zones; i++) {
            int occupied = current == i ? 1 : 0;
            // The sum is capped at 255 so that it fits the single byte written for each zone.
            payload[1 + i * 2] = (byte) Math.min(255, occupied + LunarNewYearEvent.hasState(me.mapId, i));
            payload[2 + i * 2] = 0;
        }
        KhanhNguyen9872.enqueuePacket((byte) 36, payload);
    }

    /**
     * Takes the zone from the first payload byte. An empty payload gives -1, which the range check
     * rejects. Unlike setZoneSlot, an out-of-range index is ignored rather than replaced with 0.
     * On success the choice is stored and both refresh calls are made.
     */
    static void selectZoneSlot(byte[] h) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (isNonTradeArea(me.mapId)) {
            KhanhNguyen9872.sendMessage("Không thể chuyển khu");
            return;
        }
        int index = (h == null || h.length == 0) ? -1 : h[0] & 255;
        int zones = zoneSubAreaCount(me.mapId);
        if (index < 0 || index >= zones) {
            return;
        }
        me.questFlags[zoneSlotIndex] = index;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.refreshState2();
    }

    static void resetZoneSlot() {
        KhanhNguyen9872.currentPlayer().questFlags[zoneSlotIndex] = 0;
    }

    /**
     * Out-of-range slots are stored as 0. On a map with no sub-areas, zones is 0, so every slot
     * becomes 0.
     */
    static void setZoneSlot(int slot) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        int zones = zoneSubAreaCount(me.mapId);
        me.questFlags[zoneSlotIndex] = (slot < 0 || slot >= zones) ? 0 : slot;
    }

    /**
     * Returns the stored zone checked against the current map's count, so the result is always a
     * usable index, or 0.
     */
    static int getZoneSlot() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        return resolveZoneSlot(me, zoneSubAreaCount(me.mapId));
    }

    /**
     * Falls back to 0 when the map has no zones or the stored value is outside 0 to zones-1. For
     * example, a stored 4 with 3 zones gives 0.
     */
    private static int resolveZoneSlot(KhanhNguyen9872.Character me, int zones) {
        if (zones < 1) {
            return 0;
        }
        int slot = me.questFlags[zoneSlotIndex];
        return (slot < 0 || slot >= zones) ? 0 : slot;
    }

    /**
     * Reads column 5 of the map row. A missing row or a negative count gives 0, which callers
     * treat as "no sub-areas".
     */
    static int zoneSubAreaCount(int mapId) throws Exception {
        PackedValues info = mapTable.find(mapId);
        if (info == null) {
            return 0;
        }
        int count = info.intAt(5);
        return count < 0 ? 0 : count;
    }

    /**
     * A map is non-trade when column 9 is 2 or 4, or when its id is in the fixed list below. Maps
     * missing from the table get type 0 and can only match by id.
     */
    private static boolean isNonTradeArea(int mapId) throws Exception {
        PackedValues info = mapTable.find(mapId);
        int type = info == null ? 0 : info.intAt(9);
        if (type == 2 || type == 4) {
            return true;
        }
        return mapId == 111 || mapId == 129 || mapId == 149 || mapId == 160 || mapId == 168
                || mapId == 130 || mapId == 131 || mapId == 132 || mapId == 133 || mapId == 176;
    }

    /**
     * Holding item 35 or 37 anywhere in the bag is enough. Otherwise column 2 is scanned for
     * objects whose templateId is 13 and whose x and y are both within 49 of the player's
     * position. For example, {"templateId":13,"x":100,"y":200} with the player at (140,230) gives
     * gaps of 40 and 30, so the method returns true.
     */
    private static boolean hasNearbyTemplate(KhanhNguyen9872.Character me) throws Exception {
        if (Inventory.countItem(35) > 0 || Inventory.countItem(37) > 0) {
            return true;
        }
        PackedValues info = mapTable.find(me.mapId);
        String templates = info == null ? "" : info.stringAt(2);
        int pos = 0;
        while (pos >= 0 && pos < templates.length()) {
            // Each object is taken to run from a '{' to the next '}'. The field search is limited
            // to that span.
            int open = templates.indexOf('{', pos);
            if (open < 0) {
                break;
            }
            int close = templates.indexOf('}', open + 1);
            if (close < 0) {
                break;
            }
            int template = parseIntField(templates, "\"templateId\":", open, close);
            if (template == 13) {
                int x = parseIntField(templates, "\"x\":", open, close);
                int y = parseIntField(templates, "\"y\":", open, close);
                // parseIntField returns -1 when a field is missing, so objects without
                // coordinates, or with negative ones, never match.
                if (x >= 0 && y >= 0 && Math.abs(me.posX - x) < 50 && Math.abs(me.posY - y) < 50) {
                    return true;
                }
            }
            // Move past the closing brace so the next search starts at the following object.
            pos = close + 1;
        }
        return false;
    }

    /**
     * Finds the label at or after start and accepts it only if it begins before end, that is,
     * inside the current object. It then reads an optional '-' and a run of digits. A missing
     * label, or no digits right after the label (even a space), gives -1. For example,
     * "\"x\":-12," yields -12, and "\"x\": 5" yields -1 because of the space.
     */
    private static int parseIntField(String text, String label, int start, int end) {
        int key = text.indexOf(label, start);
        if (key < start || key >= end) {
            return -1;
        }
        int i = key + label.length();
        boolean negative = false;
        if (i < end && text.charAt(i) == '-') {
            negative = true;
            i++;
        }
        int value = 0;
        int digits = 0;
        while (i < end) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }
            value = value * 10 + (c - '0');
            digits++;
            i++;
        }
        if (digits == 0) {
            return -1;
        }
        return negative ? -value : value;
    }

    /**
     * The payload is a short command, then an optional UTF text (trimmed) and an optional signed
     * option byte. The command is offered to the bot, input and event handlers in this fixed
     * order. The first one that returns true consumes it, so an earlier handler wins any command
     * number it shares with a later one. Only unclaimed commands reach the built-in cases for
     * travel (1), clan creation (12) and gift codes (12345).
     */
    static void handleClientPacket(byte[] h) throws Exception {
        if (h == null || h.length < 2) {
            return;
        }
        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(h));
        short command = ds.readShort();
        // Absent text becomes an empty string. An absent option becomes -1, which cannot be told
        // apart from a sent byte of 0xFF.
        String text = ds.available() > 0 ? ds.readUTF().trim() : "";
        int option = ds.available() > 0 ? ds.readByte() : -1;
        if (BattleMenu.handleBotCommand(command, text, option)) {
            return;
        }
        if (BattleMenu.handleInputCommand(command, text)) {
            return;
        }
        if (NoelEvent.tryHandle(command, text)) {
            return;
        }
        if (HalloweenEvent.tryHandle(command, text)) {
            return;
        }
        if (GhostMonthEvent.tryHandle(command, text)) {
            return;
        }
        if (SummerEvent.tryHandle(command, text)) {
            return;
        }
        if (WomenDayEvent.tryHandle(command, text)) {
            return;
        }
        if (KoroKingEvent.tryHandle(command, text)) {
            return;
        }
        if (MidAutumnEvent.tryHandle(command, text)) {
            return;
        }
        if (LunarNewYearEvent.handleInput(command, text)) {
            return;
        }
        if (command == 1) {
            SpecialItemHandler.travelTo(text);
        } else if (command == 12) {
            createClan(text);
        } else if (command == 12345) {
            redeemGiftCode(text);
        } else {
            // Any other unclaimed command only gets a generic acknowledgement message.
            KhanhNguyen9872.sendMessage("Dữ liệu đã được xử lý.");
        }
    }

    /**
     * Dispatches by opcode: 25 sends entity positions, 93 sends the player's info sheet, and 94
     * sends one equipped item's detail. Other opcodes are ignored.
     */
    static void handleInventoryOp(int opcode, byte[] payload) throws Exception {
        if (opcode == 25) {
            sendRequestedEntities(payload);
        } else if (opcode == 93) {
            sendPlayerInfo();
        } else if (opcode == 94) {
            sendItemDetail(payload);
        }
    }

    /**
     * The request is a count byte and that many int ids; no ids means all of them. The reply is a
     * count byte, then int id, short x, short y and int HP for each event or task entity asked for.
     */
    private static void sendRequestedEntities(byte[] payload) throws Exception {
        // With a skip of 0 this only wraps the payload, and a null payload becomes an empty
        // stream.
        DataInputStream src = openStreamSkipping(payload, 0);
        int[] ids = null;
        int requested = src.available() > 0 ? src.readUnsignedByte() : 0;
        if (requested > 0) {
            // The id count is capped by how many whole ints remain. For example, a count byte of 5
            // followed by 9 bytes reads only 2 ids.
            ids = new int[Math.min(requested, src.available() / 4)];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = src.readInt();
            }
        }
        ByteArrayOutputStream bufs = new ByteArrayOutputStream(40);
        DataOutputStream ds = new DataOutputStream(bufs);
        // Placeholder for the record count. The three writers return how many records they wrote,
        // and the first byte is patched afterwards. A total above 255 wraps when cast to a byte.
        ds.writeByte(0);
        int count = LunarNewYearEvent.writeSelected(ds, ids) + QuestManager.writeSpecialBlock(ds, ids)
                + QuestManager.writeRopeBlock(ds, ids);
        ds.flush();
        byte[] reply = bufs.toByteArray();
        reply[0] = (byte) count;
        KhanhNguyen9872.enqueuePacket((byte) 25, reply);
    }

    /**
     * Dispatches by opcode: 102 lists a bag item, 104 asks for a listing's details, and 105
     * withdraws or buys a listing.
     */
    static void handleTradeOp(int opcode, byte[] payload) throws Exception {
        if (opcode == 102) {
            handleSellItem(payload);
        } else if (opcode == 104) {
            handleItemInfoRequest(payload);
        } else if (opcode == 105) {
            handleItemUse(payload);
        }
    }

    /**
     * Sends packet 103 with the category byte, an int record count, and one record per live
     * listing in that category, followed by the saved-store records. Each own record holds the
     * 1-based listing id, remaining seconds, count, seller name, price and item id. The listing
     * table is scanned twice with the same now and filter: once to count, once to write. This
     * keeps the count in step with the records.
     */
    static void sendItemsByCategory(int category) throws Exception {
        if (category < 0 || category > 11) {
            return;
        }
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        int count = 0;
        long now = System.currentTimeMillis();
        for (int i = 0; i < me.skillLevels.length; i++) {
            if (!isItemActive(me, i, now)) {
                continue;
            }
            if (itemCategory(me.skillLevels[i]) == category) {
                count++;
            }
        }
        count += BossSaveStore.countSaved(category, now);
        // The capacity is only a size estimate; the buffer grows as needed.
        ByteArrayOutputStream bufs = new ByteArrayOutputStream(8 + count * 24);
        DataOutputStream ds = new DataOutputStream(bufs);
        ds.writeByte(category);
        ds.writeInt(count);
        for (int i = 0; i < me.skillLevels.length; i++) {
            if (!isItemActive(me, i, now)) {
                continue;
            }
            if (itemCategory(me.skillLevels[i]) == category) {
                // Ids are 1-based, so 0 never names an own listing. handleItemInfoRequest and
                // handleItemUse subtract 1 to get the slot back.
                ds.writeInt(i + 1);
                ds.writeInt(remainingSeconds(me, i, now));
                ds.writeShort(me.skillCosts[i]);
                ds.writeUTF(me.playerName);
                ds.writeInt(me.skillTimes[i]);
                ds.writeShort(me.skillLevels[i]);
            }
        }
        BossSaveStore.writeSaved(category, ds, now);
        ds.flush();
        KhanhNguyen9872.enqueuePacket((byte) 103, bufs.toByteArray());
    }

    /**
     * Moves every expired listing back into the bag and reports how many came back. See
     * collectExpired for when it stops early.
     */
    static void reclaimExpiredListings() throws Exception {
        int recovered = collectExpired(KhanhNguyen9872.currentPlayer(), System.currentTimeMillis());
        if (recovered == 0) {
            KhanhNguyen9872.sendMessage("Chưa có vật phẩm hết thời gian rao bán.");
        } else {
            KhanhNguyen9872.sendMessage(new StringBuffer("Đã nhận lại ").append(recovered)
                    .append(" vật phẩm hết hạn từ gian hàng.").toString());
        }
    }

    /**
     * Needs at least two bytes. Only mode 0 is acted on, and its second byte becomes the active
     * slot.
     */
    static void handleSlotSelect(byte[] payload) throws Exception {
        if (payload == null || payload.length < 2) {
            return;
        }
        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(payload));
        int mode = ds.readUnsignedByte();
        if (mode != 0) {
            return;
        }
        Inventory.setActiveSlot(ds.readUnsignedByte());
    }

    static void forwardChallengeResponse(byte[] h) throws Exception {
        ArenaChallenge.handleChallengeResponse(h);
    }

    /**
     * Validates before writing anything. The three arrays must be non-null and the same length,
     * and hold at most 255 entries because the count is sent as one byte. Otherwise an exception
     * is thrown and nothing is queued. Each entry is written as UTF name, int value, UTF text in
     * packet 121.
     */
    static void sendRankedList(String[] names, int[] values, String[] texts) throws Exception {
        if (names == null || values == null || texts == null || names.length != values.length
                || names.length != texts.length || names.length > 255) {
            throw new Exception("invalid ranked list");
        }
        ByteArrayOutputStream bufs = new ByteArrayOutputStream(48 + names.length * 24);
        DataOutputStream ds = new DataOutputStream(bufs);
        ds.writeByte(names.length);
        for (int i = 0; i < names.length; i++) {
            ds.writeUTF(names[i]);
            ds.writeInt(values[i]);
            ds.writeUTF(texts[i]);
        }
        ds.flush();
        KhanhNguyen9872.enqueuePacket((byte) 121, bufs.toByteArray());
    }

    /**
     * Returns true when the code was handled so the caller can stop. Unrecognised codes return
     * false with no side effects.
     */
    static boolean handleCommand(byte c, byte[] h) throws Exception {
        if (c == -23 || c == -22 || c == -21 || c == -20 || c == -19) {
            forwardChatWithName(c, h);
            return true;
        }
        if (c == 83) {
            // Code 83 clears the trading flag and echoes an empty 83 packet.
            KhanhNguyen9872.currentPlayer().questFlags[tradeFlagSlot] = 0;
            KhanhNguyen9872.markDirty();
            KhanhNguyen9872.refreshState();
            KhanhNguyen9872.enqueuePacket((byte) 83, new byte[0]);
            return true;
        }
        if (c == 79 || c == 80 || c == 81 || c == 82 || c == 23 || c == 24) {
            setTradeFlagOn();
            return true;
        }
        if (c == 59) {
            // Code 59 echoes the name it received, followed by a zero byte, in packet 84.
            DataInputStream src = openStreamSkipping(h, 0);
            String name = src.available() > 0 ? src.readUTF() : "";
            ByteArrayOutputStream bufs = new ByteArrayOutputStream(name.length() + 4);
            DataOutputStream ds = new DataOutputStream(bufs);
            ds.writeUTF(name);
            ds.writeByte(0);
            ds.flush();
            KhanhNguyen9872.enqueuePacket((byte) 84, bufs.toByteArray());
            // The quest event fires only for a non-empty name that differs from the player's own.
            if (name.length() > 0 && !name.equals(KhanhNguyen9872.currentPlayer().playerName)) {
                QuestManager.onEvent11();
            }
            return true;
        }
        if (c == 68) {
            // Code 68 clears only the low status byte and keeps the secondary status in bits 8 and
            // up.
            setStatusByte(0);
            return true;
        }
        if (c == 43 || c == 44 || c == 45 || c == 46 || c == 56 || c == 57) {
            KhanhNguyen9872.sendMessage("Đối phương không còn ở đây.");
            return true;
        }
        if (c == 60 || c == 61 || c == 65 || c == 66) {
            KhanhNguyen9872.sendMessage("Đối phương không còn ở đây.");
            return true;
        }
        return false;
    }

    /**
     * Dispatch table for clan and related subcodes. It returns false for any code it does not
     * know. Several codes (-93, -85, -82, -79) also appear in handleCodeB with different meanings;
     * which handler runs depends only on which table the caller consults.
     */
    static boolean handleCodeA(int c, byte[] h) throws Exception {
        if (c == -113) {
            sendClanInfo();
        } else if (c == -112) {
            sendClanMembers();
        } else if (c == -114) {
            sendClanNotice();
        } else if (c == -111) {
            sendWarehouse();
        } else if (c == -82) {
            refreshRankings();
        } else if (c == -79) {
            resetDungeonRecords();
        } else if (c == -85) {
            handleSplitItem(h);
        } else if (c == -95) {
            handleSetNotice(h);
        } else if (c == -94) {
            handleAppointRole(h);
        } else if (c == -93) {
            handleKickMember(h);
        } else if (c == -92) {
            handleLeaveClan();
        } else if (c == -91) {
            handleClanLevelUp();
        } else if (c == -90) {
            handleDonate(h);
        } else if (c == -89) {
            handleMaintenance(h);
        } else if (c == -62) {
            handleClanExpand();
        } else if (c == -61) {
            handleClanDistribute(h);
        } else if (c == -60) {
            handleClanSkillUse(h);
        } else if (c == -87) {
            handleClanInvite(h);
        } else {
            return false;
        }
        return true;
    }

    /**
     * In these payloads the first byte is the subcode itself. That is why the reads below start at
     * h[1] or use openStreamSkipping(h, 1).
     */
    static boolean handleCodeB(int c, byte[] h) throws Exception {
        if (c == -67) {
            handleSkillSet(h);
        } else if (c == -65) {
            handleSkillQuery(h);
        } else if (c == -105 || c == -104) {
            handleMoneyTransfer(c, h);
        } else if (c == -103) {
            // A missing argument byte selects slot 0.
            Inventory.selectSlot(h == null || h.length <= 1 ? 0 : h[1] & 255);
        } else if (c == -93) {
            setStatusByte(h == null || h.length <= 1 ? 0 : h[1] & 255);
        } else if (c == -85 || c == -84 || c == -77) {
            // These codes are only echoed back as a one-byte -30 packet.
            KhanhNguyen9872.enqueuePacket((byte) -30, new byte[]{(byte) c});
        } else if (c == -82 || c == -83) {
            DataInputStream src = openStreamSkipping(h, 1);
            String name = src.available() > 0 ? src.readUTF() : "";
            ByteArrayOutputStream bufs = new ByteArrayOutputStream(name.length() + 4);
            DataOutputStream ds = new DataOutputStream(bufs);
            ds.writeByte(c);
            ds.writeUTF(name);
            ds.flush();
            KhanhNguyen9872.enqueuePacket((byte) -30, bufs.toByteArray());
        } else if (c == -88) {
            setTradeFlagOn();
        } else if (c == -79) {
            // Code -79 reconnects only a dead character. A living one gets a message instead.
            if (KhanhNguyen9872.currentPlayer().dead) {
                KhanhNguyen9872.reconnectPlayer();
            } else {
                KhanhNguyen9872.sendMessage("Nhân vật đang sống.");
            }
        } else if (c == -63 || c == -62 || c == -61 || c == -60) {
            // Without a clan, this path creates one named "Offline" through createClan, so the
            // level and currency checks there still apply.
            if (KhanhNguyen9872.currentPlayer().questFlags[0] > 0) {
                KhanhNguyen9872.sendMessage("Gia tộc hiện chỉ có một thành viên.");
            } else {
                createClan("Offline");
            }
        } else if (c == -76) {
            setTradeFlagOn();
            // The on/off state comes from the byte after the subcode. A missing byte means off.
            boolean enabled = h != null && h.length > 1 && h[1] != 0;
            KhanhNguyen9872.enqueuePacket((byte) -30, new byte[]{-76, (byte) (enabled ? 1 : 0)});
        } else if (c == -86 || c == -87) {
            KhanhNguyen9872.sendMessage("Tổ đội chỉ có một thành viên.");
        } else {
            return false;
        }
        return true;
    }

    /**
     * For code -22 the payload starts with an extra UTF string, which is skipped before the text
     * is read. An empty -22 payload is dropped. The echo uses the same code. For -23 the text is
     * preceded by the player's int index; for the other codes it is preceded by the player's name.
     */
    private static void forwardChatWithName(byte c, byte[] h) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        DataInputStream src = openStreamSkipping(h, 0);
        String text;
        if (c == -22) {
            if (src.available() <= 0) {
                return;
            }
            src.readUTF();
            text = src.available() > 0 ? src.readUTF() : "";
        } else {
            text = src.available() > 0 ? src.readUTF() : "";
        }
        ByteArrayOutputStream bufs = new ByteArrayOutputStream(text.length() + me.playerName.length() + 8);
        DataOutputStream ds = new DataOutputStream(bufs);
        if (c == -23) {
            ds.writeInt(KhanhNguyen9872.getCurrentIndex());
        } else {
            ds.writeUTF(me.playerName);
        }
        ds.writeUTF(text);
        ds.flush();
        KhanhNguyen9872.enqueuePacket(c, bufs.toByteArray());
    }

    /**
     * Sets the trading flag, saves, and sends packet 82: a false boolean, the player index, the
     * level byte and the name.
     */
    private static void setTradeFlagOn() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        me.questFlags[tradeFlagSlot] = 1;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        ByteArrayOutputStream bufs = new ByteArrayOutputStream(me.playerName.length() + 12);
        DataOutputStream ds = new DataOutputStream(bufs);
        ds.writeBoolean(false);
        ds.writeInt(KhanhNguyen9872.getCurrentIndex());
        ds.writeByte(me.level);
        ds.writeUTF(me.playerName);
        ds.flush();
        KhanhNguyen9872.enqueuePacket((byte) 82, bufs.toByteArray());
    }

    // The trade flag that setTradeFlagOn sets and code 83 clears.
    static boolean isTrading() {
        return KhanhNguyen9872.currentPlayer().questFlags[tradeFlagSlot] != 0;
    }

    /**
     * Replaces only the low 8 bits of the packed entry. For example, a flag of 0x0305 set to
     * status 7 becomes 0x0307, keeping the secondary value 3.
     */
    private static void setStatusByte(int status) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        me.questFlags[equipSlotStatus] = (me.questFlags[equipSlotStatus] & -256) | (status & 255);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        int index = KhanhNguyen9872.getCurrentIndex();
        byte[] packet = new byte[6];
        packet[0] = -92;
        // Big-endian index bytes, the same layout DataOutputStream.writeInt would produce, placed
        // after the -92 subcode and followed by the status.
        packet[1] = (byte) (index >>> 24);
        packet[2] = (byte) (index >>> 16);
        packet[3] = (byte) (index >>> 8);
        packet[4] = (byte) index;
        packet[5] = (byte) status;
        KhanhNguyen9872.enqueuePacket((byte) -30, packet);
    }

    /**
     * Public wrapper around setStatusByte, which also saves, refreshes and sends the -30 notice.
     */
    static void applyStatus(int status) throws Exception {
        setStatusByte(status);
    }

    /**
     * Clears the low status byte without sending any packet, unlike setStatusByte. A null
     * character is ignored.
     */
    static void clearStatusByte(KhanhNguyen9872.Character c) {
        if (c == null) {
            return;
        }
        c.questFlags[equipSlotStatus] &= -256;
        KhanhNguyen9872.markDirty();
    }

    static int getStatusByte(KhanhNguyen9872.Character c) {
        return c == null ? 0 : c.questFlags[equipSlotStatus] & 255;
    }

    /**
     * Extracts bits 8 to 15 of the packed entry. A null character reads as 0.
     */
    static int getSecondaryStatus(KhanhNguyen9872.Character c) {
        return c == null ? 0 : (c.questFlags[equipSlotStatus] >>> 8) & 255;
    }

    /**
     * Adds delta and clamps the result to 0..15. For example, 14 + 3 gives 15 and 2 - 5 gives 0.
     * The rewrite keeps the low status byte and clears any bits above 15.
     */
    static void adjustSecondaryStatus(int delta) {
        KhanhNguyen9872.Character c = KhanhNguyen9872.currentPlayer();
        int next = getSecondaryStatus(c) + delta;
        if (next < 0) {
            next = 0;
        }
        if (next > 15) {
            next = 15;
        }
        c.questFlags[equipSlotStatus] = (c.questFlags[equipSlotStatus] & 255) | (next << 8);
        KhanhNguyen9872.markDirty();
    }

    /**
     * After the subcode, the payload is a UTF key, an int length from 0 to 64, and that many
     * bytes. The target array is first filled with -1 and then overwritten with as much of the
     * value as fits. For example, a 10-byte target and a 4-byte value give the 4 bytes followed by
     * six -1 bytes. An unknown key leaves everything untouched.
     */
    private static void handleSkillSet(byte[] h) throws Exception {
        DataInputStream src = openStreamSkipping(h, 1);
        if (src.available() <= 0) {
            return;
        }
        String key = src.readUTF();
        int length = src.readInt();
        if (length < 0 || length > 64 || src.available() < length) {
            return;
        }
        byte[] value = new byte[length];
        src.readFully(value);
        // The arrays returned are the player's own arrays, so the writes below change player state
        // directly.
        byte[] current = getSkillBytes(key);
        if (current == null) {
            return;
        }
        for (int i = 0; i < current.length; i++) {
            current[i] = -1;
        }
        System.arraycopy(value, 0, current, 0, Math.min(value.length, current.length));
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * Replies with a -30 packet holding subcode -65, the key, an int length, the bytes and a
     * trailing zero byte. An unknown key is answered with length 0.
     */
    private static void handleSkillQuery(byte[] h) throws Exception {
        DataInputStream src = openStreamSkipping(h, 1);
        String key = src.available() > 0 ? src.readUTF() : "";
        byte[] current = getSkillBytes(key);
        if (current == null) {
            current = new byte[0];
        }
        ByteArrayOutputStream bufs = new ByteArrayOutputStream(current.length + key.length() + 10);
        DataOutputStream ds = new DataOutputStream(bufs);
        ds.writeByte(-65);
        ds.writeUTF(key);
        ds.writeInt(current.length);
        ds.write(current);
        ds.writeByte(0);
        ds.flush();
        KhanhNguyen9872.enqueuePacket((byte) -30, bufs.toByteArray());
    }

    /**
     * Maps the three accepted keys to the player's arrays. Any other key, including null, gives
     * null, which the callers treat as "nothing to do".
     */
    private static byte[] getSkillBytes(String key) {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if ("KSkill".equals(key)) {
            return me.kSkillData;
        } else if ("OSkill".equals(key)) {
            return me.oSkillData;
        } else if ("CSkill".equals(key)) {
            return me.mailIds;
        } else {
            return null;
        }
    }

    /**
     * Code -104 moves coins from chestCoins into the wallet, and code -105 moves them from the
     * wallet into chestCoins. The amount is reduced so that the destination does not go above
     * 2,000,000,000. For example, with amountA at 1,999,999,000, a -104 request for 5,000 is cut
     * to 1,000 and succeeds if the chest holds at least that much. The -30 reply carries the
     * subcode and the amount actually moved, which can be 0 when the destination is already at the
     * cap.
     */
    private static void handleMoneyTransfer(int c, byte[] h) throws Exception {
        DataInputStream src = openStreamSkipping(h, 1);
        int amount = src.available() >= 4 ? src.readInt() : 0;
        if (amount <= 0) {
            return;
        }
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        int moved;
        if (c == -104) {
            long capped = amount;
            // The sum is done in long so that amount plus the balance cannot overflow an int
            // before the comparison.
            if (capped + me.amountA > 2_000_000_000L) {
                capped = 2_000_000_000L - me.amountA;
            }
            if (capped < 0) {
                return;
            }
            if (capped > me.chestCoins) {
                KhanhNguyen9872.sendMessage("Số xu ở rương không đủ.");
                return;
            }
            moved = (int) capped;
            me.chestCoins -= moved;
            CurrencyWallet.addAmountA(moved);
        } else {
            long capped = amount;
            if (capped + me.chestCoins > 2_000_000_000L) {
                capped = 2_000_000_000L - me.chestCoins;
            }
            if (capped < 0) {
                return;
            }
            if (capped > me.amountA) {
                KhanhNguyen9872.sendMessage("Số xu ở hành trang không đủ.");
                return;
            }
            moved = (int) capped;
            // The wallet is changed through CurrencyWallet.spend. If it refuses, nothing is moved
            // and no reply is sent.
            if (!CurrencyWallet.spend(moved, 0L, 0L)) {
                return;
            }
            me.chestCoins = CurrencyWallet.clampToInt((long) me.chestCoins + moved);
        }
        if (moved > 0) {
            KhanhNguyen9872.refreshState();
        }
        ByteArrayOutputStream bufs = new ByteArrayOutputStream(5);
        DataOutputStream ds = new DataOutputStream(bufs);
        ds.writeByte(c);
        ds.writeInt(moved);
        ds.flush();
        KhanhNguyen9872.enqueuePacket((byte) -30, bufs.toByteArray());
        if (moved > 0) {
            CurrencyWallet.sendWalletState();
        }
    }

    /**
     * Builds packet 93, the player's info sheet. The short fields pass through clampToShort. The
     * clan name is written only when the clan level is above 0, and defaults to "Offline". A byte
     * 4 follows it only when the name is non-empty, so readers must branch on the name. Then come
     * 11 level shorts, three flag bytes and two zero bytes, and two blocks of 16 entries. Each
     * entry is a short id, plus two bytes only when the id is not negative.
     */
    private static void sendPlayerInfo() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        ItemStats.StatSummary stats = ItemStats.getStats(me);
        ByteArrayOutputStream out = new ByteArrayOutputStream(220);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeInt(KhanhNguyen9872.getCurrentIndex());
        bout.writeUTF(me.playerName);
        bout.writeShort(Inventory.getAttackBonus(me));
        bout.writeByte(me.gender);
        bout.writeByte(me.entityY);
        bout.writeByte(getSecondaryStatus(me));
        bout.writeInt(me.hp);
        bout.writeInt(stats.maxHp);
        bout.writeInt(me.mp);
        bout.writeInt(stats.maxMp);
        bout.writeByte(stats.moveSpeed);
        bout.writeShort(clampToShort(stats.fireResist));
        bout.writeShort(clampToShort(stats.iceResist));
        bout.writeShort(clampToShort(stats.lightningResist));
        bout.writeInt(stats.maxDamage);
        bout.writeInt(stats.expBonus);
        bout.writeShort(clampToShort(stats.attackRating));
        bout.writeShort(clampToShort(stats.criticalRating));
        bout.writeShort(clampToShort(stats.evasionRating));
        bout.writeShort(clampToShort(stats.regenBonus));
        bout.writeShort(clampToShort(stats.petBonus));
        bout.writeShort(clampToShort(stats.reserved));
        bout.writeByte(me.level);
        bout.writeShort(321);
        String clanName = me.questFlags[0] > 0
                ? (me.displayName == null || me.displayName.length() == 0 ? "Offline" : me.displayName) : "";
        bout.writeUTF(clanName);
        if (clanName.length() > 0) {
            bout.writeByte(4);
        }
        for (int i = 0; i < 11; i++) {
            short itemId = i < me.equipIds.length ? me.equipIds[i] : -1;
            // Each level value is the item's base level plus the unsigned upgrade byte. Empty or
            // missing slots send 0.
            int value = itemId < 0 ? 0 : Inventory.itemLevel(itemId) + (me.equipLevels[i] & 255);
            bout.writeShort(value);
        }
        bout.writeByte(me.questFlags[2]);
        bout.writeByte(me.questFlags[11]);
        bout.writeByte(me.questFlags[5]);
        bout.writeByte(0);
        bout.writeByte(0);
        for (int i = 0; i < 16; i++) {
            // Positions past the end of the array are sent as id -1 with no extra bytes.
            short itemId = i < me.equipIds.length ? me.equipIds[i] : -1;
            bout.writeShort(itemId);
            if (itemId < 0) {
                continue;
            }
            bout.writeByte(me.equipLevels[i]);
            bout.writeByte(me.equipGrades[i]);
        }
        for (int i = 0; i < 16; i++) {
            short petId = i < me.fashionIds.length ? me.fashionIds[i] : -1;
            bout.writeShort(petId);
            if (petId < 0) {
                continue;
            }
            bout.writeByte(me.fashionTypes[i]);
            bout.writeByte(me.fashionSources[i]);
        }
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) 93, out.toByteArray());
    }

    /**
     * Limits a value to 0..32767 so that it fits a signed short without wrapping. For example, -5
     * gives 0 and 40000 gives 32767.
     */
    private static short clampToShort(int value) {
        return (short) Math.max(0, Math.min(32767, value));
    }

    /**
     * The payload is a four-byte int, which is read and discarded, then an unsigned slot byte, so
     * at least 5 bytes are needed. Packet 94 carries the slot, expiry, type code, grade and then
     * the key/value pairs. The pair count is not written, so the pairs run to the end of the
     * packet.
     */
    private static void sendItemDetail(byte[] h) throws Exception {
        if (h == null || h.length < 5) {
            return;
        }
        DataInputStream src = new DataInputStream(new ByteArrayInputStream(h));
        src.readInt();
        int slot = src.readUnsignedByte();
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (slot < 0 || slot >= me.equipIds.length || me.equipIds[slot] < 0) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(100);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeByte(slot);
        bout.writeLong(me.equipExpiry[slot]);
        bout.writeInt(Inventory.getTypeCode(me.equipIds[slot] & 65535));
        bout.writeByte(me.equipGrades[slot]);
        int attributeCount = me.equipGemCounts[slot] & 255;
        for (int i = 0; i < attributeCount; i++) {
            bout.writeByte(me.equipGemKeys[slot][i]);
            bout.writeInt(me.equipGemValues[slot][i]);
        }
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) 94, out.toByteArray());
    }

    /**
     * Lists a bag item for sale. The payload is an unsigned slot byte and an int price. The checks
     * run in this order: the slot holds an item, the price is between 1 and 100,000,000, the item
     * is not locked and has no positive expiry, its id is outside the non-trade range, a free
     * listing slot exists, and the fee can be paid. Because the fee comes last, a rejected listing
     * costs nothing. The reply, packet 102, carries the slot and the new wallet balance.
     */
    private static void handleSellItem(byte[] h) throws Exception {
        if (h == null || h.length < 5) {
            return;
        }
        DataInputStream src = new DataInputStream(new ByteArrayInputStream(h));
        int slot = src.readUnsignedByte();
        int price = src.readInt();
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (slot >= me.itemIds.length || me.itemIds[slot] < 0) {
            return;
        }
        if (price <= 0) {
            KhanhNguyen9872.sendMessage("Giá xu phải lớn hơn 0 xu.");
            return;
        }
        if (price > MAX_PRICE) {
            KhanhNguyen9872.sendMessage("Giá xu tối đa là 100.000.000 xu.");
            return;
        }
        if (me.itemLocked[slot] || me.itemExpiry[slot] > 0L) {
            KhanhNguyen9872.sendMessage("Chỉ bán được vật phẩm không khóa và không có hạn sử dụng.");
            return;
        }
        int itemId = me.itemIds[slot] & 65535;
        if (itemId >= NON_TRADE_MIN_ID && itemId <= NON_TRADE_MAX_ID) {
            KhanhNguyen9872.sendMessage("Không thể giao vật phẩm này, chỉ có thể bán.");
            return;
        }
        int free = Inventory.findFreeSlot(me.skillLevels);
        if (free < 0) {
            KhanhNguyen9872.sendMessage("Mỗi người chỉ có thể bán tối đa 10 vật phẩm.");
            return;
        }
        if (!CurrencyWallet.spend(SALE_FEE, 0L, 0L)) {
            KhanhNguyen9872.sendMessage("Phí bán vật phẩm là 100.000 xu.");
            return;
        }
        // Copies the bag entry into the listing slot with the new price and a one-day expiry. Gem
        // and skill options are copied in the opposite direction from moveItemToBag.
        me.skillLevels[free] = me.itemIds[slot];
        me.skillCosts[free] = me.itemCounts[slot];
        me.skillFlagsA[free] = me.slotLevels[slot];
        me.skillFlagsB[free] = me.itemFlagsB[slot];
        me.skillTimes[free] = price;
        me.skillExpiries[free] = System.currentTimeMillis() + MILLIS_PER_DAY;
        KhanhNguyen9872.copyGemSlot(me.slotCounts, me.slotTypes, me.slotValues, slot,
                me.optionCountsB, me.optionGemKeys, me.optionAmountsB, free);
        KhanhNguyen9872.copySkillSlot(me.indexQueueCount, me.mapPacketKinds, me.bagSkillLevels, slot,
                me.skillOptionCounts, me.skillOptionIds, me.skillOptionValues, free);
        // The bag slot is cleared only after everything has been copied out of it.
        Inventory.clearSlot(me, slot);
        me.questFlags[purchaseCountSlot]++;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        ByteArrayOutputStream out = new ByteArrayOutputStream(5);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeByte(slot);
        bout.writeInt(me.amountA);
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) 102, out.toByteArray());
    }

    /**
     * A listing slot is live when its index is in range, it holds an item, its price is positive
     * and it has not expired. A slot of -1, produced from id 0, fails the range check.
     */
    private static boolean isItemActive(KhanhNguyen9872.Character me, int slot, long now) {
        return slot >= 0 && slot < me.skillLevels.length && me.skillLevels[slot] >= 0
                && me.skillTimes[slot] > 0 && me.skillExpiries[slot] > now;
    }

    /**
     * Rounds up to whole seconds and caps at Integer.MAX_VALUE. For example, 1,500 ms left gives 2
     * and exactly 1,000 ms gives 1. Expired listings give 0.
     */
    private static int remainingSeconds(KhanhNguyen9872.Character me, int slot, long now) {
        long diff = me.skillExpiries[slot] - now;
        if (diff <= 0L) {
            return 0;
        }
        long seconds = (diff + 999L) / 1000L;
        return seconds > 2147483647L ? 2147483647 : (int) seconds;
    }

    /**
     * Maps inventory categories to the 0..11 range that sendItemsByCategory accepts. Category 26
     * becomes 0, categories 0 to 9 become 1 to 10, and everything else becomes 11.
     */
    static int itemCategory(short itemId) throws Exception {
        int type = Inventory.getCategory(itemId & 65535);
        if (type == 26) {
            return 0;
        }
        if (type >= 0 && type <= 9) {
            return type + 1;
        }
        return 11;
    }

    /**
     * Reads the first four bytes as a big-endian int. A payload shorter than 4 bytes, or a value
     * of 0 or less, gives -1.
     */
    private static int readPositiveInt(byte[] h) throws Exception {
        if (h == null || h.length < 4) {
            return -1;
        }
        int value = new DataInputStream(new ByteArrayInputStream(h)).readInt();
        return value > 0 ? value : -1;
    }

    /**
     * Ids are first offered to the saved store. Any other id is treated as a 1-based own listing:
     * id 3 means slot 2. Packet 104 carries the id and the type code. Only for items that have
     * options, it adds two flag bytes and the option pairs.
     */
    private static void handleItemInfoRequest(byte[] h) throws Exception {
        int id = readPositiveInt(h);
        long now = System.currentTimeMillis();
        if (BossSaveStore.isValidSlot(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(96);
            DataOutputStream bout = new DataOutputStream(out);
            if (!BossSaveStore.exportItem(id, bout, now)) {
                KhanhNguyen9872.sendMessage("Vật phẩm đã bán hoặc hết hạn.");
                return;
            }
            bout.flush();
            KhanhNguyen9872.enqueuePacket((byte) 104, out.toByteArray());
            return;
        }
        int slot = id > 0 ? id - 1 : -1;
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isItemActive(me, slot, now)) {
            KhanhNguyen9872.sendMessage("Vật phẩm đã bán hoặc hết hạn.");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(96);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeInt(slot + 1);
        bout.writeInt(Inventory.getTypeCode(me.skillLevels[slot] & 65535));
        if (Inventory.hasOptions(me.skillLevels[slot] & 65535)) {
            bout.writeByte(me.skillFlagsA[slot]);
            bout.writeByte(me.skillFlagsB[slot]);
            int count = me.optionCountsB[slot] & 255;
            for (int i = 0; i < count; i++) {
                bout.writeByte(me.optionGemKeys[slot][i]);
                bout.writeInt(me.optionAmountsB[slot][i]);
            }
        }
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) 104, out.toByteArray());
    }

    /**
     * For an own listing, this takes the item back into the bag and sends packet 126 with one zero
     * byte. Ids that belong to the saved store are bought through settleExpiredSale instead.
     */
    private static void handleItemUse(byte[] h) throws Exception {
        int id = readPositiveInt(h);
        long now = System.currentTimeMillis();
        if (BossSaveStore.isValidSlot(id)) {
            settleExpiredSale(id, now);
            return;
        }
        int slot = id > 0 ? id - 1 : -1;
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isItemActive(me, slot, now)) {
            KhanhNguyen9872.sendMessage("Vật phẩm đã bán hoặc hết hạn.");
            return;
        }
        if (!moveItemToBag(me, slot)) {
            KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
            return;
        }
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.enqueuePacket((byte) 126, new byte[1]);
    }

    /**
     * Reads the stored item, count and price, and gives up if any of them is missing. The order of
     * steps is: check the coins, add the item to the bag, consume the stored record, and only then
     * take the coins.
     */
    private static void settleExpiredSale(int id, long now) throws Exception {
        int itemId = BossSaveStore.getItemId(id, now);
        int count = BossSaveStore.getItemCount(id, now);
        int cost = BossSaveStore.getItemPrice(id, now);
        if (itemId < 0 || count < 1 || cost < 1) {
            KhanhNguyen9872.sendMessage("Vật phẩm đã bán hoặc hết hạn.");
            return;
        }
        if (!CurrencyWallet.canAfford(cost, 0L, 0L)) {
            KhanhNguyen9872.sendMessage("Bạn không đủ xu.");
            return;
        }
        if (Inventory.addItemWithOptions(itemId, count, false, (byte) 0, (byte) 0, -1L,
                BossSaveStore.getItemOptionsA(id), BossSaveStore.getItemOptionsB(id)) < 0) {
            KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
            return;
        }
        if (!BossSaveStore.consumeSaved(id, now)) {
            KhanhNguyen9872.sendMessage("Vật phẩm đã bán hoặc hết hạn.");
            return;
        }
        CurrencyWallet.spend(cost, 0L, 0L);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.enqueuePacket((byte) 126, new byte[1]);
    }

    /**
     * A simulated buyer takes one own listing. The scan starts at the name's hash (with the sign
     * bit masked off) modulo the slot count and wraps around. For example, with 10 slots and a
     * masked hash of 1234, it checks slots 4 to 9 and then 0 to 3. A null name starts at 0. The
     * first live listing past the grace period is removed and its price is credited to the wallet.
     */
    static boolean tryBuyFromShop(String name, long now) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        int start = name == null ? 0 : (name.hashCode() & Integer.MAX_VALUE) % me.skillLevels.length;
        int chosen = -1;
        for (int step = 0; step < me.skillLevels.length; step++) {
            int slot = (start + step) % me.skillLevels.length;
            if (!isItemActive(me, slot, now)) {
                continue;
            }
            // The listing time is recovered from the one-day expiry that handleSellItem set.
            long listedAt = me.skillExpiries[slot] - MILLIS_PER_DAY;
            if (now - listedAt < GRACE_MILLIS) {
                continue;
            }
            chosen = slot;
            break;
        }
        if (chosen < 0) {
            return false;
        }
        int cost = me.skillTimes[chosen];
        KhanhNguyen9872.resetOptionSlot(me, chosen);
        CurrencyWallet.addAmountA(cost);
        me.questFlags[purchaseCountSlot]++;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.sendCommand(new StringBuffer(String.valueOf(name == null ? "Một ninja" : name))
                .append(" đã mua vật phẩm ở gian hàng Shinwa.").toString());
        return true;
    }

    /**
     * Picks the listing a buyer of the given level and budget would want: price 1..budget,
     * category 0..9 with options, and required level at most level + 10. The highest required
     * level wins, and a tie goes to the lower price. The sold listing is cleared and paid out. The
     * result packs the item id in the low bits, flagsA shifted by 12 and flagsB shifted by 20. For
     * example, id 500, flagsA 3 and flagsB 1 give 500 + 12288 + 1048576 = 1061364. It returns -1
     * when nothing qualifies.
     */
    static int findBestItemFor(String name, int level, int budget, long now) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        int chosen = -1;
        int chosenLevel = -1;
        int chosenCost = Integer.MAX_VALUE;
        for (int i = 0; i < me.skillLevels.length; i++) {
            if (!isItemActive(me, i, now)) {
                continue;
            }
            if (now - (me.skillExpiries[i] - MILLIS_PER_DAY) < GRACE_MILLIS) {
                continue;
            }
            int cost = me.skillTimes[i];
            if (cost <= 0 || cost > budget) {
                continue;
            }
            int typeId = me.skillLevels[i] & 65535;
            int type = Inventory.getCategory(typeId);
            if (type < 0 || type > 9 || !Inventory.hasOptions(typeId)) {
                continue;
            }
            int reqLevel = Inventory.itemLevel(typeId);
            if (reqLevel > level + 10) {
                continue;
            }
            // For example, candidates with level 30 at price 500 and level 30 at price 400 resolve
            // to the 400 one, but a level 31 candidate beats both whatever its price.
            if (reqLevel > chosenLevel || (reqLevel == chosenLevel && cost < chosenCost)) {
                chosen = i;
                chosenLevel = reqLevel;
                chosenCost = cost;
            }
        }
        if (chosen < 0) {
            return -1;
        }
        int packed = (me.skillLevels[chosen] & 65535)
                | ((me.skillFlagsA[chosen] & 255) << 12)
                | ((me.skillFlagsB[chosen] & 255) << 20);
        KhanhNguyen9872.resetOptionSlot(me, chosen);
        CurrencyWallet.addAmountA(chosenCost);
        me.questFlags[purchaseCountSlot]++;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.sendCommand(new StringBuffer(String.valueOf(name == null ? "Một ninja" : name))
                .append(" đã mua vật phẩm phù hợp ở gian hàng Shinwa.").toString());
        return packed;
    }

    /**
     * Accepts a gift only when the player has a clan, the sender is a saved member and the item id
     * has a category. Amount and price are raised to at least 1. The item is stacked into the clan
     * warehouse. The price is added to both clan counters and logged, and then every clan view is
     * resent. It returns false, changing nothing, when the warehouse is full.
     */
    static boolean handleGiftBuy(String sender, int itemId, int amount, int price) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isInClan(me) || !BossSaveStore.isMember(sender) || itemId < 0 || Inventory.getCategory(itemId) < 0) {
            return false;
        }
        if (amount < 1) {
            amount = 1;
        }
        if (price < 1) {
            price = 1;
        }
        int slot = addOrStackItem(me, itemId, amount, false, (byte) 0, (byte) 0, -1, null, null);
        if (slot < 0) {
            return false;
        }
        int total = me.questFlags[103];
        int recent = me.questFlags[104];
        // The additions stop at Integer.MAX_VALUE instead of overflowing. The test total > MAX -
        // price catches this without computing the sum.
        me.questFlags[103] = total > Integer.MAX_VALUE - price ? Integer.MAX_VALUE : total + price;
        me.questFlags[104] = recent > Integer.MAX_VALUE - price ? Integer.MAX_VALUE : recent + price;
        appendClanLog(me, sender, 2, price);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendWarehouse();
        sendClanInfo();
        sendClanMembers();
        sendClanNotice();
        return true;
    }


    /**
     * Walks the listing table and returns every expired, non-empty listing to the bag, whatever
     * its price. It stops at the first listing that does not fit, so with a full bag the count
     * covers only the listings moved before that point.
     */
    private static int collectExpired(KhanhNguyen9872.Character me, long now) throws Exception {
        int collected = 0;
        for (int i = 0; i < me.skillLevels.length; i++) {
            if (me.skillLevels[i] < 0 || me.skillExpiries[i] > now) {
                continue;
            }
            if (!moveItemToBag(me, i)) {
                break;
            }
            collected++;
        }
        if (collected > 0) {
            KhanhNguyen9872.markDirty();
            KhanhNguyen9872.refreshState();
        }
        return collected;
    }

    /**
     * Copies a listing into the first free bag slot as unlocked and with no expiry, copies its gem
     * and skill options, then resets the listing slot and initialises the bag slot. When the bag
     * is full it returns false and leaves the listing as it was.
     */
    private static boolean moveItemToBag(KhanhNguyen9872.Character me, int fromSlot) throws Exception {
        int free = Inventory.findFreeSlot(me.itemIds);
        if (free < 0) {
            return false;
        }
        me.itemIds[free] = me.skillLevels[fromSlot];
        me.itemCounts[free] = me.skillCosts[fromSlot];
        me.itemLocked[free] = false;
        me.slotLevels[free] = me.skillFlagsA[fromSlot];
        me.itemFlagsB[free] = me.skillFlagsB[fromSlot];
        me.itemExpiry[free] = -1L;
        KhanhNguyen9872.copyGemSlot(me.optionCountsB, me.optionGemKeys, me.optionAmountsB, fromSlot,
                me.slotCounts, me.slotTypes, me.slotValues, free);
        KhanhNguyen9872.copySkillSlot(me.skillOptionCounts, me.skillOptionIds, me.skillOptionValues, fromSlot,
                me.indexQueueCount, me.mapPacketKinds, me.bagSkillLevels, free);
        KhanhNguyen9872.resetOptionSlot(me, fromSlot);
        Inventory.initSlot(free);
        return true;
    }

    /**
     * The payload is a skipped subcode byte, an unsigned slot byte and an int amount. The amount
     * must be at least 1 and strictly below the stack size, so the source keeps at least one. For
     * example, a stack of 10 split by 3 leaves 7 and creates a new stack of 3 that copies the
     * lock, expiry and options. Packet 8 reports both slots with their ids and counts.
     */
    private static void handleSplitItem(byte[] h) throws Exception {
        if (h == null || h.length < 6) {
            return;
        }
        DataInputStream src = new DataInputStream(new ByteArrayInputStream(h));
        src.readByte();
        int slot = src.readUnsignedByte();
        int amount = src.readInt();
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (slot >= me.itemIds.length || me.itemIds[slot] < 0 || amount <= 0
                || amount >= (me.itemCounts[slot] & 65535)
                || Inventory.getCategory(me.itemIds[slot]) < 0) {
            return;
        }
        int free = Inventory.findFreeSlot(me.itemIds);
        if (free < 0) {
            KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
            return;
        }
        me.itemIds[free] = me.itemIds[slot];
        me.itemCounts[free] = (short) amount;
        me.itemLocked[free] = me.itemLocked[slot];
        me.slotLevels[free] = me.slotLevels[slot];
        me.itemFlagsB[free] = me.itemFlagsB[slot];
        me.itemExpiry[free] = me.itemExpiry[slot];
        KhanhNguyen9872.copyGemSlot(me.slotCounts, me.slotTypes, me.slotValues, slot,
                me.slotCounts, me.slotTypes, me.slotValues, free);
        KhanhNguyen9872.copySkillSlot(me.indexQueueCount, me.mapPacketKinds, me.bagSkillLevels, slot,
                me.indexQueueCount, me.mapPacketKinds, me.bagSkillLevels, free);
        me.itemCounts[slot] = (short) ((me.itemCounts[slot] & 65535) - amount);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        ByteArrayOutputStream out = new ByteArrayOutputStream(8);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeByte(free);
        bout.writeShort(me.itemIds[free]);
        bout.writeShort(amount);
        bout.writeByte(slot);
        bout.writeShort(me.itemCounts[slot]);
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) 8, out.toByteArray());
    }

    /**
     * With no clan yet, this needs level 40 and 10000 of currency C, then resets the clan
     * counters, names and gems, writes the first log entry and grants territory entries. With an
     * existing clan it only renames, at no cost. A blank name becomes "Offline". The reply is -28
     * with subcode -96, the name and the current amountC.
     */
    private static void createClan(String n) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        String name = n == null ? "" : n.trim();
        if (name.length() == 0) {
            name = "Offline";
        }
        if (me.questFlags[0] <= 0) {
            if (me.level < 40) {
                KhanhNguyen9872.sendMessage("Yêu cầu trình độ đạt cấp 40.");
                return;
            }
            // The balance is checked first, so spend is only called when the player can afford it.
            if (CurrencyWallet.getAmountC() < 10000 || !CurrencyWallet.spend(0L, 0L, 10000L)) {
                KhanhNguyen9872.sendMessage("Bạn không đủ 10000 lượng.");
                return;
            }
            me.questFlags[0] = 1;
            me.questFlags[103] = 0;
            me.questFlags[104] = 0;
            me.questFlags[111] = 0;
            me.questFlags[112] = 0;
            me.title = "";
            me.status = "";
            me.note = "";
            KhanhNguyen9872.resetAllGems(me);
            appendClanLog(me, "", 0, 0);
            ClanTerritory.grantEntries();
        }
        me.displayName = name;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        BossSaveStore.saveOwnerInfo();
        ByteArrayOutputStream out = new ByteArrayOutputStream(24);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeByte(-96);
        bout.writeUTF(name);
        bout.writeInt(me.amountC);
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, out.toByteArray());
    }

    /**
     * Hyphens become spaces before trimming, and the comparison ignores case. For example,
     * "tuan-thu" turns into "tuan thu" and is accepted.
     */
    private static void redeemGiftCode(String code) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        String value = code.replace('-', ' ').trim();
        if (!"TUAN THU".equalsIgnoreCase(value) && !"TUANTHU".equalsIgnoreCase(value)
                && !"OFFLINE".equalsIgnoreCase(value)) {
            KhanhNguyen9872.sendMessage("Mã quà tặng không tồn tại hoặc đã hết hạn.");
            return;
        }
        if (me.questFlags[giftCodeSlot] != 0) {
            KhanhNguyen9872.sendMessage("Nhân vật đã nhận mã quà tặng này.");
            return;
        }
        // The redeemed flag is set and saved before the items are added.
        me.questFlags[giftCodeSlot] = 1;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        Inventory.addItem(228, 1, true, (byte) 0, (byte) 0);
        Inventory.addItem(545, 10, true, (byte) 0, (byte) 0);
        Inventory.addItem(652, 1, true, (byte) 0, (byte) 0);
        Inventory.addItem(653, 1, true, (byte) 0, (byte) 0);
        Inventory.addItem(654, 1, true, (byte) 0, (byte) 0);
        Inventory.addItem(655, 1, true, (byte) 0, (byte) 0);
        KhanhNguyen9872.sendMessage("Đã nhận quà Tuân Thủ vào hành trang.");
    }

    /**
     * Sends packet -28 with subcode -113 and the clan summary. It includes the member count (the
     * player plus the saved members), the level, and the experience against the next level's
     * requirement. It also carries the treasury, energy cap, upkeep, notice text and the counters
     * in questFlags 108, 109 and 112. Players without a clan get a message instead.
     */
    private static void sendClanInfo() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (me.questFlags[0] <= 0) {
            KhanhNguyen9872.sendMessage("Nhân vật chưa có gia tộc.");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(100);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeByte(-113);
        bout.writeUTF(me.displayName == null || me.displayName.length() == 0 ? "Offline" : me.displayName);
        bout.writeUTF(me.playerName);
        bout.writeUTF(me.status == null ? "" : me.status);
        bout.writeShort(1 + BossSaveStore.getMemberCount());
        bout.writeByte(me.questFlags[108]);
        bout.writeByte(me.questFlags[0]);
        bout.writeInt(me.questFlags[103]);
        // Uses the same requirement as handleClanLevelUp, so the client shows the exact threshold
        // for the next level.
        bout.writeInt(ItemUsage.experienceForLevel(Math.max(1, me.questFlags[0])));
        bout.writeInt(me.questFlags[111]);
        bout.writeInt(calcMaxEnergy(me));
        bout.writeInt(calcClanUpkeep(me));
        bout.writeUTF("");
        bout.writeUTF(new StringBuffer("Thông báo: ").append(me.title == null ? "" : me.title).toString());
        bout.writeInt(me.questFlags[109]);
        bout.writeByte(me.questFlags[112]);
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, out.toByteArray());
    }

    /**
     * The player is written first, with role byte 4, and the saved members follow from the store.
     */
    private static void sendClanMembers() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        ByteArrayOutputStream out = new ByteArrayOutputStream(50);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeByte(-112);
        bout.writeShort(1 + BossSaveStore.getMemberCount());
        bout.writeByte(me.entityY);
        bout.writeByte(me.level);
        bout.writeByte(4);
        bout.writeUTF(me.playerName);
        bout.writeInt(me.questFlags[104]);
        bout.writeBoolean(true);
        BossSaveStore.writeMembers(bout);
        bout.writeInt(0);
        BossSaveStore.writeMemberInfo(bout);
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, out.toByteArray());
    }

    /**
     * Sends the note field, which holds the log lines that appendClanLog builds.
     */
    private static void sendClanNotice() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        ByteArrayOutputStream out = new ByteArrayOutputStream(50);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeByte(-114);
        bout.writeUTF(me.note == null ? "" : me.note);
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, out.toByteArray());
    }

    /**
     * The warehouse lists the gem slots that hold an item with a positive count. countActiveSlots
     * applies the same filter up front so that the count byte matches the records. The pet section
     * writes the number of occupied pet slots and then each one's info. A Fishing update on any
     * slot is saved, and refreshState runs only after the packet has been queued.
     */
    private static void sendWarehouse() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        int count = countActiveSlots(me);
        ByteArrayOutputStream out = new ByteArrayOutputStream(3 + count * 4 + 90);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeByte(-111);
        bout.writeByte(count);
        for (int i = 0; i < me.gemLevels.length; i++) {
            if (me.gemLevels[i] < 0 || me.gemCosts[i] <= 0) {
                continue;
            }
            bout.writeShort(me.gemCosts[i]);
            bout.writeShort(me.gemLevels[i]);
        }
        int pets = countOwnedPets(me);
        boolean changed = false;
        bout.writeByte(pets);
        for (int slot = 0; slot < me.pets.length; slot++) {
            if (me.pets[slot] == 0L) {
                continue;
            }
            if (Fishing.tryOccupySlot(me, slot, System.currentTimeMillis())) {
                KhanhNguyen9872.markDirty();
                changed = true;
            }
            Fishing.writeSlotInfo(bout, me, slot);
        }
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, out.toByteArray());
        if (changed) {
            KhanhNguyen9872.refreshState();
        }
    }

    /**
     * The player is always the clan's only leader, so leaving is always refused.
     */
    private static void handleLeaveClan() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isInClan(me)) {
            KhanhNguyen9872.sendCommand("Bạn không trong gia tộc.");
            return;
        }
        KhanhNguyen9872.sendCommand("Bạn là tộc trưởng nên không thể rời.");
    }

    /**
     * Needs clan experience of at least experienceForLevel(level) and a treasury of at least the
     * upkeep. Both are deducted and the level goes up by one. For example, at level 12 the upkeep
     * is ((12 - 1) / 10 + 1) * 100000 + 500000 = 700,000.
     */
    private static void handleClanLevelUp() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isInClan(me)) {
            KhanhNguyen9872.sendCommand("Bạn không trong gia tộc.");
            return;
        }
        int current = Math.max(1, me.questFlags[0]);
        int required = ItemUsage.experienceForLevel(current);
        int requiredTreasury = calcClanUpkeep(me);
        if (me.questFlags[103] < required) {
            KhanhNguyen9872.sendCommand("Không đủ kình nghiệm nâng cấp gia tộc");
            return;
        }
        if (me.questFlags[111] < requiredTreasury) {
            KhanhNguyen9872.sendCommand("Ngân quỹ gia tộc không đủ");
            return;
        }
        me.questFlags[103] -= required;
        me.questFlags[0] = current + 1;
        me.questFlags[111] -= requiredTreasury;
        appendClanLog(me, me.playerName, 5, -requiredTreasury);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendClanInfo();
        KhanhNguyen9872.sendCommand(new StringBuffer("Gia tộc được lên cấp ")
                .append(current + 1).toString());
    }

    /**
     * Each of the five steps needs the clan level to be at least (step + 1) * 5 and costs the
     * matching table entry. For example, step 2 needs level 15 and 10,000,000 from the treasury.
     * From step 5 on, nothing happens.
     */
    private static void handleClanExpand() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isInClan(me)) {
            return;
        }
        int step = me.questFlags[112];
        if (step >= 5) {
            return;
        }
        if (me.questFlags[0] < (step + 1) * 5) {
            KhanhNguyen9872.sendCommand("Cấp độ gia tộc không đạt yêu cầu.");
            return;
        }
        int[] costs = {1000000, 5000000, 10000000, 20000000, 30000000};
        int cost = costs[step];
        if (me.questFlags[111] < cost) {
            KhanhNguyen9872.sendCommand("Ngân quỹ không đủ.");
            return;
        }
        me.questFlags[111] -= cost;
        me.questFlags[112] = step + 1;
        appendClanLog(me, me.playerName, 4, -cost);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendClanInfo();
    }

    /**
     * Moves 1,000 to 100,000,000 coins from the wallet into the clan treasury. The -90 reply
     * carries the new wallet balance, and then the info and notice are resent.
     */
    private static void handleDonate(byte[] h) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isInClan(me)) {
            return;
        }
        DataInputStream src = openStreamSkipping(h, 1);
        int amount = src.available() >= 4 ? src.readInt() : 0;
        if (amount < 1000 || amount > 100_000_000) {
            KhanhNguyen9872.sendMessage("Vui lòng nhập trong khoảng từ 1.000xu đến 100.000.000xu.");
            return;
        }
        if (!CurrencyWallet.spend(amount, 0L, 0L)) {
            KhanhNguyen9872.sendMessage("Bạn không đủ xu.");
            return;
        }
        me.questFlags[111] += amount;
        appendClanLog(me, me.playerName, 2, amount);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        ByteArrayOutputStream out = new ByteArrayOutputStream(5);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeByte(-90);
        bout.writeInt(me.amountA);
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, out.toByteArray());
        sendClanInfo();
        sendClanNotice();
        KhanhNguyen9872.sendCommand(new StringBuffer(String.valueOf(me.playerName))
                .append(" đóng góp vào ngân quỹ ").append(amount).append(" xu").toString());
    }

    /**
     * Consumes the optional int argument and only reports that the feature is under maintenance.
     */
    private static void handleMaintenance(byte[] h) throws Exception {
        DataInputStream src = openStreamSkipping(h, 1);
        if (src.available() >= 4) {
            src.readInt();
        }
        if (isInClan(KhanhNguyen9872.currentPlayer())) {
            KhanhNguyen9872.sendCommand("Tính năng đang bảo trì.");
        }
    }

    /**
     * The first argument is the item's position among the live warehouse slots, not its array
     * index. Only the player can receive the item. Any other target name gets a message chosen by
     * whether that name is a member and whether it is online. The item goes to the bag with its
     * stored upgrades and options; options on category 0..15 items get new random values through
     * adjustSkillValue. One unit is then removed from the warehouse.
     */
    private static void handleClanDistribute(byte[] h) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isInClan(me)) {
            return;
        }
        DataInputStream src = openStreamSkipping(h, 1);
        byte sourceRank = src.available() > 0 ? src.readByte() : (byte) -1;
        String target = src.available() > 0 ? src.readUTF() : "";
        int slot = findActiveSlotIndex(me, sourceRank);
        if (slot < 0) {
            return;
        }
        if (!me.playerName.equalsIgnoreCase(target)) {
            if (BossSaveStore.indexOfMember(target) < 0) {
                KhanhNguyen9872.sendMessage("Người này không trong gia tộc.");
            } else if (BossSaveStore.indexOfOnlineMember(target) < 0) {
                KhanhNguyen9872.sendMessage("Người này không online.");
            } else {
                KhanhNguyen9872.sendMessage("Hành trang nhân vật này đang đầy.");
            }
            return;
        }
        if (Inventory.findFreeSlot(me.itemIds) < 0) {
            KhanhNguyen9872.sendMessage("Hành trang không đủ chỗ trống.");
            return;
        }
        int typeId = me.gemLevels[slot] & 65535;
        byte[] optionTypes = loadItemSkills(me, slot, typeId);
        int[] optionValues = buildItemSkillValues(me, slot, typeId);
        long time = me.gemTimes[slot];
        // The stored time is treated as a duration from now here. A value of 0 or less gives an
        // item with no expiry (-1).
        long expiry = time > 0L ? System.currentTimeMillis() + time : -1L;
        if (Inventory.addItem(typeId, 1, true, me.gemUpgradeA[slot], me.gemUpgradeB[slot], expiry,
                optionTypes, optionValues) < 0) {
            return;
        }
        reduceItemStack(me, slot, 1);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendWarehouse();
        KhanhNguyen9872.sendMessage(new StringBuffer("Phát vật phẩm cho ").append(target)
                .append(" thành công.").toString());
    }

    /**
     * Reports the territory result: -2 means the territory has already started, -1 means the
     * member is not active, and 1 announces the invite. Any other result is silent. Inviting
     * oneself does nothing.
     */
    private static void handleClanInvite(byte[] h) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isInClan(me)) {
            return;
        }
        DataInputStream src = openStreamSkipping(h, 1);
        String name = src.available() > 0 ? src.readUTF() : "";
        if (name.equalsIgnoreCase(me.playerName)) {
            return;
        }
        int state = ClanTerritory.setFlagByName(name);
        if (state == -2) {
            KhanhNguyen9872.sendMessage("Lãnh địa đã bắt đầu, không thể mời thêm.");
        } else if (state == -1) {
            KhanhNguyen9872.sendMessage("Thành viên không hoạt động.");
        } else if (state == 1) {
            KhanhNguyen9872.sendCommand(new StringBuffer(String.valueOf(name))
                    .append(" được mời vào lãnh địa gia tộc, hãy gặp NPC Kanata để điểm danh.").toString());
        }
    }

    /**
     * Uses one warehouse item with id 281 to add a territory entry. This works only when no entry
     * is pending (questFlags[108] is 0), uses remain (questFlags[109] is nonzero) and the
     * territory is not running.
     */
    private static void handleClanSkillUse(byte[] h) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isInClan(me)) {
            return;
        }
        DataInputStream src = openStreamSkipping(h, 1);
        int slot = src.available() > 0 ? src.readByte() : -1;
        slot = findActiveSlotIndex(me, slot);
        if (slot < 0 || (me.gemLevels[slot] & 65535) != 281) {
            return;
        }
        if (me.questFlags[108] != 0) {
            KhanhNguyen9872.sendCommand("Gia tộc vẫn còn lượt vào lãnh địa.");
            return;
        }
        if (me.questFlags[109] == 0) {
            KhanhNguyen9872.sendCommand("Đã hết lượt sử dụng.");
            return;
        }
        if (ClanTerritory.isActive()) {
            KhanhNguyen9872.sendCommand("Lãnh địa hiện tại vẫn chưa kết thúc.");
            return;
        }
        me.questFlags[108]++;
        me.questFlags[109]--;
        reduceItemStack(me, slot, 1);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.sendCommand("Gia tộc nhận được thêm 1 lần lãnh địa gia tộc.");
        sendWarehouse();
    }

    /**
     * Stores the new notice text in the title field, logs it with kind 4 and amount 0, and echoes
     * it in a -28 packet with subcode -95.
     */
    private static void handleSetNotice(byte[] h) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isInClan(me)) {
            KhanhNguyen9872.sendMessage("Có lỗi xảy ra.");
            return;
        }
        DataInputStream src = openStreamSkipping(h, 1);
        me.title = src.available() > 0 ? src.readUTF() : "";
        appendClanLog(me, me.playerName, 4, 0);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        ByteArrayOutputStream out = new ByteArrayOutputStream(me.title.length() + 4);
        DataOutputStream bout = new DataOutputStream(out);
        bout.writeByte(-95);
        bout.writeUTF(me.title);
        bout.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, out.toByteArray());
        KhanhNguyen9872.sendMessage("Thay đổi thông báo thành công.");
    }

    /**
     * Only roles 3 and 2 can be requested; any other value becomes 0. Role 3 is limited to 1
     * holder and role 2 to 5, and the limit check compares these role numbers with the value
     * returned by indexOfMember. The status field tracks the role-3 holder's name: it is set when
     * role 3 is given, and cleared when a member at value 3 gets another role.
     */
    private static void handleAppointRole(byte[] h) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isInClan(me)) {
            KhanhNguyen9872.sendCommand("Bạn không có gia tộc.");
            return;
        }
        DataInputStream src = openStreamSkipping(h, 1);
        String name = src.available() > 0 ? src.readUTF() : "";
        byte requested = src.available() > 0 ? src.readByte() : 0;
        int current = BossSaveStore.indexOfMember(name);
        if (current < 0) {
            KhanhNguyen9872.sendCommand("Thành viên không tồn tại.");
            return;
        }
        byte role = requested == 3 || requested == 2 ? requested : 0;
        if (role == 3 && current != 3 && BossSaveStore.countRole(3) >= 1) {
            KhanhNguyen9872.sendCommand("Chức phó gia tộc đã đủ chỗ.");
            return;
        }
        if (role == 2 && current != 2 && BossSaveStore.countRole(2) >= 5) {
            KhanhNguyen9872.sendCommand("Chức trưởng lão gia tộc đã đủ chỗ.");
            return;
        }
        if (!BossSaveStore.setRole(name, role)) {
            KhanhNguyen9872.sendCommand("Thành viên không tồn tại.");
            return;
        }
        if (role == 3) {
            me.status = name;
        } else if (current == 3) {
            me.status = "";
        }
        appendClanLog(me, name, 4, role);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendClanMembers();
        KhanhNguyen9872.sendCommand(role == 3 ? new StringBuffer(String.valueOf(name))
                .append(" được bổ nhiệm làm tộc phó").toString() : role == 2 ? new StringBuffer(String.valueOf(name))
                .append(" được bổ nhiệm làm trưởng lão").toString() : new StringBuffer(String.valueOf(name))
                .append(" đã bị bãi nhiệm").toString());
    }

    /**
     * The kick cost depends on the value indexOfMember returns. The member is removed first, and
     * the treasury is charged only after that succeeds. If the kicked name is the one held in
     * status, status is cleared.
     */
    private static void handleKickMember(byte[] h) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!isInClan(me)) {
            KhanhNguyen9872.sendCommand("Bạn không có gia tộc");
            return;
        }
        DataInputStream src = openStreamSkipping(h, 1);
        String name = src.available() > 0 ? src.readUTF() : "";
        if (name.equals(me.playerName)) {
            KhanhNguyen9872.sendMessage("Bạn không thể tự trục xuất chính mình.");
            return;
        }
        int slot = BossSaveStore.indexOfMember(name);
        if (slot < 0) {
            KhanhNguyen9872.sendCommand("Thành viên này không tồn tại.");
            return;
        }
        int cost = calcKickCost(slot);
        if (me.questFlags[111] < cost) {
            KhanhNguyen9872.sendCommand("Ngân quỹ không đủ.");
            return;
        }
        if (!BossSaveStore.removeMember(name)) {
            KhanhNguyen9872.sendCommand("Thành viên này không tồn tại.");
            return;
        }
        me.questFlags[111] -= cost;
        if (name.equalsIgnoreCase(me.status)) {
            me.status = "";
        }
        appendClanLog(me, name, 1, cost);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendClanMembers();
        sendClanInfo();
        sendClanNotice();
        KhanhNguyen9872.sendCommand(new StringBuffer(String.valueOf(me.playerName))
                .append(" đã trục xuất ").append(name)
                .append(", ngân quỹ trừ ").append(cost).append(" xu").toString());
    }

    /**
     * Clan membership means a clan level above 0 in questFlags[0]. A null character counts as not
     * in a clan.
     */
    private static boolean isInClan(KhanhNguyen9872.Character me) {
        return me != null && me.questFlags[0] > 0;
    }

    /**
     * Grows by 5,000 per member, counting the player. For example, 3 saved members give (30 + 4 *
     * 5) * 1000 = 50,000.
     */
    private static int calcMaxEnergy(KhanhNguyen9872.Character me) {
        return (30 + (1 + BossSaveStore.getMemberCount()) * 5) * 1000;
    }

    /**
     * Adds 100,000 for every started block of 10 levels to a base of 500,000. Levels 1 to 10 cost
     * 600,000 and 11 to 20 cost 700,000.
     */
    private static int calcClanUpkeep(KhanhNguyen9872.Character me) {
        return ((Math.max(1, me.questFlags[0]) - 1) / 10 + 1) * 100000 + 500000;
    }

    /**
     * The cost depends on the value passed in: 3 gives 100,000, 2 gives 50,000, 1 gives 20,000 and
     * anything else 10,000.
     */
    private static int calcKickCost(int slot) {
        if (slot == 3) {
            return 100000;
        }
        if (slot == 2) {
            return 50000;
        }
        if (slot == 1) {
            return 20000;
        }
        return 10000;
    }

    /**
     * Adds the line "name,kind,amount,millis" to the front of the log. The old text is cut to its
     * first 10 newline-ended lines, so after the new line is added the log holds at most 11
     * entries.
     */
    private static void appendClanLog(KhanhNguyen9872.Character me, String name, int kind, int amount) {
        String entry = new StringBuffer(String.valueOf(name == null ? "" : name)).append(",")
                .append(kind).append(",").append(amount).append(",")
                .append(System.currentTimeMillis()).append("\n").toString();
        String old = me.note == null ? "" : me.note;
        int count = 0;
        int index = 0;
        while (count < 10) {
            int next = old.indexOf('\n', index);
            if (next < 0) {
                break;
            }
            count++;
            index = next + 1;
        }
        // The cut happens only when ten full lines were found and text remains after them. Shorter
        // logs are kept whole.
        if (count == 10 && index < old.length()) {
            old = old.substring(0, index);
        }
        me.note = new StringBuffer(String.valueOf(entry)).append(old).toString();
    }

    private static void refreshRankings() throws Exception {
        CaveManager.grantCaveReward();
    }

    private static void resetDungeonRecords() throws Exception {
        BattleManager.claimChampionReward();
    }

    /**
     * Never throws on short input. A null payload becomes an empty stream, and skipping stops
     * early when bytes run out, leaving later available() checks to see 0.
     */
    private static DataInputStream openStreamSkipping(byte[] h, int skip) throws Exception {
        if (h == null) {
            h = new byte[0];
        }
        DataInputStream src = new DataInputStream(new ByteArrayInputStream(h));
        for (int i = 0; i < skip && src.available() > 0; i++) {
            src.readByte();
        }
        return src;
    }

    /**
     * Uses the same live-slot filter as sendWarehouse and findActiveSlotIndex. All three must stay
     * in step.
     */
    private static int countActiveSlots(KhanhNguyen9872.Character me) {
        int count = 0;
        for (int i = 0; i < me.gemLevels.length; i++) {
            if (me.gemLevels[i] >= 0 && me.gemCosts[i] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Converts a position among the live warehouse slots into an array index. For example, with
     * live slots at indices 1, 4 and 6, rank 2 gives 6. Negative or out-of-range ranks give -1.
     */
    private static int findActiveSlotIndex(KhanhNguyen9872.Character me, int rank) {
        if (rank < 0) {
            return -1;
        }
        int count = 0;
        for (int i = 0; i < me.gemLevels.length; i++) {
            if (me.gemLevels[i] < 0 || me.gemCosts[i] <= 0) {
                continue;
            }
            if (count == rank) {
                return i;
            }
            count++;
        }
        return -1;
    }

    /**
     * First merges into an existing live stack with the same id, capping the count at 32767. In
     * that case the incoming owned flag, upgrades, expiry and options are not applied. Otherwise
     * it fills the first slot whose id is negative. It returns the slot used, or -1 when neither
     * kind of slot exists.
     */
    private static int addOrStackItem(KhanhNguyen9872.Character me, int itemId, int count, boolean owned,
                                      byte upgradeA, byte upgradeB, long expiry, byte[] optionTypes, int[] values) {
        for (int i = 0; i < me.gemLevels.length; i++) {
            if ((me.gemLevels[i] & 65535) != itemId || me.gemCosts[i] <= 0) {
                continue;
            }
            int merged = (me.gemCosts[i] & 65535) + count;
            me.gemCosts[i] = (short) Math.min(32767, merged);
            return i;
        }
        int free = -1;
        for (int i = 0; i < me.gemLevels.length; i++) {
            if (me.gemLevels[i] < 0) {
                free = i;
                break;
            }
        }
        if (free < 0) {
            return -1;
        }
        me.gemLevels[free] = (short) itemId;
        me.gemCosts[free] = (short) Math.min(32767, count);
        me.gemOwned[free] = owned;
        me.gemUpgradeA[free] = upgradeA;
        me.gemUpgradeB[free] = upgradeB;
        // Only a positive expiry is stored. Anything else becomes -1.
        me.gemTimes[free] = expiry > 0L ? expiry : -1L;
        storeItemSkills(me, free, optionTypes, values);
        return free;
    }

    /**
     * Removes amount from the stack, and resets the whole slot when nothing would remain.
     * Out-of-range slots and amounts of 0 or less are ignored.
     */
    private static void reduceItemStack(KhanhNguyen9872.Character me, int slot, int amount) {
        if (slot < 0 || slot >= me.gemLevels.length || amount <= 0) {
            return;
        }
        int remain = (me.gemCosts[slot] & 65535) - amount;
        if (remain > 0) {
            me.gemCosts[slot] = (short) remain;
        } else {
            KhanhNguyen9872.resetGemSlot(me, slot);
        }
    }

    /**
     * Always clears the slot's options first, so passing null arrays leaves it with none. The
     * number stored is the smaller of the two array lengths, capped by the slot's capacity.
     */
    private static void storeItemSkills(KhanhNguyen9872.Character me, int slot, byte[] optionTypes, int[] values) {
        KhanhNguyen9872.clearGemSlot(me.gemOptionCounts, me.gemOptionValues, me.gemOptionAmounts, slot);
        if (optionTypes == null || values == null) {
            return;
        }
        int count = Math.min(optionTypes.length, values.length);
        if (count > me.gemOptionValues[slot].length) {
            count = me.gemOptionValues[slot].length;
        }
        me.gemOptionCounts[slot] = (byte) count;
        for (int i = 0; i < count; i++) {
            me.gemOptionValues[slot][i] = optionTypes[i];
            me.gemOptionAmounts[slot][i] = values[i];
        }
    }

    /**
     * Returns a copy of the slot's option keys, or null when it has none. A null here makes
     * buildItemSkillValues return null as well.
     */
    private static byte[] loadItemSkills(KhanhNguyen9872.Character me, int slot, int typeId) throws Exception {
        int count = me.gemOptionCounts[slot] & 255;
        if (count <= 0) {
            return null;
        }
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            result[i] = me.gemOptionValues[slot][i];
        }
        return result;
    }

    private static int[] buildItemSkillValues(KhanhNguyen9872.Character me, int slot, int typeId) throws Exception {
        int count = me.gemOptionCounts[slot] & 255;
        if (count <= 0) {
            return null;
        }
        int[] values = new int[count];
        // Only items in categories 0 to 15 get their option values randomised. Other items keep
        // the stored values.
        boolean weapon = Inventory.getCategory(typeId) >= 0 && Inventory.getCategory(typeId) <= 15;
        for (int i = 0; i < count; i++) {
            int base = me.gemOptionAmounts[slot][i];
            values[i] = weapon ? adjustSkillValue(me.gemOptionValues[slot][i] & 255, base) : base;
        }
        return values;
    }

    /**
     * Lowers the upper bound by an amount that depends on the option type, then picks a value in
     * between. For example, type 6 with value 20 gives a base of 11, and the result is 11 plus
     * nextRandom(10). Types not listed keep their value unchanged.
     */
    private static int adjustSkillValue(int type, int value) {
        int result = value;
        if (type == 0 || type == 1 || (type >= 21 && type <= 26)) {
            result = value - 49;
        } else if (type == 6 || type == 7 || type == 8 || type == 9 || type == 19) {
            result = value - 9;
        } else if ((type >= 2 && type <= 5) || (type >= 10 && type <= 15) || type == 17 || type == 18) {
            result = value - 4;
        } else if (type == 16) {
            result = value - 2;
        }
        if (result >= value) {
            return value;
        }
        return result + KhanhNguyen9872.nextRandom(value - result + 1);
    }

    /**
     * Item 601 uses pet slot 0 and any other item uses slot 1. The slot must be empty and the
     * treasury must cover the cost. The slot's value is set to one minute from now, and the cost
     * is then taken from the treasury.
     */
    private static void grantSpecialItem(KhanhNguyen9872.Character me, int itemId, int required) throws Exception {
        int slot = itemId == 601 ? 0 : 1;
        if (me.pets[slot] != 0L) {
            KhanhNguyen9872.sendMessage("Gia tộc bạn đã sở hữu thần thú này rồi.");
            return;
        }
        if (required < 0 || required > me.questFlags[111]) {
            KhanhNguyen9872.sendMessage("Không đủ xu gia tộc.");
            return;
        }
        Fishing.setSlotValue(me, slot, System.currentTimeMillis() + 60000L);
        me.questFlags[111] -= required;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendWarehouse();
        KhanhNguyen9872.sendMessage("Vật phẩm đã được thêm vào kho.");
    }

    private static int countOwnedPets(KhanhNguyen9872.Character me) {
        int count = 0;
        for (int i = 0; i < me.pets.length; i++) {
            if (me.pets[i] != 0L) {
                count++;
            }
        }
        return count;
    }

    /**
     * Buys catalog entry index into the clan warehouse using treasury coins. Category 13 items
     * need questFlags[112] to be at least id - 422; for example, id 425 needs step 3. Ids 596 and
     * 601 go to grantSpecialItem at the unit cost, and quantity is ignored for them. A quantity
     * below 1 counts as 1.
     */
    static void buyItemForClan(StoreCatalog d, int index, int quantity) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (d == null || index < 0 || index >= d.firstCodes.length) {
            return;
        }
        if (!isInClan(me)) {
            KhanhNguyen9872.sendMessage("Bạn không trong gia tộc.");
            return;
        }
        int id = d.firstCodes[index] & 65535;
        if (Inventory.getCategory(id) == 13 && me.questFlags[112] < id - 422) {
            KhanhNguyen9872.sendMessage("Vật phẩm này gia tộc bạn chưa mở khoá.");
            return;
        }
        if (id == 596 || id == 601) {
            grantSpecialItem(me, id, d.costs[index]);
            return;
        }
        if (quantity < 1) {
            quantity = 1;
        }
        // The total is computed in long so that a large cost times quantity cannot wrap before the
        // comparison with the treasury.
        long total = (long) d.costs[index] * quantity;
        if (total < 0L || total > me.questFlags[111]) {
            KhanhNguyen9872.sendMessage("Không đủ xu gia tộc.");
            return;
        }
        if (addOrStackItem(me, id, quantity, d.enabled[index], (byte) 0, d.flags[index], d.stamps[index],
                d.keys[index], d.values[index]) < 0) {
            KhanhNguyen9872.sendMessage("Kho gia tộc không còn chỗ trống.");
            return;
        }
        // The treasury is charged only after the warehouse has accepted the item.
        me.questFlags[111] -= (int) total;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendWarehouse();
        KhanhNguyen9872.sendMessage("Vật phẩm đã được thêm vào kho.");
    }
}
