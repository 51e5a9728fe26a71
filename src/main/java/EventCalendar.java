/*
 * Tracks which regular event and which seasonal event are running, and routes event requests to
 * the module for the current regular event. Both are derived from the device's month and day
 * unless an activate call has pinned them. The state lives in two static slots, currentEventId and
 * currentSeasonalEventId. refreshEventState recomputes them through getFixedEventId and
 * getSeasonalEventId at most once per REFRESH_INTERVAL_MS; the getters, runCurrentEvent,
 * handleEventPacket and buildEventSummary call it first, while the isXActive checks only read the
 * cached slots. Every regular-slot change except resetEventState passes through setCurrentEvent,
 * which notifies MidAutumnEvent and LunarNewYearEvent, and parallel tables drive the text summary
 * of running and upcoming events.
 */
import java.util.Calendar;
import java.util.Date;

final class EventCalendar {

    /**
     * Regular event ids; NO_EVENT (0) is what getFixedEventId returns outside every date range,
     * and dispatchEvent answers it with a plain message.
     */
    static final int NO_EVENT = 0;
    static final int EVENT_TYPE_1 = 1;
    static final int EVENT_TYPE_2 = 2;
    static final int EVENT_TYPE_3 = 3;
    static final int EVENT_TYPE_4 = 4;
    static final int EVENT_TYPE_5 = 5;
    static final int EVENT_TYPE_6 = 6;
    static final int EVENT_TYPE_7 = 7;
    static final int EVENT_TYPE_8 = 8;
    static final int EVENT_TYPE_9 = 9;

    /**
     * Seasonal ids use a separate slot and start at 10, so they never collide with the regular ids
     * 0 to 9; in handleEventPacket they only produce status messages, never a dispatched module.
     */
    static final int NO_SEASONAL_EVENT = 0;
    static final int SEASONAL_EVENT_10 = 10;
    static final int SEASONAL_EVENT_11 = 11;
    static final int SEASONAL_EVENT_12 = 12;

    /**
     * handleEventPacket acts only on this command value and returns false at once for any other.
     */
    private static final int EVENT_COMMAND = 33;
    /**
     * Packet codes read by codeToEventId; 40001 maps to EVENT_TYPE_2 and 40002 to EVENT_TYPE_1, so
     * code numbers do not follow type numbers.
     */
    private static final int CODE_EVENT_2 = 40001;
    private static final int CODE_EVENT_1 = 40002;
    private static final int CODE_EVENT_3 = 40003;
    private static final int CODE_EVENT_4 = 40004;
    private static final int CODE_EVENT_5 = 40005;
    private static final int CODE_EVENT_6 = 40006;
    private static final int CODE_EVENT_7 = 40007;
    private static final int CODE_EVENT_8 = 40008;
    private static final int CODE_EVENT_9 = 40009;
    /**
     * Seasonal packet codes, read by codeToSeasonalId.
     */
    private static final int CODE_SEASONAL_10 = 40010;
    private static final int CODE_SEASONAL_11 = 40011;
    private static final int CODE_SEASONAL_12 = 40012;
    /**
     * Minimum gap between clock reads in refreshEventState: 60000 ms, one minute.
     */
    private static final long REFRESH_INTERVAL_MS = 60000L;

