/**
 * Matches an item id against one of two fixed tables, chosen by the active event, and sends slot
 * actions for each matching row. The SEASON arrays and the LEGACY arrays are parallel: one index
 * gives an item id, price and cost, plus a type for legacy rows. Event 3 selects the season table
 * and event 9 the legacy table.
 */
final class SeasonalStoreItems {

	static final int ITEM_CLASS_PRIMARY = 12;
	static final int ITEM_CLASS_SECONDARY = 7;
	static final int ITEM_CLASS_TERTIARY = 10;
	static final int ITEM_CLASS_QUATERNARY = 11;

	private static final int[] ITEM_IDS_SEASON = { 72, 72, 27, 27, 27, 1, 22, 10, 32, 17, 38, 43, 48, 162, 138 };
	private static final short[] ITEM_PRICES_SEASON = { 1426, 784, 502, 1863, 2048, 1207, 1427, 621, 1804, 320, 626, 360, 921, 583, 611 };
	private static final short[] ITEM_COST_SEASON = { 552, 648, 408, 360, 360, 168, 264, 288, 384, 288, 312, 360, 408, 408, 312 };

	private static final int[] ITEM_IDS_LEGACY = { 72, 72, 27, 27, 27, 1 };
	private static final short[] ITEM_PRICES_LEGACY = { 1426, 784, 502, 1863, 2048, 1207 };
	private static final short[] ITEM_COST_LEGACY = { 552, 648, 408, 360, 360, 168 };
	private static final int[] ITEM_TYPES_LEGACY = { 10, 11, 10, 10, 10, 10 };

	private SeasonalStoreItems() {
	}

	/**
	 * Duplicates count separately, so id 27 gives 3 in either table. Event 9 selects the legacy
	 * table, and the season table is used otherwise, even with no event active; with both events
	 * active this counts legacy rows while grantItems sends season rows.
	 */
	static int countMatches(int itemId) {
		int count = 0;
		if (EventCalendar.isEvent9Active()) {
			for (int idx = 0; idx < ITEM_IDS_LEGACY.length; idx++) {
				if (ITEM_IDS_LEGACY[idx] == itemId) {
					count++;
				}
			}
			return count;
		}
		for (int idx = 0; idx < ITEM_IDS_SEASON.length; idx++) {
			if (ITEM_IDS_SEASON[idx] == itemId) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Does nothing unless event 3 or 9 is active, then grants whatever matches the current slot
	 * value.
	 */
	static void refreshStore() throws Exception {
		if (!EventCalendar.isEvent3Active() && !EventCalendar.isEvent9Active()) {
			return;
		}
		grantItems(KhanhNguyen9872.getSlot());
	}

	/**
	 * Under event 3, id 72 matches two rows and sends two class-12 actions; under event 9, each
	 * legacy match sends its own type and then class 7, so id 72 sends four.
	 */
	static void grantItems(int itemId) throws Exception {
		if (EventCalendar.isEvent3Active()) {
			for (int idx = 0; idx < ITEM_IDS_SEASON.length; idx++) {
				if (ITEM_IDS_SEASON[idx] == itemId) {
					KhanhNguyen9872.sendSlotAction(ITEM_CLASS_PRIMARY, ITEM_PRICES_SEASON[idx], ITEM_COST_SEASON[idx], -1, 0);
				}
			}
			return;
		}
		if (EventCalendar.isEvent9Active()) {
			for (int idx = 0; idx < ITEM_IDS_LEGACY.length; idx++) {
				if (ITEM_IDS_LEGACY[idx] == itemId) {
					KhanhNguyen9872.sendSlotAction(ITEM_TYPES_LEGACY[idx], ITEM_PRICES_LEGACY[idx], ITEM_COST_LEGACY[idx], -1, 0);
					KhanhNguyen9872.sendSlotAction(ITEM_CLASS_SECONDARY, ITEM_PRICES_LEGACY[idx], ITEM_COST_LEGACY[idx], -1, 0);
				}
			}
			return;
		}
	}
}
