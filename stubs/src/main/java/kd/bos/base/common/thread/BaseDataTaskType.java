// Host stand-in: BaseDataTaskType, the kinds of base-data background task.
package kd.bos.base.common.thread;

public enum BaseDataTaskType {
    BASE_DATA_DEFAULT, CTRL_ASSIGN_QUERY_TASK, CTRL_BIT_SOLIDIFY_TASK, CTRL_DATA_CHECK_TASK, CTRL_DATA_REPAIR_TASK, CTRL_MODEL_UPGRADE_TASK, CTRL_REL_UPDATE_TASK
}
