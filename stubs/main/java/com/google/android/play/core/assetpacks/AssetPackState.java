// Stand-in for Google Play's asset delivery: one pack's state.
package com.google.android.play.core.assetpacks;

/**
 * Holds a pack's name, status, byte counts and error code; Play's also reports transfer progress,
 * which this stub lacks.
 */
public final class AssetPackState
{
    public final String name;
    public final int status;
    public final long bytesDownloaded;
    public final long totalBytesToDownload;
    public final int errorCode;

    public AssetPackState(String name, int status, long bytesDownloaded, long totalBytesToDownload, int errorCode)
    {
        this.name = name;
        this.status = status;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.errorCode = errorCode;
    }

    public long bytesDownloaded()
    {
        return bytesDownloaded;
    }

    public int errorCode()
    {
        return errorCode;
    }

    public String name()
    {
        return name;
    }

    public int status()
    {
        return status;
    }

    public long totalBytesToDownload()
    {
        return totalBytesToDownload;
    }
}
