/*
 * Reports a problem found during a schedule calculation: the message is recorded on the run
 * context and the run stops with a KDBizException carrying it.
 */
package kd.pmc.pmts.business.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

/**
 * 计划计算助手
 */
public class PmtsTaskHelper {

    private PmtsTaskHelper() {
    }

    /**
     * 记录异常信息并终止计算
     */
    public static void hasError(PmtsTaskRunTimeInfo ctx, String errMsg) {
        ctx.getErrorMessages().add(errMsg);
        throw new KDBizException(errMsg);
    }

    /**
     * 计划正在被他人计算，记录并终止计算
     */
    public static void hasRunning(PmtsTaskRunTimeInfo ctx, String name) {
        hasError(ctx, String.format(ResManager.loadKDString("计划正在由“%s”计算中，请稍后再试。", "PmtsTaskHelper_0", "mmc-pmts-business", new Object[0]), name));
    }
}
