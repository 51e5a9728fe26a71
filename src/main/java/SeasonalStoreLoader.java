/**
 * Picks a seasonal store blob by the active event, parses it into a StoreCatalog and appends its
 * records after those of a given catalog. currentStoreIndex maps events to indices 1 to 5,
 * loadStoreFor reads the matching BlobStore, and mergeRecords builds a new catalog whose ten
 * parallel arrays hold the base records first and the extra ones after.
 */
final class SeasonalStoreLoader {

	private static final BlobStore NOEL_STORE = new BlobStore("noel_store_wire");
	private static final BlobStore HALLOWEEN_STORE = new BlobStore("halloween_store_wire");
	private static final BlobStore SUMMER_STORE = new BlobStore("summer_store_wire");
	private static final BlobStore WOMENS_STORE = new BlobStore("womens_store_wire");
	private static final BlobStore MIDAUTUMN_STORE = new BlobStore("midautumn_store_wire");

	private SeasonalStoreLoader() {
	}

	/**
	 * Checked in order, so the first active event wins; events 6 and 7 share index 4, and no
	 * active event gives 0.
	 */
	static int currentStoreIndex() {
		if (EventCalendar.isEvent2Active()) {
			return 1;
		}
		if (EventCalendar.isEvent3Active()) {
			return 2;
		}
		if (EventCalendar.isEvent5Active()) {
			return 3;
		}
		if (EventCalendar.isEvent6Active() || EventCalendar.isEvent7Active()) {
			return 4;
		}
		if (EventCalendar.isEvent9Active()) {
			return 5;
		}
		return 0;
	}

	static StoreCatalog loadStore(StoreCatalog catalog, int storeId) throws Exception {
		return loadStoreFor(catalog, storeId, currentStoreIndex());
	}

	/**
	 * Index 0 or any unknown index leaves bytes null, and so does a missing blob; in those cases,
	 * and when parsing fails, the given catalog comes back unchanged, null included.
	 */
	static StoreCatalog loadStoreFor(StoreCatalog catalog, int storeId, int storeIndex) throws Exception {
		byte[] bytes = null;
		if (storeIndex == 1) {
			bytes = NOEL_STORE.findShared(storeId);
		} else if (storeIndex == 2) {
			bytes = HALLOWEEN_STORE.findShared(storeId);
		} else if (storeIndex == 3) {
			bytes = SUMMER_STORE.findShared(storeId);
		} else if (storeIndex == 4) {
			bytes = WOMENS_STORE.findShared(storeId);
		} else if (storeIndex == 5) {
			bytes = MIDAUTUMN_STORE.findShared(storeId);
		}
		if (bytes == null) {
			return catalog;
		}
		StoreCatalog parsed = StoreCatalog.parse(bytes);
		if (parsed == null) {
			return catalog;
		}
		// With no base catalog, the parsed one is returned as is without copying.
		if (catalog == null) {
			return parsed;
		}
		return mergeRecords(catalog, parsed);
	}

	/**
	 * Neither input is changed: base 3 and extra 2 give 5 records, with the extra ones at indices
	 * 3 and 4.
	 */
	private static StoreCatalog mergeRecords(StoreCatalog baseCatalog, StoreCatalog extraCatalog) {
		int baseLength = baseCatalog.firstCodes.length;
		int extraLength = extraCatalog.firstCodes.length;
		StoreCatalog merged = new StoreCatalog();
		int total = baseLength + extraLength;
		merged.firstCodes = new short[total];
		merged.secondCodes = new short[total];
		merged.flags = new byte[total];
		merged.enabled = new boolean[total];
		merged.costs = new int[total];
		merged.durations = new int[total];
		merged.levels = new int[total];
		merged.stamps = new long[total];
		merged.keys = new byte[total] [];
		merged.values = new int[total] [];
		copyRecordFields(baseCatalog, merged, 0);
		copyRecordFields(extraCatalog, merged, baseLength);
		return merged;
	}

	/**
	 * Each source array must hold at least firstCodes.length entries, or System.arraycopy throws;
	 * offset places the block after records already copied.
	 */
	private static void copyRecordFields(StoreCatalog source, StoreCatalog target, int offset) {
		int length = source.firstCodes.length;
		System.arraycopy(source.firstCodes, 0, target.firstCodes, offset, length);
		System.arraycopy(source.secondCodes, 0, target.secondCodes, offset, length);
		System.arraycopy(source.flags, 0, target.flags, offset, length);
		System.arraycopy(source.enabled, 0, target.enabled, offset, length);
		System.arraycopy(source.costs, 0, target.costs, offset, length);
		System.arraycopy(source.durations, 0, target.durations, offset, length);
		System.arraycopy(source.levels, 0, target.levels, offset, length);
		System.arraycopy(source.stamps, 0, target.stamps, offset, length);
		// Only references to the inner key and value arrays are copied, so the merged catalog
		// shares those rows with its sources.
		System.arraycopy(source.keys, 0, target.keys, offset, length);
		System.arraycopy(source.values, 0, target.values, offset, length);
	}
}
