/*
 * Helpers shared by the assignment forms: finding a node of the flat org-tree list that the
 * assignment query caches and gathering every node below one node, and reporting the failed
 * assignments of an assignment result by data number.
 */
package kd.bos.form.plugin.bdctrl.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.util.CollectionUtils;

/**
 * 基础资料分配帮助类
 */
public class BaseDataAssignServiceHelper {

    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    /**
     * 在节点列表中查找指定 id 的节点
     *
     * @param id    节点 id
     * @param nodes 节点列表
     * @return the first node of the list with that id, or null when none has it
     */
    public static TreeNode getTreeNode(String id, List<TreeNode> nodes) {
        if (null == id || CollectionUtils.isEmpty(nodes)) {
            return null;
        }
        for (TreeNode node : nodes) {
            if (id.equals(node.getId())) {
                return node;
            }
        }
        return null;
    }

    /**
     * 收集节点下的全部下级节点
     * <p>
     * Adds the node's children, each followed by everything below it, to the list; the node
     * itself is not added. A node without children adds nothing.
     *
     * @param node  上级节点
     * @param nodes 收集结果
     */
    public static void getChildrenNodeList(TreeNode node, List<TreeNode> nodes) {
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode child : children) {
            if (null == child) {
                continue;
            }
            nodes.add(child);
            getChildrenNodeList(child, nodes);
        }
    }

    /**
     * 分配失败提示
     * <p>
     * The result maps a data id to the org ids it failed for, each with its error. Every failure
     * becomes one line naming the data by number (its id when the number is unknown): a single
     * line is shown as an error notification, several in one message box.
     *
     * @param result   数据ID：（组织ID：失败原因）
     * @param idNumMap 数据ID：编码
     * @param view     当前视图
     */
    public static void noticeAfterAssignError(Map<Long, Map<Long, String>> result, Map<Long, String> idNumMap,
            IFormView view) {
        String title = ResManager.loadKDString("分配失败。", "BaseDataAssignServiceHelper_0", SYSTEM_TYPE);
        List<String> lines = new ArrayList<>(16);
        if (null != result) {
            String format = ResManager.loadKDString("%1$s：%2$s", "BaseDataAssignServiceHelper_1", SYSTEM_TYPE);
            for (Map.Entry<Long, Map<Long, String>> entry : result.entrySet()) {
                String number = null == idNumMap ? null : idNumMap.get(entry.getKey());
                String name = null == number ? String.valueOf(entry.getKey()) : number;
                if (null == entry.getValue()) {
                    continue;
                }
                entry.getValue().values().forEach(msg -> lines.add(String.format(format, name, msg)));
            }
        }
        if (lines.isEmpty()) {
            view.showErrorNotification(title);
        } else if (lines.size() == 1) {
            view.showErrorNotification(lines.get(0));
        } else {
            view.showMessage(title, String.join("\r\n", lines), MessageTypes.Default);
        }
    }
}
