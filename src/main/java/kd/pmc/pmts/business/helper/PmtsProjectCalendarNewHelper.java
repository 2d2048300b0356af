/*
 * Converts a start instant, a working duration and a project calendar id into a schedule date,
 * walking the calendar's work periods forward (getScheduleNextDate) or backward
 * (getSchedulePrevDate). Each calendar is a map whose "detail" entry holds, per day key, a list of
 * work periods with "workstarttime", "workfinshtime" and "diftime", and whose "detail_total" keys
 * give the day order. getCalendarList loads that map through getCalDetailList, which checks the
 * run-wide collections first, then the run's day map, then the shared cache. It then keeps only
 * the days on the needed side of the start and sorts them in walking order. When no day or period
 * can hold the duration, isOutCalendar builds a localized message and passes it to
 * PmtsTaskHelper.hasError.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.business.task.taskschedule.model.AbstractPmtsTask;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

import org.apache.commons.collections.MapUtils;

/**
 *项目日历
 */
public class PmtsProjectCalendarNewHelper {
    /**
     * Shared cache keyed by the calendar id as a string; each value is a JSON array whose first
     * element is the calendar map that getCalDetailList uses.
     */
    private static final DistributeSessionlessCache HOUR_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("pmts_workcalendar_hour");
    private static final Log log = LogFactory.getLog(PmtsProjectCalendarNewHelper.class);

    @Deprecated
    public static long getScheduleNextDate(BigDecimal totalcost, long today, long caid, PmtsTaskRunTimeInfo ctx) {
        return 0;
    }

    /**
     *
     * @param totalcost 持续时间
     * @param today 开始日期
     * @param caid 日历ID
     * @param task info 所需的上下文
     * @return
     */
    public static long getScheduleNextDate(BigDecimal totalcost,long today,long caid,AbstractPmtsTask task) {
        // A zero duration is treated as one, so it takes the single-unit path below and snaps to
        // the nearest working instant instead of accumulating.
        if (totalcost.compareTo(BigDecimal.ZERO) == 0) {
            totalcost = BigDecimal.ONE;
        }
        // Negative durations skip this block and are handed to getSchedulePrevDate with their
        // absolute value; that method hands negatives back here, and since abs is positive the two
        // never call each other in a loop.
        if (totalcost.compareTo(BigDecimal.ZERO) > 0) {
            // The "next" data holds only the start day and later days, sorted ascending, so the
            // loop below visits days in calendar order.
            Map<String,Object> details = getCalendarList(today, caid, "next",task.getCtx());
            Map<String, List<Map<String,Object>>> detail = (Map<String,List<Map<String,Object>>>)details.get("detail");
            Map<String,Integer> detail_total = (Map<String, Integer>) details.get("detail_total");
            // getNextCalendars returns null for a filtered map that comes out empty, so this also
            // catches a calendar that has no days on or after the start.
            if(MapUtils.isEmpty(detail) || MapUtils.isEmpty(detail_total)) {
                //找不到日历
                PmtsProjectCalendarNewHelper.isOutCalendar(totalcost, today, task, caid, 1);
            }
            // total accumulates across days, not per day, so a duration can span several days'
            // periods; wft is only set on the single-unit path.
            long wft = 0L, total = 0L;
            Map<String,Object> hMap = new HashMap<>();
            Set<Map.Entry<String,Integer>> set = detail_total.entrySet();
            // Iteration follows detail_total's ascending key order; its Integer values are not
            // read here, only the matching period list in detail.
            for (Map.Entry<String,Integer> s : set) {
                List<Map<String,Object>>  hours = detail.get(s.getKey());
                /**
                 *
                 * 传入的总时间为1.当前日期在其正常的日期范围内的话,那么应该直接获取当前日期的工作完成时间
                 * 而不应该进行总工作时间的对比
                 */
                if(totalcost.compareTo(BigDecimal.ONE) == 0) {
                    // Returns the first period that ends after the start, clamped to max(start,
                    // period start); e.g. start 08:30 with a 09:00–12:00 period gives 09:00, and
                    // start 10:00 gives 10:00.
                    for(int i=0;i<hours.size();i++) {
                        wft = (Long)hours.get(i).get("workfinshtime");
                         long curwst = (Long)hours.get(i).get("workstarttime");
                        if(wft > today) {//如果当前开始时间小于当前工作结束时间,也就是当前日期在日历的范围内,那么直接下一个日期取完成日期/开始时间
                          if(today > curwst) {
                              return today;
                          }else {
                              return curwst;
                          }
                        }
                    }
                    // No period on this day ends after the start, so the search moves on to the
                    // next day without running the accumulation loop.
                    if(wft <= today) {
                        continue;
                    }
                }

                // Periods are scanned in list order, and only those ending after the start count,
                // so the day is assumed to list its periods in time order.
                for (int i = 0; i < hours.size(); i++) {
                    Map<String,Object> hourMap = hours.get(i);
                    long curwft = (Long)hourMap.get("workfinshtime");
                    int cur =  (Integer)hourMap.get("diftime");
                    long curwst = (Long)hourMap.get("workstarttime");
                    // For the period that contains the start, only the part after the start is
                    // counted; e.g. period 900–2000 with diftime 1100 and start 1000 adds
                    // 1100−100=1000.
                    if(today < curwft) {
                        if(today > curwst) {
                            long rem = today - curwst;
                            if(rem > 0 && rem < cur) {
                                total = total + cur - rem;
                            }else {
                                total += cur;
                            }
                        }else {
                            total += cur;
                        }
                        // Keeps the period in which the running total first reaches the duration;
                        // the time spent before it stays in total minus that period's diftime.
                        if(total >= totalcost.longValue()) {
                            hMap = hourMap;
                            break;
                        }
                    }

                }

                // Both branches compute the same result: the period start plus the units still
                // needed inside that period.
                if (total == totalcost.longValue()) {

                    long curwst = (Long)hMap.get("workstarttime");
                    int curdif = (Integer)hMap.get("diftime");
                    // With P counted before this period, this gives totalcost−P plus any skipped
                    // part rem; e.g. start 1000 in period 900–2000, totalcost 500: total 1000,
                    // as=500−(1000−1100)=600, result 1500, which is start+500.
                    long as = totalcost.longValue() - (total - curdif);
                    return curwst + as;

                } else if (total > totalcost.longValue()) {

                    long curwst = (Long)hMap.get("workstarttime");
                    int curdif = (Integer)hMap.get("diftime");
                    long as = totalcost.longValue() - (total - curdif);
                    return curwst + as;
                }
            }
            // Reached when no period held the duration; outside the single-unit path wft is still
            // 0, and on it wft is the last finish at or before the start, so running past the last
            // calendar period is reported either way.
            if(wft <= today) {
                /**
                 * * 说明这个日历是找得到的
                 * 但是日历数据不够用,超出了时间范围,需要提示
                 */
                PmtsProjectCalendarNewHelper.isOutCalendar(totalcost, today, task, caid, 1);
            }
            return wft;
        }
        return getSchedulePrevDate(totalcost.abs(),today,caid,task);
    }

