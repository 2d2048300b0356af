/*
 * One step of a schedule calculation; execute runs it.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.steps;

/**
 * 计划计算步骤
 */
public abstract class PmtsTaskScheduleStep {

    public abstract Object execute();
}