    /**
     * Index j here lines up with index j of EVENT_IS_SEASONAL, EVENT_NAMES and the four date
     * tables, so all must keep the same length and order. The same index is a bit position in
     * appendUpcomingEvents' int mask, which limits the table to 32 rows.
     */
    private static final int[] EVENT_ORDER = {
        EVENT_TYPE_1, EVENT_TYPE_6, EVENT_TYPE_5, EVENT_TYPE_4, EVENT_TYPE_9, EVENT_TYPE_7,
        EVENT_TYPE_3, EVENT_TYPE_8, EVENT_TYPE_2, SEASONAL_EVENT_10, SEASONAL_EVENT_11, SEASONAL_EVENT_12
    };
    /**
     * Lets findEventIndex match a row by id and kind together.
     */
    private static final boolean[] EVENT_IS_SEASONAL = {
        false, false, false, false, false, false, false, false, false, true, true, true
    };
    private static final String[] EVENT_NAMES = {
        "Tết Nguyên Đán", "Quốc tế Phụ nữ", "Sự kiện hè", "Cô Hồn", "Trung Thu", "Phụ nữ Việt Nam",
        "Halloween", "Koro King", "Noel", "Sự kiện 8/3 (nhánh cũ)", "Giỗ Tổ Hùng Vương", "Sea Games"
    };
    /**
     * Start and end month/day per row. These hold the same ranges that getFixedEventId and
     * getSeasonalEventId test in code, so editing one side alone makes the summary disagree with
     * the running event.
     */
    private static final byte[] EVENT_START_MONTH = {1, 3, 5, 8, 9, 10, 10, 11, 12, 3, 4, 5};
    private static final byte[] EVENT_START_DAY = {22, 1, 1, 16, 6, 13, 23, 8, 1, 1, 1, 1};
    private static final byte[] EVENT_END_MONTH = {2, 3, 8, 9, 10, 10, 11, 11, 12, 3, 4, 5};
    // 0 means the last day of the end month
    private static final byte[] EVENT_END_DAY = {0, 10, 15, 5, 12, 22, 7, 30, 31, 10, 15, 15};

    /**
     * Starts as EVENT_TYPE_1, not NO_EVENT, so before the first refresh that event is reported as
     * running; resetEventState restores this value.
     */
    private static int currentEventId = EVENT_TYPE_1;
    private static int currentSeasonalEventId = NO_SEASONAL_EVENT;
    /**
     * Earliest millisecond at which refreshEventState may read the clock again; 0 forces an
     * immediate read.
     */
    private static long nextRefreshTime;
    /**
     * Set by the activate calls. Once a flag is true its slot is no longer overwritten by the
     * date, and when both are true refreshEventState does nothing; only resetEventState clears
     * them.
     */
    private static boolean baseEventResolved;
    private static boolean seasonalEventResolved;

    private EventCalendar() {
    }

    /**
     * Refreshes first so a date change is picked up, then opens the module for the current regular
     * event.
     */
    static void runCurrentEvent(int command) throws Exception {
        refreshEventState();
        dispatchEvent(command);
    }

    /**
     * Returns true whenever eventCode names a known regular or seasonal event, even if the player
     * only gets a "not yet" message, and false for another command or an unknown code. A regular
     * code opens its module only while it is current, e.g. 40002 maps to EVENT_TYPE_1 and
     * dispatches only when that is currentEventId.
     */
    static boolean handleEventPacket(int command, int eventCode) throws Exception {
        if (command != EVENT_COMMAND) {
            return false;
        }
        int mappedEvent = codeToEventId(eventCode);
        if (mappedEvent >= 0) {
            refreshEventState();
            if (mappedEvent != currentEventId) {
                BattleMenu.sendMessage(command, "Sự kiện này chưa đến thời gian diễn ra.");
            } else {
                dispatchEvent(command);
            }
            return true;
        }
        mappedEvent = codeToSeasonalId(eventCode);
        if (mappedEvent >= 0) {
            // Seasonal codes never dispatch; they only report whether the code matches the current
            // seasonal slot.
            refreshEventState();
            BattleMenu.sendMessage(command, mappedEvent == currentSeasonalEventId
                ? "Sự kiện đang diễn ra theo lịch của máy."
                : "Sự kiện này chưa đến thời gian diễn ra.");
            return true;
        }
        return false;
    }

    /**
     * Setting the flag before setCurrentEvent pins the choice, so later refreshes cannot replace
     * it with the date-based event.
     */
    static void activateEvent2() {
        baseEventResolved = true;
        setCurrentEvent(EVENT_TYPE_2);
    }

    static void activateEvent1() {
        baseEventResolved = true;
        setCurrentEvent(EVENT_TYPE_1);
    }

