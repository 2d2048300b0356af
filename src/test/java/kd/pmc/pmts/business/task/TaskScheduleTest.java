/*
 * Exercises task scheduling on saved projects. build runs PmtsTaskAoeBuilder with a
 * PmtsTaskScheduleExcutor to load a project's tasks into a network of AbstractPmtsTask objects,
 * read back from the parameter's task list as day-based PmtsTask or hour-based PmtsNewTask by the
 * by-hour flag. Tests then check predecessor and successor links, the project dates and calendars
 * stamped on each task, late start and finish times worked back from the project end, and
 * PmtsProjectCalendarNewHelper's walks over the cached work calendar. The PmtsTaskRunTimeInfo
 * passed to build is shared with the helper calls, which record their error messages on it.
 */
package kd.pmc.pmts.business.task;

import static kd.pmc.pmts.business.TestData.entry;
import static kd.pmc.pmts.business.TestData.newId;
import static kd.pmc.pmts.business.TestData.record;
import static kd.pmc.pmts.business.TestData.ref;
import static kd.pmc.pmts.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.pmc.pmts.business.helper.PmtsProjectCalendarNewHelper;
import kd.pmc.pmts.business.task.taskschedule.model.AbstractPmtsTask;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskScheduleParamter;
import kd.pmc.pmts.business.task.taskschedule.schedule.day.PmtsTask;
import kd.pmc.pmts.business.task.taskschedule.schedule.hour.PmtsNewTask;
import kd.pmc.pmts.business.task.taskschedule.schedule.steps.PmtsTaskAoeBuilder;
import kd.pmc.pmts.business.task.taskschedule.schedule.steps.PmtsTaskScheduleExcutor;

/**
 * A project planned from Monday 2026-06-01 to Friday 2026-06-12 on a calendar whose weekend
 * (06-06, 06-07) is not working time, with tasks A (2 days), B (2) and C (3) following A, and D (1)
 * following B and C.
 */
class TaskScheduleTest {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000; durations passed to the calendar helper are
     * multiples of it.
     */
    private static final long DAY = 86400000L;

