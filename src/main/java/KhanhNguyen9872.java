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
  private static final long TICK_MS = 25L;
  private static final int CLIENT_MAX_INFLIGHT = 4;
  private static final int RESPONSE_BUDGET_BYTES = 12288;
  private static final int CLIENT_IMAGE_SMALL_THRESHOLD = 48;
  private static final int IMG_PIXEL_BUDGET = 98304;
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
  private static ItemStats[] accounts;
  private static int currentIndex;
  private static boolean sendingEnabled;
  private static int loadCount;
  private static boolean dirty;
  private static int saveCounter;
  private static long lastSaveTime;
  private static long[] levelTable;
  private static long cachedTotalExp = -1L;
  private static String mode = "offline";
  private static byte[] pendingPayload;
  private static final Object cacheLock = new Object();
  private static final byte[] queueTypes = new byte[SLOT_LIMIT_B << 1];
  private static final byte[][] queuePayloads = new byte[SLOT_LIMIT_B << 1][];
  private static int receiveHead;
  private static int queueHead;
  private static int queueCount;
  private static volatile Thread pumpThread;
  private static final Object queueLock = new Object();
  private static final byte[] lowQueueTypes = new byte[SLOT_FULL_COUNT];
  private static final byte[][] lowQueueBuffers = new byte[SLOT_FULL_COUNT][];
  private static int lowQueueHead;
  private static int lowQueueTail;
  private static int lowQueueCount;
  private static final byte[] highQueueTypes = new byte[SLOT_FULL_COUNT];
  private static final byte[][] highQueueBuffers = new byte[SLOT_FULL_COUNT][];
  private static int highQueueHead;
  private static int highQueueTail;
  private static int highQueueCount;
  private static final int[] idQueue = new int[SLOT_HALF_COUNT];
  private static int idQueueHead;
  private static int idQueueTail;
  private static int idQueueCount;
  private static final int[] indexQueueA = new int[SLOT_FULL_COUNT];
  private static final int[] indexQueueB = new int[SLOT_FULL_COUNT];
  private static int indexQueueHead;
  private static int indexQueueTail;
  private static int indexQueueCount;
  private static final byte[] mapPacketKinds = new byte[SLOT_FULL_COUNT];
  private static final byte[] mapPacketTypes = new byte[SLOT_FULL_COUNT];
  private static final byte[][] mapPacketData = new byte[SLOT_FULL_COUNT][];
  private static final boolean[] mapPacketReady = new boolean[SLOT_FULL_COUNT];
  private static final boolean[] mapPacketFailed = new boolean[SLOT_FULL_COUNT];
  private static int mapPacketTotal;
  private static int mapPacketCursor;
  private static int mapLoadGeneration;
  private static volatile boolean mapLoading;
  private static final Object workerLock = new Object();
  private static final Object sendLock = new Object();
  private static final int WORKER_COUNT = 3;
  private static Thread mainWorkerThread;
  private static Thread[] workerThreads;
  private static volatile boolean asyncRunning;
  private static int workerGeneration;
  private static long nextTickTime;
  private static int phase;
  private static int[] cellValues;
  private static int[] capacities;
  private static byte[] buffer;
  private static byte[] entityFlags;
  private static boolean[] entityVisible;
  private static boolean[] entityAggressive;
  private static byte[] categories;
  private static short[] entityX;
  private static short[] entityY;
  private static int[] delays;
  private static byte[] chargeLocked;
  private static short[] delaySeconds;
  private static long[] cooldownUntil;
  private static long[] entityExpireAt;
  private static int indexA;
  private static int indexB;
  private static final int[] recvIntsB = new int[SLOT_FULL_COUNT];
  private static byte expBoostLevel;
  private static byte mobTableTypeB;
  private static final BlobStore mapData = new BlobStore("map_wire");
  static final byte MODE_IDLE = 0;
  static final byte MODE_ALT = 1;
  static final byte MSG_KIND_2 = 2;
  static final byte MODE_STORE = 3;
  static final byte MODE_RETRIEVE = 4;
  static final byte MODE_TRASH = 5;
  static final byte MODE_OFFLINE = 6;
  static final byte MODE_ITEM = 7;
  private static byte currentMode = MODE_IDLE;
  private static final byte[] loadSequence = new byte[] {
      -30, 31, -30, -18, 117, 117, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42,
      42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, -30, -30, -30, 53, -30, -30, -30
  };

  private final int generation;
  private final int workerIndex;
  private byte nextKind;
  private byte[] nextPayload;
  private int nextId;
  private int nextMapIndex;
  private int nextMapGeneration;

  private static int activeWorkerGeneration = -1;

  /**
   * nextMapIndex starts at -1, meaning no startup packet is taken yet.
   */
  private KhanhNguyen9872(int generation, int workerIndex) {
    this.generation = generation;
    this.workerIndex = workerIndex;
    this.nextMapIndex = -1;
  }

  public static synchronized String backupSave() {
    try {
      // Pending state is written first so the backup includes it.
      flush();
      int slots = SaveSlotStore.backup();
      return "Đã sao lưu nội bộ trong dữ liệu riêng của game (RMS, "
          + slots + " kho); không tạo file trên thẻ nhớ.";
    } catch (Throwable e) {
      // NO_SAVE is reported as nothing to back up, not as a failure.
      if ("NO_SAVE".equals(e.getMessage())) {
        return "Chưa có dữ liệu game để sao lưu.";
      }
      System.out.println("NINJA_SCHOOL_OFFLINE_BACKUP_ERROR " + e.toString());
      return "Sao lưu thất bại.";
    }
  }

  public static synchronized String restoreSave() {
    try {
      flush();
      // Workers are stopped before the slots are replaced, and in-memory save state is cleared
      // afterwards.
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
      // Messages starting with BACKUP_ or RESTORE_ are reported as a damaged or incomplete backup;
      // any other failure is reported as a general failure.
      if (code != null && (code.startsWith("BACKUP_") || code.startsWith("RESTORE_"))) {
        System.out.println("NINJA_SCHOOL_OFFLINE_RESTORE_ERROR " + e.toString());
        return "Bản sao lưu bị lỗi hoặc không đầy đủ.";
      }
      System.out.println("NINJA_SCHOOL_OFFLINE_RESTORE_ERROR " + e.toString());
      return "Khôi phục thất bại; dữ liệu hiện tại đã được giữ nguyên.";
    }
  }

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
    BossDataTableD.reset();
    BossDataTableH.reset();
    Achievements.reset();
    BossDataTableF.reset();
    ItemUsage.resetPending();
    BattleMenu.reset();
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
    // The first caller is recorded as the pump thread and kept after that.
    if (pumpThread == null) {
      pumpThread = Thread.currentThread();
    }
    int drained = 0;
    int pumpedBytes = 0;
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
        // The first frame is always taken, even if it alone exceeds the byte budget, so an
        // oversized frame cannot stall the queue. Later frames stop once the running total would
        // pass 12288 bytes.
        if (drained > 0 && pumpedBytes + size > RESPONSE_BUDGET_BYTES) {
          break;
        }
        mode = queueTypes[receiveHead];
        queuePayloads[receiveHead] = null;
        // The queue holds 128 slots (SLOT_LIMIT_B << 1), a power of two, so masking with 127 wraps
        // the index; e.g. head 127 becomes 0.
        receiveHead = (receiveHead + 1) & ((SLOT_LIMIT_B << 1) - 1);
        queueCount--;
        // Wakes producers waiting for a free slot.
        cacheLock.notifyAll();
      }
      // Delivery happens outside cacheLock, so the lock is not held while the client handles the
      // frame.
      ConnectionManager.offlineReceive(mode, payload);
      drained++;
      pumpedBytes += size;
    }
  }

  public static synchronized void trimClientImageCache() {
    boolean changed = false;
    try {
      Hashtable cache = ImageCacheHolder.khanhImageCache();
      if (cache == null) {
        return;
      }
      // Each pass evicts the one least recently used entry and rescans. It stops when at most 48
      // entries remain and their pixel total is within 98304.
      while (true) {
        int entries = cache.size();
        int pixels = 0;
        Object evictKey = null;
        long evictUse = 0L;
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
          Object key = keys.nextElement();
          CachedImage cached = (CachedImage) cache.get(key);
          // An entry without a CachedImage sorts as oldest and is evicted first.
          long use = cached == null ? Long.MIN_VALUE : cached.khanhLastUse();
          if (evictKey == null || use < evictUse) {
            evictKey = key;
            evictUse = use;
          }
          Image image = cached == null ? null : cached.khanhImage();
          // Once the total has passed the budget it stays at budget + 1, and no more images are
          // measured.
          if (image != null && pixels <= IMG_PIXEL_BUDGET) {
            int width = image.getWidth();
            int height = image.getHeight();
            // Dividing instead of multiplying keeps width * height from overflowing an int. A
            // non-positive size counts as over budget.
            if (width <= 0 || height <= 0 || width > IMG_PIXEL_BUDGET / height) {
              pixels = IMG_PIXEL_BUDGET + 1;
            } else {
              int cost = width * height;
              // Saturating add: with 90000 already counted, a 100x100 image (10000) would pass
              // 98304, so the total becomes 98305.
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
        // Stops if the removal did not shrink the table; otherwise this loop would never end.
        if (cache.size() >= before) {
          break;
        }
        changed = true;
      }
    } catch (Throwable ignored) {
    }
    // Other caches are dropped only when something was evicted and free heap is below 256 KB.
    if (changed && Runtime.getRuntime().freeMemory() < LOW_MEM_BYTES) {
      OfflineAssets.clearCache();
      OfflinePackReader.trimTransient();
      System.gc();
    }
  }

  /** Enqueue an outbound frame; low-priority frames are deferred during loading. */
  public static void post(byte type, byte[] data) {
    boolean handleDirect = false;
    boolean fallback = isDirectFrame(type, data);
    synchronized (queueLock) {
      // When workers are not running, or the chosen 64-slot queue is full, the frame is sent
      // synchronously on the caller's thread instead of being dropped.
      if (!asyncRunning || (fallback ? highQueueCount >= SLOT_FULL_COUNT : lowQueueCount >= SLOT_FULL_COUNT)) {
        handleDirect = true;
      } else if (fallback) {
        highQueueTypes[highQueueTail] = type;
        highQueueBuffers[highQueueTail] = data;
        // 64 slots, so masking with 63 wraps the tail.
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

  public static void startAsync() {
    synchronized (workerLock) {
      if (asyncRunning) {
        return;
      }
      // A new generation makes any workers left from an earlier start see themselves as inactive.
      workerGeneration++;
      int generation = workerGeneration;
      workerThreads = new Thread[WORKER_COUNT];
      asyncRunning = true;
      try {
        // All threads are built before any is started, so a failure during construction leaves
        // none running.
        for (int idx = 0; idx < WORKER_COUNT; idx++) {
          KhanhNguyen9872 worker = new KhanhNguyen9872(generation, idx);
          Thread thread = new Thread(worker);
          thread.setPriority(Thread.MIN_PRIORITY);
          workerThreads[idx] = thread;
        }
        // Worker 0 is the main worker, and only it may start a map load.
        mainWorkerThread = workerThreads[0];
        for (int idx = 0; idx < WORKER_COUNT; idx++) {
          workerThreads[idx].start();
        }
      } catch (RuntimeException e) {
        // On failure the state is rolled back, and waiters are woken so they re-check and exit.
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

  private static void raiseWorkerPriority() {
    synchronized (workerLock) {
      if (!asyncRunning || workerThreads == null) {
        return;
      }
      // Records which generation was boosted, so lowerWorkerPriority does nothing after a restart.
      activeWorkerGeneration = workerGeneration;
      for (int idx = 0; idx < workerThreads.length; idx++) {
        Thread thread = workerThreads[idx];
        if (thread != null) {
          try {
            // Raised for the length of a startup load; processStartupStep lowers it back when the
            // load finishes.
            thread.setPriority(7);
          } catch (RuntimeException ignored) {
          }
        }
      }
    }
  }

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

  public static void closeAsync() {
    synchronized (workerLock) {
      asyncRunning = false;
      // Threads are not interrupted. Bumping the generation makes isWorkerActive fail, and the
      // notifyAll below wakes any waiting worker so it leaves its loop.
      workerGeneration++;
      mainWorkerThread = null;
      workerThreads = null;
    }
    resetAllQueues();
    synchronized (queueLock) {
      queueLock.notifyAll();
    }
  }

  public void run() {
    // Paired with releaseDataWorker in the finally block, so the binding is dropped on every exit
    // path.
    OfflinePackReader.bindDataWorker(workerIndex);
    try {
    while (isWorkerActive()) {
      // While the startup packets load, worker 0 only delivers them and the
      // batch size is doubled.
      int maxBatch = mapLoading ? CLIENT_MAX_INFLIGHT << 1 : CLIENT_MAX_INFLIGHT;
      int processed = 0;
      // Worker 0 serves startup delivery or the low queue. The other workers take startup loads
      // first, then the high queue, then prefetch ids.
      while (processed < maxBatch) {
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

      // A full batch means more work may be waiting, so the loop repeats without waiting. Worker 0
      // still falls through once the tick is due, so the tick is not starved.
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
      if (workerIndex == 0 && !mapLoading && now >= nextTickTime) {
        // Static synchronized methods share this class monitor, so re-check
        // the state once it is held.
        synchronized (KhanhNguyen9872.class) {
          now = System.currentTimeMillis();
          if (!mapLoading && now >= nextTickTime) {
            nextTickTime = now + TICK_MS;
            runPhase();
          }
        }
      }
      // Clamped to 1..25 ms. wait(0) would block with no timeout, and a longer wait would miss the
      // next tick.
      long wait = nextTickTime - System.currentTimeMillis();
      if (wait < 1L) {
        wait = 1L;
      } else if (wait > TICK_MS) {
        wait = TICK_MS;
      }
      synchronized (queueLock) {
        boolean empty = workerIndex == 0
            ? mapLoading ? hasPendingMapPacket() : lowQueueCount == 0
            : indexQueueCount == 0 && highQueueCount == 0;
        if (workerIndex != 0) {
          empty = empty && idQueueCount == 0;
        }
        if (empty && isWorkerActive()) {
          try {
            // Only worker 0 outside loading needs a timeout, for its tick. All others sleep until
            // notifyAll; during loading, worker 0 is woken when the packet at the cursor is
            // stored.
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

    // Workers from an older generation leave the shared state alone. The last worker of the
    // current generation to exit clears the async state.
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
   * A worker stays active only while its generation is current and its slot still holds this
   * thread.
   */
  private boolean isWorkerActive() {
    synchronized (workerLock) {
      return asyncRunning && generation == workerGeneration
          && workerThreads != null
          && workerIndex < workerThreads.length
          && workerThreads[workerIndex] == Thread.currentThread();
    }
  }

  private boolean pollLowQueue() {
    synchronized (queueLock) {
      if (lowQueueCount == 0) {
        return false;
      }
      nextKind = lowQueueTypes[lowQueueHead];
      nextPayload = lowQueueBuffers[lowQueueHead];
      // Clears the slot so the queue no longer keeps the payload reachable.
      lowQueueBuffers[lowQueueHead] = null;
      lowQueueHead = (lowQueueHead + 1) & (SLOT_FULL_COUNT - 1);
      lowQueueCount--;
      return true;
    }
  }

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
   * Runs only on the main worker thread. The new generation makes results from any earlier load be
   * discarded.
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

      for (int idx = 0; idx < SLOT_FULL_COUNT; idx++) {
        mapPacketData[idx] = null;
        mapPacketReady[idx] = false;
        mapPacketFailed[idx] = false;
      }

      // Packets 10 to 51, skipping 48, fill 41 slots in order. Slot and packet id therefore differ
      // by 10 only up to packet 47, while loadSequence is still indexed by packet - 10.
      for (int packet = 10; packet <= 51; packet++) {
        if (packet == 48) {
          continue;
        }
        int slot = mapPacketTotal++;
        mapPacketKinds[slot] = (byte) packet;
        mapPacketTypes[slot] = loadSequence[packet - 10];
        // Packet 13 gets a slot but is not queued; worker 0 builds it itself in
        // processStartupStep.
        if (packet == 13) {
          continue;
        }
        // If the index queue is full, the packet is marked failed, so worker 0 loads it itself
        // when the cursor reaches it.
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
    raiseWorkerPriority();
    return true;
  }

  /**
   * Read under queueLock. True when worker 0 must wait for another worker to fill the packet at
   * the cursor. Packet 13 never counts, since worker 0 builds it.
   */
  private static boolean hasPendingMapPacket() {
    return mapPacketCursor < mapPacketTotal
        && !mapPacketReady[mapPacketCursor]
        && mapPacketKinds[mapPacketCursor] != 13;
  }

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
      // The load runs without the lock, so the generation and bounds are checked again afterwards.
      // A result for a restarted or finished load is dropped.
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
      // A failure still marks the slot ready, with the failed flag set, so worker 0 does not wait
      // on it and reloads it instead.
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
   * Delivers startup packets strictly in slot order, at most one per call. Returns false only when
   * no step can be taken now.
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
      // A cursor past the last slot means every packet was delivered; announceReady then runs
      // once, outside the lock.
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
          // precomputed carries the slot's failed flag.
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
      // Runs even if announceReady throws, so the workers return to MIN_PRIORITY.
      lowerWorkerPriority();
      return true;
    }

    // Building packet 13 takes one step that only stores the result; a later step delivers it.
    if (packetId == 13) {
      if (payload == null) {
        try {
          loadMobTable();
          payload = rewriteMapInfo(buildMapPayload());
          DropManager.onMapLoaded();
          SeasonalStoreItems.refresh();
        } catch (Throwable e) {
          precomputed = true;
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
      // A failed slot is loaded again here. If that also fails, an empty payload is delivered so
      // the sequence still advances.
      try {
        payload = packetId == 12 ? buildPlayerInfo() : loadPacketData(packetId);
      } catch (Throwable e) {
        System.out.println("NINJA_SCHOOL_OFFLINE_STARTUP_FALLBACK_ERROR packet="
            + packetId + " error=" + e.toString());
        payload = new byte[0];
      }
    }

    synchronized (queueLock) {
      // A load was restarted or ended meanwhile, so this payload is not delivered.
      if (!mapLoading || mapLoadGeneration != generation || mapPacketCursor != index) {
        return true;
      }
      // Release the stored bytes; the frame is delivered below.
      mapPacketData[index] = null;
      mapPacketCursor++;
    }

    deliverPacket(loadType, payload);
    return true;
  }

  /**
   * Takes at most the first 12 ids per call into a 32-slot queue. Each id is read as unsigned
   * 16-bit, and ids already queued are skipped. Does nothing when workers are not running.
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
   * The caller must hold queueLock. Only the queued span from the head is scanned.
   */
  private static boolean containsQueuedId(int id) {
    for (int k = 0; k < idQueueCount; k++) {
      if (idQueue[(idQueueHead + k) & (SLOT_HALF_COUNT - 1)] == id) {
        return true;
      }
    }
    return false;
  }
}
