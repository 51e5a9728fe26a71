import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class KhanhNguyen9872 implements Runnable {
	private static final int CONST_39 = 39;
	private static final int CONST_122 = 122;
	private static final int CONST_114 = 114;
	private static final int CONST_113 = 113;
	private static final int CONST_111 = 111;
	private static final int CONST_110 = 110;
	private static final int CONST_108 = 108;
	private static final int CONST_105 = 105;
	private static final int CONST_100 = 100;
	private static final int CONST_80 = 80;
	private static final int CONST_74 = 74;
	private static final int CONST_100001 = 100001;
	private static final int CONST_100020 = 100020;
	private static final int CONST_20 = 20;
	private static final int CONST_8 = 8;
	private static final int CONST_30 = 30;
	private static final int CONST_120 = 120;
	private static final int CONST_4 = 4;
	private static final int CONST_9 = 9;
	private static final int CONST_124 = 124;
	private static final int CONST_64 = 64;
	private static final int CONST_4_ALT = 4;
	private static final int CONST_98304 = 98304;

	private static Account[] accounts;

	private static int currentIndex;
	private static boolean dirty;

	private static int[] cellHealth;
	private static byte[] cellTerrain;
	private static byte[] cellTerrainAlt;
	private static boolean[] cellRevealed;
	private static byte[] cellFlags;
	private static short[] cellPosX;
	private static short[] cellPosY;
	private static int[] cellDamage;
	private static byte[] cachedRolls;
	private static long[] cellNextAttackAt;
	private static byte versionMajor;
	private static byte versionMinor;

	private static final BlobStore mapData = new BlobStore("map_wire");

	static final byte MODE_IDLE = 0;
	static final byte MODE_KILL_MOBS = 1;
	static final byte MODE_COLLECT_DROPS = 2;
	static final byte MODE_MOVE_ITEM_TO_BANK = 3;
	static final byte MODE_MOVE_ITEM_FROM_BANK = 4;
	static final byte MODE_DROP_ITEM = 5;
	static final byte MODE_LOG_OUT = 6;
	static final byte MODE_MOVE_ITEM_IN_BAG = 7;
	static Class cachedClass;

	// Lets living cells in range hit the active account; each hit (or -1 for a miss) is sent as packet -3.
	private static void processMobAttacks() {
		if (cellHealth != null && cellNextAttackAt != null && accounts != null && accounts.length != 0) {
			// Range is measured from the current account's position, but HP is taken from
			// activeAccount(). The two may be different accounts.
			Account current = accounts[currentIndex];
			Account target = activeAccount();
			if (target.dead) {
				return;
			}
			Account.SaveSlot saveSlot = null;
			// If the save slot cannot load, it stays null. adjustDamage then returns the raw roll
			// with no miss check, and a roll of 0 is skipped without any packet.
			try {
				saveSlot = Account.loadSaveSlot(target);
			} catch (Exception e) {
			}
			long currentTimeMillis = System.currentTimeMillis();
			int budget = scanBudget(cellHealth.length);
			while (budget-- > 0) {
				int cell = nextScanIndex(cellHealth.length);
				if (cellHealth[cell] > 0 && (cellFlags[cell] & 0xFF) != 0 && !MobFilter.isIgnored(cellFlags[cell] & 0xFF)
						&& currentTimeMillis >= cellNextAttackAt[cell]
						&& MonoAction.isInAttackRange(cellRevealed[cell], cellFlags[cell] & 0xFF, cellPosX[cell], cellPosY[cell],
								current.positionX, current.positionY)
						&& !Flags.isPaused()) {
					// The cooldown is stamped before the damage roll, so a miss uses up the cell's
					// 3 seconds just like a hit.
					cellNextAttackAt[cell] = currentTimeMillis + 3000L;
					int base = cellDamage[cell];
					int min = base - base / 10;
					// A hit rolls between 90% of the base damage and the base itself. For base 50,
					// min is 45 and nextRandom(6) adds 0..5, so the roll is 45..50. For base 0 the
					// bound is max(1, 1) = 1, so the roll is 0.
					int damage = adjustDamage(cell, min + nextRandom(Math.max(1, base - min + 1)), saveSlot);
					if (damage < 0) {
						try {
							ByteArrayOutputStream b = new ByteArrayOutputStream(15);
							DataOutputStream d = new DataOutputStream(b);
							// The packet holds 13 bytes: cell (low 8 bits only), damage (-1 for a
							// miss), int 0, short -1, byte 0, byte 0. The 15 is only an initial
							// buffer size.
							d.writeByte(cell);
							d.writeInt(-1);
							d.writeInt(0);
							d.writeShort(-1);
							d.writeByte(0);
							d.writeByte(0);
							d.flush();
							enqueuePacket((byte) -3, b.toByteArray());
						} catch (Exception e) {
						}
						markDirty();
						continue;
					}
					if (damage <= 0) {
						continue;
					}
					// HP is clamped before subtracting, so the packet reports the damage actually
					// taken and HP never goes below 0 here.
					if (damage > target.hp) {
						damage = target.hp;
					}
					target.hp -= damage;
					try {
						ByteArrayOutputStream b = new ByteArrayOutputStream(15);
						DataOutputStream d = new DataOutputStream(b);
						d.writeByte(cell);
						d.writeInt(damage);
						d.writeInt(0);
						d.writeShort(-1);
						d.writeByte(0);
						d.writeByte(0);
						d.flush();
						enqueuePacket((byte) -3, b.toByteArray());
					} catch (Exception e) {
					}
					if (target.hp <= 0) {
						target.hp = 0;
						try {
							// Both revive paths are tried before the target is marked dead. Each
							// one pauses for 60 s and stops the scan.
							if (AutoRevive.isActive()) {
								markDirty();
								holdFor(60000L);
								return;
							}
							if (tryRevive(current)) {
								markDirty();
								holdFor(60000L);
								return;
							}
						} catch (Exception e) {
						}
						target.dead = true;
						try {
							DeathNotifier.notifyDeath();
							handleDeath(target);
						} catch (Exception e) {
						}
					}
					markDirty();
					holdFor(60000L);
					// After a death, the rest of this pass's budget is dropped.
					if (target.dead) {
						return;
					}
				}
			}
		}
	}

	private static int adjustDamage(int idx, int dmg, Account.SaveSlot saveSlot) {
		if (saveSlot == null) {
			return dmg;
		} else {
			dmg -= saveSlot.expBonus;
			dmg = MonoAction.calculateDamageCoefficient(dmg, Flags.isSet(37), saveSlot.skillCooldownBonus);
			dmg = MonoAction.applyStatModifiers(
					dmg, rollCached(idx), saveSlot.strength, saveSlot.dexterity, saveSlot.intelligence,
					saveSlot.earthResist, saveSlot.holyResist, saveSlot.darkResist, saveSlot.fireResist,
					saveSlot.iceResist, saveSlot.lightningResist
			);

			// The terrain roll runs before the dodge roll, and both draw from the same generator,
			// so their order fixes the outcome. For example, terrain 5 gives a bound of 150.
			boolean isMissed = MonoAction.missAndDodge(
					nextRandom((cellTerrain[idx] & 0xFF) * 10 + 100),
					nextRandom(saveSlot.minDamage + 100),
					Flags.isSet(7)
			);
			if (isMissed) {
				return -1;
			} else {
				// A landed hit always deals at least 1, so with a save slot the caller only ever
				// sees -1 or a positive value.
				return dmg <= 0 ? 1 : dmg;
			}
		}
	}

	private static int rollCached(int idx) {
		if (cachedRolls != null && idx >= 0 && idx < cachedRolls.length) {
			// 0 means "not rolled yet". Each cell keeps one roll of 1..3 for its lifetime, and an
			// index out of range gets 1.
			if (cachedRolls[idx] == 0) {
				cachedRolls[idx] = (byte) randomInRange(1, 3);
			}

			return cachedRolls[idx] & 0xFF;
		} else {
			return 1;
		}
	}

	// Linear congruential generator whose state is kept in the current player's quest flags.
	static int nextRandom(int bound) {
		if (bound <= 1) {
			return 0;
		} else {
			Account currentPlayer = currentPlayer();
			int prev = currentPlayer.questFlags[53];
			// A stored state of 0 means "unseeded", so a state that reaches 0 is reseeded from the
			// player name on the next call.
			if (prev == 0) {
				prev = currentPlayer.playerName.hashCode() ^ 0x4E534F;
			}

			// Each call advances the shared state exactly once. Any reordering of nextRandom
			// calls, or an added one, changes every later roll for this player. A bound of 1 or
			// less returns 0 without advancing.
			prev = prev * 1103515245 + 12345;
			currentPlayer.questFlags[53] = prev;
			markDirty();
			// The sign bit is masked off first so the modulo result is never negative.
			int out = (prev & Integer.MAX_VALUE) % bound;
			return out;
		}
	}

	static int randomInRange(int min, int max) {
		// When min is at least max, the result is max. randomInRange(1, 3) returns 1, 2 or 3.
		if (min >= max) {
			return max;
		} else {
			int r = nextRandom(max + 1 - min) + min;
			return r;
		}
	}

	static int getSlot() {
		return currentPlayer().slot;
	}

	static boolean isSpecialKind(int kind) {
		return kind == 1 || kind == 27 || kind == 72;
	}

	static boolean isValidId(int id) {
		if (id >= 0 && id <= 176) {
			return true;
		}
		return false;
	}

	static int getCurrentIndex() {
		// The returned index is 1-based, and getName expects the same 1-based value.
		return currentIndex + 1;
	}

	static int getSize() {
		loadAccounts();
		return slotCount();
	}

	static String getName(int idx) {
		loadAccounts();
		String name;
		int index = idx - 1;
		if (0 <= index && index < slotCount()) {
			name = accounts[index].playerName;
		} else {
			// An index out of range gives an empty name, not an exception.
			name = "";
		}

		return name;
	}

	static int getPosX() {
		return currentPlayer().positionX;
	}

	static int getPosY() {
		return currentPlayer().positionY;
	}

	static boolean hasPlayerNear(int dist, int radius) throws Exception {
		if (radius < 0) {
			return false;
		}

		byte[] arr = buildMapPayload();
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(arr));

		try {
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();

			stream.readUnsignedByte();
			stream.readUTF();

			stream.readUnsignedByte();
			stream.readShort();
			stream.readShort();

			int lenReg = stream.readUnsignedByte() * 8;
			skipBytes(stream, lenReg);

			int lenTile = stream.readUnsignedByte() * 23;
			skipBytes(stream, lenTile);

			// NPC records are not parsed, so any NPCs make the entries after them unreachable and
			// the answer is false.
			int lenNpc = stream.readUnsignedByte();
			if (lenNpc != 0) {
				return false;
			}

			int lenPent = stream.readUnsignedByte();

			int px = getPosX();
			int py = getPosY();
			int D = radius * radius;

			for (int i = 0; i < lenPent; i++) {
				stream.readUnsignedByte();

				int cx = stream.readShort();
				int cy = stream.readShort();
				int type = stream.readUnsignedByte();

				// Entries are matched on their type byte. The match uses a squared distance, so no
				// square root is needed; radius 10 accepts a squared distance of up to 100.
				if (type == dist) {
					int h = cx - px;
					int k = cy - py;
					if (h * h + k * k <= D) {
						return true;
					}
				}
			}

			return false;
		} finally {
			stream.close();
		}
	}

	// Skips header, regions and tiles of a map payload; returns the offset of the entry count, or -1.
	static int locateEntries(byte[] map) {
		if (map != null && map.length >= 12) {
			// The header is 3 bytes, a count byte, a length-prefixed name at offset 4, then a byte
			// and two shorts. Regions therefore start at 11 + name length; a 3-byte name puts the
			// region count at offset 14. This must stay in step with the reads in hasPlayerNear.
			int len = 7 + readUnsignedShort(map, 4) + 4;
			if (len >= map.length) {
				return -1;
			}
			int c = len + (1 + (map[len] & 0xFF) * 8);
			if (c >= map.length) {
				return -1;
			}
			int e = c + (1 + (map[c] & 0xFF) * 23);
			if (e >= map.length) {
				return -1;
			}
			// Any NPC entry makes the offset unknown, because NPC records are not parsed, so -1 is
			// returned.
			if ((map[e] & 0xFF) != 0) {
				return -1;
			}
			e++;
			if (e >= map.length) {
				return -1;
			}
			return e;
		} else {
			return -1;
		}
	}

	static boolean findEntryByType(int type, int[] outEntry) throws Exception {
		byte[] map = buildMapPayload();
		int off = locateEntries(map);
		if (off < 0) {
			return false;
		}

		int lenEntries = map[off] & 0xFF;
		int pos = off + 1;

		for (int i = 0; i < lenEntries; i++) {
			if (pos + 6 > map.length) {
				return false;
			}

			// Each entry is 6 bytes: an id byte, x and y as signed shorts, and a type byte in the
			// last position.
			int entryType = map[pos + 6 - 1] & 0xFF;
			if (entryType == type) {
				if (outEntry != null && outEntry.length >= 4) {
					outEntry[0] = i;
					// The cast to short sign-extends, so a negative coordinate stays negative.
					outEntry[1] = (short) ((map[pos + 1] & 0xFF) << 8 | map[pos + 2] & 0xFF);
					outEntry[2] = (short) ((map[pos + 3] & 0xFF) << 8 | map[pos + 4] & 0xFF);
					outEntry[3] = map[pos] & 0xFF;
				}

				return true;
			}

			pos += 6;
		}

		return false;
	}

	static int getCellCount() {
		return cellHealth == null ? 0 : cellHealth.length;
	}

	static boolean isCellActive(int i) {
		if (cellHealth != null && 0 <= i && i < cellHealth.length && cellHealth[i] > 0) {
			return true;
		}
		return false;
	}

	static int getCellHealth(int i) {
		return cellHealth != null && 0 <= i && i < cellHealth.length ? cellHealth[i] : 0;
	}

	static int getTerrain(int id) {
		return cellTerrain != null && 0 <= id && id < cellTerrain.length ? cellTerrain[id] & 0xFF : 0;
	}

	static int getTerrainAlt(int idx) {
		return cellTerrainAlt != null && 0 <= idx && idx < cellTerrainAlt.length ? cellTerrainAlt[idx] & 0xFF : 0;
	}

	static boolean isRevealed(int idx) {
		if (cellRevealed != null && 0 <= idx && idx < cellRevealed.length && cellRevealed[idx]) {
			return true;
		}
		return false;
	}

	static int getFlagByte(int idx) {
		// -1 marks an index out of range, which keeps it apart from a real flag of 0..255.
		return cellFlags != null && 0 <= idx && idx < cellFlags.length ? cellFlags[idx] & 0xFF : -1;
	}

	static int getCellPosX(int idx) {
		return cellPosX != null && 0 <= idx && idx < cellPosX.length ? cellPosX[idx] : 0;
	}

	static int getCellPosY(int idx) {
		return cellPosY != null && 0 <= idx && idx < cellPosY.length ? cellPosY[idx] : 0;
	}

	static int getDelay(int idx) {
		return cellDamage != null && 0 <= idx && idx < cellDamage.length ? Math.max(0, cellDamage[idx]) : 0;
	}

	static int[] findNearestEntry(int radius, int px, int py) {
		int[] res = new int[5];
		return fillNearest(radius, px, py, res) ? res : null;
	}

	private static boolean fillNearest(int radius, int px, int py, int[] nearest) {
		if (nearest != null && nearest.length >= 5) {
			try {
				// The argument named radius is used as the map id here. Entries with that same id
				// are skipped below.
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(loadOfflineResource('w', radius))
				);
				int n = in.readUnsignedByte();
				long bestD = Long.MAX_VALUE;
				boolean present = false;

				// Each record is 13 bytes: an id followed by six shorts. On equal distances the
				// first record found is kept.
				for (int i = 0; i < n; i++) {
					int id = in.readUnsignedByte();
					short x1 = in.readShort();
					short y1 = in.readShort();
					short x2 = in.readShort();
					short y2 = in.readShort();
					short b1 = in.readShort();
					short b2 = in.readShort();

					if (id < 0 || id > 176) {
						continue;
					}

					if (id == radius) {
						continue;
					}

					int cx = (x1 + x2) / 2;
					int cy = (y1 + y2) / 2;
					// The squared distance is computed in long because the square of a short
					// difference can exceed int.
					long dx = (long) cx - px;
					long dy = (long) cy - py;
					long d = dx * dx + dy * dy;
					if (!present || d < bestD) {
						present = true;
						bestD = d;
						nearest[0] = id;
						nearest[1] = cx;
						nearest[2] = cy;
						nearest[3] = b1;
						nearest[4] = b2;
					}
				}

				in.close();
				return present;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	static int getVersionMajor() {
		return versionMajor & 0xFF;
	}

	static int getVersionMinor() {
		return versionMinor & 0xFF;
	}

	static int getWidthPixels(int idx) throws Exception {
		byte[] data = mapData.find(idx);
		if (data != null && data.length >= 1) {
			// Each tile is 24 px wide.
			int v = (data[0] & 0xFF) * 24;
			return v;
		} else {
			return 0;
		}
	}

	static boolean isBlocked(int idx, int action, int offsetX, int offsetY) {
		try {
			byte[] data = mapData.find(idx);
			if (data == null || data.length < 2) {
				return false;
			}

			int w = data[0] & 0xFF;
			int h = data[1] & 0xFF;
			if (w <= 0 || h <= 0 || data.length < 2 + w * h) {
				return false;
			}

			int W = w * 24;
			int H = h * 24;

			int tox = offsetX;
			int toy = offsetY - 1;

			// A matching tile one pixel above the target position permits the move before any
			// bounds check runs. A zone within 100 px does the same.
			boolean toType = isTileType(data, action, tox, toy);
			if (toType) {
				return false;
			}

			if (isInsideZone(idx, offsetX, offsetY, 100)) {
				return false;
			}

			if (action == 4 && offsetY >= H - 24) {
				return true;
			}

			// Out-of-map positions are blocked only after the two allowances above have failed.
			if (offsetX <= 0 || offsetX >= W || offsetY <= 0 || offsetY >= H) {
				return true;
			}

			int toCellValue = getTileAt(data, w, h, tox, toy);

			if (isDoorTile(action, toCellValue)) {
				return true;
			}

			if (isBridgeTile(action, toCellValue)) {
				return true;
			}

			if (offsetX < 24 || offsetX > W - 24) {
				return true;
			}

			if (offsetY >= H - 24) {
				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	// Tile value at a pixel position, or 1000 when outside the map.
	private static int getTileAt(byte[] data, int w, int h, int tox, int toy) {
		if (tox >= 0 && toy >= 0) {
			int cx = tox / 24;
			int cy = toy / 24;
			if (0 <= cx && 0 <= cy && cx < w && cy < h) {
				int i = 2 + cy * w + cx;
				// 1000 lies outside the byte range 0..255, so an outside position never matches a
				// tile type, door or bridge.
				int v = i >= data.length ? 1000 : data[i] & 0xFF;
				return v;
			} else {
				return 1000;
			}
		} else {
			return 1000;
		}
	}

	private static boolean isTileType(byte[] data, int action, int ox, int oy) {
		if (data != null && data.length >= 2) {
			int w = data[0] & 0xFF;
			int h = data[1] & 0xFF;
			int cell = getTileAt(data, w, h, ox, oy);
			if (action == 1) {
				return cell == 19;
			} else if (action == 2) {
				return cell == 19 || cell == 134;
			} else if (action == 3) {
				return cell == 25;
			} else if (action == 4) {
				return cell == 76 || cell == 77;
			}

			return false;
		} else {
			return false;
		}
	}

	private static boolean isDoorTile(int action, int cell) {
		return (action == 1 || action == 2) && cell == 61 || action == 3 && cell == 51;
	}

	private static boolean isBridgeTile(int action, int cell) {
		return action == 2 && cell == 127 || action == 3 && cell == 111;
	}

	private static boolean isInsideZone(int idx, int offsetX, int offsetY, int k) {
		try {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(loadOfflineResource('w', idx))
			);
			int n = in.readUnsignedByte();

			for (int i = 0; i < n; i++) {
				in.readUnsignedByte();
				short x1 = in.readShort();
				short y1 = in.readShort();
				short x2 = in.readShort();
				short y2 = in.readShort();
				in.readShort();
				in.readShort();

				if (offsetX >= x1 - k && offsetX <= x2 + k && offsetY >= y1 - k && offsetY <= y2 + k) {
					in.close();
					return true;
				}
			}

			in.close();
			return false;
		} catch (Exception e) {
		}

		return false;
	}

	static int findGroundRow(int idx, int offsetX, int offsetY) throws Exception {
		byte[] data = mapData.find(idx);
		if (data != null && data.length >= 2) {
			int w = data[0] & 0xFF;
			int h = data[1] & 0xFF;
			if (w <= 0 || h <= 0) {
				// If the map is missing or empty, the result is one tile below the position, never
				// below 0.
				return Math.max(0, offsetY + 24);
			}

			int x = offsetX / 24;
			if (x < 0) {
				x = 0;
			}

			if (x >= w) {
				x = w - 1;
			}

			int y0 = offsetY / 24;
			if (y0 < 0) {
				y0 = 0;
			}

			// versionMinor selects which solid-tile table is used. Values other than 1 to 4 make
			// no tile solid.
			int type = versionMinor & 0xFF;

			for (int y = y0; y < h; y++) {
				int i = 2 + y * w + x;
				if (i >= data.length) {
					break;
				}

				int cell = data[i] & 0xFF;
				if (isSolidTile(type, cell)) {
					return y * 24;
				}

				// A ledge is checked only on the diagonal, where the column equals the row.
				if (isLedgeTile(idx, x, y)) {
					return y * 24;
				}
			}

			// If nothing solid lies below, the last pixel row of the map is returned.
			return h * 24 - 1;
		} else {
			return Math.max(0, offsetY + 24);
		}
	}

	private static boolean isSolidTile(int type, int value) {
		if (type == 1) {
			switch (value) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 19:
				case 36:
				case 37:
				case 54:
				case 61:
				case 73:
				case 74:
				case 91:
				case 92:
				case 93:
				case 94:
				case 97:
				case 98:
				case 116:
				case 117:
				case 118:
				case 120:
					return true;
				default:
					return false;
			}
		} else if (type == 2) {
			switch (value) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 19:
				case 36:
				case 37:
				case 54:
				case 61:
				case 73:
				case 76:
				case 77:
				case 78:
				case 79:
				case 82:
				case 83:
				case 98:
				case 99:
				case 100:
				case 102:
				case 103:
				case 108:
				case 109:
				case 110:
				case 112:
				case 113:
				case 116:
				case 117:
				case 125:
				case 126:
				case 127:
				case 129:
				case 130:
				case 134:
					return true;
				default:
					return false;
			}
		} else if (type == 3) {
			switch (value) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 11:
				case 14:
				case 17:
				case 25:
				case 43:
				case 51:
				case 63:
				case 65:
				case 67:
				case 68:
				case 71:
				case 72:
				case 83:
				case 84:
				case 85:
				case 87:
				case 91:
				case 94:
				case 97:
				case 98:
				case 106:
				case 107:
				case 111:
				case 113:
				case 117:
				case 118:
				case 119:
				case 125:
				case 126:
				case 129:
				case 130:
				case 131:
				case 133:
				case 136:
				case 138:
				case 139:
				case 142:
					return true;
				default:
					return false;
			}
		} else if (type == 4) {
			switch (value) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 9:
				case 10:
				case 13:
				case 14:
				case 43:
				case 44:
				case 45:
				case 50:
				case 76:
				case 77:
				case 79:
				case 80:
					return true;
				default:
					return false;
			}
		} else {
			return false;
		}
	}

	private static boolean isLedgeTile(int idx, int x, int y) {
		if (x != y) {
			return false;
		} else {
			if (idx == 139) {
				switch (x) {
					case 3:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 16:
					case 17:
					case 18:
					case 19:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:
					case 40:
					case 41:
					case 42:
					case 43:
					case 47:
						return true;
					default:
						return false;
				}
			} else if (idx == 147) {
				return x == 32 || x == 33 || x == 52 || x == 53;
			} else if (idx == 148) {
				return x == 5 || x == 6 || x == 44 || x == 45 || x == 65 || x == 66 || x == 77 || x == 78;
			}

			return false;
		}
	}

	static boolean canStandAt(int offsetX, int offsetY) {
		if (offsetX >= 0 && offsetY >= 0) {
			try {
				byte[] data = mapData.find(getSlot());
				if (data != null && data.length >= 2) {
					// versionMinor is passed as the action, so only the tile types listed for that
					// value count as standable.
					if (isTileType(data, versionMinor & 0xFF, offsetX, offsetY)) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	static void sendMessage(String message) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// writeUTF throws if the encoded text is longer than 65535 bytes.
		d.writeUTF(message);
		d.flush();
		enqueuePacket((byte) -26, b.toByteArray());
	}

	static void sendCommand(String command) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF(command);
		d.flush();
		enqueuePacket((byte) -24, b.toByteArray());
	}

	static void sendNamedPair(String key, String value) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream(key.length() + value.length() + 8);
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF(key);
		d.writeUTF(value);
		d.flush();
		enqueuePacket((byte) 53, b.toByteArray());
	}

	static void sendLabeledPair(String label, String value) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream(label.length() + value.length() + 8);
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF(label);
		d.writeUTF(value);
		d.flush();
		enqueuePacket((byte) -21, b.toByteArray());
	}

	static void sendIdText(int id, String text) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream(text.length() + 8);
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(id);
		d.writeUTF(text);
		d.flush();
		enqueuePacket((byte) -23, b.toByteArray());
	}

	static void sendTextShort(String text, int value) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream(text.length() + 8);
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF(text);
		d.writeShort(value);
		d.flush();
		enqueuePacket((byte) 92, b.toByteArray());
	}

}
