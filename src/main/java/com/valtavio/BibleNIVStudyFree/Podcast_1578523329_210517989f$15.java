package com.valtavio.BibleNIVStudyFree;

final class Podcast_1578523329_210517989f$15
    implements MetadataTask.Listener {
    final Podcast_1578523329_210517989f outer;
    final AudioItem item;

    Podcast_1578523329_210517989f$15(Podcast_1578523329_210517989f podcast_1578523329_210517989f, AudioItem audioitem) {
        outer = podcast_1578523329_210517989f;
        item = audioitem;
    }

	@Override
	public final void onMetadata(ShoutcastMetadata scm) {
		outer.access$2700(outer, item, scm);
	}

	@Override
	public final void onResponse(String result, int response) {
		// Only responses -3 and -1 keep the result text. Other codes leave lastErrorHtml
		// unchanged.
		if (response == -3 || response == -1) {
			outer.lastErrorHtml = result;
		}
	}
}
