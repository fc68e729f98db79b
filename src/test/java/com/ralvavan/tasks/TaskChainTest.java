/*
 * Tests a chain of three Step tasks linked a→b→c with progress weights 20, 30 and 50, posted to
 * TasksManagerProxy, which runs them in order on a worker thread. Listeners for progress,
 * completion, all-done and exceptions are attached to the head; the completion listener is
 * attached to every step. Their events are posted to the main looper, which await pumps. Every
 * listener and every process call appends to one shared events list, which the tests compare in
 * order.
 */
package com.ralvavan.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A chain of tasks: weighted progress adds up to 100, results pass along, events come in order on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskChainTest {
	/**
	 * Synchronized because process appends from the worker thread while the listeners append from
	 * the main thread.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/** Appends its name to its input after publishing 50 % and 100 %; fails when told to. */
	private class Step extends Task<String, SimpleProgress, String> {
		final String name;
		final boolean fail;

		Step(String name, double weight, boolean fail) {
			this.name = name;
			this.fail = fail;
			// The weight is this step's share of the chain's global progress size.
			setProgressWeight(weight);
		}

		@Override
		protected String process(String input) throws Exception {
			// Records which thread runs process; the first test expects the worker, not the main
			// looper.
			events.add("run " + name + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
			publishProgress(new SimpleProgress(name, "", 50));
			if (fail) {
				throw new IllegalStateException("broken " + name);
			}
			publishProgress(new SimpleProgress(name, "", 100));
			// The head gets null input and starts from "", so the results pass along as "a", "ab",
			// "abc".
			return (input == null ? "" : input) + name;
		}
	}

	/**
	 * Each pass idles the main looper to deliver posted events; after 10 s the final assertion
	 * fails.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Listeners are weak: the test holds them in fields. */
	private GenericEvent<GlobalProgress> progress;
	private GenericEvent<String> complete;
	private SimpleEvent done;
	private GenericEvent<Exception> error;

	private Step chain(boolean failSecond) {
		Step a = new Step("a", 20, false);
		Step b = new Step("b", 30, failSecond);
		Step c = new Step("c", 50, false);
		a.linkedTo(b, true);
		b.linkedTo(c, true);
		// The global size of 100 equals the sum of the three weights, so a finished chain reaches
		// 100.
		a.getGlobalProgress().setSize(100);
		progress = (sender, args) -> {
			GlobalProgress gp = args.getValue1();
			Task<?, ?, ?> t = (Task<?, ?, ?>) sender;
			// This is the step's own percentage scaled by its weight, plus the finished steps'
			// share. For example, b publishing 50 after a is done gives 50·30/100 + 20·100/100 =
			// 15 + 20 = 35, the "b 35%" expected below.
			int pct = (int) (((SimpleProgress) gp.getProgress()).getProgress() * t.getProgressWeight() / gp.size() + gp.getGlobalProgress() * 100 / gp.size());
			events.add(((Step) sender).name + " " + pct + "% main=" + (Looper.myLooper() == Looper.getMainLooper()));
		};
		complete = (sender, args) -> events.add("complete " + args.getValue1());
		done = sender -> events.add("all done");
		error = (sender, args) -> events.add("error " + args.getValue1().getMessage() + " from " + ((Step) sender).name);
		a.addWeakGlobalProgressListener(progress);
		for (Step s : new Step[] { a, b, c }) {
			s.addWeakCompleteListener(complete);
		}
		a.addWeakAllTasksCompleteListener(done);
		a.addWeakExceptionListener(error);
		return a;
	}

	@Test
	public void chainRunsInOrderAndProgressAddsUp() throws Exception {
		Step head = chain(false);
		TasksManagerProxy.getInstance(RuntimeEnvironment.getApplication()).postSerial(head);
		await(() -> events.contains("all done"));

		// Steps are numbered along the chain, so c, the third, is at position 3.
		assertEquals(3, head.getLinkedTask().getLinkedTask().getPosition());
		List<String> main = new ArrayList<String>();
		for (String e : events) {
			// Run events come from the worker thread and may interleave with main-thread events,
			// so only the main-thread events are compared in order.
			if (!e.startsWith("run")) {
				main.add(e);
			}
		}
		assertEquals("[a 10% main=true, a 20% main=true, complete a, "
				+ "b 35% main=true, b 50% main=true, complete ab, "
				+ "c 75% main=true, c 100% main=true, complete abc, all done]", main.toString());
		assertTrue(events.contains("run b main=false"));
		assertEquals(100.0, head.getGlobalProgress().getGlobalProgress(), 0.001);
	}

	@Test
	public void exceptionStopsTheChain() throws Exception {
		Step head = chain(true);
		TasksManagerProxy.getInstance(RuntimeEnvironment.getApplication()).postSerial(head);
		await(() -> events.stream().anyMatch(e -> e.startsWith("error")));
		// After the error, wait and idle once more so that any event c would have posted is
		// delivered before the check.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(events.contains("error broken b from b"));
		// b threw after publishing 50 %, so it never completes, c never runs and the chain never
		// reports all done.
		assertTrue(!events.contains("run c main=false") && !events.contains("all done") && !events.contains("complete ab"));
	}

	@Test
	public void cancelledQueuedChainNeverRuns() throws Exception {
		TasksManagerProxy manager = TasksManagerProxy.getInstance(RuntimeEnvironment.getApplication());
		// A first chain holds the worker until the test lets it go.
		final Object gate = new Object();
		final boolean[] open = { false };
		// The blocker parks the serial worker on the gate, so head stays queued until it is
		// cancelled.
		Task<Void, SimpleProgress, Void> blocker = new Task<Void, SimpleProgress, Void>() {
			@Override
			protected Void process(Void input) throws Exception {
				synchronized (gate) {
					while (!open[0]) {
						gate.wait();
					}
				}
				return null;
			}
		};
		manager.postSerial(blocker);
		Step head = chain(false);
		SimpleEvent cancel = sender -> events.add("cancelled");
		head.addWeakCancelListener(cancel);
		manager.postSerial(head);
		head.cancel(false);
		await(() -> events.contains("cancelled"));
		synchronized (gate) {
			open[0] = true;
			gate.notifyAll();
		}
		// After the gate opens, the worker gets time to pick up the queue; an events list holding
		// only "cancelled" shows that no step ran or published.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[cancelled]", events.toString());
	}
}
