package com.lanteza.wms.vhost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the media server's API: runs file reads on a background daemon thread, in the
 * order they are handed in.
 */
public class IOScheduler
{
	private ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "IOScheduler");
		thread.setDaemon(true);
		return thread;
	});

	public void executeRaw(Runnable task)
	{
		executor.execute(task);
	}
}
