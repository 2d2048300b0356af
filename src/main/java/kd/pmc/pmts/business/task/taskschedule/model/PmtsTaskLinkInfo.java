/*
 * What a predecessor and a successor link share: the link's logic and delay, and the delay type of
 * the run.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.math.BigDecimal;

/**
 * 任务关联信息
 */
public abstract class PmtsTaskLinkInfo {

    private BigDecimal delayTime;

    private String logic;

    private String delaytype;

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
