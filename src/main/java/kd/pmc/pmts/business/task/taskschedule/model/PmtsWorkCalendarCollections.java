/*
 * The work-calendar data one schedule run keeps: the calendar maps by calendar id
 * (detailCollections), the filtered forward and backward views by "start_calendar" key, and the
 * day map by calendar id as a string. All are empty at the start of a run.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 计划计算中的工作日历集合
 */
public class PmtsWorkCalendarCollections {

    private final Map<String, Object> nextCollections = new HashMap<>();

    private final Map<String, Object> prevCollections = new HashMap<>();

    private final Map<Object, Object> detailCollections = new HashMap<>();

    private final Map<String, Object> dayMap = new HashMap<>();

    public Map<String, Object> getNextCollections() {
        return nextCollections;
    }

    public Map<String, Object> getPrevCollections() {
        return prevCollections;
    }

    public Map<Object, Object> getDetailCollections() {
        return detailCollections;
    }

    public Map<String, Object> getDayMap() {
        return dayMap;
    }
}