    @Deprecated
    public static long getSchedulePrevDate(BigDecimal totalcost,long today,long caid,PmtsTaskRunTimeInfo ctx) {
        return 0;
    }

    /**
     * Mirror of getScheduleNextDate that walks backward from the start and returns the instant
     * that lies the given working duration earlier.
     */
    public static long getSchedulePrevDate(BigDecimal totalcost,long today,long caid,AbstractPmtsTask task) {
        // A zero duration becomes one so that it snaps to the latest working instant at or before
        // the start.
        if(totalcost.compareTo(BigDecimal.ZERO) == 0) {
            totalcost = BigDecimal.ONE;
        }
        // 先判断totalcost是否大于0
        if (totalcost.compareTo(BigDecimal.ZERO) > 0) {
            // The "prev" data holds only the start day and earlier days, sorted descending, so the
            // walk goes backward in time.
            Map<String,Object> details = getCalendarList(today,caid,"prev",task.getCtx());
            Map<String, List<Map<String,Object>>> detail = (Map<String,List<Map<String,Object>>>)details.get("detail");
            Map<String,Integer> detail_total = (Map<String, Integer>) details.get("detail_total");

            if(MapUtils.isEmpty(detail) || MapUtils.isEmpty(detail_total)){
                //找不到日历
                PmtsProjectCalendarNewHelper.isOutCalendar(totalcost,today,task,caid,2);
            }
            long wst = 0L,total = 0L;
            // total is shared across days so a backward duration can consume periods from several
            // earlier days.
            Set<Map.Entry<String,Integer>> set = detail_total.entrySet();
            Map<String,Object> hMap = new HashMap<>();
            for (Map.Entry<String,Integer> s : set) {
                List<Map<String,Object>> hours = detail.get(s.getKey());
                /**
                 *
                 * 传入的总时间为1.当前日期在其正常的日期范围内的话,那么应该直接获取当前日期的工作完成时间
                 * 而不应该进行总工作时间的对比
                 */
                if(totalcost.compareTo(BigDecimal.ONE) == 0) {
                    long curwst = 0L;
                    // Walks periods from the end of the list; the first one starting before the
                    // start returns min(start, period finish), e.g. start 13:00 after a
                    // 09:00–12:00 period gives 12:00.
                    for(int i= hours.size();i>0;i--) {
                        Map<String,Object> hourMap = hours.get(i-1);
                        curwst = (Long)hourMap.get("workstarttime");
                        long curwft = (Long)hourMap.get("workfinshtime");
                        if(today > curwst) {//如果当前日期大于当前工作开始时间,也就是当前日期在日历的范围内,那么直接取当前日期/完成时间
                            if(today < curwft) {
                                return today;
                            }else {
                                return curwft;
                            }
                        }
                    }
                    // Every period of this day starts at or after the start, so the previous day
                    // is tried next.
                    if(today <= curwst) {
                        continue;
                    }
                }
                // Periods are taken from the last to the first, so each day's list is expected in
                // ascending time order.
                for (int i = hours.size(); i > 0; i--) {
                    Map<String,Object> hourMap = hours.get(i-1);
                    long curwst = (Long)hourMap.get("workstarttime");
                    long curwft = (Long)hourMap.get("workfinshtime");
                    int cur =  (Integer)hourMap.get("diftime");
                    // Only periods that begin before the start count; for one that contains the
                    // start, the part after the start (rem) is left out.
                    if(today > curwst) {
                        if(today < curwft) {
                            long rem = curwft - today;
                            if(rem > 0 && rem < cur) {
                                total = total + cur - rem;
                            }else{
                                total = total + cur;
                            }
                        }else{
                            total = total + cur;
                        }
                        // Remembers the period where the backward total first reaches the
                        // duration.
                        if(total >= totalcost.longValue()) {
                            hMap = hourMap;
                            break;
                        }
                    }
                }

                if (total == totalcost.longValue()) {
                    long curwft = (Long)hMap.get("workfinshtime");
                    int curdif = (Integer)hMap.get("diftime");
                    // As in the forward case, rem cancels out: e.g. period 900–2000, start 1500,
                    // totalcost 300: total 600, as=300−(600−1100)=800, result 2000−800=1200, which
                    // is start−300.
                    long as = totalcost.longValue() - (total - curdif);
                    return curwft - as;
                } else if (total > totalcost.longValue()) {
                    long curwft = (Long)hMap.get("workfinshtime");
                    int curdif = (Integer)hMap.get("diftime");
                    long as = totalcost.longValue() - (total - curdif);
                    return curwft - as;
                }
            }
            // wst is never assigned after its declaration, so reaching this line always reports an
            // out-of-range backward date and returns 0.
            if(wst == 0L){
                PmtsProjectCalendarNewHelper.isOutCalendar(totalcost,today,task,caid,2);
            }
            return wst;
        }
        // Negative durations are turned into a forward search for the same absolute length.
        return getScheduleNextDate(totalcost.abs(),today,caid,task);
    }

