/*
 * Blocks the caller until every given thread has finished, by polling.
 */
package com.cisco.db2db.thread;

import java.util.Collection;
import java.util.Iterator;

public class ThreadUtil {
	
	public static void areAlive(Collection<Thread> threads) throws InterruptedException {
		boolean areAlive = false;
		do {
			areAlive = false;
			Iterator<Thread> thds = threads.iterator();
			// Stops at the first live thread, then sleeps 500 ms and rescans from the start.
			while((thds.hasNext()) && (!areAlive)) {
				Thread thd = thds.next();
				areAlive = thd.isAlive();
			}
			
			if(areAlive) {
				Thread.sleep(500);
			}
		} while(areAlive);
		
		
	}
}
