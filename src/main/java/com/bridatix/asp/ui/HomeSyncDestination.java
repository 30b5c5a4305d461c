/*
 * Three send targets; the dialog maps list positions onto their order.
 */
package com.bridatix.asp.ui;

public enum HomeSyncDestination {
	SHARED, PERSONAL, PRIVATE
}
