/*
 * Deletes one file off the main thread and reports the outcome to a DeleteCallback in
 * onPostExecute, unless the task was cancelled.
 */
package com.mivorio.dev316020.app332983;

import android.os.AsyncTask;

import java.io.File;

final class FileDeleteTask extends AsyncTask implements Cancellable {
	private DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

    @Override
    protected final Object doInBackground(Object[] paths) {
        // Only the first argument is used.
        String path = (String) paths[0];
		File file = new File(path);
		boolean isDeleted = false;
		// Cancellation is checked only once, so a cancel that arrives after delete has begun does
		// not undo it.
		if (!isCancelled()) {
			isDeleted = file.delete();
		}
		return new Boolean(isDeleted);
    }

	@Override
	protected final void onCancelled() {
		// Dropping the callback means no result is delivered after cancellation.
		callback = null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean isDeleted = ((Boolean)result);
		if (!isCancelled() && callback != null) {
			callback.onDeleted(isDeleted);
		}
    }	
}
