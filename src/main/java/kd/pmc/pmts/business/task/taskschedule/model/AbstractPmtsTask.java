/*
 * Holds the state of one task in a schedule network. This covers its number, its duration in dut
 * and its calendar. It also holds its early and late start and finish timestamps, with flags
 * recording which have been computed, and its links to predecessor and successor tasks, both as
 * task objects and as info records. calEarlyTime is the hook for early times and by default only
 * calls the empty convertTL. calculateLT drives late times through the abstract calLaterTime,
 * handing it postTaskInfos. Errors and in-use notices go to PmtsTaskHelper together with ctx.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.pmts.business.helper.PmtsTaskHelper;

/**
 * 任务模型
 */
public abstract class AbstractPmtsTask {
    /**
     * Assigned only in the constructor here. hasError and isRunning hand it to PmtsTaskHelper.
     */
    protected PmtsTaskRunTimeInfo ctx;

    /**
     * Only ctx, taskNumber and dut are set here. All timestamps start at 0, all flags at false,
     * and the String and BigDecimal fields other than dut start at null.
     */
    public AbstractPmtsTask(String taskNumber, BigDecimal plantime, PmtsTaskRunTimeInfo ctx) {
        this.taskNumber = taskNumber;
        // The planned time passed in becomes the initial dut, which setDut can replace later.
        this.dut      = plantime;
        this.ctx = ctx;
    }
    /**
     * 上下文
     */
    public PmtsTaskRunTimeInfo getCtx() {
        return ctx;
    }

    /**
     * 暂时使用TaskNumber
     */
    protected String taskNumber;
    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    /**
     * 工作天数
     */
    protected BigDecimal dut;

    /**
     * 强制指定
     */
    protected boolean iscaldut = false;

    /**
     * 日历
     */
    protected long projectcalenid;

    /**
     * 延迟时间
     */
    protected long delayTime;

    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    /**
     * 最早开工时间  - 根据算法计算的结果（时间戳）
     */
    protected long earlyStartTime;
    /**
     * 最早完成时间  - 根据算法计算的结果（时间戳）
     */
    protected long earlyFinishTime;
    /**
     * 最迟开工时间   - 根据算法计算的结果（时间戳）
     */
    protected long lateStartTime;
    /**
     * 最迟完成时间   - 根据算法计算的结果（时间戳）
     */
    protected long lateFinishTime;

    protected List<PmtsTaskPreviousInfo> previousInfoTasks = new LinkedList<>();

    /**
     * calculateLT hands this list to calLaterTime. getPostTaskInfos returns the same live list, so
     * callers fill it in place.
     */
    protected List<PmtsTaskPostInfo> postTaskInfos = new LinkedList<>();


    public BigDecimal getDut() {
        return dut; //实际工天
    }

    protected long tlunitid;
    /**
     * 扭检点
     */
    protected boolean iskk;

    protected boolean isusehopetime;

    public void setIsusehopetime(boolean isusehopetime) {
        this.isusehopetime = isusehopetime;
    }

    public long getEarlyFinishTime() {
        return earlyFinishTime;
    }


    public long getEarlyStartTime() {
        return earlyStartTime;
    }


    public long getLateFinishTime() {
        return lateFinishTime;
    }


    public long getLateStartTime() {
        return lateStartTime;
    }


    /**
     * isCalEST and isCalEFT have no initializer, so they start false like the two late flags. No
     * setters are declared, so only subclasses or same-package code change them.
     */
    public boolean isCalEST() {
        return isCalEST;
    }

    public boolean isCalEFT() {
        return isCalEFT;
    }

    public boolean isCalLST() {
        return isCalLST;
    }

    public boolean isCalLFT() {
        return isCalLFT;
    }

    /**
     * 默认false,已计算为True：最早开工日期         Early Start Time 是否，
     */
    protected boolean isCalEST;
    /**
     * 默认false,已计算为True,最早完成日期     Early Finish Time 是否，
     */
    protected boolean isCalEFT;
    /**
     * 默认false,已计算为True：最晚开工日期   Latest Start Time 是否，
     */
    protected boolean isCalLST = false;
    /**
     * 默认false,已计算为True：最晚完成日期   Latest Finish Time 是否，
     */
    protected boolean isCalLFT = false;

    protected String status;

    protected long pmtstaskid;

    protected long calid;

    /**
     * getPreviousTasks and getNextTasks return these lists themselves, not copies, so adding to a
     * returned list changes the task's links. setNextTasks replaces the successor list outright.
     */
    protected List<AbstractPmtsTask> previousTasks = new LinkedList<>();

    /**
     * 后置任务，对应 previousTasks
     */
    protected List<AbstractPmtsTask> nextTasks = new LinkedList<>();

    public List<AbstractPmtsTask> getPreviousTasks() {
        return previousTasks;
    }
    public List<AbstractPmtsTask> getNextTasks() {
        return nextTasks;
    }

    public void setNextTasks(List<AbstractPmtsTask> nextTasks) {
        this.nextTasks = nextTasks;
    }

    public long getPmtstaskid() {
        return pmtstaskid;
    }

    public void setPmtstaskid(long pmtstaskid) {
        this.pmtstaskid = pmtstaskid;
    }

    public long getCalid() {
        return calid;
    }

