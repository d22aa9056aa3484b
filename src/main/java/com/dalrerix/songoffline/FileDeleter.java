/*
 * AsyncTask whose doInBackground deletes the first path passed to execute on a worker thread;
 * onPostExecute then hands the boolean result to the callback on the main thread.
 */
package com.dalrerix.songoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	/**
	 * Receives the result of a delete.
	 */
	public interface DeleteCallback {
		/**
		 * Called on the main thread when deleting a file has completed.
		 * @param successful is set to {@code true} for success and {@code false} for failure.
		 */
		void onResult(boolean successful);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; File.delete returns false, without throwing, when the file is
		// missing or can't be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean successful) {
		// The callback must not be null, or this throws on the main thread.
		callback.onResult(successful);
	}
}
