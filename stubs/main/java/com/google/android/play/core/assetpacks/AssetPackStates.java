// Stand-in for Google Play's asset delivery: the states of the packs asked for.
package com.google.android.play.core.assetpacks;

import java.util.Map;

public final class AssetPackStates
{
    public final long totalBytes;
    public final Map<String, AssetPackState> packStates;

    public AssetPackStates(long totalBytes, Map<String, AssetPackState> packStates)
    {
        this.totalBytes = totalBytes;
        this.packStates = packStates;
    }

    public long totalBytes()
    {
        return totalBytes;
    }

    public Map<String, AssetPackState> packStates()
    {
        return packStates;
    }
}