    static void activateEvent3() {
        baseEventResolved = true;
        setCurrentEvent(EVENT_TYPE_3);
    }

    static void activateEvent4() {
        baseEventResolved = true;
        setCurrentEvent(EVENT_TYPE_4);
    }

    static void activateEvent5() {
        baseEventResolved = true;
        setCurrentEvent(EVENT_TYPE_5);
    }

    static void activateEvent6() {
        baseEventResolved = true;
        setCurrentEvent(EVENT_TYPE_6);
    }

    static void activateEvent7() {
        baseEventResolved = true;
        setCurrentEvent(EVENT_TYPE_7);
    }

    static void activateEvent8() {
        baseEventResolved = true;
        setCurrentEvent(EVENT_TYPE_8);
    }

    static void activateEvent9() {
        baseEventResolved = true;
        setCurrentEvent(EVENT_TYPE_9);
    }

    /**
     * Seasonal activations write the slot directly because no module is notified of seasonal
     * changes.
     */
    static void activateSeasonalEvent10() {
        seasonalEventResolved = true;
        currentSeasonalEventId = SEASONAL_EVENT_10;
    }

    static void activateSeasonalEvent11() {
        seasonalEventResolved = true;
        currentSeasonalEventId = SEASONAL_EVENT_11;
    }

    static void activateSeasonalEvent12() {
        seasonalEventResolved = true;
        currentSeasonalEventId = SEASONAL_EVENT_12;
    }

    /**
     * The isXActive checks read the cached slot without refreshing, so they reflect the last
     * refresh, activate or reset call.
     */
    static boolean isEvent2Active() {
        return currentEventId == EVENT_TYPE_2 ? true : false;
    }

    static boolean isEvent1Active() {
        return currentEventId == EVENT_TYPE_1 ? true : false;
    }

    static boolean isEvent3Active() {
        return currentEventId == EVENT_TYPE_3 ? true : false;
    }

    static boolean isEvent4Active() {
        return currentEventId == EVENT_TYPE_4 ? true : false;
    }

    static boolean isEvent5Active() {
        return currentEventId == EVENT_TYPE_5 ? true : false;
    }

    static boolean isEvent6Active() {
        return currentEventId == EVENT_TYPE_6 ? true : false;
    }

    static boolean isEvent7Active() {
        return currentEventId == EVENT_TYPE_7 ? true : false;
    }

    static boolean isEvent8Active() {
        return currentEventId == EVENT_TYPE_8 ? true : false;
    }

    static boolean isEvent9Active() {
        return currentEventId == EVENT_TYPE_9 ? true : false;
    }

    static boolean isSeasonalEvent10Active() {
        return currentSeasonalEventId == SEASONAL_EVENT_10 ? true : false;
    }

    static boolean isSeasonalEvent11Active() {
        return currentSeasonalEventId == SEASONAL_EVENT_11 ? true : false;
    }

    static boolean isSeasonalEvent12Active() {
        return currentSeasonalEventId == SEASONAL_EVENT_12 ? true : false;
    }

    static int getCurrentEventId() {
        refreshEventState();
        return currentEventId;
    }

    static int getCurrentSeasonalEventId() {
        refreshEventState();
        return currentSeasonalEventId;
    }

    /**
     * True if either slot holds an event after refreshing; both at 0 means nothing is running.
     */
    static boolean hasActiveEvent() {
        refreshEventState();
        if (currentEventId != NO_EVENT || currentSeasonalEventId != NO_SEASONAL_EVENT) {
            return true;
        }
        return false;
    }

    /**
     * Clears the pins and the deadline so the next refresh reads the clock at once. currentEventId
     * is assigned directly here, so MidAutumnEvent and LunarNewYearEvent are not notified.
     */
    static void resetEventState() {
        currentEventId = EVENT_TYPE_1;
        currentSeasonalEventId = NO_SEASONAL_EVENT;
        nextRefreshTime = 0L;
        baseEventResolved = false;
        seasonalEventResolved = false;
    }

