/*
 * Run context of one schedule calculation. It holds the work-calendar collections that
 * PmtsProjectCalendarNewHelper fills and reads during the run, and the messages reported through
 * PmtsTaskHelper.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划计算上下文
 */
public class PmtsTaskRunTimeInfo {

    /**
     * 工作日历数据
     */
    private final PmtsWorkCalendarCollections wcf = new PmtsWorkCalendarCollections();

    /**
     * 计算过程中报告的异常信息
     */
    private final List<String> errorMessages = new ArrayList<>();

    public PmtsWorkCalendarCollections getWcf() {
        return wcf;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
