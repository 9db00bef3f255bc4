package com.valtavio.BibleNIVStudyFree;

import android.widget.Toast;

final class Podcast_1578523329_210517989f$18
    implements Runnable {
    final Podcast_1578523329_210517989f outer;

    Podcast_1578523329_210517989f$18(Podcast_1578523329_210517989f
                                             podcast_1578523329_210517989f) {
        outer = podcast_1578523329_210517989f;
    }

	@Override
	public final void run() {
		// Dialog 3 is removed on this path too, before the toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
