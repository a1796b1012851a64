package app.util;

/**
 * 可优先执行的任务基类
 */
public abstract class PrioritizedTask implements Runnable, Comparable {

}
