/*
 * Keeps timed effects on the current player's character in five parallel per-slot arrays: effect
 * ids, primary values, secondary values, end times and next-tick times. An effect's kind comes
 * from column 2 of the "effect" table, and a slot counts as free when its id byte is negative. The
 * set, apply and extend methods choose or update a slot, refresh the character and queue a status
 * packet. tickEffects expires slots and applies periodic HP/MP gains, restoreEffects clears or
 * resends slots, and the query methods read only slots whose end time is still ahead.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class EffectManager {
    /**
     * Rows are keyed by effect id, and getEffectKind reads column 2 of a row as that effect's
     * kind.
     */
    private static final OfflineTable effectTable = new OfflineTable("effect");
    private static final long tickMillis = 500L;

    private EffectManager() {
    }

    static void setEffect(int effectId, long durationMs, int value) throws Exception {
        setEffectWithValues(effectId, durationMs, value, 0);
    }

    /**
     * Slot choice runs in order: a slot already holding the same kind (expired ones included),
     * then the first free slot, then the slot ending soonest. Only a reused same-kind slot counts
     * as existing, and that flag picks the packet's first byte.
     */
    static void setEffectWithValues(int effectId, long durationMs, int value, int secondary) throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        int slot = findSlotOfType(character, getEffectKind(effectId));
        boolean existing = slot >= 0;
        if (slot < 0) {
            slot = findFreeSlot(character);
        }
        if (slot < 0) {
            slot = findOldestSlot(character);
        }
        long now = System.currentTimeMillis();
        int oldId = character.effectIds[slot] & 255;
        // A different effect is about to be overwritten, so its closing values packet goes out
        // first. A failure there is swallowed so that the new effect is still stored.
        if (!existing && oldId != effectId && oldId != 255) {
            try {
                sendEffectValues(slot, getEffectKind(oldId));
            } catch (Exception ignored) {
            }
        }
        character.effectIds[slot] = (byte) effectId;
        // Values are clamped rather than truncated: 40000 is stored as 32767.
        character.effectValues[slot] = clampToShort(value);
        character.effectSecondaryValues[slot] = clampToShort(secondary);
        // A negative duration gives an end equal to now, so sendEffectPacket sends nothing and the
        // next tick or query treats the slot as expired.
        character.effectEnds[slot] = now + Math.max(0L, durationMs);
        character.effectNextTicks[slot] = now + 500L;
        ItemStats.incrementVersion(character);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendEffectPacket(slot, existing);
    }

    /**
     * Unlike setEffectWithValues, this never shortens a running effect of the same kind, and it
     * resets the secondary value to 0.
     */
    static void applyEffect(int effectId, long durationMs, int value) throws Exception {
        if (durationMs <= 0L) {
            return;
        }
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        int slot = findSlotOfType(character, getEffectKind(effectId));
        long now = System.currentTimeMillis();
        // Example: 10 s left and a new 5 s duration returns here unchanged, while a new 15 s
        // duration replaces it with an end of now + 15 s.
        if (slot >= 0 && character.effectEnds[slot] - now > durationMs) {
            return;
        }
        boolean existing = slot >= 0;
        if (slot < 0) {
            slot = findFreeSlot(character);
        }
        if (slot < 0) {
            slot = findOldestSlot(character);
        }
        int oldId = character.effectIds[slot] & 255;
        if (!existing && oldId != effectId && oldId != 255) {
            try {
                sendEffectValues(slot, getEffectKind(oldId));
            } catch (Exception ignored) {
            }
        }
        character.effectIds[slot] = (byte) effectId;
        character.effectValues[slot] = clampToShort(value);
        character.effectSecondaryValues[slot] = 0;
        character.effectEnds[slot] = now + durationMs;
        character.effectNextTicks[slot] = now + 500L;
        ItemStats.incrementVersion(character);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.autoSave(30000L);
        sendEffectPacket(slot, existing);
    }

    /**
     * The lookup is by exact id, not by kind; with no matching slot the call falls back to a full
     * set.
     */
    static void extendEffect(int effectId, long durationMs, int value, int secondary) throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        int slot = findSlotByEffectId(character, effectId);
        if (slot < 0) {
            setEffectWithValues(effectId, durationMs, value, secondary);
            return;
        }
        long now = System.currentTimeMillis();
        long addition = Math.max(0L, durationMs);
        // An expired end time restarts from now, so 3 s left plus 5 s gives 8 s, while an end 2 s
        // in the past plus 5 s gives 5 s.
        long base = character.effectEnds[slot] > now ? character.effectEnds[slot] : now;
        // Saturate instead of overflowing the end time.
        character.effectEnds[slot] = base > Long.MAX_VALUE - addition ? Long.MAX_VALUE : base + addition;
        character.effectNextTicks[slot] = now + 500L;
        ItemStats.incrementVersion(character);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendEffectPacket(slot, true);
    }

    /**
     * Returns true when the effect was set or lengthened and false when lengthening would push the
     * remaining time past limitMs.
     */
    static boolean extendEffectLimited(int effectId, long durationMs, long limitMs, int value, int secondary)
            throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        int slot = findSlotByEffectId(character, effectId);
        long now = System.currentTimeMillis();
        if (slot < 0 || character.effectEnds[slot] <= now) {
            setEffectWithValues(effectId, durationMs, value, secondary);
            return true;
        }
        long remaining = character.effectEnds[slot] - now;
        // Example: limit 60000 and duration 20000 refuse when more than 40000 ms remain, while
        // 30000 ms remaining becomes 50000. A zero or negative duration is never refused and adds
        // nothing.
        if (durationMs > 0L && remaining > limitMs - durationMs) {
            return false;
        }
        character.effectEnds[slot] += Math.max(0L, durationMs);
        character.effectNextTicks[slot] = now + 500L;
        ItemStats.incrementVersion(character);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendEffectPacket(slot, true);
        return true;
    }

    /**
     * findSlotByEffectId compares after narrowing to byte, so only the low 8 bits of effectId take
     * part in the match.
     */
    static boolean hasEffect(int effectId) {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        int slot = findSlotByEffectId(character, effectId);
        return slot >= 0 && character.effectEnds[slot] > System.currentTimeMillis();
    }

    /**
     * Slots whose id has no table row, or whose lookup throws, are skipped rather than failing the
     * check.
     */
    static boolean hasEffectOfType(int kind) {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        if (character == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < character.effectIds.length; i++) {
            byte id = character.effectIds[i];
            if (id < 0 || character.effectEnds[i] <= now) {
                continue;
            }
            try {
                if (getEffectKind(id) == kind) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    static boolean hasBlockingEffect() {
        // True when any active effect has kind 11 or kind 12.
        return hasEffectOfType(11) || hasEffectOfType(12);
    }

    /**
     * Returns false for a missing or already expired effect and leaves an expired slot for
     * tickEffects to clear. Otherwise it sends the closing values packet before the slot is wiped,
     * so that the packet still carries the id.
     */
    static boolean cancelEffect(int effectId) throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        int slot = findSlotByEffectId(character, effectId);
        if (slot < 0 || character.effectEnds[slot] <= System.currentTimeMillis()) {
            return false;
        }
        sendEffectValues(slot, getEffectKind(character.effectIds[slot] & 255));
        clearSlot(character, slot);
        ItemStats.incrementVersion(character);
        KhanhNguyen9872.markDirty();
        return true;
    }

    static long getEffectRemaining(int effectId) {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        int slot = findSlotByEffectId(character, effectId);
        if (slot < 0) {
            return 0L;
        }
        // An expired effect that has not yet been cleared reports 0, the same as an absent one.
        long remaining = character.effectEnds[slot] - System.currentTimeMillis();
        return remaining > 0L ? remaining : 0L;
    }

    /**
     * Expired slots are cleared silently without a values packet, and live ones are resent with
     * the non-existing marker. Any error is logged and swallowed so the caller continues.
     */
    static void restoreEffects() {
        try {
            KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
            long now = System.currentTimeMillis();
            for (int i = 0; i < character.effectIds.length; i++) {
                if (character.effectIds[i] < 0) {
                    continue;
                }
                if (character.effectEnds[i] <= now) {
                    clearSlot(character, i);
                    ItemStats.incrementVersion(character);
                } else {
                    sendEffectPacket(i, false);
                }
            }
        } catch (Throwable ex) {
            System.out.println(new StringBuffer("NINJA_SCHOOL_OFFLINE_EFFECT_RESTORE ").append(ex.toString()).toString());
        }
    }

    static void tickEffects() {
        try {
            KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
            long now = System.currentTimeMillis();
            boolean hpChanged = false;
            boolean mpChanged = false;
            boolean dirty = false;
            // Both limits are computed once, before the loop, and apply to every slot in this
            // pass.
            int maxHp = SkillManager.getMaxHp(character);
            int maxMp = SkillManager.getMaxMp(character);
            for (int slot = 0; slot < character.effectIds.length; slot++) {
                byte id = character.effectIds[slot];
                if (id < 0) {
                    continue;
                }
                int kind = getEffectKind(id);
                if (character.effectEnds[slot] <= now) {
                    sendEffectValues(slot, kind);
                    clearSlot(character, slot);
                    ItemStats.incrementVersion(character);
                    dirty = true;
                    continue;
                }
                // While the character is dead, gains stop but expiry still runs. Because the
                // next-tick time is not advanced, catch-up ticks accumulate for after revival.
                if (character.dead || character.effectNextTicks[slot] > now) {
                    continue;
                }
                // Catch up on missed ticks, at most 8 at once.
                long ticks = 1L + (now - character.effectNextTicks[slot]) / 500L;
                if (ticks > 8L) {
                    ticks = 8L;
                }
                // The value is a short and ticks is at most 8, so the product fits in an int.
                int gain = character.effectValues[slot] * (int) ticks;
                // Kinds 0 and 12 raise both HP and MP, and kinds 4 and 17 raise only HP. Other kinds
                // just advance their schedule. Results are capped at the SkillManager limits.
                if (kind == 0 || kind == 12) {
                    int oldHp = character.hp;
                    int oldMp = character.mp;
                    // A negative current HP or MP is treated as 0 before the gain is added.
                    character.hp = Math.min(maxHp, Math.max(0, character.hp) + gain);
                    character.mp = Math.min(maxMp, Math.max(0, character.mp) + gain);
                    hpChanged |= oldHp != character.hp;
                    mpChanged |= oldMp != character.mp;
                } else if (kind == 4 || kind == 17) {
                    int oldHp = character.hp;
                    character.hp = Math.min(maxHp, Math.max(0, character.hp) + gain);
                    hpChanged |= oldHp != character.hp;
                }
                character.effectNextTicks[slot] += ticks * 500L;
                dirty = true;
            }
            // At most one update per stat is sent for the whole pass, however many slots changed
            // it.
            if (hpChanged) {
                KhanhNguyen9872.sendByteInt((byte) -122, character.hp);
            }
            if (mpChanged) {
                KhanhNguyen9872.sendByteInt((byte) -121, character.mp);
            }
            if (dirty) {
                KhanhNguyen9872.markDirty();
                KhanhNguyen9872.autoSave(30000L);
            }
        } catch (Throwable ex) {
            System.out.println(new StringBuffer("NINJA_SCHOOL_OFFLINE_EFFECT_TICK ").append(ex.toString()).toString());
        }
    }

    /**
     * Despite the name, this searches by effect id, comparing the unsigned id, and returns the
     * primary value of the first live match. It returns 0 when there is none, which cannot be told
     * apart from a stored 0.
     */
    static int getEffectValueBySlot(int effectId) {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        long now = System.currentTimeMillis();
        for (int i = 0; i < character.effectIds.length; i++) {
            if ((character.effectIds[i] & 255) == effectId && character.effectEnds[i] > now) {
                return character.effectValues[i];
            }
        }
        return 0;
    }

    static int getEffectValueByType(int kind) {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        long now = System.currentTimeMillis();
        for (int i = 0; i < character.effectIds.length; i++) {
            byte id = character.effectIds[i];
            if (id < 0 || character.effectEnds[i] <= now) {
                continue;
            }
            try {
                if (getEffectKind(id) == kind) {
                    return character.effectValues[i];
                }
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    static int getEffectAmount(int kind) {
        return getEffectValueByType(kind);
    }

    /**
     * Returns the primary value of the first live effect of that kind, not a slot index, and gives
     * 0 for a null character.
     */
    static int findEffectSlot(KhanhNguyen9872.Character character, int kind) {
        return findEffectValue(character, kind, false);
    }

    static int getEffectSecondaryValue(int kind) {
        return findEffectSecondaryValue(KhanhNguyen9872.currentPlayer(), kind);
    }

    /**
     * Unlike findEffectValue, this has no null check on the character.
     */
    static int findEffectSecondaryValue(KhanhNguyen9872.Character character, int kind) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < character.effectIds.length; i++) {
            byte id = character.effectIds[i];
            if (id < 0 || character.effectEnds[i] <= now) {
                continue;
            }
            try {
                if (getEffectKind(id) == kind) {
                    return character.effectSecondaryValues[i];
                }
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    private static int findEffectValue(KhanhNguyen9872.Character character, int kind, boolean secondary) {
        if (character == null) {
            return 0;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < character.effectIds.length; i++) {
            byte id = character.effectIds[i];
            if (id < 0 || character.effectEnds[i] <= now) {
                continue;
            }
            try {
                if (getEffectKind(id) == kind) {
                    return secondary ? character.effectSecondaryValues[i] : character.effectValues[i];
                }
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Returns -1 when the table has no row for the id; table errors propagate to the caller.
     */
    private static int getEffectKind(int effectId) throws Exception {
        PackedValues entry = effectTable.find(effectId);
        return entry == null ? -1 : entry.intAt(2);
    }

    /**
     * End times are not checked, so an expired but uncleared slot of the same kind is still found
     * and reused.
     */
    private static int findSlotOfType(KhanhNguyen9872.Character character, int kind) throws Exception {
        for (int i = 0; i < character.effectIds.length; i++) {
            byte id = character.effectIds[i];
            if (id >= 0 && getEffectKind(id) == kind) {
                return i;
            }
        }
        return -1;
    }

    private static int findSlotByEffectId(KhanhNguyen9872.Character character, int effectId) {
        for (int i = 0; i < character.effectIds.length; i++) {
            if (character.effectIds[i] == (byte) effectId) {
                return i;
            }
        }
        return -1;
    }

    private static int findFreeSlot(KhanhNguyen9872.Character character) {
        for (int i = 0; i < character.effectIds.length; i++) {
            if (character.effectIds[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    // Picks the slot whose effect ends first.
    private static int findOldestSlot(KhanhNguyen9872.Character character) {
        // Only called when no slot is free. Ties keep the lowest index, and an empty array yields
        // 0.
        int oldest = 0;
        for (int i = 1; i < character.effectIds.length; i++) {
            if (character.effectEnds[i] < character.effectEnds[oldest]) {
                oldest = i;
            }
        }
        return oldest;
    }

    private static void clearSlot(KhanhNguyen9872.Character character, int slot) {
        // An id of -1 marks the slot free for findFreeSlot and for every id < 0 check.
        character.effectIds[slot] = -1;
        character.effectValues[slot] = 0;
        character.effectSecondaryValues[slot] = 0;
        character.effectEnds[slot] = 0L;
        character.effectNextTicks[slot] = 0L;
    }

    private static void sendEffectPacket(int slot, boolean active) throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        // Nothing is sent for an effect that has already ended.
        long remaining = character.effectEnds[slot] - System.currentTimeMillis();
        if (remaining <= 0L) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream(14);
        DataOutputStream out = new DataOutputStream(stream);
        // The layout is a marker byte, the id byte, an int 0, the remaining ms and the short
        // value, 12 bytes in all.
        out.writeByte(active ? -100 : -101);
        out.writeByte(character.effectIds[slot]);
        out.writeInt(0);
        // A saturated end time from extendEffect would exceed an int, so the remaining time is
        // capped at Integer.MAX_VALUE.
        out.writeInt((int) Math.min(Integer.MAX_VALUE, remaining));
        out.writeShort(character.effectValues[slot]);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) -30, stream.toByteArray());
    }

    /**
     * Stats are read at send time, so callers send this before changing or clearing the slot.
     * Kinds 0 and 12 carry HP and MP, kinds 4, 13 and 17 carry HP, kind 23 carries HP and max HP,
     * and any other kind sends only the two header bytes.
     */
    private static void sendEffectValues(int slot, int kind) throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        ByteArrayOutputStream stream = new ByteArrayOutputStream(12);
        DataOutputStream out = new DataOutputStream(stream);
        out.writeByte(-99);
        out.writeByte(character.effectIds[slot]);
        if (kind == 0 || kind == 12) {
            out.writeInt(character.hp);
            out.writeInt(character.mp);
        } else if (kind == 4 || kind == 13 || kind == 17) {
            out.writeInt(character.hp);
        } else if (kind == 23) {
            out.writeInt(character.hp);
            out.writeInt(SkillManager.getMaxHp(character));
        }
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) -30, stream.toByteArray());
    }

    /**
     * Example: -40000 becomes -32768, and in-range values pass through unchanged.
     */
    private static short clampToShort(int value) {
        if (value > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (value < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) value;
    }
}
