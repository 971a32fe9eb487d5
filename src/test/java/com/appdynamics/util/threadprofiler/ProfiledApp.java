package com.appdynamics.util.threadprofiler;

/** A program to profile: spins for args[0] ms, then sleeps args[1] ms; further args only name it. */
public class ProfiledApp {

	public static void main(String[] args) throws InterruptedException {
		long end = System.currentTimeMillis() + Long.parseLong(args[0]);
		double sum = 0;
		while (System.currentTimeMillis() < end) {
			sum += Math.sqrt(sum + 1);
		}
		Thread.sleep(Long.parseLong(args[1]));
		System.out.println("ProfiledApp done " + sum);
	}
}
