package com.welretec.shirecares;

/**
 * Pass / untrack / tracked
 */

enum UserStatus {
	/**
	 * Declaration order fixes ordinal() and the order of values().
	 */
	UNTRACKED,PASSCODE,TRACKED;

}
