/*
 * Runs the game's server side inside the client process. Client frames enter through post or send,
 * dispatch routes them by code, and every reply goes through enqueuePacket into a 128-slot ring
 * that pump hands to ConnectionManager.offlineReceive. After startAsync, worker 0 drains deferred
 * frames, runs the 25 ms tick and delivers startup packets in table order, while workers 1 and 2
 * build those packets, run direct frames and prefetch assets. Accounts load lazily from the record
 * store in a versioned format and are saved in format 39. The current map's mobs live in parallel
 * static arrays that loadMobTable rebuilds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Offline stand-in for the game server, running inside the game process. */
public final class KhanhNguyen9872 implements Runnable {
  private static final int DEBUG_LOG_ITEM_LIMIT = 39;
  private static final int DEBUG_LOG_ITEM_LEFT = 122;
  private static final int DEBUG_LOG_ITEM_TOP = 114;
  private static final int DEBUG_LOG_MARGIN = 113;
  private static final int DEBUG_LOG_LINE_WIDTH = 111;
  private static final int DEBUG_LOG_BUDGET_LOW = 110;
  private static final int DEBUG_LOG_BUDGET_MID = 108;
  private static final int DEBUG_LOG_BUDGET_HIGH = 105;
  private static final int DEBUG_LOG_MAX_LINES = 100;
  private static final int DEBUG_LOG_LINE_HEIGHT = 80;
  private static final int BLOB_MAX_ROWS = 74;
  private static final int BLOB_MAX_ROW_LENGTH = 100001;
  private static final int BLOB_MAX_LEVEL = 100020;
  private static final int BLOB_HEADER_LENGTH = 20;
  private static final int BLOB_GUARD_4 = 8;
  private static final int BLOB_VERSIONS = 30;
  private static final int BLOB_EFFECTS = 120;
  private static final int BLOB_NODES = 4;
  private static final int BLOB_GUARD_SCALE = 9;
  private static final int DEBUG_LOG_ITEM_HEIGHT = 176;
  private static final boolean ENABLE_DEBUG_LOG = false;
  private static final int CAP_ONE_BYTE = 128;
  private static final int CAP_SIGNED_BYTE = 127;
  private static final int CAP_EXACT = 4;
  private static final int CAP_EXACT_2 = 124;
  private static final long RECOVERY_DELAY_MS = 2000L;
  private static final int SLOT_COUNT = 64;
  private static final int SLOT_MAX_VALUE = 63;
  private static final int SLOT_FULL_COUNT = 64;
  private static final int SLOT_FULL_MASK = 63;
  private static final int SLOT_HALF_COUNT = 32;
  private static final int SLOT_HALF_MASK = 31;
  private static final int SLOT_LIMIT_A = 12;
  private static final int SLOT_LIMIT_B = 64;
  private static final int SLOT_MASK_0 = 63;
  private static final int SLOT_LIMIT_C = 64;
  private static final int SLOT_BASE_1 = 4;
  private static final int SLOT_BLOCK = 8;
  private static final int SLOT_GUARD_7 = 7;
  private static final int SLOT_BASE_2 = 8;
  /**
   * Game tick period. Worker 0 calls runPhase at most once per 25 ms, and its idle wait between
   * ticks is clamped to between 1 ms and this value.
   */
  private static final long TICK_MS = 25L;
  /**
   * Upper bound on frames pump delivers per call, and the per-pass batch of each worker; run
   * doubles the batch to 8 while startup packets are loading.
   */
  private static final int CLIENT_MAX_INFLIGHT = 4;
  /**
   * Byte budget per pump call. The first frame of a call always goes through; a later frame ends
   * the call if it would push the call's total past 12288.
   */
  private static final int RESPONSE_BUDGET_BYTES = 12288;
  /**
   * trimClientImageCache keeps evicting until the cache holds at most 48 entries and the pixel
   * total fits IMG_PIXEL_BUDGET.
   */
  private static final int CLIENT_IMAGE_SMALL_THRESHOLD = 48;
  /**
   * Pixel budget for the client image cache, counted as width times height summed over the cached
   * images.
   */
  private static final int IMG_PIXEL_BUDGET = 98304;
  /**
   * After evicting images, trimClientImageCache also clears the asset and pack caches and requests
   * garbage collection when free heap is below 256 KB.
   */
  private static final long LOW_MEM_BYTES = 262144L;
  private static final long WARMUP_HIGH_MS = 3000L;
  private static final long WARMUP_FULL_MS = 3000L;
  private static final int PACKET_COUNT = 24;
  private static final int PACKET_LEN_MIN = 100;
  private static final int BLOB_OBF_BYTE = 53;
  private static final byte PACK_CODE_STATUS = 8;
  private static final byte PACK_CODE_SLOT = 77;
  private static final byte PACK_CODE_ERROR = 6;
  private static final byte CLIENT_VERSION = 9;
  /**
   * All account, queue and map-loading state is held in static fields shared across the process.
   * queueLock, cacheLock, workerLock and sendLock each guard their own group of fields.
   */
  // ── Account / persistence state ───────────────────────────────────────
  private static Character[] accounts;
  /**
   * Index into accounts of the active character. Packets carry getCurrentIndex(), this value plus
   * one, as the player id, and addAdminAccount moves it up by one when it inserts an account at
   * the front.
   */
  private static int currentIndex;
  /**
   * False until enterSlot succeeds. While false, dispatch passes gameplay codes only to
   * MessageDispatch.handleMenuStatus and otherwise drops them.
   */
  private static boolean sendingEnabled;
  /**
   * Slot entries since connect. enterSlot ignores a repeat entry of the current slot once this is
   * at least 1, and sessionId exposes it.
   */
  private static int loadCount;
  /**
   * Set whenever account state changes. saveAccounts clears it only after a successful write, so
   * after a failed save it stays set and the next dirty check saves again.
   */
  private static boolean dirty;
  /**
   * Position changes since the last save; onPositionChanged saves once it reaches 16.
   */
  private static int saveCounter;
  /**
   * Wall-clock time of the last successful save, compared by onPositionChanged (5 s) and by
   * autoSave (the caller's cooldown).
   */
  private static long lastSaveTime;
  /**
   * Per-level experience table, parsed once from packet resource 3 by loadLevelTable.
   */
  private static long[] levelTable;
  /**
   * Result of getMaxExp, or -1 before the first computation.
   */
  private static long cachedTotalExp = -1L;
  /**
   * Login name kept in the save header from format 27 on. Only sanitizeName output or offline is
   * stored here; getUsername returns it and changeUsername replaces it.
   */
  private static String mode = "offline";
  /**
   * When non-null, loadAccounts parses these bytes instead of the record store; loadAdminAccount
   * sets it to the admin seed for one nested parse.
   */
  private static byte[] pendingPayload;
  // Set while the stored save could not be read; saveAccounts then leaves it in place.
  private static boolean saveUnreadable;
  /**
   * Guards the outbound ring below; producers waiting in enqueuePacket are woken by pump and
   * clearSendQueue.
   */
  private static final Object cacheLock = new Object();
  /**
   * Outbound ring of 128 frames (64 << 1). enqueuePacket writes at queueHead and pump reads at
   * receiveHead; both wrap with & 127, which only works while the size stays a power of two.
   */
  private static final byte[] queueTypes = new byte[SLOT_LIMIT_B << 1];
  private static final byte[][] queuePayloads = new byte[SLOT_LIMIT_B << 1][];
  private static int receiveHead;
  private static int queueHead;
  private static int queueCount;
  /**
   * Thread that first called pump. enqueuePacket never waits when it runs on this thread, because
   * a full ring could only be drained by that same thread.
   */
  private static volatile Thread pumpThread;
  /**
   * Guards the low, high, id and index queues, the startup packet table and the wait/notify
   * traffic between workers.
   */
  private static final Object queueLock = new Object();
  /**
   * Low queue: 64-slot ring of frames that isDirectFrame rejects, drained in arrival order by
   * worker 0 only.
   */
  private static final byte[] lowQueueTypes = new byte[SLOT_FULL_COUNT];
  private static final byte[][] lowQueueBuffers = new byte[SLOT_FULL_COUNT][];
  private static int lowQueueHead;
  private static int lowQueueTail;
  private static int lowQueueCount;
  /**
   * High queue: 64-slot ring of direct frames, drained by workers 1 and 2.
   */
  private static final byte[] highQueueTypes = new byte[SLOT_FULL_COUNT];
  private static final byte[][] highQueueBuffers = new byte[SLOT_FULL_COUNT][];
  private static int highQueueHead;
  private static int highQueueTail;
  private static int highQueueCount;
  /**
   * Asset ids waiting for OfflineAssets.prefetchSmall on workers 1 and 2. queueUniqueIds keeps the
   * entries distinct; the ring has 32 slots and wraps with & 31.
   */
  private static final int[] idQueue = new int[SLOT_HALF_COUNT];
  private static int idQueueHead;
  private static int idQueueTail;
  private static int idQueueCount;
  /**
   * Startup build jobs. indexQueueA holds a slot in the map packet table and indexQueueB the
   * mapLoadGeneration it was queued under, so a worker can drop work that belongs to an older
   * load.
   */
  private static final int[] indexQueueA = new int[SLOT_FULL_COUNT];
  private static final int[] indexQueueB = new int[SLOT_FULL_COUNT];
  private static int indexQueueHead;
  private static int indexQueueTail;
  private static int indexQueueCount;
  /**
   * Startup packet table, one entry per load step: step number, client packet code, built bytes,
   * and ready and failed flags. mapPacketCursor is the next entry worker 0 delivers, and entries
   * go out strictly in table order.
   */
  private static final byte[] mapPacketKinds = new byte[SLOT_FULL_COUNT];
  private static final byte[] mapPacketTypes = new byte[SLOT_FULL_COUNT];
  private static final byte[][] mapPacketData = new byte[SLOT_FULL_COUNT][];
  private static final boolean[] mapPacketReady = new boolean[SLOT_FULL_COUNT];
  private static final boolean[] mapPacketFailed = new boolean[SLOT_FULL_COUNT];
  private static int mapPacketTotal;
  private static int mapPacketCursor;
  /**
   * Incremented by startMapLoad and resetAllQueues. A build result is stored only while this still
   * equals the generation its job was queued with.
   */
  private static int mapLoadGeneration;
  /**
   * True from startMapLoad until processStartupStep finds every entry delivered; while set, worker
   * 0 skips ticks and low-queue frames.
   */
  private static volatile boolean mapLoading;
  /**
   * Guards asyncRunning, workerGeneration, the worker thread array, mainWorkerThread and
   * activeWorkerGeneration.
   */
  private static final Object workerLock = new Object();
  /**
   * Serializes dispatch of non-direct frames in send, so those handlers never run at the same time
   * as each other.
   */
  private static final Object sendLock = new Object();
  private static final int WORKER_COUNT = 3;
  /**
   * Worker 0's thread; startMapLoad starts an asynchronous load only when it is called on this
   * thread.
   */
  private static Thread mainWorkerThread;
  private static Thread[] workerThreads;
  /**
   * workerGeneration is bumped by startAsync and closeAsync. A worker keeps running only while its
   * own generation matches, so workers of a closed session exit even if a new session starts right
   * away.
   */
  private static volatile boolean asyncRunning;
  private static int workerGeneration;
  /**
   * Time of worker 0's next tick. connect resets it and phase to 0.
   */
  private static long nextTickTime;
  /**
   * Which of runPhase's four groups runs next, 0 to 3.
   */
  private static int phase;
  // ── Per-mob parallel state arrays (indexed by mob slot) ──────────────
  private static int[] cellValues;
  /**
   * A capacity of 0 marks a free slot for spawnBossMob.
   */
  private static int[] capacities;
  /**
   * Mob level byte, read unsigned as the target level in combat, drops and rewards.
   */
  private static byte[] buffer;
  /**
   * Per-mob tier byte. computeReward doubles experience for 1 and multiplies it by 5 for 2, and
   * restoreCharges reports a smaller maximum HP for both.
   */
  private static byte[] entityFlags;
  /**
   * When set, computeReward divides experience by 100; it is also passed to
   * CombatMath.isInAttackRange and DropManager.rollDrop.
   */
  private static boolean[] entityVisible;
  private static boolean[] entityAggressive;
  /**
   * Mob type id. Type 0 never attacks in runTurn, gives no experience, and takes a fixed fifth of
   * its maximum HP per hit in attackTarget.
   */
  private static byte[] categories;
  private static short[] entityX;
  private static short[] entityY;
  /**
   * Base damage a mob deals in runTurn; each hit rolls between 90% and 100% of it.
   */
  private static int[] delays;
  /**
   * Random multiplier 1 to 3 cached per mob by rollCached; 0 means not rolled yet, and
   * restoreCharges sets it back to 0 on respawn.
   */
  private static byte[] chargeLocked;
  /**
   * Respawn delay in seconds, read unsigned; 0 means the mob does not come back after a kill.
   */
  private static short[] delaySeconds;
  /**
   * Respawn time in ms; 0 means no respawn is pending.
   */
  private static long[] cooldownUntil;
  /**
   * Earliest time the mob may attack again; set 3 s ahead on spawn, after each attack, on respawn
   * and by resetTimers.
   */
  private static long[] entityExpireAt;
  /**
   * Round-robin cursors: indexA for restoreCharges, indexB for runTurn. Each tick visits at most 8
   * slots and resumes where the previous tick stopped.
   */
  private static int indexA;
  private static int indexB;
  /**
   * Scratch list of living targets parsed by attackTargets; its 64 entries cap how many targets a
   * single attack can name.
   */
  private static final int[] recvIntsB = new int[SLOT_FULL_COUNT];
  // ── Mob table header ─────────────────────────────────────────────────
  private static byte expBoostLevel;
  /**
   * Set by refreshMapState so loadMobTable keeps the ground items instead of calling
   * DropManager.reset.
   */
  private static boolean keepGroundItems;
  /**
   * Second mob table header byte. It selects the solid-tile table in findGroundRow and the
   * standable tiles in canStandAt.
   */
  private static byte mobTableTypeB;
  /**
   * Tile grids by map id: byte 0 is the width and byte 1 the height in 24-pixel tiles, followed by
   * width*height tile values row by row.
   */
  private static final BlobStore mapData = new BlobStore("map_wire");
  /**
   * Reward-table modes. currentMode holds the type of the last table buildRewardTable sent, and
   * moveToInventory uses it to decide what a tapped slot means.
   */
  static final byte MODE_IDLE = 0;
  static final byte MODE_ALT = 1;
  static final byte MSG_KIND_2 = 2;
  static final byte MODE_STORE = 3;
  static final byte MODE_RETRIEVE = 4;
  static final byte MODE_TRASH = 5;
  static final byte MODE_OFFLINE = 6;
  static final byte MODE_ITEM = 7;
  private static byte currentMode = MODE_IDLE;
  // Packet code sent for each load step 10..51 when entering a slot.
  private static final byte[] loadSequence = new byte[] {
      -30, 31, -30, -18, 117, 117, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42,
      42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, -30, -30, -30, 53, -30, -30, -30
  };
  private static final int CONST_122 = 122;
  private static final int CONST_176 = 176;
  private static final int CONST_124 = 124;
  private static final long CONST_3000B = 3000L;
  private static final int SLOT_TYPE_MARK = 9;
  /**
   * Class used to open bundled resources when the pack reader has no entry; readResource looks it
   * up once and caches it.
   */
  static Class loaderClass;
  private static final int CONST_100 = 100;
  private static final int CLAN_FLAG_A = 4;
  private static final int BYTE_RANGE_MAX = 127;
  private static final long RECONNECT_DELAY_MS = 2000L;
  private static final int CONST_100G = 100;
  /**
   * Newest save format loadAccounts accepts; saveAccounts always writes format 39.
   */
  private static final int PROTOCOL_VERSION = 39;
  /**
   * Number of quest flags stored by each save format; loadAccounts picks the count that matches
   * the file's version.
   */
  private static final int STATE_COUNT_V36 = 114;
  private static final int STATE_COUNT_V34 = 113;
  private static final int STATE_COUNT_V33 = 111;
  private static final int STATE_COUNT_V32 = 110;
  private static final int STATE_COUNT_V31 = 108;
  private static final int STATE_COUNT_V30 = 105;
  private static final int STATE_COUNT_V29 = 100;
  private static final int STATE_COUNT_V28 = 80;
  private static final int STATE_COUNT_V25 = 74;
  private static final int CONST_8U = 8;
  private static final int CONST_24 = 24;

  /**
   * Generation this worker was started under; isWorkerActive compares it with workerGeneration.
   */
  private final int generation;
  private final int workerIndex;
  /**
   * Last item taken by a poll method. The poll copies it here under queueLock so run can process
   * it outside the lock.
   */
  private byte nextKind;
  private byte[] nextPayload;
  private int nextId;
  /**
   * -1 when this worker holds no startup job.
   */
  private int nextMapIndex;
  private int nextMapGeneration;

  /**
   * Worker generation whose priority raiseWorkerPriority raised, or -1; lowerWorkerPriority acts
   * only when this equals the current generation.
   */
  private static int activeWorkerGeneration = -1;

  /**
   * Workers are created only by startAsync, one per index 0 to 2.
   */
  private KhanhNguyen9872(int generation, int workerIndex) {
    this.generation = generation;
    this.workerIndex = workerIndex;
    this.nextMapIndex = -1;
  }

  /**
   * Flushes unsaved state before SaveSlotStore.backup so the copy includes it, and returns a
   * Vietnamese status message. An exception whose message is NO_SAVE means there was nothing to
   * copy; any other failure is logged and reported as a failed backup.
   */
  public static synchronized String backupSave() {
    try {
      flush();
      int slots = SaveSlotStore.backup();
      return "Đã sao lưu nội bộ trong dữ liệu riêng của game (RMS, "
          + slots + " kho); không tạo file trên thẻ nhớ.";
    } catch (Throwable e) {
      if ("NO_SAVE".equals(e.getMessage())) {
        return "Chưa có dữ liệu game để sao lưu.";
      }
      System.out.println("NINJA_SCHOOL_OFFLINE_BACKUP_ERROR " + e.toString());
      return "Sao lưu thất bại.";
    }
  }

  /**
   * Flushes, stops the workers, restores through SaveSlotStore.restore, then clears in-memory
   * state so the next loadAccounts reads the restored data. NO_BACKUP and codes starting with
   * BACKUP_ or RESTORE_ pick their own messages; other failures are logged and the message says
   * the current data was kept.
   */
  public static synchronized String restoreSave() {
    try {
      flush();
      closeAsync();
      int slots = SaveSlotStore.restore();
      resetSaveState();
      return "Khôi phục bản sao nội bộ thành công (" + slots +
          " kho dữ liệu). Nhấn Chơi tiếp để nạp save.";
    } catch (Throwable e) {
      String code = e.getMessage();
      if ("NO_BACKUP".equals(code)) {
        return "Chưa có bản sao lưu nội bộ.";
      }
      if (code != null && (code.startsWith("BACKUP_") || code.startsWith("RESTORE_"))) {
        System.out.println("NINJA_SCHOOL_OFFLINE_RESTORE_ERROR " + e.toString());
        return "Bản sao lưu bị lỗi hoặc không đầy đủ.";
      }
      System.out.println("NINJA_SCHOOL_OFFLINE_RESTORE_ERROR " + e.toString());
      return "Khôi phục thất bại; dữ liệu hiện tại đã được giữ nguyên.";
    }
  }

  /**
   * Drops every in-memory account, queue and mob array so the next access reloads from storage;
   * restoreSave calls it after a restore.
   */
  private static void resetSaveState() {
    clearSendQueue();
    resetAllQueues();
    accounts = null;
    currentIndex = 0;
    sendingEnabled = false;
    loadCount = 0;
    dirty = false;
    saveCounter = 0;
    lastSaveTime = 0L;
    mode = "offline";
    pendingPayload = null;
    currentMode = MODE_IDLE;
    resetState();
    BossSaveStore.clear();
  }

  /**
   * Starts a session: loads accounts, empties every queue, resets the tick schedule and each
   * subsystem's runtime state. sendingEnabled stays false until a slot is entered, so gameplay
   * frames are refused until then.
   */
  public static synchronized void connect() {
    loadAccounts();
    clearSendQueue();
    resetAllQueues();
    nextTickTime = 0L;
    phase = 0;
    sendingEnabled = false;
    loadCount = 0;
    currentMode = MODE_IDLE;
    resetState();
    QuestManager.resetState();
    DropManager.resetBosses();
    Inventory.reset();
    CooldownTask.resetCooldown();
    SkillManager.resetCooldowns();
    Fishing.reset();
    SummerEvent.reset();
    WomenDayEvent.reset();
    KoroKingEvent.reset();
    MidAutumnEvent.reset();
    ItemUsage.resetPending();
    BattleMenu.resetMenu();
    EventCalendar.refreshEventState();
    BeastGateEvent.resetEvent();
    ClanTerritory.resetState();
    FujukaEvent.resetState();
    BattleManager.reset();
    ArenaChallenge.resetArenaState();
    BossSaveStore.reset();
    FlagChecks.reset();
    BossSpawn.init();
    System.out.println("NINJA_SCHOOL_OFFLINE_OFFLINE_SERVER transport=direct-cldc-rms");
  }

  /** Pump queued frames to the client, bounding the main-thread drain. */
  public static void pump() {
    if (pumpThread == null) {
      pumpThread = Thread.currentThread();
    }
    int drained = 0;
    int pumpedBytes = 0;
    // Budget example: with frames of 8000 and 6000 bytes queued, the first is delivered because
    // the budget is not checked for it, and the loop stops before the second since 14000 > 12288;
    // the second waits for the next call.
    while (drained < CLIENT_MAX_INFLIGHT) {
      byte[] payload;
      int size;
      byte mode;
      synchronized (cacheLock) {
        if (queueCount == 0) {
          break;
        }
        payload = queuePayloads[receiveHead];
        size = payload == null ? 0 : payload.length;
        if (drained > 0 && pumpedBytes + size > RESPONSE_BUDGET_BYTES) {
          break;
        }
        mode = queueTypes[receiveHead];
        queuePayloads[receiveHead] = null;
        receiveHead = (receiveHead + 1) & ((SLOT_LIMIT_B << 1) - 1);
        queueCount--;
        // Wakes producers in enqueuePacket that are waiting for room.
        cacheLock.notifyAll();
      }
      // Delivered outside cacheLock so the client handler can enqueue new frames without
      // deadlocking.
      ConnectionManager.offlineReceive(mode, payload);
      drained++;
      pumpedBytes += size;
    }
  }

