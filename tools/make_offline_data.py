# Writes the game data files under src/main/resources/offline/ (all but the item table, which
# make_item_table.py writes). Run from the project root: python3 tools/make_offline_data.py
import struct, os, sys, zlib
R = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "offline") + "/"

def field(v):
    if v is None: return b"\x00"
    if isinstance(v, str):
        b = v.encode("utf-8"); return b"\x03" + struct.pack(">i", len(b)) + b
    if isinstance(v, tuple): return b"\x02" + struct.pack(">q", v[0])
    return b"\x01" + struct.pack(">i", v)
def row(fields): return struct.pack(">H", len(fields)) + b"".join(field(f) for f in fields)
def table(name, recs, raw=False):
    ids = sorted(recs); idx = struct.pack(">ii", 0x4E534931, len(ids)); dat = b""
    for i in ids:
        r = recs[i] if raw else row(recs[i])
        idx += struct.pack(">iii", i, len(dat), len(r)); dat += r
    write("full/" + name + ".idx", idx); write("full/" + name + ".dat", dat)

def write(path, data):
    p = R + path
    os.makedirs(os.path.dirname(p), exist_ok=True)
    open(p, "wb").write(data)

# ---- DataOutputStream-like helpers ----
def u8(v): return struct.pack(">B", v & 0xFF)
def s8(v): return struct.pack(">b", v)
def u16(v): return struct.pack(">H", v & 0xFFFF)
def s16(v): return struct.pack(">h", v)
def i32(v): return struct.pack(">i", v)
def i64(v): return struct.pack(">q", v)
def utf(s):
    b = s.encode("utf-8")  # no NUL / supplementary chars used, so equal to modified UTF-8
    return u16(len(b)) + b
def boolean(v): return b"\x01" if v else b"\x00"

def jhash(s):
    h = 0
    for c in s:
        h = (31 * h + ord(c)) & 0xFFFFFFFF
    return h - (1 << 32) if h >= 1 << 31 else h

# =====================================================================================
# maps: 22 (Lang Tone, start map) and 27 (Truong Haruna, reached by the east gate of 22)
# =====================================================================================
TILE = 24
MAPS = {
    22: dict(name="Làng Tone", w=110, h=14, tiles=1, kind=0,
             # ground at row 11 (y 264), a raised terrace at row 8 (y 192) west of x 480, a pond
             ground=11, terrace=(0, 20, 8), pond=None,
             # gates: dest map, box (minX, minY, maxX, maxY), dest x, y
             gates=[(27, (2560, 216, 2600, 264), 250, 408), (2, (0, 144, 40, 192), 60, 264)],
             # mobs: template, level, hp, x, aggressive, rarity, damage, respawn s
             mobs=[(1, 1, 100, 1850, False, 0, 5, 10), (1, 1, 100, 1930, False, 0, 5, 10),
                   (2, 3, 180, 2010, False, 0, 9, 10), (2, 3, 180, 2090, False, 0, 9, 10),
                   (3, 5, 300, 2170, True, 0, 15, 15), (3, 5, 300, 2250, True, 1, 15, 15),
                   # the beast (rarity 3) the hunt task of NPC 25 sends level 30-40 players after
                   (3, 30, 600, 2450, False, 3, 40, 60)],
             # npcs: template, x, y
             npcs=[(7, 300, 192), (1, 420, 192), (24, 560, 264), (5, 660, 264), (6, 760, 264),
                   (4, 860, 264), (3, 960, 264), (2, 1060, 264), (22, 1160, 264), (30, 1260, 264),
                   (25, 1360, 264), (26, 1430, 264), (12, 1500, 264), (33, 1600, 264), (13, 1700, 264)],
             zones=3, mtype=3),
    27: dict(name="Trường Haruna", w=60, h=19, tiles=1, kind=0,
             ground=17, terrace=None, pond=None,
             gates=[(22, (24, 360, 72, 408), 2400, 264)],
             mobs=[],
             # 26: stores and the clan shop, 28: the market (sell, listings, take back)
             npcs=[(11, 900, 408), (0, 1100, 408), (8, 1250, 408), (26, 500, 408), (28, 700, 408)],
             zones=3, mtype=3),
    32: dict(name="Làng chài", w=120, h=19, tiles=1, kind=0,
             ground=16, terrace=None, pond=(80, 100),
             gates=[],
             mobs=[],
             npcs=[(18, 1800, 384), (20, 1880, 384), (3, 2700, 384), (7, 2600, 384), (13, 2800, 384)],
             zones=3, mtype=3),
}

# maps of the timed runs: cave stage 1 (91 -> 92 -> 93, CaveManager.stageInfo), the clan territory's
# main gate (80, key NPC 27), the battlefield's two sides (98, 104), the bet arena (110), the bet
# duel (160), the tournament (161, NPC 0 opens its duel menu), the Thien Dia challenge arena (129)
# and the candy battle's two sides (131, 132); spawn points are the ones the code sends the player to
def run_map(name, ground, gates=(), mobs=(), npcs=(), w=40):
    return dict(name=name, w=w, h=ground + 3, tiles=1, kind=0, ground=ground, terrace=None, pond=None,
                gates=list(gates), mobs=list(mobs), npcs=list(npcs), zones=1, mtype=0)
