/*
 * Reads and changes the current player's three balances, amountA, amountB and amountC, which are
 * fetched from currentPlayer() at each call rather than stored here. spend only deducts after
 * canAfford passes, and the addAmount methods clamp their result through clampToInt. Every change
 * goes through markDirty. sendWalletState builds a payload from writeAmounts plus the player
 * position and queues it with enqueuePacket.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class CurrencyWallet {
	static final int ADMIN_LIMIT_A = 2_000_000_000;
	static final int ADMIN_LIMIT_B = 1_000_000_000;
	static final int ADMIN_LIMIT_C = 1_000_000_000;
	static final int ADMIN_LIMIT_D = 2_000_000_000;
	static final int USER_LIMIT_B = 100_000;
	static final int USER_LIMIT_C = 100_000;
	static final int USER_LIMIT_D = 100;
	static final int MAX_XU_CAP = 500_000_000;

	private CurrencyWallet() {
	}

	/**
	 * Matching ignores case, so "Admin" and "ADMIN" also get the ADMIN_LIMIT values from limitB,
	 * limitC and limitD, while null gets the user limits.
	 */
	static boolean isAdmin(String username) {
		return username != null && "admin".equalsIgnoreCase(username);
	}

	static int limitB(String username) {
		return isAdmin(username) ? ADMIN_LIMIT_B : USER_LIMIT_B;
	}

	static int limitC(String username) {
		return isAdmin(username) ? ADMIN_LIMIT_C : USER_LIMIT_C;
	}

	static int limitD(String username) {
		return isAdmin(username) ? ADMIN_LIMIT_D : USER_LIMIT_D;
	}

	static int getAmountA() {
		return KhanhNguyen9872.currentPlayer().amountA;
	}

	static int getAmountB() {
		return KhanhNguyen9872.currentPlayer().amountB;
	}

	static int getAmountC() {
		return KhanhNguyen9872.currentPlayer().amountC;
	}

	static int getAmountD() {
		return KhanhNguyen9872.currentPlayer().chestCoins;
	}

	/**
	 * A negative cost returns false rather than acting as a credit, and all three costs must fit
	 * at the same time.
	 */
	static boolean canAfford(long costA, long costB, long costC) {
		if (costA < 0 || costB < 0 || costC < 0) {
			return false;
		}
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		return costA <= player.amountA && costB <= player.amountB && costC <= player.amountC;
	}

	/**
	 * Nothing is deducted unless canAfford passes for all three amounts, so a refused call leaves
	 * every balance and the dirty flag untouched.
	 */
	static boolean spend(long costA, long costB, long costC) {
		if (!canAfford(costA, costB, costC)) {
			return false;
		}
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		player.amountA -= (int) costA;
		player.amountB -= (int) costB;
		player.amountC -= (int) costC;
		KhanhNguyen9872.markDirty();
		return true;
	}

	static int addAmountA(long amount) {
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		int previous = player.amountA;
		// Adding as long before clamping keeps the sum from wrapping. The return value is the
		// change actually applied: a balance of 30 plus -50 clamps to 0 and returns -30.
		player.amountA = clampToInt(player.amountA + amount);
		if (player.amountA != previous) {
			KhanhNguyen9872.markDirty();
		}
		return player.amountA - previous;
	}

	static int addAmountB(long amount) {
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		int previous = player.amountB;
		player.amountB = clampToInt(player.amountB + amount);
		if (player.amountB != previous) {
			KhanhNguyen9872.markDirty();
		}
		return player.amountB - previous;
	}

	static int addAmountC(long amount) {
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		int previous = player.amountC;
		player.amountC = clampToInt(player.amountC + amount);
		if (player.amountC != previous) {
			KhanhNguyen9872.markDirty();
		}
		return player.amountC - previous;
	}

	/**
	 * Floors at 0 and caps at ADMIN_LIMIT_A for every caller. For example, 1_999_999_999 + 5 gives
	 * 2_000_000_004, which returns 2_000_000_000.
	 */
	static int clampToInt(long amount) {
		if (amount <= 0) {
			return 0;
		}
		if (amount >= ADMIN_LIMIT_A) {
			return ADMIN_LIMIT_A;
		}
		return (int) amount;
	}

	static void writeAmounts(DataOutputStream writer) throws Exception {
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		writer.writeInt(player.amountA);
		writer.writeInt(player.amountB);
		writer.writeInt(player.amountC);
	}

	static void sendWalletState() throws Exception {
		KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
		// 22 bytes fit the payload exactly: 1 leading byte, 12 from writeAmounts, 8 for the two
		// positions and 1 trailing byte.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(22);
		DataOutputStream writer = new DataOutputStream(buffer);
		writer.writeByte(0x85);
		writeAmounts(writer);
		writer.writeInt(player.posX);
		writer.writeInt(player.posY);
		writer.writeByte(0);
		writer.flush();
		KhanhNguyen9872.enqueuePacket((byte) 0xE2, buffer.toByteArray());
	}
}
