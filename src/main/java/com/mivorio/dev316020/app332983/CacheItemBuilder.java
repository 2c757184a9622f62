package com.mivorio.dev316020.app332983;

/**
 * Builder for {@link CacheItem}.
 */
public final class CacheItemBuilder {
    int				size;
    DownloadStatus	status;
    boolean			cached;
    String			path;

    /**
     * Constructor, starts with an empty path.
     */
	public CacheItemBuilder() {
		super();
		// Only path is given a default. size is 0, status is null and cached is false.
		this.path = "";
	}

    /**
     * Constructor, copies the values of an existing item.
     */
    public CacheItemBuilder(CacheItem cc) {
		super();
		this.size			= cc.size;
		this.status 		= cc.status;
		this.cached			= cc.cached;
		this.path 			= cc.path;
    }

    public final CacheItem build() {
		return new CacheItem(this);
    }
}