MAPS.update({
    91: run_map("Hang động tầng 1", 11, gates=[(92, (900, 216, 940, 264), 35, 264)],
                mobs=[(1, 35, 20, 300, False, 0, 1, 0), (1, 35, 20, 420, False, 0, 1, 0)]),
    92: run_map("Hang động tầng 2", 11, gates=[(93, (900, 216, 940, 264), 35, 264)],
                mobs=[(2, 36, 25, 300, False, 0, 1, 0), (2, 36, 25, 420, False, 0, 1, 0)]),
    93: run_map("Hang động tầng 3", 11, mobs=[(3, 37, 30, 300, False, 0, 1, 0)]),
    80: run_map("Lãnh địa gia tộc", 6, npcs=[(27, 300, 144)]),
    98: run_map("Chiến trường Bạch giả", 14, mobs=[(1, 30, 120, 300, False, 0, 5, 10)]),
    104: run_map("Chiến trường Hắc giả", 10, mobs=[(1, 30, 120, 300, False, 0, 5, 10)]),
    110: run_map("Lôi đài", 12, npcs=[(0, 300, 288)]),
    160: run_map("Đấu trường cược", 11),
    161: run_map("Ninja tài năng", 16, npcs=[(0, 200, 384)]),
    129: run_map("Thiên Địa đài", 11),
    131: run_map("Chiến trường kẹo Bạch", 15),
    132: run_map("Chiến trường kẹo Hắc", 11),
})
# the Fujuka sanctuary (FujukaEvent.ZONE_FUJUKA, entered at 280, 600; portals at y 480..504) and
# the village it sends the player back to (ZONE_HOME, at 852, 360)
MAPS.update({
    168: run_map("Thánh địa Fujuka", 25, w=80),
    162: run_map("Làng Fujuka", 15, w=60),
    # Thất thú ải (BeastGateEvent): the barrier room the party enters at (35, 360), its gate to the
    # stage room, whose monsters the stages 1-5 rewrite (the final boss stands at 565, 384)
    113: run_map("Thất thú ải", 15, gates=[(112, (900, 312, 940, 360), 35, 384)]),
    112: run_map("Thất thú ải - ải trong", 16, mobs=[(1, 50, 500000, 300, True, 0, 50, 15),
                                                    (2, 50, 500000, 500, True, 0, 50, 15),
                                                    (3, 50, 500000, 700, True, 0, 50, 15)]),
})

# the three lands task 6 sends the player to, in the order QuestManager.onStepSix asks for them
# (2, then 71, then 26): a road west of Lang Tone's terrace, each land's east gate leading on
MAPS.update({
    2: run_map("Rừng trúc", 11, gates=[(22, (0, 216, 40, 264), 60, 192), (71, (900, 216, 940, 264), 60, 264)],
               mobs=[(1, 2, 100, 500, False, 0, 5, 10)]),
    71: run_map("Thung lũng đá", 11, gates=[(2, (0, 216, 40, 264), 860, 264), (26, (900, 216, 940, 264), 60, 264)],
                mobs=[(2, 4, 180, 500, False, 0, 9, 10)]),
    26: run_map("Đồi gió", 11, gates=[(71, (0, 216, 40, 264), 860, 264)],
                mobs=[(3, 6, 300, 500, False, 0, 15, 15)]),
})

# cave stages 2..6 (CaveManager.stageInfo: entry map, x, y; the floors in the order handleTile
# opens them). Each floor stands on the ground of its entry y; its last gate leads on at x 900.
def cave_floor(name, ground, level, n, onward=(), w=40):
    y = ground * TILE
    gates = [(dest, (900 - 240 * k, y - 48, 940 - 240 * k, y), 35, y) for k, dest in enumerate(onward)]
    mobs = [(1 + k % 3, level, 30, 300 + 120 * k, False, 0, 1, 0) for k in range(n)]
    return run_map(name, ground, gates=gates, mobs=mobs, w=w)
