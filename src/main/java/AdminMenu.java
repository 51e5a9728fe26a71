final class AdminMenu {
    private static int randomSeed = (int) (System.currentTimeMillis() & 0x7FFFFFFFL);
    private static final int GROUP_4000 = 4000;
    private static final int PACKET_CODE_40 = 40;
    static final int ACTION_NONE = 0;
    static final int kindOne = 1;
    static final int ACTION_TWO = 2;
    static final int ACTION_THREE = 3;
    static final int ACTION_FOUR = 4;
    static final int kindFive = 5;
    static final int MODE_SHOP = 6;
    static final int ACTION_SEVEN = 7;
    static final int ACTION_EIGHT = 8;
    static final int ACTION_NINE = 9;
    static final int ACTION_TEN = 10;
    static final int ACTION_ELEVEN = 11;
    static final int ACTION_CLAN = 12;
    static final int ACTION_CHALLENGE = 33;
    static final int MODE_CONFIRM = 37;
    static final int MODE_CANCEL = 38;
    static final int MODE_RETRY = 39;
    static final int MODE_CLOSE = PACKET_CODE_40;
    static final int ACTION_FORTY_ONE = 41;
    static final int MODE_REFRESH = 42;
    static final int ACTION_FORTY_FOUR = 44;
    static final int ACTION_HUNDREDTHREE = 103;
 private static int lastIndex = -1;
 private static boolean awaitingQuantityInput;
 private static int pendingItemId = -1;
 private static int lastStatus;
 private static byte modeByte;
 private static byte pendingUseType;
 private static boolean enabled;
 private static long lastTick = -1L;
 // catalog view: 0 = category list, 1 = item list, 2 = page picker of a large category
 private static int countA;
 private static int countB;
 private static int lastSlot = -1;
 private static int currentMenuId = -1;
 private static int[] categoryIds;
 private static int[][] categoryItems;
    private static int currentRoom = -1;

 private static void announceBotState(int stateCode) throws Exception {
  if (BotManager.isEnabled()) {
   KhanhNguyen9872.showMessage("Đã bật Bot. Các bot sẽ xuất hiện lại theo lịch.");
  } else {
   KhanhNguyen9872.showMessage("Đã tắt Bot. Toàn bộ bot đã offline và rời nhóm.");
  }
  showBotMenu(stateCode);
 }

 static boolean handleBotCommand(int code, String text, int value) throws Exception {
  if (code == 100) {
   int roomId = isValidRoom(value) ? value : AdminMenu.currentRoom;
   if (isValidRoom(roomId)) {
    runRoomCommand(roomId, text);
    startRound(roomId);
   }
   return true;
  }
  if (code == 101) {
   if (isValidRoom(AdminMenu.currentRoom)) {
    startRound(AdminMenu.currentRoom);
   }
   return true;
  }
  if (code == 102) {
   openMenu(30, new String[]{"Vòng xoay vip", "Vòng xoay thường"}, new int[]{161, 162});
   return true;
  }
  return false;
 }

    static boolean handleInputCommand(int code, final String text) throws Exception {
  if (code == 9999 && AdminMenu.awaitingQuantityInput) {
   AdminMenu.awaitingQuantityInput = false;
   try {
    int parsed = Integer.parseInt(text);
    KhanhNguyen9872.currentPlayer().timeLimit = parsed > 360 ? -1 : parsed;
   } catch (Exception ex) {
    KhanhNguyen9872.showMessage(ex.getMessage());
   }
   return true;
  }
  switch (code) {
   case 2003, 2402 -> {
    applyNameCommand(code == 2003 ? 0 : 1, text);
    return true;
   }
   case 30001 -> {
    KhanhNguyen9872.gotoMap(text);
    return true;
   }
   case 30002 -> {
    KhanhNguyen9872.applyTextInput(text);
    return true;
   }
   case 30003 -> {
    runGmCommand(text);
    return true;
   }
   case 30004 -> {
    if (!isValidName(text)) {
     KhanhNguyen9872.showMessage("Tên đăng nhập không được chứa ký tự đặc biệt và dài tối đa 15 ký tự.");
    } else {
     queueActionWithText(
      kindOne,
      270,
      MODE_CONFIRM,
      "Bạn có chắc chắn muốn dùng 0 lượng đổi tên đăng nhập thành " + normalizeName(text) + " không?",
      normalizeName(text));
    }
    return true;
   }
   case 30005 -> {
    if (!isValidName(text)) {
     KhanhNguyen9872.showMessage("Tên nhân vật không được chứa ký tự đặc biệt và dài tối đa 15 ký tự.");
    } else {
     queueActionWithText(
      kindOne,
      271,
      MODE_CONFIRM,
      "Bạn có chắc chắn muốn dùng 0 lượng đổi tên nv thành " + normalizeName(text) + " không?",
      normalizeName(text));
    }
    return true;
   }
   case 30006 -> {
    if (!isValidName(text)) {
     KhanhNguyen9872.showMessage("Tên clan không được chứa ký tự đặc biệt và dài tối đa 15 ký tự.");
    } else if (getCcTable()[0] <= 0) {
     KhanhNguyen9872.showMessage("Chỉ dành cho gia tộc");
    } else {
     queueActionWithText(
      kindOne,
      272,
      MODE_CONFIRM,
      "Bạn có chắc chắn muốn dùng 0 lượng đổi tên clan thành " + normalizeName(text) + " không?",
      normalizeName(text));
    }
    return true;
   }
   case 30007 -> {
    exchangeGold(text, true);
    return true;
   }
   case 30008 -> {
    exchangeGold(text, false);
    return true;
   }
   case 30009 -> {
    challengeClan(text);
    return true;
   }
   case 30010 -> {
    placeBet(text);
    return true;
   }
   case 30011 -> {
    challengePlayer(text);
    return true;
   }
   case 30012 -> {
    buyRerolls(text);
    return true;
   }
   case 30013 -> {
    lockPlayerCommand(text);
    return true;
   }
   case 30014 -> {
    setSelectedItem(text);
    return true;
   }
   case 30015 -> {
    setOptionList(text);
    return true;
   }
   case 30016 -> {
    setSelectedCount(text);
    return true;
   }
   default -> { return false; }
  }
 }

 private static void runGmCommand(String text) throws Exception {
  String trimmed = text == null ? "" : text.trim();
  if (trimmed.equalsIgnoreCase("save")) {
   KhanhNguyen9872.refreshState();
   KhanhNguyen9872.showMessage("Đã lưu dữ liệu!");
   return;
  }
  if (trimmed.equalsIgnoreCase("info")) {
   KhanhNguyen9872.showServerInfo();
   return;
  }
  if (trimmed.equalsIgnoreCase("heal")) {
   KhanhNguyen9872.restoreHp(KhanhNguyen9872.currentPlayer());
   KhanhNguyen9872.restoreMp(KhanhNguyen9872.currentPlayer());
   KhanhNguyen9872.markDirty();
   KhanhNguyen9872.refreshState();
   KhanhNguyen9872.showMessage("Đã hồi đầy HP/MP.");
   return;
  }
  if (trimmed.length() > 5 && trimmed.substring(0, 5).equalsIgnoreCase("goto ")) {
   KhanhNguyen9872.gotoMap(trimmed.substring(5));
   return;
  }
  if (trimmed.length() > 8 && trimmed.substring(0, 8).equalsIgnoreCase("additem ")) {
   addItemCommand(trimmed.substring(8));
   return;
  }
  KhanhNguyen9872.showMessage("Lệnh: save, info, heal, goto <map>, additem <tên> <id.id> <số lượng>.");
 }

 private static void lockPlayerCommand(String text) throws Exception {
  KhanhNguyen9872.Character character = KhanhNguyen9872.findPlayer(AdminMenu.lastIndex);
  if (character == null) {
   KhanhNguyen9872.showMessage("Không tìm thấy người chơi này!");
   return;
  }
  String trimmed = text == null ? "" : text.trim();
  int hours = 0;
  if (trimmed.length() > 0) {
   try {
    hours = Integer.parseInt(trimmed);
    if (hours < 0) {
     throw new Exception();
    }
   } catch (Exception ex) {
    KhanhNguyen9872.showMessage("Thời hạn không hợp lệ.");
    return;
   }
  }
  KhanhNguyen9872.showMessage(
   hours == 0
    ? "Đã khóa " + character.playerName + " vĩnh viễn."
    : "Đã khóa " + character.playerName + " trong " + hours + " giờ.");
 }

 private static void addItemCommand(String text) throws Exception {
  int[] index = new int[1];
  String nameToken = nextToken(text, index);
  String rangeToken = nextToken(text, index);
  String countToken = nextToken(text, index);
  String extraToken = nextToken(text, index);
  if (nameToken == null || rangeToken == null || countToken == null || extraToken != null) {
   KhanhNguyen9872.showMessage("Cú pháp: additem <tên> <id hoặc id.id> <số lượng>.");
   return;
  }
  int count;
  try {
   count = Integer.parseInt(countToken);
  } catch (Exception ex) {
   KhanhNguyen9872.showMessage("Số lượng không hợp lệ.");
   return;
  }
  if (!nameToken.equalsIgnoreCase(KhanhNguyen9872.currentPlayer().playerName) || count < 1) {
   KhanhNguyen9872.showMessage("Lệnh này chỉ cấp vật phẩm cho nhân vật đang chọn.");
   return;
  }
  int dot = rangeToken.indexOf('.');
  int low;
  int high;
  try {
   low = Integer.parseInt(dot < 0 ? rangeToken : rangeToken.substring(0, dot));
   high = dot < 0 ? low : Integer.parseInt(rangeToken.substring(dot + 1));
  } catch (Exception ex) {
   KhanhNguyen9872.showMessage("Khoảng vật phẩm không hợp lệ.");
   return;
  }
  if (low > high) {
   int swap = low;
   low = high;
   high = swap;
  }
  if (low < 0 || high > 32767 || high - low > 255) {
   KhanhNguyen9872.showMessage("Khoảng vật phẩm vượt giới hạn.");
   return;
  }
  int granted = 0;
  for (int id = low; id <= high; id++) {
   if (ItemData.addToBag(id, count, true, (byte) 0, (byte) 0) >= 0) {
    granted++;
   }
  }
  KhanhNguyen9872.showMessage("Đã cấp " + granted + " loại vật phẩm vào hành trang.");
 }

 private static void showItemSourceMenu(int menuId) throws Exception {
  openMenu(
   menuId,
   new String[]{"Thủ công", "Catalog"},
   new int[]{269, 324});
 }

 // Groups all known items by category once; later calls reuse the result.
 private static void buildItemCatalog() throws Exception {
  if (AdminMenu.categoryIds != null) {
   return;
  }
  int itemCount = ItemData.count();
  int[] counts = new int[64];
  int maxCategory = -1;
  for (int n = 0; n < itemCount; n++) {
   int category = ItemData.categoryOf(ItemData.idAt(n));
   if (category >= 0 && category < counts.length) {
    counts[category]++;
    if (category > maxCategory) {
     maxCategory = category;
    }
   }
  }
  int categoryCount = 0;
  for (int c = 0; c <= maxCategory; c++) {
   if (counts[c] > 0) {
    categoryCount++;
   }
  }
  AdminMenu.categoryIds = new int[categoryCount];
  AdminMenu.categoryItems = new int[categoryCount][];
  int slot = 0;
  for (int c = 0; c <= maxCategory; c++) {
   if (counts[c] > 0) {
    AdminMenu.categoryIds[slot] = c;
    AdminMenu.categoryItems[slot] = new int[counts[c]];
    slot++;
   }
  }
  int[] fill = new int[categoryCount];
  for (int n = 0; n < itemCount; n++) {
   int itemId = ItemData.idAt(n);
   int category = ItemData.categoryOf(itemId);
   if (category < 0 || category >= counts.length || counts[category] <= 0) {
    continue;
   }
   int idx = 0;
   while (idx < categoryCount && AdminMenu.categoryIds[idx] != category) {
    idx++;
   }
   if (idx < categoryCount) {
    AdminMenu.categoryItems[idx][fill[idx]] = itemId;
    fill[idx]++;
   }
  }
 }

 private static String categoryName(int index) {
  return index >= 0 && index < AdminMenu.categoryNames.length ? AdminMenu.categoryNames[index] : "Loại " + index;
 }

    private static void showCategoryPage(int menuId) throws Exception {
  buildItemCatalog();
  AdminMenu.currentMenuId = menuId;
  AdminMenu.countA = ACTION_NONE;
  int length = AdminMenu.categoryIds.length;
  if (length <= 0) {
   KhanhNguyen9872.showMessage("Catalog vật phẩm trống.");
   return;
  }
  int start = AdminMenu.countB * 8;
  if (start >= length) {
   AdminMenu.countB = 0;
   start = 0;
  }
  int shown = length - start;
  if (shown > 8) {
   shown = 8;
  }
  boolean hasPrev = AdminMenu.countB > 0;
  boolean hasNext = start + shown < length;
  String[] labels = new String[shown + 1 + (hasPrev ? 1 : 0) + (hasNext ? 1 : 0)];
  int[] codes = new int[labels.length];
  for (int k = 0; k < shown; k++) {
   int pos = start + k;
   int category = AdminMenu.categoryIds[pos];
   labels[k] = categoryName(category) + " (" + AdminMenu.categoryItems[pos].length + ")";
   codes[k] = 380 + k;
  }
  int next = shown;
  if (hasPrev) {
   labels[next] = "Trang trước";
   codes[next++] = 325;
  }
  if (hasNext) {
   labels[next] = "Trang sau";
   codes[next++] = 326;
  }
  labels[next] = "Quay lại";
  codes[next] = 327;
  openMenu(menuId, labels, codes);
 }

    private static void showItemPage(int menuId) throws Exception {
  buildItemCatalog();
  if (AdminMenu.lastSlot < 0 || AdminMenu.lastSlot >= AdminMenu.categoryItems.length) {
   showCategoryPage(menuId);
   return;
  }
  AdminMenu.countA = ACTION_TWO;
  int length = AdminMenu.categoryItems[AdminMenu.lastSlot].length;
  int pages = (length + 30 - 1) / 30;
  if (pages <= 1) {
   AdminMenu.countB = ACTION_NONE;
   showItemList(menuId);
   return;
  }
  int start = AdminMenu.countB * 8;
  if (start >= pages) {
   AdminMenu.countB = ACTION_NONE;
   start = 0;
  }
  int shown = pages - start;
  if (shown > 8) {
   shown = 8;
  }
  boolean hasPrev = AdminMenu.countB > 0;
  boolean hasNext = start + shown < pages;
  String[] labels = new String[shown + 1 + (hasPrev ? 1 : 0) + (hasNext ? 1 : 0)];
  int[] codes = new int[labels.length];
  for (int k = 0; k < shown; k++) {
   int page = start + k;
   int from = page * 30 + 1;
   int to = from + 30 - 1;
   if (to > length) {
    to = length;
   }
   labels[k] = "Trang " + (page + 1) + " (" + from + "-" + to + ")";
   codes[k] = 380 + k;
  }
  int next = shown;
  if (hasPrev) {
   labels[next] = "Trang trước";
   codes[next++] = 325;
  }
  if (hasNext) {
   labels[next] = "Trang sau";
   codes[next++] = 326;
  }
  labels[next] = "Quay lại";
  codes[next] = 327;
  openMenu(menuId, labels, codes);
 }

    private static void showItemList(int menuId) throws Exception {
  buildItemCatalog();
  AdminMenu.currentMenuId = menuId;
  if (AdminMenu.lastSlot < 0 || AdminMenu.lastSlot >= AdminMenu.categoryItems.length) {
   showCategoryPage(menuId);
   return;
  }
  AdminMenu.countA = AdminMenu.kindOne;
  int[] items = AdminMenu.categoryItems[AdminMenu.lastSlot];
  int length = items.length;
  int start = AdminMenu.countB * 30;
  if (start >= length) {
   AdminMenu.countB = ACTION_NONE;
   start = 0;
  }
  int shown = length - start;
  if (shown > 30) {
   shown = 30;
  }
  short[] ids = new short[shown];
  short[] amounts = new short[shown];
  boolean[] flags = new boolean[shown];
  byte[] kinds = new byte[shown];
  byte[] kinds2 = new byte[shown];
  long[] times = new long[shown];
  for (int k = 0; k < shown; k++) {
   ids[k] = (short) items[start + k];
   amounts[k] = 1;
   flags[k] = true;
   times[k] = -1L;
  }
  String title = "\u0001" + categoryName(AdminMenu.categoryIds[AdminMenu.lastSlot]);
  if (length > 30) {
   title += " " + (start + 1) + "-" + (start + shown) + "/" + length;
  }
  KhanhNguyen9872.showItemGrid((byte) 7, title, "Nhận", ids, amounts, flags, kinds, kinds2, times);
 }

    private static void selectMenuItem(int menuId, int index) throws Exception {
  if (index < 0 || index >= 8) {
   return;
  }
  int start = AdminMenu.countB * 8;
  if (AdminMenu.countA == ACTION_TWO) {
   if (AdminMenu.lastSlot < 0 || AdminMenu.lastSlot >= AdminMenu.categoryItems.length) {
    showCategoryPage(menuId);
    return;
   }
   int pages = (AdminMenu.categoryItems[AdminMenu.lastSlot].length + 30 - 1) / 30;
   int target = start + index;
   if (target >= 0 && target < pages) {
    AdminMenu.countB = target;
    showItemList(menuId);
   }
   return;
  }
  int target = start + index;
  if (target >= 0 && target < AdminMenu.categoryIds.length) {
   AdminMenu.lastSlot = target;
   AdminMenu.countB = ACTION_NONE;
   if (AdminMenu.categoryItems[AdminMenu.lastSlot].length > 30) {
    showItemPage(menuId);
   } else {
    showItemList(menuId);
   }
  }
 }

    private static void handlePagingButton(int menuId, int buttonCode) throws Exception {
  if (buttonCode == 327) {
   if (AdminMenu.countA == ACTION_TWO) {
    AdminMenu.countB = AdminMenu.lastSlot / 8;
    showCategoryPage(menuId);
   } else if (AdminMenu.countA == AdminMenu.kindOne) {
    AdminMenu.countB = AdminMenu.lastSlot / 8;
    showCategoryPage(menuId);
   } else {
    showItemSourceMenu(menuId);
   }
   return;
  }
  int total = AdminMenu.countA == ACTION_TWO && AdminMenu.lastSlot >= 0 && AdminMenu.lastSlot < AdminMenu.categoryItems.length
   ? (AdminMenu.categoryItems[AdminMenu.lastSlot].length + 30 - 1) / 30
   : (AdminMenu.categoryIds == null ? 0 : AdminMenu.categoryIds.length);
  int maxPage = total <= 0 ? 0 : (total - 1) / 8;
  if (buttonCode == 325 && AdminMenu.countB > 0) {
   AdminMenu.countB--;
  } else if (buttonCode == 326 && AdminMenu.countB < maxPage) {
   AdminMenu.countB++;
  }
  if (AdminMenu.countA == ACTION_TWO) {
   showItemPage(menuId);
  } else {
   showCategoryPage(menuId);
  }
 }

    static int getSelectedItemId(int position) throws Exception {
  if (position < 0 || AdminMenu.lastSlot < 0 || AdminMenu.lastSlot >= AdminMenu.categoryItems.length) {
   return -1;
  }
  int[] items = AdminMenu.categoryItems[AdminMenu.lastSlot];
  int index = AdminMenu.countB * 30 + position;
  return index >= 0 && index < items.length ? items[index] : -1;
 }

 static void promptQuantity(int position) throws Exception {
  int itemId = getSelectedItemId(position);
  if (itemId < 0) {
   return;
  }
  AdminMenu.pendingItemId = itemId;
  AdminMenu.lastStatus = AdminMenu.kindOne;
  AdminMenu.modeByte = ACTION_NONE;
  AdminMenu.pendingUseType = ACTION_NONE;
  AdminMenu.enabled = true;
  AdminMenu.lastTick = -1L;
  KhanhNguyen9872.showInput("Số lượng (trống = 1)", 30016);
 }

 static void cycleCategory(int direction) {
  if (AdminMenu.categoryIds == null || AdminMenu.lastSlot < 0 || AdminMenu.lastSlot >= AdminMenu.categoryItems.length) {
   return;
  }
  try {
   if (direction < 0) {
    if (AdminMenu.lastSlot > 0) {
     AdminMenu.lastSlot--;
    } else {
     AdminMenu.lastSlot = AdminMenu.categoryIds.length - 1;
    }
   } else if (AdminMenu.lastSlot < AdminMenu.categoryIds.length - 1) {
    AdminMenu.lastSlot++;
   } else {
    AdminMenu.lastSlot = 0;
   }
   AdminMenu.countB = ACTION_NONE;
   if (AdminMenu.categoryItems[AdminMenu.lastSlot].length > 30) {
    showItemPage(AdminMenu.currentMenuId);
   } else {
    showItemList(AdminMenu.currentMenuId);
   }
  } catch (Exception ex) {
   try {
    KhanhNguyen9872.showMessage("Không thể chuyển trang bị: " + ex.getMessage());
   } catch (Exception ignored) {
   }
  }
 }
}
