/*
 * One successor link of a task: the successor, with the link's logic and delay and the delay type
 * of the run. calLaterTime reads the successor.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

/**
 * 后置任务信息
 */
public class PmtsTaskPostInfo extends PmtsTaskLinkInfo {

    private AbstractPmtsTask posttask;

    public AbstractPmtsTask getPosttask() {
        return posttask;
    }

    public void setPosttask(AbstractPmtsTask posttask) {
        this.posttask = posttask;
    }
}
