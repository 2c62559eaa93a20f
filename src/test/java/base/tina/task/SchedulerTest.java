/*
 * Tests Scheduler with Step, a Task that schedules itself at a given delay in initTask and records
 * its name and thread when run, and Listener, which counts results and errors down a latch. The
 * first test submits three Steps out of deadline order and expects them to run in deadline order
 * on the thread named Scheduler, with the failing one reported through onError and the last one's
 * Releasable released. The second test checks that a ScheduledTask repeats until doTask returns
 * true and that a cancelled Task never runs.
 */
package base.tina.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import base.tina.core.task.api.Identifiable;
import base.tina.core.task.api.Job;
import base.tina.core.task.api.Releasable;
import base.tina.core.task.timer.ScheduledTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class SchedulerTest {

	final Scheduler scheduler = new Scheduler();
	final List<String> ran = new CopyOnWriteArrayList<String>();

	class Step extends Task {
		final String name;
		final long delay;
		final boolean fail;

		Step(String name, long delay, boolean fail) {
			super(0);
			this.name = name;
			this.delay = delay;
			this.fail = fail;
		}

		/**
		 * The delays order the Steps: 0, 50 and 150 ms put now, early and late in that order,
		 * whatever order they were submitted in.
		 */
		@Override
		public void initTask() {
			schedule(delay, TimeUnit.MILLISECONDS);
		}

		@Override
		public void run() throws Exception {
			ran.add(name + "@" + Thread.currentThread().getName());
			// Throwing makes the Scheduler report the task through onError instead of onResult.
			if (fail) {
				throw new IllegalStateException(name);
			}
		}

		@Override
		public int getType() {
			return 1;
		}
	}

	class Listener extends IdentifiedBase {
		final List<Job> results = new CopyOnWriteArrayList<Job>();
		final List<Exception> errors = new CopyOnWriteArrayList<Exception>();
		/**
		 * Counted down once per result or error, so Listener(3) opens once all three Steps are
		 * reported, whichever way each ends.
		 */
		final CountDownLatch done;

		Listener(int count) {
			done = new CountDownLatch(count);
		}

		@Override
		public boolean onResult(Job job, Scheduler scheduler) {
			results.add(job);
			done.countDown();
			return true;
		}

		@Override
		public boolean onError(Job job, Scheduler scheduler) {
			// getError holds the exception that run threw; the test reads its message to tell
			// which Step failed.
			errors.add(((Task) job).getError());
			done.countDown();
			return true;
		}
	}

	@After
	public void tearDown() {
		scheduler.stop();
	}

	@Test
	public void tasksRunOnTheSchedulerThreadInDeadlineOrderReachTheirListenerAndReleaseTheirResource() throws Exception {
		Listener listener = new Listener(3);
		scheduler.addListener(listener);
		Step late = new Step("late", 150, false);
		final CountDownLatch released = new CountDownLatch(1);
		// Expected to be released once late has finished; canRelease returning true allows that.
		late.resource = new Releasable() {
			@Override
			public boolean canRelease() {
				return true;
			}

			@Override
			public void release() {
				released.countDown();
			}
		};
		scheduler.submit(late, false, listener.getId());
		scheduler.submit(new Step("early", 50, false), false, listener.getId());
		scheduler.submit(new Step("now", 0, true), false, listener.getId());
		assertTrue(listener.done.await(5, TimeUnit.SECONDS));

		assertEquals("[now@Scheduler, early@Scheduler, late@Scheduler]", ran.toString());
		// now failed, so the results hold only early and then late, which puts late at index 1.
		assertEquals(2, listener.results.size());
		assertSame(late, listener.results.get(1));
		assertEquals("now", listener.errors.get(0).getMessage());
		assertTrue(released.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void aScheduledTaskRepeatsUntilItsBodyReturnsTrueAndACancelledTaskDoesNotRun() throws Exception {
		final CountDownLatch three = new CountDownLatch(3);
		Step cancelled = new Step("cancelled", 30, false);
		scheduler.submit(new ScheduledTask(20, TimeUnit.MILLISECONDS) {
			@Override
			protected boolean doTask() {
				three.countDown();
				// Returns true on the third call, when the count reaches zero.
				return three.getCount() == 0;
			}

			@Override
			public int getType() {
				return 2;
			}
		}, false, 0);
		scheduler.submit(cancelled, false, 0);
		// Cancelled right after submit, well before its 30 ms deadline, so it must never run.
		cancelled.cancel();

		assertTrue(three.await(5, TimeUnit.SECONDS));
		// The extra 100 ms carries the cancelled Step past its deadline before the test checks
		// that it never ran.
		Thread.sleep(100);
		assertEquals(0, three.getCount());
		assertFalse(ran.contains("cancelled@Scheduler"));
	}
}
