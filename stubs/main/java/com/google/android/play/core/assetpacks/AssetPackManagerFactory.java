// Stand-in for Google Play's asset delivery: gives the AssetPackManager.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory
{
    public static AssetPackManager getInstance(Context context)
    {
        return new AssetPackManager(context);
    }
}
