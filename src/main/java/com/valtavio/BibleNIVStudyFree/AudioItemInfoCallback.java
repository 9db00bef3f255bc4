package com.valtavio.BibleNIVStudyFree;

/**
 * Fills the track info fields from loaded info and shows the dialog.
 */
final class AudioItemInfoCallback implements TrackInfoListener {
	private final Podcast_1592420934_3537b5e553 owner;
	private final AudioItem item;
	
	AudioItemInfoCallback(Podcast_1592420934_3537b5e553 pm, AudioItem item) {
		owner = pm;
		this.item = item;
	}
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		//Remove the dialog that was kept open
		owner.removeDialog(3);
					
		// Every field below is reassigned, blank when info is null, so nothing from an earlier
		// item shows.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		//Populate the details with the information
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.trackInfoShowing = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
		
	}
}