    public void setCalid(long calid) {
        this.calid = calid;
    }


    public void setLateStartTime(long lateStartTime) {
        this.lateStartTime = lateStartTime;
    }

    public void setLateFinishTime(long lateFinishTime) {
        this.lateFinishTime = lateFinishTime;
    }


    public void setDut(BigDecimal dut) {
        this.dut = dut;
    }

    /**
     * 计算最早时间，默认仅做工天转换
     */
    public void calEarlyTime() {
        // As shown this only calls the empty convertTL, so early times stay unchanged unless a
        // subclass overrides one of the two methods.
        convertTL();
    }

    /**
     * 工天转换，默认空实现
     */
    public void convertTL() {

    }


    protected long projectdate;
    public long getProjectdate() {
        return projectdate;
    }

    public void setProjectdate(long projectdate) {
        this.projectdate = projectdate;
    }

    protected long projectenddate;
    public long getProjectenddate() {
        return projectenddate;
    }

    public void setProjectenddate(long projectenddate) {
        this.projectenddate = projectenddate;
    }

    /**
     * 是否自由任务，默认否
     */
    public boolean isFreeTask(DynamicObject pmtstask) {
        // The argument is ignored, so every task counts as non-free unless a subclass overrides
        // this method.
        return false;
    }

    public boolean isIskk() {
        return iskk;
    }

    public List<PmtsTaskPreviousInfo> getPreviousInfoTasks() {
        return previousInfoTasks;
    }

    public List<PmtsTaskPostInfo> getPostTaskInfos() {
        return postTaskInfos;
    }

    public long getProjectcalenid() {
        return projectcalenid;
    }

    public void setProjectcalenid(long projectcalenid) {
        this.projectcalenid = projectcalenid;
    }

    protected String logictype;
    public String getLogictype() {
        return logictype;
    }

    public void setLogictype(String logictype) {
        this.logictype = logictype;
    }

    public void calculateLT() {
        // Both checks pass the same arguments, and the second reads isCalLFT after the first call.
        // calLaterTime therefore runs once if that call sets both flags, and twice if it leaves
        // isCalLFT false.
        if (!this.isCalLST()) {
            this.calLaterTime(getPostTaskInfos(), this);
        }
        if (!this.isCalLFT()) {
            this.calLaterTime(getPostTaskInfos(), this);
        }
    }


    /**
     * 算出最晚完成和开始时间，逆推
     * 1、无后置，以项目提交的完成时间
     * 2、多个后置(下游)，取最小值
     */
    public abstract void calLaterTime(List<PmtsTaskPostInfo> postInfos, AbstractPmtsTask pmtsTask);


    /**
     * 异常情况，设置当前，
     *
     * @param errMsg
     */
    protected void hasError(String errMsg) {
        // Reports through PmtsTaskHelper with this task's ctx. None of the task's own fields
        // change.
        PmtsTaskHelper.hasError(ctx, errMsg);
    }

    /**
     * 正在使用中
     */
    protected void isRunning(String name) {
        PmtsTaskHelper.hasRunning(ctx, name);
    }

    /**
     * 缺省24小时
     */
    public long getStandardHours() {
        // Fixed 24-hour default for every task; subclasses may override it.
        return 24L;
    }

    protected String crossgroup; // 跨组编码

    public String getCrossgroup() {
        return crossgroup;
    }

    public void setCrossgroup(String crossgroup) {
        this.crossgroup = crossgroup;
    }

    /**
     * 任务的最早进场时间
     */
    protected long earlyNeedSTime;

    /**
     * Like the early and late times, the four need-time values are plain longs set and read from
     * outside. This class does not derive them.
     */
    public long getEarlyNeedSTime() {
        return earlyNeedSTime;
    }

    public void setEarlyNeedSTime(long earlyNeedSTime) {
        this.earlyNeedSTime = earlyNeedSTime;
    }

    /**
     * 任务的最早退场时间
     */
    protected long earlyNeedFTime;

    public long getEarlyNeedFTime() {
        return earlyNeedFTime;
    }

    public void setEarlyNeedFTime(long earlyNeedFTime) {
        this.earlyNeedFTime = earlyNeedFTime;
    }

    /**
     * 任务的最晚进场时间
     */
    protected long lateNeedSTime;

    public long getLateNeedSTime() {
        return lateNeedSTime;
    }

    public void setLateNeedSTime(long lateNeedSTime) {
        this.lateNeedSTime = lateNeedSTime;
    }

    /**
     * 任务的最晚退场时间
     */
    protected long lateNeedFTime;

    public long getLateNeedFTime() {
        return lateNeedFTime;
    }

    public void setLateNeedFTime(long lateNeedFTime) {
        this.lateNeedFTime = lateNeedFTime;
    }


    /**
     * 需要工天数
     */
    protected BigDecimal needdut;

    /**
     * needdut is separate from dut and has no initial value, so this returns null until setNeeddut
     * is called.
     */
    public BigDecimal getNeeddut() {
        return needdut;
    }

    public void setNeeddut(BigDecimal needdut) {
        this.needdut = needdut;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }



    public long getTlunitid() {
        return tlunitid;
    }

    public void setTlunitid(long tlunitid) {
        this.tlunitid = tlunitid;
    }

}