    /**
     * Midnight of the date in the system zone as epoch milliseconds; the same conversion builds
     * the stored dates and the expected ones.
     */
    private static long at(String date) {
        return LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * For example at("2026-06-08", 12) is noon on that day.
     */
    private static long at(String date, int hour) {
        return LocalDateTime.parse(date + "T00:00").plusHours(hour).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Writes one date entry per day from 06-01 to 06-12 inclusive, type "3" for the listed days
     * and "1" for the rest, so with no days listed every day is a working one. modifytime lets a
     * test save the same id again with a later time.
     */
    private static DynamicObject calendar(long id, long modifytime, String... nonWorkingDays) {
        DynamicObject calendar = record("mpdm_calendar", "id", id, "number", "CAL-" + id,
                "startdate", new Date(at("2026-06-01")), "enddate", new Date(at("2026-06-12")),
                "modifytime", new Date(modifytime));
        for (LocalDate day = LocalDate.parse("2026-06-01"); !day.isAfter(LocalDate.parse("2026-06-12"));
             day = day.plusDays(1)) {
            String type = List.of(nonWorkingDays).contains(day.toString()) ? "3" : "1";
            entry(calendar, "dateentry", "workdate", new Date(at(day.toString())), "datetype", type);
        }
        return save(calendar);
    }

    /**
     * Both plantime and needtime are set to days. Each predecessor becomes a finish-to-start link
     * ("FS") with no delay, referenced by its primary key, so predecessors must already be saved.
     */
    private static DynamicObject task(long projectId, String name, String days, Long calendarId,
                                      DynamicObject... predecessors) {
        DynamicObject task = record("pmts_task", "name", name, "number", "T-" + name,
                "projectnum", ref("pmpd_project", projectId), "version", 0, "plantime", new BigDecimal(days),
                "needtime", new BigDecimal(days), "executestatus", "A",
                "taskcalendar", calendarId == null ? null : ref("mpdm_calendar", calendarId));
        for (DynamicObject predecessor : predecessors) {
            entry(task, "prepositiontaskentry", "prepositiontask", ref("pmts_task", predecessor.getPkValue()),
                    "taskrelation", "FS", "predelayed", BigDecimal.ZERO);
        }
        return save(task);
    }

    /** Saves the project and its calendar, without tasks. */
    private static long emptyProject(long calendarId) {
        // Saturday 06-06 and Sunday 06-07 are the non-working days of the project calendar.
        calendar(calendarId, 1000L, "2026-06-06", "2026-06-07");
        return save(record("pmpd_project", "planstartdate", new Date(at("2026-06-01")),
                "planfinshdate", new Date(at("2026-06-12")), "pjcale", ref("mpdm_calendar", calendarId),
                "timeunit", ref("bd_measureunits", 7L))).getLong("id");
    }

    /** Saves the project, its calendar and tasks; C uses the given calendar of its own when not null. */
    private static long project(long calendarId, Long taskCalendarId) {
        long projectId = emptyProject(calendarId);
        // A is saved first and D last so every predecessor has a key when it is referenced.
        DynamicObject a = task(projectId, "A", "2", null);
        DynamicObject b = task(projectId, "B", "2", null, a);
        DynamicObject c = task(projectId, "C", "3", taskCalendarId, a);
        task(projectId, "D", "1", null, b, c);
        return projectId;
    }

    private static PmtsTaskScheduleParamter build(long projectId, boolean byHour, PmtsTaskRunTimeInfo ctx) {
        // The run time is set to 06-01 and calbyhour picks the hour-based task class; the tasks
        // are read afterwards from getTl on this parameter.
        PmtsTaskScheduleParamter param = new PmtsTaskScheduleParamter();
        param.setProjectid(projectId);
        param.setCalbyhour(byHour);
        param.setDatatime(at("2026-06-01"));
        new PmtsTaskAoeBuilder(new PmtsTaskScheduleExcutor(), param, ctx).execute();
        return param;
    }

    private static Map<String, AbstractPmtsTask> byName(PmtsTaskScheduleParamter param) {
        // Collectors.toMap throws IllegalStateException on a repeated task number, so this suits
        // only projects with unique names; the same-name test maps by id instead.
        return param.getTl().stream().collect(Collectors.toMap(AbstractPmtsTask::getTaskNumber, task -> task));
    }

    private static List<String> names(List<AbstractPmtsTask> tasks) {
        // Sorted so the assertions do not depend on link order.
        return tasks.stream().map(AbstractPmtsTask::getTaskNumber).sorted().collect(Collectors.toList());
    }

    @Test
    void builderLinksTheProjectsTasksAndStampsTheProjectSettings() {
        long calendarId = newId();
        PmtsTaskScheduleParamter param = build(project(calendarId, null), false, new PmtsTaskRunTimeInfo());

        assertEquals(4, param.getTl().size());
        Map<String, AbstractPmtsTask> tasks = byName(param);
        assertEquals(List.of("B", "C"), names(tasks.get("A").getNextTasks()));
        assertEquals(List.of("B", "C"), names(tasks.get("D").getPreviousTasks()));
        assertEquals(List.of("D"), names(tasks.get("C").getNextTasks()));
        // D has two predecessor entries, so two info records.
        assertEquals(2, tasks.get("D").getPreviousInfoTasks().size());
        for (AbstractPmtsTask task : param.getTl()) {
            // Day mode builds PmtsTask, and every task carries the project's dates and calendar.
            assertTrue(task instanceof PmtsTask);
            assertEquals(at("2026-06-12"), task.getProjectenddate());
            assertEquals(at("2026-06-01"), task.getProjectdate());
            assertEquals(calendarId, task.getProjectcalenid());
            assertEquals(calendarId, task.getCalid());
        }
        // The builder leaves the calendar in the distributed cache under its id as a string.
        assertNotNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("pmts_workcalendar")
                .get(String.valueOf(calendarId)));
    }

    @Test
    void tasksWithTheSameNameAreLinkedOnlyToTheirOwnPredecessors() {
        long projectId = emptyProject(newId());
        // a1 and a2 share the name A and the number T-A, as do c1 and c2, so links must follow the
        // saved keys rather than names.
        DynamicObject a1 = task(projectId, "A", "1", null);
        DynamicObject a2 = task(projectId, "A", "1", null);
        DynamicObject b = task(projectId, "B", "1", null, a1);
        DynamicObject c1 = task(projectId, "C", "1", null, a1);
        DynamicObject c2 = task(projectId, "C", "1", null, a2, b);
        Map<Long, AbstractPmtsTask> tasks = build(projectId, false, new PmtsTaskRunTimeInfo()).getTl().stream()
                .collect(Collectors.toMap(AbstractPmtsTask::getPmtstaskid, task -> task));

        assertEquals(List.of(a1.getLong("id")), ids(tasks.get(b.getLong("id")).getPreviousTasks()));
        assertEquals(List.of(a1.getLong("id")), ids(tasks.get(c1.getLong("id")).getPreviousTasks()));
        assertEquals(List.of(a2.getLong("id"), b.getLong("id")), ids(tasks.get(c2.getLong("id")).getPreviousTasks()));
        // b's only successor is c2; c1 follows a1 alone.
        assertEquals(List.of(c2.getLong("id")), ids(tasks.get(b.getLong("id")).getNextTasks()));
    }

    private static List<Long> ids(List<AbstractPmtsTask> tasks) {
        return tasks.stream().map(AbstractPmtsTask::getPmtstaskid).sorted().collect(Collectors.toList());
    }

    @Test
    void aTaskCalendarOfItsOwnDoesNotReplaceTheProjectCalendar() {
        // in a plain HashSet the task calendar's id would come first
        long projectCalendar = 900000001L;
        long taskCalendar = 900000005L;
        // All twelve days of the task calendar are working days.
        calendar(taskCalendar, 1000L);
        Map<String, AbstractPmtsTask> tasks = byName(build(project(projectCalendar, taskCalendar), false,
                new PmtsTaskRunTimeInfo()));

        // C keeps the project calendar as its project calendar and uses its own as calid; B, with
        // none, falls back to the project's.
        assertEquals(projectCalendar, tasks.get("C").getProjectcalenid());
        assertEquals(taskCalendar, tasks.get("C").getCalid());
        assertEquals(projectCalendar, tasks.get("B").getCalid());
    }

    @Test
    void lateTimesByDayRunBackFromTheProjectEnd() {
        Map<String, AbstractPmtsTask> tasks = byName(build(project(newId(), null), false, new PmtsTaskRunTimeInfo()));
        // Calling calculateLT on A alone fills D, B and C too, as the assertions show.
        tasks.get("A").calculateLT();

        // D finishes at the project end 06-12 and starts a day earlier. B: 06-11 − 2 days = 06-09;
        // C: 06-11 − 3 = 06-08. A finishes by the earlier 06-08 and starts 06-08 − 2 = 06-06, a
        // Saturday, so day mode counts plain days here.
        assertEquals(at("2026-06-12"), tasks.get("D").getLateFinishTime());
        assertEquals(at("2026-06-11"), tasks.get("D").getLateStartTime());
        assertEquals(at("2026-06-09"), tasks.get("B").getLateStartTime());
        assertEquals(at("2026-06-08"), tasks.get("C").getLateStartTime());
        // A finishes by the earlier of its successors' late starts
        assertEquals(at("2026-06-08"), tasks.get("A").getLateFinishTime());
        assertEquals(at("2026-06-06"), tasks.get("A").getLateStartTime());
        assertTrue(tasks.get("C").isCalLST() && tasks.get("C").isCalLFT());
    }

    @Test
    void lateTimesByHourSkipNonWorkingDays() {
        PmtsTaskScheduleParamter param = build(project(newId(), null), true, new PmtsTaskRunTimeInfo());
        Map<String, AbstractPmtsTask> tasks = byName(param);
        // Every task is calculated here rather than only A.
        param.getTl().forEach(AbstractPmtsTask::calculateLT);

        assertTrue(tasks.get("A") instanceof PmtsNewTask);
        assertEquals(at("2026-06-11"), tasks.get("D").getLateStartTime());
        assertEquals(at("2026-06-08"), tasks.get("C").getLateStartTime());
        assertEquals(at("2026-06-08"), tasks.get("A").getLateFinishTime());
        // Hour mode skips the weekend: the two working days before Monday 06-08 are 06-04 and
        // 06-05, so A starts 06-04.
        assertEquals(at("2026-06-04"), tasks.get("A").getLateStartTime());
    }

    @Test
    void scheduleDatesWalkTheCachedCalendarBothWays() {
        long calendarId = newId();
        AbstractPmtsTask task = build(project(calendarId, null), true, new PmtsTaskRunTimeInfo()).getTl().get(0);

        // 1.5 days from Friday 06-05 midnight: Friday's full day, then the weekend is skipped, and
        // half of Monday ends at 06-08 12:00.
        assertEquals(at("2026-06-08", 12), PmtsProjectCalendarNewHelper.getScheduleNextDate(
                BigDecimal.valueOf(DAY * 3 / 2), at("2026-06-05"), calendarId, task));
        // One day back from Monday 06-08 skips Sunday and Saturday and covers Friday, ending at
        // 06-05.
        assertEquals(at("2026-06-05"), PmtsProjectCalendarNewHelper.getSchedulePrevDate(
                BigDecimal.valueOf(DAY), at("2026-06-08"), calendarId, task));
        // a zero duration snaps to the next working instant, a negative one walks the other way
        assertEquals(at("2026-06-08"), PmtsProjectCalendarNewHelper.getScheduleNextDate(
                BigDecimal.ZERO, at("2026-06-06", 12), calendarId, task));
        // Back by −1 day from 06-08 moves forward one day to Tuesday 06-09.
        assertEquals(at("2026-06-09"), PmtsProjectCalendarNewHelper.getSchedulePrevDate(
                BigDecimal.valueOf(-DAY), at("2026-06-08"), calendarId, task));
    }

    @Test
    void aDateBeyondTheCalendarIsReportedOnTheRunContext() {
        long calendarId = newId();
        PmtsTaskRunTimeInfo ctx = new PmtsTaskRunTimeInfo();
        AbstractPmtsTask task = build(project(calendarId, null), true, ctx).getTl().get(0);

        // Three days from 06-11 needs 06-11, 06-12 and a day past the calendar's last day, so it
        // throws.
        KDBizException error = assertThrows(KDBizException.class, () -> PmtsProjectCalendarNewHelper
                .getScheduleNextDate(BigDecimal.valueOf(DAY * 3), at("2026-06-11"), calendarId, task));

        // The message is both thrown and recorded once on the run context.
        assertEquals(List.of(error.getMessage()), ctx.getErrorMessages());
        assertTrue(error.getMessage().contains(task.getTaskNumber()));
        assertTrue(error.getMessage().contains("CAL-" + calendarId));
        // "正排时间" marks the forward walk; the backward test expects "倒排时间".
        assertTrue(error.getMessage().contains("正排时间"));

        // a zero duration from after the last working period of the calendar's last day
        long dayCalendarId = newId();
        calendar(dayCalendarId, 1000L);
        // A hand-made cached day for a second calendar: one period from 09:00 to 17:00 of DAY / 3
        // = 28,800,000 ms, eight hours, with the same day total. No later day is cached, so a zero
        // duration from 18:00 has no working instant to snap to.
        Map<String, Object> period = Map.of("workstarttime", at("2026-06-01", 9), "workfinshtime",
                at("2026-06-01", 17), "diftime", (int) (DAY / 3));
        String day = String.valueOf(at("2026-06-01"));
        ctx.getWcf().getDayMap().put(String.valueOf(dayCalendarId), new ArrayList<>(List.of(Map.of(
                "detail", Map.of(day, List.of(period)), "detail_total", Map.of(day, (int) (DAY / 3))))));
        assertThrows(KDBizException.class, () -> PmtsProjectCalendarNewHelper
                .getScheduleNextDate(BigDecimal.ZERO, at("2026-06-01", 18), dayCalendarId, task));
    }

    @Test
    void aBackwardWalkBeforeTheCalendarIsReportedAsBackward() {
        long calendarId = newId();
        AbstractPmtsTask task = build(project(calendarId, null), true, new PmtsTaskRunTimeInfo()).getTl().get(0);

        // 05-29 lies before the calendar's first day, 06-01.
        KDBizException error = assertThrows(KDBizException.class, () -> PmtsProjectCalendarNewHelper
                .getSchedulePrevDate(BigDecimal.valueOf(DAY), at("2026-05-29"), calendarId, task));

        assertTrue(error.getMessage().contains("倒排时间"));
    }

    @Test
    void aCalendarThatIsNotCachedIsReportedOnTheRunContext() {
        PmtsTaskRunTimeInfo ctx = new PmtsTaskRunTimeInfo();
        AbstractPmtsTask task = build(project(newId(), null), true, ctx).getTl().get(0);

        // The calendar id passed here is fresh, never saved or cached.
        KDBizException error = assertThrows(KDBizException.class, () -> PmtsProjectCalendarNewHelper
                .getSchedulePrevDate(BigDecimal.valueOf(DAY), at("2026-06-08"), newId(), task));

        assertEquals("请检查日历是否存在。", error.getMessage());
        assertEquals(List.of(error.getMessage()), ctx.getErrorMessages());
    }

    @Test
    void aCalendarChangedAfterItWasCachedIsCachedAgain() {
        long calendarId = newId();
        long projectId = project(calendarId, null);
        build(projectId, true, new PmtsTaskRunTimeInfo());
        // Saves the calendar again with modifytime 2000, later than the cached 1000, and with
        // Friday 06-05 also off.
        calendar(calendarId, 2000L, "2026-06-05", "2026-06-06", "2026-06-07");

        AbstractPmtsTask task = build(projectId, true, new PmtsTaskRunTimeInfo()).getTl().get(0);

        // One day back from 06-08 now skips Friday through Sunday and ends on Thursday 06-04; the
        // copy cached by the first build would give 06-05.
        assertEquals(at("2026-06-04"), PmtsProjectCalendarNewHelper.getSchedulePrevDate(
                BigDecimal.valueOf(DAY), at("2026-06-08"), calendarId, task));
    }
}
