package com.pelsavio.persistence1.concurrent;

import java.util.function.IntConsumer;

/** Runnable interface that has an Integer as an argument */
public class IntegerRunnable implements Runnable {
	
	private final Integer integer;
	private final IntConsumer callback;
	
	public IntegerRunnable(Integer i, IntConsumer callback) {
		this.integer = i;
		this.callback = callback;
	}

	@Override
	public void run() {
		// Unboxes the stored Integer, so a null id throws NullPointerException here.
		callback.accept(integer);
	}

}
