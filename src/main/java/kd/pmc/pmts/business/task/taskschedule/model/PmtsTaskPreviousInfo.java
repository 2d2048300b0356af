/*
 * One predecessor link of a task: the predecessor, the link's logic and delay, and the delay type
 * of the run.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.math.BigDecimal;

/**
 * 前置任务信息
 */
public class PmtsTaskPreviousInfo {

    private AbstractPmtsTask prevtask;

    private BigDecimal delayTime;

    private String logic;

    private String delaytype;

    public void setPrevtask(AbstractPmtsTask prevtask) {
        this.prevtask = prevtask;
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
