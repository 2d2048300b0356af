package kd.pmc.pmts.business.planrevenue.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 实时收入金额计算策略接口
 */
public interface IRevenueCalcStrategy {

    /**
     * 计算单行实时收入金额
     *
     * @param row 收入节点行（需已设置相关字段值）
     * @return 收入金额，null 表示无法计算/不适用
     */
    BigDecimal calc(DynamicObject row);
}
