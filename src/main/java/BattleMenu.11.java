import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class BattleMenu {
    /**
     * Each record is an unsigned short line count followed by that many writeUTF strings. Both
     * readers below depend on this layout.
     */
    private static final BlobStore npcTalkWire = new BlobStore("npc_talk_wire");

    private static final BlobStore npcDialogueWire = new BlobStore("npc_dialogue_wire");

    /**
     * Masked to 31 bits so the seed starts non-negative.
     */
    private static int randomSeed = (int) (System.currentTimeMillis() & 0x7fffffffL);

    private static final int MENU_CODE_11 = 11;

    private static final int MENU_CODE_12 = 12;

    private static final int MENU_CODE_13 = 13;

    private static final int MENU_CODE_14 = 14;

    private static final int PACKET_CODE_40 = 40;

    static final int ACTION_NONE = 0;

    static final int kindOne = 1;

    static final int ACTION_TWO = 2;

    static final int ACTION_FOUR = 4;

    static final int CODE_92 = 92;

    static final int CODE_93 = 93;

    static final int CODE_94 = 94;

    static final int CODE_95 = 95;

    static final int CODE_96 = 96;

    static final int CODE_97 = 97;

    static final int CODE_98 = 98;

    static final int CODE_99 = 99;

    static final int CODE_100 = 100;

    static final int CODE_101 = 101;

    static final int CODE_102 = 102;

    static final int ACTION_HUNDREDTHREE = 103;

    static final int ACTION_ARENA = 104;

    private static final class ChannelInfo {
        final int mapId;
        final int targetId;
        final int level;

        ChannelInfo(int mapId, int targetId, int level) {
            this.mapId = mapId;
            this.targetId = targetId;
            this.level = level;
        }
    }

    /**
     * Each guide method sends one title and body pair in a single call.
     */
    private static void showRefineGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Hướng dẫn",
                "- TINH LUYỆN TRANG BỊ\n"
                        + "  + Để tinh luyện trang bị cần phải có Tử tinh thạch.\n"
                        + "  + Độ tinh luyện cấp 1, 2, 3 cần phải có Tử tinh thạch sơ cấp.\n"
                        + "  + Độ tinh luyện cấp 4, 5, 6 cần phải có Tử tinh thạch trung cấp.\n"
                        + "  + Độ tinh luyện cấp 7, 8, 9 cần phải có Tử tinh thạch cao cấp.\n"
                        + "- LUYỆN TỬ TINH THẠCH\n"
                        + "  + Ghép 9 Tử tinh thạch sơ cấp sẽ nhận được 1 Tử tinh thạch trung cấp.\n"
                        + "  + Ghép 9 Tử tinh thạch trung cấp sẽ nhận được 1 Tử tinh thạch cao cấp.\n"
                        + "  + Ghép 3 Tử tinh thạch sơ cấp với Đá 11 sẽ nhận được 3 Tử tinh thạch trung cấp.\n"
                        + "  + Ghép 3 Tử tinh thạch trung cấp với Đá 12 sẽ nhận được 3 Tử tinh thạch cao cấp.\n"
                        + "- DỊCH CHUYỂN TRANG BỊ\n"
                        + "  + Trang bị dịch chuyển phải là trang bị +12 trở lên.\n"
                        + "  + Trang bị sau khi dịch chuyển sẽ có thêm hai dòng thuộc tính để tinh luyện.\n"
                        + "  + Để dịch chuyển cần phải có đủ 20 chuyển tinh thạch.\n"
                        + "- THĂNG SAO THÚ CƯỠI\n"
                        + "  + Thú cưỡi đạt level 100 người chơi có thể lựa chọn thăng cấp sao.\n"
                        + "  + Thăng sao thành công thú cưỡi sẽ trở về level 1 với tiềm năng tốt hơn.\n"
                        + "  + Cần sử dụng chuyển tinh thạch để tăng sao thú cưỡi.");
    }

    /**
     * Sends a single numbered line, "1. " followed by the current player's name.
     */
    private static void sendNumberedEntry(int id) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        sendMessage(id, new StringBuffer().append("1. ").append(player.playerName).append("\n").toString());
    }

    /**
     * Labels and codes are parallel arrays. The label at position i selects the code at position
     * i, so both must keep the same length and order.
     */
    private static void sendMainMenu(int id) throws Exception {
        openMenu(id, new String[]{
                "Mẹo chơi game",
                "Nhân vật",
                "Chức năng PK",
                "Lập nhóm",
                "Luyện đá",
                "Nâng cấp",
                "Điểm hoạt động"
        }, new int[]{203, 204, 205, 206, 207, 208, 209});
    }

    private static void showNewPlayerGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Hướng dẫn tân thủ",
                "\n\n1.Rèn luyện ruby ở npc Sunoo : \n"
                        + "2.Nạp lượng tại web portal.example để nhận thưởng mốc nạp hấp dẫn\n"
                        + "3.Nếu có nhiệm vụ khó hãy ấn bỏ qua NVCT mất 1k lượng\n"
                        + "4.Đồ 9x mcs kiếm ở thánh địa làng truyền thuyết\n"
                        + "5.Cày top chiến trường nhận rương bạch ngân và mặt nạ thuỷ tinh\n"
                        + "6.Để có ấn tộc hãy vào gia tộc rồi gặp npc Kanata\n"
                        + "7.Khai hoá trang bị ở npc Kamakura\n"
                        + "8.Rèn luyện bí kíp ở npc Tashino\n"
                        + "9.Boss ra lúc 6h và 21h rơi sách võ công 8x 10x,bạch ngân,bát bảo,siêu xe,khí bảo,lang bảo,...");
    }

    private static void showSkillGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Kiếm, Kunai, Đao: Ưu tiên tăng sức mạnh (sức đánh) --> thể lực (HP) --> Thân pháp (Né đòn, chính xác) --> Chakra (MP).\n\n"
                        + "Tiêu, Cung, Quạt: Ưu tiên tăng Chakra (Sức đánh, MP) ->thể lực (HP)--> Thân pháp(Né đòn, chính xác). Không tăng SM.");
    }

    private static void showPkGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Pk thường: trạng thái hòa bình.\n\n"
                        + "Pk phe: không đánh được người cùng nhóm hay cùng bang hội. Giết người không lên điểm hiếu chiến.\n\n"
                        + "Pk dồ sát: có thể đánh tất cả người chơi. Giết 1 người sẽ lên 1 điểm hiếu chiến.\n\n"
                        + "Điểm hiếu chiến cao sẽ không sử dụng bình HP, MP, Thức ăn.\n\n"
                        + "Tỷ thí: chọn người chơi, chọn tỷ thí, chờ người đó đồng ý.\n\n"
                        + "Cừu Sát: Chọn người chơi khác, chọn cừu sát, điểm hiếu chiến tăng 2\n\n");
    }

    private static void showPartyGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Bạn có thể lập nhóm tối đa 6 người chơi.\n\n"
                        + "Những người trong nhóm sẽ nhận được thêm x% điểm kinh nghiệm từ người khác.\n\n"
                        + "Những người cùng nhóm sẽ cùng được vật phẩm, thành tích nếu cùng chung nhiệm vụ.\n\n"
                        + "Để mời người vào nhóm, chọn người đó, và chọn mời vào nhóm. Để quản lý nhóm, chọn Menu/Tính năng/Nhóm\n\n");
    }

    private static void showStoneGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Đá dùng để nâng cấp trang bị. Bạn có thể mua từ cửa hàng hoặc nhặt khi đánh quái. Nâng cấp đá nhằm mực đích nâng cao tỉ lệ thành công khi nâng cấp trang bị cấp cao. Để luyện đá, bạn cần tìm Kenshinto.\n\n"
                        + "Để đảm bảo thành công 100%, 4 viên đá cấp thấp sẽ luyện thành 1 viên đá cấp cao hơn.\n\n");
    }

    private static void showUpgradeGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Nâng cấp trang bị nhằm mục đích gia tăng các chỉ số cơ bản của trang bị. Có các cấp trang bị sau +1, +2, +3, .. tối đa +16. Để thực hiện, bạn cần gặp NPC Kenshinto. Sau đó, tiến hành chọn vật phẩm và số lượng đá đủ để nâng cấp. Lưu ý, trang bị cấp độ 5 trở lên nâng cấp thất bại sẽ bị giảm cấp độ.\n\n"
                        + "Bạn có thể tách một vật phẩm đã nâng cấp và thu lại 50% số đá đã dùng để nâng cấp trang bị đó.\n\n");
    }

    private static void showActivityGuide() throws Exception {
        KhanhNguyen9872.sendNamedPair(
                "Trưởng làng",
                "Khi tham gia các hoạt động trong game bạn sẽ nhận được điểm hoạt động. Qua một ngày điểm hoạt động sẽ bị trừ dần (nếu từ 1-49 trừ 1, 50-99 trừ 2, 100-149 trừ 3 ...). Mỗi tuần bạn sẽ có cơ hội đổi Yên sang Xu nếu có đủ điển hoạt động theo yêu cầu của NPC Okanechan.\n\n"
                        + "Một tuần một lần duy nhất được đổi tối đa 70.000 Yên = 70.000 xu.\n\n");
    }

    /**
     * Id 22 gets a fixed reply. Id 12 names the current quest when one is set. All other ids, and
     * id 12 with no title, fall back to a random stored line.
     */
    private static void sendQuestHint(int id) throws Exception {
        String title = QuestState.getCurrentTitle();
        String text;
        if (id == 22) {
            text = "Ta là Guriin. Hãy chọn Ninja đệ nhất hoặc Bảng xếp hạng.";
        } else if (id == 12 && title != null) {
            text = new StringBuffer().append("Con đang làm nhiệm vụ ").append(title)
                    .append(", hãy chọn Menu/Nhiệm vụ để biết mình đang làm tới đâu.").toString();
        } else {
            text = pickRandomTalk(id);
        }
        // The item event fires only when a message was actually sent. An id with no stored lines
        // sends nothing and records nothing.
        if (text != null) {
            sendMessage(id, text);
            QuestState.onItemEvent(id);
        }
    }

    /**
     * Returns one stored line for this id, or null when the id has no record or the record holds
     * no lines.
     */
    private static String pickRandomTalk(int id) throws Exception {
        byte[] data = npcTalkWire.find(id);
        if (data == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        int count = stream.readUnsignedShort();
        if (count == 0) {
            stream.close();
            return null;
        }
        // Linear congruential step chooses one of the stored lines
        randomSeed = randomSeed * 1103515245 + 12345;
        // The seed wraps on int overflow and may turn negative; the unsigned shift keeps the value
        // non-negative, so the index is in [0, count). For example, seed 1 becomes 1103527590,
        // shifted gives 551763795, and with 3 lines that is index 0.
        int index = (randomSeed >>> 1) % count;
        String text = null;
        // Every line is read, even after the chosen one. A record shorter than its count ends in
        // an EOFException rather than null.
        for (int j = 0; j < count; j++) {
            String line = stream.readUTF();
            if (j == index) {
                text = line;
            }
        }
        stream.close();
        return text;
    }

    /**
     * Returns the line at the given position, or null when the id has no record or the index is
     * negative or not below the count.
     */
    static String readDialogueLine(int id, int index) throws Exception {
        byte[] data = npcDialogueWire.find(id);
        if (data == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        int count = stream.readUnsignedShort();
        String text = null;
        for (int j = 0; j < count; j++) {
            String line = stream.readUTF();
            if (j == index) {
                text = line;
            }
        }
        stream.close();
        return text;
    }

    /**
     * Payload is the id as a 2-byte short (only the low 16 bits are kept), then the text as
     * writeUTF data, sent as packet type 38. Null text fails on text.length(). Text whose encoded
     * form exceeds 65535 bytes makes writeUTF throw.
     */
    static void sendMessage(int id, String text) throws Exception {
        // The initial capacity is only a size hint. The stream grows if the encoded text is
        // longer.
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() + 8);
        DataOutputStream dataOut = new DataOutputStream(out);
        dataOut.writeShort(id);
        dataOut.writeUTF(text);
        dataOut.flush();
        KhanhNguyen9872.enqueuePacket((byte) 38, out.toByteArray());
    }

    private static String getCoinCapText() {
        return "2.000.000.000 xu";
    }

    private static String getCheckInRewardText() {
        return " phần thưởng điểm danh.";
    }

    private static String getWelcomeGiftText() {
        return " quà tân thủ.";
    }

    /**
     * Returns the player's own array, not a copy, so writes go straight to the player.
     */
    private static int[] getQuestFlags() {
        return KhanhNguyen9872.currentPlayer().questFlags;
    }

    private static void resetClientState() {
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }
}