    /**
     * 根据方向获取日历时间数据
     *
     * @param currdate
     * @param caid
     * @param type
     * @param ctx
     * @return
     */
    public static Map<String, Object> getCalendarList(long currdate, long caid, String type, PmtsTaskRunTimeInfo ctx) {
        // Any type other than "next" selects the backward data.
        if (type.equals("next")) {
            return getNextCalendars(currdate, caid,ctx);
        } else {
            return getPrevCalendars(currdate, caid,ctx);
        }
    }

    /**
     * 获取下一个时间的日历数据,
     * 从缓存中取出的日历数据是全量的日历数据.但是对日期需求来说,有些时候是不需要的.所以需要处理一层
     *
     * @param currdate
     * @param caid
     * @return
     */
    private static Map<String, Object> getNextCalendars(long currdate, long caid,PmtsTaskRunTimeInfo ctx) {
        // Lookup key combines the start instant and the calendar id, so each pair has its own
        // entry in the run's next collection.
        String dateKey = String.valueOf(currdate) + "_" + String.valueOf(caid);
        Map<String, Object> nextColl = ctx.getWcf().getNextCollections();
        if (nextColl.containsKey(dateKey)) {
            return (Map<String, Object>) nextColl.get(dateKey);
        }
        Map<String, Object> details = getCalDetailList(caid,ctx);
        // A shallow copy takes the filtered maps, so the full calendar map stored in
        // detailCollections keeps all of its days for later calls.
        Map<String, Object> copyDetails = new HashMap<>(details);
        Map<String, Object> detail = (Map<String,Object>)details.get("detail");
        // Drops days before the start but keeps the start's own day, whose key is earlier than a
        // start later in that same day.
        detail = removeObjAsc(detail, currdate);
        copyDetails.put("detail", sortMapByKeyAsc(detail));

        // detail_total is filtered with the same rule so its keys stay aligned with detail.
        Map<String, Object> detail_total = (Map<String,Object>)details.get("detail_total");
        detail_total = removeObjAsc(detail_total, currdate);
        copyDetails.put("detail_total", sortMapByKeyAsc(detail_total));
        return copyDetails;
    }

