package com.gartalin.vire_library;

/**
 * Whether an ad can be shown
 */
public enum AdState {
	Available,
	Unavailable
}
