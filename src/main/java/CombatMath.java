/**
 * Combat arithmetic shared by the fights: attack boxes and proximity, stepping toward a target,
 * the hit, crit and dodge rolls and the damage of a hit, for the player's side (attackTargets,
 * BattleManager, QuestManager) and for the monsters' side (runTurn / adjustDamage). The callers
 * draw the random numbers, so every roll here only compares what it is given.
 */
final class CombatMath {

    // Reach of a monster's plain attack: a boss strikes from 100 px, as BattleManager's bosses do,
    // any other monster from 50 px, the distance at which QuestManager's opponent stops to fight.
    private static final int BOSS_REACH = 100;
    private static final int MOB_REACH = 50;

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private CombatMath() {
    }

    /**
     * True when the target stands inside the skill's box around the attacker: at most rangeX away
     * on x and rangeY on y, both ends included. The attacker's class (0 for a boss) does not
     * change the box; the skill's own range already belongs to its class.
     */
    static boolean inAttackRange(int classId, int x, int y, int targetX, int targetY, int rangeX, int rangeY) {
        // The coordinates are widened to long before subtracting, so two far-apart ints such as
        // Integer.MAX_VALUE and Integer.MIN_VALUE cannot wrap to a small or negative distance.
        long dx = Math.abs((long) targetX - x);
        long dy = Math.abs((long) targetY - y);
        // A negative rangeX or rangeY makes the box empty, because an absolute distance is never
        // below zero.
        return dx <= rangeX && dy <= rangeY;
    }

    /**
     * The player's skill box from the player's position to the first mob. The mob's kind does not
     * widen it.
     */
    static boolean canReach(short x, short y, short targetX, short targetY, int rangeX, int rangeY, int kind) {
        // The shorts widen to int, and classId is fixed at 0; kind is never read.
        return inAttackRange(0, x, y, targetX, targetY, rangeX, rangeY);
    }

    /**
     * The radius test is strict and uses long arithmetic, like BattleManager.inRange, so large
     * coordinates cannot overflow.
     */
    static boolean isNear(int x, int y, int targetX, int targetY, int distance) {
        long dx = (long) x - targetX;
        long dy = (long) y - targetY;
        // Strict comparison means a target exactly on the radius is out: an offset of (30, 40)
        // against distance 50 gives 2500 < 2500, which is false. Squaring also makes the sign of
        // distance irrelevant.
        return dx * dx + dy * dy < (long) distance * distance;
    }

    /** One step of at most step px from from toward to, never past it. */
    static int moveToward(int from, int to, int step) {
        // A negative step is clamped to 0, so the result never moves away from to: moveToward(10,
        // 25, 5) gives 15, while moveToward(10, 25, 20) snaps to 25.
        int move = Math.max(0, step);
        if (from < to) {
            return to - from <= move ? to : from + move;
        }
        // This branch also covers from == to, which returns to unchanged.
        return from - to <= move ? to : from - move;
    }

    /** The crit roll of a cast: rate is per mille against a roll of 0..999. */
    static boolean rollHit(int rate, int roll) {
        // With a 0..999 roll, rate 0 never crits and rate 1000 or more always does; rate 300
        // succeeds on rolls 0..299.
        return rate > roll;
    }

    /**
     * The mob dodges the player's hit when its roll (0..level+9) beats the player's roll; the
     * skill used does not change the odds.
     */
    static boolean rollDodge(int targetRoll, int attackerRoll, int skillId) {
        // A tie goes to the attacker, so the hit lands.
        return targetRoll > attackerRoll;
    }

    /**
     * Damage of the player's hit on a mob. A crit adds a third of the roll raised by the two crit
     * percentages plus the flat crit bonus, as in BattleManager.onNymozHit: base 900, percents
     * 50 + 0, flat 0 gives 900 + (900 + 450) / 3 = 1350. The damage bonus is added on top. The
     * result is at least 1 and is clamped to Integer.MAX_VALUE.
     */
    static int calcDamage(int roll, boolean crit, int critPercent, int critPercentBonus, int critFlat,
            int damageBonus) {
        // A negative roll counts as 0, so a crit adds only the flat part.
        long dmg = Math.max(0, roll);
        if (crit) {
            // Both divisions truncate: roll 10 with no percents or flat gives 10 + 20 / 3 = 16.
            // The sum is computed in long so that dmg times the percents cannot overflow.
            dmg += (dmg + dmg * ((long) critPercent + critPercentBonus) / 100L + critFlat) / 3L;
        }
        // A negative damageBonus can drop the total below 1; the next check raises it back to 1.
        dmg += damageBonus;
        if (dmg < 1L) {
            return 1;
        }
        return dmg > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) dmg;
    }

    /**
     * A monster can hit the player when it stands within its reach of the player: 100 px for a
     * boss, 50 px for the others.
     */
    static boolean isInAttackRange(boolean boss, int kind, short x, short y, int playerX, int playerY) {
        return isNear(x, y, playerX, playerY, boss ? BOSS_REACH : MOB_REACH);
    }

    /**
     * While an effect of kind 37 is on the player, its reduction stat cuts a monster's hit by that
     * many percent (0..100); without the effect the damage is unchanged.
     */
    static int calculateDamageCoefficient(int dmg, boolean shielded, int reductionPercent) {
        // Zero or negative damage passes through unchanged even while the effect is on.
        if (!shielded || dmg <= 0) {
            return dmg;
        }
        // Out-of-range stats are clamped, so 150 acts as 100 and the hit drops to 0.
        int percent = Math.max(0, Math.min(100, reductionPercent));
        // The product truncates: 99 damage at 25 percent gives 99 * 75 / 100 = 74.
        return (int) ((long) dmg * (100 - percent) / 100L);
    }

    /**
     * The monster's element (its roll 1..3) picks the player's resistances against it: element 1
     * uses resistA, earthResist and fireResist, element 2 resistB, holyResist and iceResist,
     * element 3 resistC, darkResist and lightningResist. The first is taken off flat, then each
     * of the other two cuts what is left by its percent (0..100).
     */
    static int applyStatModifiers(int dmg, int element, int resistA, int resistB, int resistC,
            int earthResist, int holyResist, int darkResist, int fireResist, int iceResist,
            int lightningResist) {
        // Any element other than 2 or 3, including 0 or 4, falls through to the first set.
        int flat;
        int percentA;
        int percentB;
        if (element == 2) {
            flat = resistB;
            percentA = holyResist;
            percentB = iceResist;
        } else if (element == 3) {
            flat = resistC;
            percentA = darkResist;
            percentB = lightningResist;
        } else {
            flat = resistA;
            percentA = earthResist;
            percentB = fireResist;
        }
        // A negative flat resist is ignored rather than added. For example, 200 damage with flat
        // 50, then 20 and 10 percent, gives 150, then 120, then 108.
        long left = (long) dmg - Math.max(0, flat);
        left = left * (100 - Math.max(0, Math.min(100, percentA))) / 100L;
        left = left * (100 - Math.max(0, Math.min(100, percentB))) / 100L;
        // A flat resist larger than the hit leaves a negative result; it is returned as is, only
        // clamped to the int range.
        if (left < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return left > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) left;
    }

    /**
     * A monster's hit misses when the player's roll beats the monster's roll, as the player's
     * dodge in BattleManager.tickNymoz; an effect of kind 7 on the player makes it miss, as
     * effect 11 forces the player's own hits.
     */
    static boolean missAndDodge(int monsterRoll, int playerRoll, boolean evading) {
        // Evading short-circuits the roll comparison; on a tie the monster hits.
        return evading || playerRoll > monsterRoll;
    }
}
