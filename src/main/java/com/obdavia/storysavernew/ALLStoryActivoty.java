/*
 * Shows the followed accounts that have a story up and saves a tapped account's story files to
 * external storage. LoadStories fetches the tray through InstaAction.getStories off the main
 * thread under a spinner dialog, then appends it to storyModels and notifies the adapter. A tap
 * first checks the write-storage permission. SaveStories then asks InstaAction.getStoryUrls for
 * that account's item URLs and calls download for each one in turn on its background thread.
 * download streams one URL into the save folder and reports progress through a NotificationUtils
 * whose id comes from the URL. Both InstaAction calls send whatever session InstaAction currently
 * holds, and a failed load leaves the list empty.
 */
package com.obdavia.storysavernew;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obdavia.storysavernew.Model.StoryModel;
import com.obdavia.storysavernew.func.MyCustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the followed accounts that have a story up; tapping one saves its story items.
 */
public class ALLStoryActivoty extends AppCompatActivity {

    private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Created anew in each LoadStories run's onPreExecute and dismissed in its onPostExecute.
     */
    MyCustomProgressDialog pDialog;
    /**
     * Passed to the adapter in onCreate. LoadStories adds to it and then notifies the adapter, and
     * a tap reads the account id from it by position.
     */
    List<StoryModel> storyModels = new ArrayList<>();
    ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_story);

        ListView listView = findViewById(R.id.list);
        adapter = new ListAdapter(this, storyModels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without the storage permission it is asked for and nothing is saved; the
                // user taps again once it is granted.
                if (ContextCompat.checkSelfPermission(ALLStoryActivoty.this, STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ALLStoryActivoty.this, new String[]{STORAGE}, 1);
                } else {
                    // By default execute() runs AsyncTasks one at a time on a serial executor, so
                    // a second tap waits until the first account's files have all been handled.
                    new SaveStories().execute(storyModels.get(position).getId());
                }
            }
        });

        // Started only after the adapter is assigned, because onPostExecute calls
        // notifyDataSetChanged on it.
        new LoadStories().execute();
    }

    private class LoadStories extends AsyncTask<Void, Void, List<StoryModel>> {

        @Override
        protected void onPreExecute() {
            pDialog = new MyCustomProgressDialog(ALLStoryActivoty.this,
                    R.style.TransparentProgressDialog);
            // Backing out only hides the spinner. Nothing cancels the task, so it still fills the
            // list, and the later dismiss acts on an already closed dialog.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected List<StoryModel> doInBackground(Void... params) {
            try {
                // HttpURLConnection's getInputStream throws on a 4xx answer, so a refused session
                // ends up in the catch below, as does a tray entry missing a field.
                return InstaAction.getStories();
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the list is given no rows, so the screen simply stays empty.
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<StoryModel> stories) {
            pDialog.dismiss();
            // addAll appends, so a second run would add every account again; onCreate starts only
            // one run.
            storyModels.addAll(stories);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads each current story item of the account whose id it is given, one after another.
     */
    private class SaveStories extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... userId) {
            try {
                // userId[0] is the single id passed to execute; the files are saved in the order
                // the reel lists them.
                for (String url : InstaAction.getStoryUrls(userId[0])) {
                    download(url);
                }
            } catch (Exception e) {
                // Only a failure to fetch the URL list lands here, and then nothing is saved;
                // download catches its own failures, so one bad file does not stop the loop.
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Saves one file into the save folder under its own notification, which is cancelled when
     * the download fails.
     */
    void download(String url) {
        // The same URL always gives the same id, so saving an item again reuses its notification
        // and its PendingIntent request code.
        int id = url.hashCode();
        NotificationUtils notification = new NotificationUtils(this, id);
        notification.onPre();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            // getContentLength gives -1 when no length is sent; in that case percent stays -1 and
            // no progress is ever shown.
            long length = connection.getContentLength(), done = 0;
            File folder = new File(Environment.getExternalStorageDirectory() + Constants.SAVE_FOLDER_NAME);
            // The result of mkdirs is ignored: if the folder cannot be made, the FileOutputStream
            // below throws and the catch cancels the notification.
            folder.mkdirs();
            // The name is the URL's last path segment, for example .../files/ben-2.mp4 gives
            // ben-2.mp4, and an existing file of that name is overwritten.
            File file = new File(folder, Uri.parse(url).getLastPathSegment());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read, percent = -1;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                done += read;
                // done * 100 is computed in long, so large files cannot overflow int; for example
                // 4096 of 16384 bytes gives 25. The notification is only updated when this whole
                // percent changes, which caps it at about 101 updates.
                int now = length > 0 ? (int) (done * 100 / length) : percent;
                if (now != percent) {
                    percent = now;
                    notification.onProgress(100, percent, false);
                }
            }
            out.close();
            in.close();
            notification.onPost();
            // The viewer type is chosen by extension: a name ending in .mp4 is opened as video and
            // anything else as an image.
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                    file.getName().endsWith(".mp4") ? "video/*" : "image/*");
            // Using id as the request code keeps each file's PendingIntent apart; with flags 0, an
            // existing one with an equal intent is returned unchanged.
            notification.setPending(PendingIntent.getActivity(this, id, view, 0));
        } catch (Exception e) {
            e.printStackTrace();
            // A failure at any step, including the connection before the file is created, removes
            // the progress notification.
            notification.cancel();
        }
    }
}
