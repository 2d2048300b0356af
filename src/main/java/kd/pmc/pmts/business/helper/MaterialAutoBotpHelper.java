/*
 * Maps a material type code to a toolbar item and simulates a click on that item, so the matching
 * push action on the form runs as if the user had pressed it. Codes other than the three mapped
 * ones only show a tip. The toolbar key passed in must name a Toolbar control on the view.
 */
package kd.pmc.pmts.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;

/**
 * 按物料类型模拟点击关联生成按钮：仅支持自制件/外购件/外协件
 */
public class MaterialAutoBotpHelper {

    /**
     * 自动模拟关联工具栏按钮
     *
     * @param type
     * @param view
     * @param toolBar
     */
    public static void simulateButtonClick(String type, IFormView view, String toolBar) {
        // 初始化类型到按钮
        Map<String, Tuple<String, String>> typeToButtonMap = new HashMap<String, Tuple<String, String>>() {{
            // Each tuple holds the item key and then the operation key, in the order
            // Toolbar.itemClick takes them.
            put("10030", new Tuple<>("pushproductorder", "pushprodorder")); // 自制件
            put("10040", new Tuple<>("pushpurchaserequest", "pushpurchaserequest")); // 外购件
            put("10050", new Tuple<>("pushoutsrcorder", "pushoutsrcorder")); // 外协件
        }};

        // 获取对应类型的按钮
        Tuple<String, String> tuple = typeToButtonMap.get(type);
        if (tuple != null) {
            // 如果存在对应按钮，执行点击事件
            Toolbar toolbarap = (Toolbar) view.getControl(toolBar);
            toolbarap.itemClick(tuple.item1, tuple.item2);
        } else {
            // 如果类型不存在，弹出提示
            view.showTipNotification(ResManager.loadKDString("仅自制件/外购件/外协件支持关联生成。", "MaterialAutoBotpHelper_0", "mmc-pmts-business", new Object[0]));
        }
    }
}
