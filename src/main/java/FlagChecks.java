/*
 * Keeps a table of clone rows, one per account, in four parallel arrays that loadTable reads once
 * from the RecordStore and saveFlagTable writes back when tableDirty is set. bindTo ties the live
 * clone to whichever account is current, saving the previous clone's progress into its row and
 * building the new one from its row; almost every public entry calls it first. A summon stores an
 * end time in summonEnds, and isCloneSummoned, controlledPlayer and the refreshFlagTable tick each
 * compare it with the clock. Level and experience live on the clone object while it plays, and
 * syncRow copies them back into the row before the row is used or saved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The clone ("phân thân") of the current account. Clone skills 67-72 summon it for a while; menu
 * choices 57 and 58 of NPC 12 switch control between the clone and the main body. While the
 * clone is controlled it stands in for the account in currentPlayerOrBot, so hits, skills, damage
 * and experience go to the clone, which levels on its own. Each account's clone (level,
 * experience, summon end) is one row of a table kept in its own RecordStore.
 */
final class FlagChecks {

    /**
     * The clone table gets its own store, named from the primary store's name with "_clone"
     * appended.
     */
    static final String storeName = OfflineRecordStore.primaryStoreName + "_clone";
    /**
     * Written as the first byte of the record; loadTable drops a record with any other version and
     * starts with an empty table.
     */
    private static final int TABLE_VERSION = 1;

    // One row per account that has ever summoned its clone, keyed by the account's name.
    private static String[] ownerNames = new String[0];
    /**
     * The arrays are parallel: index i of each describes the account ownerNames[i]. addRow grows
     * all four together, and loadTable replaces all four together.
     */
    private static int[] cloneLevels = new int[0];
    private static long[] cloneExps = new long[0];
    /**
     * Milliseconds from System.currentTimeMillis; 0 marks a clone that has vanished or was never
     * summoned.
     */
    private static long[] summonEnds = new long[0];
    /**
     * Set before the read is tried, so a missing or broken store is read only once until reset.
     */
    private static boolean tableLoaded;
    private static boolean tableDirty;

    // The live clone of the current account, built from its row.
    private static KhanhNguyen9872.Character clone;
    /**
     * Compared by reference with the current player; a different Character object counts as a
     * different account.
     */
    private static KhanhNguyen9872.Character cloneOwner;
    /**
     * -1 while the bound account has no row yet.
     */
    private static int cloneRow = -1;
    private static boolean controlled;

    private FlagChecks() {
    }

    /** Menu 57 "Thứ thân": the player takes control of the summoned clone. */
    static void checkPrimary() throws Exception {
        if (!isCloneSummoned()) {
            KhanhNguyen9872.sendMessage("Hãy triệu hồi phân thân.");
            return;
        }
        if (controlled) {
            KhanhNguyen9872.sendMessage("Bạn đang điều khiển phân thân.");
            return;
        }
        // The clone is moved to the owner first. controlled is set before sendControlChange
        // because that method sends the stats of the body that currentPlayerOrBot now picks, which
        // must already be the clone.
        followOwner();
        controlled = true;
        sendControlChange();
        KhanhNguyen9872.sendMessage("Bạn đã chuyển sang điều khiển phân thân.");
    }

    /** Menu 58 "Chủ thân": control goes back to the main body. */
    static void checkSecondary() throws Exception {
        if (!controlled) {
            KhanhNguyen9872.sendMessage("Bạn đang điều khiển chủ thân.");
            return;
        }
        // Cleared before sendControlChange so the main body's stats are the ones sent.
        controlled = false;
        sendControlChange();
        KhanhNguyen9872.sendMessage("Bạn đã chuyển về điều khiển chủ thân.");
    }

    /**
     * Skills 67-72: the clone appears next to the player for lifetimeMs, with hpPercent of its
     * full HP (1..100). A clone that is already out is brought back fresh and its time restarts.
     */
    static void applyCloneSkill(int lifetimeMs, int hpPercent) throws Exception {
        KhanhNguyen9872.Character owner = KhanhNguyen9872.currentPlayer();
        // Binding first makes cloneRow and clone refer to the current account's row.
        bindTo(owner);
        if (cloneRow < 0) {
            // A first summon creates the row at level 1 with no experience.
            cloneRow = addRow(owner.playerName);
        }
        if (clone == null) {
            buildClone(owner);
            // buildClone catches its own errors and leaves clone null; the summon then ends here
            // without starting a timer.
            if (clone == null) {
                return;
            }
        }
        syncRow();
        // A negative lifetime counts as 0, which sets the end to now; isCloneSummoned needs an end
        // strictly later than now, so such a clone reads as not summoned.
        summonEnds[cloneRow] = System.currentTimeMillis() + Math.max(0, lifetimeMs);
        tableDirty = true;
        followOwner();
        KhanhNguyen9872.markOnline(clone);
        int percent = Math.max(1, Math.min(100, hpPercent));
        // The percentage is taken of the clone's hp at this moment, with the multiplication done
        // in long: hp 5000 at 30 percent gives 1500, and the result is never below 1.
        clone.hp = Math.max(1, (int) ((long) clone.hp * percent / 100L));
        KhanhNguyen9872.sendMessage("Phân thân đã xuất hiện.");
    }

