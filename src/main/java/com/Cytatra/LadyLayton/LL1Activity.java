/*
 * Hosts the game's native activity and exposes polled getters and starters for storage permission,
 * a license check and on-demand asset pack downloads. onCreate stores a weak static reference to
 * itself, then initAssetPacks registers a state listener and queries every pack. That query and
 * later fetch or cancel calls feed each AssetPackState through updatePackStatus, which writes
 * per-pack byte counts and the shared adaStatus and adaErrorCode while holding lock. The license
 * and permission flows report through lv2CheckStatus and permissionStatus instead, set inside
 * methods synchronized on the activity itself. Callers poll the getters until a final value
 * appears.
 */
package com.Cytatra.LadyLayton;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import assetpacks.AssetPackNames;

import com.Cytatra.LadyLayton.analytics.PartyTrack;
import com.Cytatra.lxp.lxpHelper;
import com.Cytatra.lxp.lxpNativeActivity;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.level5.license_checker.LicenseChecker;

public class LL1Activity extends lxpNativeActivity
{
    public static final int PERMISSION_STATUS_NONE = 0;
    public static final int PERMISSION_STATUS_GRANTED = 1;
    public static final int PERMISSION_STATUS_DENIED = 2;
    public static final int PERMISSION_STATUS_DONTS_ASK_AGAIN = 3;
    public static final int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE = 1000;
    public LicenseChecker licenseChecker = null;
    public int permissionStatus = PERMISSION_STATUS_NONE;
    /**
     * Set in onCreate and read by the static helpers; held weakly so this static field does not
     * keep a finished activity alive.
     */
    public static WeakReference<LL1Activity> mCurrentActivity = null;
    public Toast toast = null;

    /**
     * Besides the starting 0, StartLV2Check and its callbacks set 1 while the check runs, 2, 3 or
     * 4 from checker results, and 5 when the checker cannot be built or reports any other code.
     */
    public Integer lv2CheckStatus = PERMISSION_STATUS_NONE;

    /**
     * Download state written by the asset pack code: 1 while states are queried, 2 not installed,
     * 3 completed, 4 pending or in progress, 5 removing before a refetch, 6 canceled, 7 cellular
     * download declined, 8 failed.
     */
    public Integer adaStatus = 0;
    /**
     * Holds the mapErrorCode output for the latest failure; fetchAllPacks and fetchPack reset it
     * to 0.
     */
    public Integer adaErrorCode = 0;

    /**
     * Guards adaStatus, adaErrorCode and both size arrays against updates arriving from the asset
     * pack callbacks.
     */
    public final Object lock = new Object();
    /**
     * Indexed like AssetPackNames.NAMES; -1 means no size is known for that pack, as set by
     * initAssetPacks and by the canceled, failed and not-installed states.
     */
    public final long[] downloadedSizes = new long[AssetPackNames.NAMES.length];
    public final long[] totalSizes = new long[AssetPackNames.NAMES.length];
    /**
     * Total bytes from the last pack-state result, returned by GetADATotalSize for a negative
     * index; stays -1 until a result arrives.
     */
    public Long defaultTotalSize = -1L;

    /**
     * Set once the cellular confirmation has been shown, so later WAITING_FOR_WIFI updates do not
     * show it again.
     */
    public Boolean assetRequested = false;

    public AssetPackManager assetPackManager = null;

    /**
     * Receives state pushes from the asset pack manager once initAssetPacks registers it.
     */
    public final AssetPackStateUpdateListener packStateListener =
            new AssetPackStateUpdateListener() {
                @Override
                public void onStateUpdate(AssetPackState state) {
                    synchronized (lock) {
                        updatePackStatus(state);
                    }
                }
            };

    public final OnCompleteListener<AssetPackStates> downloadListener =
            task -> {
                synchronized (lock) {
                    try {
                        // A failed task makes getResult throw a RuntimeException, which sends
                        // control to the catch branch below.
                        AssetPackStates result = task.getResult();

                        defaultTotalSize = result.totalBytes();
                        for (AssetPackState state : result.packStates().values()) {
                            if (state != null)
                            {
                                updatePackStatus(state);
                            }
                        }

                    } catch (RuntimeException e) {
                        String message = e.getMessage();
                        // Pull the numeric error code out of the exception message
                        Pattern pattern = Pattern.compile("Asset Pack Download Error\\(-?\\d+\\)");
                        Matcher m = pattern.matcher(message);
                        if (m.find()) {
                            String error = m.group();
                            // Strips the matched text down to its sign and digits; for example
                            // "Asset Pack Download Error(-6)" leaves "-6", which mapErrorCode
                            // turns into 2.
                            String errorCode = error.replaceAll("[^-?\\d+]+", "");
                            adaErrorCode = mapErrorCode(Integer.parseInt(errorCode));
                        } else {
                            // A message without the code pattern is reported as the generic error
                            // 1.
                            adaErrorCode = 1;
                        }
                        adaStatus = 8;
                        lxpHelper.LogError(message);
                    }
                }
            };