    // Events set manually are kept; the rest follow the device date, re-checked at most once a minute.
    static void refreshEventState() {
        // With both slots pinned, the clock is never read.
        if (baseEventResolved && seasonalEventResolved) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < nextRefreshTime) {
            return;
        }
        // The deadline advances on each clock read, so calls within the next 60000 ms stop at the
        // check above.
        nextRefreshTime = now + REFRESH_INTERVAL_MS;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(now));
        // Calendar.MONTH is zero-based; adding 1 gives the 1 to 12 that the range checks expect.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (!baseEventResolved) {
            // Goes through setCurrentEvent so modules are notified; an unchanged value is ignored
            // there.
            setCurrentEvent(getFixedEventId(month, day));
        }
        if (!seasonalEventResolved) {
            currentSeasonalEventId = getSeasonalEventId(month, day);
        }
    }

    /**
     * The date for upcoming events comes from a fresh Calendar, not from the refresh, so it is
     * today's date even when both slots are pinned.
     */
    static String buildEventSummary() {
        refreshEventState();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer buffer = new StringBuffer(640);
        buffer.append("=== ĐANG DIỄN RA ===\n");
        int count = 0;
        // count numbers the running entries and stays 0 only if both slots are empty.
        if (currentEventId != NO_EVENT) {
            count = appendActiveEvent(buffer, count, currentEventId, false, year);
        }
        if (currentSeasonalEventId != NO_SEASONAL_EVENT) {
            count = appendActiveEvent(buffer, count, currentSeasonalEventId, true, year);
        }
        if (count == 0) {
            buffer.append("Hiện chưa có sự kiện theo lịch máy.\n");
        }
        buffer.append("\n=== SẮP BẮT ĐẦU ===\n");
        // At most five upcoming entries are listed.
        appendUpcomingEvents(buffer, year, month, day, 5);
        buffer.append("\nLịch tính theo ngày giờ của điện thoại và tự cập nhật mỗi phút.");
        return buffer.toString();
    }

    static void showEventStatus() throws Exception {
        KhanhNguyen9872.sendNamedPair("Tình trạng sự kiện", buildEventSummary());
    }

    /**
     * Appends one numbered line and returns the new number. The end date uses the given year; e.g.
     * for row 0 in 2024, end day 0 resolves to 29, giving 29/02/2024.
     */
    private static int appendActiveEvent(StringBuffer buffer, int number, int eventId, boolean seasonal, int year) {
        int index = findEventIndex(eventId, seasonal);
        number++;
        buffer.append(number).append(". ");
        // Reached only for an id with no row; a generic line still consumes a number.
        if (index < 0) {
            buffer.append("Sự kiện đang diễn ra.\n");
            return number;
        }
        buffer.append(EVENT_NAMES[index])
            .append("\nKết thúc: 23:59 ");
        appendDate(buffer, getEventEndDay(index, year), EVENT_END_MONTH[index] & 0xff, year);
        buffer.append('\n');
        return number;
    }

    // Picks the nearest start dates one by one; the key orders by year, then month and day.
    private static void appendUpcomingEvents(StringBuffer buffer, int year, int month, int day, int count) {
        // month*32+day gives each date a unique ordered key because day never exceeds 31, e.g. 20
        // October gives 10*32+20 = 340.
        int today = month * 32 + day;
        int usedMask = 0;
        int shown = 0;
        for (; shown < count && shown < EVENT_ORDER.length; shown++) {
            int bestIndex = -1;
            int bestYear = 0;
            int bestKey = Integer.MAX_VALUE;
            for (int j = 0; j < EVENT_ORDER.length; j++) {
                if ((usedMask & (1 << j)) != 0) {
                    continue;
                }
                int startMonth = EVENT_START_MONTH[j] & 0xff;
                int startDay = EVENT_START_DAY[j] & 0xff;
                // Only a start strictly after today stays in this year. With today at 340, a 23
                // October start (343) stays this year, a 22 January start (54) moves to next year,
                // and a start on today itself also moves to next year.
                int candidateYear = startMonth * 32 + startDay > today ? year : year + 1;
                // The month-day part is at most 12*32+31 = 415, below 512, so the year always
                // decides first.
                int candidateKey = candidateYear * 512 + startMonth * 32 + startDay;
                if (candidateKey < bestKey) {
                    bestIndex = j;
                    bestYear = candidateYear;
                    bestKey = candidateKey;
                }
            }
            // Only -1 once every row is used.
            if (bestIndex < 0) {
                break;
            }
            usedMask |= 1 << bestIndex;
            buffer.append(shown + 1).append(". ").append(EVENT_NAMES[bestIndex])
                .append("\nBắt đầu: 00:00 ");
            appendDate(buffer, EVENT_START_DAY[bestIndex] & 0xff, EVENT_START_MONTH[bestIndex] & 0xff, bestYear);
            buffer.append("\nKết thúc: 23:59 ");
            // Uses bestYear, so a February end of a next-year event gets that year's leap day
            // count.
            appendDate(buffer, getEventEndDay(bestIndex, bestYear), EVENT_END_MONTH[bestIndex] & 0xff, bestYear);
            buffer.append('\n');
        }
        if (shown == 0) {
            buffer.append("Chưa có lịch.\n");
        }
    }

    /**
     * Returns -1 when no row has both the id and the seasonal flag.
     */
    private static int findEventIndex(int eventId, boolean seasonal) {
        for (int j = 0; j < EVENT_ORDER.length; j++) {
            if (EVENT_ORDER[j] == eventId && EVENT_IS_SEASONAL[j] == seasonal) {
                return j;
            }
        }
        return -1;
    }

    private static int getEventEndDay(int index, int year) {
        int endDay = EVENT_END_DAY[index] & 0xff;
        // End day 0 resolves to the month length, e.g. row 0 gives 28 in 2023 and 29 in 2024.
        return endDay == 0 ? daysInMonth(year, EVENT_END_MONTH[index] & 0xff) : endDay;
    }

    private static int daysInMonth(int year, int month) {
        if (month == 2) {
            // Gregorian rule: 2024 and 2000 give 29, while 1900 and 2023 give 28.
            return ((year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) ? 1 : 0) != 0 ? 29 : 28;
        }
        if (month == 4 || month == 6 || month == 9 || month == 11) {
            return 30;
        }
        return 31;
    }

    /**
     * Writes DD/MM/YYYY with zero padding, e.g. day 5, month 3, year 2024 gives 05/03/2024.
     */
    private static void appendDate(StringBuffer buffer, int day, int month, int year) {
        if (day < 10) {
            buffer.append('0');
        }
        buffer.append(day).append('/');
        if (month < 10) {
            buffer.append('0');
        }
        buffer.append(month).append('/').append(year);
    }

    /**
     * The tests run in order and later ones rely on earlier ones. For example, 5 October is taken
     * by the EVENT_TYPE_9 test, so the following month == 10 && day <= 22 test only ever sees days
     * 13 to 22. Dates outside every range, such as 1 to 21 January or 11 March to 30 April, give
     * NO_EVENT.
     */
    static int getFixedEventId(int month, int day) {
        if ((month == 1 && day >= 22) || month == 2) {
            return EVENT_TYPE_1;
        }
        if (month == 3 && day <= 10) {
            return EVENT_TYPE_6;
        }
        if ((month >= 5 && month <= 7) || (month == 8 && day <= 15)) {
            return EVENT_TYPE_5;
        }
        if ((month == 8 && day >= 16) || (month == 9 && day <= 5)) {
            return EVENT_TYPE_4;
        }
        if ((month == 9 && day >= 6) || (month == 10 && day <= 12)) {
            return EVENT_TYPE_9;
        }
        if (month == 10 && day <= 22) {
            return EVENT_TYPE_7;
        }
        if ((month == 10 && day >= 23) || (month == 11 && day <= 7)) {
            return EVENT_TYPE_3;
        }
        // Only 8 to 30 November reach here, since earlier tests take 1 to 7.
        if (month == 11) {
            return EVENT_TYPE_8;
        }
        if (month == 12) {
            return EVENT_TYPE_2;
        }
        return NO_EVENT;
    }

    /**
     * These ranges overlap regular ones, e.g. 5 March gives both EVENT_TYPE_6 and
     * SEASONAL_EVENT_10.
     */
    static int getSeasonalEventId(int month, int day) {
        if (month == 3 && day <= 10) {
            return SEASONAL_EVENT_10;
        }
        if (month == 4 && day <= 15) {
            return SEASONAL_EVENT_11;
        }
        if (month == 5 && day <= 15) {
            return SEASONAL_EVENT_12;
        }
        return NO_SEASONAL_EVENT;
    }

    /**
     * On a change, leaving EVENT_TYPE_9 stops MidAutumnEvent, and LunarNewYearEvent is told
     * whether EVENT_TYPE_1 is now current. Returning early for an unchanged id keeps repeated
     * refreshes from repeating these calls.
     */
    private static void setCurrentEvent(int eventId) {
        if (eventId == currentEventId) {
            return;
        }
        if (currentEventId == EVENT_TYPE_9 && eventId != EVENT_TYPE_9) {
            MidAutumnEvent.stop();
        }
        currentEventId = eventId;
        LunarNewYearEvent.setActive(eventId == EVENT_TYPE_1);
    }

    /**
     * EVENT_TYPE_6 and EVENT_TYPE_7 share WomenDayEvent through two entry points; NO_EVENT or any
     * unknown value only gets a message.
     */
    private static void dispatchEvent(int command) throws Exception {
        switch (currentEventId) {
            case EVENT_TYPE_1:
                LunarNewYearEvent.showCraftMenu(command);
                break;
            case EVENT_TYPE_2:
                NoelEvent.open(command);
                break;
            case EVENT_TYPE_3:
                HalloweenEvent.open(command);
                break;
            case EVENT_TYPE_4:
                GhostMonthEvent.open(command);
                break;
            case EVENT_TYPE_5:
                SummerEvent.open(command);
                break;
            case EVENT_TYPE_6:
                WomenDayEvent.openInternational(command);
                break;
            case EVENT_TYPE_7:
                WomenDayEvent.openVietnamese(command);
                break;
            case EVENT_TYPE_8:
                KoroKingEvent.open(command);
                break;
            case EVENT_TYPE_9:
                MidAutumnEvent.open(command);
                break;
            default:
                BattleMenu.sendMessage(command, "Hiện chưa có sự kiện theo lịch của máy.");
                break;
        }
    }

    /**
     * Returns -1 for any other code, so handleEventPacket goes on to try the seasonal mapping.
     */
    private static int codeToEventId(int code) {
        if (code == CODE_EVENT_2) {
            return EVENT_TYPE_2;
        }
        if (code == CODE_EVENT_1) {
            return EVENT_TYPE_1;
        }
        if (code == CODE_EVENT_3) {
            return EVENT_TYPE_3;
        }
        if (code == CODE_EVENT_4) {
            return EVENT_TYPE_4;
        }
        if (code == CODE_EVENT_5) {
            return EVENT_TYPE_5;
        }
        if (code == CODE_EVENT_6) {
            return EVENT_TYPE_6;
        }
        if (code == CODE_EVENT_7) {
            return EVENT_TYPE_7;
        }
        if (code == CODE_EVENT_8) {
            return EVENT_TYPE_8;
        }
        if (code == CODE_EVENT_9) {
            return EVENT_TYPE_9;
        }
        return -1;
    }

    /**
     * Returns -1 for any code other than 40010 to 40012.
     */
    private static int codeToSeasonalId(int code) {
        if (code == CODE_SEASONAL_10) {
            return SEASONAL_EVENT_10;
        }
        if (code == CODE_SEASONAL_11) {
            return SEASONAL_EVENT_11;
        }
        if (code == CODE_SEASONAL_12) {
            return SEASONAL_EVENT_12;
        }
        return -1;
    }
}
