/*
 * Fills Radio8167's track-info fields when the track details arrive, then removes dialog 3 and
 * shows the panel and dialog 2. Title and description always come from the audio item; artist,
 * album and year come from the result, or become empty strings when the result is null.
 */
package com.mivorio.dev130378.app204275;

final class Radio8167$16
  implements com.mivorio.dev130378.app204275.TrackInfoCallback
{
    final Radio8167 radio;
    final AudioItem item;

    Radio8167$16(Radio8167 _radio, AudioItem audioitem)
    {
        super();
        radio = _radio;
        item = audioitem;
    }

    @Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.hideTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on every call, even when a result is present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showTrackInfoPanel();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }
}
