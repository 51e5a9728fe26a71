/*
 * Drives the game through GameClient and LoginScreen menu presses, then checks the offline save
 * kept in MIDP record stores. Each test changes state, ends or restarts the program, and reads
 * back what persisted: player fields, SlotMenu slot names or raw bytes from OfflineRecordStore.
 * Before a character is created after pressing 1001, each test waits for the -28/-126 frame. The
 * backup tests call startProgram(false) between steps so each press acts on what the store holds
 * at that point.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;

/**
 * Job 22, the saves: the autosave, the save read back after a restart, and LoginScreen's backup
 * (1005) and restore (1006), driven as the stand-in GameMidlet drives LoginScreen.
 */
class SaveJobTest {
    @Test
    void autosaveKeepsTheGameThroughACrash() {
        GameClient client = GameClient.play("ann");
        // Every 16th move is saved; the program then ends without closing.
        for (int i = 1; i <= 16; i++) {
            // x runs from 1001 to 1016, so the sixteenth move leaves posX at 1016, the value
            // checked after reconnecting.
            client.send(1, GameClient.s(1000 + i), GameClient.s(264));
        }
        client.settle();
        KhanhNguyen9872.closeAsync();
        // Dropping the in-memory state leaves the stored save as the only source for the login
        // that follows.
        GameClient.forgetServerMemory();
        client = GameClient.reconnect();
        client.login();
        assertEquals("ann", GameClient.me().playerName);
        assertEquals(1016, GameClient.me().posX);
    }

    @Test
    void aSaveReadsBackAsItWasWritten() throws Exception {
        GameClient client = GameClient.play("ann");
        KhanhNguyen9872.Character ann = GameClient.me();
        ann.level = 12;
        ann.sessionStart = 123456L;
        ann.itemIds[5] = 20;
        ann.itemCounts[5] = 7;
        ann.equipIds[1] = 30;
        ann.amountB = 4321;
        ann.questFlags[7] = 9;
        // Marks the edited fields as changed ahead of the restart, so the values asserted below
        // come from a save that includes them.
        KhanhNguyen9872.markDirty();
        GameClient.restart().login();
        // Captured after login has read the save back; the close below writes it again, and equal
        // bytes show that a read then write round trip loses nothing.
        byte[] written = OfflineRecordStore.loadOfflineData();
        ann = GameClient.me();
        assertEquals(12, ann.level);
        assertEquals(7, ann.itemCounts[5]);
        assertEquals(4321, ann.amountB);
        // Written again from what was read: the same bytes.
        KhanhNguyen9872.markDirty();
        ConnectionManager.get().close();
        assertArrayEquals(written, OfflineRecordStore.loadOfflineData());
    }

    @Test
    void backupThenRestoreBringsBackTheBackedUpState() {
        GameClient client = LoginJobTest.startProgram(true);
        GameCanvas.press(1001);
        GameCanvas.press(1007);
        client.await(-28, -126);
        client.create("ann", 0, 1);

        client = LoginJobTest.startProgram(false);
        GameCanvas.press(1005);
        assertTrue(GameCanvas.currentDialog.text.startsWith("Đã sao lưu"));
        GameCanvas.press(1001);
        client.await(-28, -126);
        client.create("bob", 0, 1);
        // Slot 2 because slot 0 holds admin and slot 1 holds ann, as the array expected after the
        // restore shows.
        assertEquals("bob", SlotMenu.getInstance().slotNames[2]);

        client = LoginJobTest.startProgram(false);
        GameCanvas.press(1006);
        assertTrue(GameCanvas.currentDialog.text.startsWith("Khôi phục bản sao nội bộ thành công"));
        GameCanvas.press(1001);
        client.await(-28, -126);
        // bob is gone: the restore brings back the state backed up when only admin and ann
        // existed.
        assertArrayEquals(new String[] {"admin", "ann", null, null}, SlotMenu.getInstance().slotNames);
    }

    @Test
    void backupAndRestoreRefuseWhatTheyCannotUse() throws Exception {
        GameClient client = LoginJobTest.startProgram(true);
        // Nothing saved, nothing backed up.
        GameCanvas.press(1005);
        assertEquals("Chưa có dữ liệu game để sao lưu.", GameCanvas.currentDialog.text);
        GameCanvas.press(1006);
        assertEquals("Chưa có bản sao lưu nội bộ.", GameCanvas.currentDialog.text);

        // A damaged backup is refused and the live save is kept.
        GameCanvas.press(1001);
        GameCanvas.press(1007);
        client.await(-28, -126);
        client = LoginJobTest.startProgram(false);
        GameCanvas.press(1005);
        GameCanvas.press(1001);
        client.await(-28, -126);
        client.create("ann", 0, 1);
        RecordStore backup = RecordStore.openRecordStore("offline_backup_0", false);
        byte[] image = backup.getRecord(1);
        // Flipping the lowest bit of the last byte keeps the length unchanged, so the restore has
        // to detect the damage from the content, not the size.
        image[image.length - 1] ^= 1;
        backup.setRecord(1, image, 0, image.length);
        backup.closeRecordStore();
        client = LoginJobTest.startProgram(false);
        GameCanvas.press(1006);
        assertEquals("Bản sao lưu bị lỗi hoặc không đầy đủ.", GameCanvas.currentDialog.text);
        GameCanvas.press(1001);
        client.await(-28, -126);
        // ann still in slot 1 shows that the failed restore left the live save untouched.
        assertEquals("ann", SlotMenu.getInstance().slotNames[1]);
    }

    @Test
    void aSaveInTheOlderStoreIsTakenOver() throws Exception {
        GameClient client = GameClient.start();
        client.login();
        client.create("ann", 0, 1);
        ConnectionManager.get().close();
        byte[] save = OfflineRecordStore.loadOfflineData();
        RecordStore.deleteRecordStore(OfflineRecordStore.primaryStoreName);
        // The older store's name is a private field, so it is read through reflection.
        java.lang.reflect.Field olderName = OfflineRecordStore.class.getDeclaredField("backupStoreName");
        olderName.setAccessible(true);
        RecordStore older = RecordStore.openRecordStore((String) olderName.get(null), true);
        older.addRecord(save, 0, save.length);
        older.closeRecordStore();
        client = LoginJobTest.startProgram(false);
        GameCanvas.press(1001);
        // No dialog: taking over the older save raises no prompt.
        assertNull(GameCanvas.currentDialog);
        client.await(-28, -126);
        assertEquals("ann", SlotMenu.getInstance().slotNames[1]);
        RecordStore primary = RecordStore.openRecordStore(OfflineRecordStore.primaryStoreName, false);
        // The taken-over save now sits in the primary store as a single record.
        assertEquals(1, primary.getNumRecords());
        primary.closeRecordStore();
    }

    @Test
    void anUnreadableSaveStartsOver() throws Exception {
        GameClient client = LoginJobTest.startProgram(true);
        byte[] unreadable = {39, 0, 1, 0, 7, 'o'};
        OfflineRecordStore.saveOfflineData(unreadable);
        GameCanvas.press(1001);
        client.await(-28, -126);
        // The loader cannot use the record, so only the admin slot remains and play starts fresh.
        assertArrayEquals(new String[] {"admin", null, null, null}, SlotMenu.getInstance().slotNames);
        // The stored save is kept: the game played on it is not saved over it.
        ConnectionManager.get().close();
        // Closing would normally write the save, yet the unreadable bytes are still there.
        assertArrayEquals(unreadable, OfflineRecordStore.loadOfflineData());
    }
}