MAPS.update({
    94: cave_floor("Hang động cấp 45 tầng 1", 17, 45, 2, [95]),
    95: cave_floor("Hang động cấp 45 tầng 2", 17, 46, 2, [96]),
    96: cave_floor("Hang động cấp 45 tầng 3", 17, 47, 2, [97]),
    97: cave_floor("Hang động cấp 45 tầng 4", 17, 48, 1),
    # stage 3: the hall (105) leads to the three rooms (106..108), which lead back to it; clearing
    # all three opens 109
    105: cave_floor("Hang động cấp 55 sảnh", 15, 55, 2, [106, 107, 108], w=60),
    106: cave_floor("Hang động cấp 55 phòng 1", 15, 56, 1, [109, 105]),
    107: cave_floor("Hang động cấp 55 phòng 2", 15, 56, 1, [109, 105]),
    108: cave_floor("Hang động cấp 55 phòng 3", 15, 56, 1, [109, 105]),
    109: cave_floor("Hang động cấp 55 đáy", 15, 57, 1),
    114: cave_floor("Hang động cấp 65 tầng 1", 24, 65, 2, [115]),
    115: cave_floor("Hang động cấp 65 tầng 2", 24, 66, 2, [116]),
    116: cave_floor("Hang động cấp 65 tầng 3", 24, 67, 1),
    125: cave_floor("Hang động cấp 75 tầng 1", 23, 75, 2, [126]),
    126: cave_floor("Hang động cấp 75 tầng 2", 23, 76, 2, [127]),
    127: cave_floor("Hang động cấp 75 tầng 3", 23, 77, 2, [128]),
    # the boss floor: once its guards are cleared the two bosses (756 and 708, y 672) take over
    128: cave_floor("Hang động cấp 75 hang boss", 28, 78, 2),
    157: cave_floor("Hang động cấp 95 phần 1", 11, 95, 1, [158]),
    158: cave_floor("Hang động cấp 95 phần 2", 11, 95, 1, [159, 157]),
    159: cave_floor("Hang động cấp 95 phần 3", 11, 95, 1, [158]),
})

# the clan territory's gates (ClanTerritory.gateIds / slotCounts): the main gate (80) leads to
# 81..83, each gate to the one three ids ahead (81 -> 84 -> 87 -> 90), the boss room 90 holds the
# single boss (type 0x52); the last gate (167, entered at x 230..426, y 120) holds 230 monsters,
# of which those from 127 on stand in the boosted round. Every gate has the key NPC 27.
def clan_gate(name, mid, count, onward):
    gates = [(80, (0, 216, 40, 264), 260, 144)]
    gates += [(dest, (900 - 240 * k, 216, 940 - 240 * k, 264), 35, 264) for k, dest in enumerate(onward)]
    mobs = [(1 + k % 3, 50, 1, 200 + 25 * k, False, 0, 30, 0) for k in range(count)]
    return run_map(name, 11, gates=gates, mobs=mobs, npcs=[(27, 120, 264)], w=60)
MAPS[80] = run_map("Lãnh địa gia tộc", 6, npcs=[(27, 300, 144)], w=60,
                   gates=[(81, (600, 96, 640, 144), 35, 264), (82, (900, 96, 940, 144), 35, 264),
                          (83, (1200, 96, 1240, 144), 35, 264)])
for gid, count in zip(range(81, 90), (24, 14, 28, 24, 36, 24, 11, 27, 14)):
    MAPS[gid] = clan_gate("Lãnh địa gia tộc cửa %d" % (gid - 80), gid, count, [gid + 3] if gid < 87 else [90])
MAPS[90] = run_map("Lãnh địa gia tộc - chủ điện", 11, gates=[(80, (0, 216, 40, 264), 260, 144)],
                   mobs=[(0x52, 60, 1, 500, False, 0, 60, 0)], npcs=[(27, 120, 264)])
# the Halloween cave (BattleManager.SCREEN_NYMOZ, entered at 360, 672): its five bosses are sent
# as characters standing on the ledges, not as monsters of the map
MAPS[176] = run_map("Hang Nymoz", 28, w=40)
MAPS[167] = run_map("Lãnh địa gia tộc - cấm địa", 5, w=60,
                    mobs=[(1 + k % 3, 60, 1, 250 + 4 * k, False, 0, 60, 0) for k in range(230)])
# the territory's maps are of kind 4, whose kills drop its key 260 and its own items (DropManager)
for gid in list(range(80, 91)) + [167]:
    MAPS[gid]["kind"] = 4

def map_tiles(m):
    w, h = m["w"], m["h"]
    t = [[0] * w for _ in range(h)]
    g = m["ground"]
    for x in range(w):
        t[g][x] = 1
        for y in range(g + 1, h):
            t[y][x] = 2
    if m["terrace"]:
        x0, x1, ry = m["terrace"]
        for x in range(x0, x1):
            t[ry][x] = 1
            for y in range(ry + 1, g):
                t[y][x] = 2
    if m["pond"]:
        x0, x1 = m["pond"]
        for x in range(x0, x1):
            t[g - 1][x] = 19   # water the player stands in (canStandAt checks 12 px above feet)
    return bytes([w, h]) + bytes(v for r in t for v in r)

def m_file(mid, m):
    # header: 4 bytes (client-defined, first = map id), UTF name, zone byte, x, y (patched by
    # the server), gates (8 bytes each), mobs (23 bytes each), a 0 count, NPCs (6 bytes each)
    out = bytes([mid, 0, 0, 0]) + utf(m["name"]) + u8(0) + s16(0) + s16(0)
    out += u8(len(m["gates"]))
    for g in m["gates"]:
        x0, y0, x1, y1 = g[1]
        out += s16(x0) + s16(y0) + s16(x1) + s16(y1)
    out += u8(len(m["mobs"]))
    ground_y = m["ground"] * TILE
    for (tpl, lvl, hp, x, aggr, rar, dmg, resp) in m["mobs"]:
        out += b"\x00" * 5 + u8(tpl) + u8(1) + i32(hp) + u8(lvl) + i32(hp) + s16(x) + s16(ground_y) \
            + u8(5) + u8(rar) + u8(0)
    out += u8(0)
    out += u8(len(m["npcs"]))
    for (tpl, x, y) in m["npcs"]:
        out += u8(0) + s16(x) + s16(y) + u8(tpl)
    return out

