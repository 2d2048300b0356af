/*
 * One predecessor link of a task: the predecessor, with the link's logic and delay and the delay
 * type of the run.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

/**
 * 前置任务信息
 */
public class PmtsTaskPreviousInfo extends PmtsTaskLinkInfo {

    private AbstractPmtsTask prevtask;

    public void setPrevtask(AbstractPmtsTask prevtask) {
        this.prevtask = prevtask;
    }
}
