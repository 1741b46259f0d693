/*
 * Provides one process-wide executor backed by a fixed pool of three threads. enqueue hands each
 * runnable to that pool, so at most three run at once and the rest wait their turn. The instance
 * is built lazily under a double-checked lock.
 */
package com.tormetia.appregistration.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundThreadQueue {

	private static volatile BackgroundThreadQueue instance;
	ExecutorService executor;
	private static final Object lock = new Object();
	
	private BackgroundThreadQueue() {
		executor = Executors.newFixedThreadPool(3);
	}
	
	public static BackgroundThreadQueue sharedInstance()
    {

        if (BackgroundThreadQueue.instance == null)
        {
            synchronized(lock)
            {
                if (BackgroundThreadQueue.instance == null)
                {
                	BackgroundThreadQueue.instance = new BackgroundThreadQueue();
                }
            }
        }

        return BackgroundThreadQueue.instance;

    }
	
	public void enqueue(Runnable runnable) {
		executor.execute(runnable);
	}
}