    /**
     * 获取一个方法起始日期前的日历数据
     *
     * @param currdate
     * @param caid
     * @return
     */
    private static Map<String, Object> getPrevCalendars(long currdate, long caid,PmtsTaskRunTimeInfo ctx) {
        // Same key scheme as getNextCalendars, but looked up in the run's separate prev
        // collection.
        String dateKey = String.valueOf(currdate) + "_" + String.valueOf(caid);
        Map<String, Object> prevColl = ctx.getWcf().getPrevCollections();
        if (prevColl.containsKey(dateKey)) {
            return (Map<String, Object>) prevColl.get(dateKey);
        }
        Map<String, Object> details = getCalDetailList(caid,ctx);
        Map<String, Object> copyDetails = new HashMap<>(details);
        Map<String, Object> detail = (Map<String, Object>) details.get("detail");
        // Drops days after the start while keeping the start's own day, then sorts newest first.
        detail = removeObjDesc(detail, currdate);

        //添加排序完成数据
        copyDetails.put("detail", sortMapByKeyDesc(detail));
        Map<String, Object> detail_total = (Map<String, Object>) details.get("detail_total");
        detail_total = removeObjDesc(detail_total, currdate);
        copyDetails.put("detail_total", sortMapByKeyDesc(detail_total));
        return copyDetails;
    }

    /**
     * Caches the calendar map per run under the boxed Long caid; the day map and HOUR_CACHE are
     * keyed by the id as a string instead.
     */
    private static Map<String, Object> getCalDetailList(long caid,PmtsTaskRunTimeInfo ctx) {
        Map<Object, Object> detailCollections = ctx.getWcf().getDetailCollections();
        // A hit here skips both the day map and the JSON parse of the shared cache.
        if (detailCollections.containsKey(caid)) {
            return (Map<String, Object>) detailCollections.get(caid);
        }
        List<Map<String, Object>> calInfo = new ArrayList<>(2);
        // The run's day map takes priority over the shared cache; only when it lacks the id is the
        // cached JSON deserialized.
        if (!ctx.getWcf().getDayMap().containsKey(String.valueOf(caid))) {
            calInfo = SerializationUtils.fromJsonString((String) HOUR_CACHE.get(String.valueOf(caid)), ArrayList.class);
        } else {
            calInfo = (ArrayList) ctx.getWcf().getDayMap().get(String.valueOf(caid));
        }
        // A missing or empty list means no calendar data for the id, which is reported through the
        // run context.
        if(calInfo == null || calInfo.isEmpty()){
            String errMsg = ResManager.loadKDString("请检查日历是否存在。", "PmtsProjectCalendarNewHelper_5", "mmc-pmts-business", new Object[0]);
            PmtsTaskHelper.hasError(ctx,errMsg);
        }
        // Only the first element of the list is used and stored as this calendar's map.
        Map<String, Object> map = calInfo.get(0);
        detailCollections.put(caid, map);
        return map;
    }

