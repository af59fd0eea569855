// Stand-in for Google Play's asset delivery, working on local files.
// Play's copy of the packs is the folder that the system property assetpacks.store names, one
// sub-folder a pack; a fetch copies a pack into the app's files a file a step on the main thread,
// telling the listeners of its progress. With no store set, Play can't be reached.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.android.play.core.tasks.Task;

/**
 * Mimics Play asset delivery with local folders: getPackStates and fetch build each pack's state
 * from the store, and a pending fetch copies into a .part folder that is renamed into place when
 * done. Each returned Task is already finished, unlike Play's, which completes later. The fetches
 * map lets cancel or removePack stop a copy at its next step.
 */
public class AssetPackManager
{
    public static final String STORE_PROPERTY = "assetpacks.store";

    // Play's error codes
    public static final int PACK_UNAVAILABLE = -2;
    public static final int NETWORK_ERROR = -6;
    public static final int INTERNAL_ERROR = -100;

    public static final long STEP_MILLIS = 100;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();

    // The fetch running for each pack
    public final Map<String, Fetch> fetches = new HashMap<>();

    public AssetPackManager(Context context)
    {
        this.context = context;
    }

    public Task<AssetPackStates> getPackStates(List<String> packs)
    {
        return states(packs, false);
    }

    public Task<AssetPackStates> fetch(List<String> packs)
    {
        return states(packs, true);
    }

    public Task<Void> removePack(String pack)
    {
        cancel(Collections.singletonList(pack));
        delete(local(pack));
        return new Task<>(null, null);
    }

    public AssetPackStates cancel(List<String> packs)
    {
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        for (String pack : packs) {
            Fetch fetch = fetches.remove(pack);
            if (fetch != null) {
                delete(fetch.part);
            }
            int status = fetch != null ? AssetPackStatus.CANCELED
                    : local(pack).isDirectory() ? AssetPackStatus.COMPLETED : AssetPackStatus.NOT_INSTALLED;
            states.put(pack, new AssetPackState(pack, status, 0, 0, 0));
        }
        return new AssetPackStates(0, states);
    }

    public AssetPackLocation getPackLocation(String pack)
    {
        File dir = local(pack);
        return dir.isDirectory() ? new AssetPackLocation(dir.getPath()) : null;
    }

    // Downloads here never wait for Wi-Fi
    public Task<Integer> showCellularDataConfirmation(Activity activity)
    {
        // Play shows the user a dialog and gives back their choice; this returns RESULT_OK at once
        // and shows nothing.
        return new Task<>(Activity.RESULT_OK, null);
    }

    public void registerListener(AssetPackStateUpdateListener listener)
    {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener)
    {
        listeners.remove(listener);
    }

    public void clearListeners()
    {
        listeners.clear();
    }

    public final Task<AssetPackStates> states(List<String> packs, boolean fetch)
    {
        String store = System.getProperty(STORE_PROPERTY);
        if (store == null) {
            return failure(NETWORK_ERROR);
        }
        for (String pack : packs) {
            if (!new File(store, pack).isDirectory()) {
                return failure(PACK_UNAVAILABLE);
            }
        }
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        long totalBytes = 0;
        for (String pack : packs) {
            File source = new File(store, pack);
            List<File> files = new ArrayList<>();
            list(source, files);
            long size = 0;
            for (File file : files) {
                size += file.length();
            }
            int status = local(pack).isDirectory() ? AssetPackStatus.COMPLETED
                    : fetch ? AssetPackStatus.PENDING : AssetPackStatus.NOT_INSTALLED;
            if (status == AssetPackStatus.PENDING) {
                Fetch f = new Fetch(pack, source, files, size);
                fetches.put(pack, f);
                handler.postDelayed(f, STEP_MILLIS);
            }
            if (status != AssetPackStatus.COMPLETED) {
                totalBytes += size;
            }
            states.put(pack, new AssetPackState(pack, status, status == AssetPackStatus.COMPLETED ? size : 0, size, 0));
        }
        return new Task<>(new AssetPackStates(totalBytes, states), null);
    }

    public static Task<AssetPackStates> failure(int errorCode)
    {
        // Play fails such tasks with an AssetPackException whose getErrorCode gives the code; here
        // the code appears only in the message of a plain RuntimeException.
        return new Task<>(null, new RuntimeException("Asset Pack Download Error(" + errorCode + ")"));
    }

    public final File local(String pack)
    {
        return new File(context.getFilesDir(), "assetpacks/" + pack);
    }

    public final void report(AssetPackState state)
    {
        for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }

    public static void list(File dir, List<File> files)
    {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                list(child, files);
            } else {
                files.add(child);
            }
        }
    }

    public static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    // A pack's download: one file a step, while it is still the pack's running fetch
    public final class Fetch implements Runnable
    {
        public final String pack;
        public final File source;
        public final File part;
        public final List<File> files;
        public final long size;
        public int next = 0;
        public long bytes = 0;

        public Fetch(String pack, File source, List<File> files, long size)
        {
            this.pack = pack;
            this.source = source;
            this.part = local(pack + ".part");
            this.files = files;
            this.size = size;
            delete(part);
            part.mkdirs();
        }

        @Override
        public void run()
        {
            if (fetches.get(pack) != this) {
                return;
            }
            try {
                if (next < files.size()) {
                    File file = files.get(next++);
                    File target = new File(part, source.toPath().relativize(file.toPath()).toString());
                    target.getParentFile().mkdirs();
                    Files.copy(file.toPath(), target.toPath());
                    bytes += file.length();
                    report(new AssetPackState(pack, AssetPackStatus.DOWNLOADING, bytes, size, 0));
                    handler.postDelayed(this, STEP_MILLIS);
                    return;
                }
                fetches.remove(pack);
                if (!part.renameTo(local(pack))) {
                    throw new IOException("can't install " + pack);
                }
                // Play reports TRANSFERRING before COMPLETED; this goes straight from DOWNLOADING
                // to COMPLETED.
                report(new AssetPackState(pack, AssetPackStatus.COMPLETED, size, size, 0));
            } catch (IOException e) {
                fetches.remove(pack);
                delete(part);
                report(new AssetPackState(pack, AssetPackStatus.FAILED, bytes, size, INTERNAL_ERROR));
            }
        }
    }
}
