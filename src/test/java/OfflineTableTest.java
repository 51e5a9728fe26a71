/*
 * Reads the bundled map table and its raw blob store: rows by id, columns by index and rows by
 * position. A table whose resource is missing fails with an IOException.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class OfflineTableTest {
    @Test
    void readsMapRowAndRawRecordFromShippedTable() throws IOException {
        OfflineTable maps = new OfflineTable("map");
        PackedValues row = maps.find(22);
        assertNotNull(row);
        assertEquals(22, row.intAt(0));
        assertTrue(row.stringAt(2).contains("\"templateId\":13"));
        assertEquals(3, row.intAt(5));
        assertNull(maps.find(200));
        assertNotNull(maps.rowAt(maps.count() - 1));
        // An id asked for one past the last row gives -1.
        assertEquals(-1, maps.idAt(maps.count()));

        byte[] raw = new BlobStore("map").find(22);
        // The first two raw bytes, read as a big-endian unsigned short, give 10.
        assertEquals(10, ((raw[0] & 0xff) << 8) | (raw[1] & 0xff));
    }

    @Test
    void missingTableFailsWithMissingResource() {
        IOException e = assertThrows(IOException.class, () -> new OfflineTable("no_such_table").find(1));
        assertTrue(e.getMessage().startsWith("Missing resource"));
    }
}