def b_file(m):
    out = u8(len(m["mobs"])) + u8(3) + u8(m["kind"]) + u8(m["tiles"])
    ground_y = m["ground"] * TILE
    for (tpl, lvl, hp, x, aggr, rar, dmg, resp) in m["mobs"]:
        out += i32(hp) + u8(lvl) + boolean(aggr) + boolean(False) + u8(tpl) + s16(x) + s16(ground_y) \
            + u8(rar) + i32(hp) + i32(dmg) + s16(resp)
    return out

def w_file(m):
    out = u8(len(m["gates"]))
    for (dest, (x0, y0, x1, y1), dx, dy) in m["gates"]:
        out += u8(dest) + s16(x0) + s16(y0) + s16(x1) + s16(y1) + s16(dx) + s16(dy)
    return out

def npc_json(m):
    return "[" + ",".join('{"templateId":%d,"x":%d,"y":%d}' % n for n in m["npcs"]) + "]"

# =====================================================================================
# level table (p003): entry 0 is 0, entry L is the exp from level L to L+1 (131 entries)
# =====================================================================================
def level_table():
    t = [0, 200, 600, 1200, 2500, 5000, 9000]
    while len(t) < 131:
        n = len(t)
        rate = 1.30 if n < 20 else (1.16 if n < 50 else (1.09 if n < 90 else 1.05))
        t.append(int(round(t[-1] * rate / 100.0)) * 100)
    return t

# =====================================================================================
# tasks (task_wire): ids 0..9, the chain the QuestManager hooks expect
# level: QuestManager.checkReward finishes step 0 once the player has that level, so it is 0 (no
# level step) for every task here: each step 0 waits for its own hook (talk, quiz, upgrade, kill...)
# step: (text, target count (-1 none), target mob/item (-1), rarity, pickup item (-1), npc, extra)
# =====================================================================================
def talk(text, npc): return (text, -1, -1, 0, -1, npc, 0)
def kill(text, n, mob): return (text, n, mob, 0, -1, -1, 0)
def event(text, n=-1): return (text, n, -1, 0, -1, -1, 0)
TASKS = [
    (0, "Làm quen với làng", "Trưởng làng muốn con đi gặp những người trong làng Tone.", 0, 12, 0, [
        talk("Gặp người bán dược phẩm", 3), talk("Gặp người bán thức ăn", 4),
        talk("Gặp Kenshinto", 6), talk("Gặp Okanechan", 24), talk("Gặp người giữ rương", 5),
        talk("Gặp người đưa đò", 7), talk("Trở về gặp Trưởng làng", 12)]),
    (1, "Bài kiểm tra", "Trả lời đúng các câu hỏi của Trưởng làng.", 0, 12, 0, [
        ("Trả lời câu hỏi của Trưởng làng", -1, -1, 0, -1, 12, 0),
        talk("Trở về gặp Trưởng làng", 12)]),
    (2, "Nâng cấp trang bị", "Nhờ Kenshinto nâng cấp vũ khí.", 0, 12, 0, [
        event("Nâng cấp vũ khí tại Kenshinto"), talk("Trở về gặp Trưởng làng", 12)]),
    (3, "Chế biến thức ăn", "Săn nguyên liệu rồi dùng thử một món ăn.", 0, 12, 0, [
        kill("Săn 3 quái cấp 1 lấy nguyên liệu", 3, 1), event("Dùng một món ăn"), talk("Trở về gặp Trưởng làng", 12)]),
    (4, "Diệt quái", "Tiêu diệt quái ở cánh đồng phía đông làng.", 0, 12, 0, [
        kill("Tiêu diệt 10 quái cấp 1", 10, 1),
        # item 209 drops from template 3 on this step (QuestManager.getMapRewardId)
        ("Nhặt 5 mảnh bản đồ từ quái cấp 5", 5, -1, 0, 209, -1, 0), talk("Trở về gặp Trưởng làng", 12)]),
    (5, "Luyện tập", "Tiêu diệt quái mạnh hơn ở cánh đồng phía đông.", 0, 12, 0, [
        kill("Tiêu diệt 15 quái cấp 3", 15, 2), talk("Trở về gặp Trưởng làng", 12)]),
    (6, "Đi khắp nơi", "Diệt quái rồi đi thăm các vùng đất.", 0, 12, 0, [
        kill("Tiêu diệt 20 quái cấp 5", 20, 3), event("Đến vùng đất thứ nhất"),
        event("Đến vùng đất thứ hai"), event("Đến vùng đất thứ ba"), talk("Trở về gặp Trưởng làng", 12)]),
    (7, "Câu đố của Trưởng làng", "Trả lời các câu đố của Trưởng làng.", 0, 12, 0,
        [kill("Tiêu diệt 10 quái cấp 5", 10, 3)]
        + [("Trả lời câu đố", -1, -1, 0, -1, 12, 0) if s in (1, 6, 11) else event("Chuẩn bị câu đố tiếp theo")
           for s in range(1, 16)]
        + [talk("Trở về gặp Trưởng làng", 12)]),
    (8, "Tìm hiểu trường", "Đến thăm ba trường ninja.", 0, 12, 0, [
        kill("Tiêu diệt 10 quái cấp 5", 10, 3), talk("Gặp thầy trường Hirosaki", 9),
        talk("Gặp thầy trường Ookaza", 10), talk("Gặp thầy trường Haruna", 11),
        talk("Trở về gặp Trưởng làng", 12)]),
    (9, "Nhập học", "Học võ công tại trường.", 0, -1, 0, [
        event("Học một kỹ năng"), event("Nâng cấp kỹ năng"), event("Cộng điểm tiềm năng"),
        talk("Trở về gặp thầy", -1)]),
]
def task_blob(t):
    tid, title, summary, lvl, kind, rep, steps = t
    out = s16(tid) + utf(title) + utf(summary) + s16(lvl) + s8(kind) + s8(rep) + u8(len(steps))
    for (text, target, what, rar, pick, npc, extra) in steps:
        out += utf(text) + s16(target) + s16(what) + u8(rar) + s16(pick) + s8(npc) + s8(extra)
    return out

