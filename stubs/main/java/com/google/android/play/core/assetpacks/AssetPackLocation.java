// Stand-in for Google Play's asset delivery: where an installed pack is.
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation
{
    public final String assetsPath;

    public AssetPackLocation(String assetsPath)
    {
        this.assetsPath = assetsPath;
    }

    public String assetsPath()
    {
        return assetsPath;
    }
}
