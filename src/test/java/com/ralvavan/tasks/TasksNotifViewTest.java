/*
 * Checks the notifications shown through TasksManagerNotifView when it is attached to
 * TasksManagerProxy. A Gated task holds the serial worker at 40 % so that a second task stays
 * queued. While it is held, the view's ongoing notification shows the running task, the queue size
 * and the progress. Once the gate opens, each task posts its own notification, tagged with its
 * issue id under id 0, and the ongoing one is removed. Task texts come from the TaskInfo that
 * withInfo stores in each task's tag.
 */
package com.ralvavan.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** The download notifications: the manager's ongoing one shows the running chain and the queue, each chain's own one shows its completion. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TasksNotifViewTest {
	private final Object gate = new Object();
	/**
	 * Read and written only while holding gate, so the worker sees the update made by the test
	 * thread.
	 */
	private boolean open;

	/** Publishes 40 %, then waits for the test before it ends. */
	private class Gated extends Task<Void, SimpleProgress, Void> {
		@Override
		protected Void process(Void input) throws Exception {
			// Published before blocking, so the ongoing notification shows 40 while the task is
			// held.
			publishProgress(new SimpleProgress("", "", 40));
			synchronized (gate) {
				while (!open) {
					gate.wait();
				}
			}
			return null;
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * The strings asserted below come from this TaskInfo: "Issue 1" with "Downloading" forms the
	 * ongoing title, and "Issue 1" with "ready" forms the finished notification.
	 */
	private static Task<Void, SimpleProgress, Void> withInfo(Task<Void, SimpleProgress, Void> task, Context ctx, String issueId) {
		final TaskInfo info = new TaskInfo(issueId, android.R.drawable.stat_sys_download, null, null, new Intent(ctx, Application.class),
				new Intent(ctx, Application.class), null, "Issue " + issueId, "Downloading", "Issue " + issueId, "ready", "Issue " + issueId, "cancelled",
				"Issue " + issueId, "failed");
		HashMap<String, Object> tag = new HashMap<String, Object>();
		tag.put(TaskInfo.class.getName(), info);
		task.setTag(tag);
		return task;
	}

	@Test
	public void showsProgressThenCompletion() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifs = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
		TasksManagerNotifView view = new TasksManagerNotifView(ctx, android.R.drawable.stat_sys_download, "ticker", "Downloads", new Intent(ctx, Application.class));
		TasksManagerProxy manager = TasksManagerProxy.getInstance(ctx);
		manager.setNotifView(view);
		// updates closer than 500 ms to the previous one are skipped
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		manager.postSerial(withInfo(new Gated(), ctx, "1"));
		// Queued behind the held task, which produces the "1 pending download" text.
		manager.postSerial(withInfo(new Task<Void, SimpleProgress, Void>() {
			@Override
			protected Void process(Void input) {
				return null;
			}
		}, ctx, "2"));
		await(() -> notifs.getNotification(view.getId()) != null);

		Notification ongoing = notifs.getNotification(view.getId());
		assertEquals("Issue 1 Downloading...", ongoing.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("1 pending download", ongoing.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(40, ongoing.extras.getInt(Notification.EXTRA_PROGRESS));
		// While task 1 is still running, its own completion notification (tag "1", id 0) does not
		// exist yet.
		assertNull(notifs.getNotification("1", 0));

		synchronized (gate) {
			open = true;
			gate.notifyAll();
		}
		// Wait until the second task has finished and the ongoing notification has been cancelled.
		await(() -> notifs.getNotification("2", 0) != null && notifs.getNotification(view.getId()) == null);

		Notification done = notifs.getNotification("1", 0);
		assertEquals("Issue 1", done.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("ready", done.extras.getString(Notification.EXTRA_TEXT));
		// Only the two completion notifications remain.
		assertEquals(2, notifs.size());
	}
}
