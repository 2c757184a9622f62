package com.mivorio.dev316020.app332983;

import android.os.AsyncTask;

import java.io.File;

final class FileDeleteTask extends AsyncTask implements Cancellable {
	private DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

    @Override
    protected final Object doInBackground(Object[] urls) {
        // Only the first argument is used.
        String url = (String) urls[0];
		File delF = new File(url);
		boolean isDeleted = false;
		if (!isCancelled()) {
			isDeleted = delF.delete();
		}
		return new Boolean(isDeleted);
    }

	@Override
	protected final void onCancelled() {
		// Dropping the callback means a cancelled task never reports back.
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
