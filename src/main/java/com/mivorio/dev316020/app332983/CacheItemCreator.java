package com.mivorio.dev316020.app332983;

import android.os.Parcel;
import android.os.Parcelable;

/**
* Creates {@link CacheItem} instances from a Parcel
*/
final class CacheItemCreator implements Parcelable.Creator<CacheItem> {
    @Override
    public final CacheItem createFromParcel(Parcel p) {
		return new CacheItem(p);
    }

    @Override
    public final CacheItem[] newArray(int size) {
		// Returns size null slots, as Parcelable.Creator expects.
		return new CacheItem[size];
    }
};
