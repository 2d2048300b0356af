/*
 * Parameters of one schedule calculation: which project, plan type and WBS to schedule, the mode
 * (by hour or by day) and the project-wide settings stamped on every node. PmtsTaskAoeBuilder
 * hands the built nodes back through setTl.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.util.List;

/**
 * 计划计算参数
 */
public class PmtsTaskScheduleParamter {

    /**
     * 项目
     */
    private long projectid;

    /**
     * 计划类型
     */
    private long planTypeid;

    /**
     * WBS
     */
    private List<Long> wbsid;

    /**
     * 是否按小时计算
     */
    private boolean calbyhour;

    /**
     * 计算日期（时间戳）
     */
    private long datatime;

    /**
     * 逻辑类型
     */
    private String logictype;

    /**
     * 是否使用期望时间
     */
    private boolean isusehopetime;

    /**
     * 跨组编码
     */
    private String crossgroup;

    /**
     * 延迟类型
     */
    private String delaytype;

    /**
     * 计算节点
     */
    private List<AbstractPmtsTask> tl;

    public long getProjectid() {
        return projectid;
    }

    public void setProjectid(long projectid) {
        this.projectid = projectid;
    }

    public long getPlanTypeid() {
        return planTypeid;
    }

    public void setPlanTypeid(long planTypeid) {
        this.planTypeid = planTypeid;
    }

    public List<Long> getWbsid() {
        return wbsid;
    }

    public void setWbsid(List<Long> wbsid) {
        this.wbsid = wbsid;
    }

    public boolean isCalbyhour() {
        return calbyhour;
    }

    public void setCalbyhour(boolean calbyhour) {
        this.calbyhour = calbyhour;
    }

    public long getDatatime() {
        return datatime;
    }

    public void setDatatime(long datatime) {
        this.datatime = datatime;
    }

    public String getLogictype() {
        return logictype;
    }

    public void setLogictype(String logictype) {
        this.logictype = logictype;
    }

    public boolean isIsusehopetime() {
        return isusehopetime;
    }

    public void setIsusehopetime(boolean isusehopetime) {
        this.isusehopetime = isusehopetime;
    }

    public String getCrossgroup() {
        return crossgroup;
    }

    public void setCrossgroup(String crossgroup) {
        this.crossgroup = crossgroup;
    }

    public String getDelaytype() {
        return delaytype;
    }

    public void setDelaytype(String delaytype) {
        this.delaytype = delaytype;
    }

    public List<AbstractPmtsTask> getTl() {
        return tl;
    }

    public void setTl(List<AbstractPmtsTask> tl) {
        this.tl = tl;
    }
}
