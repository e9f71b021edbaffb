/*
 * Fetcher callback bound to one Audio528640 and one AudioItem: a result is passed to the owner's
 * showTrackInfo for that item, while error codes -3 and -1 record the failing filename in the
 * owner's mLastBadHtml.
 */
package com.tallaren.laguindia;

final class Audio528640StreamInfoListener implements Fetcher.Listener
{
	private final Audio528640 owner;
	private final AudioItem item;

	//----------------------------------------------------------------------------------------------
	Audio528640StreamInfoListener(Audio528640 audio528640, AudioItem audioItem)
	{
		owner = audio528640;
		item = audioItem;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onResult(AudioData info)
	{
		owner.showTrackInfo(item, info);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onError(String filename, int errorCode)
	{
		// Any other error code is ignored and leaves mLastBadHtml unchanged.
		switch (errorCode)
		{
			case -3:
			case -1:
				owner.mLastBadHtml = filename;
				return;
		}
	}
}
