#!/usr/bin/env python3
"""Writes /offline/full/item.idx + item.dat (OfflineTable layout) for Inventory.
Run from the project root: python3 tools/make_item_table.py src/main/resources/offline/full

Row: 0 id, 1 type, 2 name, 3 level, 4 class (0/1 restrict, 2 any), 5 value, 6 max upgrade,
7 flags (1 stack, 2 options, 4 auto-use, 8 random drop, 16 price in xu, 32 price in luong),
8 part (null = none), 9 shop (0 none), 10 default options "type:value,..." (null = none),
11 school a weapon is made for (0 = any).
"""
import struct, sys, os

STACK, OPT, AUTO, DROP, XU, LUONG = 1, 2, 4, 8, 16, 32
rows = {}

def add(i, typ, name, level=0, cls=2, value=0, maxup=0, flags=STACK, part=None, shop=0, options=None, school=0):
    rows[i] = (typ, name, level, cls, value, maxup, flags, part, shop, options, school)

# Stones 0..11 (type 26; the id is the stone level index of GemForge/EquipmentHandler). One stone
# per slot: GemForge and EquipmentHandler take each listed slot as one stone and skip stacks.
for n in range(12):
    add(n, 26, "Đá cấp %d" % (n + 1), value=10 * 4 ** n, flags=0)
# HP potions (type 16), MP potions (type 17): NPC 3's potion shops, 7 in yên and 6 in xu.
for i, (name, price) in zip([13, 14, 15, 16, 17], [("Bình HP rất nhỏ", 25), ("Bình HP nhỏ", 100), ("Bình HP vừa", 250), ("Bình HP lớn", 500), ("Bình HP rất lớn", 800)]):
    add(i, 16, name, value=price, shop=7, flags=STACK | AUTO)
add(565, 16, "Bình HP đặc biệt", level=30, value=2000, shop=6, flags=STACK | AUTO | XU)
for i, (name, price) in zip([18, 19, 20, 21, 22], [("Bình MP rất nhỏ", 25), ("Bình MP nhỏ", 100), ("Bình MP vừa", 250), ("Bình MP lớn", 500), ("Bình MP rất lớn", 800)]):
    add(i, 17, name, value=price, shop=7, flags=STACK | AUTO)
add(566, 17, "Bình MP đặc biệt", level=30, value=2000, shop=6, flags=STACK | AUTO | XU)
# Timed buff items (type 18), the ids of KhanhNguyen9872.getTimedBuffConfig: NPC 4's food shops,
# the half-hour ones in yên (shop 9), the ones lasting a day or more in xu (shop 8).
for i in [23, 24, 25, 26, 27, 29]:
    add(i, 18, "Thức ăn %d" % i, value=1000, shop=9)
for i in [30, 249, 250, 409, 410, 567]:
    add(i, 18, "Thức ăn %d" % i, value=1000, shop=8, flags=STACK | XU)
# Equipment given by tasks; also the band-0 random drops.
add(194, 1, "Kiếm gỗ", level=1, value=50, maxup=16, flags=OPT | DROP)
add(197, 2, "Áo vải nữ", level=1, cls=1, value=50, maxup=16, flags=OPT | DROP, shop=22)
add(198, 2, "Áo vải nam", level=1, cls=0, value=50, maxup=16, flags=OPT | DROP, shop=23)
# NPC 1's clothes (types 0, 2, 4, 6, 8 in the order of BattleMenu.openClothesMenu's labels): the
# class-1 items in the even shops 20..28, the class-0 ones in the odd shops 21..29. NPC 2's
# jewellery (types 3, 5, 7, 9 in the order of its labels): shops 16..19.
ids = iter(range(1440, 1500))
for n, part in enumerate(["Nón", "Áo", "Găng tay", "Quần", "Giày"]):
    for cls, sex in [(1, "nữ"), (0, "nam")]:
        for level, value, cloth in [(1, 50, "vải"), (10, 500, "da")][n == 1:]:
            add(next(ids), 2 * n, "%s %s %s" % (part, cloth, sex), level=level, cls=cls, value=value, maxup=16, flags=OPT, shop=21 + 2 * n - cls)