    /**
     * Always reports 2; nothing in this class changes it.
     */
    public synchronized int GetLCheckStatus()
    {
        return 2;
    }

    public synchronized int GetLV2CheckStatus()
    {
        return lv2CheckStatus;
    }

    public synchronized int GetParmissionStatus()
    {
        return permissionStatus;
    }

    /**
     * Reads the platform state directly: 1 when granted, 2 when the system would show a rationale,
     * otherwise 3.
     */
    public synchronized int GetPermissionCurrentStatus()
    {
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
    		return PERMISSION_STATUS_GRANTED;
    	}
    	if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
    		return PERMISSION_STATUS_DENIED;
    	}
    	return PERMISSION_STATUS_DONTS_ASK_AGAIN;
    }

    /**
     * Returns true only when every pack has a non-empty assets path; with an empty pack list it
     * returns true.
     */
    public boolean IsADADownloaded()
    {
        //check 1つでも表面化していないモノがあるなら未ダウンロードにする
        for (int i = 0; i < AssetPackNames.NAMES.length; i++) {
            String path = GetADAPath(i);
            if (path == null) return false;
        }

        return true;
    }

    /**
     * Null covers three cases: the pack has no location yet, the location has no assets path, or
     * the path is empty; IsADADownloaded treats any of them as not downloaded.
     */
    public String GetADAPath(int packIndex)
    {
        AssetPackLocation location = assetPackManager.getPackLocation(AssetPackNames.NAMES[packIndex]);
        if (location == null) return null;

        String path = location.assetsPath();
        if (path == null) return null;
        if (path.equals("")) return null;

        return path;
    }

    public int GetADAStatus()
    {
        return adaStatus;
    }

    public int GetADAErrorCode()
    {
        return adaErrorCode;
    }

    public int GetADAFileNum()
    {
        return AssetPackNames.NAMES.length;
    }

    /**
     * A negative index selects the combined total from the last pack-state result instead of a
     * per-pack entry; values stay -1 while unknown.
     */
    public long GetADATotalSize(int packIndex)
    {
        if (packIndex >= 0)
        {
            return  totalSizes[packIndex];
        }
        else
        {
            return  defaultTotalSize;
        }
    }

    /**
     * Stays -1 until a state for this pack arrives; while downloading it stays at least one byte
     * below the total.
     */
    public long GetADADownloadedSize(int packIndex)
    {
        return downloadedSizes[packIndex];
    }

    public boolean IsADAEnable()
    {
        return true;
    }

    /**
     * When every pack is already present, the requested pack is removed first and fetched again
     * only after the removal completes, with adaStatus 5 in between; otherwise it is fetched
     * directly.
     */
    public void StartADADownload(int packIndex)
    {
        if(IsADADownloaded())
        {
            synchronized (lock) { adaStatus = 5; }
            assetPackManager.removePack(AssetPackNames.NAMES[packIndex]).addOnCompleteListener(task -> fetchPack(packIndex));
        }
        else
        {
            fetchPack(packIndex);
        }
    }

    /**
     * Only acts while a download is in progress (status 4). cancel returns the new states at once,
     * so they are pushed through updatePackStatus here rather than waiting for the listener. The
     * monitor is reentrant, so calling updatePackStatus inside it works.
     */
    public void CancelADADownload(int packIndex) {
        synchronized (lock) {
            if (adaStatus == 4)
            {
                AssetPackStates result =
                        assetPackManager
                                .cancel(Collections.singletonList(AssetPackNames.NAMES[packIndex]));

                for (AssetPackState state : result.packStates().values())
                {
                    if (state != null)
                    {
                        updatePackStatus(state);
                    }
                }
            }
        }
    }

    /**
     * When the permission is already granted the status becomes 1 at once; otherwise it stays 0
     * until onRequestPermissionsResult answers the request.
     */
    public synchronized void StartPermissionCheck()
    {
        permissionStatus = PERMISSION_STATUS_NONE;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
    		permissionStatus = PERMISSION_STATUS_GRANTED;
    	}else{
    		requestStoragePermission();
    	}
    }

    /**
     * NEW_TASK opens the system settings page for this app in its own task.
     */
    public void OpenApplicationSetting()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    public synchronized void StartLCheck()
    {
    }

    /**
     * Destroys any earlier checker so only one check runs at a time, then marks the check as
     * running (1) before starting the new one.
     */
    public synchronized void StartLV2Check()
    {

        lv2CheckStatus = PERMISSION_STATUS_NONE;

        if (licenseChecker != null) {
            licenseChecker.destroy();
            licenseChecker = null;
        }

        lv2CheckStatus = 1;

        try {
            // Building the checker can throw; that ends the check with status 5 and no callback.
            licenseChecker = new LicenseChecker(this, lxpHelper.GetRsaPublicKey(), lxpHelper.GetSalt());
        } catch (Exception e) {
            lxpNativeActivity.LogError(e.toString());
            lv2CheckStatus = 5;
            return;
        }
        licenseChecker.setOption(false);
        licenseChecker.start(new LicenseChecker.Callback() {
            @Override
            public void onAllow(int licenseSImpleResult) {

                synchronized (LL1Activity.this) {

                    switch (licenseSImpleResult) {
                        case 0:
                            lv2CheckStatus = 2;
                            return;
                        case 2:
                            lv2CheckStatus = 4;
                            return;
                        default:
                            lv2CheckStatus = 5;
                    }
                }
            }
            @Override
            public void onDontAllow(int licResultTaskNo) {
                lv2CheckStatus = PERMISSION_STATUS_DONTS_ASK_AGAIN;
            }
            @Override
            public void onError(int licResultTaskNo) {
                synchronized (LL1Activity.this) {

                    switch (licResultTaskNo) {
                        case 1:
                            lv2CheckStatus = 3;
                            return;
                        case 2:
                            lv2CheckStatus = 4;
                            return;
                        default:
                            lv2CheckStatus = 5;
                    }
                }
            }
        });

    }

    /**
     * Returns true as soon as one listed package is installed, since getApplicationInfo throws for
     * unknown names. An empty list or no installed match gives false, and a collected activity
     * gives true.
     */
    public static boolean PackageCheck(String[] checkNameList)
    {
        LL1Activity activity = mCurrentActivity.get();
        if(activity == null) return true;

        for (String name : checkNameList)
        {
            try
            {
                activity.getPackageManager().getApplicationInfo(name, 0);
                return true;
            }
            catch (Exception e)
            {}
        }
        return false;
    }

    /**
     * Runs on the UI thread and cancels the previous toast first, so a new message replaces the
     * old one rather than queuing behind it.
     */
    public void OpenToast(String message)
    {
        runOnUiThread(new Runnable() {
            public void run()
            {
                if (toast != null)
                {
                    toast.cancel();
                }
                toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public static boolean IsObb()
    {
        return false;
    }

    public static String GetSubscriptionItemId()
    {
        return "";
    }

    /**
     * Sends the task to the background on the UI thread and then kills this process.
     */
    public static void SetShutdownProcess()
    {
        LL1Activity activity = mCurrentActivity.get();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.moveTaskToBack(true);
                Process.killProcess(Process.myPid());
            }
        });
    }

    /**
     * Maps a download error code to the small set read through GetADAErrorCode: 0 stays 0, -6
     * gives 2, -10 gives 3, -13 gives 4, anything else 1.
     */
    public final int mapErrorCode(int errorCode) {
        switch(errorCode) {
            case 0:
                return 0;
            case -6:
                return 2;
            case -10:
                return 3;
            case -13:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * The weak reference and asset pack setup come before super.onCreate, so the static helpers
     * and the cellular confirmation prompt have an activity to use as soon as pack states arrive.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        mCurrentActivity = new WeakReference<LL1Activity>(this);

        PartyTrack.start(getApplicationContext());

        initAssetPacks();

        SetUIFlag(3);

        super.onCreate(savedInstanceState);
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onRestart()
    {
        super.onRestart();
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onPause()
    {
        super.onPause();
    }

    public void onStop()
    {
        super.onStop();
    }

    /**
     * Releases the license checker and unregisters the pack listener before super.onDestroy.
     */
    public void onDestroy()
    {
        if (licenseChecker != null) {
            licenseChecker.destroy();
            licenseChecker = null;
        }

        unregisterPackListener();

        super.onDestroy();
    }

    public final void onPackState(AssetPackState packState) {

    }

    /**
     * Called with lock held, from the listeners and from CancelADADownload. Arrays.binarySearch
     * needs AssetPackNames.NAMES sorted and containing the state's name; otherwise the index is
     * negative.
     */
    public final void updatePackStatus(AssetPackState packState) {
        int packIndex = Arrays.binarySearch(AssetPackNames.NAMES, packState.name());

        onPackState(packState);

        switch (packState.status()) {
            case AssetPackStatus.CANCELED :
                downloadedSizes[packIndex] = -1L;
                totalSizes[packIndex] = -1L;
                adaStatus = 6;
                break;
            case AssetPackStatus.DOWNLOADING :
                // Capped one byte below the total so progress never looks finished before
                // COMPLETED arrives; for example 500 of 500 bytes reports 499.
                downloadedSizes[packIndex] =
                        Math.min(packState.bytesDownloaded(), packState.totalBytesToDownload() - 1);
                totalSizes[packIndex] = packState.totalBytesToDownload();
                adaStatus = 4;
                break;
            // default sits among the cases but only catches statuses without a label of their own,
            // sharing the failed branch.
            case AssetPackStatus.FAILED :
            default:
                downloadedSizes[packIndex] = -1L;
                totalSizes[packIndex] = -1L;
                adaErrorCode = mapErrorCode(packState.errorCode());

                adaStatus = 8;
                break;
            case AssetPackStatus.COMPLETED :
                downloadedSizes[packIndex] = packState.totalBytesToDownload();
                totalSizes[packIndex] = packState.totalBytesToDownload();
                adaStatus = 3;
                break;
            case AssetPackStatus.NOT_INSTALLED :
                downloadedSizes[packIndex] = -1L;
                totalSizes[packIndex] = -1L;
                adaStatus = 2;
                break;
            case AssetPackStatus.TRANSFERRING :
                downloadedSizes[packIndex] =
                        Math.min(packState.bytesDownloaded(), packState.totalBytesToDownload() - 1);
                totalSizes[packIndex] = packState.totalBytesToDownload();
                adaStatus = 4;
                break;
            case AssetPackStatus.WAITING_FOR_WIFI :
                // The confirmation result sets 4 when the user accepts and 7 when the user
                // declines.
                if (!assetRequested) {
                    // Only ask once
                    assetPackManager.showCellularDataConfirmation(mCurrentActivity.get())
                            .addOnSuccessListener(
                                    new OnSuccessListener<Integer>() {
                                        @Override
                                        public void onSuccess(Integer resultCode)
                                        {
                                            if (resultCode == Activity.RESULT_OK)
                                            {
                                                adaStatus = 4;
                                            }
                                            else if (resultCode == Activity.RESULT_CANCELED)
                                            {
                                                adaStatus = 7;
                                            }
                                        }
                                    });
                    // Marked right after asking, so a second WAITING_FOR_WIFI update shows no
                    // second prompt.
                    assetRequested = true;
                }
                break;
            case AssetPackStatus.PENDING :
                adaStatus = 4;
                break;
        }
    }

    /**
     * Resets both size arrays to -1, registers the listener and then queries every pack, since
     * IsADAEnable always returns true.
     */
    public final void initAssetPacks() {
        Arrays.fill(downloadedSizes, -1L);
        Arrays.fill(totalSizes, -1L);
        assetPackManager = AssetPackManagerFactory.getInstance(getApplicationContext());
        assetPackManager.registerListener(packStateListener);

        if(IsADAEnable())
        {
            fetchAllPacks();
        }
    }

    /**
     * getPackStates only reports current state and does not download; its result goes through
     * downloadListener just like a fetch.
     */
    public final void fetchAllPacks() {
        adaStatus = 1;
        adaErrorCode = 0;
        assetPackManager.getPackStates(Arrays.asList(AssetPackNames.NAMES)).addOnCompleteListener(downloadListener);
    }

    /**
     * Status is set to 4 before the fetch starts so pollers see progress immediately; the fetch
     * result and later listener updates then refine it.
     */
    public final void fetchPack(int packIndex) {
        synchronized (lock) {
            adaStatus = 4;
            adaErrorCode = 0;
        }
        assetPackManager.fetch(Collections.singletonList(AssetPackNames.NAMES[packIndex]))
                .addOnCompleteListener(downloadListener);
    }

    /**
     * clearListeners also removes any other state listeners on the manager.
     */
    public final void unregisterPackListener() {
        assetPackManager.unregisterListener(packStateListener);
        assetPackManager.clearListeners();
    }

    /**
     * For request 1000, a granted first result gives 1; a denial is re-read through
     * GetPermissionCurrentStatus, so it ends as 2 or 3. Other request codes go to the base class.
     */
    public synchronized void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_CODE_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	permissionStatus = PERMISSION_STATUS_GRANTED;
                    return;
                } else {
                	permissionStatus = GetPermissionCurrentStatus();
                    return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Both branches issue the same request; its answer comes back through
     * onRequestPermissionsResult with code 1000.
     */
    public final void requestStoragePermission() {
        final boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Request the permission.
        // The requested permission is completed asynchronously.
        // onRequestPermissionResult() will be called with the requestCode.
        if (shouldProvideRationale) {
            ActivityCompat.requestPermissions(
                    this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE_WRITE_EXTERNAL_STORAGE);
        } else {
            ActivityCompat.requestPermissions(
                    this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE_WRITE_EXTERNAL_STORAGE);
        }
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState( outState );
    }
}
