/*
 * A task scheduled by hour. Late times follow the day task, except that the late start is found by
 * walking the duration back through the task's work calendar, so non-working days are skipped.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.hour;

import java.math.BigDecimal;

import kd.pmc.pmts.business.helper.PmtsProjectCalendarNewHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.business.task.taskschedule.schedule.day.PmtsTask;

/**
 * 按小时计算的任务
 */
public class PmtsNewTask extends PmtsTask {

    public PmtsNewTask(String taskNumber, BigDecimal plantime, PmtsTaskRunTimeInfo ctx) {
        super(taskNumber, plantime, ctx);
    }

    /**
     * 最晚开工时间：按工作日历从最晚完成时间倒推工期
     */
    @Override
    protected long getLateStartTime(long lateFinish, BigDecimal duration) {
        return PmtsProjectCalendarNewHelper.getSchedulePrevDate(duration, lateFinish, getCalid(), this);
    }
}
