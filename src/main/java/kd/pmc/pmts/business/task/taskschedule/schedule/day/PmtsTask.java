/*
 * A task scheduled by day. Its late finish is the project end date when it has no successor, else
 * the smallest late start among its successors, each computed first when still missing. Its late
 * start lies its duration before that: dut working days of getStandardHours() hours.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.day;

import java.math.BigDecimal;
import java.util.List;

import kd.pmc.pmts.business.task.taskschedule.model.AbstractPmtsTask;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskPostInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

/**
 * 按天计算的任务
 */
public class PmtsTask extends AbstractPmtsTask {

    private static final long ONE_HOUR_MS = 3600000L;

    public PmtsTask(String taskNumber, BigDecimal plantime, PmtsTaskRunTimeInfo ctx) {
        super(taskNumber, plantime, ctx);
    }

    @Override
    public void calLaterTime(List<PmtsTaskPostInfo> postInfos, AbstractPmtsTask pmtsTask) {
        // 无后置：取项目完成时间；多个后置：取后置最晚开工时间的最小值
        long lateFinish = getProjectenddate();
        if (!postInfos.isEmpty()) {
            lateFinish = Long.MAX_VALUE;
            for (PmtsTaskPostInfo postInfo : postInfos) {
                AbstractPmtsTask postTask = postInfo.getPosttask();
                if (!postTask.isCalLST()) {
                    postTask.calculateLT();
                }
                lateFinish = Math.min(lateFinish, postTask.getLateStartTime());
            }
        }
        BigDecimal duration = getDut().multiply(BigDecimal.valueOf(getStandardHours() * ONE_HOUR_MS));
        setLateFinishTime(lateFinish);
        setLateStartTime(getLateStartTime(lateFinish, duration));
        isCalLFT = true;
        isCalLST = true;
    }

    /**
     * 最晚开工时间：最晚完成时间减去工期（毫秒）
     */
    protected long getLateStartTime(long lateFinish, BigDecimal duration) {
        return lateFinish - duration.longValue();
    }
}
