/*
 * Drains the queue forever, waking whatever thread waits on the very String object that was
 * queued; nothing is played. An interrupt during take ends the thread.
 */
package com.pelnevan;

import java.util.concurrent.BlockingQueue;

/**
 * PCMAudioTrack's stand-in where there is no AudioTrack: takes each queued path and wakes its
 * waiter without playing.
 */
class PCMDummy implements Runnable {

	private final BlockingQueue<String> queue;

	PCMDummy(BlockingQueue<String> pcm_q) {
		queue = pcm_q;
	}

	@Override
	public void run() {
		try {
			while (true) {
				String str = queue.take();
				synchronized (str) {
					str.notify();
				}
			}
		} catch (InterruptedException irex) {
		}
	}
}
