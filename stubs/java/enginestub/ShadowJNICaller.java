/*
 * Playback is kept as an offset plus a start time on SystemClock, so the position advances with
 * Robolectric's clock and stops at the file's duration. Each file is a string array with fixed
 * slots: 6 is the duration in milliseconds, 8 the path, 11 the media type and 13 the rating. State
 * changes reach registered player objects as processNativeCommand calls posted to the main looper.
 */
package enginestub;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import com.quavavex.mediacenter.JNICaller;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native media engine (MCPlayerLib), which is not rebuilt: a Robolectric shadow
 * of JNICaller whose state (libraries, views, files, Playing Now, server, Cloudplay) is loaded in
 * memory from a catalog file (system property "catalog", default stubs/catalog.json) and loaded
 * afresh by load(), which the tests call before each test. Every answer is computed from that state; after a change it calls back the
 * objects registered with SetMainRef, SetPlayerRef and SetLoadLibraryRef, as the engine does.
 */
@Implements(JNICaller.class)
public class ShadowJNICaller {
    static JSONObject catalog;
    static final List<String[]> libraries = new ArrayList<>();
    static final Map<Integer, String> viewNames = new LinkedHashMap<>();
    static final Map<Integer, List<Integer>> viewChildren = new HashMap<>();
    static final Map<Integer, List<Integer>> viewFiles = new HashMap<>();
    static final List<Integer> topViews = new ArrayList<>();
    static final Map<Integer, String[]> files = new LinkedHashMap<>();
    static final Map<String, String> credentialsNeeded = new HashMap<>();
    static final List<String> missingLibraries = new ArrayList<>();
    static final List<Integer> playingNow = new ArrayList<>();
    public static final Map<String, String> environment = new HashMap<>();
    public static final List<String> importFolders = new ArrayList<>();
    public static final List<String> commands = new ArrayList<>();
    static int index = -1, repeat, shuffle, nextKey = 1000;
    static boolean playing;
    static long position, startedAt;
    public static int sdkVersion;
    public static boolean stopped;
    static String token = "", cloudplayToken;
    static Object mainRef, loadLibraryRef;
    static final Map<Class<?>, Object> playerRefs = new HashMap<>();

    static {
        load();
    }

    /** Loads the catalog named by the "catalog" system property. */
    public static void load() {
        try {
            String path = System.getProperty("catalog", "stubs/catalog.json");
            catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (List<?> l : new List<?>[]{libraries, missingLibraries, topViews, playingNow, importFolders, commands}) l.clear();
            for (Map<?, ?> m : new Map<?, ?>[]{viewNames, viewChildren, viewFiles, files, credentialsNeeded, environment, playerRefs}) m.clear();
            JSONArray libs = catalog.getJSONArray("libraries");
            for (int n = 0; n < libs.length(); ++n) {
                JSONObject l = libs.getJSONObject(n);
                libraries.add(new String[]{l.getString("name"), String.valueOf(l.optBoolean("loaded")), String.valueOf(n), l.getString("path")});
                if (l.has("credentials")) credentialsNeeded.put(l.getString("path"), l.getString("credentials"));
                if (l.optBoolean("missing")) missingLibraries.add(l.getString("path"));
            }
            JSONArray views = catalog.getJSONArray("views");
            for (int n = 0; n < views.length(); ++n) {
                JSONObject v = views.getJSONObject(n);
                viewNames.put(v.getInt("id"), v.getString("name"));
                viewChildren.put(v.getInt("id"), ints(v.optJSONArray("children")));
                viewFiles.put(v.getInt("id"), ints(v.optJSONArray("files")));
            }
            topViews.addAll(ints(catalog.getJSONArray("top")));
            JSONArray fileList = catalog.getJSONArray("files");
            for (int n = 0; n < fileList.length(); ++n) {
                JSONObject f = fileList.getJSONObject(n);
                addFile(f.getInt("key"), f.getString("title"), f.getString("artist"), f.getString("album"), f.getString("genre"),
                        f.getLong("duration"), f.getInt("track"), f.getString("path"), f.getString("type"), f.getString("cover"), f.getInt("rating"));
            }
            playingNow.addAll(ints(catalog.optJSONArray("playingNow")));
            index = playingNow.isEmpty() ? -1 : 0;
            playing = false;
            position = repeat = shuffle = 0;
            token = "";
            cloudplayToken = null;
            stopped = false;
            mainRef = loadLibraryRef = null;
        } catch (Exception e) {
            throw new RuntimeException("catalog: " + e, e);
        }
    }

