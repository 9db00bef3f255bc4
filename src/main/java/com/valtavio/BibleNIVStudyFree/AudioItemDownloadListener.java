package com.valtavio.BibleNIVStudyFree;

import com.valtavio.BibleNIVStudyFree.MetadataTask.DownloadListener;

/**
 * Hands a finished metadata download for one item back to its owner.
 */
final class AudioItemDownloadListener implements DownloadListener {
	private final Podcast_1592420934_3537b5e553 owner;
	private final AudioItem item;
	
	AudioItemDownloadListener(Podcast_1592420934_3537b5e553 pm, AudioItem item) {
		owner = pm;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(ShoutcastMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	@Override
	public final void onDownloadError(String html, int errorCode) {
		//Keep the html for these two error codes
		if (errorCode == -3 ||
				errorCode == -1) {
			// Other error codes leave lastBadHtml unchanged.
			owner.lastBadHtml = html;
		}			
	}
}