# quiz questions: (question, answer entry no, [labels])
QUIZ1 = [
    ("Ai bán dược phẩm trong làng?", 1, ["Người bán dược phẩm", "Kenshinto", "Người đưa đò"]),
    ("Muốn nâng cấp trang bị thì gặp ai?", 2, ["Okanechan", "Kenshinto", "Trưởng làng"]),
    ("Muốn cất đồ vào rương thì gặp ai?", 3, ["Người bán thức ăn", "Kenshinto", "Người giữ rương"]),
    ("Muốn đi sang làng khác thì gặp ai?", 1, ["Người đưa đò", "Okanechan", "Người bán dược phẩm"]),
    ("Bình HP dùng để làm gì?", 2, ["Hồi MP", "Hồi HP", "Tăng kinh nghiệm"]),
    ("Bình MP dùng để làm gì?", 1, ["Hồi MP", "Hồi HP", "Tăng tốc"]),
    ("Đánh quái sẽ nhận được gì?", 3, ["Không có gì", "Chỉ có yên", "Kinh nghiệm và vật phẩm"]),
]
QUIZ7 = [
    ("Trang bị được nâng cấp tối đa đến cấp mấy?", 2, ["+12", "+16", "+20"]),
    ("Bao nhiêu viên đá cấp thấp luyện thành một viên đá cấp cao?", 1, ["4", "2", "10"]),
    ("Có mấy trường ninja?", 3, ["1", "2", "3"]),
    ("Vào lớp cần đạt cấp mấy?", 2, ["5", "10", "20"]),
    ("Trường Haruna dạy những lớp nào?", 1, ["Ninja Đao và Ninja Quạt", "Ninja Kiếm và Ninja Phi Tiêu", "Ninja Kunai và Ninja Cung"]),
]
def quiz_blob(q, a, labels):
    out = utf(q) + u8(a) + u8(len(labels))
    for i, l in enumerate(labels):
        out += u8(i + 1) + utf(l)
    return out

# =====================================================================================
# skills (skill_wire): header class, max level, cast type; rows of 23 bytes + stat points
# row: (skill level id, level, req level, mp, cooldown ms, targets, range x, range y, dmg %,
#       dmg flat, [(key, value)])
# =====================================================================================
def skill_blob(cls, cast, rows):
    out = s8(cls) + s8(max(r[1] for r in rows)) + s8(cast) + u8(len(rows))
    for (sid, lvl, req, mp, cd, tg, rx, ry, pct, flat, pts) in rows:
        out += s16(sid) + u8(lvl) + u8(req) + u16(mp) + i32(cd) + u8(tg) + s16(rx) + s16(ry) \
            + i32(pct) + i32(flat) + u8(len(pts))
        for k, v in pts:
            out += u8(k) + i32(v)
    return out

def skills():
    S = {}
    # skill 0: the basic attack every character gets after task 1 (slot 0)
    S[0] = skill_blob(0, 1, [(0, 0, 0, 0, 500, 1, 70, 50, 0, 0, [])])
    BUFFS = {6: (53, 5000), 13: (51, 20), 15: (52, 50), 31: (30, 10), 33: (56, 30),
             47: (27, 10), 51: (45, 10), 52: (40, 30)}
    for c in range(1, 7):
        base = 9 * (c - 1) + 1
        sid = base * 20
        # attack skill (first book), 10 levels
        S[base] = skill_blob(c, 1, [(sid + l, l, 10 + (l - 1) * 5, 5 + 3 * l, 1000, 1 + l // 4,
                                      90 + 5 * l, 60, 10 * l, 20 * l, []) for l in range(1, 11)])
        # passive skill (second book): stat keys summed by sumSkillStats
        S[base + 1] = skill_blob(c, 0, [(sid + 20 + l, l, 15 + (l - 1) * 5, 0, 0, 1, 0, 0, 0, 0,
                                          [(c % 6 + 1, 5 * l), (10, 2 * l)]) for l in range(1, 6)])
        # second attack skill, 5 levels, more targets
        S[base + 2] = skill_blob(c, 1, [(sid + 40 + l, l, 20 + (l - 1) * 5, 10 + 4 * l, 3000, 2 + l // 2,
                                          120 + 5 * l, 70, 20 * l, 40 * l, []) for l in range(1, 6)])
    for sk, (key, val) in BUFFS.items():
        c = (sk - 1) // 9 + 1
        S[sk] = skill_blob(c, 2, [(sk * 20 + l, l, 20 + (l - 1) * 5, 20 + 5 * l, 30000, 1, 0, 0, 0, 0,
                                   [(0, 5000 * l), (key, val * l)]) for l in range(1, 6)])
    return S