    static List<Integer> ints(JSONArray a) throws Exception {
        List<Integer> list = new ArrayList<>();
        for (int n = 0; a != null && n < a.length(); ++n) list.add(a.getInt(n));
        return list;
    }

    static void addFile(int key, String title, String artist, String album, String genre, long duration, int track,
                        String path, String type, String cover, int rating) {
        long seconds = duration / 1000;
        files.put(key, new String[]{title, artist, album, genre, String.format("%d:%02d", seconds / 60, seconds % 60),
                String.valueOf(track), String.valueOf(duration), "", path, "", "", type, cover, String.valueOf(rating)});
    }

    public static JSONObject catalog() {
        return catalog;
    }

    // ---- the engine's calls back into the app ----

    static int command(String name) {
        try {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<Enum> type = (Class<Enum>) Class.forName("com.quavavex.mediacenter.NativeCommand");
            return Enum.valueOf(type, name).ordinal();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void call(Object target, String method, Class<?>[] types, Object... args) {
        if (target == null || (target instanceof Fragment && !((Fragment) target).isAdded())) return;
        try {
            target.getClass().getMethod(method, types).invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(method, e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Posts processNativeCommand to every registered player object, as the engine's thread does. */
    static void notifyPlayers(String name, long data) {
        int c = command(name);
        for (Object ref : new ArrayList<>(playerRefs.values())) {
            new Handler(Looper.getMainLooper()).post(() -> call(ref, "processNativeCommand", new Class<?>[]{int.class, long.class}, c, data));
        }
    }

    static void registerPlayer(Object player) {
        playerRefs.put(player.getClass(), player);
    }

    static void registerMain(Object main) {
        mainRef = main;
    }

    static void registerLoadLibrary(Object activity) {
        loadLibraryRef = activity;
    }

    /** Starts the current Playing Now entry and tells the app, with playFileFromNative for video and images. */
    static void startCurrent() {
        position = 0;
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        String[] info = currentInfo();
        if (info == null) return;
        notifyPlayers("ANDROID_NOTIFY_PLAYING_FILE_CHANGED", 0);
        notifyPlayers("ANDROID_NOTIFY_PLAYER_STATE_CHANGE", 0);
        if (!info[11].equals("Audio") && mainRef != null) {
            int c = command(info[11].equals("Video") ? "ANDROID_VIDEO_PLAY_FILE" : "ANDROID_IMAGE_PLAY_FILE");
            Object main = mainRef;
            new Handler(Looper.getMainLooper()).post(() -> call(main, "playFileFromNative", new Class<?>[]{int.class, String.class}, c, info[8]));
        }
    }

    static void play(List<Integer> keys) {
        playingNow.clear();
        playingNow.addAll(keys);
        index = playingNow.isEmpty() ? -1 : 0;
        notifyPlayers("ANDROID_NOTIFY_PLAYLIST_CHANGED", 0);
        startCurrent();
    }

    static String[] currentInfo() {
        return index < 0 || index >= playingNow.size() ? null : files.get(playingNow.get(index));
    }

    static long currentPosition() {
        String[] info = currentInfo();
        if (info == null) return 0;
        long p = position + (playing ? SystemClock.uptimeMillis() - startedAt : 0);
        long duration = Long.parseLong(info[6]);
        return duration > 0 ? Math.min(p, duration) : p;
    }

    static void setPlaying(boolean on) {
        if (currentInfo() == null || on == playing) return;
        position = currentPosition();
        startedAt = SystemClock.uptimeMillis();
        playing = on;
        notifyPlayers("ANDROID_NOTIFY_PLAYER_STATE_CHANGE", 0);
    }

    static void step(int delta) {
        if (playingNow.isEmpty()) return;
        int target = index + delta;
        if (target < 0 || target >= playingNow.size()) {
            if (repeat != 1) return;
            target = (target + playingNow.size()) % playingNow.size();
        }
        index = target;
        startCurrent();
    }

    static void seek(long to) {
        position = Math.max(0, to);
        startedAt = SystemClock.uptimeMillis();
        position = currentPosition();
        notifyPlayers("ANDROID_NOTIFY_PLAYER_STATE_CHANGE", 0);
    }

    /** Adds the media files of a folder and its subfolders to the library, under the view "Imported". */
    static void importFolder(File folder) {
        File[] entries = folder == null ? null : folder.listFiles();
        if (entries == null) return;
        for (File f : entries) {
            if (f.isDirectory()) {
                importFolder(f);
                continue;
            }
            String type = mediaType(f.getName());
            if (type == null || fileKey(f.getAbsolutePath()) >= 0) continue;
            int key = nextKey++;
            String name = f.getName();
            addFile(key, name.substring(0, name.lastIndexOf('.')), "", "", "", 0, 0, f.getAbsolutePath(), type, "", 0);
            int view = viewId("Imported");
            viewFiles.get(view).add(key);
        }
    }

    static int viewId(String name) {
        for (Map.Entry<Integer, String> v : viewNames.entrySet()) {
            if (v.getValue().equals(name)) return v.getKey();
        }
        int id = 900 + viewNames.size();
        viewNames.put(id, name);
        viewChildren.put(id, new ArrayList<>());
        viewFiles.put(id, new ArrayList<>());
        topViews.add(id);
        return id;
    }

    static String mediaType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (extension.matches("mp3|flac|wav|ogg|m4a|aac")) return "Audio";
        if (extension.matches("mp4|mkv|avi|webm|mov")) return "Video";
        if (extension.matches("jpg|jpeg|png|gif|bmp")) return "Image";
        return null;
    }

    static int fileKey(String path) {
        for (Map.Entry<Integer, String[]> f : files.entrySet()) {
            if (f.getValue()[8].equals(path)) return f.getKey();
        }
        return -1;
    }

    // ---- JNICaller ----

    @Implementation
    protected static String[][] MCGetLibraryList() {
        return libraries.toArray(new String[0][]);
    }

    @Implementation
    protected static boolean MCLoadLibrary(int index, String credentials, String path) {
        String[] library = libraries.get(index);
        String needed = credentialsNeeded.get(library[3]);
        if (needed != null && !(needed.equals(credentials) && library[3].equals(path))) {
            call(loadLibraryRef, "showAuthenticationDialog", new Class<?>[]{String.class}, library[3]);
            return false;
        }
        if (missingLibraries.contains(library[3])) return false;
        for (String[] l : libraries) l[1] = String.valueOf(l == library);
        return true;
    }

    @Implementation
    protected static String MCGetLibraryServerUrl() {
        JSONObject server = catalog.optJSONObject("server");
        return server == null ? "" : server.optString("url");
    }

    @Implementation
    protected static String MCGetCredentials() {
        JSONObject server = catalog.optJSONObject("server");
        return server == null ? "" : server.optString("user") + ":" + server.optString("password");
    }

    @Implementation
    protected static String MCGetToken() {
        return token;
    }

    @Implementation
    protected static void MCSetToken(String value) {
        token = value;
    }

    @Implementation
    protected static String CloudplayGetToken() {
        return cloudplayToken;
    }

    @Implementation
    protected static void CloudplaySetToken(String value) {
        cloudplayToken = value;
    }

    @Implementation
    protected static void MCConfigureImportFolder(String path) {
        importFolders.add(path);
        importFolder(new File(path));
    }

    @Implementation
    protected static void StopMediaCenter() {
        setPlaying(false);
        stopped = true;
    }

    @Implementation
    protected static String[][] MCGetViewChildren(int viewId) {
        List<Integer> children = viewId == -1 ? topViews : viewChildren.get(viewId);
        if (children == null || children.isEmpty()) return null;
        String[][] result = new String[children.size()][];
        for (int n = 0; n < result.length; ++n) {
            result[n] = new String[]{viewNames.get(children.get(n)), String.valueOf(children.get(n))};
        }
        return result;
    }

    @Implementation
    protected static int[] MCGetViewFiles(int viewId) {
        List<Integer> keys = viewFiles.get(viewId);
        return keys == null ? new int[0] : keys.stream().mapToInt(Integer::intValue).toArray();
    }

    @Implementation
    protected static String[] MCGetFileInfo(int fileKey) {
        String[] info = files.get(fileKey);
        return info == null ? null : info.clone();
    }

    @Implementation
    protected static void MCSetFileRating(int fileKey, int rating) {
        files.get(fileKey)[13] = String.valueOf(rating);
    }

    @Implementation
    protected static void MCMakeMCC(int command, int parameter, boolean post, boolean blocking) {
        commands.add(command + ":" + parameter);
        String[] info = currentInfo();
        switch (command) {
            case 10000: setPlaying(!playing); break;
            case 10001: setPlaying(true); break;
            case 10022: setPlaying(false); break;
            case 10002:
                setPlaying(false);
                position = 0;
                if (info != null && info[11].equals("Video")) notifyPlayers("ANDROID_VIDEO_STOP", 0);
                break;
            case 10003: step(1); break;
            case 10004: step(-1); break;
            case 10008: seek(currentPosition() + (parameter > 0 ? parameter * 1000L : 10000)); break;
            case 10009: seek(currentPosition() - (parameter > 0 ? parameter * 1000L : 10000)); break;
            case 10048: seek(parameter); break;
            case 20009:
                files.clear();
                for (List<Integer> keys : viewFiles.values()) keys.clear();
                play(new ArrayList<>());
                break;
            case 23020:
                for (String folder : importFolders) importFolder(new File(folder));
                break;
        }
    }

    @Implementation
    protected static void MCPlayFiles(int[] fileKeys) {
        List<Integer> keys = new ArrayList<>();
        for (int key : fileKeys) keys.add(key);
        play(keys);
    }

    @Implementation
    protected static void MCPlayByIndex(int at) {
        if (at < 0 || at >= playingNow.size()) return;
        index = at;
        startCurrent();
    }

    @Implementation
    protected static void MCPlayMediaFileFromFileBrowser(String path) {
        int key = fileKey(path);
        if (key < 0) {
            importFolder(new File(path).getParentFile());
            key = fileKey(path);
        }
        if (key >= 0) play(Collections.singletonList(key));
    }

    /** Reads the playlist at the URL (an MPL list of file keys) and plays it. */
    @Implementation
    protected static void MCPlayPlaylist(String url) {
        try (InputStream in = new URL(url).openStream()) {
            Matcher m = Pattern.compile("<Field Name=\"Key\">(\\d+)</Field>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<Integer> keys = new ArrayList<>();
            while (m.find()) keys.add(Integer.parseInt(m.group(1)));
            play(keys);
        } catch (Exception e) {
            commands.add("playlist failed: " + e);
        }
    }

    @Implementation
    protected static void MCPlayRadioParadiseChannel(String channel) {
        int key = fileKey("radioparadise://" + channel);
        if (key < 0) {
            key = nextKey++;
            addFile(key, channel, "Radio Paradise", "", "Radio", 0, 0, "radioparadise://" + channel, "Audio", "", 0);
        }
        play(Collections.singletonList(key));
    }

    @Implementation
    protected static int[] MCGetPlayingNowList() {
        return playingNow.stream().mapToInt(Integer::intValue).toArray();
    }

    @Implementation
    protected static int MCGetPlayingNowIndex() {
        return index;
    }

    @Implementation
    protected static String[] MCGetCurrentPlayingFileInfo() {
        String[] info = currentInfo();
        return info == null ? null : info.clone();
    }

    @Implementation
    protected static int MCGetCurrentPlayingFileKey() {
        return currentInfo() == null ? -1 : playingNow.get(index);
    }

    @Implementation
    protected static String MCGetCurrentPlayingMediaType() {
        String[] info = currentInfo();
        return info == null ? null : info[11];
    }

    @Implementation
    protected static int MCGetCurrentPlaybackPosition() {
        return (int) currentPosition();
    }

    @Implementation
    protected static int MCGetCurrentDuration() {
        String[] info = currentInfo();
        return info == null ? 0 : Integer.parseInt(info[6]);
    }

    @Implementation
    protected static boolean MCGetIsPlaying(boolean zone) {
        return playing && currentInfo() != null;
    }

    @Implementation
    protected static boolean MCGetIsRemoteZone() {
        return false;
    }

    @Implementation
    protected static int MCGetRepeatMode() {
        return repeat;
    }

    @Implementation
    protected static void MCSetRepeatMode() {
        repeat = (repeat + 1) % 3;
    }

    @Implementation
    protected static int MCGetShuffleMode() {
        return shuffle;
    }

    /** Toggles shuffle; turning it on shuffles the entries after the current one. */
    @Implementation
    protected static void MCSetShuffleMode() {
        shuffle = 1 - shuffle;
        if (shuffle == 1 && index + 1 < playingNow.size()) {
            Collections.shuffle(playingNow.subList(index + 1, playingNow.size()), new Random());
            notifyPlayers("ANDROID_NOTIFY_PLAYLIST_CHANGED", 0);
        }
    }
}
