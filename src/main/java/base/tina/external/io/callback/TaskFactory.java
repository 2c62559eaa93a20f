/*
 * Builds session tasks, either from a URL with its handler chain or from an existing channel with
 * data.
 */
package base.tina.external.io.callback;

import base.tina.external.io.BaseSession;
import base.tina.external.io.Handler;
import base.tina.external.io.TaskType;
import base.tina.external.io.TinaChannel;

/** 创建异步任务的工厂类 **/
public interface TaskFactory {

	BaseSession createTask(String url, Handler chain, TaskType type);

	BaseSession createTask(TinaChannel ch, Object data, TaskType type);
}
