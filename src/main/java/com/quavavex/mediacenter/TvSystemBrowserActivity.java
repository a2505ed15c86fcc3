/*
 * Lets a TV remote browse storage folders and pick one to import. Started without a PATH extra it
 * lists the storage volumes found through Environment and /proc/mounts; started with one it lists
 * that folder's non-hidden entries. Right on the D-pad opens the selected non-empty folder in a
 * new instance of this activity, so each level is its own screen and Left finishes it to go back.
 * Clicking a folder asks for confirmation and then hands its path to the native
 * MCConfigureImportFolder.
 */
package com.quavavex.mediacenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class TvSystemBrowserActivity extends Activity {

    /**
     * Folder chosen by a click; read by the import dialog and cleared to an empty string on
     * Cancel.
     */
    private String selectedPath;
    /**
     * Folder shown by this screen; only set when the intent carries PATH.
     */
    private String currentPath;
    ArrayList<FolderEntry> entries;
    private FolderAdapter adapter;
    private ListView listView;
    /**
     * Row currently selected with the D-pad, or null when the selected view is not an adapter row;
     * Right acts only while this is set.
     */
    private View selectedView;

    /**
     * Puts the primary external storage first, if it is mounted read-write or read-only, then
     * appends further vold-backed mounts from /proc/mounts. Each mount point appears at most once
     * because both steps share one set of seen paths.
     */
    public static List<StorageVolume> getStorageVolumes() {
        List<StorageVolume> volumes = new ArrayList<>();

        final String primaryPath = Environment.getExternalStorageDirectory().getPath();
        final boolean primaryRemovable = Environment.isExternalStorageRemovable();
        final String primaryState = Environment.getExternalStorageState();
        final boolean primaryMounted = Environment.MEDIA_MOUNTED.equals(primaryState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(primaryState);
        final boolean primaryReadOnly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());

        HashSet<String> existingPaths = new HashSet<String>();
        int counter = 1;
        // Populate our volume list from Environment.getExternalStorageDirectory() when it refers to external.
        if (primaryMounted) { // Only care about mounted external storage
            existingPaths.add(primaryPath);
            if (primaryRemovable) {
                counter = 2;
            }
            volumes.add(0, new StorageVolume(primaryPath, primaryReadOnly, primaryRemovable, primaryRemovable ? 1 : -1));
        }

        // Find remaining volumes in /proc/mounts, skipping mount points we've already seen.
        getProcMountsStorageVolumes(volumes, existingPaths, counter);

        return volumes;
    }

    /**
     * Reads /proc/mounts, whose lines read 'device mount-point fs-type options ...'. A line is
     * kept only if it mentions vfat or /mnt, names a /dev/block/vold device, is not a secure,
     * asec, obb, mapper or tmpfs mount and has an unseen mount point. For example
     * '/dev/block/vold/public:179,1 /mnt/media_rw/ABCD vfat rw,relatime 0 0' adds a writable
     * removable volume at /mnt/media_rw/ABCD.
     */
    private static void getProcMountsStorageVolumes(final List<StorageVolume> volumes,
                                HashSet<String> existingPaths, int counter) {
        BufferedReader buffer = null;
        try
        {
            buffer = new BufferedReader(new FileReader("/proc/mounts"));

            String line;
            while ((line = buffer.readLine()) != null)
            {
                if (line.contains("vfat") || line.contains("/mnt"))

                {
                    final StringTokenizer tok = new StringTokenizer(line, " ");
                    final boolean isReadOnly;
                    String path;
                    tok.nextToken(); // device
                    path = tok.nextToken(); // mount point
                    if(existingPaths.contains(path)) {
                        continue;
                    }
                    tok.nextToken(); // file system
                    // getting read/write attribute
                    isReadOnly = Arrays.asList(tok.nextToken().split(",")).contains("ro");

                    if (!line.contains("/dev/block/vold"))
                    {
                        continue;
                    }

                    // skip secure, container, mapper and tmpfs mounts
                    if (line.contains("/mnt/secure")
                            || line.contains("/mnt/asec") || line.contains("/mnt/obb")
                            || line.contains("/dev/mapper") || line.contains("tmpfs"))
                    {
                        continue;
                    }

                    // Recording the path stops a mount point listed twice in the file from being
                    // added twice.
                    existingPaths.add(path);
                    volumes.add(new StorageVolume(path, isReadOnly, true, counter++));
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            // A missing or unreadable file is only logged; volumes already appended are kept and
            // the caller still gets its list.
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the file whether or not reading failed; an error on
            // close is ignored.
            if (buffer != null)
            {
                try
                {
                    buffer.close();
                }
                catch (final IOException ignored)
                {
                }
            }
        }
    }

    /**
     * Rebuilds entries from scratch and wires the list's click, selection and key handlers; it
     * needs listView, so it must run after onCreate has looked it up.
     */
    private void populateList()
    {
        entries = new ArrayList<FolderEntry>();
        if(getIntent().hasExtra("PATH")){
            currentPath = getIntent().getStringExtra("PATH");
            File folder = new File(currentPath);
            // list() gives null when the path is not a readable directory, which leaves the screen
            // empty.
            String[] folderContents = folder.list();
            if(folderContents != null){
                for (String folderContent : folderContents) {
                    // Names starting with a dot are left out.
                    if (!folderContent.startsWith(".")) {
                        // Adds a separator only when needed: '/storage/ABCD' with 'Music' gives
                        // '/storage/ABCD/Music', and '/storage/' with 'Music' gives
                        // '/storage/Music'.
                        String path = (currentPath.endsWith(File.separator) ? currentPath : currentPath+File.separator) + folderContent;
                        entries.add(new FolderEntry(folderContent, path));
                    }
                }

            }
        }else {
            List<StorageVolume> volumes = getStorageVolumes();
            if (volumes!=null){
                for(int i=0; i<volumes.size(); i++){
                    if(volumes.get(i)!= null) {
                        String path = volumes.get(i).path;
                        // Mount points outside /storage are mapped to /storage plus their last
                        // segment, so '/mnt/media_rw/ABCD' becomes '/storage/ABCD'; the label
                        // still comes from the unmapped path.
                        if (!path.startsWith("/storage")){
                            path = "/storage" + path.substring(path.lastIndexOf("/"));
                        }
                        entries.add(new FolderEntry(volumes.get(i).getLabel(),
                                path));
                    }
                }
            }
        }

        adapter = new FolderAdapter(entries, getApplicationContext());

        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);
        listView.setFocusableInTouchMode(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Clicks on plain files do nothing; only a directory opens the import prompt.
                FolderEntry entry = (FolderEntry) parent.getItemAtPosition(position);
                if (new File(entry.getPath()).isDirectory()) {
                    selectedPath = entry.getPath();
                    showImportDialog();
                }
            }
        });
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rows built by FolderAdapter carry a RowViewHolder tag, so an untagged view
                // clears the selection.
                selectedView = (view.getTag() != null) ? view : null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first press acts; its release and the repeats of a held key do not.
                if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0)
                    return false;
                switch (keyCode){
                    // Descends only into a directory that lists at least one entry; listFiles
                    // returning null for an unreadable folder counts as empty.
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (selectedView != null) {
                            FolderEntry entry = (FolderEntry) listView.getSelectedItem();
                            File file = new File(entry.getPath());
                            if (file.isDirectory()) {
                                File[] listFiles = file.listFiles();
                                if (listFiles != null && listFiles.length > 0) {
                                    Intent intent = new Intent(listView.getContext(),
                                            TvSystemBrowserActivity.class);
                                    intent.putExtra("PATH", entry.getPath());
                                    // Returning true consumes the key so the list does not also
                                    // handle it.
                                    startActivity(intent);
                                    return true;
                                } else {
                                    Toast.makeText(TvSystemBrowserActivity.this, "Folder is empty", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // Right on a file, an empty folder or no row is left unconsumed.
                        return false;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left closes this level, showing the parent folder's screen again, or the
                        // caller when this is the volume list.
                        finish();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Asks to confirm importing selectedPath. The dialog cannot be dismissed with Back or an
     * outside touch, so it ends only through one of its two buttons.
     */
    private void showImportDialog(){
        String importMessage = "Import files from " + selectedPath + " ?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setMessage(importMessage);
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // The progress toast is shown before the native call, so a failure shows a
                    // second toast right after it.
                    Toast.makeText(getApplicationContext(), "Importing from "+selectedPath, Toast.LENGTH_SHORT).show();
                    JNICaller.MCConfigureImportFolder(selectedPath);
                } catch (UnsatisfiedLinkError e) {
                    Toast.makeText(getApplicationContext(), "Failed to import from "+selectedPath, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectedPath = "";
            }
        });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_system_browser);

        listView = findViewById(R.id.folder_list_view);

        // populateList uses listView, so it runs after the lookup above.
        populateList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                finish();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Caches a row's child views in the row's tag so a recycled row skips findViewById.
     */
    private class RowViewHolder{
        ImageView icon;
        TextView nameView;
        ImageView arrowIcon;
    }

    /**
     * Display name and absolute path of one row; for volumes the name is the volume label.
     */
    public class FolderEntry{
        String name;
        String path;

        public FolderEntry(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return this.name;
        }

        public String getPath() {
            return this.path;
        }
    }

    /**
     * Binds FolderEntry rows, reusing recycled views through RowViewHolder.
     */
    public class FolderAdapter extends ArrayAdapter<FolderEntry> {

        public FolderAdapter(ArrayList<FolderEntry> entries, Context context){
            super(context, R.layout.tv_browser_row_item, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FolderEntry entry = getItem(position);
            RowViewHolder viewHolder;

            if(convertView == null)
            {
                viewHolder = new RowViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.tv_browser_row_item, parent, false);
                viewHolder.icon = convertView.findViewById(R.id.folder_icon);
                viewHolder.nameView = convertView.findViewById(R.id.folder_name);
                viewHolder.arrowIcon = convertView.findViewById(R.id.arrow_icon);

                convertView.setTag(viewHolder);
            }else {
                viewHolder = (RowViewHolder) convertView.getTag();
            }

            viewHolder.nameView.setText(entry.getName());
            // Folder icon and arrow show only for directories; INVISIBLE rather than GONE keeps
            // their space, so names line up for files too. The check touches the file system on
            // every bind.
            int visibility = (new File(entry.getPath()).isDirectory()) ? View.VISIBLE : View.INVISIBLE;
            viewHolder.icon.setVisibility(visibility);
            viewHolder.arrowIcon.setVisibility(visibility);

            return convertView;
        }

    }

    /**
     * One mounted volume with its mount point and its read-only and removable flags.
     */
    public static class StorageVolume
    {
        public final String path;
        public final boolean readOnly;
        public final boolean removable;

        StorageVolume(final String a_path, final boolean a_readOnly, final boolean a_removable, final int a_number)
        {
            this.path = a_path;
            this.readOnly = a_readOnly;
            this.removable = a_removable;
        }

        /**
         * Non-removable volumes read 'Local Storage'; removable ones use the last path segment
         * with its slash, so a read-only '/mnt/media_rw/ABCD' gives '/ABCD (Read only)'.
         */
        public String getLabel()
        {
            final StringBuilder ret = new StringBuilder();

            ret.append(!removable ? "Local Storage" : path.substring(path.lastIndexOf("/")));

            if (readOnly)
            {
                ret.append(" (Read only)");
            }

            return ret.toString();
        }
    }
}
