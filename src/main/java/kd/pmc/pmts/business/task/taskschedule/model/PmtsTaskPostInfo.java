/*
 * One successor link of a task: the successor, the link's logic and delay, and the delay type of
 * the run. calLaterTime reads the successor.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.math.BigDecimal;

/**
 * 后置任务信息
 */
public class PmtsTaskPostInfo {

    private AbstractPmtsTask posttask;

    private BigDecimal delayTime;

    private String logic;

    private String delaytype;

    public AbstractPmtsTask getPosttask() {
        return posttask;
    }

    public void setPosttask(AbstractPmtsTask posttask) {
        this.posttask = posttask;
    }

    public void setDelayTime(BigDecimal delayTime) {
        this.delayTime = delayTime;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public void setDelaytype(String delaytype) {
        this.delaytype = delaytype;
    }
}