for n, part in enumerate(["Liên", "Nhẫn", "Ngọc bội", "Phù"]):
    for level, value, metal in [(1, 50, "bạc"), (10, 500, "vàng")]:
        add(next(ids), 3 + 2 * n, "%s %s" % (part, metal), level=level, value=value, maxup=16, flags=OPT, shop=16 + n)
# The weapon each school hands out when a class is joined (SkillManager.bookSkillIds, class 1..6).
for cls, i in enumerate([94, 114, 99, 109, 104, 119], 1):
    add(i, 1, "Vũ khí lớp %d" % cls, level=10, value=500, maxup=16, flags=OPT, school=cls, shop=2)
# Quest items (type 23; 231 and the fishing rod are type 25 quest tools).
for i in [209, 214, 219, 220, 233, 234, 235, 237, 238, 239, 267, 348]:
    add(i, 23, "Vật phẩm nhiệm vụ %d" % i)
add(231, 25, "Chìa khóa cơ quan", flags=0)
add(266, 25, "Cần câu", flags=0)
# The travel maps of the teleport (ServerMessageHandler): NPC 26's general shop 14.
add(35, 20, "Bản đồ %d" % 35, value=1000, shop=14)
add(37, 20, "Bản đồ %d" % 37, value=10000, flags=0, shop=14)
# Dragon balls 222..228 (type 22) and the combo rewards 420..422.
for n in range(7):
    add(222 + n, 22, "Ngọc rồng %d sao" % (n + 1))
for n in range(3):
    add(420 + n, 20, "Ngọc rồng hợp nhất cấp %d" % (n + 1), flags=0)
# Books of the six schools (type 15, worn in the book slot): refined by EquipmentHandler with
# their own stones 834..836 (option 85 holds the refine level), upgraded at the NPC; shop 15.
for n in range(6):
    add(397 + n, 15, "Bí kíp %d" % (n + 1), level=10, value=50000, maxup=10, flags=XU, shop=15, options="85:0")
for i, name in [(834, "Thạch bí kíp A"), (835, "Thạch bí kíp C"), (836, "Thạch bí kíp B")]:
    add(i, 20, name)
# Forge helpers: the upgrade insurance charms (type 28; GemForge: each protects below its level
# limit), the conversion token (type 27, the third item of -28/-88), the transfer crystal 454
# (EquipmentHandler 112 takes 20), and socket gems (type 34) for EquipmentHandler 124.
for i, name in [(242, "Bảo hiểm sơ cấp"), (284, "Bảo hiểm trung cấp"), (285, "Bảo hiểm cao cấp"), (475, "Bảo hiểm siêu cấp")]:
    add(i, 28, name, flags=0)
add(1280, 27, "Chuyển hóa lệnh", flags=0)
add(454, 20, "Chuyển tinh thạch", flags=0)
# A gem's options come in three groups, one per kind of item it is set in (ItemStats.applyGemBonuses):
# key 106 (weapon), 107 (even types), 108 (odd types), each followed by two stat options.
for n, (name, groups) in enumerate([
        ("Ngọc huyết", "106:0,125:100,115:10,107:0,117:100,116:10,108:0,118:1,126:10"),
        ("Ngọc lam", "106:0,73:100,124:10,107:0,105:100,114:1,108:0,103:100,119:10"),
        ("Ngọc lục", "106:0,102:100,121:1,107:0,105:100,116:10,108:0,118:1,124:10")]):
    add(1300 + n, 34, name, level=10, flags=OPT, options=groups)
add(1250, 30, "Ruby", level=10, maxup=10, flags=0)
# Clan: seal, permit, clan store items (category 13 unlocked by the clan's expansion step).
add(870, 20, "Ấn tộc", maxup=10, flags=0)
add(894, 20, "Giấy phép nâng cấp")
for n in range(3):
    add(423 + n, 13, "Vật phẩm gia tộc %d" % (n + 1), value=1000 * (n + 1), shop=34)
# Fusion items 880..888 (levels 1..9) and the fusion menu items 890..892.
for n in range(9):
    add(880 + n, 20, "Mảnh ghép cấp %d" % (n + 1))
for n in range(3):
    add(890 + n, 20, "Bảng ghép %d" % (n + 1))
