/*
 * Time-ordered queue of Task objects held in a TreeSet under one lock, ordered by the comparator
 * the caller supplies. offer adds and stamps a task and signals waiters when it becomes the new
 * head; take blocks until the head is due, telling the scheduler through onIdle and onWait and
 * publishing nextWakeTime as 0 when empty, the head's deadline while waiting and -1 while handing
 * a task out.
 */
package base.tina.task;

import base.tina.log.Log;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class TaskQueue {
	final transient ReentrantLock lock = new ReentrantLock();
	final transient Condition notEmpty = lock.newCondition();
	
	final TreeSet queue;
	int sequence;
	Scheduler scheduler;

	final AtomicInteger idle = new AtomicInteger(0);
	public final AtomicLong nextWakeTime = new AtomicLong(-1);
	
	public TaskQueue(Comparator comp, Scheduler scheduler) {
		queue = new TreeSet(comp);
		this.scheduler = scheduler;
		
	}


	public final boolean offer(Task task) {
		if (task == null) {
			return false;
		}
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			Task t = peek();
			task.dirty = false;
			task.sequence = ++sequence;
			// A task the comparator deems equal to one already queued is refused and left
			// unmarked.
			if (!queue.add(task)) {
				return false;
			}
			task.markQueued();
			// Waiters only need waking when the head changes, so a task sorting after the current
			// head sends no signal.
			if (t == null || queue.comparator().compare(task, t) < 0) {
				notEmpty.signalAll();
			}
		} finally {
			lock.unlock();
		}
		return true;
	}
	private  Task peek() {
		
		try {
			// first() throws on an empty set; every caller holds the lock.
			return (Task) queue.first();
		} catch (NoSuchElementException ex) {

		}
		return null;
	}
	
	
	private  boolean isEmpty() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.isEmpty();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Blocks until the head task is due; a task whose deadline was pushed back
	 * while queued is re-queued with its new deadline instead of being returned.
	 */
	public final Task take() throws InterruptedException {
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try {
			Task first = null;
			for (;;) {
				Task head = null;
				if ((head = peek()) == null) {
					{
						idle.set(1);
						sequence = 0;
						scheduler.onIdle();
						nextWakeTime.set(0);
						// the listeners that onIdle ran may have queued tasks
						if (peek() == null) {
							notEmpty.await();
						}
						continue;
					}
				}
				
				// Remaining time in nanoseconds despite the name, used as the bound for
				// awaitNanos.
				long millis = head.getDelay(TimeUnit.NANOSECONDS);
				boolean dirty = head.finished || head.cancelled || head.dirty;
				// A negative state means the deadline is still ahead; finished, cancelled or dirty
				// heads are taken at once.
				if (head.getState() <= 0 && !dirty) {
					idle.set(1);
					nextWakeTime.set(head.deadline);
					scheduler.onWait(head.deadline);
					Log.debug(null,"Queue await time:" + TimeUnit.NANOSECONDS.toMillis(millis));
					// and so may those that onWait ran
					if (peek() == head) {
						notEmpty.awaitNanos(millis);
					}
					continue;
				}
				nextWakeTime.set(-1);
				if ((first = peek()) != null && queue.remove(first)) {
					first.clearQueued();
				}else {
					first = null;
				}
				assert first != null;
				if(first==null){
					throw new NullPointerException("Check TreeSet.remove -> Compare(t1,t2)!");
				}
				
				if (first == null || first.delay <= 0) {
					break;
				}
				// Example: deadline 1000 and delay 400 become deadline 1400 and delay 0, and the
				// task is offered again and waited for anew.
				first.deadline += first.delay;
				first.delay = 0;
				offer(first);
			}
			
			// Passes the signal on so another waiting taker sees the new head.
			if (!isEmpty()) {
				notEmpty.signalAll();
			}
			
			return first;
		} finally {
			lock.unlock();
		}
	}
}
