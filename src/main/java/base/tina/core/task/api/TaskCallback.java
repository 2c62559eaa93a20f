package base.tina.core.task.api;

// TEMPORARY until the IO issue: Task points at base.tina.external.io.callback.TaskCallback then.
public interface TaskCallback {
}
