/*
 * Maps incoming command codes to text messages for the player. Each handler checks whether it owns
 * the code. If it does, it sends a fixed or packet-derived message through the messaging helper
 * and returns true. It returns false so the caller can try another handler. Several codes share
 * one "feature not opened" message. Only the duel invite handler reads the packet: it decodes a
 * string that starts after the first byte.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

final class MessageDispatch {
    private MessageDispatch() {
    }

    /**
     * The packet is not read here. Codes 118 and 123 both get the locked-feature message.
     */
    static boolean handleMenuStatus(int command, byte[] packet) throws Exception {
        if (command == 34) {
            KhanhNguyen9872.sendMessage("Menu này không còn hiệu lực.");
        } else if (command == 106) {
            KhanhNguyen9872.sendMessage("Không có lời mời giao chiến đang chờ.");
        } else if (command == 113) {
            KhanhNguyen9872.sendMessage("Giỏ kẹo chưa xuất hiện.");
        } else if (command == 118 || command == 123) {
            showAccountFeatureLocked();
        } else {
            return false;
        }
        return true;
    }

    static boolean handleLockedFeature(int command, byte[] packet) throws Exception {
        if (command != -122) {
            return false;
        }
        showAccountFeatureLocked();
        return true;
    }

    static boolean handleDuelInvite(int command, byte[] packet) throws Exception {
        if (command == -78) {
            String playerName = readTrimmedUtf(packet, 1);
            // An empty name sends nothing, yet the handler still reports the command as handled.
            if (playerName.length() > 0) {
                KhanhNguyen9872.sendLabeledPair(KhanhNguyen9872.currentPlayer().playerName, playerName);
            }
        } else if (command == -70) {
            String playerName = readTrimmedUtf(packet, 1);
            // An empty or undecodable name is reported as a player who was not found.
            KhanhNguyen9872.sendMessage(playerName.length() == 0
                    ? "Không tìm thấy người chơi này!"
                    : new StringBuffer().append("Đã gửi lời mời giao chiến đến ").append(playerName).append(".").toString());
        } else if (command == -69) {
            KhanhNguyen9872.sendMessage("Đã gửi lời mời giao chiến đến thành viên gia tộc.");
        } else if (command == -68) {
            KhanhNguyen9872.sendMessage("Không có lời mời giao chiến đang chờ.");
        } else if (command == -105 || command == -104 || command == -103 || command == -102 || command == -99 || command == -97) {
            showAccountFeatureLocked();
        } else {
            return false;
        }
        return true;
    }

    static boolean handleClanSingleMember(int command, byte[] packet) throws Exception {
        if (command != -61 && command != -60) {
            return false;
        }
        KhanhNguyen9872.sendMessage("Gia tộc hiện chỉ có một thành viên.");
        return true;
    }

    private static void showAccountFeatureLocked() throws Exception {
        KhanhNguyen9872.sendMessage("Tính năng tài khoản này chưa được mở.");
    }

    /**
     * readUTF takes a two-byte length and then that many bytes. For example, bytes {x, 0, 3, 'A',
     * 'b', 'c'} from start 1 give "Abc". Truncated or malformed data yields "" instead of an
     * exception.
     */
    private static String readTrimmedUtf(byte[] packet, int start) {
        // A null packet, or one with nothing after the start position, cannot hold a string.
        if (packet == null || packet.length <= start) {
            return "";
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet, start, packet.length - start));
            String value = in.readUTF();
            in.close();
            return value == null ? "" : value.trim();
        } catch (Exception ignored) {
            return "";
        }
    }
}
