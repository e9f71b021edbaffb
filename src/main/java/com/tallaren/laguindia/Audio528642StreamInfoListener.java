/*
 * Receives the outcome of a stream info fetch for one item. A result goes to the owner's
 * showTrackInfo, while an error only records the source string in lastHtml for reasons -3 and -1
 * and is otherwise ignored.
 */
package com.tallaren.laguindia;

final class Audio528642StreamInfoListener implements Fetcher.Listener {

    	final Audio528642 owner;
    	final AudioItem item;

    	Audio528642StreamInfoListener(Audio528642 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onError(String source, int reason) {
    		switch (reason) {
    		case -3:
    		case -1:
    			this.owner.lastHtml = source;
    		default:
    		}
    	}

    	@Override
    	public final void onResult(AudioData fileInfo) {
            this.owner.showTrackInfo(this.item, fileInfo);
    	}

    }
