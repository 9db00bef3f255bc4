package com.valtavio.BibleNIVStudyFree;

final class Podcast_1578523329_210517989f$17
    implements Runnable {
    final Podcast_1578523329_210517989f outer;
    final AudioItem item;

    Podcast_1578523329_210517989f$17(Podcast_1578523329_210517989f podcast_1578523329_210517989f, AudioItem audioitem) {
        outer = podcast_1578523329_210517989f;
        item = audioitem;
    }

	@Override
	public final void run() {
		// This follows the same path as the track-info listener, except that no lookup result is
		// used. artist, album and year are always empty.
		outer.removeDialog(3);
		outer.access$4700(outer);
		outer.access$4900(outer);
		// Fake out the UI display
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.access$4500(outer);
		outer.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog is shown, as in the listener path.
		outer.showDialog(2);
	}
}