# Cloth bags (SpecialItemHandler.BAG_ITEM_IDS) and other used items.
for n, i in enumerate([215, 229, 283, 801, 1094, 1158]):
    add(i, 20, "Túi vải cấp %d" % (n + 1), flags=0)
named = {
    38: "Bao lì xì yên", 251: "Sách tiềm năng", 252: "Sách kỹ năng", 253: "Sách phụ", 254: "Thuốc xóa kinh nghiệm âm nhỏ",
    255: "Thuốc xóa kinh nghiệm âm lớn", 256: "Thuốc xóa kinh nghiệm âm", 257: "Bùa giảm hiếu chiến",
    268: "Cuộn nhiệm vụ hằng ngày", 279: "Phù dịch chuyển", 288: "Thất thú thú bảo", 340: "Phiếu may mắn",
    392: "Bánh sô cô la", 455: "Đá sức mạnh", 456: "Đá trí tuệ", 457: "Đá thân pháp", 458: "Điểm thưởng",
    477: "Thuốc tẩy điểm", 535: "Lang bảo", 536: "Khí bảo", 537: "Sách kinh nghiệm nhỏ", 538: "Sách kinh nghiệm lớn",
    541: "Rương chiến trường nhỏ", 542: "Rương chiến trường lớn", 545: "Quà tân thủ", 564: "Bùa nhân đôi",
    582: "Bao lì xì", 638: "Đậu xanh", 639: "Gạo nếp", 640: "Lá dong", 641: "Lạt tre", 642: "Thịt heo",
    643: "Bánh chưng", 644: "Bánh tét", 646: "Cành mai", 674: "Pháo hoa", 676: "Hộp pháo hoa", 685: "Quà chuyên cần",
    743: "Lệnh triệu hồi tuần lộc", 769: "Kẹo gậy", 770: "Chuông vàng", 771: "Tất Giáng sinh", 772: "Hộp quà Giáng sinh",
    774: "Đá nâng cấp A", 775: "Đá nâng cấp B", 779: "Bí ngô", 782: "Kẹo ma", 783: "Huy hiệu Sea Game",
    784: "Cúp vàng A", 785: "Cúp vàng B", 786: "Nguyên liệu A", 787: "Nguyên liệu B", 788: "Nguyên liệu C",
    789: "Nguyên liệu D", 790: "Giỏ kẹo", 791: "Giấy vàng mã", 793: "Nhang", 794: "Mâm cúng", 797: "Quà năm mới",
    820: "Vé số", 821: "Tinh chất tóc", 822: "Hộp nhỏ", 824: "Hộp vừa", 826: "Hộp lớn", 838: "Sách cũ",
    845: "Huy chương chiến trường", 865: "Huy hiệu Sea Game B", 866: "Huy hiệu Sea Game C", 867: "Huy hiệu Sea Game D",
    868: "Huy hiệu Sea Game E", 869: "Huy hiệu Sea Game F", 895: "Xương cá", 896: "Giao lục", 897: "Cá Koi",
    898: "Cá đĩa lam", 899: "Buồm tím", 900: "Sao biển xanh", 901: "Cua hoàng đế", 903: "Kem",
    905: "Hoa hồng", 907: "Ruy băng", 910: "Bó hoa quốc tế", 911: "Bó hoa Việt Nam", 912: "Hộp quà",
    913: "Xu Koro", 914: "Rương Koro", 915: "Bột mì", 916: "Hạt sen", 917: "Trứng muối", 918: "Bánh nướng",
    919: "Bánh dẻo", 920: "Lồng đèn ông sao", 921: "Rương làng", 1142: "Bùa nhân đôi dài", 1208: "Bản đồ lộ trình",
    337: "Cờ bánh A", 338: "Cờ bánh B", 407: "Công thức A", 408: "Công thức B", 652: "Quà gia tộc 1",
    653: "Quà gia tộc 2", 654: "Quà gia tộc 3", 655: "Quà gia tộc 4",
}
# rewards and keys of the timed runs: cave chests (CaveManager.stageCodes), the clan territory key
# (ClanTerritory.keyItemId)
named.update({272: "Rương hang động", 282: "Rương hang động lớn", 647: "Rương hang động đặc biệt",
              260: "Chìa khóa lãnh địa"})
