package com.valtavio.BibleNIVStudyFree;

final class Podcast_1578523329_210517989f$16
    implements TrackInfoListener {
    final Podcast_1578523329_210517989f outer;
    final AudioItem item;

    Podcast_1578523329_210517989f$16(Podcast_1578523329_210517989f podcast_1578523329_210517989f, AudioItem audioitem) {
        outer = podcast_1578523329_210517989f;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.access$4700(outer);
		outer.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from a previously shown item
		// are not reused. Title and description always come from item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.access$4900(outer);
		// All trackInfo fields are set before showDialog(2) so the dialog reads the current item.
		outer.showDialog(2);
	}
}
