/**
 * The character level that rewards and fights scale with.
 */
final class LevelTable {

    private LevelTable() {
    }

    /**
     * The level the character has reached (1..130), kept by grantExpGain from its experience
     * through the level table.
     */
    static int levelOf(KhanhNguyen9872.Character character) {
        // Returns the stored field unchanged; nothing here recomputes the level from experience.
        return character.level;
    }
}
