package com.mivorio.dev316020.app332983;

/**
 * Builder for {@link CacheItem}.
 */
public final class CacheItemBuilder {
    int				progress;
    DownloadStatus	status;
    boolean			cached;
    String			path;

    /**
     * Constructor, starts with an empty path.
     */
	public CacheItemBuilder() {
		super();
		// Only path is given a default. progress is 0, status is null and cached is false.
		this.path = "";
	}

    /**
     * Constructor, copies the values of an existing item.
     */
    public CacheItemBuilder(CacheItem item) {
		super();
		this.progress		= item.progress;
		this.status 		= item.status;
		this.cached			= item.cached;
		this.path 			= item.path;
    }

    public final CacheItem build() {
		return new CacheItem(this);
    }
}
