// Stand-in for Google Play's asset delivery: told of each pack's progress.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener
{
    void onStateUpdate(AssetPackState state);
}
