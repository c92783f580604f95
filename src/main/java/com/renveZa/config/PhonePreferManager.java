/*
 * Every call returns a new PhonePrefer, so a caller can change its copy without affecting others.
 */
package com.renveZa.config;

public class PhonePreferManager {
	/**
	 * Preference 1 is the default phone's. No other phone is adapted yet, so every number gets
	 * the default phone's preference.
	 */
	public static PhonePrefer getPhonePrefer(int preferId) {
		return new PhonePrefer();
	}
}
