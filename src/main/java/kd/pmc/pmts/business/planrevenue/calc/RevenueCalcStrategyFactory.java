/*
 * Maps a node type and a calculation type to one of two shared strategy instances. It returns null
 * when no live calculation applies, so callers must check for null.
 */
package kd.pmc.pmts.business.planrevenue.calc;

/**
 * 实时收入金额策略工厂
 * 根据节点类型和计算方式选择对应策略
 */
public class RevenueCalcStrategyFactory {

    private static final IRevenueCalcStrategy MATERIAL_STRATEGY = new MaterialCalcStrategy();
    private static final IRevenueCalcStrategy FIXED_RATE_STRATEGY = new FixedRateCalcStrategy();

    private RevenueCalcStrategyFactory() {
    }

    /**
     * 获取收入计算策略
     *
     * @param nodeType 收入节点类型
     * @param calType 计算方式
     * @return 策略实例，不可计算返回 null
     */
    public static IRevenueCalcStrategy getStrategy(String nodeType, String calType) {
        // "M" is chosen whatever calType is. A null nodeType falls through every check and returns
        // null.
        if ("M".equals(nodeType)) {
            return MATERIAL_STRATEGY;
        }
        if ("C".equals(nodeType) || "S".equals(nodeType)) {
            if ("R".equals(calType)) {
                return FIXED_RATE_STRATEGY;
            }
            // 其他计算方式不做实时计算
            return null;
        }
        // 其他节点类型不做实时计算
        return null;
    }
}
