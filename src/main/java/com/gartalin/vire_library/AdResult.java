package com.gartalin.vire_library;

/**
 * Outcome sent to unity
 */
public enum AdResult {
	HasAd,
	NoAd,
	Failed,
	Finished,
	Skipped
}
