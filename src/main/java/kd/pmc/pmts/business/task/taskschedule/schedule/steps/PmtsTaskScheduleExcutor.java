/*
 * The executor that runs the schedule steps. PmtsTaskAoeBuilder receives it and keeps it; no step
 * calls it yet.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.steps;

/**
 * 计划计算执行器
 */
public class PmtsTaskScheduleExcutor {
}
