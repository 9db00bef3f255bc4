package com.valtavio.BibleNIVStudyFree;

/**
 * Shows only the item's own title and description, with artist, album, year and shoutcast left
 * blank.
 */
final class AudioItemInfoRunnable  implements Runnable {
	private final Podcast_1592420934_3537b5e553 owner;
	private final AudioItem item;
	
	AudioItemInfoRunnable(Podcast_1592420934_3537b5e553 pm, AudioItem item) {
		owner = pm;
		this.item = item;
	}
	
	@Override
	public final void run() {
		//Remove the dialog that was kept open
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		owner.refreshTrackInfoView();

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
