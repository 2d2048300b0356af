/*
 * Computes revenue only for rows whose nodetype is "M"; any other nodetype returns null. A missing
 * qty or taxunitprice returns zero. Otherwise the result is qty × taxunitprice, capped at
 * incomelimit when that limit is positive.
 */
package kd.pmc.pmts.business.planrevenue.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料类实时收入金额策略
 * 公式: 物料收入 = qty × taxunitprice
 * 物料金额上限补充：如果 rev > incomelimit 且 incomelimit > 0，则取 incomelimit
 */
public class MaterialCalcStrategy implements IRevenueCalcStrategy {

    @Override
    public BigDecimal calc(DynamicObject row) {
        String nodeType = row.getString("nodetype");
        if (!"M".equals(nodeType)) {
            return null;
        }
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal price = row.getBigDecimal("taxunitprice");
        if (qty == null || price == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal revenue = qty.multiply(price);

        // 物料金额上限：rev>incomelimit and incomelimit>0 then rev=incomelimit
        BigDecimal incomelimit = row.getBigDecimal("incomelimit");
        // Example: qty 3 at price 50 gives 150. An incomelimit of 120 returns 120, while an
        // incomelimit of 0 or null leaves 150 uncapped.
        if (incomelimit != null && incomelimit.compareTo(BigDecimal.ZERO) > 0
                && revenue.compareTo(incomelimit) > 0) {
            return incomelimit;
        }

        return revenue;
    }
}
