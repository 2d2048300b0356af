/*
 * Computes revenue as incomelimit times rate divided by 100, rounded half-up to ten decimals. A
 * missing incomelimit or rate yields zero rather than null. Example: 1000 × 12.5 / 100 =
 * 125.0000000000.
 */
package kd.pmc.pmts.business.planrevenue.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 本位币收入金额策略
 * 公式: incomelimit × rate / 100
 * 保留10位小数
 */
public class FixedRateCalcStrategy implements IRevenueCalcStrategy {

    private static final int SCALE = 10;

    @Override
    public BigDecimal calc(DynamicObject row) {
        BigDecimal limit = row.getBigDecimal("incomelimit");
        BigDecimal rate = row.getBigDecimal("rate");
        if (limit == null || rate == null) {
            return BigDecimal.ZERO;
        }
        return limit.multiply(rate)
                .divide(BigDecimal.valueOf(100), SCALE, RoundingMode.HALF_UP);
    }
}