  /**
   * Evicts the least recently used client image, one per pass, until the cache has at most 48
   * entries and the pixel total is within budget. Every pass rescans the whole table to recompute
   * both figures.
   */
  public static synchronized void trimClientImageCache() {
    boolean changed = false;
    try {
      Hashtable cache = ImageCacheHolder.khanhImageCache();
      if (cache == null) {
        return;
      }
      while (true) {
        int entries = cache.size();
        int pixels = 0;
        Object evictKey = null;
        long evictUse = 0L;
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
          Object key = keys.nextElement();
          CachedImage cached = (CachedImage) cache.get(key);
          // Entries without a cached image sort as oldest and are evicted first.
          long use = cached == null ? Long.MIN_VALUE : cached.khanhLastUse();
          if (evictKey == null || use < evictUse) {
            evictKey = key;
            evictUse = use;
          }
          Image image = cached == null ? null : cached.khanhImage();
          // Once the total is over budget it is pinned at budget + 1, so later images are no
          // longer summed.
          if (image != null && pixels <= IMG_PIXEL_BUDGET) {
            int width = image.getWidth();
            int height = image.getHeight();
            // Overflow-safe check: width > budget / height means width*height alone exceeds the
            // budget. A 400 x 300 image (120000) saturates at once; 200 x 300 (60000) followed by
            // 200 x 200 (40000) reaches 100000 and saturates too.
            if (width <= 0 || height <= 0 || width > IMG_PIXEL_BUDGET / height) {
              pixels = IMG_PIXEL_BUDGET + 1;
            } else {
              int cost = width * height;
              pixels = pixels > IMG_PIXEL_BUDGET - cost
                  ? IMG_PIXEL_BUDGET + 1
                  : pixels + cost;
            }
          }
        }
        if ((entries <= CLIENT_IMAGE_SMALL_THRESHOLD && pixels <= IMG_PIXEL_BUDGET)
            || evictKey == null) {
          break;
        }
        int before = cache.size();
        cache.remove(evictKey);
        // Stops if the removal did not shrink the table, which would otherwise loop forever.
        if (cache.size() >= before) {
          break;
        }
        changed = true;
      }
    } catch (Throwable ignored) {
    }
    // Only after an eviction and with under 256 KB of free heap are the asset and pack caches
    // cleared as well.
    if (changed && Runtime.getRuntime().freeMemory() < LOW_MEM_BYTES) {
      OfflineAssets.clearCache();
      OfflinePackReader.trimTransient();
      System.gc();
    }
  }

  /** Enqueue an outbound frame; low-priority frames are deferred during loading. */
  public static void post(byte type, byte[] data) {
    boolean handleDirect = false;
    // Direct frames go to the high queue for workers 1 and 2, others to the low queue for worker
    // 0. Without workers, or when the chosen queue already holds 64 frames, the frame is handled
    // at once on the caller's thread.
    boolean fallback = isDirectFrame(type, data);
    synchronized (queueLock) {
      if (!asyncRunning || (fallback ? highQueueCount >= SLOT_FULL_COUNT : lowQueueCount >= SLOT_FULL_COUNT)) {
        handleDirect = true;
      } else if (fallback) {
        highQueueTypes[highQueueTail] = type;
        highQueueBuffers[highQueueTail] = data;
        highQueueTail = (highQueueTail + 1) & (SLOT_FULL_COUNT - 1);
        highQueueCount++;
        queueLock.notifyAll();
      } else {
        lowQueueTypes[lowQueueTail] = type;
        lowQueueBuffers[lowQueueTail] = data;
        lowQueueTail = (lowQueueTail + 1) & (SLOT_FULL_COUNT - 1);
        lowQueueCount++;
        queueLock.notifyAll();
      }
    }
    if (handleDirect) {
      send(type, data);
    }
  }

  /**
   * Starts three minimum-priority workers under a new generation; a call while they run does
   * nothing. Worker 0 becomes mainWorkerThread. If creating or starting a thread throws, the
   * running flags are cleared, waiters are woken so any started worker sees it is inactive, and
   * the exception is rethrown.
   */
  public static void startAsync() {
    synchronized (workerLock) {
      if (asyncRunning) {
        return;
      }
      workerGeneration++;
      int generation = workerGeneration;
      workerThreads = new Thread[WORKER_COUNT];
      asyncRunning = true;
      try {
        for (int idx = 0; idx < WORKER_COUNT; idx++) {
          KhanhNguyen9872 worker = new KhanhNguyen9872(generation, idx);
          Thread thread = new Thread(worker);
          thread.setPriority(Thread.MIN_PRIORITY);
          workerThreads[idx] = thread;
        }
        mainWorkerThread = workerThreads[0];
        for (int idx = 0; idx < WORKER_COUNT; idx++) {
          workerThreads[idx].start();
        }
      } catch (RuntimeException e) {
        asyncRunning = false;
        mainWorkerThread = null;
        workerThreads = null;
        synchronized (queueLock) {
          queueLock.notifyAll();
        }
        throw e;
      }
    }
  }

  /**
   * Raises every worker to priority 7 for a map load and records the generation, so
   * lowerWorkerPriority undoes it only for the same set of threads.
   */
  private static void raiseWorkerPriority() {
    synchronized (workerLock) {
      if (!asyncRunning || workerThreads == null) {
        return;
      }
      activeWorkerGeneration = workerGeneration;
      for (int idx = 0; idx < workerThreads.length; idx++) {
        Thread thread = workerThreads[idx];
        if (thread != null) {
          try {
            thread.setPriority(7);
          } catch (RuntimeException ignored) {
          }
        }
      }
    }
  }

  /**
   * Puts workers back to minimum priority once loading ends, unless a newer worker set has
   * replaced the one that was raised.
   */
  private static void lowerWorkerPriority() {
    synchronized (workerLock) {
      if (activeWorkerGeneration != workerGeneration || workerThreads == null) {
        return;
      }
      activeWorkerGeneration = -1;
      for (int idx = 0; idx < workerThreads.length; idx++) {
        Thread thread = workerThreads[idx];
        if (thread != null) {
          try {
            thread.setPriority(Thread.MIN_PRIORITY);
          } catch (RuntimeException ignored) {
          }
        }
      }
    }
  }

  /**
   * Retires the current workers by bumping the generation; each one exits at its next
   * isWorkerActive check. Queued work is dropped and waiting workers are woken so they notice.
   */
  public static void closeAsync() {
    synchronized (workerLock) {
      asyncRunning = false;
      workerGeneration++;
      mainWorkerThread = null;
      workerThreads = null;
    }
    resetAllQueues();
    synchronized (queueLock) {
      queueLock.notifyAll();
    }
  }

  /**
   * Worker loop. Worker 0 delivers startup packets while mapLoading, otherwise drains the low
   * queue and runs the tick. Workers 1 and 2 take startup jobs first, then high-queue frames, then
   * asset prefetches. The pack reader is bound to this worker index for the loop's lifetime.
   */
  public void run() {
    OfflinePackReader.bindDataWorker(workerIndex);
    try {
    while (isWorkerActive()) {
      // While the startup packets load, worker 0 only delivers them and the
      // batch size is doubled.
      int maxBatch = mapLoading ? CLIENT_MAX_INFLIGHT << 1 : CLIENT_MAX_INFLIGHT;
      int processed = 0;
      while (processed < maxBatch) {
        // During a load worker 0 only delivers; when the next packet is not built yet,
        // processStartupStep returns false and the batch ends.
        if (workerIndex == 0 && mapLoading) {
          if (processStartupStep()) {
            processed++;
            continue;
          }
        } else if (workerIndex == 0 && pollLowQueue()) {
          send(nextKind, nextPayload);
          nextPayload = null;
          processed++;
          continue;
        } else if (workerIndex != 0 && pollIndexQueue()) {
          loadStartupPacket(nextMapIndex, nextMapGeneration);
          nextMapIndex = -1;
          processed++;
          continue;
        } else if (workerIndex != 0 && pollHighQueue()) {
          send(nextKind, nextPayload);
          nextPayload = null;
          processed++;
          continue;
        } else if (workerIndex != 0 && pollIdQueue()) {
          OfflineAssets.prefetchSmall(nextId);
          processed++;
          continue;
        }
        break;
      }

      // A full batch with work still queued loops again without ticking or waiting. Worker 0 stops
      // doing so once the tick is due, so a stream of low-queue frames cannot starve the game
      // tick.
      if (processed == maxBatch) {
        synchronized (queueLock) {
          if (workerIndex == 0
              ? mapLoading || (lowQueueCount > 0 && System.currentTimeMillis() < nextTickTime)
              : indexQueueCount > 0 || highQueueCount > 0) {
            continue;
          }
          if (workerIndex != 0 && idQueueCount > 0) {
            continue;
          }
        }
      }

      long now = System.currentTimeMillis();
      // Only worker 0 ticks, and never during a map load.
      if (workerIndex == 0 && !mapLoading && now >= nextTickTime) {
        // Static synchronized methods share this class monitor, so re-check
        // the state once it is held.
        synchronized (KhanhNguyen9872.class) {
          now = System.currentTimeMillis();
          if (!mapLoading && now >= nextTickTime) {
            nextTickTime = now + TICK_MS;
            try {
              runPhase();
            } catch (Throwable e) {
              System.out.println("OFFLINE_TICK_ERROR " + e.toString());
            }
          }
        }
      }
      long wait = nextTickTime - System.currentTimeMillis();
      if (wait < 1L) {
        wait = 1L;
      } else if (wait > TICK_MS) {
        wait = TICK_MS;
      }
      // Worker 0 waits with a timeout so the tick still runs; during a load it waits untimed only
      // while the packet at the cursor is unbuilt, and the builder notifies when it is ready.
      // Workers 1 and 2 wait untimed until post, startMapLoad or queueUniqueIds notify.
      synchronized (queueLock) {
        boolean empty = workerIndex == 0
            ? mapLoading ? hasPendingMapPacket() : lowQueueCount == 0
            : indexQueueCount == 0 && highQueueCount == 0;
        if (workerIndex != 0) {
          empty = empty && idQueueCount == 0;
        }
        if (empty && isWorkerActive()) {
          try {
            if (workerIndex == 0 && !mapLoading) {
              queueLock.wait(wait);
            } else {
              queueLock.wait();
            }
          } catch (InterruptedException ignored) {
          }
        }
      }
    }
    } finally {
      OfflinePackReader.releaseDataWorker(workerIndex);
    }

    // On exit a worker of the current generation clears its own entry; the last one to leave marks
    // async mode stopped.
    synchronized (workerLock) {
      if (generation != workerGeneration || workerThreads == null) {
        return;
      }
      if (workerIndex < workerThreads.length
          && workerThreads[workerIndex] == Thread.currentThread()) {
        workerThreads[workerIndex] = null;
      }
      boolean active = false;
      for (int idx = 0; idx < workerThreads.length; idx++) {
        if (workerThreads[idx] != null) {
          active = true;
          break;
        }
      }
      if (!active) {
        asyncRunning = false;
        mainWorkerThread = null;
        workerThreads = null;
      }
    }
  }

  /**
   * A worker stays active only while async mode runs, its generation is current and its entry in
   * the thread array is still this thread.
   */
  private boolean isWorkerActive() {
    synchronized (workerLock) {
      return asyncRunning && generation == workerGeneration
          && workerThreads != null
          && workerIndex < workerThreads.length
          && workerThreads[workerIndex] == Thread.currentThread();
    }
  }

  /**
   * Takes the oldest low-queue frame into nextKind and nextPayload and clears the slot so the ring
   * keeps no stale reference.
   */
  private boolean pollLowQueue() {
    synchronized (queueLock) {
      if (lowQueueCount == 0) {
        return false;
      }
      nextKind = lowQueueTypes[lowQueueHead];
      nextPayload = lowQueueBuffers[lowQueueHead];
      lowQueueBuffers[lowQueueHead] = null;
      lowQueueHead = (lowQueueHead + 1) & (SLOT_FULL_COUNT - 1);
      lowQueueCount--;
      return true;
    }
  }

  /**
   * Takes the oldest high-queue frame into nextKind and nextPayload and clears its slot.
   */
  private boolean pollHighQueue() {
    synchronized (queueLock) {
      if (highQueueCount == 0) {
        return false;
      }
      nextKind = highQueueTypes[highQueueHead];
      nextPayload = highQueueBuffers[highQueueHead];
      highQueueBuffers[highQueueHead] = null;
      highQueueHead = (highQueueHead + 1) & (SLOT_FULL_COUNT - 1);
      highQueueCount--;
      return true;
    }
  }
  /**
   * Takes the oldest prefetch id into nextId.
   */
  private boolean pollIdQueue() {
    synchronized (queueLock) {
      if (idQueueCount == 0) {
        return false;
      }
      nextId = idQueue[idQueueHead];
      idQueueHead = (idQueueHead + 1) & (SLOT_HALF_COUNT - 1);
      idQueueCount--;
      return true;
    }
  }

  /**
   * Takes the oldest startup job into nextMapIndex and nextMapGeneration.
   */
  private boolean pollIndexQueue() {
    synchronized (queueLock) {
      if (indexQueueCount == 0) {
        return false;
      }
      nextMapIndex = indexQueueA[indexQueueHead];
      nextMapGeneration = indexQueueB[indexQueueHead];
      indexQueueHead = (indexQueueHead + 1) & (SLOT_FULL_COUNT - 1);
      indexQueueCount--;
      return true;
    }
  }

  /**
   * Begins an asynchronous map load when called on worker 0; otherwise returns false and enterSlot
   * sends everything itself. It builds one table entry per step 10 to 51 except 48, 41 in all, and
   * queues every entry except step 13 for workers 1 and 2, tagged with the new generation.
   */
  private static boolean startMapLoad() {
    synchronized (workerLock) {
      if (!asyncRunning || mainWorkerThread != Thread.currentThread()) {
        return false;
      }
    }
    synchronized (queueLock) {
      mapLoadGeneration++;
      int generation = mapLoadGeneration;
      indexQueueHead = 0;
      indexQueueTail = 0;
      indexQueueCount = 0;
      mapPacketTotal = 0;
      mapPacketCursor = 0;
      mapLoading = true;

      // Clears all 64 entries so nothing from an earlier load is reused.
      for (int idx = 0; idx < SLOT_FULL_COUNT; idx++) {
        mapPacketData[idx] = null;
        mapPacketReady[idx] = false;
        mapPacketFailed[idx] = false;
      }

      for (int packet = 10; packet <= 51; packet++) {
        if (packet == 48) {
          continue;
        }
        int slot = mapPacketTotal++;
        mapPacketKinds[slot] = (byte) packet;
        mapPacketTypes[slot] = loadSequence[packet - 10];
        // Step 13 (map info) is not queued; worker 0 builds it when the cursor reaches it, because
        // building it also loads the mob table.
        if (packet == 13) {
          continue;
        }
        // If the job queue were full, the entry is marked ready and failed, which makes worker 0
        // build it inline when it reaches that entry.
        if (indexQueueCount >= SLOT_FULL_COUNT) {
          mapPacketReady[slot] = true;
          mapPacketFailed[slot] = true;
          continue;
        }
        indexQueueA[indexQueueTail] = slot;
        indexQueueB[indexQueueTail] = generation;
        indexQueueTail = (indexQueueTail + 1) & (SLOT_FULL_COUNT - 1);
        indexQueueCount++;
      }
      queueLock.notifyAll();
    }
    // Raises worker priority for the load; processStartupStep lowers it again after the last
    // packet.
    raiseWorkerPriority();
    return true;
  }

  /**
   * True when worker 0 must wait: the entry at the cursor is neither built nor step 13, which
   * worker 0 builds itself.
   */
  private static boolean hasPendingMapPacket() {
    return mapPacketCursor < mapPacketTotal
        && !mapPacketReady[mapPacketCursor]
        && mapPacketKinds[mapPacketCursor] != 13;
  }

  /**
   * Builds one startup packet on worker 1 or 2. The step is read under queueLock, the slow build
   * runs outside it, and the result is stored only if the same load is still running, so results
   * for a superseded load are dropped. A failed build is marked ready and failed so worker 0
   * retries it inline.
   */
  private static void loadStartupPacket(int index, int generation) {
    try {
      int packetId;
      synchronized (queueLock) {
        if (!mapLoading || mapLoadGeneration != generation
            || index < 0 || index >= mapPacketTotal) {
          return;
        }
        packetId = mapPacketKinds[index] & 0xff;
      }
      // Step 12 is the player info rebuilt from the live character; every other step is read from
      // its packet resource.
      byte[] payload = packetId == 12 ? buildPlayerInfo() : loadPacketData(packetId);
      synchronized (queueLock) {
        if (!mapLoading || mapLoadGeneration != generation
            || index < 0 || index >= mapPacketTotal) {
          return;
        }
        mapPacketData[index] = payload;
        mapPacketReady[index] = true;
        mapPacketFailed[index] = false;
        queueLock.notifyAll();
      }
    } catch (Throwable e) {
      synchronized (queueLock) {
        if (mapLoading && mapLoadGeneration == generation
            && index >= 0 && index < mapPacketTotal) {
          mapPacketData[index] = null;
          mapPacketReady[index] = true;
          mapPacketFailed[index] = true;
          queueLock.notifyAll();
        }
      }
      System.out.println("NINJA_SCHOOL_OFFLINE_STARTUP_LOAD_ERROR packet="
          + index + " error=" + e.toString());
    }
  }

  /**
   * Delivers at most one startup packet per call, strictly in table order, on worker 0. Returns
   * false only when no load is running or the next packet is still being built by another worker.
   */
  private static boolean processStartupStep() {
    int index = -1;
    int generation = 0;
    int packetId = -1;
    byte loadType = 0;
    byte[] payload = null;
    boolean precomputed = false;
    boolean finished = false;
    synchronized (queueLock) {
      if (!mapLoading) {
        return false;
      }
      // All entries sent: the load ends, the world-ready burst is sent and worker priority drops
      // again.
      if (mapPacketCursor >= mapPacketTotal) {
        mapLoading = false;
        finished = true;
        generation = mapLoadGeneration;
      } else {
        index = mapPacketCursor;
        generation = mapLoadGeneration;
        packetId = mapPacketKinds[index] & 0xff;
        loadType = mapPacketTypes[index];
        if (!mapPacketReady[index]) {
          // The map metadata (packet 13) is built here by this worker rather
          // than queued to the others.
          if (packetId != 13) {
            return false;
          }
        } else {
          payload = mapPacketData[index];
          precomputed = mapPacketFailed[index];
        }
      }
    }
    if (finished) {
      try {
        announceReady();
      } catch (Throwable e) {
        System.out.println("NINJA_SCHOOL_OFFLINE_STARTUP_FINISH_ERROR "
            + e.toString());
      }
      lowerWorkerPriority();
      return true;
    }

    // Step 13 takes two calls: the first loads the mob table, builds and widens the map info and
    // stores it as ready; the next call delivers it. If building fails, an empty payload is
    // stored, marked failed, and sent on the next call.
    if (packetId == 13) {
      if (payload == null) {
        try {
          loadMobTable();
          payload = rewriteMapInfo(buildMapPayload());
          DropManager.refreshBoss();
          SeasonalStoreItems.refreshStore();
        } catch (Throwable e) {
          precomputed = true;
          if (payload == null) payload = new byte[0];
          System.out.println("NINJA_SCHOOL_OFFLINE_STARTUP_MAP_ERROR "
              + e.toString());
        }
        synchronized (queueLock) {
          if (mapLoading && mapLoadGeneration == generation && mapPacketCursor == index) {
            mapPacketData[index] = payload;
            mapPacketReady[index] = true;
            mapPacketFailed[index] = precomputed;
            queueLock.notifyAll();
          }
        }
        return true;
      }
    } else if (precomputed == true) {
      try {
        payload = packetId == 12 ? buildPlayerInfo() : loadPacketData(packetId);
      } catch (Throwable e) {
        System.out.println("NINJA_SCHOOL_OFFLINE_STARTUP_FALLBACK_ERROR packet="
            + packetId + " error=" + e.toString());
        payload = new byte[0];
      }
    }

    // Only a call that still owns the cursor of the current load advances it, so a reset during
    // the build drops this packet.
    synchronized (queueLock) {
      if (!mapLoading || mapLoadGeneration != generation || mapPacketCursor != index) {
        return true;
      }
      // Release the stored bytes; the frame is delivered below.
      mapPacketData[index] = null;
      mapPacketCursor++;
    }

    // Sent after the cursor moves and outside queueLock, because enqueuePacket may wait for room.
    enqueuePacket(loadType, payload);
    return true;
  }

  /**
   * Queues up to 12 asset ids per call for prefetching, skipping ids already queued and stopping
   * once all 32 slots are taken. Ignored when no workers run.
   */
  static void queueUniqueIds(short[] ids) {
    if (ids == null || ids.length == 0) {
      return;
    }
    synchronized (queueLock) {
      if (!asyncRunning) {
        return;
      }
      int limit = Math.min(SLOT_LIMIT_A, ids.length);
      for (int idx = 0; idx < limit; idx++) {
        int id = ids[idx] & 0xffff;
        if (idQueueCount >= SLOT_HALF_COUNT) {
          break;
        }
        if (containsQueuedId(id)) {
          continue;
        }
        idQueue[idQueueTail] = id;
        idQueueTail = (idQueueTail + 1) & (SLOT_HALF_COUNT - 1);
        idQueueCount++;
      }
      queueLock.notifyAll();
    }
  }

  /**
   * Linear scan over the live entries, from the head through head + count - 1, wrapping with & 31.
   */
  private static boolean containsQueuedId(int id) {
    for (int k = 0; k < idQueueCount; k++) {
      if (idQueue[(idQueueHead + k) & (SLOT_HALF_COUNT - 1)] == id) {
        return true;
      }
    }
    return false;
  }

  /**
   * Splits tick work into four groups run in rotation, so each group runs every fourth tick, about
   * every 100 ms at 25 ms per tick. Phase 1 respawns mobs and lets them attack; in phase 2 each
   * call has its own catch so one failing system does not skip the rest.
   */
  private static void runPhase() {
    int mod = phase;
    phase = (phase + 1) & 3;
    if (mod == 0) {
      EventCalendar.refreshEventState();
      EffectManager.tickEffects();
      SkillManager.flushSkillTick();
      FlagChecks.refreshFlagTable();
      if (sendingEnabled) { Inventory.refreshInventory(); CooldownTask.runAutoUse(); }
      Fishing.tick();
      SummerEvent.refreshTableD();
      MidAutumnEvent.refreshTableF();
      BossSpawn.tick();
    } else if (mod == 1) {
      restoreCharges();
      runTurn();
    } else if (mod == 2) {
      try { CaveManager.refreshCave(); } catch (Exception e) {}
      try { BeastGateEvent.tickEvent(); } catch (Exception e) {}
      try { ClanTerritory.tickTimers(); } catch (Exception e) {}
      try { FujukaEvent.tickEvent(); } catch (Exception e) {}
      try { QuestManager.tick(); } catch (Exception e) {}
      try { BattleManager.forceStart(); } catch (Exception e) {}
      try { ArenaChallenge.tickArena(); } catch (Exception e) {}
    } else {
      DropManager.tick();
      BossSaveStore.tickSaveStore();
      LunarNewYearEvent.update();
      BattleMenu.tickDuel();
    }
  }

  /**
   * Direct frames are dispatched without sendLock, so they can run alongside a frame that holds
   * it; all other frames run one at a time.
   */
  public static void send(byte code, byte[] data) {
    if (isDirectFrame(code, data)) {
      dispatch(code, data);
      return;
    }
    synchronized (sendLock) { dispatch(code, data); }
  }

  // Frames that are handled without taking the send lock.
  private static boolean isDirectFrame(byte code, byte[] data) {
    // arg is the first payload byte, or 256 for an empty payload, which no byte can equal. Codes
    // 125 and 122 are always direct, -30 only with subcode -103, and -28 only with the listed
    // subcodes.
    int arg = data != null && data.length > 0 ? data[0] : 256;
    if (code == 125 || code == 122) return true;
    if (code == -30) return arg == -103;
    if (code != -28) return false;
    return arg == -122 || arg == -121 || arg == -120 || arg == -119 || arg == -115 || arg == -109 || arg == -108 || arg == 122;
  }

  /**
   * Routes one client frame by code. Loading accounts first lets every handler index
   * accounts[currentIndex]. Handlers are tried in order and the first match returns; any throwable
   * is logged so one bad frame cannot stop a worker.
   */
  private static void dispatch(byte code, byte[] data) {
    KhanhNguyen9872.loadAccounts();
    int arg0 = data != null && data.length > 0 ? data[0] : 256;
    try {
      if (code == -27) return;
      if (code == -109) { ServerMessageHandler.sendOfflineReset(data); return; }
      // Code -29 with subcode -127 sends the version frame; other -29 subcodes go to
      // locked-feature handling and are otherwise ignored.
      if (code == -29) {
        if (arg0 == -127) { sendVersionFrame(); return; }
        if (MessageDispatch.handleLockedFeature(arg0, data)) return;
        return;
      }
      if (code == -28) { dispatchSystem(arg0, data); return; }
      if (code == -30) { dispatchSession(arg0, data); return; }
      if (code == 125) { OfflineAssets.sendEffect(data); return; }
      if (code == 122) { OfflineAssets.sendAutoEffect(data); return; }
      // These codes are handled even before a slot is entered.
      if (code == -23 || code == -22 || code == -21 || code == -20 || code == -19) {
        if (FujukaEvent.onServerPacketCheck(code, data)) return;
        if (BossSaveStore.tryHandleSaveData(code, data)) return;
        ServerMessageHandler.handleCommand(code, data);
        return;
      }
      // Until a slot is entered only menu status frames get through; every branch below needs a
      // live character.
      if (!sendingEnabled) { if (MessageDispatch.handleMenuStatus(code, data)) return; }
      if (!sendingEnabled) return;
      if (code == 1) { handlePosition(data); return; }
      if (code == -17) { checkMapWarp(); return; }
      if (code == 12) { ServerMessageHandler.handleEnterArea(data); return; }
      if (code == -14) { DropManager.pickUp(data); return; }
      if (code == -12) { DropManager.dropFromInventory(data); return; }
      if (code == 60 || code == 4 || code == 73 || code == 119) { attackTargets(code, data); return; }
      if (code == 40) { Fishing.clearPending(); ItemUsage.clearPending(); BattleMenu.dispatchCode(data); return; }
      if (code == 29) { if (!Fishing.confirmChoice(data) && !ItemUsage.handlePacket(data)) BattleMenu.dispatchPair(data); return; }
      if (code == 47) { QuestManager.onPacket(data); return; }
      if (code == 31) { sendItemList(); return; }
      if (code == 16) { moveToInventory(data); return; }
      if (code == 17) { moveFromInventory(data); return; }
      if (code == 11) { useItem(data); return; }
      if (code == 15) { Inventory.moveItemSlot(data); return; }
      if (code == 108) { Inventory.useBagItem(data); return; }
      if (code == 19) { GemForge.trainStones(data, true); return; }
      if (code == 20) { GemForge.trainStones(data, false); return; }
      if (code == 21) { GemForge.upgradeEquipment(data); return; }
      if (code == 22 || code == 126) { GemForge.splitStones(data); return; }
      if (code == 13) { Inventory.equipItem(data); return; }
      if (code == 14) { Inventory.unequipItem(data); return; }
      if (code == 42) { Inventory.dropItem(data); return; }
      if (code == 41) { SkillManager.selectSkill(data); return; }
      if (code == -10) { reconnectPlayer(); return; }
      if (code == -9) { syncPlayerState(); return; }
      if (code == 28) { ServerMessageHandler.selectZoneSlot(data); return; }
      if (code == 36) { ServerMessageHandler.changeArea(); return; }
      if (code == 74) { SkillManager.useSkill(data); return; }
      if (code == 92) { ServerMessageHandler.handleClientPacket(data); return; }
      if ((code == 93 || code == 94) && LunarNewYearEvent.handlePacket(code, data)) return;
      if (code == 93 || code == 94 || code == 25) { if (!FujukaEvent.onServerPacket(code, data) && !BossSaveStore.trySaveData(code, data)) ServerMessageHandler.handleInventoryOp(code, data); return; }
      if (code == 107) { BattleMenu.handleResponse(data); return; }
      if (code == 99 || code == 100) { ServerMessageHandler.handleServerCode((int) code, data); return; }
      if (code == 102 || code == 104 || code == 105) { ServerMessageHandler.handleTradeOp(code, data); return; }
      if (code == 110 || code == 111 || code == 112 || code == 124) { EquipmentHandler.dispatch(code, data); return; }
      if (code == 117) { ServerMessageHandler.handleSlotSelect(data); return; }
      if (code == 121) { ServerMessageHandler.forwardChallengeResponse(data); return; }
      // Codes not matched above fall through this chain of handlers, each returning true once it
      // has taken the frame.
      if (MessageDispatch.handleMenuStatus(code, data)) return;
      if (code == 61 && BattleManager.onNymozHit(data)) return;
      if (code == 61 && QuestManager.handleWaterCollect(data)) return;
      if (FujukaEvent.onServerPacketCheck(code, data)) return;
      if (BossSaveStore.tryHandleSaveData(code, data)) return;
      if (ServerMessageHandler.handleCommand(code, data)) return;
    } catch (Throwable t) {
      System.out.println("NINJA_SCHOOL_OFFLINE_ENGINE_ERROR " + t.toString());
    }
  }

  /**
   * Writes accounts only if dirty, then always persists the boss store and the flag table.
   */
  public static synchronized void flush() {
    if (dirty) saveAccounts();
    BossSaveStore.persistSaveStore();
    FlagChecks.saveFlagTable();
  }

  /**
   * Handles -28 system subcodes, asking OfflineAssets first. Subcodes -122 to -119 answer with
   * static packets 3 to 6, each with byte 1 replaced by 8, 77, 6 and 9 respectively.
   */
  private static void dispatchSystem(int arg, byte[] data) throws Exception {
    if (OfflineAssets.handleRequest(arg, data)) return;
    if (arg == -122) { enqueuePacket((byte) -28, loadStaticPacket(3, (byte) 8)); return; }
    if (arg == -121) { enqueuePacket((byte) -28, loadStaticPacket(4, (byte) 77)); return; }
    if (arg == -120) { enqueuePacket((byte) -28, loadStaticPacket(5, (byte) 6)); return; }
    if (arg == -119) { enqueuePacket((byte) -28, loadStaticPacket(6, (byte) 9)); return; }
    if (arg == -101) { sendSlotList(); return; }
    if (arg == -126) { enterSlot(data); return; }
    if (arg == -125) { createSlot(data); return; }
    if (arg == -98) { QuestManager.abandonTask(); return; }
    if (arg == -88) { GemForge.convertEquipment(data); return; }
    if (arg == -85) { Inventory.handleShopBuy(data); return; }
    if (arg == -72) { if (!BattleManager.flipCard(data, 1)) BattleMenu.dispatchCodeWithMode(data, 1); return; }
    if (MessageDispatch.handleDuelInvite(arg, data)) return;
    if (ServerMessageHandler.handleCodeA(arg, data)) return;
  }

  /**
   * Sends the stored version frame after checking its length and first byte, replacing bytes 1 to
   * 4 with the same four values that dispatchSystem writes into static packets 3 to 6.
   */
  private static void sendVersionFrame() throws Exception {
    byte[] data = readResource("/offline/version.bin");
    if (data.length < 6 || data[0] != -123) throw new Exception("invalid offline 2.1.7 version frame");
    data[1] = 8;
    data[2] = 77;
    data[3] = 6;
    data[4] = 9;
    enqueuePacket((byte) -28, data);
  }

  /**
   * Handles -30 session subcodes. -107 and -106 compact the bag and the box, moving occupied slots
   * to the front with their gem and skill rows, then save and echo the subcode.
   */
  private static void dispatchSession(int arg, byte[] data) throws Exception {
    if (BossSaveStore.trySaveDataByCode(arg, data)) return;
    if (arg == -70) { ignorePacket(data); return; }
    if (arg == -103) { Inventory.applyInventoryUpdate(data); return; }
    if (arg == -107) {
      Character a = accounts[currentIndex];
      compactSlots(a.itemIds, a.itemCounts, a.itemLocked, a.slotLevels, a.itemFlagsB, a.itemExpiry, a.slotCounts, a.slotTypes, a.slotValues, a.indexQueueCount, a.mapPacketKinds, a.bagSkillLevels);
      dirty = true;
      saveAccounts();
      enqueuePacket((byte) -30, new byte[] { -107 });
      return;
    }
    if (arg == -106) {
      Character b = accounts[currentIndex];
      compactSlots(b.tempIds, b.tempCounts, b.tempLocked, b.tempLevels, b.tempFlags, b.boxExpiry, b.boxGemCounts, b.boxGemKeys, b.boxGemValues, b.tempSkillFlags, b.tempSkillIds, b.tempSkillLevels);
      dirty = true;
      saveAccounts();
      enqueuePacket((byte) -30, new byte[] { -106 });
      return;
    }
    if (arg == -109) { SkillManager.allocateStatPoints(data); return; }
    if (arg == -108) { SkillManager.upgradeSkillLevel(data); return; }
    if (MessageDispatch.handleClanSingleMember(arg, data)) return;
    if (ServerMessageHandler.handleCodeB(arg, data)) return;
  }

  private static void ignorePacket(byte[] data) {
  }

  /**
   * Lists the visible slots as -28 subcode -126: a count, then for each slot gender, name, job
   * name, level and four combat stats filled by Inventory.fillCombatStats.
   */
  private static void sendSlotList() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(-126);
    int count = slotCount();
    out.writeByte(count);
    short[] stats = new short[4];
    for (int i = 0; i < count; i++) {
      Character a = accounts[i];
      out.writeByte(a.gender);
      out.writeUTF(a.playerName);
      out.writeUTF(jobName(a.entityY));
      out.writeByte(a.level);
      Inventory.fillCombatStats(a, stats);
      out.writeShort(stats[0]);
      out.writeShort(stats[1]);
      out.writeShort(stats[2]);
      out.writeShort(stats[3]);
    }
    out.flush();
    enqueuePacket((byte) -28, bytes.toByteArray());
  }

  /**
   * Job name for codes 1 to 6; any other code gives the not-yet-in-school text.
   */
  static String jobName(byte jobCode) {
    switch (jobCode & 0xff) {
      case 1: return "Ninja Kiếm";
      case 2: return "Ninja Phi tiêu";
      case 3: return "Ninja Kunai";
      case 4: return "Ninja Cung";
      case 5: return "Ninja Đao";
      case 6: return "Ninja Quạt";
      default: return "Chưa vào trường";
    }
  }

  /**
   * Adds a character and makes it current. Refused, with the slot list resent, once four accounts
   * exist (slotCount is min(4, length)) or without data, so a new character always lands among the
   * listed four. The byte after the name and the unsigned byte after that go to the Character
   * constructor, which stores them in gender and questCount.
   */
  private static void createSlot(byte[] data) throws Exception {
    if (slotCount() >= 4 || accounts.length >= 9 || data == null) {
      sendSlotList();
      return;
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    in.readByte();
    String originalName = trimName(in.readUTF());
    byte jobCode = in.readByte();
    short level = (short) in.readUnsignedByte();
    String name = originalName;
    // Empty names become offline plus the new account count, for example offline3 when two
    // accounts exist.
    if (name.length() == 0) name = new StringBuffer("offline").append(accounts.length + 1).toString();
    name = uniqueName(name);
    Character[] next = new Character[accounts.length + 1];
    System.arraycopy(accounts, 0, next, 0, accounts.length);
    next[accounts.length] = new Character(name, jobCode, level);
    accounts = next;
    currentIndex = accounts.length - 1;
    dirty = true;
    saveAccounts();
    sendSlotList();
  }

  /**
   * Trims whitespace and keeps at most 15 characters; null becomes the empty string.
   */
  private static String trimName(String name) {
    if (name == null) return "";
    String cleaned = name.trim();
    if (cleaned.length() > 15) cleaned = cleaned.substring(0, 15);
    return cleaned;
  }

  // Appends a counter to the name, keeping it within 15 characters, until no slot uses it.
  private static String uniqueName(String name) {
    String result = name;
    int suffix = 2;
    for (;;) {
      if (findSlotIndex(result) < 0) return result;
      String suffixText = String.valueOf(suffix++);
      // Shortens the base so name plus suffix fits 15 characters: for a taken 15-character name
      // the first retry keeps 14 characters plus 2, and from suffix 10 on it keeps 13 plus two
      // digits.
      int maxBaseLen = 15 - suffixText.length();
      result = new StringBuffer().append(name.substring(0, Math.min(name.length(), maxBaseLen))).append(suffixText).toString();
    }
  }

  /**
   * Only the first four accounts are listed and selectable, even though up to nine can be stored.
   */
  private static int slotCount() {
    return accounts == null ? 0 : Math.min(4, accounts.length);
  }

  /**
   * Exact, case-sensitive match over all stored accounts; callers reject indexes outside the
   * listed four.
   */
  private static int findSlotIndex(String playerName) {
    for (int i = 0; i < accounts.length; i++) {
      if (accounts[i].playerName.equals(playerName)) return i;
    }
    return -1;
  }

  /**
   * Enters the slot named in the payload. Re-entering the current slot after a successful entry
   * does nothing. Otherwise session systems are reset and the 41 startup packets are sent: by the
   * workers when startMapLoad succeeds on worker 0, else inline here, ending with announceReady.
   */
  private static void enterSlot(byte[] data) throws Exception {
    int index;
    String selectedName = "";
    if (data != null && data.length > 1) {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      in.readByte();
      selectedName = in.readUTF();
    }
    index = findSlotIndex(selectedName);
    if (index < 0 || index >= slotCount()) {
      sendSlotList();
      return;
    }
    if (index >= 0) {
      if (sendingEnabled && index == currentIndex && loadCount >= 1) return;
      currentIndex = index;
    }
    QuestManager.resetState();
    BattleMenu.resetMenu();
    // resetMenu clears the event state; read the date again before the startup frames use it.
    EventCalendar.refreshEventState();
    CaveManager.updateCave();
    QuestManager.restoreSpawn();
    dirty = true;
    sendingEnabled = true;
    loadCount++;
    Inventory.initInventory();
    CooldownTask.resetCooldown();
    SkillManager.resetCooldowns();
    BeastGateEvent.restoreRoomState();
    ClanTerritory.restoreSavedStats();
    FujukaEvent.prepareEntry();
    BattleManager.syncPlayerState();
    ArenaChallenge.syncArenaState();
    // The asynchronous path returns here; processStartupStep sends the packets and calls
    // announceReady after the last one.
    if (startMapLoad()) {
      saveAccounts();
      return;
    }
    saveAccounts();
    // Steps 10..51 except 48 each send one packet, with its code taken from loadSequence[step -
    // 10]. Step 12 is built from the live character, and step 13 loads the mob table before the
    // map is sent.
    for (int code = 10; code <= 51; code++) {
      if (code == 48) continue;
      byte rawCode = loadSequence[code - 10];
      if (code == 12) {
        enqueuePacket(rawCode, buildPlayerInfo());
      } else if (code == 13) {
        loadMobTable();
        sendMapInfo(rawCode);
      } else {
        enqueuePacket(rawCode, loadPacketData(code));
      }
    }
    announceReady();
  }

  /**
   * Sends the after-load burst: mount or pet list, status, restored effects, task lists and event
   * state, then logs the world-ready line. Both entry paths end here.
   */
  private static void announceReady() throws Exception {
    sendEntityList();
    sendStatus();
    EffectManager.restoreEffects();
    QuestManager.refreshTask();
    QuestManager.resendTaskList();
    BattleMenu.refreshTasks();
    BossSaveStore.resetSaveTimer();
    BattleMenu.onLoginRefresh();
    BossSpawn.rollSpawns();
    LunarNewYearEvent.enable();
    FujukaEvent.markZoneEntered();
    FlagChecks.applyFlagDefaults();
    // The hp value logged is SkillManager.getMaxHp of the current account.
    System.out.println(new StringBuffer().append("NINJA_SCHOOL_OFFLINE_WORLD_READY slot=").append(currentIndex).append(" name=").append(accounts[currentIndex].playerName).append(" map=").append(accounts[currentIndex].mapId).append(" hp=").append(SkillManager.getMaxHp(accounts[currentIndex])).toString());
  }

  // Reads the stored player-info template for its header fields and rebuilds the packet from the current character.
  private static byte[] buildPlayerInfo() throws Exception {
    Character a = accounts[currentIndex];
    Character self = currentPlayerOrBot();
    byte[] data = loadPacketData(12);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    byte version = in.readByte();
    in.readInt();
    String clanName = in.readUTF();
    byte clanIcon = 0;
    if (clanName.length() > 0) clanIcon = in.readByte();
    // When quest flag 0 is positive the clan name becomes the player's displayName, or Offline
    // when that is empty, with icon 4, replacing the template's values.
    if (a.questFlags[0] > 0) {
      clanName = a.displayName != null && a.displayName.length() != 0 ? a.displayName : "Offline";
      clanIcon = 4;
    }
    in.readByte();
    in.readByte();
    in.readShort();
    in.readByte();
    in.readUTF();
    in.readByte();
    in.readByte();
    in.readInt();
    in.readInt();
    in.readInt();
    in.readInt();
    in.readLong();
    in.readLong();
    // These two shorts are copied from the template unchanged into the rebuilt packet.
    short dataX = in.readShort();
    short dataY = in.readShort();
    in.readByte();
    in.readShort();
    in.readShort();
    in.readShort();
    in.readInt();
    in.readInt();
    in.readShort();
    // The template must carry an empty skill list; anything else means the stored layout differs
    // from the one this rebuild assumes.
    if (in.readUnsignedByte() != 0) throw new IllegalStateException("Unexpected ME_LOAD_ALL skill template");
    in.readInt();
    in.readInt();
    in.readInt();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(512 + a.playerName.length());
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(version);
    // Fields come from two characters: a is the account and self is currentPlayerOrBot, which may
    // be another character.
    out.writeInt(currentIndex + 1);
    out.writeUTF(clanName);
    if (clanName.length() > 0) out.writeByte(clanIcon);
    out.writeByte(a.jobId);
    out.writeByte(self.gender);
    out.writeShort(Inventory.getAttackBonus(self));
    out.writeByte(FlagChecks.ownerOf(self).jobId);
    out.writeUTF(a.playerName);
    out.writeByte(ServerMessageHandler.getSecondaryStatus(a));
    out.writeByte(ServerMessageHandler.getStatusByte(a));
    // Current HP and MP go through clampStat: a dead self reports 0 HP, a value of 0 or less
    // reports the maximum, and anything else is capped at the maximum.
    int statA = SkillManager.getMaxHp(self);
    int statB = SkillManager.getMaxMp(self);
    int statC = clampStat(self.hp, statA, self.dead);
    int statD = clampStat(self.mp, statB, false);
    out.writeInt(statA);
    out.writeInt(statC);
    out.writeInt(statB);
    out.writeInt(statD);
    out.writeLong(self.sessionStart);
    out.writeLong(SpecialItemHandler.getStoredExp(a));
    out.writeShort(dataX);
    out.writeShort(dataY);
    out.writeByte(self.entityY);
    out.writeShort(self.delays);
    out.writeShort(self.delaySeconds);
    out.writeShort(self.cooldownUntil);
    out.writeInt(self.entityExpireAt);
    out.writeInt(self.indexA);
    out.writeShort(self.chargeLocked);
    out.writeByte(self.expBoostLevel);
    // Skill list: one short per learned skill, with negative ids sent as 0.
    for (int i = 0; i < self.expBoostLevel; i++) {
      short damage = SkillManager.getSkillIdFor(self, self.indexB[i] & 0xff);
      out.writeShort(damage < 0 ? 0 : damage);
    }
    out.writeInt(a.amountA);
    out.writeInt(a.amountB);
    out.writeInt(a.amountC);
    writeSlots(out, a.itemIds, a.itemCounts, a.itemLocked, a.slotLevels, a.itemFlagsB, a.itemExpiry);
    for (int i = 0; i < 16; i++) {
      out.writeShort(self.equipIds[i]);
      if (self.equipIds[i] >= 0) {
        out.writeByte(self.equipLevels[i]);
        out.writeByte(self.equipGrades[i]);
      }
    }
    out.writeBoolean(!FlagChecks.isFlagSet());
    out.writeBoolean(false);
    out.writeShort(Inventory.getAttackBonus(self));
    out.writeShort(Inventory.getDefenseBonus(self));
    out.writeShort(Inventory.getSpeedBonus(self));
    out.writeShort(Inventory.getHitBonus(self));
    short[] extra = Inventory.getSkillBonuses(self);
    for (int i = 0; i < 10; i++) out.writeShort(extra[i]);
    for (int i = 0; i < 16; i++) {
      out.writeShort(self.fashionIds[i]);
      if (self.fashionIds[i] >= 0) {
        out.writeByte(self.fashionTypes[i]);
        out.writeByte(self.fashionSources[i]);
      }
    }
    out.flush();
    return bytes.toByteArray();
  }

  /**
   * Builds the current map's info from resource m<id>: two bytes, a short, a UTF name whose length
   * sits at offset 4, a byte set here to the zone slot, then x and y set to the character's
   * position. Dungeon maps replace the mob list; other maps pass through clan, event and boss
   * patches, then tree and quest patches.
   */
  private static byte[] buildMapPayload() throws Exception {
    Character character = accounts[currentIndex];
    byte[] out = loadOfflineResource('m', character.mapId);
    // Example: a 5-byte name gives cursor 12, so the zone byte is at 11 and x and y are at 12 and
    // 14.
    int cursor = 7 + readUnsignedShort(out, 4);
    out[cursor - 1] = (byte) ServerMessageHandler.getZoneSlot();
    writeShort(out, cursor, character.posX);
    writeShort(out, cursor + 2, character.posY);
    byte[] bossPayload;
    if (CaveManager.isBossReady(character.mapId)) bossPayload = buildDungeonMap(out); else bossPayload = BossSpawn.injectBosses(BeastGateEvent.patchEventData(ClanTerritory.patchPacket(out, character.mapId), character.mapId), character.mapId);
    return QuestManager.patchPacket(ChristmasTreeData.decorateTree(bossPayload, character.mapId));
  }

  /**
   * Sends the map info under the given code after widening mob levels, then refreshes boss drops
   * and the seasonal store.
   */
  private static void sendMapInfo(byte rawCode) throws Exception {
    enqueuePacket(rawCode, rewriteMapInfo(buildMapPayload()));
    DropManager.refreshBoss();
    SeasonalStoreItems.refreshStore();
  }

  // Widens the byte at offset 5 of each 23-byte mob record to a short.
  private static byte[] rewriteMapInfo(byte[] data) throws Exception {
    if (data == null || data.length < 12) throw new Exception("short MAP_INFO");
    // Skips the header (the + 4 passes x and y) and the waypoint list of 8-byte entries to reach
    // the mob count. Each 23-byte record becomes 24 bytes, so 3 mobs make the output 3 bytes
    // longer; everything after the records is copied unchanged.
    int cursor = 7 + readUnsignedShort(data, 4);
    cursor += 4;
    if (cursor >= data.length) throw new Exception("short MAP_INFO waypoints");
    cursor += 1 + (data[cursor] & 0xff) * 8;
    if (cursor >= data.length) throw new Exception("short MAP_INFO mobs");
    int mobCount = data[cursor] & 0xff;
    int mobStart = ++cursor;
    cursor += mobCount * 23;
    if (cursor > data.length) throw new Exception("short MAP_INFO mob records");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + mobCount);
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(data, 0, mobStart);
    for (int i = 0; i < mobCount; i++) {
      int source = mobStart + i * 23;
      out.write(data, source, 5);
      out.writeShort(data[source + 5] & 0xff);
      out.write(data, source + 6, 17);
    }
    out.write(data, cursor, data.length - cursor);
    out.flush();
    return bytes.toByteArray();
  }

  /**
   * Code 119: a zero byte, the player id, then x and y.
   */
  static void sendPosition() throws Exception {
    Character a = accounts[currentIndex];
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(9);
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0);
    out.writeInt(getCurrentIndex());
    out.writeShort(a.posX);
    out.writeShort(a.posY);
    out.flush();
    enqueuePacket((byte) 119, bytes.toByteArray());
  }

  /**
   * Moves the player, runs the move hooks (which may save) and tells the client.
   */
  static void setPosition(int x, int y) throws Exception {
    Character a = accounts[currentIndex];
    a.posX = (short) x;
    a.posY = (short) y;
    onPositionChanged();
    sendPosition();
  }

  // Replaces the map's mob list with two fixed entries.
  private static byte[] buildDungeonMap(byte[] original) throws Exception {
    // Reaches the mob list the way rewriteMapInfo does, then writes a count of 2 and two fixed
    // 23-byte records in place of all existing ones, keeping the bytes after them.
    int cursor = 7 + readUnsignedShort(original, 4) + 4;
    int waypoints = original[cursor] & 0xff;
    cursor += 1 + waypoints * 8;
    int mobStart = cursor;
    int mobCount = original[cursor++] & 0xff;
    cursor += mobCount * 23;
    if (cursor > original.length) throw new Exception("short dungeon map payload");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(original.length + 46);
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(original, 0, mobStart);
    out.writeByte(2);
    writeHeader(out, 0, (short) 756);
    writeHeader(out, 1, (short) 708);
    out.write(original, cursor, original.length - cursor);
    out.flush();
    return bytes.toByteArray();
  }

    /**
     * Writes one 23-byte mob record for a cave boss: current HP from the cave boss timer, x from
     * mapX, and a state byte of 5 while HP is positive, else 0. Type, level, maximum HP and y use
     * the same values spawnDefaultMobs stores in the mob arrays, so the two must change together.
     */
    private static void writeHeader(DataOutputStream out, int mobSlot, short mapX) throws Exception {
        int hp = CaveManager.getBossTimer(mobSlot);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(-118);
        out.writeByte(mobSlot + 1);
        out.writeInt(hp);
        out.writeByte(75);
        out.writeInt(120000000);
        out.writeShort(mapX);
        out.writeShort(672);
        out.writeByte(hp > 0 ? 5 : 0);
        out.writeByte(0);
        out.writeByte(1);
    }

    /**
     * Sends the mount list, or the pet list when mount slot 4 is empty and any pet slot is used,
     * as -30 with first byte 202: the player id, then per slot its id and, for used slots, type,
     * expiry, level and its (byte, int) option pairs.
     */
    static void sendEntityList() throws Exception {
        Character pl = currentPlayer();
        // Use the alternate slot set when the primary one is empty at index 4 and the alternate one has entries
        boolean useAlt = pl.mountIds[4] < 0 && hasAltSlots(pl);
        short[] ids = useAlt ? pl.petIds : pl.mountIds;
        byte[] kinds = useAlt ? pl.petTypes : pl.idQueueTail;
        byte[] levels = useAlt ? pl.petSources : pl.idQueueCount;
        long[] times = useAlt ? pl.petExpiry : pl.mountExpiry;
        byte[] counts = useAlt ? pl.petGemCounts : pl.indexQueueB;
        byte[][] subKinds = useAlt ? pl.petGemKeys : pl.indexQueueHead;
        int[][] subValues = useAlt ? pl.petGemValues : pl.indexQueueTail;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(160);
        DataOutputStream out = new DataOutputStream(baos);

        out.writeByte(202);
        out.writeInt(currentIndex + 1);
        for (int i = 0; i < ids.length; i++) {
            out.writeShort(ids[i]);
            if (ids[i] >= 0) {
                out.writeByte(kinds[i]);
                out.writeLong(times[i]);
                out.writeByte(levels[i]);
                int j = counts[i] & 0xff;
                // A stored count larger than the row is cut to the row length so the loop cannot
                // run past it.
                if (j > subKinds[i].length) j = subKinds[i].length;
                out.writeByte(j);
                for (int k = 0; k < j; k++) {
                    out.writeByte(subKinds[i][k]);
                    out.writeInt(subValues[i][k]);
                }
            }
        }

        out.flush();
        enqueuePacket((byte) -30, baos.toByteArray());
    }

    /**
     * Reports how many of the item in equip slot 10 the player carries, and whether that item is
     * flagged, as -30 with first byte 187; with slot 10 empty the item id is -1.
     */
    static void sendStatus() throws Exception {
        Character pl = currentPlayer();
        int itemId = pl.equipIds[10] < 0 ? -1 : pl.equipIds[10] & 0xFFFF;
        int count = Inventory.countItems(itemId);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
        DataOutputStream out = new DataOutputStream(baos);

        out.writeByte(187);
        out.writeShort(count);
        out.writeByte(count > 0 && Inventory.isFlagged(itemId) ? 1 : 0);
        out.flush();
        enqueuePacket((byte) -30, baos.toByteArray());
    }

    static boolean hasAltSlots(Character pl) {
        for (int i = 0; i < pl.petIds.length; i++) {
            if (pl.petIds[i] >= 0) return true;
        }
        return false;
    }

    /**
     * Applies a client move of x and y shorts. Payloads under 4 bytes are ignored, and a true
     * result from BattleManager.canMoveTo or FujukaEvent.onPlayerMove discards the move.
     */
    private static void handlePosition(byte[] data) throws Exception {
        if (data != null && data.length >= 4) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            Character pl = accounts[currentIndex];
            short newX = dis.readShort();
            short newY = dis.readShort();
            if (BattleManager.canMoveTo(newX, newY)) return;
            if (FujukaEvent.onPlayerMove(newX, newY)) return;
            pl.posX = newX;
            pl.posY = newY;
            onPositionChanged();
        }
    }

    // Runs after every change of the player's position: a move, or setPosition.
    private static void onPositionChanged() throws Exception {
        dirty = true;
        // Example: the 16th move since a save writes at once, and so does a single move made 5 s
        // after the last save.
        saveCounter++;
        long now = System.currentTimeMillis();
        // Save after enough moves or once enough time has passed
        if (saveCounter >= 16 || now - lastSaveTime >= 5000L) {
            saveAccounts();
        }
        MidAutumnEvent.onPlayerMove();
        BossSaveStore.onPlayerMove();
        FlagChecks.onPlayerMove();
    }

    /**
     * Finds the first gate of the current map (resource w<id>, 13-byte records: target map, a
     * rectangle and a destination) whose rectangle, widened by 100 px on every side, contains the
     * player, and warps through it. Targets above 176 only show a message, and any subsystem veto
     * stops the warp.
     */
    private static void checkMapWarp() throws Exception {
        Character pl = accounts[currentIndex];
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                loadOfflineResource('w', pl.mapId)));
        int cnt = dis.readUnsignedByte();
        for (int i = 0; i < cnt; i++) {
            int zoneId = dis.readUnsignedByte();
            short minX = dis.readShort(), minY = dis.readShort();
            short maxX = dis.readShort(), maxY = dis.readShort();
            short destX = dis.readShort(), destY = dis.readShort();
            if (pl.posX < minX - 100 || pl.posX > maxX + 100
                    || pl.posY < minY - 100 || pl.posY > maxY + 100) {
                continue;
            }
            // 255 marks a gate leading to one of several random maps
            if (zoneId == 255) {
                // Target 255 picks one of four maps with nextRandom, each with its own fixed
                // arrival point.
                int[] randomZones = {134, 135, 136, 137};
                zoneId = randomZones[nextRandom(randomZones.length)];
                if (zoneId == 137) {
                    destX = 45;
                    destY = 264;
                } else if (zoneId == 136) {
                    destX = 1011;
                    destY = 1128;
                } else if (zoneId == 135) {
                    destX = 2595;
                    destY = 240;
                } else {
                    destX = 1011;
                    destY = 720;
                }
            }
            if (zoneId > 176) {
                sendMessage("Bản đồ này không có trong bộ tài nguyên x1.");
                return;
            }
            if (!BattleManager.canEnterArea(pl.mapId, zoneId)) return;
            if (!CaveManager.canOpenGate(pl.mapId, zoneId)) return;
            if (!ClanTerritory.canPassGates(pl.mapId, zoneId)) return;
            if (!FujukaEvent.canEnterZone(pl.mapId, zoneId)) return;
            if (!BeastGateEvent.canMove(pl.mapId, zoneId)) return;
            // The old position goes out before the map changes; state is then updated and saved
            // before the new mob table and map info are built.
            sendPosition();
            MidAutumnEvent.onLeaveMap();
            QuestManager.onMapChanged(zoneId);
            int oldMapId = pl.mapId;
            pl.mapId = zoneId;
            pl.posX = destX;
            pl.posY = destY;
            ServerMessageHandler.resetZoneSlot();
            dirty = true;
            saveAccounts();
            loadMobTable();
            QuestManager.onStepSix(pl.mapId);
            BattleManager.onScreenChange(oldMapId, pl.mapId);
            sendMapInfo((byte) -18);
            MidAutumnEvent.onEnterMap();
            BossSaveStore.onEnterMap();
            LunarNewYearEvent.start();
            FujukaEvent.updateZoneState();
            FlagChecks.refreshFlags();
            System.out.println("NINJA_SCHOOL_OFFLINE_MAP_CHANGE map="
                    + pl.mapId + " x=" + pl.posX + " y=" + pl.posY);
            return;
        }
    }

    /**
     * Rebuilds every per-mob array for the current map from resource b<id>: a count byte, a
     * version byte that must be 3, the two header bytes kept in expBoostLevel and mobTableTypeB,
     * then 23-byte records. Clan gate maps compact allowed rows and add extra slots, event maps
     * fill rows only in battle stages, other maps copy rows. Boss spawns follow the table rows.
     */
    private static void loadMobTable() throws Exception {

        int mapId = accounts[currentIndex].mapId;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(loadOfflineResource('b', mapId)));
        int cnt = dis.readUnsignedByte();
        int v = dis.readUnsignedByte();
        if (v != 3) throw new Exception("unsupported mob table " + v);
        expBoostLevel = dis.readByte();
        mobTableTypeB = dis.readByte();

        boolean isEvt = BeastGateEvent.isInEvent(mapId);
        boolean isClan = ClanTerritory.isGateActive(mapId);
        boolean isNewYear = BattleManager.isBattleTileActive(mapId);
        // rows is how many table slots the current map mode uses; the arrays get rows plus boss
        // spawns.
        int rows = isClan ? ClanTerritory.effectiveCount(mapId, cnt) : (isEvt ? BeastGateEvent.resolveRoomValue(mapId, cnt) : cnt);
        int wc = BossSpawn.getTotalCount(mapId);

        allocateArrays(rows + wc);
        long expireAt = System.currentTimeMillis();

        if (isClan) ClanTerritory.prepareSlots(mapId, cnt);
        int slot = 0;
        for (int i = 0; i < cnt; i++) {
            int hp = dis.readInt();
            byte maxHp = dis.readByte();
            boolean maxHpFlag = dis.readBoolean();
            boolean visFlag = dis.readBoolean();
            byte sentType = dis.readByte();
            short sentMapX = dis.readShort();
            short sentMapY = dis.readShort();
            byte typeBHigh = dis.readByte();
            int ratio1 = dis.readInt();
            int baseDefense = dis.readInt();
            short baseHpRegen = dis.readShort();
            // Clan maps skip disallowed records, so slots here are compacted and differ from
            // record indexes; fillMobArrays continues after the last slot used.
            if (isClan) {
                ClanTerritory.setPreparedSlot(mapId, i, sentType & 0xFF, sentMapX, sentMapY, visFlag);
                if (!ClanTerritory.isSlotAllowed(mapId, i, sentType & 0xFF)) continue;
                int idx = slot++;
                int bonus = ClanTerritory.bonusFor(mapId, sentType & 0xFF);
                int defense = ClanTerritory.rollSlotValue(mapId, idx, sentType & 0xFF, visFlag);
                cellValues[idx] = defense;
                buffer[idx] = (byte) 100;
                entityAggressive[idx] = maxHpFlag;
                entityVisible[idx] = ClanTerritory.echoFlag(sentType & 0xFF, visFlag);
                categories[idx] = sentType;
                entityX[idx] = sentMapX;
                entityY[idx] = sentMapY;
                entityFlags[idx] = (byte) bonus;
                capacities[idx] = ClanTerritory.maxValueFor(sentType & 0xFF);
                delays[idx] = ClanTerritory.scaledLimit(sentType & 0xFF, visFlag, bonus);
                delaySeconds[idx] = (short) ClanTerritory.noBonus(mapId, sentType & 0xFF, visFlag);
                // A slot that starts dead with a respawn delay gets a pending respawn, for example
                // 30 s from now for a delay of 30.
                cooldownUntil[idx] = defense <= 0 && delaySeconds[idx] > 0 ? expireAt + delaySeconds[idx] * 1000L : 0L;
                entityExpireAt[idx] = expireAt + 3000L;
            } else if (isEvt) {
                // Outside a battle stage the event map's rows stay zeroed, so those slots hold no
                // living mob.
                if (BeastGateEvent.isInBattleStage(mapId)) {
                    int hpValue = BeastGateEvent.getStageHp(i);
                    cellValues[i] = hpValue;
                    buffer[i] = (byte) BeastGateEvent.getDefaultAttackId();
                    entityAggressive[i] = false;
                    entityVisible[i] = false;
                    categories[i] = (byte) BeastGateEvent.getStageIndexAdjusted(sentType & 0xFF);
                    entityX[i] = sentMapX;
                    entityY[i] = sentMapY;
                    entityFlags[i] = (byte) 0;
                    capacities[i] = BeastGateEvent.getDefaultHp();
                    delays[i] = BeastGateEvent.getDefaultDefenseId();
                    delaySeconds[i] = (short) 0;
                    cooldownUntil[i] = 0L;
                    entityExpireAt[i] = expireAt + 3000L;
                }
            } else {
                int nSentType = sentType & 0xFF;
                int flagValue = typeBHigh & 0xFF;
                int value = isNewYear ? BattleManager.pointCap(maxHp & 0xFF, nSentType) : maxHp & 0xFF;
                int capacity = isNewYear ? BattleManager.rewardFor(hp, nSentType, flagValue) : hp;
                cellValues[i] = capacity;
                buffer[i] = (byte) value;
                entityAggressive[i] = isNewYear ? maxHpFlag && ServerMessageHandler.getZoneSlot() % 5 == 0 : maxHpFlag;
                entityVisible[i] = visFlag;
                categories[i] = sentType;
                entityX[i] = sentMapX;
                entityY[i] = sentMapY;
                entityFlags[i] = typeBHigh;
                // Ordinary maps take the maximum HP from ratio1 and the current HP from hp;
                // new-year battle maps use the computed reward value for both.
                capacities[i] = isNewYear ? capacity : ratio1;
                delays[i] = isNewYear ? BattleManager.calcScore(value, visFlag, flagValue) : baseDefense;
                delaySeconds[i] = baseHpRegen;
                entityExpireAt[i] = expireAt + 3000L;
            }
        }
        if (isClan) fillMobArrays(mapId, slot, expireAt);
        // Event boss rooms override slot 0 with the boss.
        if (isEvt && BeastGateEvent.isBarrierOpen(mapId)) {
            cellValues[0] = BeastGateEvent.getBarrierHp();
            capacities[0] = BeastGateEvent.getBossHp();
            buffer[0] = (byte) BeastGateEvent.getBossId();
            entityFlags[0] = 0;
            entityVisible[0] = false;
            entityAggressive[0] = false;
            categories[0] = (byte) BeastGateEvent.getGateRoomId();
            entityX[0] = 221;
            entityY[0] = 312;
            delays[0] = BeastGateEvent.getBossDefense();
            delaySeconds[0] = (short) 0;
            cooldownUntil[0] = 0L;
            entityExpireAt[0] = expireAt + 3000L;
        } else if (isEvt && BeastGateEvent.isFinalStage(mapId)) {
            cellValues[0] = BeastGateEvent.getFirstStageHp();
            capacities[0] = BeastGateEvent.getFinalBossHp();
            buffer[0] = (byte) BeastGateEvent.getFinalDefaultAttackId();
            entityFlags[0] = 0;
            entityVisible[0] = false;
            entityAggressive[0] = false;
            categories[0] = (byte) BeastGateEvent.getEntryRoomId();
            entityX[0] = 565;
            entityY[0] = 384;
            delays[0] = BeastGateEvent.getFinalDefenseId();
            delaySeconds[0] = (short) 0;
            cooldownUntil[0] = 0L;
            entityExpireAt[0] = expireAt + 3000L;
        }
        // Boss spawns are appended after the table rows
        for (int wi = 0; wi < wc; wi++) {
            int wk = rows + wi;
            int wkHp = BossSpawn.getCurrentHp(mapId, wi);
            cellValues[wk] = wkHp;
            capacities[wk] = BossSpawn.getMaxHp(mapId, wi);
            buffer[wk] = (byte) BossSpawn.getLevel(mapId, wi);
            entityFlags[wk] = (byte) 0;
            entityVisible[wk] = true;
            entityAggressive[wk] = false;
            categories[wk] = (byte) BossSpawn.getKind(mapId, wi);
            entityX[wk] = BossSpawn.getMapXAt(mapId, wi);
            entityY[wk] = BossSpawn.getMapYAt(mapId, wi);
            delays[wk] = BossSpawn.getRewardAt(mapId, wi);
            delaySeconds[wk] = (short) BossSpawn.getPlatformExtra(mapId, wi);
            cooldownUntil[wk] = 0L;
            entityExpireAt[wk] = expireAt + 3000L;
        }
        dis.close();
        // Cave boss maps drop the table and use the two fixed bosses instead.
        if (CaveManager.isBossReady(mapId)) spawnDefaultMobs();
        // Ground items are cleared unless refreshMapState asked to keep them.
        if (!keepGroundItems) DropManager.reset();
    }

    /**
     * Fills the clan territory's extra slots starting at slot, with the same pending-respawn rule
     * as the clan rows.
     */
    private static void fillMobArrays(int mapId, int slot, long expireAt) {
        int k = ClanTerritory.countExtraSlots(mapId);
        for (int j = 0; j < k; j++) {
            int i = slot + j;
            int value = ClanTerritory.slotValueOf(mapId, j);
            cellValues[i] = value;
            capacities[i] = ClanTerritory.defaultValue(mapId, j);
            buffer[i] = (byte) 100;
            entityFlags[i] = (byte) ClanTerritory.invertFlag(j);
            entityVisible[i] = ClanTerritory.isSlotLocked(mapId, j);
            entityAggressive[i] = false;
            categories[i] = (byte) ClanTerritory.slotTypeOf(mapId, j);
            entityX[i] = (short) ClanTerritory.slotParamAOf(mapId, j);
            entityY[i] = (short) ClanTerritory.slotParamBOf(mapId, j);
            delays[i] = ClanTerritory.gateCapacity(mapId, j);
            delaySeconds[i] = (short) ClanTerritory.typeBonus(mapId, j);
            cooldownUntil[i] = value <= 0 && delaySeconds[i] > 0 ? expireAt + delaySeconds[i] * 1000L : 0L;
            entityExpireAt[i] = expireAt + 3000L;
        }
    }

    /**
     * Replaces all mob arrays with the two cave bosses, matching the records buildDungeonMap
     * writes.
     */
    private static void spawnDefaultMobs() {
        int bossCount = 2;
        long expireAt = System.currentTimeMillis();
        allocateArrays(bossCount);
        for (int i = 0; i < bossCount; i++) {
            cellValues[i] = CaveManager.getBossTimer(i);
            capacities[i] = 120000000;
            buffer[i] = 75;
            entityFlags[i] = (byte) 0;
            entityVisible[i] = true;
            entityAggressive[i] = false;
            categories[i] = -118;
            entityX[i] = i == 0 ? (short) 756 : (short) 708;
            entityY[i] = 672;
            delays[i] = 24000;
            delaySeconds[i] = (short) 0;
            cooldownUntil[i] = 0L;
            entityExpireAt[i] = expireAt + 3000L;
        }
    }

    /**
     * Replaces every per-mob array with zeroed ones of the given size and restarts both
     * round-robin cursors. A zeroed slot is free (capacity 0), dead (HP 0) and has no respawn
     * pending.
     */
    private static void allocateArrays(int count) {
        cellValues      = new int[count];
        capacities      = new int[count];
        buffer          = new byte[count];
        entityFlags     = new byte[count];
        entityVisible   = new boolean[count];
        entityAggressive = new boolean[count];
        categories      = new byte[count];
        entityX         = new short[count];
        entityY         = new short[count];
        delays          = new int[count];
        chargeLocked    = new byte[count];
        delaySeconds    = new short[count];
        cooldownUntil   = new long[count];
        entityExpireAt  = new long[count];
        resetCounters();
    }

    /**
     * Grows all per-mob arrays together, keeping their contents. The size doubles from the current
     * length (1 if empty) until it fits: length 40 with 128 needed goes to 80, then 160.
     */
    private static void ensureCapacity(int needed) {
        if (cellValues == null) { allocateArrays(needed); return; }
        if (needed <= cellValues.length) return;
        // Grow by doubling until the requested size fits
        int size = cellValues.length < 1 ? 1 : cellValues.length;
        while (size < needed) size <<= 1;
        int[] newCellValues = new int[size];
        int[] newCapacities = new int[size];
        byte[] newBuffer = new byte[size];
        byte[] newEntityFlags = new byte[size];
        boolean[] newEntityVisible = new boolean[size];
        boolean[] newEntityAggressive = new boolean[size];
        byte[] newCategories = new byte[size];
        short[] newEntityX = new short[size];
        short[] newEntityY = new short[size];
        int[] newDelays = new int[size];
        byte[] newChargeLocked = new byte[size];
        short[] newDelaySeconds = new short[size];
        long[] newCooldownUntil = new long[size];
        long[] newEntityExpireAt = new long[size];
        System.arraycopy(cellValues, 0, newCellValues, 0, cellValues.length);
        System.arraycopy(capacities, 0, newCapacities, 0, capacities.length);
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        System.arraycopy(entityFlags, 0, newEntityFlags, 0, entityFlags.length);
        System.arraycopy(entityVisible, 0, newEntityVisible, 0, entityVisible.length);
        System.arraycopy(entityAggressive, 0, newEntityAggressive, 0, entityAggressive.length);
        System.arraycopy(categories, 0, newCategories, 0, categories.length);
        System.arraycopy(entityX, 0, newEntityX, 0, entityX.length);
        System.arraycopy(entityY, 0, newEntityY, 0, entityY.length);
        System.arraycopy(delays, 0, newDelays, 0, delays.length);
        System.arraycopy(chargeLocked, 0, newChargeLocked, 0, chargeLocked.length);
        System.arraycopy(delaySeconds, 0, newDelaySeconds, 0, delaySeconds.length);
        System.arraycopy(cooldownUntil, 0, newCooldownUntil, 0, cooldownUntil.length);
        System.arraycopy(entityExpireAt, 0, newEntityExpireAt, 0, entityExpireAt.length);
        cellValues = newCellValues;
        capacities = newCapacities;
        buffer = newBuffer;
        entityFlags = newEntityFlags;
        entityVisible = newEntityVisible;
        entityAggressive = newEntityAggressive;
        categories = newCategories;
        entityX = newEntityX;
        entityY = newEntityY;
        delays = newDelays;
        chargeLocked = newChargeLocked;
        delaySeconds = newDelaySeconds;
        cooldownUntil = newCooldownUntil;
        entityExpireAt = newEntityExpireAt;
    }

    /**
     * Spawns type 226 in reserved slot 127 with the player's maximum HP as its reward value.
     */
    static void sendLocation(short posX, short posY, int hp) throws Exception {
        sendEntityPacket(226, 0, posX, posY, hp, SkillManager.getMaxHp(currentPlayer()));
    }

    // Drops amount yen (item 12) on the ground at (x, y), as DropManager drops a boss's money.
    static void dropMoney(short x, short y, int amount) throws Exception {
        DropManager.addEntry(12, amount, false, (byte) 0, (byte) 0, -1L, x, y, true, null, null);
    }

    /**
     * Spawns type 230 at level 70 in slot 127 unless a living mob already holds that slot; returns
     * whether it spawned.
     */
    static boolean sendPositionCheck(short posX, short posY) throws Exception {
        if (cellValues != null && cellValues.length > 127 && cellValues[127] > 0) return false;
        sendEntityPacket(230, 70, posX, posY, 1500000, 21000);
        return true;
    }

    // Places a mob in the reserved slot 127 and announces it
    private static void sendEntityPacket(int mobType, int level, short posX, short posY, int hp, int reward) throws Exception {
        // HP is at least 1, and ensureCapacity(128) makes slot 127 exist when the map has fewer
        // slots.
        if (hp < 1) hp = 1;
        ensureCapacity(128);
        long expireAt = System.currentTimeMillis();
        cellValues[127] = hp;
        capacities[127] = hp;
        buffer[127] = (byte) level;
        entityFlags[127] = (byte) 0;
        entityVisible[127] = true;
        entityAggressive[127] = false;
        categories[127] = (byte) mobType;
        entityX[127] = posX;
        entityY[127] = posY;
        delays[127] = reward;
        delaySeconds[127] = (short) 0;
        cooldownUntil[127] = 0L;
        entityExpireAt[127] = expireAt + 3000L;

        // Announces the spawn as code 122 with slot 127, the type, HP, level, maximum HP (equal to
        // HP here) and position.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(24);
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(127);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeShort(mobType);
        out.writeByte(1);
        out.writeInt(hp);
        out.writeByte(level);
        out.writeInt(hp);
        out.writeShort(posX);
        out.writeShort(posY);
        out.writeByte(5);
        out.writeByte(0);
        out.writeBoolean(true);
        out.flush();
        enqueuePacket((byte) 122, baos.toByteArray());
    }

    /**
     * Spawns a mob and announces it as code 122. Nothing happens without mob arrays, with a
     * negative current map id, or with non-positive HP. A living visible mob of the same type at
     * the same spot is killed first (code -4). The new mob takes the first slot with capacity 0,
     * else a new slot at the end; slots above 255 are refused because the packet carries the slot
     * as one byte.
     */
    static void spawnBossMob(int source, int mobType, int hp, int maxHp, int level, short posX, short posY, int reward) throws Exception {
        if (cellValues == null || getSlot() < 0 || hp <= 0 || maxHp <= 0) return;
        // Remove a living mob of the same type already standing at this position
        int slot = -1;
        for (int i = 0; i < cellValues.length; i++) {
            if ((categories[i] & 0xFF) == mobType && entityX[i] == posX && entityY[i] == posY
                    && capacities[i] > 0 && entityVisible[i]) { slot = i; break; }
        }
        if (slot >= 0 && cellValues[slot] > 0) {
            ByteArrayOutputStream deadOs = new ByteArrayOutputStream(6);
            DataOutputStream deadOut = new DataOutputStream(deadOs);
            deadOut.writeByte(slot);
            deadOut.writeInt(cellValues[slot]);
            deadOut.writeBoolean(false);
            deadOut.flush();
            enqueuePacket((byte) -4, deadOs.toByteArray());
            cellValues[slot] = 0;
            cooldownUntil[slot] = 0L;
        }
        slot = -1;
        for (int i = 0; i < cellValues.length; i++) {
            if (capacities[i] == 0) { slot = i; break; }
        }
        if (slot < 0) {
            slot = cellValues.length;
            ensureCapacity(slot + 1);
        }
        if (slot > 255) return;

        long expireAt = System.currentTimeMillis();
        cellValues[slot] = hp;
        capacities[slot] = maxHp;
        buffer[slot] = (byte) level;
        entityFlags[slot] = (byte) 0;
        entityVisible[slot] = true;
        entityAggressive[slot] = false;
        categories[slot] = (byte) mobType;
        entityX[slot] = posX;
        entityY[slot] = posY;
        delays[slot] = reward;
        delaySeconds[slot] = (short) 0;
        cooldownUntil[slot] = 0L;
        entityExpireAt[slot] = expireAt + 3000L;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(24);
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(slot);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeShort(mobType);
        out.writeByte(1);
        out.writeInt(hp);
        out.writeByte(level);
        out.writeInt(maxHp);
        out.writeShort(posX);
        out.writeShort(posY);
        out.writeByte(5);
        out.writeByte(0);
        out.writeBoolean(true);
        out.flush();
        enqueuePacket((byte) 122, baos.toByteArray());
    }

	/**
	 * Drops all per-mob arrays, so the mob accessors report nothing until the next loadMobTable,
	 * and clears ground items.
	 */
	private static void resetState() {
		cellValues = null;
		capacities = null;
		buffer = null;
		entityFlags = null;
		entityVisible = null;
		entityAggressive = null;
		categories = null;
		entityX = null;
		entityY = null;
		delays = null;
		chargeLocked = null;
		delaySeconds = null;
		cooldownUntil = null;
		entityExpireAt = null;
		KhanhNguyen9872.resetCounters();
		DropManager.reset();
	}

	/**
	 * True only when mob arrays exist, are non-empty and every slot's HP is 0 or less.
	 */
	static boolean isSoldOut() {
		if (cellValues == null || cellValues.length == 0)
			return false;
		for (int i = 0; i < cellValues.length; i++)
			if (cellValues[i] > 0)
				return false;
		return true;
	}

	/**
	 * Handles attack codes 60, 4, 73 and 119. Codes 4 and 73 begin with a target count, 119 names
	 * one target, and 60 treats every byte as a target. Living targets are collected; the first
	 * must be reachable and the skill cast must succeed. Then the first is hit, and up to maxLevel
	 * - 1 more targets within 100 px of it on both axes.
	 */
	private static void attackTargets(byte type, byte[] payload) throws Exception {
		Character p = KhanhNguyen9872.currentPlayerOrBot();
		if (p.dead)
			return;
		if (p.equipIds[1] < 0) {
			KhanhNguyen9872.sendCommand("Bạn chưa có vũ khí");
			return;
		}
		if (payload == null || payload.length == 0 || (cellValues) == null)
			return;
		SkillManager.SkillCast cast = SkillManager.getCurrentCast();
		if (cast == null)
			return;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		int count;
		// Example: code 4 with payload 2, 5, 9 reads a count of 2 and targets 5 and 9; code 60
		// with payload 5, 9 reads both bytes as targets.
		if (type == 4 || type == 73) {
			count = in.readUnsignedByte();
		} else if (type == 119) {
			count = 1;
		} else {
			count = payload.length;
		}
		int lock = 0;
		for (int read = 0; read < count && in.available() > 0 && lock < (recvIntsB).length; read++) {
			int idx = in.readUnsignedByte();
			if (idx >= 0 && idx < (cellValues).length && (cellValues)[idx] > 0) {
				recvIntsB[lock++] = idx;
			}
		}
		if (lock == 0)
			return;
		int first = recvIntsB[0];

		int m = cast.skillId;
		// Skill 42 first moves the player onto the first target.
		if (m == 42) {
			setPosition((int) (entityX[first]), (int) (entityY[first]));
		}
		int kind = (categories[first]) & 0xff;
		Character account = accounts[currentIndex];
		if (!CombatMath.canReach(account.posX, account.posY, entityX[first], entityY[first], cast.power, cast.delay,
				kind))
			return;
		if (!SkillManager.castSkill(cast))
			return;
		ItemStats.StatSummary passive = ItemStats.getStats(p);
		// The hit roll is shared by every target of one attack. Cancelling effect 11 forces a hit
		// and adds the flat critical bonus.
		boolean hit = CombatMath.rollHit(passive.criticalRating, nextRandom(1000));
		int critBonus = 0;
		if (EffectManager.cancelEffect(11)) {
			hit = true;
			critBonus = (passive.critFlat);
		}
		if (attackTarget(first, passive, hit, critBonus, m)) {
			FlagChecks.recordAttack(first, m);
		}
		// further targets are hit only when they stand close to the first one
		int hitCount = 1;
		int maxHits = Math.min(cast.maxLevel, lock);
		for (int i = 1; i < lock && hitCount < maxHits; i++) {
			int extra = recvIntsB[i];
			if ((cellValues)[extra] <= 0)
				continue;
			if (Math.abs(entityX[extra] - entityX[first]) <= CONST_100
					&& Math.abs(entityY[extra] - entityY[first]) <= CONST_100) {
				if (attackTarget(extra, passive, hit, critBonus, m)) {
					FlagChecks.recordAttack(extra, m);
				}
				hitCount++;
			}
		}
	}

	/**
	 * Applies one hit to a living mob and reports it. Returns true when the hit landed (damage or
	 * kill), false for a dead target, a map or kind that refuses combat, or a dodge.
	 */
	private static boolean attackTarget(int idx, ItemStats.StatSummary passive, boolean isCrit, int critBonus, int skillId)
			throws Exception {
		if (idx < 0 || idx >= (cellValues).length || (cellValues)[idx] <= 0)
			return false;
		Character p = KhanhNguyen9872.currentPlayerOrBot();
		if (!BattleManager.isInKiteFight(accounts[currentIndex].mapId))
			return false;
		boolean caveDamage = CaveManager.isTileInStage(accounts[currentIndex].mapId);
		boolean questDamage = QuestManager.isOnMapFor(accounts[currentIndex].mapId);
		int targetLevel = (buffer[idx]) & 0xff;
		int kind = (categories[idx]) & 0xff;
		if (!KoroKingEvent.isValidKind(kind))
			return false;

		// A dodge sends the mob's unchanged HP with code 51 and deals no damage.
		if (CombatMath.rollDodge(nextRandom(targetLevel + 10),
				nextRandom((passive.attackRating) + 100), skillId)) {
			sendItemCount(idx);
			BossSaveStore.markSaved(idx);
			return false;
		}
		int rawDamage;
		// Type 0 takes a fifth of its maximum HP per hit, at least 1, so 1000 maximum HP dies in
		// five hits.
		if (kind == 0) {
			rawDamage = Math.max(1, (capacities[idx]) / 5);
		} else {
			rawDamage = CombatMath.calcDamage(
					randomInRange(passive.minDamage, (passive.maxDamage)), isCrit, passive.critPercent,
					(passive.critPercentBonus), (critBonus), (passive.damageBonus));

		}
		int d = KoroKingEvent.clampGain(BossSpawn.adjustFor(kind, rawDamage));
		if (d <= 0)
			return false;
		if (d < 1)
			d = 1;
		// Damage is capped at the remaining HP, so HP ends at exactly 0 on a kill and rewards
		// count only damage actually dealt.
		if (d > (cellValues)[idx])
			d = (cellValues)[idx];
		(cellValues)[idx] -= d;
		// The new HP is mirrored into each subsystem that tracks mobs on this map.
		BossSpawn.setHp(accounts[currentIndex].mapId, kind, entityX[idx], entityY[idx],
				(cellValues)[idx]);
		ClanTerritory.setSlotValue(accounts[currentIndex].mapId, idx, (cellValues)[idx]);
		BeastGateEvent.setStageHp(accounts[currentIndex].mapId, idx, (cellValues)[idx]);
		if (CaveManager.isBossReady(accounts[currentIndex].mapId)) {
			CaveManager.setBossTimer(idx, (cellValues)[idx]);
		}
		applyDamage(idx, d);
		ByteArrayOutputStream packet = new ByteArrayOutputStream(18);
		DataOutputStream dataOut = new DataOutputStream(packet);
		dataOut.writeByte(idx);
		// Kill path: code -4 with slot, damage, crit flag and the rolled drop, then kill counters,
		// quest and event hooks, the respawn timer and an immediate save.
		if ((cellValues)[idx] <= 0) {
			int questEvent = QuestManager.getMapRewardId(kind);
			int drop = DropManager.rollDrop(idx, kind, targetLevel, (entityFlags)[idx] & 0xff,
					(entityVisible)[idx], entityAggressive[idx], entityX[idx],
					entityY[idx], questEvent);
			dataOut.writeInt(d);
			dataOut.writeBoolean(isCrit);
			DropManager.writeSlot(dataOut, drop);
			dataOut.flush();
			KhanhNguyen9872.enqueuePacket((byte) -4, packet.toByteArray());
			KoroKingEvent.markUsed(kind);
			p.kills++;
			QuestManager.onItemCheck(kind, (entityFlags)[idx] & 0xff);
			BattleManager.recordHit(kind, (entityFlags)[idx] & 0xff);
			BattleMenu.onTaskProgress(kind, targetLevel, (entityFlags)[idx] & 0xff);
			BossSpawn.kill(accounts[currentIndex].mapId, kind, entityX[idx], entityY[idx], 0);
			BossSpawn.dispatchRelease(kind, entityX[idx], entityY[idx]);
			BeastGateEvent.onBattleResult(accounts[currentIndex].mapId, idx, kind);
			// Respawn is scheduled from the unsigned delay, so a delay of 30 gives now + 30000 ms;
			// cave-stage and quest maps never respawn.
			if (!caveDamage && !questDamage) {
				int respawnDelay = (int) ((delaySeconds)[idx] & 0xffff);
				(cooldownUntil)[idx] = (respawnDelay <= 0) ? 0L
						: System.currentTimeMillis() + respawnDelay * 1000L;
			} else {
				(cooldownUntil)[idx] = 0L;
			}
			CaveManager.addProgress(kind, targetLevel, (entityFlags)[idx] & 0xff);
			ClanTerritory.applyGateAction(accounts[currentIndex].mapId, idx, kind,
					(entityFlags)[idx] & 0xff);

			QuestManager.pollTrigger();
			QuestManager.checkReward();

			dirty = true;
			KhanhNguyen9872.saveAccounts();
		} else {
			// A non-lethal hit sends code -1 with remaining HP, damage, crit flag, tier byte and
			// maximum HP.
			dataOut.writeInt((cellValues)[idx]);
			dataOut.writeInt(d);
			dataOut.writeBoolean(isCrit);
			dataOut.writeByte((entityFlags)[idx]);
			dataOut.writeInt((capacities)[idx]);
			dataOut.flush();
			KhanhNguyen9872.enqueuePacket((byte) -1, packet.toByteArray());
		}
		BossSaveStore.markSaved(idx);
		return true;
	}

	/**
	 * Code 51 with the slot and its current HP, sent when an attack is dodged.
	 */
	private static void sendItemCount(int idx) throws Exception {
		ByteArrayOutputStream packet = new ByteArrayOutputStream(6);
		DataOutputStream out = new DataOutputStream(packet);
		out.writeByte(idx);
		out.writeInt((cellValues)[idx]);
		out.flush();
		KhanhNguyen9872.enqueuePacket((byte) 51, packet.toByteArray());
	}

	/**
	 * The attacker is currentPlayerOrBot, and the experience goes to that same character.
	 */
	private static void applyDamage(int idx, int dmg) throws Exception {
		computeReward(KhanhNguyen9872.currentPlayerOrBot(), KhanhNguyen9872.currentPlayerOrBot(), idx,
				dmg);
	}

	/**
	 * For damage dealt by another character: its level decides the amount, but the experience goes
	 * to the active account.
	 */
	static void grantBattleReward(Character player, int dmg, int idx) throws Exception {
		if (player == null)
			return;
		computeReward(player, accounts[currentIndex], idx, dmg);
	}

	/**
	 * Experience for damage to a mob; nothing for type 0 or a level gap over 10. Example without
	 * bonuses: player level 40 (step 2), mob level 45, 300 damage gives base 600, exp = 300 +
	 * 600*10/100 = 360, times 10 = 3600. Visible mobs divide by 100, tier 1 doubles, tier 2
	 * multiplies by 5; then percent bonuses, the effect 18 multiplier and the table boost apply.
	 */
	private static void computeReward(Character player, Character account, int idx, int damage)
			throws Exception {
		if (player == null || account == null)
			return;
		int kind = (categories[idx]) & 0xff;
		int mobLevel = (buffer[idx]) & 0xff;
		if (kind == 0)
			return;
		if (Math.abs(mobLevel - player.level) > 10) {
			return;
		}
		// step is level / 20 but at least 1, so levels 1 to 39 use 1 and 40 to 59 use 2.
		int step = player.level / 20;
		if (step == 0)
			step = 1;
		long base = (long) damage * step;
		long exp = base / 2L + (base * ((mobLevel - player.level) * step)) / 100L;
		if (entityVisible[idx])
			exp = exp / CONST_100G;
		else {
			int rarity = (entityFlags)[idx] & 0xff;
			if (rarity == 1)
				exp = exp * 2L;
			else if (rarity == 2)
				exp = exp * 5L;
		}

		int expEffectVal = EffectManager.hasEffect(38) ? EffectManager.getEffectValueBySlot(38) : 0;
		int expRate = ItemStats.getStats(player).expBonus + expEffectVal;
		if (expRate != 0)
			exp = exp + (exp * expRate / CONST_100);
		int expX = EffectManager.getEffectValueByType(18);
		if (expX > 0)
			exp = exp * expX;
		if (expBoostLevel == 2)
			exp = exp * 2L;
		exp = exp * 10L;
		if (exp > 0)
			grantExpGain(account, exp);
	}

	/**
	 * Counts how many table entries fit into totalExp, subtracting each in turn, and clamps the
	 * count to 1..130. With the fallback table, 750 passes 0 and 200 (550 left) and stops at 600,
	 * giving level 2.
	 */
	private static int levelFromExp(long totalExp, int fromLevel) {
		long[] table = loadLevelTable();
		long remain = Math.max(0, totalExp);
		int level = 0;
		while (level < table.length && remain >= table[level]) {
			remain -= table[level];
			level++;
		}
		return Math.max(1, Math.min(130, level));
	}

	/**
	 * Parses the level table from packet resource 3: two bytes, five int-length blocks and a list
	 * of byte-counted short arrays are skipped, then a count byte and that many longs are read.
	 * Any failure installs a seven-entry fallback table; either result is cached.
	 */
	private static long[] loadLevelTable() {
		if (levelTable != null)
			return levelTable;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadPacketData(3)));
			in.readByte();
			in.readByte();
			for (int i = 0; i < 5; i++) {
				int l = in.readInt();
				skipBytes(in, l);
			}
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				int l = in.readUnsignedByte() * 2;
				skipBytes(in, l);
			}
			n = in.readUnsignedByte();
			long[] out = new long[n];
			for (int i = 0; i < n; i++)
				out[i] = in.readLong();
			in.close();
			levelTable = out;
		} catch (Throwable e) {
			levelTable = new long[] { 0, 200, 600, 1200, 2500, 5000, 9000 };
		}
		return levelTable;
	}

	/**
	 * Highest storable total experience: the saturating sum of the table minus 1, cached after the
	 * first call. With the fallback table 0+200+600+1200+2500+5000+9000 = 18500, so 18499.
	 */
	static long getMaxExp() {
		if (cachedTotalExp >= 0)
			return cachedTotalExp;
		long total = 0;
		long[] t = loadLevelTable();
		for (int i = 0; i < t.length; i++) {
			long v = t[i];
			// saturate instead of wrapping on overflow
			total = (v > 0 && v > Long.MAX_VALUE - total) ? Long.MAX_VALUE : total + v;
		}
		cachedTotalExp = total > 0 ? total - 1 : 0;
		return cachedTotalExp;
	}

	/**
	 * Tổng exp của {@code count} mốc đầu trong bảng levelTable; giá trị âm bị bỏ qua và
	 * tổng dừng ở Long.MAX_VALUE thay vì tràn.
	 */
	static long expFloorForLevel(int count) {
		long[] t = loadLevelTable();
		int n = Math.max(0, Math.min(count, t.length));
		long sum = 0L;
		for (int j = 0; j < n; j++) {
			long v = Math.max(0L, t[j]);
			sum = (v > Long.MAX_VALUE - sum) ? Long.MAX_VALUE : sum + v;
		}
		return sum;
	}

	static int levelForExp(long exp) {
		return levelFromExp(exp, 0);
	}

	/**
	 * Table entry for a level, with the index clamped into the table and negative entries read as
	 * 0; an empty table gives 0.
	 */
	static long getExpAtLevel(int level) {
		long[] t = loadLevelTable();
		if (t.length == 0)
			return 0;
		return Math.max(0L, t[Math.max(0, Math.min(level, t.length - 1))]);
	}

	/**
	 * Reads and discards n bytes one by one; a negative length means a damaged table.
	 */
	private static void skipBytes(DataInputStream in, int n) throws Exception {
		if (n < 0)
			throw new Exception("negative embedded table length");
		for (int i = 0; i < n; i++)
			in.readByte();
	}

	/**
	 * Moves to a map, keeping the zone unless the map id changes.
	 */
	static void switchMap(int targetMap, int x, int y) throws Exception {
		switchMapWith(targetMap, -1, x, y);
	}

	/**
	 * Moves the current player to {@code targetMap} at (x, y). A {@code zoneSlot} >= 0
	 * selects that zone; -1 resets the zone only when the map really changes. On failure
	 * the old map, position and zone are restored and the exception is rethrown.
	 */
	static void switchMapWith(int targetMap, int zoneSlot, int x, int y) throws Exception {
		if (targetMap < 0 || targetMap > CONST_176)
			throw new Exception(new StringBuffer("invalid offline map id ").append(targetMap).toString());
		Character player = accounts[currentIndex];
		boolean mapChanged = player.mapId != targetMap;
		int oldMapId = player.mapId;
		short oldX = player.posX;
		short oldY = player.posY;
		int oldZoneSlot = ServerMessageHandler.getZoneSlot();
		// Order matters: the old position goes out and leave hooks run before the map id changes,
		// and the new mob table is loaded before the map info is built from it.
		try {
			sendPosition();
			MidAutumnEvent.onLeaveMap();
			QuestManager.onMapChanged(targetMap);
			ArenaChallenge.onLostBattle(targetMap);
			player.mapId = targetMap;
			if (zoneSlot >= 0) {
				ServerMessageHandler.setZoneSlot(zoneSlot);
			} else if (mapChanged) {
				ServerMessageHandler.resetZoneSlot();
			}
			player.posX = (short) x;
			player.posY = (short) y;
			loadMobTable();
			QuestManager.onStepSix(targetMap);
			BattleManager.onScreenChange(oldMapId, targetMap);
			sendMapInfo((byte) -18);
			markDirty();
			refreshState();
		} catch (Exception e) {
			player.mapId = oldMapId;
			player.posX = oldX;
			player.posY = oldY;
			try {
				ServerMessageHandler.setZoneSlot(oldZoneSlot);
				loadMobTable();
			} catch (Exception ignored) {
				ServerMessageHandler.resetZoneSlot();
			}
			throw e;
		}
		// Enter hooks run only after a successful switch.
		MidAutumnEvent.onEnterMap();
		BossSaveStore.saveAll();
		LunarNewYearEvent.start();
		FujukaEvent.updateZoneState();
		FlagChecks.refreshFlags();
	}

	/** A clan territory gate's slots changed: its map is loaded and sent again, the ground items kept. */
	static void refreshMapState() throws Exception {
		keepGroundItems = true;
		try {
			refreshState2();
		} finally {
			keepGroundItems = false;
		}
	}

	/**
	 * Reloads the current map's mobs and resends its map info without moving the player, with the
	 * same leave and enter hooks as a map switch.
	 */
	static void refreshState2() throws Exception {
		MidAutumnEvent.onLeaveMap();
		ArenaChallenge.forfeitChallenge();
		loadMobTable();
		BattleManager.onPlayerReturn();
		sendMapInfo((byte) -18);
		MidAutumnEvent.onEnterMap();
		BossSaveStore.saveAll();
		LunarNewYearEvent.start();
		FujukaEvent.updateZoneState();
		FlagChecks.refreshFlags();
	}

	/**
	 * Code -30 with a subcode byte and an int; sendStats uses it for HP (-122) and MP (-121).
	 */
	static void sendByteInt(byte type, int value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(5);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(type);
		out.writeInt(value);
		out.flush();
		KhanhNguyen9872.enqueuePacket((byte) -30, bytes.toByteArray());
	}

	/**
	 * Code -30 subcode -95 with the limit, negatives sent as 0.
	 */
	static void sendTradeLimit(int limit) throws Exception {
		if (limit < 0)
			limit = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(5);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(-95);
		out.writeInt(limit);
		out.flush();
		KhanhNguyen9872.enqueuePacket((byte) -30, bytes.toByteArray());
	}

	/**
	 * Clamps the stored HP into 0..max, with max at least 1, and sends -30 subcode -59 with the
	 * player id, HP and maximum.
	 */
	static void sendBagInfo() throws Exception {
		Character p = currentPlayer();
		int maxEnergy = SkillManager.getMaxHp(p);
		if (maxEnergy < 1)
			maxEnergy = 1;
		if (p.hp < 0)
			p.hp = 0;
		if (p.hp > maxEnergy) {
			p.hp = maxEnergy;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(13);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(-59);
		out.writeInt(getCurrentIndex());
		out.writeInt(p.hp);
		out.writeInt(maxEnergy);
		out.flush();
		KhanhNguyen9872.enqueuePacket((byte) -30, bytes.toByteArray());
	}

	/**
	 * Revives the current player in place when {@code dead} is set: restores energy,
	 * delays the monsters' next action, and resends position and stats.
	 */
	static void reconnectPlayer() throws Exception {
		Character p = accounts[currentIndex];
		if (!p.dead)
			return;
		// A living player gets nothing; a dead one is restored to full HP and MP, mobs wait 3 s,
		// and position and stats are resent.
		markOnline(p);
		resetTimers();
		sendHeartbeat();
		sendStats(p);

		markDirty();
		refreshState();

	}

	/**
	 * Handles code -9. Five subsystems may claim it first (return home, leave a battle, a group
	 * room or a territory, or start a cave boss fight); otherwise a dead player revives at the
	 * home map and position with full HP and MP.
	 */
	private static void syncPlayerState() throws Exception {
		if (FujukaEvent.tryReturnHome())
			return;
		if (BattleManager.handlePendingLeave())
			return;
		if (BeastGateEvent.exitGroupRoom())
			return;
		if (ClanTerritory.recallFromTerritory())
			return;
		if (CaveManager.tryBossBattle())
			return;
		Character p = accounts[currentIndex];
		if (!p.dead)
			return;
		markOnline(p);
		QuestManager.onMapChanged(p.homeMapId);
		p.mapId = p.homeMapId;
		p.posX = p.homeX;
		p.posY = p.homeY;
		ServerMessageHandler.resetZoneSlot();
		loadMobTable();
		sendHeartbeat();
		sendMapInfo((byte) -18);
		BossSaveStore.saveAll();
		LunarNewYearEvent.start();
		FujukaEvent.updateZoneState();
		FlagChecks.refreshFlags();
		sendStats(p);
		markDirty();
		refreshState();
	}

	/**
	 * Revives: clears dead and sets HP and MP to their maximums.
	 */
	static void markOnline(Character p) throws Exception {
		p.dead = false;
		p.hp = SkillManager.getMaxHp(p);
		p.mp = SkillManager.getMaxMp(p);
	}

	// HP back to its maximum, as markOnline sets it.
	static void restoreHp(Character p) throws Exception {
		p.hp = SkillManager.getMaxHp(p);
	}

	// MP back to its maximum, as markOnline sets it.
	static void restoreMp(Character p) throws Exception {
		p.mp = SkillManager.getMaxMp(p);
	}

	/**
	 * Code -10 with no payload, followed by the position as code 52.
	 */
	static void sendHeartbeat() throws Exception {
		KhanhNguyen9872.enqueuePacket((byte) -10, new byte[0]);
		sendPosition2();
	}

	static void sendStats(Character p) throws Exception {
		sendByteInt((byte) -122, p.hp);
		sendByteInt((byte) -121, p.mp);
	}

	/**
	 * Delays every mob's next attack to 3 s from now, so a revived player is not hit at once.
	 */
	private static void resetTimers() {
		if (entityExpireAt == null)
			return;
		long timeout = System.currentTimeMillis() + KhanhNguyen9872.CONST_3000B;
		for (int i = 0; i < (entityExpireAt).length; i++)
			(entityExpireAt)[i] = timeout;
	}

	/**
	 * Code 52 carrying only x and y.
	 */
	private static void sendPosition2() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(4);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort((accounts[currentIndex]).posX);
		out.writeShort((accounts[currentIndex]).posY);
		out.flush();
		KhanhNguyen9872.enqueuePacket((byte) 52, bytes.toByteArray());
	}

	static void returnHome() throws Exception {
		sendPosition2();
	}

	/**
	 * Shows the box (the temp arrays) in MODE_IDLE, so tapping a slot moves it to the bag through
	 * moveToInventory.
	 */
	static void sendItemList() throws Exception {
		Character a = accounts[currentIndex];
		int kind = (int) (KhanhNguyen9872.MODE_IDLE);
		buildRewardTable((byte) kind, null, null, a.tempIds, a.tempCounts, a.tempLocked, a.tempLevels,
				a.tempFlags, a.boxExpiry);
	}

	/**
	 * Shows the collection in MODE_ALT; tapping a piece tries enhanceOutfit.
	 */
	static void sendSkillList() throws Exception {
		Character a = accounts[currentIndex];
		buildRewardTable(KhanhNguyen9872.MODE_ALT, "Bộ sưu tập", "Sử dụng", a.collectionIds, a.stashValues,
				a.stashFlags, a.collectionLevels, a.stashSources, a.stashExpiry);
	}

	/**
	 * Shows costumes in mode 2; tapping one wears it through changeOutfit.
	 */
	static void sendCostumeList() throws Exception {
		Character a = accounts[currentIndex];
		buildRewardTable(KhanhNguyen9872.MSG_KIND_2, "Cải trang", "Sử dụng", a.outfitIds, a.cosmeticCounts,
				a.cosmeticLocked, a.outfitLevels, a.cosmeticFlags, a.vaultExpiry);
	}

	/**
	 * Lists the first 12 equip slots whose item type is 0 to 9, in mode 5; other slots are sent
	 * empty with id -1.
	 */
	static void sendThresholdRewards() throws Exception {
		Character a = accounts[currentIndex];
		short[] ids = new short[12];
		short[] counts = new short[12];
		boolean[] locked = new boolean[12];
		byte[] tiers = new byte[12];
		byte[] flags = new byte[12];
		long[] expiry = new long[12];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = -1;
			expiry[i] = -1L;
			if (i < a.equipIds.length && a.equipIds[i] >= 0 && isLowRank(a.equipIds[i] & 0xffff)) {
				ids[i] = a.equipIds[i];
				counts[i] = 1;
				locked[i] = true;
				tiers[i] = a.equipLevels[i];
				flags[i] = a.equipGrades[i];
				expiry[i] = a.equipExpiry[i];
			}
		}
		buildRewardTable((byte) 5, "Tăng ngưỡng", "Bắt đầu", ids, counts, locked, tiers,
				flags, expiry);
	}

	/**
	 * Lists the slots Inventory reports, in mode 6. A slot mapped to a bag index shows that bag
	 * item; otherwise a slot number within the equip range shows the equipped item, and anything
	 * else is empty.
	 */
	static void sendMilestoneRewards() throws Exception {
		Character a = accounts[currentIndex];
		int slots = Inventory.countSlots();
		short[] ids = new short[slots];
		short[] counts = new short[slots];
		boolean[] locked = new boolean[slots];
		byte[] tiers = new byte[slots];
		byte[] flags = new byte[slots];
		long[] expiry = new long[slots];
		for (int i = 0; i < slots; i++) {
			int s = Inventory.slotAt(i);
			int idx = Inventory.indexFor(s);
			if (idx >= 0 && idx < a.itemIds.length) {
				ids[i] = a.itemIds[idx];
				counts[i] = a.itemCounts[idx];
				locked[i] = a.itemLocked[idx];
				tiers[i] = a.slotLevels[idx];
				flags[i] = a.itemFlagsB[idx];
				expiry[i] = a.itemExpiry[idx];
			} else if (s >= 0 && s < a.equipIds.length) {
				ids[i] = a.equipIds[s];
				counts[i] = 1;
				locked[i] = true;
				tiers[i] = a.equipLevels[s];
				flags[i] = a.equipGrades[s];
				expiry[i] = a.equipExpiry[s];
			} else {
				ids[i] = -1;
				expiry[i] = -1L;
			}
		}
		buildRewardTable((byte) (KhanhNguyen9872.MODE_RETRIEVE + 2), "Thăng cấp", "Bắt đầu", ids, counts, locked,
				tiers, flags, expiry);
	}

	/**
	 * Sends a slot table as code 31 and records its type in currentMode for later taps. The header
	 * is set first; the payload is CurrencyWallet.getAmountD() followed by the slots in writeSlots
	 * layout.
	 */
	private static void buildRewardTable(byte type, String title, String description, short[] skillIds,
			short[] values, boolean[] isElite, byte[] levels, byte[] itemIds, long[] mask) throws Exception {
		currentMode = type;
		Inventory.setHeader(CLAN_FLAG_A, title == null ? "" : title, description == null ? "" : description);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(160);
		DataOutputStream dataOut = new DataOutputStream(bytes);
		dataOut.writeInt(CurrencyWallet.getAmountD());
		writeSlots(dataOut, skillIds, values, isElite, levels, itemIds, mask);
		dataOut.flush();
		KhanhNguyen9872.enqueuePacket((byte) 31, bytes.toByteArray());
	}

	static void sendRewardTable(byte type, String title, String description, short[] skillIds, short[] values,
			boolean[] isElite, byte[] levels, byte[] itemIds, long[] mask) throws Exception {
		buildRewardTable(type, title, description, skillIds, values, isElite, levels, itemIds, mask);
	}

	static byte getLastRewardType() {
		return currentMode;
	}

	/**
	 * Failures from catalog navigation are ignored.
	 */
	public static void adminCatalogNav(int direction) {
		try {
			BattleMenu.cycleCategory(direction);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Index of the worn costume. lastZone holds its id, and it counts only while an unexpired
	 * outfit slot has that id; -1 when none.
	 */
	static int findEquippedIndex(Character p) {
		if (p == null || p.lastZone < 0)
			return -1;
		for (int i = 0; i < p.outfitIds.length; i++)
			if (p.outfitIds[i] == p.lastZone && !isDue(p.vaultExpiry[i], System.currentTimeMillis()))
				return i;

		return -1;
	}

	static int getEquippedId(Character p) {
		int idx = findEquippedIndex(p);
		return idx < 0 ? -1 : p.outfitIds[idx] & 0xffff;
	}

	static int getEquippedLevel(Character p) {
		int idx = findEquippedIndex(p);
		return idx < 0 ? 0 : p.outfitLevels[idx] & 0xff;
	}

	/**
	 * Takes off the worn costume, bumps the character's ItemStats version, saves and resends the
	 * player info.
	 */
	static void unequipCostume() throws Exception {
		Character p = KhanhNguyen9872.currentPlayer();
		if (p.lastZone < 0) {
			KhanhNguyen9872.sendMessage("Bạn chưa cải trang.");
			return;
		}
		p.lastZone = -1;

		ItemStats.incrementVersion(p);
		KhanhNguyen9872.markDirty();
		KhanhNguyen9872.refreshState();

		KhanhNguyen9872.sendRefresh();
		KhanhNguyen9872.sendMessage("Tháo cải trang thành công.");
	}

    /**
     * Combines a full set into a costume. The tapped collection piece picks set 1 or 2, and
     * exactly 9 owned pieces of that set are required. Costume 711 (set 1) or 714 (set 2) is added
     * if missing, and its level becomes the lowest piece level, at most 10: pieces at 4, 7 and
     * seven at 10 give level 4.
     */
    private static void enhanceOutfit(Character player, int pieceSlot) throws Exception {
    if (pieceSlot < 0 || pieceSlot >= player.collectionIds.length || player.collectionIds[pieceSlot] < 0) {
      return;
    }
    int pieceId = player.collectionIds[pieceSlot] & 0xFFFF;
    int setId = getCardTier(pieceId);
    if (setId == 0) {
      return;
    }
    int pieceCount = 0;
    int minLevel = 11;
    for (int b3 = 0; b3 < player.collectionIds.length; b3++) {
      if (player.collectionIds[b3] >= 0) {
        int pieceSet = getCardTier(player.collectionIds[b3] & 0xFFFF);
        if (pieceSet == setId) {
          pieceCount++;
          int pieceLevel = player.collectionLevels[b3] & 0xFF;
          if (pieceLevel < minLevel) {
            minLevel = pieceLevel;
          }
        }
      }
    }
    if (pieceCount != 9) {
        // Outfit refine requires 9 matching collection pieces.
        KhanhNguyen9872.sendMessage("Cần đủ 9 trang bị cùng bộ để ghép cải trang.");
      return;
    }
    int outfitId = (setId == 1) ? 711 : 714;
    int slot = indexOfShort(player.outfitIds, outfitId);
    if (slot < 0) {
      slot = findEmptySlot(player.outfitIds);
      if (slot < 0) {
          KhanhNguyen9872.sendMessage("Kho cải trang không còn chỗ trống.");
          return;
      }
      player.outfitIds[slot] = (short)outfitId;
        player.cosmeticCounts[slot] = 1;
        player.cosmeticLocked[slot] = false;
        player.cosmeticFlags[slot] = 0;
        player.vaultExpiry[slot] = -1L;
    }
    player.outfitLevels[slot] = (byte)Math.min(10, minLevel);
    markDirty();
      refreshState();
      KhanhNguyen9872.sendMessage("Đã tạo cải trang " + ((setId == 1) ? "Jirai" : "Jumito") + ".");
  }

    /**
     * Wears the costume in the tapped slot, or removes it if it has expired, also taking it off
     * when it was worn.
     */
    private static void changeOutfit(Character player, int slot) throws Exception {
    if (slot >= 0 && slot < player.outfitIds.length && player.outfitIds[slot] >= 0) {
      if (isDue(player.vaultExpiry[slot], System.currentTimeMillis())) {
        short outfitId = player.outfitIds[slot];
        clearSlot(player.outfitIds, player.cosmeticCounts, player.cosmeticLocked, player.outfitLevels, player.cosmeticFlags, player.vaultExpiry, slot);
          if (player.lastZone == outfitId)
          player.lastZone = -1;
        markDirty();
        refreshState();
        return;
      }
      player.lastZone = player.outfitIds[slot];
      ItemStats.incrementVersion(player);
        markDirty();
      refreshState();
      sendRefresh();
      KhanhNguyen9872.sendMessage("Đã cải trang thành " + describeItem(player.outfitIds[slot] & 0xFFFF) + ".");
    }
  }

    /**
     * Crafts or levels a collection item from fragments in a bag slot. Returns false only when the
     * item has no fusion result, so useItem moves on; every other outcome, refusals included,
     * returns true and ends useItem.
     */
    private static boolean upgradeCollection(int bagSlot, int itemId) throws Exception {
    int resultId = getFusionResult(itemId);
    if (resultId < 0) {
      return false;
    }
    Character character = currentPlayer();
    int collectionSlot = indexOfShort(character.collectionIds, resultId);
    // A new collection item costs 1000 units. Raising a level costs 1000*(level+1), so level 3 to 4
    // costs 4000.
    int cost = 1000;
    if (collectionSlot >= 0) {
      int level = character.collectionLevels[collectionSlot] & 0xFF;
      if (level >= 10) {
        KhanhNguyen9872.sendMessage(describeItem(resultId) + " đã đạt cấp tối đa.");
        return true;
      }
      cost = 1000 * (level + 1);
    }
    // Counts are read unsigned, so stacks up to 65535 fragments can pay.
    if ((character.itemCounts[bagSlot] & 0xFFFF) < cost) {
      // Not enough fragments/items to fuse.
      KhanhNguyen9872.sendMessage("Phải có đủ " + cost + " mảnh mới có thể chế tạo.");
      return true;
    }
    if (collectionSlot < 0) {
      collectionSlot = findEmptySlot(character.collectionIds);
      if (collectionSlot < 0) {
          KhanhNguyen9872.sendMessage("Bộ sưu tập không còn chỗ trống.");
          return true;
      }
    }
    Inventory.removeItem(bagSlot, cost);
    if (character.collectionIds[collectionSlot] < 0) {
      character.collectionIds[collectionSlot] = (short)resultId;
      character.stashValues[collectionSlot] = 1;
      character.collectionLevels[collectionSlot] = 1;
      character.stashSources[collectionSlot] = 0;
      character.stashFlags[collectionSlot] = false;
      character.stashExpiry[collectionSlot] = -1L;
      KhanhNguyen9872.sendMessage("Chúc mừng bạn đã tạo thành công " + describeItem(resultId) + ".");
    } else {
      character.collectionLevels[collectionSlot]++;
      KhanhNguyen9872.sendMessage("Chúc mừng bạn đã nâng cấp " + describeItem(resultId) + " lên cấp " + (character.collectionLevels[collectionSlot] & 0xFF) + ".");
    }
    markDirty();
    refreshState();
    return true;
  }

    /**
     * Fragment item id to collection item id; -1 when the item is not a fragment.
     */
    private static int getFusionResult(int itemId) {
    switch (itemId) {
      // Fusion table: source item id → resulting item id.
      case 733: return 746;
      case 734: return 747;
      case 735: return 712;
      case 736: return 713;
      case 737: return 748;
      case 738: return 752;
      case 739: return 751;
      case 740: return 750;
      case 741: return 749;
      case 760: return 753;
      case 761: return 754;
      case 762: return 715;
      case 763: return 716;
      case 764: return 755;
      case 765: return 759;
      case 766: return 758;
      case 767: return 757;
      case 768: return 756;
    }
    return -1;
  }

    /**
     * Set of a collection piece: 1 or 2, 0 for none.
     */
    private static int getCardTier(int itemId) {
    switch (itemId) {
      // Set an item belongs to: 1 or 2, 0 for none.
      case 712: case 713: case 746: case 747: case 748: case 749: case 750: case 751: case 752: return 1;
      case 715: case 716: case 753: case 754: case 755: case 756: case 757: case 758: case 759: return 2;
    }
    return 0;
  }

    /**
     * First index whose id, read unsigned, equals id; -1 if none.
     */
    private static int indexOfShort(short[] ids, int id) {
    for (int b = 0; b < ids.length; b++) {
      if ((ids[b] & 0xFFFF) == id) {
        return b;
      }
    }
    return -1;
  }

    /**
     * Empties one slot of a six-array slot group; out-of-range slots are ignored.
     */
    private static void clearSlot(short[] ids, short[] counts, boolean[] locked, byte[] levels, byte[] flags, long[] expiry, int slot) {
    if (slot < 0 || slot >= ids.length) {
      return;
    }
    ids[slot] = -1;
    counts[slot] = 0;
    locked[slot] = false;
    levels[slot] = 0;
    flags[slot] = 0;
    expiry[slot] = -1L;
  }

    private static boolean isLowRank(int itemId) throws Exception {
    int type = Inventory.itemType(itemId);
    return (type >= 0 && type <= 9) ? true : false;
  }

    private static String describeItem(int rawId) throws Exception {
    return Inventory.itemName(rawId);
  }

    /**
     * Sends HP as bag info and, once a slot is entered, the full player info again as -30 with its
     * first byte set to 115.
     */
    static void sendRefresh() throws Exception {
    sendBagInfo();
    if (sendingEnabled) {
      byte[] playerInfo = buildPlayerInfo();
        playerInfo[0] = 115;
        enqueuePacket((byte)-30, playerInfo);
    }
  }

    /**
     * Handles code 16, a tap on a slot of the shown table, routed by currentMode: store and
     * retrieve give reward bags, item mode asks for a quantity, modes 1 and 2 handle collection
     * and costumes, 5 and 6 open awakening screens. In MODE_IDLE the box slot moves to the first
     * free bag slot with its gem and skill rows, and code 16 echoes both slots.
     */
    private static void moveToInventory(byte[] data) throws Exception {
    if (data == null || data.length == 0)
      return;
    Character character = accounts[currentIndex];
    int slot = data[0] & 0xFF;
    if (currentMode == MODE_STORE || currentMode == MODE_RETRIEVE) {
      LunarNewYearEvent.giveRewardBag(slot, (currentMode == MODE_RETRIEVE));
      return;
    }
    if (currentMode == MODE_ITEM) {
      BattleMenu.promptQuantity(slot);
      return;
    }
    if (currentMode == MODE_ALT) {
      enhanceOutfit(character, slot);
      return;
    }
    if (currentMode == 2) {
      changeOutfit(character, slot);
      return;
    }
    if (currentMode == 5) {
      BattleMenu.showAwakeningUpgrade(slot);
      return;
    }
    if (currentMode == 6) {
      BattleMenu.showAwakeningLevelUp(slot);
      return;
    }
    int bagSlot = findEmptySlot(character.itemIds);
    if (slot >= character.tempIds.length || character.tempIds[slot] < 0 || bagSlot < 0) {
        KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
      return;
    }
    character.itemIds[bagSlot] = character.tempIds[slot];
    character.itemCounts[bagSlot] = character.tempCounts[slot];
    character.itemLocked[bagSlot] = character.tempLocked[slot];
    character.slotLevels[bagSlot] = character.tempLevels[slot];
    character.itemFlagsB[bagSlot] = character.tempFlags[slot];
    character.itemExpiry[bagSlot] = character.boxExpiry[slot];
    copyGemSlot(character.boxGemCounts, character.boxGemKeys, character.boxGemValues, slot, character.slotCounts, character.slotTypes, character.slotValues, bagSlot);
    copySkillSlot(character.tempSkillFlags, character.tempSkillIds, character.tempSkillLevels, slot, character.indexQueueCount, character.mapPacketKinds, character.bagSkillLevels, bagSlot);
    character.tempIds[slot] = -1;
    character.tempCounts[slot] = 0;
    character.tempLocked[slot] = false;
    character.tempLevels[slot] = 0;
    character.tempFlags[slot] = 0;
    character.boxExpiry[slot] = -1L;
    clearGemSlot(character.boxGemCounts, character.boxGemKeys, character.boxGemValues, slot);
    clearSkillSlot(character.tempSkillFlags, character.tempSkillIds, character.tempSkillLevels, slot);
    dirty = true;
    saveAccounts();
    enqueuePacket((byte)16, new byte[] { (byte)slot, (byte)bagSlot });
  }

    /**
     * Handles code 17. In MODE_IDLE only, it moves a bag slot into the first free box slot with
     * its gem and skill rows, clears the bag slot, saves and echoes both slots.
     */
    private static void moveFromInventory(byte[] data) throws Exception {
    if (data == null || data.length == 0)
      return;
    if (currentMode != MODE_IDLE) {
        KhanhNguyen9872.sendMessage("Chỉ rương đồ mới có thể cất vật phẩm từ hành trang.");
      return;
    }
    Character character = accounts[currentIndex];
    int bagSlot = data[0] & 0xFF;
    int chestSlot = findEmptySlot(character.tempIds);
    if (bagSlot >= character.itemIds.length || character.itemIds[bagSlot] < 0 || chestSlot < 0) {
        KhanhNguyen9872.sendMessage("Rương không còn chỗ trống.");
      return;
    }
    character.tempIds[chestSlot] = character.itemIds[bagSlot];
    character.tempCounts[chestSlot] = character.itemCounts[bagSlot];
    character.tempLocked[chestSlot] = character.itemLocked[bagSlot];
    character.tempLevels[chestSlot] = character.slotLevels[bagSlot];
    character.tempFlags[chestSlot] = character.itemFlagsB[bagSlot];
    character.boxExpiry[chestSlot] = character.itemExpiry[bagSlot];
    copyGemSlot(character.slotCounts, character.slotTypes, character.slotValues, bagSlot, character.boxGemCounts, character.boxGemKeys, character.boxGemValues, chestSlot);
    copySkillSlot(character.indexQueueCount, character.mapPacketKinds, character.bagSkillLevels, bagSlot, character.tempSkillFlags, character.tempSkillIds, character.tempSkillLevels, chestSlot);
    Inventory.clearSlot(character, bagSlot);
    dirty = true;
    saveAccounts();
    enqueuePacket((byte)17, new byte[] { (byte)bagSlot, (byte)chestSlot });
  }

    /**
     * Handles code 11, using a bag item. After the busy, trade, level, expiry and class checks,
     * handlers are tried in order and the first returning true ends the use; the built-in potion,
     * buff and crystal cases run last. An expired item is removed instead of used.
     */
    private static void useItem(byte[] data) throws Exception {
    if (data == null || data.length == 0)
      return;
    Character character = accounts[currentIndex];
    if (character.busy)
      return;
    if (ServerMessageHandler.isTrading()) {
        KhanhNguyen9872.sendMessage("Không thể thực hiện khi đang giao dịch.");
      return;
    }
    int slot = data[0] & 0xFF;
    if (slot >= character.itemIds.length || character.itemIds[slot] < 0)
      return;
    int itemId = character.itemIds[slot] & 0xFFFF;
    if (character.level < Inventory.itemLevel(itemId))
      return;
    if (isDue(character.itemExpiry[slot], System.currentTimeMillis())) {
      Inventory.removeItem(slot, 1);
      return;
    }
    // Class 0 or 1 must equal the character's gender byte; any other class is usable by all.
    int itemClass = Inventory.itemClass(itemId);
    if (itemClass != 0 && itemClass != 1)
      itemClass = -1;
    if (itemClass != -1 && itemClass != (character.gender & 0xFF))
      return;
    if (QuestManager.handleUseItem(slot, itemId))
      return;
    if (RewardDispatcher.dispatch(slot, itemId))
      return;
    if (ItemCraftHandler.useItem(slot, itemId))
      return;
    if (ItemUseHandler.useItem(slot, itemId))
      return;
    if (ItemUsage.useItem(slot, itemId))
      return;
    if (SpecialItemHandler.useItem(slot, itemId))
      return;
    if (ItemActions.useItem(slot, itemId))
      return;
    if (SummerEvent.handleItem(slot, itemId))
      return;
    if (WomenDayEvent.handleItem(slot, itemId))
      return;
    if (KoroKingEvent.handleItem(slot, itemId))
      return;
    if (MidAutumnEvent.handleItem(slot, itemId))
      return;
    if (Fishing.handleAction(slot, itemId))
      return;
    if (upgradeCollection(slot, itemId))
      return;
    if (SkillManager.learnSkill(slot, itemId))
      return;
    if (EventCalendar.isEvent1Active() && LunarNewYearEvent.handleItemUse(slot, itemId))
      return;
    if (EventItemUse.useItem(slot, itemId))
      return;
    if (SkillManager.usePointItem(slot, itemId))
      return;
    if (Inventory.handleBagItem(slot, itemId))
      return;
    if (BattleMenu.useExtraAttempts(slot, itemId))
      return;
    if (Inventory.isSpecialItem(slot))
      return;
    int type = Inventory.itemType(itemId);
    if (type == 25 && itemId == 231) {
      QuestManager.startBoatTrip(itemId);
      return;
    }
    if (type == 22) {
      useCrystalCombo();
      return;
    }
    // HP potions start effect 21 with the potion's amount instead of changing HP here.
    if (type == 16) {
      int amount = getHpPotionAmount(itemId);
      // Refused once HP is already at max HP.
      if (amount <= 0 || character.hp >= SkillManager.getMaxHp(character))
        return;
      EffectManager.setEffect(21, 3000L, amount);
      Inventory.removeItem(slot, 1);
      sendItemUsed(slot);
      return;
    }
    if (type == 17) {
      int amount = getMpPotionAmount(itemId);
      if (amount <= 0)
        return;
      // MP is capped at max MP.
      character.mp = Math.min(SkillManager.getMaxMp(character), character.mp + amount);
      Inventory.removeItem(slot, 1);
      sendByteInt((byte)-121, character.mp);
      sendItemUsed(slot);
      dirty = true;
      saveAccounts();
      return;
    }
    if (type == 18) {
      int[] buff = getTimedBuffConfig(itemId);
      if (buff == null)
        return;
      EffectManager.setEffect(buff[0], buff[1], buff[2]);
      // Buff items consume the whole stack.
      Inventory.removeItem(slot, character.itemCounts[slot] & 0xFFFF);
      QuestManager.onStepThree(itemId);
    }
  }

    /**
     * HP amount per potion id; 0 for other items.
     */
    private static int getHpPotionAmount(int itemId) {
    if (itemId == 13)
      return 25;
    if (itemId == 14)
      return 90;
    if (itemId == 15)
      return 230;
    if (itemId == 16)
      return 400;
    if (itemId == 17)
      return 650;
    if (itemId == 565)
      return 1500;
    return 0;
  }

    /**
     * MP amount per potion id; 0 for other items.
     */
    private static int getMpPotionAmount(int itemId) {
    if (itemId == 18)
      return 150;
    if (itemId == 19)
      return 500;
    if (itemId == 20)
      return 1000;
    if (itemId == 21)
      return 2000;
    if (itemId == 22)
      return 3500;
    if (itemId == 566)
      return 5000;
    return 0;
  }

    /**
     * Buff settings per item as {effect id, second setEffect argument, value}, passed straight to
     * EffectManager.setEffect; null for other items.
     */
    private static int[] getTimedBuffConfig(int itemId) {
    if (itemId == 23)
      return new int[] { 0, 1800000, 3 };
    if (itemId == 24)
      return new int[] { 1, 1800000, 20 };
    if (itemId == 25)
      return new int[] { 2, 1800000, 30 };
    if (itemId == 26)
      return new int[] { 3, 1800000, 40 };
    if (itemId == 27)
      return new int[] { 4, 1800000, 50 };
    if (itemId == 29)
      return new int[] { 28, 1800000, 60 };
    if (itemId == 30)
      return new int[] { 28, 259200000, 60 };
    if (itemId == 249)
      return new int[] { 3, 259200000, 40 };
    if (itemId == 250)
      return new int[] { 4, 259200000, 50 };
    if (itemId == 409)
      return new int[] { 30, 86400000, 75 };
    if (itemId == 410)
      return new int[] { 31, 86400000, 90 };
    if (itemId == 567)
      return new int[] { 35, 86400000, 120 };
    return null;
  }

    /**
     * Code 11 with the slot, move speed, maximum HP, maximum MP and two zero shorts.
     */
    private static void sendItemUsed(int slot) throws Exception {
    Character character = accounts[currentIndex];
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16);
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    dataOutputStream.writeByte(slot);
    dataOutputStream.writeByte(ItemStats.getStats(character).moveSpeed);
    dataOutputStream.writeInt(SkillManager.getMaxHp(character));
    dataOutputStream.writeInt(SkillManager.getMaxMp(character));
    dataOutputStream.writeShort(0);
    dataOutputStream.writeShort(0);
    dataOutputStream.flush();
    enqueuePacket((byte)11, byteArrayOutputStream.toByteArray());
  }

    /**
     * Combines items 222 to 228, one of each, into item 420, 421 or 422 by the character's job
     * byte: 0 to 2 gives tier 1, 3 to 4 tier 2, 5 to 6 tier 3, anything else nothing. Only on maps
     * 1, 27 and 72 and with a free bag slot.
     */
    private static void useCrystalCombo() throws Exception {
    Character character = accounts[currentIndex];
    if (!isSpecialKind(character.mapId)) {
      sendCommand("Hãy vào trường trước khi sử dụng ngọc rồng.");
      return;
    }
    int tier = ((character.entityY & 0xFF) <= 2) ? 1 : (((character.entityY & 0xFF) <= 4) ? 2 : (((character.entityY & 0xFF) <= 6) ? 3 : 0));
    if (tier == 0)
      return;
    int[] ingredientSlots = new int[7];
    for (int n = 0; n < ingredientSlots.length; n++) {
      int ingredientId = 222 + n;
      ingredientSlots[n] = -1;
      for (int b1 = 0; b1 < character.itemIds.length; b1++) {
        if ((character.itemIds[b1] & 0xFFFF) == ingredientId && (character.itemCounts[b1] & 0xFFFF) > 0) {
          ingredientSlots[n] = b1;
          break;
        }
      }
      if (ingredientSlots[n] < 0)
        return;
    }
    if (findEmptySlot(character.itemIds) < 0)
      return;
    int startIndex = getCurrentIndex();
    enqueuePacket((byte)-30, new byte[] { -58 });
    // Sleeps 1.5 s on the calling thread after sending -58, then gives up if the active slot
    // changed meanwhile.
    Thread.sleep(1500L);
    // Give up if the state changed while waiting.
    if (startIndex != getCurrentIndex())
      return;
    if (Inventory.addItem(419 + tier, 1, true, (byte)0, (byte)tier) < 0)
      return;
    for (int b = 0; b < ingredientSlots.length; b++)
      Inventory.removeItem(ingredientSlots[b], 1);
  }

    /**
     * Slot list format: a count byte, then Inventory.writeSlot per slot; a null expiry array
     * writes -1 for every slot.
     */
    private static void writeSlots(DataOutputStream out, short[] ids, short[] counts, boolean[] locked, byte[] levels, byte[] flags, long[] expiry) throws Exception {
    out.writeByte(ids.length);
    for (int b = 0; b < ids.length; b++)
      Inventory.writeSlot(out, ids[b], counts[b], locked[b], levels[b], flags[b], (expiry == null) ? -1L : expiry[b]);
  }

    /**
     * First slot with a negative id, or -1 when all are used.
     */
    static int findEmptySlot(short[] ids) {
    for (int b = 0; b < ids.length; b++) {
      if (ids[b] < 0)
        return b;
    }
    return -1;
  }

    /**
     * Moves occupied slots to the front in their original order, with their gem and skill rows,
     * and clears the vacated ones: A, empty, B, empty, C becomes A, B, C, empty, empty.
     */
    private static void compactSlots(short[] ids, short[] counts, boolean[] locked, byte[] levels, byte[] flags, long[] expiry, byte[] gemCounts, byte[][] gemLevels, int[][] gemCosts, byte[] skillCounts, short[][] skillValues, byte[][] skillQuality) {
    int b1;
    int b2 = 0;
    for (b1 = 0; b1 < ids.length; b1++) {
      if (ids[b1] >= 0) {
        if (b2 != b1) {
          ids[b2] = ids[b1];
          counts[b2] = counts[b1];
          locked[b2] = locked[b1];
          levels[b2] = levels[b1];
          flags[b2] = flags[b1];
          expiry[b2] = expiry[b1];
          copyGemSlot(gemCounts, gemLevels, gemCosts, b1, gemCounts, gemLevels, gemCosts, b2);
          copySkillSlot(skillCounts, skillValues, skillQuality, b1, skillCounts, skillValues, skillQuality, b2);
          ids[b1] = -1;
          counts[b1] = 0;
          locked[b1] = false;
          levels[b1] = 0;
          flags[b1] = 0;
          expiry[b1] = -1L;
          clearGemSlot(gemCounts, gemLevels, gemCosts, b1);
          clearSkillSlot(skillCounts, skillValues, skillQuality, b1);
        }
        b2++;
      }
    }
  }

    /**
     * Restarts both round-robin cursors at slot 0.
     */
    static void resetCounters() {
    indexA = 0;
    indexB = 0;
  }

    /**
     * Caps how many mobs a single tick visits at 8.
     */
    static int clampToEight(int value) {
    return (value < 8) ? value : 8;
  }

    /**
     * Returns the cursor, or 0 if it no longer fits the arrays, and moves it one step with
     * wrap-around: with length 3 a cursor of 2 returns 2 and becomes 0.
     */
    static int nextIndexA(int length) {
    int index = validIndex(indexA, length);
    indexA = advanceIndex(index, length);
    return index;
  }

    static int nextScanIndex(int length) {
    int index = validIndex(indexB, length);
    indexB = advanceIndex(index, length);
    return index;
  }

    private static int validIndex(int index, int length) {
    return (length <= 0 || index < 0 || index >= length) ? 0 : index;
  }

    /**
     * Next cursor value, wrapping to 0 at length; lengths 0 and 1 always give 0.
     */
    private static int advanceIndex(int index, int length) {
    return (length <= 1) ? 0 : (++index >= length ? 0 : index);
  }

    /**
     * Respawns up to 8 mobs per tick, continuing from the last slot checked. A dead mob whose
     * respawn time has passed gets full HP, a 3 s attack delay and a fresh multiplier roll, and
     * the client gets code -5.
     */
    private static void restoreCharges() {
    if (cellValues == null || cooldownUntil == null)
      return;
    long l = System.currentTimeMillis();
    int i = clampToEight(cellValues.length);
    while (i-- > 0) {
      int j = nextIndexA(cellValues.length);
      if (cellValues[j] <= 0 && cooldownUntil[j] > 0L && l >= cooldownUntil[j]) {
        cellValues[j] = capacities[j];
        cooldownUntil[j] = 0L;
        entityExpireAt[j] = l + 3000L;
        if (chargeLocked != null)
          chargeLocked[j] = 0;
        ClanTerritory.setSlotTypeLevel(accounts[currentIndex].mapId, j, cellValues[j]);
        try {
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(7);
          DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
          dataOutputStream.writeByte(j);
          dataOutputStream.writeByte(0);
          // Tiers 1 and 2 are reported as tier 0, and the maximum HP sent is divided by 10 for
          // tier 1 and by 100 for tier 2 (except types 69 and 71), at least 1: tier 2 with 250000
          // HP sends 2500.
          int k = entityFlags[j] & 0xFF;
          if (k == 1 || k == 2) {
            k = 0;
          }
          dataOutputStream.writeByte(k);
          int m = capacities[j];
          if (entityFlags[j] == 1) {
              m /= 10;
          } else if (entityFlags[j] == 2 
                     && categories[j] != 69 
                     && categories[j] != 71) {
              m /= 100;
          }
          dataOutputStream.writeInt(Math.max(1, m));
          dataOutputStream.flush();
          enqueuePacket((byte)-5, byteArrayOutputStream.toByteArray());
        } catch (Exception exception) {}
      }
    }
  }

	// Lets living cells in range hit the active account; each hit (or -1 for a miss) is sent as packet -3.
	static void runTurn() {
		if (cellValues != null && entityExpireAt != null && accounts != null && accounts.length != 0) {
			// Range is measured from the current account's position, but HP is taken from
			// currentPlayerOrBot(). The two may be different accounts.
			Character current = accounts[currentIndex];
			Character target = currentPlayerOrBot();
			if (target.dead) {
				return;
			}
			ItemStats.StatSummary saveSlot = null;
			try {
				saveSlot = ItemStats.getStats(target);
			} catch (Exception e) {
			}
			long currentTimeMillis = System.currentTimeMillis();
			// Up to 8 mobs per tick, resuming where the previous tick stopped. A mob attacks when
			// alive, not type 0 or an elite boss, past its 3 s delay, in range of the account's
			// position, and no blocking effect is active.
			int budget = clampToEight(cellValues.length);
			while (budget-- > 0) {
				int cell = nextScanIndex(cellValues.length);
				if (cellValues[cell] > 0 && (categories[cell] & 0xFF) != 0 && !BossSpawn.isEliteBoss(categories[cell] & 0xFF)
						&& currentTimeMillis >= entityExpireAt[cell]
						&& CombatMath.isInAttackRange(entityVisible[cell], categories[cell] & 0xFF, entityX[cell], entityY[cell],
								current.posX, current.posY)
						&& !EffectManager.hasBlockingEffect()) {
					entityExpireAt[cell] = currentTimeMillis + 3000L;
					// Damage rolls between 90% and 100% of the base: base 200 gives min 180 and
					// nextRandom(21), so 180 to 200.
					int base = delays[cell];
					int min = base - base / 10;
					int damage = adjustDamage(cell, min + nextRandom(Math.max(1, base - min + 1)), saveSlot);
					// A negative result is a miss, sent with -1 as the damage.
					if (damage < 0) {
						try {
							ByteArrayOutputStream b = new ByteArrayOutputStream(15);
							DataOutputStream d = new DataOutputStream(b);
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
					// Damage is capped at remaining HP, so HP never drops below 0.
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
					// At 0 HP the defeat handlers may take over; otherwise the target is marked
					// dead, the death sequence is sent, and this tick's attacks end.
					if (target.hp <= 0) {
						target.hp = 0;
						try {
							if (FlagChecks.handlesDefeat()) {
								markDirty();
								autoSave(60000L);
								return;
							}
							if (shouldSkipRecovery(current)) {
								markDirty();
								autoSave(60000L);
								return;
							}
						} catch (Exception e) {
						}
						target.dead = true;
						try {
							QuestManager.checkStageTimeout();
							sendLoginData(target);
						} catch (Exception e) {
						}
					}
					markDirty();
					autoSave(60000L);
					if (target.dead) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Applies the target's stats to raw damage: subtracts expBonus, applies the damage coefficient
	 * and the stat modifiers with the mob's cached multiplier, then rolls a miss. Returns -1 for a
	 * miss, else at least 1; without stats the raw damage is returned unchanged.
	 */
	private static int adjustDamage(int idx, int dmg, ItemStats.StatSummary saveSlot) {
		if (saveSlot == null) {
			return dmg;
		} else {
			dmg -= saveSlot.expBonus;
			dmg = CombatMath.calculateDamageCoefficient(dmg, EffectManager.hasEffectOfType(37), saveSlot.skillCooldownBonus);
			dmg = CombatMath.applyStatModifiers(
					dmg, rollCached(idx), saveSlot.strength, saveSlot.dexterity, saveSlot.intelligence,
					saveSlot.earthResist, saveSlot.holyResist, saveSlot.darkResist, saveSlot.fireResist,
					saveSlot.iceResist, saveSlot.lightningResist
			);

			boolean isMissed = CombatMath.missAndDodge(
					nextRandom((buffer[idx] & 0xFF) * 10 + 100),
					nextRandom(saveSlot.minDamage + 100),
					EffectManager.hasEffectOfType(7)
			);
			if (isMissed) {
				return -1;
			} else {
				return dmg <= 0 ? 1 : dmg;
			}
		}
	}

	/**
	 * Rolls the mob's multiplier 1 to 3 once and keeps it until respawn; 1 when the slot is out of
	 * range.
	 */
	private static int rollCached(int idx) {
		if (chargeLocked != null && idx >= 0 && idx < chargeLocked.length) {
			if (chargeLocked[idx] == 0) {
				chargeLocked[idx] = (byte) randomInRange(1, 3);
			}

			return chargeLocked[idx] & 0xFF;
		} else {
			return 1;
		}
	}

	// Linear congruential generator whose state is kept in the current player's quest flags.
	static int nextRandom(int bound) {
		if (bound <= 1) {
			return 0;
		} else {
			Character currentPlayer = currentPlayer();
			int prev = currentPlayer.questFlags[53];
			// An unseeded state (0) starts from the player name's hash, so each character has its
			// own sequence; the state lives in quest flag 53 and is saved with the character.
			if (prev == 0) {
				prev = currentPlayer.playerName.hashCode() ^ 0x4E534F;
			}

			prev = prev * 1103515245 + 12345;
			currentPlayer.questFlags[53] = prev;
			markDirty();
			// The sign bit is masked off before the modulo, so the result is 0 to bound - 1. Each
			// call advances the state and marks the account dirty; bound 0 or 1 returns 0 without
			// advancing.
			int out = (prev & Integer.MAX_VALUE) % bound;
			return out;
		}
	}

	/**
	 * Inclusive range: randomInRange(1, 3) returns 1, 2 or 3; min >= max returns max without
	 * drawing.
	 */
	static int randomInRange(int min, int max) {
		if (min >= max) {
			return max;
		} else {
			int r = nextRandom(max + 1 - min) + min;
			return r;
		}
	}

	/**
	 * Current map id of the active character.
	 */
	static int getSlot() {
		return currentPlayer().mapId;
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

	/**
	 * Player id sent to the client: currentIndex + 1.
	 */
	static int getCurrentIndex() {
		return currentIndex + 1;
	}

	// The zone (sub-area) of the current map the player is in.
	static int getZoneId() throws Exception {
		return ServerMessageHandler.getZoneSlot();
	}

	// Counts the slot entries since connect, so it changes with every entry into the world.
	static int sessionId() {
		return loadCount;
	}

	static int getSize() {
		loadAccounts();
		return slotCount();
	}

	/**
	 * Name for a 1-based slot number; empty outside the listed slots.
	 */
	static String getName(int idx) {
		loadAccounts();
		String name;
		int index = idx - 1;
		if (0 <= index && index < slotCount()) {
			name = accounts[index].playerName;
		} else {
			name = "";
		}

		return name;
	}

	static int getPosX() {
		return currentPlayer().posX;
	}

	static int getPosY() {
		return currentPlayer().posY;
	}

	/**
	 * True when the current map has an entry of type dist within radius pixels of the player.
	 * Walks the unwidened map info: header, name, zone, x, y, 8-byte waypoints, 23-byte mobs;
	 * entries follow only when the next count byte is 0. Example: radius 50 gives 2500, and an
	 * entry 30 across and 40 down matches exactly.
	 */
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
			// The byte after the mob records must be 0; the entry count follows it.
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

	/**
	 * Finds the first 6-byte entry whose last byte equals type and fills outEntry with its index,
	 * x (bytes 1 and 2), y (bytes 3 and 4) and first byte.
	 */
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

			int entryType = map[pos + 6 - 1] & 0xFF;
			if (entryType == type) {
				if (outEntry != null && outEntry.length >= 4) {
					outEntry[0] = i;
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

	/**
	 * The accessors below return neutral values (0, false or -1) when the arrays are missing or
	 * the index is out of range, so callers need no checks of their own.
	 */
	static int getCellCount() {
		return cellValues == null ? 0 : cellValues.length;
	}

	static boolean isCellActive(int i) {
		if (cellValues != null && 0 <= i && i < cellValues.length && cellValues[i] > 0) {
			return true;
		}
		return false;
	}

	static int getCellHealth(int i) {
		return cellValues != null && 0 <= i && i < cellValues.length ? cellValues[i] : 0;
	}

	static int getTerrain(int id) {
		return buffer != null && 0 <= id && id < buffer.length ? buffer[id] & 0xFF : 0;
	}

	static int getTerrainAlt(int idx) {
		return entityFlags != null && 0 <= idx && idx < entityFlags.length ? entityFlags[idx] & 0xFF : 0;
	}

	static boolean isRevealed(int idx) {
		if (entityVisible != null && 0 <= idx && idx < entityVisible.length && entityVisible[idx]) {
			return true;
		}
		return false;
	}

	static int getFlagByte(int idx) {
		return categories != null && 0 <= idx && idx < categories.length ? categories[idx] & 0xFF : -1;
	}

	static int getCellPosX(int idx) {
		return entityX != null && 0 <= idx && idx < entityX.length ? entityX[idx] : 0;
	}

	static int getCellPosY(int idx) {
		return entityY != null && 0 <= idx && idx < entityY.length ? entityY[idx] : 0;
	}

	static int getDelay(int idx) {
		return delays != null && 0 <= idx && idx < delays.length ? Math.max(0, delays[idx]) : 0;
	}

	/**
	 * Nearest gate of map radius to (px, py) as {target map, centre x, centre y, destination x,
	 * destination y}, or null when there is none.
	 */
	static int[] findNearestEntry(int radius, int px, int py) {
		int[] res = new int[5];
		return fillNearest(radius, px, py, res) ? res : null;
	}

	/**
	 * Squared distance is kept in long so large coordinates cannot overflow; gates leading back to
	 * the same map or above map 176 are skipped, and any read error gives false.
	 */
	private static boolean fillNearest(int radius, int px, int py, int[] nearest) {
		if (nearest != null && nearest.length >= 5) {
			try {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(loadOfflineResource('w', radius))
				);
				int n = in.readUnsignedByte();
				long bestD = Long.MAX_VALUE;
				boolean present = false;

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

	/**
	 * First header byte of the current mob table, unsigned.
	 */
	static int getVersionMajor() {
		return expBoostLevel & 0xFF;
	}

	static int getVersionMinor() {
		return mobTableTypeB & 0xFF;
	}

	/**
	 * Map width in pixels, tiles times 24; 0 without a tile grid.
	 */
	static int getWidthPixels(int idx) throws Exception {
		byte[] data = mapData.find(idx);
		if (data != null && data.length >= 1) {
			int v = (data[0] & 0xFF) * 24;
			return v;
		} else {
			return 0;
		}
	}

	/**
	 * Decides whether a move with the given action to (offsetX, offsetY) is refused. It is allowed
	 * when the tile one pixel above matches the action's type or the point is within 100 px of a
	 * gate. It is refused at the map edges, on the bottom row for action 4, or on the action's
	 * door or bridge tiles; errors count as not blocked.
	 */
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
				// Example: on a map 50 tiles wide, pixel (100, 60) is tile column 4, row 2, at
				// byte 2 + 2*50 + 4 = 106.
				int i = 2 + cy * w + cx;
				int v = i >= data.length ? 1000 : data[i] & 0xFF;
				return v;
			} else {
				return 1000;
			}
		} else {
			return 1000;
		}
	}

	/**
	 * Action tile types: 1 matches 19, 2 matches 19 or 134, 3 matches 25, 4 matches 76 or 77;
	 * other actions never match.
	 */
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

	/**
	 * True when the point lies within k pixels of any gate rectangle of map idx; read errors count
	 * as outside.
	 */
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

	/**
	 * Scans down the tile column under offsetX from offsetY's row and returns the pixel top of the
	 * first solid or ledge tile. Example: at y 100 the scan starts in row 4, and a solid tile in
	 * row 7 returns 168. With none it returns the last pixel row, h*24 - 1; without a grid,
	 * offsetY + 24.
	 */
	static int findGroundRow(int idx, int offsetX, int offsetY) throws Exception {
		byte[] data = mapData.find(idx);
		if (data != null && data.length >= 2) {
			int w = data[0] & 0xFF;
			int h = data[1] & 0xFF;
			if (w <= 0 || h <= 0) {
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

			// mobTableTypeB selects which solid-tile table is used. Values other than 1 to 4 make
			// no tile solid.
			int type = mobTableTypeB & 0xFF;

			for (int y = y0; y < h; y++) {
				int i = 2 + y * w + x;
				if (i >= data.length) {
					break;
				}

				int cell = data[i] & 0xFF;
				if (isSolidTile(type, cell)) {
					return y * 24;
				}

				if (isLedgeTile(idx, x, y)) {
					return y * 24;
				}
			}

			return h * 24 - 1;
		} else {
			return Math.max(0, offsetY + 24);
		}
	}

	/**
	 * Solid tile values for each of the four tile sets that mobTableTypeB selects.
	 */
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

	/**
	 * Extra ground cells on maps 139, 147 and 148, all on the diagonal where column equals row.
	 */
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

	/**
	 * True when the tile at the point is standable for the current tile set; negative coordinates,
	 * a missing grid and errors give false.
	 */
	static boolean canStandAt(int offsetX, int offsetY) {
		if (offsetX >= 0 && offsetY >= 0) {
			try {
				byte[] data = mapData.find(getSlot());
				if (data != null && data.length >= 2) {
					// mobTableTypeB is passed as the action, so only the tile types listed for that
					// value count as standable.
					if (isTileType(data, mobTableTypeB & 0xFF, offsetX, offsetY)) {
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

	/**
	 * Code -26 carrying one UTF string.
	 */
	static void sendMessage(String message) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF(message);
		d.flush();
		enqueuePacket((byte) -26, b.toByteArray());
	}

	/**
	 * Code -24 carrying one UTF string.
	 */
	static void sendCommand(String command) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF(command);
		d.flush();
		enqueuePacket((byte) -24, b.toByteArray());
	}

	/**
	 * Code 53 with two UTF strings, a title and its text.
	 */
	static void sendNamedPair(String key, String value) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream(key.length() + value.length() + 8);
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF(key);
		d.writeUTF(value);
		d.flush();
		enqueuePacket((byte) 53, b.toByteArray());
	}

	/**
	 * Code -21 with two UTF strings.
	 */
	static void sendLabeledPair(String label, String value) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream(label.length() + value.length() + 8);
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF(label);
		d.writeUTF(value);
		d.flush();
		enqueuePacket((byte) -21, b.toByteArray());
	}

	/**
	 * Code -23 with an int id and a UTF string.
	 */
	static void sendNpcChat(int id, String text) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream(text.length() + 8);
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(id);
		d.writeUTF(text);
		d.flush();
		enqueuePacket((byte) -23, b.toByteArray());
	}

	/**
	 * Code 92 with a UTF string and a short.
	 */
	static void sendTextShort(String text, int value) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream(text.length() + 8);
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF(text);
		d.writeShort(value);
		d.flush();
		enqueuePacket((byte) 92, b.toByteArray());
	}

    /**
     * Code 107 (0x6B) with a kind byte and a UTF text; null text gets a default prompt.
     */
    static void sendNotice(int kind, String text) throws Exception {
    	if (text == null) text = "Xác nhận thao tác";
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(text.length() + 4);
    	DataOutputStream dos = new DataOutputStream(baos);
    	dos.writeByte(kind);
    	dos.writeUTF(text);
    	dos.flush();
    	enqueuePacket((byte) 0x6B, baos.toByteArray());
     }

    /**
     * Code 126 (0x7E) with one byte: 0 when enabled, 1 when not.
     */
    static void sendToggle(boolean enabled) {
    	enqueuePacket((byte) 0x7E, new byte[] {(byte) (enabled ? 0 : 1)});
    }

    /**
     * Code 125 (0x7D): two zero bytes, the player id, skill, target and two argument bytes.
     */
    static void sendSkillUse(int skill, int target, int arg1, int arg2) throws Exception {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(14);
    	DataOutputStream dos = new DataOutputStream(baos);
    	dos.writeByte(0);
    	dos.writeByte(0);
    	dos.writeInt(KhanhNguyen9872.getCurrentIndex());
    	dos.writeShort(skill);
    	dos.writeInt(target);
    	dos.writeByte(arg1);
    	dos.writeByte(arg2);
    	dos.flush();
    	enqueuePacket((byte) 0x7D, baos.toByteArray());
    }

    /**
     * Code 122 (0x7A) starting with 1, then kind, slot, x, a y byte and a value.
     */
    static void sendSlotAction(int kind, int slot, int x, int y, int value) throws Exception {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
    	DataOutputStream dos = new DataOutputStream(baos);
    	dos.writeByte(1);
    	dos.writeByte(kind);
    	dos.writeShort(slot);
    	dos.writeShort(x);
    	dos.writeByte(y);
    	dos.writeShort(value);
    	dos.flush();
    	enqueuePacket((byte) 0x7A, baos.toByteArray());
    }

    /**
     * Big-endian unsigned 16-bit read: bytes 0x01 and 0x02 give 258.
     */
    private static int readUnsignedShort(byte[] data, int offset) {
    	return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static void writeShort(byte[] data, int offset, short value) {
    	data[offset] = (byte) (value >> 8);
    	data[offset + 1] = (byte) value;
    }

    /**
     * Packet resource path: id 3 becomes /offline/p003.bin.
     */
    private static byte[] loadPacketData(int id) throws Exception {
    	return readResource("/offline/p" + formatIdPadded(id) + ".bin");
    }

    /**
     * Loads a static packet, replaces its byte 1 and, for packet 4 only, widens its mob count.
     */
    private static byte[] loadStaticPacket(int id, byte value) throws Exception {
    	byte[] data = loadPacketData(id);
    	if (data.length < 2) throw new Exception("short static packet " + id);
    	data[1] = value;
    	return id == 4 ? patchUpdateMap(data) : data;
    }

    // Walks the stored UPDATE_MAP payload and widens the one-byte mob count into a short.
    private static byte[] patchUpdateMap(byte[] source) throws Exception {
    	// After two header bytes the payload holds a count of UTF strings, then NPCs (a UTF name,
    	// 6 bytes, and menus of UTF choices), then the mob count. The output is one byte longer: a
    	// count byte of 5 becomes the two bytes 0 and 5.
    	int offset = 2;
    	if (offset >= source.length) throw new Exception("short UPDATE_MAP");
    	int jumps = source[offset++] & 0xFF;

    	for (int i = 0; i < jumps; i++) {
    		offset = skipUtfString(source, offset);
    	}

    	if (offset >= source.length) throw new Exception("short UPDATE_MAP npcs");
    	int npcs = source[offset++] & 0xFF;
    	for (int i = 0; i < npcs; i++) {
    		offset = skipUtfString(source, offset);
    		offset += 6;
    		if (offset >= source.length) throw new Exception("short UPDATE_MAP npc menu");
    		int questCount = source[offset++] & 0xFF;
    		for (int quest = 0; quest < questCount; quest++) {
    			if (offset >= source.length) throw new Exception("short UPDATE_MAP menu");
    			int choiceCount = source[offset++] & 0xFF;
    			for (int option = 0; option < choiceCount; option++) {
    				offset = skipUtfString(source, offset);
    			}
    		}
    	}

    	if (offset >= source.length) throw new Exception("short UPDATE_MAP mobs");
    	int mobs = source[offset] & 0xFF;
    	byte[] updated = new byte[source.length + 1];
    	System.arraycopy(source, 0, updated, 0, offset);
    	updated[offset] = (byte) (mobs >> 8);
    	updated[offset + 1] = (byte) mobs;
    	System.arraycopy(source, offset + 1, updated, offset + 2, source.length - offset - 1);
    	return updated;
    }

    /**
     * Returns the offset after a UTF string (2-byte length plus body): length 3 at offset 10 gives
     * 15. Throws when the string runs past the end.
     */
    private static int skipUtfString(byte[] source, int offset) throws Exception {
    	if (offset < 0 || offset + 2 > source.length) throw new Exception("short UTF");
    	int next = offset + 2 + readUnsignedShort(source, offset);
    	if (next > source.length) throw new Exception("short UTF value");
    	return next;
    }

    /**
     * Offline resource path by kind letter: ('m', 22) becomes /offline/m022.bin.
     */
    private static byte[] loadOfflineResource(char kind, int id) throws Exception {
    	return readResource("/offline/" + kind + formatIdPadded(id) + ".bin");
    }

    /**
     * Map name from a map resource: skips two bytes and a short, then reads the UTF name.
     */
    static String readMapName(int mapId) throws Exception {
    	byte[] data = loadOfflineResource('m', mapId);
    	if (data.length < 7) throw new Exception("short offline map " + mapId);
    	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    	dis.readByte();
    	dis.readByte();
    	dis.readShort();
    	String name = dis.readUTF();
    	dis.close();
    	return name;
    }

    /**
     * Left-pads to at least three digits: 7 gives 007, while 1234 stays 1234.
     */
    private static String formatIdPadded(int id) {
    	String value = String.valueOf(id);
    	while (value.length() < 3) {
    		value = "0" + value;
    	}
    	return value;
    }

    /**
     * Reads from the offline pack first and falls back to a class resource; a missing resource
     * throws. Reads until end of stream, ignoring zero-length reads.
     */
    private static byte[] readResource(String path) throws Exception {
    	byte[] packed = OfflinePackReader.read(path);
    	if (packed != null) return packed;

    	Class anchor = loaderClass;
    	if (anchor == null) {
    		try {
    			anchor = Class.forName("KhanhNguyen9872");
    		} catch (ClassNotFoundException error) {
    			throw new NoClassDefFoundError(error.getMessage());
    		}
    		loaderClass = anchor;
    	}

    	InputStream input = anchor.getResourceAsStream(path);
    	if (input == null) throw new Exception("missing resource " + path);
    	ByteArrayOutputStream output = new ByteArrayOutputStream();
    	byte[] buffer = new byte[1024];
    	int read;
    	while ((read = input.read(buffer)) >= 0) {
    		if (read > 0) {
    			output.write(buffer, 0, read);
    		}
    	}
    	input.close();
    	return output.toByteArray();
    }

    /**
     * Packet codes that may use all 128 outbound slots in enqueuePacket.
     */
    private static boolean isKnownPacketType(byte type) {
    	return type == -11 || type == 72 || type == -14
    			|| type == -15 || type == -10 || type == -3
    			|| type == 62 || type == -122 || type == -121
    			|| type == 6 || type == 7 || type == 8
    			|| type == 9 || type == 10 || type == -18
    			|| type == 13 || type == 16 || type == 17
    			|| type == 3 || type == -4 || type == 37
    			|| type == 46 || type == 57 || type == 58
    			|| type == 0 || type == 52 || type == 1;
    }

    // Ring buffer of outgoing packets; known types may use the whole queue, others leave a few slots free.
    static void enqueuePacket(byte type, byte[] data) {
    	boolean critical = isKnownPacketType(type);
    	// Other codes stop at 124, so 4 slots stay free for the listed types.
    	int capacity = critical ? 128 : CONST_124;
    	synchronized (cacheLock) {
    		// A producer waits for room for at most 2 s in steps of up to 50 ms; on timeout,
    		// interruption, or when running on the pump thread, the frame is dropped without
    		// notice.
    		long deadline = System.currentTimeMillis() + RECONNECT_DELAY_MS;
    		while (queueCount >= capacity) {
    			if (Thread.currentThread() == pumpThread) return;
    			long wait = deadline - System.currentTimeMillis();
    			if (wait <= 0L) return;
    			try {
    				cacheLock.wait(critical ? 50L : Math.min(wait, 50L));
    			} catch (InterruptedException interrupted) {
    				return;
    			}
    		}

    		queueTypes[queueHead] = type;
    		queuePayloads[queueHead] = data;
    		queueHead = (queueHead + 1) & 127;
    		queueCount++;
    		cacheLock.notifyAll();
    	}
    }

     /**
      * Active account; loadAccounts makes sure accounts exist first.
      */
     static Character currentPlayer() {
    	loadAccounts();
    	return accounts[currentIndex];
    }

    /**
     * The character FlagChecks controls when there is one, else the active account.
     */
    static Character currentPlayerOrBot() {
    	loadAccounts();
    	Character bot = FlagChecks.controlledPlayer();
    	return bot != null ? bot : accounts[currentIndex];
    }

    /**
     * Returns the login name from the save header.
     */
    static String getUsername() {
    	loadAccounts();
    	return mode;
    }

    /**
     * Case-insensitive match on the listed slots after trimming; -1 for empty input or no match.
     */
    static int findPlayerIndex(String name) {
    	loadAccounts();
    	String value = name == null ? "" : name.trim();
    	if (value.length() == 0) return -1;
    	for (int i = 0; i < slotCount(); i++) {
    		if (value.equalsIgnoreCase(accounts[i].playerName)) return i;
    	}
    	return -1;
    }

    /**
     * Account at a 0-based index among the listed slots, else null.
     */
    static Character getPlayer(int index) {
    	loadAccounts();
    	return index >= 0 && index < slotCount() ? accounts[index] : null;
    }

    static boolean isReady() {loadAccounts();return true;}

    /**
     * Sets the login name when it passes sanitizeName, then saves.
     */
    static void changeUsername(String rawName) throws Exception {
    	String accountName = sanitizeName(rawName);
    	if (accountName == null) {
    		sendMessage("Tên đăng nhập chỉ được dùng chữ thường a-z và số 0-9.");
    		return;
    	}

    	mode = accountName;
    	markDirty();
    	refreshState();
    	sendMessage("Thay đổi thành công, tên đăng nhập mới của bạn là: "+accountName+".");
    }

    /**
     * Renames the active character after sanitizing. The new name is compared case-insensitively
     * against every stored account, unlisted ones included, and the boss store's owner entry is
     * renamed before the character.
     */
    static void renamePlayer(String rawName) throws Exception {
    	String playerName = sanitizeName(rawName);
    	if (playerName == null) {
    		sendMessage("Tên nhân vật chỉ được dùng chữ thường a-z và số 0-9.");
    		return;
    	}

    	for (int i = 0; i < accounts.length; i++) {
    		if (i != currentIndex && playerName.equalsIgnoreCase(accounts[i].playerName)) {
    			sendMessage("Tên nhân vật đã tồn tại, vui lòng chọn tên khác.");
    			return;
    		}
    	}

    	BossSaveStore.renameOwner(accounts[currentIndex].playerName, playerName);
    	accounts[currentIndex].playerName = playerName;
    	markDirty();
    	refreshState();
    	sendMessage("Đổi tên nhân vật thành công: "+playerName+".");
    }

    /**
     * Renames the clan (displayName) when quest flag 0 shows membership.
     */
    static void renameClan(String rawName) throws Exception {
    	Character player = currentPlayer();
    	if (player.questFlags[0] <= 0) {
    		sendMessage("Nhân vật chưa có gia tộc.");
    		return;
    	}

    	String clanName = sanitizeName(rawName);
    	if (clanName == null) {
    		sendMessage("Tên clan chỉ được dùng chữ thường a-z và số 0-9.");
    		return;
    	}

    	player.displayName = clanName;
    	BossSaveStore.saveOwnerInfo();
    	markDirty();
    	refreshState();
    	sendMessage("Đổi tên clan thành công: "+clanName+".");
    }

    /**
     * Leaves the clan: clears the clan quest flags, gems and territory entries, resets the name
     * fields and rebuilds the boss store.
     */
    static void disbandClan() throws Exception {
    	Character player = currentPlayer();
    	player.questFlags[0] = 0;
    	player.questFlags[103] = 0;
    	player.questFlags[104] = 0;
    	player.questFlags[111] = 0;
    	player.questFlags[112] = 0;
    	KhanhNguyen9872.resetAllGems(player);
    	ClanTerritory.revokeEntries();
    	player.displayName = "Offline";
    	player.title = "";
    	player.status = "";
    	player.note = "";
    	BossSaveStore.reset();
    	BossSaveStore.onEnterMap();
    	markDirty();
    	refreshState();
    	sendMessage("Đã hủy gia tộc.");
    }

    /**
     * Shows the player, map and heap use in KB. Lines are separated by the two characters
     * backslash and n, as the string literals hold them.
     */
    static void showServerInfo() throws Exception {
    	Character player = currentPlayer();
    	Runtime runtime = Runtime.getRuntime();
    	long totalMemory = runtime.totalMemory();
    	long usedMemory = totalMemory - runtime.freeMemory();
    	StringBuffer content = new StringBuffer(180);
    	content.append("- Số người đang online: 1\\n\\n");
    	content.append("- Nhân vật: ").append(player.playerName).append("\\n");
    	content.append("- Bản đồ: ").append(player.mapId).append("\\n");
    	content.append("- Bộ nhớ: ").append(usedMemory / 1024L).append("/")
    	.append(totalMemory / 1024L).append(" KB");
    	sendNamedPair("Thông tin", content.toString());
    }

    static void applyTextInput(String rawName) throws Exception {
    	String playerName = rawName == null ? "" : rawName.trim();
    	if (playerName.length() == 0) {
    		sendMessage("Hãy nhập tên nhân vật.");
    		return;
    	}

    	int index = findPlayerIndex(playerName);
    	if (index >= 0) {
    		BattleMenu.openPlayerMenu(36, index);
    	} else {
    		sendMessage("Không tìm thấy người chơi này!");
    	}
    }

    static void showPlayerInfo(int slot) throws Exception {
    	Character player = getPlayer(slot);
    	if (player == null) {
    		sendMessage("Không tìm thấy người chơi này!");
    		return;
    	}

    	StringBuffer content = new StringBuffer(160);
    	content.append("- Slot: ").append(slot + 1).append("\\n");
    	content.append("- Cấp: ").append(player.level).append("\\n");
    	content.append("- Bản đồ: ").append(player.mapId)
    	.append(" (").append(player.posX).append(", ").append(player.posY).append(")\\n");
    	content.append("- Yên: ").append(player.amountB).append("\\n");
    	content.append("- Xu: ").append(player.amountA).append("\\n");
    	content.append("- Lượng: ").append(player.amountC);
    	sendNamedPair("Thông tin "+player.playerName, content.toString());
    }

    /**
     * Warps to the other character's map and position.
     */
    static void warpToPlayerMap(int slot) throws Exception {
    	Character player = getPlayer(slot);
    	if (player == null) {
    		sendMessage("Không tìm thấy người chơi này!");
    		return;
    	}
    	switchMap(player.mapId, player.posX, player.posY);
    }

    /**
     * Reloads the current map in place, keeping the position.
     */
    static void reloadArea() throws Exception {
    	Character player = currentPlayer();
    	switchMap(player.mapId, player.posX, player.posY);
    	sendMessage("Đã tải lại khu vực.");
    }

    /**
     * Parses a map id from 0 to 176 and warps to (120, 144); bad input shows the not-found
     * message.
     */
    static void gotoMap(String rawMapId) throws Exception {
    	try {
    		int mapId = Integer.parseInt(rawMapId == null ? "" : rawMapId.trim());
    		if (mapId < 0 || mapId > CONST_176) throw new Exception();
    		switchMap(mapId, 120, 144);
    	} catch (Exception error) {
    		sendMessage("Không tìm thấy bản đồ này!");
    	}
    }

    /**
     * True when consumeItemCount removed at least one point.
     */
    static boolean consumeItem(int slot, int itemId, int amount) throws Exception {
    	if (consumeItemCount(slot, itemId, amount, 1) > 0) return true;
    	return false;
    }

    /**
     * Works on mob slots: itemId indexes the mob arrays and amount is taken from that slot's HP,
     * at least 1 and at most what is left. Sends code 60 with slot, kind and itemId, then -4 on a
     * kill (with respawn and kill hooks) or -1 with the new HP. Returns the amount taken, 0 for an
     * invalid or dead slot.
     */
    static int consumeItemCount(int slot, int itemId, int amount, int kind) throws Exception {
    	if (cellValues == null || itemId < 0 || itemId >= cellValues.length || cellValues[itemId] <= 0) {
    		return 0;
    	}

    	int used = amount < 1 ? 1 : amount;
    	if (used > cellValues[itemId]) {
    		used = cellValues[itemId];
    	}
    	if (used < 1) return 0;

    	cellValues[itemId] -= used;
    	int mobId = categories[itemId] & 0xFF;
    	BossSpawn.setHp(accounts[currentIndex].mapId, mobId,
    			entityX[itemId], entityY[itemId], cellValues[itemId]);
    	ClanTerritory.setSlotValue(accounts[currentIndex].mapId,
    			itemId, cellValues[itemId]);
    	BeastGateEvent.setStageHp(accounts[currentIndex].mapId,
    			itemId, cellValues[itemId]);

    	if (CaveManager.isBossReady(accounts[currentIndex].mapId)) {
    		CaveManager.setBossTimer(itemId, cellValues[itemId]);
    	}

    	ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(12);
    	DataOutputStream response = new DataOutputStream(responseBytes);
    	response.writeInt(slot);
    	response.writeByte(kind);
    	response.writeByte(itemId);
    	response.flush();
    	enqueuePacket((byte) 0x3C, responseBytes.toByteArray());

    	ByteArrayOutputStream nodeBytes = new ByteArrayOutputStream(18);
    	DataOutputStream node = new DataOutputStream(nodeBytes);
    	node.writeByte(itemId);

    	if (cellValues[itemId] <= 0) {
    		node.writeInt(used);
    		node.writeBoolean(false);
    		node.flush();
    		enqueuePacket((byte) -4, nodeBytes.toByteArray());
    		if (CaveManager.isTileInStage(accounts[currentIndex].mapId)) {
    			cooldownUntil[itemId] = 0L;
    		} else {
    			int seconds = delaySeconds[itemId] & 0xFFFF;
    			cooldownUntil[itemId] = seconds <= 0 ? 0L
    					: System.currentTimeMillis() + seconds * 1000L;
    		}

    		BossSpawn.kill(accounts[currentIndex].mapId, mobId,
    				entityX[itemId], entityY[itemId], slot);
    		BossSpawn.dispatchRelease(mobId, entityX[itemId], entityY[itemId]);
    		BeastGateEvent.onBattleResult(accounts[currentIndex].mapId, itemId, mobId);
    		CaveManager.addProgress(mobId, buffer[itemId] & 0xFF, entityFlags[itemId] & 0xFF);
    		ClanTerritory.applyGateAction(accounts[currentIndex].mapId, itemId,
    				mobId, entityFlags[itemId] & 0xFF);
    	} else {
    		node.writeInt(cellValues[itemId]);
    		node.writeInt(used);
    		node.writeBoolean(false);
    		node.writeByte(entityFlags[itemId]);
    		node.writeInt(capacities[itemId]);
    		node.flush();
    		enqueuePacket((byte) -1, nodeBytes.toByteArray());
    	}

    	markDirty();
        return used;
}

    /**
     * Applies damage to currentPlayerOrBot, capped at its HP, and sends code -3. At 0 HP the boss
     * store, stored-experience conversion, FlagChecks and the special maps may take over in that
     * order before the character is marked dead and the death sequence is sent.
     */
    static void takeDamage(int playerId, int damage) throws Exception {
    	Character player = currentPlayerOrBot();
    	if (player.dead || damage <= 0) return;
    	if (damage > player.hp) damage = player.hp;
    	if (damage <= 0) return;
    	player.hp -= damage;

    	try {
    		ByteArrayOutputStream messageBytes = new ByteArrayOutputStream(18);
    		DataOutputStream message = new DataOutputStream(messageBytes);
    		message.writeByte(0);
    		message.writeInt(damage);
    		message.writeInt(0);
    		message.writeShort(-1);
    		message.writeByte(0);
    		message.writeByte(0);
    		message.flush();
    		enqueuePacket((byte) -3, messageBytes.toByteArray());
    	} catch (Exception ignored) {
    	}

    	if (player.hp <= 0) {
    		player.hp = 0;
    		if (BossSaveStore.isActive()) {
    			BossSaveStore.onPlayerDefeated();
    			return;
    		}
    		if (BossSaveStore.hasStoredExp()) {
    			SpecialItemHandler.convertStoredExp();
    			BossSaveStore.clearStoredExp();
    		}
    		if (FlagChecks.handlesDefeat()) {
    			markDirty();
    			autoSave(60000L);
    			return;
    		}
    		if (shouldSkipRecovery(accounts[currentIndex])) {
    			markDirty();
    			autoSave(60000L);
    			return;
    		}
    		player.dead = true;
    		try {
    			QuestManager.checkStageTimeout();
    			sendLoginData(player);
    		} catch (Exception ignored) {
    		}
    	}
    	markDirty();
    	autoSave(60000L);
    }

    static void sendMonsterAttack(int playerId, int direction, int damage) throws Exception {
    	applyHpChange(playerId, direction, damage, false);
    }

    /**
     * Code 61 (0x3D) is sent only for a direction from 0 to 127. A positive damage, capped at
     * current HP, is subtracted and reported as code 62 with HP, the change (negated when healing
     * is set) and MP. At 0 HP the arena, boss store, FlagChecks and special-map handlers may take
     * over before the death sequence.
     */
    static void applyHpChange(int playerId, int direction,
    		int damage, boolean healing) throws Exception {
    	Character player = currentPlayerOrBot();
    	if (player.dead || damage < 0) return;

    	if (damage > player.hp) {
    		damage = player.hp;
    	}

    	try {
    		ByteArrayOutputStream messageBytes = new ByteArrayOutputStream(12);
    		DataOutputStream message = new DataOutputStream(messageBytes);
    		message.writeInt(playerId);

    		if (direction >= 0 && direction <= BYTE_RANGE_MAX) {
    			message.writeByte(direction);
    			message.writeInt(getCurrentIndex());
    			message.flush();
    			enqueuePacket((byte) 0x3D, messageBytes.toByteArray());
    		}
    	} catch (Exception ignored) {
    	}

    	if (damage == 0) return;
    	player.hp -= damage;

    	try {
    		ByteArrayOutputStream messageBytes = new ByteArrayOutputStream(20);
    		DataOutputStream message = new DataOutputStream(messageBytes);
    		message.writeInt(getCurrentIndex());
    		message.writeInt(player.hp);
    		message.writeInt(healing ? -damage : damage);
    		message.writeInt(player.mp);
    		message.writeInt(0);
    		message.flush();
    		enqueuePacket((byte) 0x3E, messageBytes.toByteArray());
    	} catch (Exception ignored) {
    	}

    	if (player.hp <= 0) {
    		player.hp = 0;
    		if (ArenaChallenge.endActiveChallenge()) {
    			return;
    		}
    		FujukaEvent.showRandomTaunt();
    		if (BossSaveStore.isActive()) {
    			BossSaveStore.onPlayerDefeated();
    			return;
    		}
    		if (BossSaveStore.hasStoredExp()) {
    			SpecialItemHandler.convertStoredExp();
    			BossSaveStore.clearStoredExp();
    		}
    		if (FlagChecks.handlesDefeat()) return;
    		if (shouldSkipRecovery(accounts[currentIndex])) return;
    		player.dead = true;
    		try {
    			QuestManager.checkStageTimeout();
    			sendLoginData(player);
    		} catch (Exception ignored) {
    		}
    	}
    	markDirty();
    	autoSave(60000L);
    }

    /**
     * Trimmed, lowercased name of 1 to 15 characters using only a-z and 0-9, or null.
     */
    private static String sanitizeName(String rawName) {
    	if (rawName == null) return null;
    	String accountName = rawName.trim().toLowerCase();
    	if (accountName.length() < 1 || accountName.length() > 15) return null;

    	for (int i = 0; i < accountName.length(); i++) {
    		char value = accountName.charAt(i);
    		boolean letter = value >= 'a' && value <= 'z';
    		boolean digit = value >= '0' && value <= '9';
    		if (!letter && !digit) return null;
    	}
    	return accountName;
    }

    static void markDirty() {dirty = true;}

    /**
     * Saves the accounts now, then the flag table.
     */
    static void refreshState() {
    	saveAccounts();
    	FlagChecks.saveFlagTable();
    }

    /**
     * Saves only when dirty and at least cooldownMillis after the last save: with 60000, a change
     * 30 s after a save waits, while one 61 s after is written.
     */
    static void autoSave(long cooldownMillis) {
    	if (dirty && System.currentTimeMillis() - lastSaveTime >= cooldownMillis) {
    		saveAccounts();
    	}
    }

    static void delayedSave(long delayMillis) throws Exception {
    	grantExpGain(currentPlayerOrBot(), delayMillis);
    }

    /**
     * Adds experience. SpecialItemHandler.drainStoredExp returns the amount actually granted,
     * which is added without overflow and capped at getMaxExp. The level is recomputed from the
     * total, code 5 reports the amount, and a level gain runs level-up handling and reward checks.
     */
    static void grantExpGain(Character k, long amount) throws Exception {
        if (k == null || BattleMenu.isExpDisabled()) {
            return;
        }
        long a = SpecialItemHandler.drainStoredExp(amount);
        if (a <= 0L) {
            return;
        }
        int level = k.level;
        k.sessionStart = a > Long.MAX_VALUE - k.sessionStart ? Long.MAX_VALUE : k.sessionStart + a;
        if (k.sessionStart > getMaxExp()) {
            k.sessionStart = getMaxExp();
        }
        k.level = levelFromExp(k.sessionStart, k.taskId);
        dirty = true;
        ByteArrayOutputStream stream = new ByteArrayOutputStream(8);
        DataOutputStream stream1 = new DataOutputStream(stream);
        stream1.writeLong(a);
        stream1.flush();
        enqueuePacket((byte) 5, stream.toByteArray());
        if (k.level > level) {
            SkillManager.applyLevelGain(k, level, k.level);
            QuestManager.checkReward();
        }
    }

    /**
     * For a living character: clears flags, moves it to (120, 0) and runs the defeat path from
     * there.
     */
    static void refreshActiveCharacter() throws Exception {
        Character k = currentPlayer();
        if (k.dead) {
            return;
        }
        if (FlagChecks.isFlagSet()) {
            FlagChecks.clearFlags();
        }
        k.posX = 120;
        k.posY = 0;
        recoverCharacter(k);
    }

    /**
     * Arrival x per home map, used by shouldSkipRecovery; maps not listed give 35.
     */
    private static int getSpriteWidth(int i) {
        if (i == 22) {
            return 228;
        }
        if (i == 10) {
            return 109;
        }
        if (i == 17) {
            return 1480;
        }
        if (i == 32) {
            return 2502;
        }
        if (i == 38) {
            return 397;
        }
        if (i == 43) {
            return 2529;
        }
        if (i == 48) {
            return 140;
        }
        if (i == 1) {
            return 193;
        }
        if (i == 27) {
            return 647;
        }
        if (i == 72) {
            return 1611;
        }
        return 35;
    }

    /**
     * Arrival y per home map, used by shouldSkipRecovery; maps not listed give 100.
     */
    private static int getSpriteHeight(int i) {
        if (i == 22) {
            return 192;
        }
        if (i == 10 || i == 17) {
            return 264;
        }
        if (i == 32) {
            return 384;
        }
        if (i == 38) {
            return 336;
        }
        if (i == 43) {
            return 240;
        }
        if (i == 48) {
            return 432;
        }
        if (i == 1) {
            return 384;
        }
        if (i == 27) {
            return 408;
        }
        if (i == 72) {
            return 672;
        }
        return 100;
    }

    // Snaps the vertical position to the tile grid and drops it onto the ground below.
    private static void adjustPosition(Character k) throws Exception {
        // Example: posY 250 snaps to 240 (row 10). At y 0 it first drops to the ground below the
        // top, then searches again from one row above the current y.
        k.posY = (short) (k.posY / 24 * 24);
        int s = k.mapId;
        int x = k.posX & 0xffff;
        int y = k.posY & 0xffff;
        if (y == 0) {
            int ground = findGroundRow(s, x, 0);
            if (ground > y) {
                k.posY = (short) ground;
            }
        }
        int ground = findGroundRow(s, x, Math.max(0, (k.posY & 0xffff) - 24));
        if (ground >= 0) {
            k.posY = (short) ground;
        }
    }

    /**
     * Code 1 with the player id, x and y.
     */
    private static void sendPositionPacket(Character k) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(8);
        DataOutputStream stream1 = new DataOutputStream(stream);
        stream1.writeInt(getCurrentIndex());
        stream1.writeShort(k.posX);
        stream1.writeShort(k.posY);
        stream1.flush();
        enqueuePacket((byte) 1, stream.toByteArray());
    }

    /**
     * Code 0 with the player id, status byte, x and y.
     */
    private static void sendPositionInfo(Character k) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(9);
        DataOutputStream stream1 = new DataOutputStream(stream);
        stream1.writeInt(getCurrentIndex());
        stream1.writeByte(ServerMessageHandler.getStatusByte(k));
        stream1.writeShort(k.posX);
        stream1.writeShort(k.posY);
        stream1.flush();
        enqueuePacket((byte) 0, stream.toByteArray());
    }

    /**
     * Death sequence: snaps the character to the ground, sends the position packets, then code 72
     * with the stored experience when there is some, else -11 with total experience, and finally
     * the position info.
     */
    private static void sendLoginData(Character k) throws Exception {
        MidAutumnEvent.resetBossTable();
        adjustPosition(k);
        sendPositionPacket(k);
        sendPosition2();
        long a = SpecialItemHandler.getStoredExp(k);
        ByteArrayOutputStream stream = new ByteArrayOutputStream(13);
        DataOutputStream stream1 = new DataOutputStream(stream);
        stream1.writeByte(ServerMessageHandler.getStatusByte(k));
        stream1.writeShort(k.posX);
        stream1.writeShort(k.posY);
        stream1.writeLong(a > 0L ? a : k.sessionStart);
        stream1.flush();
        enqueuePacket((byte) (a > 0L ? 72 : -11), stream.toByteArray());
        sendPositionInfo(k);
    }

    /**
     * Sets HP to 0 and runs the same defeat handling as runTurn and takeDamage.
     */
    private static void recoverCharacter(Character k) throws Exception {
        k.hp = 0;
        if (FlagChecks.handlesDefeat()) {
            markDirty();
            autoSave(60000L);
            return;
        }
        if (shouldSkipRecovery(k)) {
            markDirty();
            autoSave(60000L);
            return;
        }
        k.dead = true;
        try {
            QuestManager.checkStageTimeout();
            sendLoginData(k);
        } catch (Exception e) {
        }
        markDirty();
        autoSave(60000L);
    }

    // On the listed maps the character is sent back to its home map instead.
    private static boolean shouldSkipRecovery(Character k) throws Exception {
        int s = k.mapId;
        if (s != 134 && s != 135 && s != 136 && s != 137 && s != 138 && s != 162 && s != 163 && s != 164 && s != 165) {
            return false;
        }
        markOnline(k);
        int i = k.homeMapId;
        // A home map outside 0..176 falls back to map 22. The character is revived first, then
        // moved.
        if (i < 0 || i > 176) {
            i = 22;
        }
        switchMap(i, getSpriteWidth(i), getSpriteHeight(i));
        return true;
    }

    /**
     * Drops every queued outbound frame, releasing its payload, resets both ring indexes to 0 and
     * wakes blocked producers.
     */
    private static void clearSendQueue() {
        synchronized (cacheLock) {
            while (queueCount > 0) {
                queuePayloads[receiveHead] = null;
                receiveHead = receiveHead + 1 & 0x7f;
                queueCount--;
            }
            receiveHead = 0;
            queueHead = 0;
            cacheLock.notifyAll();
        }
    }

    /**
     * Empties the low, high, id and startup queues, resets the startup table and bumps
     * mapLoadGeneration so builds still running for an old load are discarded.
     */
    private static void resetAllQueues() {
        synchronized (queueLock) {
            while (lowQueueCount > 0) {
                lowQueueBuffers[lowQueueHead] = null;
                lowQueueHead = lowQueueHead + 1 & 0x3f;
                lowQueueCount--;
            }
            lowQueueHead = 0;
            lowQueueTail = 0;
            while (highQueueCount > 0) {
                highQueueBuffers[highQueueHead] = null;
                highQueueHead = highQueueHead + 1 & 0x3f;
                highQueueCount--;
            }
            highQueueHead = 0;
            highQueueTail = 0;
            idQueueHead = 0;
            idQueueTail = 0;
            idQueueCount = 0;
            while (indexQueueCount > 0) {
                indexQueueHead = indexQueueHead + 1 & 0x3f;
                indexQueueCount--;
            }
            indexQueueHead = 0;
            indexQueueTail = 0;
            for (int i = 0; i < mapPacketTotal; i++) {
                mapPacketData[i] = null;
                mapPacketReady[i] = false;
                mapPacketFailed[i] = false;
            }
            mapPacketTotal = 0;
            mapPacketCursor = 0;
            mapLoadGeneration++;
            mapLoading = false;
        }
    }

    // Reads the saved account list; each format version adds fields, and older saves
    // get defaults for the missing ones and are marked dirty so they are written back.
    private static synchronized void loadAccounts() {
        if (accounts != null) {
            return;
        }
        saveUnreadable = false;
        try {
            // Source order: a pending payload, then the record store, then the bundled admin seed,
            // which is stored at once. A stored save that is still the untouched seed is replaced
            // by the bundled seed.
            byte[] payload = pendingPayload;
            if (payload == null) {
                payload = OfflineRecordStore.loadOfflineData();
                if (payload == null) {
                    payload = loadAdminSeed();
                    if (payload != null) {
                        OfflineRecordStore.saveOfflineData(payload);
                        dirty = true;
                    }
                } else if (isValidAdminSeed(payload)) {
                    byte[] seed = loadAdminSeed();
                    if (seed != null) {
                        OfflineRecordStore.saveOfflineData(seed);
                        payload = seed;
                        dirty = true;
                    }
                }
            }
            if (payload != null) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(payload));
                int version = stream.readUnsignedByte();
                // Header: format version 2 to 39, current index, account count capped at 9, and
                // from format 27 the login name. Any other version leaves accounts null, which
                // marks the save unreadable below.
                if (version >= 2 && version <= PROTOCOL_VERSION) {
                    currentIndex = stream.readUnsignedByte();
                    int min = Math.min(SLOT_TYPE_MARK, stream.readUnsignedByte());
                    if (version >= 27) {
                        mode = sanitizeName(stream.readUTF());
                        if (mode == null) {
                            mode = "offline";
                        }
                    } else {
                        mode = "offline";
                        dirty = true;
                    }
                    accounts = new Character[min];
                    for (int i = 0; i < min; i++) {
                        String s = stream.readUTF();
                        byte readByte = stream.readByte();
                        short readShort = stream.readShort();
                        int readUnsignedByte1 = stream.readUnsignedByte();
                        int readUnsignedByte2 = stream.readUnsignedByte();
                        short readShort1 = stream.readShort();
                        short readShort2 = stream.readShort();
                        long readLong = stream.readLong();
                        int readInt = stream.readInt();
                        int i1 = 50;
                        int i2 = 100;
                        boolean z = false;
                        if (version >= 9) {
                            i1 = stream.readInt();
                            i2 = stream.readInt();
                            z = stream.readBoolean();
                        } else {
                            dirty = true;
                        }
                        // From format 26 the bag size is stored; capacityFor keeps it within
                        // 30..120.
                        int i3 = version >= 26 ? capacityFor(stream.readUnsignedByte()) : 30;
                        Character player = new Character(s, readByte, readShort, i3);
                        player.level = readUnsignedByte1;
                        player.mapId = readUnsignedByte2;
                        player.posX = readShort1;
                        player.posY = readShort2;
                        // Stored experience is capped at getMaxExp.
                        player.sessionStart = Math.min(readLong, getMaxExp());
                        player.taskId = readInt;
                        player.hp = i1;
                        player.mp = i2;
                        player.dead = z;
                        if (version >= 3) {
                            readPairs(stream, player.itemIds, player.itemCounts);
                            readPairs(stream, player.tempIds, player.tempCounts);
                        } else {
                            dirty = true;
                        }
                        if (version >= 4) {
                            player.outfitId = stream.readUnsignedByte();
                            player.outfitSlot = stream.readByte();
                            player.outfitTime = stream.readShort();
                            player.homeMapId = stream.readUnsignedByte();
                            player.homeX = stream.readShort();
                            player.homeY = stream.readShort();
                        } else {
                            dirty = true;
                        }
                        if (version >= 5) {
                            readTriples(stream, player.itemLocked, player.slotLevels, player.itemFlagsB);
                            readTriples(stream, player.tempLocked, player.tempLevels, player.tempFlags);
                            for (int i4 = 0; i4 < player.equipIds.length; i4++) {
                                player.equipIds[i4] = stream.readShort();
                                player.equipLevels[i4] = stream.readByte();
                                player.equipGrades[i4] = stream.readByte();
                            }
                            player.entityY = stream.readByte();
                            player.chargeLocked = stream.readShort();
                            player.delays = stream.readShort();
                            player.delaySeconds = stream.readShort();
                            player.cooldownUntil = stream.readShort();
                            player.entityExpireAt = stream.readInt();
                            player.indexA = stream.readInt();
                        } else {
                            player.resetEquipment();
                            dirty = true;
                        }
                        if (version >= 6) {
                            player.mobTableTypeB = stream.readShort();
                            player.expBoostLevel = stream.readUnsignedByte();
                            // More saved skills than the 24 entries available is treated as a
                            // damaged save.
                            if (player.expBoostLevel > player.indexB.length) {
                                throw new Exception("too many saved skills");
                            }
                            for (int i4 = 0; i4 < player.expBoostLevel; i4++) {
                                player.indexB[i4] = stream.readByte();
                                player.recvIntsB[i4] = stream.readByte();
                            }
                        } else {
                            player.resetBuffer();
                            dirty = true;
                        }
                        if (version >= 7) {
                            for (int i4 = 0; i4 < player.mountIds.length; i4++) {
                                player.mountIds[i4] = stream.readShort();
                                player.idQueueTail[i4] = stream.readByte();
                                player.idQueueCount[i4] = stream.readByte();
                            }
                        } else {
                            dirty = true;
                        }
                        if (version >= 8) {
                            // number of stored quest state values per format version
                            int i4 = version >= 38 ? 122
                                    : version >= 36 ? STATE_COUNT_V36
                                    : version >= 34 ? STATE_COUNT_V34
                                    : version >= 33 ? STATE_COUNT_V33
                                    : version >= 32 ? STATE_COUNT_V32
                                    : version >= 31 ? STATE_COUNT_V31
                                    : version >= 30 ? STATE_COUNT_V30
                                    : version >= 29 ? STATE_COUNT_V29
                                    : version >= 28 ? STATE_COUNT_V28
                                    : version >= 25 ? STATE_COUNT_V25
                                    : version >= 24 ? 70
                                    : version >= 21 ? 54
                                    : version >= 20 ? 51 : version >= 19 ? 41 : 32;
                            for (int i5 = 0; i5 < i4; i5++) {
                                player.questFlags[i5] = stream.readInt();
                            }
                            // Quest flags of formats 27 and 28 are moved to their current indexes.
                            if (version >= 27 && version < 29) {
                                migrateQuestFlags(player, version);
                            }
                            if (version < 31) {
                                SpecialItemHandler.initStoredState(player);
                                dirty = true;
                            }
                            if (version < 32) {
                                ClanTerritory.restoreEntries(player);
                                dirty = true;
                            }
                            if (version < 33) {
                                FujukaEvent.markDailyEntry(player);
                                dirty = true;
                            }
                            if (version < 34) {
                                dirty = true;
                            }
                            if (version < 36) {
                                player.questFlags[113] = 0;
                                dirty = true;
                            }
                            if (version < 38) {
                                ArenaChallenge.initDailyAttempts(player);
                                dirty = true;
                            }
                            // Formats before 19 and 20 get the same values the Character
                            // constructor gives new accounts for these flags.
                            if (version < 19) {
                                player.questFlags[3] = 0;
                                player.questFlags[16] = 0;
                                player.questFlags[4] = 20;
                                player.questFlags[40] = 6;
                                dirty = true;
                            }
                            if (version < 20) {
                                player.questFlags[1] = 0;
                                player.questFlags[2] = 0;
                                player.questFlags[41] = 0;
                                player.questFlags[42] = 0;
                                player.questFlags[43] = 0;
                                player.questFlags[44] = 20;
                                player.questFlags[10] = 0;
                                player.questFlags[11] = 0;
                                player.questFlags[45] = 0;
                                player.questFlags[46] = 0;
                                player.questFlags[47] = 0;
                                player.questFlags[48] = 2;
                                player.questFlags[49] = 0;
                                player.questFlags[50] = 0;
                                dirty = true;
                            }
                            if (version < 21) {
                                dirty = true;
                            }
                            if (version >= 22) {
                                player.taskStep = stream.readByte();
                                player.taskProgress = stream.readShort();
                            } else {
                                player.taskStep = 0;
                                player.taskProgress = 0;
                                dirty = true;
                            }
                            if (version >= 23) {
                                readExtraOptions(stream, player);
                            } else {
                                resetAllOptions(player);
                                dirty = true;
                            }
                        } else {
                            dirty = true;
                        }
                        if (version >= 10) {
                            readEntries(stream, player.itemExpiry);
                            readEntries(stream, player.boxExpiry);
                            readEntries(stream, player.equipExpiry);
                            readEntries(stream, player.mountExpiry);
                        } else {
                            resetDefaultItems(player);
                            dirty = true;
                        }
                        if (version >= 11) {
                            readTriples(stream, player.slotCounts, player.slotTypes, player.slotValues);
                            readTriples(stream, player.boxGemCounts, player.boxGemKeys, player.boxGemValues);
                            readTriples(stream, player.equipGemCounts, player.equipGemKeys, player.equipGemValues);
                            readTriples(stream, player.indexQueueB, player.indexQueueHead, player.indexQueueTail);
                        } else {
                            resetDefaultStats(player);
                            dirty = true;
                        }
                        if (version >= 12) {
                            for (int i4 = 0; i4 < player.effectIds.length; i4++) {
                                player.effectIds[i4] = stream.readByte();
                                player.effectValues[i4] = stream.readShort();
                                player.effectSecondaryValues[i4] = stream.readShort();
                                player.effectNextTicks[i4] = stream.readLong();
                                player.effectEnds[i4] = stream.readLong();
                            }
                        } else {
                            for (int i4 = 0; i4 < player.effectIds.length; i4++) {
                                player.effectIds[i4] = -1;
                            }
                            dirty = true;
                        }
                        if (version >= 13) {
                            stream.readFully(player.oSkillData);
                            stream.readFully(player.kSkillData);
                            stream.readFully(player.mailIds);
                        } else {
                            player.clearCounters();
                            dirty = true;
                        }
                        if (version >= 15) {
                            readOptions(stream, player);
                            readTriples(stream, player.indexQueueCount, player.mapPacketKinds, player.bagSkillLevels);
                            readTriples(stream, player.tempSkillFlags, player.tempSkillIds, player.tempSkillLevels);
                            readTriples(stream, player.runeCounts, player.equipSkillIds, player.equipSkillLevels);
                            readTriples(stream, player.relicCounts, player.mountSkillIds, player.mountSkillLevels);
                        } else {
                            resetSkills(player);
                            dirty = true;
                        }
                        if (version >= 16) {
                            for (int i4 = 0; i4 < player.petIds.length; i4++) {
                                player.petIds[i4] = stream.readShort();
                                player.petTypes[i4] = stream.readByte();
                                player.petSources[i4] = stream.readByte();
                            }
                            readEntries(stream, player.petExpiry);
                            readTriples(stream, player.petGemCounts, player.petGemKeys, player.petGemValues);
                        } else {
                            WingData.resetWings(player);
                            dirty = true;
                        }
                        if (version >= 17) {
                            for (int i4 = 0; i4 < player.fashionIds.length; i4++) {
                                player.fashionIds[i4] = stream.readShort();
                                player.fashionTypes[i4] = stream.readByte();
                                player.fashionSources[i4] = stream.readByte();
                            }
                            readEntries(stream, player.fashionExpiry);
                            readTriples(stream, player.fashionGemCounts, player.fashionGemKeys, player.fashionGemValues);
                            readTriples(stream, player.sealCounts, player.sealIds, player.sealValues);
                        } else {
                            resetQueue(player);
                            dirty = true;
                        }
                        if (version >= 18) {
                            readPairs(stream, player.collectionIds, player.stashValues);
                            readPairs(stream, player.outfitIds, player.cosmeticCounts);
                            readTriples(stream, player.stashFlags, player.collectionLevels, player.stashSources);
                            readTriples(stream, player.cosmeticLocked, player.outfitLevels, player.cosmeticFlags);
                            readEntries(stream, player.stashExpiry);
                            readEntries(stream, player.vaultExpiry);
                            player.lastZone = stream.readShort();
                            if (version >= 27) {
                                String name = stream.readUTF();
                                player.displayName = name != null && name.length() != 0 ? name : "Offline";
                                if (version >= 34) {
                                    player.title = stream.readUTF();
                                    player.status = stream.readUTF();
                                    player.note = stream.readUTF();
                                } else {
                                    player.title = "";
                                    player.status = "";
                                    player.note = "";
                                    dirty = true;
                                }
                                if (version >= 35) {
                                    readStatusBlock(stream, player);
                                } else {
                                    resetAllGems(player);
                                    dirty = true;
                                }
                            } else {
                                player.displayName = "Offline";
                                player.title = "";
                                player.status = "";
                                player.note = "";
                                resetAllGems(player);
                                dirty = true;
                            }
                        } else {
                            resetSlots(player);
                            player.displayName = "Offline";
                            player.title = "";
                            player.status = "";
                            player.note = "";
                            resetAllGems(player);
                            dirty = true;
                        }
                        if (version >= 37) {
                            player.amountB = CurrencyWallet.clampToInt(stream.readInt());
                            player.amountC = CurrencyWallet.clampToInt(stream.readInt());
                            player.chestCoins = CurrencyWallet.clampToInt(stream.readInt());
                        } else {
                            player.amountB = CurrencyWallet.limitB(player.playerName);
                            player.amountC = CurrencyWallet.limitC(player.playerName);
                            player.chestCoins = CurrencyWallet.limitD(player.playerName);
                            dirty = true;
                        }
                        if (version >= 38) {
                            player.boardType = stream.readByte();
                            stream.readFully(player.slotIds);
                        }
                        // Format 39 adds amountA last; older saves keep the constructor's default.
                        if (version >= PROTOCOL_VERSION) {
                            player.amountA = CurrencyWallet.clampToInt(stream.readInt());
                        }
                        finishLoad(player);
                        accounts[i] = player;
                    }
                }
                saveUnreadable = accounts == null;
            }
        } catch (Throwable e) {
            accounts = null;
            saveUnreadable = true;
            System.out.println("OFFLINE_LOAD_ERROR " + e.toString());
        }
        // An empty or unreadable save always leaves exactly one account. It is saved straight away,
        // unless a stored save could not be read: that one is kept, and this game is not saved.
        if (accounts == null || accounts.length == 0) {
            accounts = new Character[]{new Character("admin", (byte) 1, (short) 2)};
            currentIndex = 0;
            dirty = true;
            saveAccounts();
        }
        // The seed's admin account is inserted when missing and there is room.
        if (addAdminAccount()) {
            dirty = true;
        }
        if (currentIndex < 0 || currentIndex >= slotCount()) {
            currentIndex = 0;
        }
        // Older formats and seeded data set dirty, so they are written back in format 39 here.
        if (dirty) {
            saveAccounts();
        }
    }

    // Saves of format 27 and 28 kept some quest flags at old indexes; move them.
    static void migrateQuestFlags(Character player, int version) {
        if (player == null || version < 27 || version >= 29) {
            return;
        }
        int[] state = player.questFlags;
        // A block is moved when its first value lies in 100001..100020: 54..60 to 80..86, 61..66
        // to 87..92, 67..73 to 93..99. The old places are then cleared, keeping flag 65 when the
        // third block moved but the second did not.
        boolean z = isSpecialId(state[54]);
        boolean z1 = isSpecialId(state[61]);
        boolean z2 = isSpecialId(state[67]);
        if (z) {
            copyRange(state, 54, 80, 7);
        }
        if (z1) {
            copyRange(state, 61, 87, 6);
        }
        if (z2) {
            copyRange(state, 67, 93, 7);
        }
        if (z1) {
            clearRange(state, 54, 69);
        } else if (z2) {
            int i1 = state[65];
            clearRange(state, 54, 69);
            state[65] = i1;
        } else if (z) {
            clearRange(state, 54, 60);
        }
        if (z2) {
            clearRange(state, 70, 73);
        }
    }

	/**
	 * True for ids 100001 to 100020.
	 */
	private static boolean isSpecialId(int id) {
		if (id >= 100001 && id <= 100010) return true;
		if (id >= 100011 && id <= 100020) return true;
		
		return false;
	}

	/**
	 * Copies len ints forward from src to dest.
	 */
	private static void copyRange(int[] arr, int src, int dest, int len) {
		int i = 0;
		while (i < len) {
			arr[dest + i] = arr[src + i];
			i++;
		}
	}

	/**
	 * Zeroes from through to, both included.
	 */
	private static void clearRange(int[] arr, int from, int to) {
		int i = from;
		while (i <= to) {
			arr[i] = 0;
			i++;
		}
	}

	/**
	 * Reads the bundled admin seed and checks its header: version 2 to 39, current index 0, one
	 * account, login offline and first name admin. Returns null on any mismatch or error.
	 */
	private static byte[] loadAdminSeed() {
		try {
			byte[] seed = readResource("/offline/admin_seed.rms");
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(seed));
			int version = reader.readUnsignedByte();
			boolean valid = version >= 2 && version <= 39
				&& reader.readUnsignedByte() == 0
				&& reader.readUnsignedByte() == 1
				&& "offline".equals(reader.readUTF())
				&& "admin".equals(reader.readUTF());
			reader.close();
			if (!valid) {
				throw new Exception("invalid admin seed");
			}
			return seed;
		} catch (Throwable e) {
			System.out.println("NINJA_SCHOOL_OFFLINE_ADMIN_SEED_ERROR " + e.toString());
			return null;
		}
	}

	/**
	 * Puts the seed's admin character first when no stored account is named admin (ignoring case)
	 * and fewer than nine exist; currentIndex moves up one so it still points at the same
	 * character.
	 */
	private static boolean addAdminAccount() {
		if (accounts != null && accounts.length < 9) {
			if (hasAdminAccount()) return false;
			Character admin = loadAdminAccount();
			if (admin == null) return false;
			Character[] newArray = new Character[accounts.length + 1];
			newArray[0] = admin;
			System.arraycopy(accounts, 0, newArray, 1, accounts.length);
			accounts = newArray;
			currentIndex = currentIndex + 1;
			return true;
		}
		return false;
	}

	private static boolean hasAdminAccount() {
		int i = 0;
		while (i < accounts.length) {
			String name = accounts[i].playerName;
			if (name != null && "admin".equalsIgnoreCase(name)) return true;
			i++;
		}
		return false;
	}

	// Parses the seed as a save file, then restores the current account state.
	private static Character loadAdminAccount() {
		byte[] seed = loadAdminSeed();
		if (seed == null) return null;

		Character[] oldAccounts = accounts;
		int oldIndex = currentIndex;
		String oldMode = mode;
		boolean oldDirty = dirty;
		// The seed is parsed by a nested loadAccounts through pendingPayload; the caller's
		// accounts, index, login name and dirty flag are restored in finally whatever happens.
		try {
			pendingPayload = seed;
			accounts = null;
			currentIndex = 0;
			mode = "offline";
			dirty = false;
			loadAccounts();
			if (accounts == null 
				|| accounts.length != 1
				|| accounts[0] == null
				|| !"admin".equals(accounts[0].playerName)) 
				return null;
			return accounts[0];
		} catch (Throwable e) {
			return null;
		} finally {
			pendingPayload = null;
			accounts = oldAccounts;
			currentIndex = oldIndex;
			mode = oldMode;
			dirty = oldDirty;
		}
	}

	// Checks size, hash and header fields of an unmodified admin seed.
	private static boolean isValidAdminSeed(byte[] seed) {
		try {
			if (seed != null && seed.length == 3557) {
				int hash = 1;
				int i = 0;
				while (i < seed.length) {
					hash = 31 * hash + (seed[i] & 0xff);
					i++;
				}
				if (hash != 2030409087) return false;
				DataInputStream reader = new DataInputStream(new ByteArrayInputStream(seed));
				int version = reader.readUnsignedByte();
				boolean valid = version >= 2 && version <= 39
					&& reader.readUnsignedByte() == 0
					&& reader.readUnsignedByte() == 1
					&& "admin".equals(reader.readUTF())
					&& reader.readByte() == 1
					&& reader.readShort() == 2
					&& reader.readUnsignedByte() == 1
					&& reader.readUnsignedByte() == 22
					&& reader.readShort() == 1741
					&& reader.readShort() == 264
					&& reader.readLong() == 0L
					&& reader.readInt() == 0;
				reader.close();
				return valid;
			}
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Stored bag sizes from 30 to 120 are kept; anything else becomes 30.
	 */
	private static int capacityFor(int lvl) {
		if (lvl >= 30 && lvl <= 120) return lvl;
		return 30;
	}

	/**
	 * Repairs loaded values: empty name fields, a level outside 1..130, experience outside 0..max
	 * (set to the max), a map outside 0..176 (moved to map 22 at 1741, 264) and an outfit id above
	 * 85. HP and MP are clamped to their maximums and a dead character gets 0 HP; then expired
	 * items go and a costume that no longer exists is taken off.
	 */
	private static void finishLoad(Character c) {
		if (c.displayName == null || c.displayName.length() == 0) {
			c.displayName = "Offline";
		}
		if (c.title == null) c.title = "";
		if (c.status == null) c.status = "";
		if (c.note == null) c.note = "";

		if (c.level < 1
			|| c.level > 130) {
			c.level = 1;
		}

		if (c.sessionStart < 0L || c.sessionStart > getMaxExp()) {
			c.sessionStart = Math.max(0L, getMaxExp());
		}

		if (c.mapId < 0 || c.mapId > 176) {
			c.mapId = 22;
			c.posX = 1741;
			c.posY = 264;
		}

		if (c.outfitId < 0 || c.outfitId > 85) {
			c.outfitId = 0;
			c.outfitSlot = -1;
			c.outfitTime = 0;
		}

		try {
			int maxHp = SkillManager.getMaxHp(c);
			int maxMp = SkillManager.getMaxMp(c);
			if (c.hp < 0 || c.hp > maxHp) c.hp = maxHp;
			if (c.mp < 0 || c.mp > maxMp) c.mp = maxMp;
			if (c.dead) c.hp = 0;
		} catch (Throwable e) {
			if (c.hp <= 0 && !c.dead) c.hp = 50;
			if (c.mp <= 0) c.mp = 100;
		}

		applyTimers(c, System.currentTimeMillis());
		
		if (c.lastZone >= 0) {
			if (findEquippedIndex(c) < 0) {
				c.lastZone = -1;
				ItemStats.incrementVersion(c);
				dirty = true;
			}
		}
	}

	/**
	 * Removes items expired as of now from the bag, box, collection, costumes and worn slots,
	 * bumping the ItemStats version when a collection, costume or worn slot changed.
	 */
	private static void applyTimers(Character c, long now) {
		boolean changed = false;
		clearSlot(c.itemIds, c.itemCounts, c.itemLocked, c.slotLevels, c.itemFlagsB, c.itemExpiry, c.slotCounts, c.slotTypes, c.slotValues, c.indexQueueCount, c.mapPacketKinds, c.bagSkillLevels, now);
		clearSlot(c.tempIds, c.tempCounts, c.tempLocked, c.tempLevels, c.tempFlags, c.boxExpiry, c.boxGemCounts, c.boxGemKeys, c.boxGemValues, c.tempSkillFlags, c.tempSkillIds, c.tempSkillLevels, now);
		if (expireSlots(c.collectionIds, c.stashValues, c.stashFlags, c.collectionLevels, c.stashSources, c.stashExpiry, now)) changed = true;
		if (expireSlots(c.outfitIds, c.cosmeticCounts, c.cosmeticLocked, c.outfitLevels, c.cosmeticFlags, c.vaultExpiry, now)) changed = true;
		if (expireQueues(c, now) != 0) changed = true;
		if (changed) ItemStats.incrementVersion(c);
	}

	/**
	 * Removes expired equipment, fashion, mount and pet slots and a worn costume that is gone. The
	 * mask has bit 1 for equipment, fashion or costume changes, bit 2 when slot 10 of equipment or
	 * fashion expired, and bits 1 and 4 for mounts or pets, so an expired mount alone gives 5.
	 */
	static int expireQueues(Character c, long now) {
		int mask = 0;
		boolean changed = false;
		int i = 0;
		while (i < c.equipIds.length) {
			if (c.equipIds[i] >= 0 && isDue(c.equipExpiry[i], now)) {
				c.equipIds[i] = -1;
				c.equipLevels[i] = 0;
				c.equipGrades[i] = 0;
				c.equipExpiry[i] = -1L;
				clearGemSlot(c.equipGemCounts, c.equipGemKeys, c.equipGemValues, i);
				clearSkillSlot(c.runeCounts, c.equipSkillIds, c.equipSkillLevels, i);
				changed = true;
				mask = mask | 1;
				if (i == 10) mask = mask | 2;
			}
			i++;
		}
		i = 0;
		while (i < c.fashionIds.length) {
			if (c.fashionIds[i] >= 0 && isDue(c.fashionExpiry[i], now)) {
				c.fashionIds[i] = -1;
				c.fashionTypes[i] = 0;
				c.fashionSources[i] = 0;
				c.fashionExpiry[i] = -1L;
				clearGemSlot(c.fashionGemCounts, c.fashionGemKeys, c.fashionGemValues, i);
				clearSkillSlot(c.sealCounts, c.sealIds, c.sealValues, i);
				changed = true;
				mask = mask | 1;
				if (i == 10) mask = mask | 2;
			}
			i++;
		}
		i = 0;
		while (i < c.mountIds.length) {
			if (c.mountIds[i] >= 0 && isDue(c.mountExpiry[i], now)) {
				c.mountIds[i] = -1;
				c.idQueueTail[i] = 0;
				c.idQueueCount[i] = 0;
				c.mountExpiry[i] = -1L;
				clearGemSlot(c.indexQueueB, c.indexQueueHead, c.indexQueueTail, i);
				clearSkillSlot(c.relicCounts, c.mountSkillIds, c.mountSkillLevels, i);
				changed = true;
				mask = mask | 5;
			}
			i++;
		}
		i = 0;
		while (i < c.petIds.length) {
			if (c.petIds[i] >= 0 && isDue(c.petExpiry[i], now)) {
				c.petIds[i] = -1;
				c.petTypes[i] = 0;
				c.petSources[i] = 0;
				c.petExpiry[i] = -1L;
				clearGemSlot(c.petGemCounts, c.petGemKeys, c.petGemValues, i);
				changed = true;
				mask = mask | 5;
			}
			i++;
		}
		if (c.lastZone >= 0) {
			if (findEquippedIndex(c) < 0) {
				c.lastZone = -1;
				changed = true;
				mask = mask | 1;
			}
		}
		if (changed) ItemStats.incrementVersion(c);
		return mask;
	}

	/**
	 * Clears every expired slot of a six-array group; true if any was cleared.
	 */
	private static boolean expireSlots(short[] ids, short[] values, boolean[] flags, byte[] types, byte[] sources, long[] expiry, long now) {
		boolean changed = false;
		int i = 0;
		while (i < ids.length) {
			if (ids[i] >= 0 && isDue(expiry[i], now)) {
				clearSlot(ids, values, flags, types, sources, expiry, i);
				changed = true;
			}
			i++;
		}
		return changed;
	}

	/**
	 * Clears every expired slot of a bag-like group together with its gem and skill rows.
	 */
	private static void clearSlot(short[] ids, short[] values, boolean[] flags, byte[] types, byte[] sources, long[] expiry, byte[] gemTypes, byte[][] gemEntries, int[][] gemValues, byte[] skillCounts, short[][] skillEntries, byte[][] skillLevels, long now) {
		int i = 0;
		while (i < ids.length) {
			if (ids[i] >= 0 && isDue(expiry[i], now)) {
				ids[i] = -1;
				values[i] = 0;
				flags[i] = false;
				types[i] = 0;
				sources[i] = 0;
				expiry[i] = -1L;
				clearGemSlot(gemTypes, gemEntries, gemValues, i);
				clearSkillSlot(skillCounts, skillEntries, skillLevels, i);
			}
			i++;
		}
	}

	/**
	 * An expiry counts only when positive and reached; -1 and 0 both mean it never expires.
	 */
	private static boolean isDue(long value, long now) {
		if (value > 0L && value <= now) return true;
		return false;
	}

	/**
	 * Writes every account in format 39, field by field in the order loadAccounts reads that
	 * format, so the two must change together. Skipped while the stored save is unreadable. On
	 * success dirty, the move counter and lastSaveTime are reset; on failure the error is logged
	 * and dirty stays set.
	 */
	private static void saveAccounts() {
		if (accounts == null || saveUnreadable) return;
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(output);
			writer.writeByte(39);
			writer.writeByte(currentIndex);
			writer.writeByte(accounts.length);
			writer.writeUTF(mode == null ? "offline" : mode);
			int i = 0;
			while (i < accounts.length) {
				Character c = accounts[i];
				writer.writeUTF(c.playerName);
				writer.writeByte(c.gender);
				writer.writeShort(c.questCount);
				writer.writeByte(c.level);
				writer.writeByte(c.mapId);
				writer.writeShort(c.posX);
				writer.writeShort(c.posY);
				writer.writeLong(c.sessionStart);
				writer.writeInt(c.taskId);
				writer.writeInt(c.hp);
				writer.writeInt(c.mp);
				writer.writeBoolean(c.dead);
				writer.writeByte(c.itemIds.length);
				writeShortPairs(writer, c.itemIds, c.itemCounts);
				writeShortPairs(writer, c.tempIds, c.tempCounts);
				writer.writeByte(c.outfitId);
				writer.writeByte(c.outfitSlot);
				writer.writeShort(c.outfitTime);
				writer.writeByte(c.homeMapId);
				writer.writeShort(c.homeX);
				writer.writeShort(c.homeY);
				writeFlagTriples(writer, c.itemLocked, c.slotLevels, c.itemFlagsB);
				writeFlagTriples(writer, c.tempLocked, c.tempLevels, c.tempFlags);
				int j = 0;
				while (j < c.equipIds.length) {
					writer.writeShort(c.equipIds[j]);
					writer.writeByte(c.equipLevels[j]);
					writer.writeByte(c.equipGrades[j]);
					j++;
				}
				writer.writeByte(c.entityY);
				writer.writeShort(c.chargeLocked);
				writer.writeShort(c.delays);
				writer.writeShort(c.delaySeconds);
				writer.writeShort(c.cooldownUntil);
				writer.writeInt(c.entityExpireAt);
				writer.writeInt(c.indexA);
				writer.writeShort(c.mobTableTypeB);
				writer.writeByte(c.expBoostLevel);
				j = 0;
				while (j < c.expBoostLevel) {
					writer.writeByte(c.indexB[j]);
					writer.writeByte(c.recvIntsB[j]);
					j++;
				}
				j = 0;
				while (j < c.mountIds.length) {
					writer.writeShort(c.mountIds[j]);
					writer.writeByte(c.idQueueTail[j]);
					writer.writeByte(c.idQueueCount[j]);
					j++;
				}
				j = 0;
				while (j < c.questFlags.length) {
					writer.writeInt(c.questFlags[j]);
					j++;
				}
				writer.writeByte(c.taskStep);
				writer.writeShort(c.taskProgress);
				writeSkills(writer, c);
				writeLongSlots(writer, c.itemExpiry);
				writeLongSlots(writer, c.boxExpiry);
				writeLongSlots(writer, c.equipExpiry);
				writeLongSlots(writer, c.mountExpiry);
				writeSlotRows(writer, c.slotCounts, c.slotTypes, c.slotValues);
				writeSlotRows(writer, c.boxGemCounts, c.boxGemKeys, c.boxGemValues);
				writeSlotRows(writer, c.equipGemCounts, c.equipGemKeys, c.equipGemValues);
				writeSlotRows(writer, c.indexQueueB, c.indexQueueHead, c.indexQueueTail);
				j = 0;
				while (j < c.effectIds.length) {
					writer.writeByte(c.effectIds[j]);
					writer.writeShort(c.effectValues[j]);
					writer.writeShort(c.effectSecondaryValues[j]);
					writer.writeLong(c.effectNextTicks[j]);
					writer.writeLong(c.effectEnds[j]);
					j++;
				}
				writer.write(c.oSkillData);
				writer.write(c.kSkillData);
				writer.write(c.mailIds);
				writeOptions(writer, c);
				writeSkillSlots(writer, c.indexQueueCount, c.mapPacketKinds, c.bagSkillLevels);
				writeSkillSlots(writer, c.tempSkillFlags, c.tempSkillIds, c.tempSkillLevels);
				writeSkillSlots(writer, c.runeCounts, c.equipSkillIds, c.equipSkillLevels);
				writeSkillSlots(writer, c.relicCounts, c.mountSkillIds, c.mountSkillLevels);
				j = 0;
				while (j < c.petIds.length) {
					writer.writeShort(c.petIds[j]);
					writer.writeByte(c.petTypes[j]);
					writer.writeByte(c.petSources[j]);
					j++;
				}
				writeLongSlots(writer, c.petExpiry);
				writeSlotRows(writer, c.petGemCounts, c.petGemKeys, c.petGemValues);
				j = 0;
				while (j < c.fashionIds.length) {
					writer.writeShort(c.fashionIds[j]);
					writer.writeByte(c.fashionTypes[j]);
					writer.writeByte(c.fashionSources[j]);
					j++;
				}
				writeLongSlots(writer, c.fashionExpiry);
				writeSlotRows(writer, c.fashionGemCounts, c.fashionGemKeys, c.fashionGemValues);
				writeSkillSlots(writer, c.sealCounts, c.sealIds, c.sealValues);
				writeShortPairs(writer, c.collectionIds, c.stashValues);
				writeShortPairs(writer, c.outfitIds, c.cosmeticCounts);
				writeFlagTriples(writer, c.stashFlags, c.collectionLevels, c.stashSources);
				writeFlagTriples(writer, c.cosmeticLocked, c.outfitLevels, c.cosmeticFlags);
				writeLongSlots(writer, c.stashExpiry);
				writeLongSlots(writer, c.vaultExpiry);
				writer.writeShort(c.lastZone);
				// These are the same defaults finishLoad applies, so a character that was
				// never normalized still saves those values.
				writer.writeUTF(c.displayName == null || c.displayName.length() == 0 ? "Offline" : c.displayName);
				writer.writeUTF(c.title == null ? "" : c.title);
				writer.writeUTF(c.status == null ? "" : c.status);
				writer.writeUTF(c.note == null ? "" : c.note);
				writeCharacter(writer, c);
				writer.writeInt(c.amountB);
				writer.writeInt(c.amountC);
				writer.writeInt(c.chestCoins);
				writer.writeByte(c.boardType);
				writer.write(c.slotIds);
				writer.writeInt(c.amountA);
				i++;
			}
			writer.flush();
			OfflineRecordStore.saveOfflineData(output.toByteArray());
			dirty = false;
			saveCounter = 0;
			lastSaveTime = System.currentTimeMillis();
		} catch (Throwable e) {
			System.out.println("NINJA_SCHOOL_OFFLINE_SAVE_ERROR " + e.toString());
		}
	}

	/**
	 * Gem block of format 35 and later, mirrored by writeCharacter; slots with a negative level or
	 * a cost of 0 or less are reset after reading.
	 */
	private static void readStatusBlock(DataInputStream reader, Character c) throws Exception {
		readPairs(reader, c.gemLevels, c.gemCosts);
		readTriples(reader, c.gemOwned, c.gemUpgradeA, c.gemUpgradeB);
		readEntries(reader, c.gemTimes);
		readTriples(reader, c.gemOptionCounts, c.gemOptionValues, c.gemOptionAmounts);
		int i = 0;
		while (i < c.gemLevels.length) {
			if (c.gemLevels[i] < 0 || c.gemCosts[i] <= 0) resetGemSlot(c, i);
			i++;
		}
		i = 0;
		while (i < c.pets.length) {
			c.pets[i] = reader.readLong();
			i++;
		}
	}

	/**
	 * Writes the gem block in the order readStatusBlock reads it.
	 */
	private static void writeCharacter(DataOutputStream writer, Character c) throws Exception {
		writeShortPairs(writer, c.gemLevels, c.gemCosts);
		writeFlagTriples(writer, c.gemOwned, c.gemUpgradeA, c.gemUpgradeB);
		writeLongSlots(writer, c.gemTimes);
		writeSlotRows(writer, c.gemOptionCounts, c.gemOptionValues, c.gemOptionAmounts);
		int i = 0;
		while (i < c.pets.length) {
			writer.writeLong(c.pets[i]);
			i++;
		}
	}

	/**
	 * Skill option block of format 23 and later, mirrored by writeSkills. A slot with a negative
	 * level, a non-positive time or a non-positive expiry is reset.
	 */
	private static void readExtraOptions(DataInputStream reader, Character c) throws Exception {
		readPairs(reader, c.skillLevels, c.skillCosts);
		int i = 0;
		while (i < c.skillLevels.length) {
			c.skillFlagsA[i] = reader.readByte();
			c.skillFlagsB[i] = reader.readByte();
			c.skillTimes[i] = reader.readInt();
			c.skillExpiries[i] = reader.readLong();
			if (c.skillLevels[i] < 0 || c.skillTimes[i] <= 0 || c.skillExpiries[i] <= 0L) resetOptionSlot(c, i);
			i++;
		}
		readTriples(reader, c.optionCountsB, c.optionGemKeys, c.optionAmountsB);
		readTriples(reader, c.skillOptionCounts, c.skillOptionIds, c.skillOptionValues);
		i = 0;
		while (i < c.skillLevels.length) {
			// This runs again because the two readTriples calls above overwrite every row,
			// including rows of slots the first pass had already reset.
			if (c.skillLevels[i] < 0 || c.skillTimes[i] <= 0 || c.skillExpiries[i] <= 0L) resetOptionSlot(c, i);
			i++;
		}
	}

	/**
	 * Writes the block readExtraOptions reads; its last rows go through writeSkillSlots to match
	 * the 8-entry reader.
	 */
	private static void writeSkills(DataOutputStream writer, Character c) throws Exception {
		writeShortPairs(writer, c.skillLevels, c.skillCosts);
		int i = 0;
		while (i < c.skillLevels.length) {
			writer.writeByte(c.skillFlagsA[i]);
			writer.writeByte(c.skillFlagsB[i]);
			writer.writeInt(c.skillTimes[i]);
			writer.writeLong(c.skillExpiries[i]);
			i++;
		}
		writeSlotRows(writer, c.optionCountsB, c.optionGemKeys, c.optionAmountsB);
		writeSkillSlots(writer, c.skillOptionCounts, c.skillOptionIds, c.skillOptionValues);
	}

	/**
	 * Reads (id, value) short pairs; an empty id forces the value to 0.
	 */
	private static void readPairs(DataInputStream reader, short[] ids, short[] values) throws Exception {
		int i = 0;
		while (i < ids.length) {
			ids[i] = reader.readShort();
			values[i] = reader.readShort();
			if (ids[i] < 0) values[i] = 0;
			i++;
		}
	}

	private static void writeShortPairs(DataOutputStream writer, short[] ids, short[] values) throws Exception {
		int i = 0;
		while (i < ids.length) {
			writer.writeShort(ids[i]);
			writer.writeShort(values[i]);
			i++;
		}
	}

	/**
	 * Reads one (boolean, byte, byte) triple per slot for the length of flags.
	 */
	private static void readTriples(DataInputStream reader, boolean[] flags, byte[] typeA, byte[] typeB) throws Exception {
		int i = 0;
		while (i < flags.length) {
			flags[i] = reader.readBoolean();
			typeA[i] = reader.readByte();
			typeB[i] = reader.readByte();
			i++;
		}
	}

	/**
	 * Writes the triples in the order readTriples reads them.
	 */
	private static void writeFlagTriples(DataOutputStream writer, boolean[] flags, byte[] typeA, byte[] typeB) throws Exception {
		int i = 0;
		while (i < flags.length) {
			writer.writeBoolean(flags[i]);
			writer.writeByte(typeA[i]);
			writer.writeByte(typeB[i]);
			i++;
		}
	}

	/**
	 * Returns 0 when flagActive is set, outfitTime when durationSec is 0 or less, else the smaller
	 * of the two: 120 and 100 give 100.
	 */
	private static int clampStat(int durationSec, int outfitTime, boolean flagActive) {
		if (flagActive) return 0;
		if (durationSec <= 0) return outfitTime;
		return Math.min(durationSec, outfitTime);
	}

	/**
	 * Marks every timed slot of a pre-format-10 save as never expiring.
	 */
	private static void resetDefaultItems(Character c) {
		int i = 0;
		while (i < c.itemExpiry.length) {
			c.itemExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.boxExpiry.length) {
			c.boxExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.equipExpiry.length) {
			c.equipExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.mountExpiry.length) {
			c.mountExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.petExpiry.length) {
			c.petExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.fashionExpiry.length) {
			c.fashionExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.stashExpiry.length) {
			c.stashExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.vaultExpiry.length) {
			c.vaultExpiry[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.gemTimes.length) {
			c.gemTimes[i] = -1L;
			i++;
		}
		i = 0;
		while (i < c.skillExpiries.length) {
			c.skillExpiries[i] = -1L;
			i++;
		}
	}

	/**
	 * Reads one long per slot, storing 0 as -1.
	 */
	private static void readEntries(DataInputStream reader, long[] values) throws Exception {
		int i = 0;
		while (i < values.length) {
			values[i] = reader.readLong();
			if (values[i] == 0L) values[i] = -1L;
			i++;
		}
	}

	/**
	 * Writes one long per slot, writing 0 as -1.
	 */
	private static void writeLongSlots(DataOutputStream writer, long[] values) throws Exception {
		int i = 0;
		while (i < values.length) {
			writer.writeLong(values[i] == 0L ? -1L : values[i]);
			i++;
		}
	}

	/**
	 * Empties all gem rows for saves older than format 11.
	 */
	private static void resetDefaultStats(Character c) {
		clearSlotRows(c.slotCounts, c.slotTypes, c.slotValues);
		clearSlotRows(c.boxGemCounts, c.boxGemKeys, c.boxGemValues);
		clearSlotRows(c.equipGemCounts, c.equipGemKeys, c.equipGemValues);
		clearSlotRows(c.indexQueueB, c.indexQueueHead, c.indexQueueTail);
		clearSlotRows(c.petGemCounts, c.petGemKeys, c.petGemValues);
		clearSlotRows(c.fashionGemCounts, c.fashionGemKeys, c.fashionGemValues);
		clearSlotRows(c.optionCountsB, c.optionGemKeys, c.optionAmountsB);
		clearSlotRows(c.gemOptionCounts, c.gemOptionValues, c.gemOptionAmounts);
	}

	static void clearSlotRows(byte[] counts, byte[][] masks, int[][] values) {
		int i = 0;
		while (i < counts.length) {
			clearGemSlot(counts, masks, values, i);
			i++;
		}
	}

	/**
	 * Reads gem rows: a count, then that many (byte, int) pairs; counts above 20 are cut to 20 and
	 * the unused tail is zeroed.
	 */
	private static void readTriples(DataInputStream reader, byte[] counts, byte[][] masks, int[][] values) throws Exception {
		int i = 0;
		while (i < counts.length) {
			int count = reader.readUnsignedByte();
			if (count > 20) count = 20;
			counts[i] = (byte) count;
			int j = 0;
			while (j < count) {
				masks[i][j] = reader.readByte();
				values[i][j] = reader.readInt();
				j++;
			}
			j = count;
			while (j < 20) {
				masks[i][j] = 0;
				values[i][j] = 0;
				j++;
			}
			i++;
		}
	}

    /**
     * Writes gem rows in the format readTriples reads, with counts capped at 20.
     */
    private static void writeSlotRows(DataOutputStream destination, byte[] counts, byte[][] levels, int[][] costs) throws Exception {
        for (int slot = 0; slot < counts.length; ++slot) {
            int count = counts[slot] & 0xff;
            if (count > 20) {
                count = 20;
            }
            destination.writeByte(count);
            for (int index = 0; index < count; ++index) {
                destination.writeByte(levels[slot][index]);
                destination.writeInt(costs[slot][index]);
            }
        }
    }

    /**
     * Empties one gem row; out-of-range slots are ignored.
     */
    static void clearGemSlot(byte[] counts, byte[][] levels, int[][] costs, int slot) {
        if (slot < 0 || slot >= counts.length) {
            return;
        }
        counts[slot] = 0;
        for (int index = 0; index < 20; ++index) {
            levels[slot][index] = 0;
            costs[slot][index] = 0;
        }
    }

    /**
     * Copies a gem row, zeroing the entries past the count; out-of-range slots do nothing.
     */
    static void copyGemSlot(byte[] sourceCounts, byte[][] sourceLevels, int[][] sourceCosts,
                            int sourceSlot, byte[] targetCounts, byte[][] targetLevels,
                            int[][] targetCosts, int targetSlot) {
        if (sourceSlot < 0 || sourceSlot >= sourceCounts.length || targetSlot < 0
                || targetSlot >= targetCounts.length) {
            return;
        }
        int count = sourceCounts[sourceSlot] & 0xff;
        if (count > 20) {
            count = 20;
        }
        targetCounts[targetSlot] = (byte) count;
        for (int index = 0; index < 20; ++index) {
            targetLevels[targetSlot][index] = index < count ? sourceLevels[sourceSlot][index] : 0;
            targetCosts[targetSlot][index] = index < count ? sourceCosts[sourceSlot][index] : 0;
        }
    }

    /**
     * Resets one gem slot to empty (level -1, no expiry) together with its options.
     */
    static void resetGemSlot(Character owner, int index) {
        if (owner == null || index < 0 || index >= owner.gemLevels.length) {
            return;
        }
        owner.gemLevels[index] = -1;
        owner.gemCosts[index] = 0;
        owner.gemOwned[index] = false;
        owner.gemUpgradeA[index] = 0;
        owner.gemUpgradeB[index] = 0;
        owner.gemTimes[index] = -1L;
        clearGemSlot(
                owner.gemOptionCounts,
                owner.gemOptionValues,
                owner.gemOptionAmounts,
                index);
    }

    /**
     * Resets every gem slot and clears each pet slot through Fishing.clearSlot.
     */
    static void resetAllGems(Character owner) {
        if (owner == null) {
            return;
        }
        for (int index = 0; index < owner.gemLevels.length; ++index) {
            resetGemSlot(owner, index);
        }
        for (int i = 0; i < owner.pets.length; i++) {
            Fishing.clearSlot(owner, i);
        }
    }

    /**
     * Resets one skill option slot to empty along with its gem and skill rows.
     */
    static void resetOptionSlot(Character owner, int index) {
        if (index < 0 || index >= owner.skillLevels.length) {
            return;
        }
        owner.skillLevels[index] = -1;
        owner.skillCosts[index] = 0;
        owner.skillFlagsA[index] = 0;
        owner.skillFlagsB[index] = 0;
        owner.skillTimes[index] = 0;
        owner.skillExpiries[index] = -1L;
        clearGemSlot(
                owner.optionCountsB,
                owner.optionGemKeys,
                owner.optionAmountsB,
                index);
        clearSkillSlot(
                owner.skillOptionCounts,
                owner.skillOptionIds,
                owner.skillOptionValues,
                index);
    }

    private static void resetAllOptions(Character owner) {
        for (int index = 0; index < owner.skillLevels.length; ++index) {
            resetOptionSlot(owner, index);
        }
    }

    /**
     * Empties one skill row: count 0, values -1, quality 0.
     */
    static void clearSkillSlot(byte[] counts, short[][] values, byte[][] quality, int slot) {
        if (slot < 0 || slot >= counts.length) {
            return;
        }
        counts[slot] = 0;
        for (int index = 0; index < CONST_8U; ++index) {
            values[slot][index] = -1;
            quality[slot][index] = 0;
        }
    }

    /**
     * Copies a skill row of up to 8 entries, filling the rest with -1 values and 0 quality.
     */
    static void copySkillSlot(byte[] sourceCounts, short[][] sourceValues, byte[][] sourceQuality,
                              int sourceSlot, byte[] targetCounts, short[][] targetValues,
                              byte[][] targetQuality, int targetSlot) {
        if (sourceSlot < 0 || sourceSlot >= sourceCounts.length || targetSlot < 0
                || targetSlot >= targetCounts.length) {
            return;
        }
        int count = sourceCounts[sourceSlot] & 0xff;
        if (count > CONST_8U) {
            count = CONST_8U;
        }
        targetCounts[targetSlot] = (byte) count;
        for (int index = 0; index < CONST_8U; ++index) {
            targetValues[targetSlot][index] = index < count ? sourceValues[sourceSlot][index] : -1;
            targetQuality[targetSlot][index] = index < count ? sourceQuality[sourceSlot][index] : 0;
        }
    }

    /**
     * Empties every skill row group of the character.
     */
    private static void resetSkills(Character owner) {
        for (int slot = 0; slot < owner.indexQueueCount.length; ++slot) {
            clearSkillSlot(owner.indexQueueCount, owner.mapPacketKinds,
                    owner.bagSkillLevels, slot);
        }
        for (int slot = 0; slot < owner.tempSkillFlags.length; ++slot) {
            clearSkillSlot(owner.tempSkillFlags, owner.tempSkillIds, owner.tempSkillLevels, slot);
        }
        for (int slot = 0; slot < owner.runeCounts.length; ++slot) {
            clearSkillSlot(owner.runeCounts, owner.equipSkillIds, owner.equipSkillLevels, slot);
        }
        for (int slot = 0; slot < owner.relicCounts.length; ++slot) {
            clearSkillSlot(owner.relicCounts, owner.mountSkillIds, owner.mountSkillLevels, slot);
        }
        for (int slot = 0; slot < owner.sealCounts.length; ++slot) {
            clearSkillSlot(owner.sealCounts, owner.sealIds, owner.sealValues, slot);
        }
        for (int slot = 0; slot < owner.skillOptionCounts.length; ++slot) {
            clearSkillSlot(owner.skillOptionCounts, owner.skillOptionIds,
                    owner.skillOptionValues, slot);
        }
    }

    /**
     * Empties all fashion slots with their gem and seal rows.
     */
    private static void resetQueue(Character owner) {
        for (int index = 0; index < owner.fashionIds.length; ++index) {
            owner.fashionIds[index] = -1;
            owner.fashionTypes[index] = 0;
            owner.fashionSources[index] = 0;
            owner.fashionExpiry[index] = -1L;
            clearGemSlot(
                    owner.fashionGemCounts,
                    owner.fashionGemKeys,
                    owner.fashionGemValues,
                    index);
            clearSkillSlot(
                    owner.sealCounts,
                    owner.sealIds,
                    owner.sealValues,
                    index);
        }
    }

    /**
     * Empties all collection and costume slots and takes off the costume.
     */
    private static void resetSlots(Character owner) {
        for (int index = 0; index < owner.collectionIds.length; ++index) {
            clearSlot(owner.collectionIds, owner.stashValues, owner.stashFlags, owner.collectionLevels,
                    owner.stashSources, owner.stashExpiry, index);
            clearSlot(owner.outfitIds, owner.cosmeticCounts, owner.cosmeticLocked,
                    owner.outfitLevels, owner.cosmeticFlags, owner.vaultExpiry, index);
        }
        owner.lastZone = -1;
    }

    /**
     * Reads skill rows: a count of at most 8, then (short, byte) pairs; values past the count
     * become -1.
     */
    private static void readTriples(DataInputStream source, byte[] counts,
                                       short[][] values, byte[][] quality) throws Exception {
        for (int slot = 0; slot < counts.length; ++slot) {
            int count = source.readUnsignedByte();
            if (count > CONST_8U) {
                throw new Exception("too many saved gems");
            }
            counts[slot] = (byte) count;
            for (int index = 0; index < count; ++index) {
                values[slot][index] = source.readShort();
                quality[slot][index] = source.readByte();
            }
            for (int index = count; index < CONST_8U; ++index) {
                values[slot][index] = -1;
            }
        }
    }

    /**
     * Format per slot is one count byte, then count pairs of (short value, byte quality). For
     * example, count 3 takes 1 + 3 * 3 = 10 bytes. The count is capped at 8, so the output always
     * passes the reader's check in readTriples.
     */
    private static void writeSkillSlots(DataOutputStream destination, byte[] counts,
                                        short[][] values, byte[][] quality) throws Exception {
        for (int slot = 0; slot < counts.length; ++slot) {
            int count = counts[slot] & 0xff;
            if (count > CONST_8U) {
                count = CONST_8U;
            }
            destination.writeByte(count);
            for (int index = 0; index < count; ++index) {
                destination.writeShort(values[slot][index]);
                destination.writeByte(quality[slot][index]);
            }
        }
    }

    /**
     * Reads the option slots: id, level, then a count of at most 20 (byte, int) pairs; a larger
     * count is rejected as damaged.
     */
    private static void readOptions(DataInputStream source, Character owner) throws Exception {
        for (int index = 0; index < owner.optionIds.length; ++index) {
            owner.optionIds[index] = source.readShort();
            owner.optionLevels[index] = source.readByte();
            int count = source.readUnsignedByte();
            if (count > 20) {
                throw new Exception("too many gem options");
            }
            owner.optionCounts[index] = (byte) count;
            for (int inner = 0; inner < count; ++inner) {
                owner.optionValueTypes[index][inner] = source.readByte();
                owner.optionValues[index][inner] = source.readInt();
            }
        }
    }

    /**
     * Writes the option slots in the order readOptions reads, capping counts at 20.
     */
    private static void writeOptions(DataOutputStream destination, Character owner) throws Exception {
        for (int index = 0; index < owner.optionIds.length; ++index) {
            destination.writeShort(owner.optionIds[index]);
            destination.writeByte(owner.optionLevels[index]);
            int count = owner.optionCounts[index] & 0xff;
            if (count > 20) {
                count = 20;
            }
            destination.writeByte(count);
            for (int inner = 0; inner < count; ++inner) {
                destination.writeByte(owner.optionValueTypes[index][inner]);
                destination.writeInt(owner.optionValues[index][inner]);
            }
        }
    }

    /**
     * Bag size a new Character gets for a requested size: 30..120 kept, else 30.
     */
    static int slotCapacity(int requested) {
        return capacityFor(requested);
    }

    /**
     * Empties all skill rows of a new character.
     */
    static void refreshProfile(Character owner) {
        resetSkills(owner);
    }

    /**
     * One save slot: persisted fields, written by saveAccounts and read by loadAccounts, plus
     * runtime-only fields at the end. Empty ids are -1 and no expiry is -1; the default position
     * is map 22 at (1741, 264).
     */
    static final class Character {

        String playerName;
        String displayName = "Offline";
        String title = "";
        String status = "";
        String note = "";
        short[] gemLevels = new short[30];
        short[] gemCosts = new short[30];
        boolean[] gemOwned = new boolean[30];
        byte[] gemUpgradeA = new byte[30];
        byte[] gemUpgradeB = new byte[30];
        long[] gemTimes = new long[30];
        byte[] gemOptionCounts = new byte[30];
        byte[][] gemOptionValues = new byte[30][20];
        int[][] gemOptionAmounts = new int[30][20];
        long[] pets = new long[2];
        byte gender;
        short questCount;
        int level = 1;
        int mapId = 22;
        short posX = 1741;
        short posY = 264;
        long sessionStart;
        int taskId;
        int hp;
        int mp;
        boolean dead;
        int amountB = 1000000000;
        int amountC = 1000000000;
        int chestCoins = 2000000000;
        int amountA;
        int honor;
        byte taskStep = -1;
        short taskProgress;
        int savedMapId = 22;
        short savedX = 1741;
        short savedY = 264;
        short[] itemIds;
        short[] itemCounts;
        boolean[] itemLocked;
        byte[] slotLevels;
        byte[] itemFlagsB;
        long[] itemExpiry;
        byte[] slotCounts;
        byte[][] slotTypes;
        int[][] slotValues;
        byte[] indexQueueCount;
        short[][] mapPacketKinds;
        byte[][] bagSkillLevels;
        short[] skillLevels = new short[10];
        short[] skillCosts = new short[10];
        byte[] skillFlagsA = new byte[10];
        byte[] skillFlagsB = new byte[10];
        int[] skillTimes = new int[10];
        long[] skillExpiries = new long[10];
        byte[] optionCountsB = new byte[10];
        byte[][] optionGemKeys = new byte[10][20];
        int[][] optionAmountsB = new int[10][20];
        byte[] skillOptionCounts = new byte[10];
        short[][] skillOptionIds = new short[10][CONST_8U];
        byte[][] skillOptionValues = new byte[10][CONST_8U];
        short[] tempIds = new short[30];
        short[] tempCounts = new short[30];
        boolean[] tempLocked = new boolean[30];
        byte[] tempLevels = new byte[30];
        byte[] tempFlags = new byte[30];
        long[] boxExpiry = new long[30];
        byte[] boxGemCounts = new byte[30];
        byte[][] boxGemKeys = new byte[30][20];
        int[][] boxGemValues = new int[30][20];
        short[] collectionIds = new short[30];
        short[] stashValues = new short[30];
        boolean[] stashFlags = new boolean[30];
        byte[] collectionLevels = new byte[30];
        byte[] stashSources = new byte[30];
        long[] stashExpiry = new long[30];
        short[] outfitIds = new short[30];
        short[] cosmeticCounts = new short[30];
        boolean[] cosmeticLocked = new boolean[30];
        byte[] outfitLevels = new byte[30];
        byte[] cosmeticFlags = new byte[30];
        long[] vaultExpiry = new long[30];
        short lastZone = -1;
        int activeIndex = -1;
        short[] equipIds = new short[16];
        byte[] equipLevels = new byte[16];
        byte[] equipGrades = new byte[16];
        long[] equipExpiry = new long[16];
        byte[] equipGemCounts = new byte[16];
        byte[][] equipGemKeys = new byte[16][20];
        int[][] equipGemValues = new int[16][20];
        short[] fashionIds = new short[16];
        byte[] fashionTypes = new byte[16];
        byte[] fashionSources = new byte[16];
        long[] fashionExpiry = new long[16];
        byte[] fashionGemCounts = new byte[16];
        byte[][] fashionGemKeys = new byte[16][20];
        int[][] fashionGemValues = new int[16][20];
        short[] mountIds = new short[5];
        byte[] idQueueTail = new byte[5];
        byte[] idQueueCount = new byte[5];
        long[] mountExpiry = new long[5];
        byte[] indexQueueB = new byte[5];
        byte[][] indexQueueHead = new byte[5][20];
        int[][] indexQueueTail = new int[5][20];
        byte[] tempSkillFlags = new byte[30];
        short[][] tempSkillIds = new short[30][CONST_8U];
        byte[][] tempSkillLevels = new byte[30][CONST_8U];
        byte[] runeCounts = new byte[16];
        short[][] equipSkillIds = new short[16][CONST_8U];
        byte[][] equipSkillLevels = new byte[16][CONST_8U];
        byte[] sealCounts = new byte[16];
        short[][] sealIds = new short[16][CONST_8U];
        byte[][] sealValues = new byte[16][CONST_8U];
        byte[] relicCounts = new byte[5];
        short[][] mountSkillIds = new short[5][CONST_8U];
        byte[][] mountSkillLevels = new byte[5][CONST_8U];
        short[] petIds = new short[5];
        byte[] petTypes = new byte[5];
        byte[] petSources = new byte[5];
        long[] petExpiry = new long[5];
        byte[] petGemCounts = new byte[5];
        byte[][] petGemKeys = new byte[5][20];
        int[][] petGemValues = new int[5][20];
        short[] optionIds = new short[32];
        byte[] optionLevels = new byte[32];
        byte[] optionCounts = new byte[32];
        byte[][] optionValueTypes = new byte[32][20];
        int[][] optionValues = new int[32][20];
        byte entityY;
        short chargeLocked;
        short delays;
        short delaySeconds = 5;
        short cooldownUntil = 5;
        int entityExpireAt = 5;
        int indexA = 5;
        byte[] indexB = new byte[CONST_24];
        byte[] recvIntsB = new byte[CONST_24];
        int expBoostLevel;
        short mobTableTypeB = -1;
        boolean startFlag;
        byte fatigue = -1;
        int mapStartId = 22;
        short mapStartX = 228;
        short mapStartY = 192;
        int mapX;
        int mapY;
        int mapZ;
        boolean travelLocked;
        long lastTravelTime;
        int homeMapId = 22;
        short homeX = 228;
        short homeY = 192;
        int homeZ;
        boolean homeLocked;
        boolean friendFlag;
        boolean tradeLock;
        boolean inDuel;
        int duelWins;
        int[] questFlags = new int[CONST_122];
        byte boardType;
        short selectedPos;
        byte slotCount;
        byte[] slotIds = new byte[21];
        byte[] effectIds = new byte[16];
        short[] effectValues = new short[16];
        short[] effectSecondaryValues = new short[16];
        long[] effectEnds = new long[16];
        long[] effectNextTicks = new long[16];
        byte[] oSkillData = new byte[3];
        byte[] kSkillData = new byte[5];
        byte[] mailIds = new byte[10];
        int chatChannel = 1;
        int chatCount;
        ItemStats.StatSummary cachedStats;
        long saveTime;
        boolean saveDirty;
        int cachedVersion = -1;
        byte saveKind;
        int outfitId;
        byte outfitSlot = -1;
        short outfitTime;
        // The fields below are runtime state and are not saved.
        boolean battleJoined;
        byte battleTeam = -1;
        int battlePoints;
        int battleRoundPoints;
        int battleDeaths;
        boolean battleRewarded;
        long battleStamp;
        int battleReturnMap;
        short battleReturnX;
        short battleReturnY;
        int betAmount;
        boolean betDuelActive;
        boolean tournamentOver;
        boolean duelPresent;
        boolean duelRegistered;
        boolean duelStarted;
        boolean timedEffectActive;
        boolean autoPickup;
        byte pickupMode;
        int pickupRange;
        int serverId;
        byte jobId;
        int kills;
        boolean busy;
        int statsVersion;

        Character(String playerName, byte kind, short level) {
            this(playerName, kind, level, 30);
        }

        /**
         * New characters get a bag of capacityFor(requestedCapacity) slots, empty slots
         * everywhere, then starter items: bag slots 0 and 1 hold items 17 and 22, box slots 0 to 9
         * hold items 13 to 22, 99 each and all locked.
         */
        Character(String playerName, byte kind, short level, int requestedCapacity) {
            this.playerName = playerName;
            this.gender = kind;
            this.questCount = level;
            // Names that CurrencyWallet does not accept start with smaller balances.
            if (!CurrencyWallet.isAdmin(playerName)) {
                amountB = 100_000;
                amountC = 100_000;
                chestCoins = 100;
            }
            int cap = KhanhNguyen9872.slotCapacity(requestedCapacity);
            itemIds = new short[cap];
            itemCounts = new short[cap];
            itemLocked = new boolean[cap];
            slotLevels = new byte[cap];
            itemFlagsB = new byte[cap];
            itemExpiry = new long[cap];
            slotCounts = new byte[cap];
            slotTypes = new byte[cap][20];
            slotValues = new int[cap][20];
            indexQueueCount = new byte[cap];
            mapPacketKinds = new short[cap][CONST_8U];
            bagSkillLevels = new byte[cap][CONST_8U];
            for (int i = 0; i < itemIds.length; ++i) {
                itemIds[i] = -1;
                itemExpiry[i] = -1L;
            }
            for (int i = 0; i < 30; ++i) {
                tempIds[i] = -1;
                boxExpiry[i] = -1L;
                collectionIds[i] = -1;
                stashExpiry[i] = -1L;
                outfitIds[i] = -1;
                vaultExpiry[i] = -1L;
                gemLevels[i] = -1;
                gemTimes[i] = -1L;
            }
            for (int i = 0; i < skillLevels.length; ++i) {
                skillLevels[i] = -1;
                skillExpiries[i] = -1L;
            }
            for (int i = 0; i < equipIds.length; ++i) {
                equipIds[i] = -1;
                equipExpiry[i] = -1L;
                fashionIds[i] = -1;
                fashionExpiry[i] = -1L;
            }
            for (int i = 0; i < mountIds.length; ++i) {
                mountIds[i] = -1;
                mountExpiry[i] = -1L;
            }
            for (int i = 0; i < petIds.length; ++i) {
                petIds[i] = -1;
                petExpiry[i] = -1L;
            }
            for (int i = 0; i < indexB.length; ++i) {
                indexB[i] = -1;
            }
            for (int i = 0; i < effectIds.length; ++i) {
                effectIds[i] = -1;
            }
            clearCounters();
            KhanhNguyen9872.refreshProfile(this);
            for (int i = 0; i < optionIds.length; ++i) {
                optionIds[i] = -1;
            }
            resetBuffer();
            itemIds[0] = 17;
            itemCounts[0] = 99;
            itemLocked[0] = true;
            itemIds[1] = 22;
            itemCounts[1] = 99;
            itemLocked[1] = true;
            for (int i = 0; i < 10; ++i) {
                tempIds[i] = (short) (13 + i);
                tempCounts[i] = 99;
                tempLocked[i] = true;
            }
            hp = 50;
            mp = 100;
            dead = false;
            questFlags[4] = 20;
            questFlags[40] = 6;
            questFlags[44] = 20;
            questFlags[48] = 2;
            questFlags[100] = 1;
            questFlags[101] = 1;
            questFlags[102] = 2;
            FujukaEvent.markDailyEntryRefresh(this);
            ArenaChallenge.resetBoardSlots(this);
        }

        /**
         * For pre-format-5 saves: marks every occupied bag and box slot as locked.
         */
        void resetEquipment() {
            for (int i = 0; i < itemIds.length; ++i) {
                itemLocked[i] = itemIds[i] >= 0;
                tempLocked[i] = tempIds[i] >= 0;
            }
        }

        /**
         * Resets the skill list; a character with job byte 0 gets one starting skill entry.
         */
        void resetBuffer() {
            for (int i = 0; i < indexB.length; ++i) {
                indexB[i] = -1;
                recvIntsB[i] = 0;
            }
            if ((entityY & 0xff) == 0) {
                indexB[0] = 0;
                recvIntsB[0] = 0;
                expBoostLevel = 1;
                mobTableTypeB = 0;
            } else {
                expBoostLevel = 0;
                mobTableTypeB = -1;
            }
        }

        /**
         * Marks every entry of the three fixed-size byte arrays empty (-1).
         */
        void clearCounters() {
            for (int i = 0; i < oSkillData.length; ++i) {
                oSkillData[i] = -1;
            }
            for (int i = 0; i < kSkillData.length; ++i) {
                kSkillData[i] = -1;
            }
            for (int i = 0; i < mailIds.length; ++i) {
                mailIds[i] = -1;
            }
        }
    }
}
