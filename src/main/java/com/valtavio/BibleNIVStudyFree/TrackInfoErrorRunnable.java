package com.valtavio.BibleNIVStudyFree;

import android.widget.Toast;

/**
 * Toast.makeText needs a Looper thread, so run this on the UI thread.
 */
final class TrackInfoErrorRunnable  implements Runnable {
	private final Podcast_1592420934_3537b5e553 owner;
	
	TrackInfoErrorRunnable(Podcast_1592420934_3537b5e553 pm) {
		owner = pm;
	}
	
	@Override
	public final void run() {
		//Remove the dialog that was kept open
		owner.removeDialog(3);
		
		//Inform the user
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
}
