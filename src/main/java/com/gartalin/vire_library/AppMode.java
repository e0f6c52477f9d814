package com.gartalin.vire_library;

/**
 * How the ad-room page is loaded
 */
enum AppMode {
	Foreground,
	Background
}