    static boolean isCloneSummoned() {
        KhanhNguyen9872.Character owner = KhanhNguyen9872.currentPlayer();
        bindTo(owner);
        // True only when the account has a row and its end time is still in the future; a vanished
        // clone's end is 0.
        return cloneRow >= 0 && summonEnds[cloneRow] > System.currentTimeMillis();
    }

    /** The clone's own level; 0 while the current account has no clone. */
    static int getCloneLevel() {
        KhanhNguyen9872.Character owner = KhanhNguyen9872.currentPlayer();
        bindTo(owner);
        return clone == null ? 0 : clone.level;
    }

    /** The clone while the player controls it, else null (currentPlayerOrBot then uses the account). */
    static KhanhNguyen9872.Character controlledPlayer() {
        if (!controlled || clone == null) {
            return null;
        }
        // This check does not call bindTo. It drops control as soon as another account object is
        // current or the clone's time has passed, whichever the tick has not yet handled.
        if (cloneOwner != KhanhNguyen9872.currentPlayer() || summonEnds[cloneRow] <= System.currentTimeMillis()) {
            // Another account was entered, or the time ran out before the tick noticed it.
            controlled = false;
            return null;
        }
        return clone;
    }

    /** The account a character belongs to: the owner for its clone, the character itself otherwise. */
    static KhanhNguyen9872.Character ownerOf(KhanhNguyen9872.Character character) {
        // The match is by reference, so only the live clone object maps back to its owner.
        return character != null && character == clone && cloneOwner != null ? cloneOwner : character;
    }

    /** True while the player controls the clone. */
    static boolean isFlagSet() {
        return controlledPlayer() != null;
    }

    /** Control goes back to the main body, without the packets of checkSecondary. */
    static void clearFlags() {
        // Sends nothing and leaves the clone's timer running.
        controlled = false;
    }

    /**
     * Called when the HP of the character in play reached 0. When that is the controlled clone,
     * the clone vanishes and control returns to the main body, which takes no death: true. The
     * main body's own defeat returns false.
     */
    static boolean handlesDefeat() throws Exception {
        if (controlledPlayer() == null) {
            return false;
        }
        // summonEnds becomes 0 so the clone is gone at once, and dead is cleared so the next
        // summon does not start defeated. syncRow keeps the clone's level and experience, and
        // sendControlChange runs after controlled is cleared so the main body's stats are sent.
        controlled = false;
        summonEnds[cloneRow] = 0L;
        clone.dead = false;
        syncRow();
        tableDirty = true;
        sendControlChange();
        KhanhNguyen9872.sendMessage("Phân thân đã bị đánh bại.");
        return true;
    }

    /**
     * A hit the main body landed on a mob while its clone was out beside it: the clone learns from
     * the fight and gains a hundredth of its level's experience span (at least 1) per hit.
     * Hits made by the controlled clone earn it experience through the normal kill rewards.
     */
    static void recordAttack(int targetIdx, int skillId) throws Exception {
        // Only the main body's hits count here; while the player controls the clone, or no clone
        // is out, nothing is gained.
        if (controlled || !isCloneSummoned()) {
            return;
        }
        // Example: if getExpAtLevel returns 250000 for the clone's level, each hit adds 2500; a
        // value below 100 still adds 1.
        long gain = Math.max(1L, KhanhNguyen9872.getExpAtLevel(clone.level) / 100L);
        // sessionStart holds the clone's experience; buildClone loads it from the row's cloneExps.
        long exp = clone.sessionStart;
        // The addition saturates at Long.MAX_VALUE instead of wrapping, and the sum is then capped
        // at getMaxExp.
        exp = gain > Long.MAX_VALUE - exp ? Long.MAX_VALUE : exp + gain;
        if (exp > KhanhNguyen9872.getMaxExp()) {
            exp = KhanhNguyen9872.getMaxExp();
        }
        clone.sessionStart = exp;
        int level = KhanhNguyen9872.levelForExp(exp);
        // The level only ever rises here; a lower result from levelForExp leaves it unchanged.
        if (level > clone.level) {
            clone.level = level;
            KhanhNguyen9872.sendMessage("Phân thân đã lên cấp " + level + ".");
        }
        syncRow();
        tableDirty = true;
    }