    /**
     * Returns null rather than an empty map for null or empty input; the schedule methods catch
     * this with MapUtils.isEmpty.
     */
    public static Map sortMapByKeyAsc(Map map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        Map<Object, Object> sortMap = new TreeMap<>(new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                // Long keys are ordered numerically; all other keys are cast to String and ordered
                // by the number before the first underscore.
                if (o1 instanceof Long) {
                    long value = (long) o1 - (long) o2;
                    if (value > 0) {
                        return 1;
                    } else if (value == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
                // Two keys with the same numeric prefix compare equal, so TreeMap keeps one entry
                // and putAll leaves the value put last.
                String s1 = (String) o1;
                String s2 = (String) o2;
                long l1 = Long.parseLong(s1.split("_")[0]);
                long l2 = Long.parseLong(s2.split("_")[0]);
                long value = l1 - l2;
                if (value > 0) {
                    return 1;
                } else if (value == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        sortMap.putAll(map);
        return sortMap;

    }

    /**
     * Same contract as sortMapByKeyAsc, including null for empty input, with the order reversed so
     * the newest day comes first.
     */
    public static Map sortMapByKeyDesc(Map map) {
        if (map == null || map.isEmpty()) {
            return null;
        }

        Map<Object, Object> sortMap = new TreeMap<>(new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                // Reversed signs put larger timestamps first; String keys again compare only by
                // the number before the first underscore.
                if(o1 instanceof Long){
                    long value = (long) o1 - (long) o2;
                    if (value > 0) {
                        return -1;
                    } else if (value == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
                String s1 = (String) o1;
                String s2 = (String) o2;
                long l1 = Long.parseLong(s1.split("_")[0]);
                long l2 = Long.parseLong(s2.split("_")[0]);
                long value = l1 - l2;
                if (value > 0) {
                    return -1;
                } else if (value == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        sortMap.putAll(map);
        return sortMap;
    }

    /**
     * @param m
     * @param date
     * @return
     */
    public static Map removeObjAsc(Map m, long date) {
        // Works on a copy while iterating the source's key set, which avoids concurrent
        // modification and leaves the caller's map unchanged.
        Map map = new LinkedHashMap();
        map.putAll(m);
        // Every key must parse as a long through toString, or parseLong throws
        // NumberFormatException.
        for (Iterator iterator = m.keySet().iterator(); iterator.hasNext(); ) {
            Object mK = iterator.next();
            long wkt = Long.parseLong(mK.toString());
            if (wkt < date) {
                // A key equal to midnight of the start's day survives; e.g. a start at 14:30 keeps
                // that day's 00:00 key and removes earlier days.
                if (getSwitchDate(date) != wkt) {
                    map.remove(mK);
                }

            }
        }
        return map;
    }

    /**
     * @param m
     * @param date
     * @return
     */
    private static Map removeObjDesc(Map m, long date) {
        // Copy-then-remove as in removeObjAsc, keeping keys at or before the date.
        Map map = new LinkedHashMap();
        map.putAll(m);
        for (Iterator iterator = m.keySet().iterator(); iterator.hasNext(); ) {
            Object mK = iterator.next();
            long wkt = Long.parseLong(mK.toString());
            // Later days are removed, except that midnight of the start's day is kept, which
            // matters only when the start is exactly that midnight.
            if (wkt > date) {
                if (getSwitchDate(date) != wkt) {
                    map.remove(mK);
                }
            }
        }
        return map;
    }

    /**
     * Truncates an instant to 00:00 of its day in the default time zone by formatting it as
     * yyyy-MM-dd and parsing the text back.
     */
    private static long getSwitchDate(long currdate) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(currdate);
        long sdfdate = 0L;
        try {
            SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
            // e.g. an instant at 14:30 on a day parses back to 00:00 of that same day.
            sdfdate = SDF.parse(SDF.format(d.getTime())).getTime();
        } catch (ParseException e) {
            // On a parse failure the error is logged and 0 is returned, which no day key will
            // match.
            log.error(e);
        }
        return sdfdate;
    }

    public static void isOutCalendar(BigDecimal dut, long date,PmtsTaskRunTimeInfo ctx, long calid, int type){
    }
    /**
     * Builds the out-of-range message and passes it to PmtsTaskHelper.hasError with the task's run
     * context; whether processing stops is up to hasError.
     */
    public static void isOutCalendar(BigDecimal dut, long date,AbstractPmtsTask task, long calid, int type){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Loads the calendar record so its "number" field can be shown in the message.
        DynamicObject mpdm_calendar = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(calid), "mpdm_calendar");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        String format = sdf.format(c.getTime());
        String dateType = ResManager.loadKDString("正排时间","PmtsProjectCalendarNewHelper_1","mmc-pmts-business",new Object[0]);
        // Type 1 labels the date as forward scheduling; any other value labels it as backward.
        if(type != 1){
            dateType = ResManager.loadKDString("倒排时间","PmtsProjectCalendarNewHelper_2","mmc-pmts-business",new Object[0]);
        }
        // Message arguments are the task number, the date as yyyy-MM-dd, the duration, the
        // direction label and the calendar number.
        String str = String.format(ResManager.loadKDString("任务编号“%1$s”的计划时间“%2$s”按照工期“%3$s“”%4$s“超出项目日历“%5$s”的时间范围。", "PmtsProjectCalendarNewHelper_7", "mmc-pmts-business", new Object[0]), task.getTaskNumber(),format, dut,dateType,mpdm_calendar.getString("number"));
        PmtsTaskHelper.hasError(task.getCtx(),str);
    }
}
