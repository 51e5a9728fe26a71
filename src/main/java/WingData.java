/**
 * The second five-slot equipment group (the wings), which saves store from version 16 on.
 */
final class WingData {

    private WingData() {
    }

    /**
     * A save older than version 16 has no wing group, so every slot starts empty: id -1, grade
     * and state 0, no expiry, and its gem row cleared. This is the same empty slot that the expiry
     * pass leaves behind.
     */
    static void resetWings(KhanhNguyen9872.Character owner) {
        // The loop bound comes from petIds alone, so the other slot arrays must be at least as
        // long. Each slot is cleared in place, and clearGemSlot handles that slot's row across the
        // three gem arrays.
        for (int index = 0; index < owner.petIds.length; ++index) {
            owner.petIds[index] = -1;
            owner.petTypes[index] = 0;
            owner.petSources[index] = 0;
            owner.petExpiry[index] = -1L;
            KhanhNguyen9872.clearGemSlot(
                    owner.petGemCounts,
                    owner.petGemKeys,
                    owner.petGemValues,
                    index);
        }
    }
}
