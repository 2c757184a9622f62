/*
 * Receives whether FileDeleteTask's background delete of a file succeeded.
 */
package com.mivorio.dev316020.app332983;

public interface DeleteCallback {
	public void onDeleted(boolean isDeleted);
}
