package spry.filemanager;

import java.util.function.Consumer;

/**
 * One queued piece of background work: the action and the value it is applied to.
 */
class DataStoreAction<T> {
	T target;
	/**
	 * No constructor, so whoever queues the work sets both fields; the action is applied to
	 * target.
	 */
	Consumer<T> action;
}