# The refine crystals 455..457: EquipmentHandler takes one from each listed slot, so one per slot.
for i in (455, 456, 457):
    add(i, 20, named[i], flags=0)
for i, name in named.items():
    if i not in rows:
        add(i, 20, name)
for i in range(695, 704):
    add(i, 20, "Vật phẩm %d" % i)
for i in range(1177, 1191):
    add(i, 20, "Mảnh %d" % (i - 1176))
# Lunar New Year costumes with fixed options (799, 800) and the recipe item 849; fashion shop 32.
add(799, 11, "Mặt nạ năm mới A", level=10, value=100, flags=OPT | LUONG, shop=32, options="94:15,92:100,86:200")
add(800, 11, "Mặt nạ năm mới B", level=10, value=100, flags=OPT | LUONG, shop=32, options="94:15,92:100,86:200")
add(849, 12, "Trang bị công thức", level=10, flags=OPT)
# Christmas tree (ChristmasTreeData): the ornaments placed at NPCs 14-16 and the ice cream fed
# at NPC 42; the mascots (roll LINH_VAT) and the lucky charm (roll BUA_MAY_MAN) they give.
for i, name in [(906, "Kem ốc quế"), (908, "Dế Ngọc"), (909, "Bọ Vàng")]:
    add(i, 20, name)
for i, name in [(802, "Linh vật Dế Ngọc"), (803, "Linh vật Bọ Vàng"), (804, "Linh vật Tuần Lộc")]:
    add(i, 20, name, flags=0)
add(805, 20, "Bùa may mắn", flags=0)
# Fishing (Fishing): the cast rod 548 (stones or a broken line), the rare-fish rod 597 (map 32,
# with bait 602 or lure 603), the catches 598-600 that feed the sea pets, the summon 604 and the
# evolve stone 605, and the pet cards 584-589 (Hai ma / Di long, 1-3 stars).
for i, name in [(548, "Cần câu thường"), (597, "Cần câu vàng"), (598, "Cá thường"), (599, "Cá ngon"),
                (600, "Cá hiếm"), (602, "Mồi câu"), (603, "Mồi câu thượng hạng"),
                (604, "Triệu hồi thú thần"), (605, "Đá tiến hóa thú thần")]:
    add(i, 20, name)
for n in range(3):
    add(584 + n, 20, "Thẻ Hải mã %d sao" % (n + 1), flags=OPT)
    add(587 + n, 20, "Thẻ Dị long %d sao" % (n + 1), flags=OPT)
# What the event boxes hold (NoelEvent gift box, HalloweenEvent basket, GhostMonthEvent tray,
# WomenDayEvent gift box, KoroKingEvent chest), and the bamboo of the seasonal events (EventItemUse).
for i in [383, 384, 385, 611, 612, 807, 808, 809, 810, 811, 812, 813, 1072, 1073]:
    add(i, 20, "Quà sự kiện %d" % i)
for i, name in [(592, "Tre xanh"), (593, "Tre vàng"), (857, "Tre xanh trăm đốt"), (858, "Tre vàng trăm đốt")]:
    add(i, 20, name)
# Fujuka (FujukaEvent): one 922 per clone defeated, 923 when the sanctuary is cleared.
add(922, 20, "Chiến lợi phẩm Fujuka")
add(923, 20, "Rương Fujuka")

def field(v):
    if v is None:
        return b"\x00"
    if isinstance(v, int):
        return b"\x01" + struct.pack(">i", v)
    data = v.encode("utf-8")
    return b"\x03" + struct.pack(">i", len(data)) + data

out = sys.argv[1]
ids = sorted(rows)
dat = bytearray()
idx = bytearray(struct.pack(">ii", 0x4E534931, len(ids)))
for i in ids:
    values = (i,) + rows[i]
    rec = struct.pack(">H", len(values)) + b"".join(field(v) for v in values)
    idx += struct.pack(">iii", i, len(dat), len(rec))
    dat += rec
open(os.path.join(out, "item.idx"), "wb").write(idx)
open(os.path.join(out, "item.dat"), "wb").write(dat)
print(len(ids), "rows", len(dat), "bytes")
