/*
 * An empty marker interface, checked only for null before delete results are relayed.
 */
package com.sec.packageinstaller;

public interface DeleteCallback {
}