    /** The tick: a clone whose time is up vanishes, and a controlled one hands control back. */
    static void refreshFlagTable() {
        try {
            // An end time of 0 means the vanishing was already handled, so the message below is
            // sent only once per summon.
            if (clone == null || cloneRow < 0 || summonEnds[cloneRow] == 0L) {
                return;
            }
            if (summonEnds[cloneRow] > System.currentTimeMillis()) {
                return;
            }
            // Zeroing the end makes the next tick return at the first check.
            summonEnds[cloneRow] = 0L;
            syncRow();
            tableDirty = true;
            if (controlled) {
                controlled = false;
                sendControlChange();
            }
            KhanhNguyen9872.sendMessage("Phân thân đã biến mất.");
        } catch (Throwable e) {
            // Errors are printed and swallowed so a failure never breaks the tick that calls this.
            System.out.println("OFFLINE_CLONE_ERROR " + e.toString());
        }
    }

    /** After each move of the player: the clone keeps standing with the player. */
    static void onPlayerMove() {
        followOwner();
    }

    /** After a map change, refresh or revive: the clone comes along to the new map. */
    static void refreshFlags() {
        followOwner();
    }

    /**
     * World ready after entering a slot: the clone of the entered account is loaded from the
     * table, the player starts in control of the main body.
     */
    static void applyFlagDefaults() {
        // cloneOwner is cleared so bindTo rebinds even when the same account object is entered
        // again, building the clone afresh from its row.
        controlled = false;
        cloneOwner = null;
        bindTo(KhanhNguyen9872.currentPlayer());
        followOwner();
    }

