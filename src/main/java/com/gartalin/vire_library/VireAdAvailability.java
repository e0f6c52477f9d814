package com.gartalin.vire_library;

/**
 * Availability of the next ad, kept by VIRE_Service
 */
class VireAdAvailability {
	/// no ad until the page tells us
	AdState state = AdState.Unavailable;
}
