package com.tallaren.laguindia;

final class Audio528642$16 implements FileInfoFetcher.TrackListener {

    	final Audio528642 owner;
    	final AudioItem item;

    	Audio528642$16(Audio528642 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onFetchResult(String source, int reason) {
    		// Only reasons -3 and -1 keep the fetched source in lastHtml; every other reason is
    		// ignored.
    		switch (reason) {
    		case -3:
    		case -1:
    			this.owner.lastHtml = source;
    		default:
    		}
    	}

    	@Override
    	public final void onFileInfo(FileInfo fileInfo) {
            Audio528642.access$3300(this.owner, this.item, fileInfo);
    	}

    }