    /** Writes the clone table to its RecordStore when something changed. */
    static void saveFlagTable() {
        // syncRow runs before the dirty check, so level or experience gained on the live clone is
        // included in this write.
        syncRow();
        if (!tableDirty) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout: version byte, row count as a short, then for each row the name in UTF
            // followed by level as int, experience as long and end time as long; loadTable reads
            // them back in exactly this order.
            out.writeByte(TABLE_VERSION);
            out.writeShort(ownerNames.length);
            for (int i = 0; i < ownerNames.length; i++) {
                out.writeUTF(ownerNames[i]);
                out.writeInt(cloneLevels[i]);
                out.writeLong(cloneExps[i]);
                out.writeLong(summonEnds[i]);
            }
            out.flush();
            OfflineRecordStore.writeRecord(storeName, bytes.toByteArray());
            // The flag is cleared only after writeRecord returns; a failed write leaves it set for
            // the next save.
            tableDirty = false;
        } catch (Throwable e) {
            System.out.println("OFFLINE_CLONE_SAVE_ERROR " + e.toString());
        }
    }

    /** Drops all clone state; the table is read again from the RecordStore when next needed. */
    static void reset() {
        // Nothing is saved here; changes not yet written by saveFlagTable are lost.
        ownerNames = new String[0];
        cloneLevels = new int[0];
        cloneExps = new long[0];
        summonEnds = new long[0];
        tableLoaded = false;
        tableDirty = false;
        clone = null;
        cloneOwner = null;
        cloneRow = -1;
        controlled = false;
    }

    // The client is told the new stats of whichever body is now in play.
    private static void sendControlChange() throws Exception {
        // currentPlayerOrBot is asked after controlled has been changed, so it returns whichever
        // body is now in play.
        KhanhNguyen9872.Character body = KhanhNguyen9872.currentPlayerOrBot();
        KhanhNguyen9872.sendRefresh();
        KhanhNguyen9872.sendStats(body);
        KhanhNguyen9872.markDirty();
    }

    // Points the clone state at the given account, loading the table and the account's row.
    private static void bindTo(KhanhNguyen9872.Character owner) {
        // A null owner leaves the current binding as it is.
        if (owner == null) {
            return;
        }
        loadTable();
        // The same account object keeps its live clone and its control state.
        if (owner == cloneOwner) {
            return;
        }
        // The previous account's clone progress is copied into its row before the switch; control
        // never carries over to another account.
        syncRow();
        controlled = false;
        cloneOwner = owner;
        cloneRow = findRow(owner.playerName);
        clone = null;
        if (cloneRow >= 0) {
            // An account without a row gets no clone here; applyCloneSkill creates its row on the
            // first summon.
            buildClone(owner);
        }
    }

    private static void buildClone(KhanhNguyen9872.Character owner) {
        try {
            // The clone gets its owner's name, gender and questCount.
            KhanhNguyen9872.Character c = new KhanhNguyen9872.Character(owner.playerName, owner.gender, owner.questCount);
            c.entityY = owner.entityY;
            // The clone fights in its owner's worn equipment: the same rows, not copies, so it
            // has the owner's weapon and item options. Gems socketed into them stay the owner's.
            c.equipIds = owner.equipIds;
            c.equipLevels = owner.equipLevels;
            c.equipGrades = owner.equipGrades;
            c.equipExpiry = owner.equipExpiry;
            c.equipGemCounts = owner.equipGemCounts;
            c.equipGemKeys = owner.equipGemKeys;
            c.equipGemValues = owner.equipGemValues;
            // A stored level below 1 starts the clone at level 1.
            c.level = Math.max(1, cloneLevels[cloneRow]);
            c.sessionStart = cloneExps[cloneRow];
            clone = c;
            followOwner();
            KhanhNguyen9872.markOnline(c);
        } catch (Throwable e) {
            // On any failure clone stays null, so callers see no clone.
            System.out.println("OFFLINE_CLONE_ERROR " + e.toString());
        }
    }

    // The clone stands where its owner stands.
    private static void followOwner() {
        // Nothing moves until both the clone and its owner are set.
        if (clone == null || cloneOwner == null) {
            return;
        }
        clone.mapId = cloneOwner.mapId;
        clone.posX = cloneOwner.posX;
        clone.posY = cloneOwner.posY;
    }

    // Copies the live clone's level and experience into its table row.
    private static void syncRow() {
        // The bounds check skips a row index that does not point into the current arrays.
        if (clone == null || cloneRow < 0 || cloneRow >= ownerNames.length) {
            return;
        }
        // The table is marked dirty only when something differs, so an unchanged clone causes no
        // write.
        if (cloneLevels[cloneRow] != clone.level || cloneExps[cloneRow] != clone.sessionStart) {
            cloneLevels[cloneRow] = clone.level;
            cloneExps[cloneRow] = clone.sessionStart;
            tableDirty = true;
        }
    }

    private static int findRow(String name) {
        for (int i = 0; i < ownerNames.length; i++) {
            // Names must match exactly; the first matching row is used.
            if (ownerNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // A new clone starts at level 1 with no experience.
    private static int addRow(String name) {
        // Each new row copies the whole table into arrays one longer. Experience and end time keep
        // the array default of 0, so the new clone is not yet summoned.
        int n = ownerNames.length;
        String[] names = new String[n + 1];
        int[] levels = new int[n + 1];
        long[] exps = new long[n + 1];
        long[] ends = new long[n + 1];
        System.arraycopy(ownerNames, 0, names, 0, n);
        System.arraycopy(cloneLevels, 0, levels, 0, n);
        System.arraycopy(cloneExps, 0, exps, 0, n);
        System.arraycopy(summonEnds, 0, ends, 0, n);
        names[n] = name;
        levels[n] = 1;
        ownerNames = names;
        cloneLevels = levels;
        cloneExps = exps;
        summonEnds = ends;
        tableDirty = true;
        return n;
    }

    // A missing or unreadable store leaves the table empty.
    private static void loadTable() {
        // The store is read at most once until reset clears tableLoaded.
        if (tableLoaded) {
            return;
        }
        tableLoaded = true;
        try {
            byte[] record = OfflineRecordStore.readRecord(storeName, false);
            if (record == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            if (in.readUnsignedByte() != TABLE_VERSION) {
                return;
            }
            // The count was written as a short and is read back unsigned, 0 to 65535.
            int n = in.readUnsignedShort();
            String[] names = new String[n];
            int[] levels = new int[n];
            long[] exps = new long[n];
            long[] ends = new long[n];
            for (int i = 0; i < n; i++) {
                names[i] = in.readUTF();
                levels[i] = in.readInt();
                exps[i] = in.readLong();
                ends[i] = in.readLong();
            }
            // The arrays are replaced only after every row has been read, so a truncated record
            // leaves the table empty rather than half loaded.
            ownerNames = names;
            cloneLevels = levels;
            cloneExps = exps;
            summonEnds = ends;
        } catch (Throwable e) {
            // No store yet: no account has a clone.
        }
    }
}
