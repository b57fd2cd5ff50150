/*
 * A thread takes this reentrant lock before database work and must unlock it as many times as it
 * locked.
 */
package com.solrevik.carz.utils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock for every use of the database file, across threads.
 */
public class DbLock {
	private static final ReentrantLock lock = new ReentrantLock();
	
	public static void lock() {
		lock.lock();
	}
	
	public static void unlock() {
		lock.unlock();
	}
}
