/*
 * Stand-in for the host platform: one error or validation message of a bill operation.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
