package com.tallaren.laguindia;

/**
 * Hands a finished download back to Audio528641 for the item this callback was made for.
 */
final class Audio528641StreamInfoListener implements Fetcher.Listener
	{
	final Audio528641 audio;
	final AudioItem item;
	
	Audio528641StreamInfoListener(Audio528641 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onResult(AudioData audioData) 
		{
		audio.showTrackInfo(item, audioData);
		}

	@Override
	public void onError(String jsonString, int resultCode) 
		{
    	// Keep the response text only for the result codes -3 and -1:
    	if (resultCode == -3 || resultCode == -1)
			{
    		// Any other result code leaves the previously stored lastBadHtml in place.
    		audio.lastBadHtml = jsonString;
			}		
		}
	
	} // end class Audio528641StreamInfoListener