def bot_skills():
    B = {}
    for slot in range(1, 7):
        base = 9 * (slot - 1) + 1
        for level in range(1, 131):
            recs = [(base, min(10, 1 + level // 10), 90 + level, 60, 5 + level // 5, 1000, 10 + level, 20 * level, 1)]
            if level >= 20:
                recs.append((base + 2, min(5, 1 + level // 25), 120 + level, 70, 10 + level // 4, 3000, 20 + level, 40 * level, 2))
            out = u8(len(recs))
            for (sk, mx, pw, dl, mp, a, b, cc, d) in recs:
                out += u8(sk) + u8(mx) + u16(pw) + u16(dl) + u16(mp) + i32(a) + i32(b) + i32(cc) + u8(d)
            assert len(out) == 1 + 21 * len(recs)
            B[slot * 256 + level] = out
    return B

# =====================================================================================
# weighted tables (drop_wire, event_wire): u16 n, n x (int cumulative end, short item), int total
# =====================================================================================
def weighted(pairs):
    out = u16(len(pairs)); end = 0
    for item, w in pairs:
        end += w; out += i32(end) + s16(item)
    return out + i32(end)

DROPS = {
    # 0: upgrade stone (by mob level), 13: HP potion tier, 18: MP potion tier, 12: yen
    "ITEM": [(0, 40), (13, 25), (18, 25), (12, 10)],
    "BOSS": [(6, 20), (7, 15), (8, 10), (12, 40), (16, 10), (21, 5)],
    "BOSS_VDMQ": [(9, 20), (10, 10), (12, 40), (17, 15), (22, 15)],
    "BOSS_EVENT": [(7, 30), (8, 20), (12, 50)],
    "BOSS_SU_KIEN": [(7, 30), (8, 20), (12, 50)],
    "BOSS_LDGT": [(8, 20), (9, 10), (12, 50), (260, 20)],
    "BOSS_LANG_TRUYEN_THUYET": [(9, 20), (10, 10), (12, 50), (565, 10), (566, 10)],
    "LANG_CO": [(4, 30), (5, 20), (12, 50)],
    "LANG_TRUYEN_THUYET": [(6, 30), (7, 20), (12, 50)],
    "LANH_DIA_GIA_TOC": [(260, 50), (261, 50)],
    "VDMQ": [(545, 40), (1141, 20), (9, 40)],
    # ChristmasTreeData: an ornament gives a mascot, the ice cream a lucky charm
    "LINH_VAT": [(802, 50), (803, 30), (804, 20)],
    "BUA_MAY_MAN": [(805, 100)],
    # EventItemUse: the seasonal items' rewards (8/3 cake, the hundred-node bamboo of 10/3 and Sea Games)
    "BANH_KHUC_CAY_CHOCOLATE": [(5, 50), (6, 50)],
    "TRE_XANH_TRAM_DOT": [(857, 100)],
    "TRE_VANG_TRAM_DOT": [(858, 100)],
    # ItemUseHandler: a Lang bao (535) or Khi bao (536) opens into one book
    "LANG_BAO": [(252, 60), (253, 40)],
    "KHI_BAO": [(537, 60), (538, 40)],
}
EVENTS = {
    "EVENT_GOLD": [(5, 40), (6, 30), (7, 20), (8, 10)],
    "LUNAR_GOLD2": [(7, 40), (8, 30), (9, 20), (10, 10)],
    "LUNAR_MONSTER": [(646, 10), (4, 45), (5, 45)],
}

# =====================================================================================
# seasonal stores: u8 n, n x (short item, short code2, s8 upgrade, bool locked, int price,
#                  int duration, int level, long expiry, u8 k, k x (s8 opt, int value))
# =====================================================================================
def store(recs):
    out = u8(len(recs))
    for (item, price, level) in recs:
        out += s16(item) + s16(0) + s8(0) + boolean(False) + i32(price) + i32(0) + i32(level) + i64(-1) + u8(0)
    return out

# =====================================================================================
# a 1x1 transparent PNG
# =====================================================================================
def png1x1():
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    ihdr = struct.pack(">IIBBBBB", 1, 1, 8, 6, 0, 0, 0)
    idat = zlib.compress(b"\x00\x00\x00\x00\x00")
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", idat) + chunk(b"IEND", b"")

NPC_TALK = {
    1: ["Y phục đẹp giúp con tự tin hơn khi ra ngoài.", "Hãy ghé xem y phục mới của ta."],
    2: ["Trang sức tăng thêm sức mạnh cho người đeo.", "Nhiệm vụ danh vọng giúp con nổi tiếng khắp nơi."],
    3: ["Nhớ mang theo bình HP và MP khi đi đánh quái.", "Dược phẩm của ta là tốt nhất làng Tone."],
    4: ["Thức ăn giúp con hồi phục sức lực từ từ.", "Ăn no rồi hãy đi luyện tập."],
    5: ["Đồ đạc quý giá hãy cất vào rương.", "Ta có thể lưu tọa độ cho con."],
    6: ["Ta là Kenshinto. Cần nâng cấp trang bị cứ tìm ta.", "Đá càng cao cấp, nâng cấp càng dễ thành công."],
    7: ["Muốn sang làng khác thì cứ nói với ta.", "Đường đi xa, con nhớ cẩn thận."],
    8: ["Ta có thể đưa con đến các trường ninja.", "Mỗi trường dạy hai lớp ninja."],
    9: ["Trường Hirosaki dạy Ninja Kiếm và Ninja Phi Tiêu.", "Chăm chỉ luyện tập thì võ công mới tiến bộ."],
    10: ["Trường Ookaza dạy Ninja Kunai và Ninja Cung.", "Chăm chỉ luyện tập thì võ công mới tiến bộ."],
    11: ["Trường Haruna dạy Ninja Đao và Ninja Quạt.", "Chăm chỉ luyện tập thì võ công mới tiến bộ."],
    12: ["Ta là Trưởng làng Tone.", "Con hãy chăm chỉ làm nhiệm vụ."],
    18: ["Cá tươi ta đều mua cả.", "Hôm nay câu được nhiều cá không?"],
    20: ["Muốn câu cá thì cần có cần câu.", "Kiên nhẫn là bí quyết của người câu cá."],
    21: ["Ruby luyện kỹ sẽ rất có giá trị.", "Ta có thể giúp con nâng cấp Ruby."],
    22: ["Ta là Guriin. Hãy chọn Ninja đệ nhất hoặc Bảng xếp hạng."],
    23: ["Chìa khóa này mở được cửa hang.", "Cẩn thận khi vào hang."],
    24: ["Ta là Okanechan. Ta đổi lượng sang xu và yên.", "Làm nhiệm vụ hàng ngày sẽ có phần thưởng."],
    40: ["Thánh địa Fujuka rất nguy hiểm.", "Chỉ người dũng cảm mới dám đến Fujuka."],
    42: ["Chào con."],
}

def main():
    # version frame: -123, data versions (patched to 8, 77, 6, 9), one trailing byte
    write("version.bin", bytes([0x85, 8, 77, 6, 9, 0]))
    # p003: sub, version, 5 empty blocks, no 2-byte groups, level table
    lt = level_table()
    p3 = bytes([0x86, 8]) + i32(0) * 5 + u8(0) + u8(len(lt)) + b"".join(i64(v) for v in lt)
    write("p003.bin", p3)
    # p004: sub, version, no jump names, no NPC templates, no mob templates
    write("p004.bin", bytes([0x87, 77, 0, 0, 0]))
    write("p005.bin", bytes([0x88, 6]))
    write("p006.bin", bytes([0x89, 9]))
    for n in range(10, 52):
        if n in (12, 13, 48):
            continue
        write("p%03d.bin" % n, b"")
    # p012: player-info template (ME_LOAD_ALL), only sub, clan and X/Y are reused
    p12 = s8(-127) + i32(1) + utf("") + s8(0) + s8(0) + s16(0) + s8(0) + utf("") + s8(0) + s8(0) \
        + i32(0) * 4 + i64(0) * 2 + s16(1741) + s16(264) + s8(0) + s16(0) * 3 + i32(0) * 2 + s16(0) \
        + u8(0) + i32(0) * 3
    write("p012.bin", p12)

    mw = {}
    maprows = {}
    for mid, m in MAPS.items():
        write("m%03d.bin" % mid, m_file(mid, m))
        write("b%03d.bin" % mid, b_file(m))
        write("w%03d.bin" % mid, w_file(m))
        mw[mid] = map_tiles(m)
        maprows[mid] = [mid, m["name"], npc_json(m), None, None, m["zones"], None, None, None, m["mtype"]]
    table("map", maprows)
    table("map_wire", mw, raw=True)
    # art is missing: each asset is the blank placeholder PNG of the small images
    png = png1x1()
    table("mob_wire", {i: png for i in (1, 2, 3, 100, 101)}, raw=True)
    table("effect_wire", {i: png for i in range(0, 10)}, raw=True)
    table("effect_auto_wire", {i: png for i in range(0, 10)}, raw=True)
    table("drop_wire", {jhash(k): weighted(v) for k, v in DROPS.items()}, raw=True)
    table("event_wire", {jhash(k): weighted(v) for k, v in EVENTS.items()}, raw=True)

    # effect: id, name, kind (field 2)
    eff = {0: ("Thức ăn", 0), 1: ("Thức ăn", 0), 2: ("Thức ăn", 0), 3: ("Thức ăn", 0),
           4: ("Thức ăn", 0), 28: ("Thức ăn", 0), 21: ("Hồi HP", 4),
           22: ("Nhân đôi kinh nghiệm", 18), 32: ("Nhân ba kinh nghiệm", 18),
           33: ("Nhân bốn kinh nghiệm", 18)}
    for i in (5, 6, 7, 8, 9, 10, 11, 14, 15, 16, 17, 19, 20, 24, 25, 26, 27, 38, 40, 41, 46):
        eff[i] = ("Hiệu ứng %d" % i, i)
    table("effect", {i: [i, n, k] for i, (n, k) in eff.items()})
    # item_option: id, tier (field 1)
    opts = {0: 0, 1: 0, 6: 0, 8: 0, 10: 0, 19: 0, 21: 0, 30: 0, 47: 0}
    for i in range(79, 98):   # refine options (85 is the refine-level marker), tier 8
        opts[i] = 8
    table("item_option", {i: [i, t] for i, t in opts.items()})

    table("skill_wire", skills(), raw=True)
    table("bot_skill_wire", bot_skills(), raw=True)
    table("task_wire", {t[0]: task_blob(t) for t in TASKS}, raw=True)
    q = {}
    for i, (a, b, c) in enumerate(QUIZ1):
        q[1 * 10000 + 0 * 100 + i] = quiz_blob(a, b, c)
    for step in (1, 6, 11):
        for i, (a, b, c) in enumerate(QUIZ7):
            q[7 * 10000 + step * 100 + i] = quiz_blob(a, b, c)
    table("task_question_wire", q, raw=True)
    table("npc_talk_wire", {k: u16(len(v)) + b"".join(utf(s) for s in v) for k, v in NPC_TALK.items()}, raw=True)

    # seasonal overlays for shop 7 (potions, NPC 3 of map 22)
    table("noel_store_wire", {7: store([(743, 50000, 20)])}, raw=True)
    table("halloween_store_wire", {7: store([(13, 20, 1), (18, 20, 1)])}, raw=True)
    table("summer_store_wire", {7: store([(592, 20000, 10), (593, 20000, 10)])}, raw=True)
    table("womens_store_wire", {7: store([(392, 20000, 10)])}, raw=True)
    # the star lantern that starts MidAutumnEvent's parade (the jade rabbit drops the next ones)
    table("midautumn_store_wire", {7: store([(13, 20, 1), (18, 20, 1), (920, 20000, 1)])}, raw=True)

    # task order (TOR1): map, target mob, level, type (0 daily, 1 hunt) -- only shipped maps
    rows = [(22, 1, 1, 0), (22, 2, 3, 0), (22, 3, 5, 0), (22, 3, 30, 1), (22, 3, 40, 1)]
    write("task_order.bin", i32(0x544F5231) + u16(len(rows)) + b"".join(bytes(r) for r in rows))
    # select card (NSC1 v1): item, weight, count, expiry days
    cards = [(0, 300, 1, 0), (1, 200, 1, 0), (2, 100, 1, 0), (12, 200, 5000, 0),
             (13, 100, 5, 0), (18, 100, 5, 0)]
    write("full/select_card.bin", i32(0x4E534331) + u8(1) + u8(len(cards))
          + b"".join(u16(a) + u16(b) + i32(c) + u8(d) for a, b, c, d in cards))
    # glory (GLR1): item, equipment slot type, gender
    glory = [(194, 1, 0), (198, 2, 0), (197, 2, 1)]
    write("full/glory.bin", i32(0x474C5231) + u16(len(glory))
          + b"".join(u16(a) + u8(b) + u8(c) for a, b, c in glory))
    # spawn boss (NSBS v1): bosses, then the day schedule
    # row: lane, map the boss stands on (one boss a map: BossSpawn keys its bosses by it), x, y,
    # mob kind, hp, level, damage of its attack (the map's monster damage), name, place
    bosses = [(0, 22, 700, 264, 100, 100, 10, 5, "Thủ lĩnh cánh đồng", "Làng Tone"),
              (1, 27, 1000, 408, 101, 120000, 15, 60, "Chúa tể cánh đồng", "Trường Haruna")]
    sb = i32(0x4E534253) + u8(1) + u8(len(bosses))
    for (lane, mid, x, y, kind, hp, lvl, rew, name, place) in bosses:
        sb += u8(lane) + u8(mid) + s16(x) + s16(y) + u8(kind) + i32(hp) + s8(lvl) + i32(rew) + utf(name) + utf(place)
    sched = [(480, 0), (720, 1), (1080, 0), (1260, 1)]
    sb += u8(len(sched)) + b"".join(u16(mn) + u8(ln) + u8(1) for mn, ln in sched)
    write("full/spawn_boss.bin", sb)

    write("x1/small/Small0.png", png)
    write("x1/effect/0.png", png)
    write("x1/effectauto/0.png", png)

if __name__ == "__main__":
    main()
