/*
 * Fetcher.Listener for one AudioItem: a result goes with the item to audio.showTrackInfo, error
 * codes -3 and -1 store the returned text in lastBadHtml, and other codes are ignored.
 */
package com.tallaren.laguindia;

final class Audio528638StreamInfoListener
	implements Fetcher.Listener
{
	final AudioItem item;
	final Audio528638 audio;

	Audio528638StreamInfoListener(Audio528638 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioData result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int err_code)
	{
		switch (err_code)
		{
			case -3:
			case -1:
				audio.lastBadHtml = result;
				break;
		}
	}
}
