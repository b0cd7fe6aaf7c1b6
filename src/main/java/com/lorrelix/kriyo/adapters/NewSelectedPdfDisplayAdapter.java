/*
 * Shows a list of pdf, audio and video attachments as rows with a type icon, a name and an
 * optional delete button, and opens an attachment when its icon or name is tapped. Video taps go
 * to a VideoPlayFragment through MainActivity. Other taps go to openFileFun, which first asks for
 * the storage or media permissions the running API level needs. Without a delete listener,
 * goToOpenFile then downloads the remote file into a Kriyo folder under Downloads, and the
 * background DownloadFileFromURL task opens it when done; with a listener, the stored path is
 * handed straight to FileOpen. The context must be a MainActivity, since it is cast for fragment
 * swaps and permission requests.
 */
package com.lorrelix.kriyo.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.VideoPlayFragment;
import com.lorrelix.kriyo.interfaces.AttachmentsDeleteListener;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.remote.FileOpen;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.FileUtils;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.PermissionListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewSelectedPdfDisplayAdapter extends RecyclerView.Adapter<NewSelectedPdfDisplayAdapter.ViewHolder> {

    /**
     * Host activity, cast to MainActivity for fragment swaps and permission requests, and used for
     * the content resolver and file naming.
     */
    private Activity context;
    /**
     * Held by reference, so row contents and the row count follow whatever the caller puts in this
     * list.
     */
    private ArrayList<AttachModel> attachList;
    /**
     * Decides the mode: null hides the delete button and makes taps download the remote file;
     * non-null shows delete and opens the stored path directly.
     */
    private AttachmentsDeleteListener mListener;
    private String shareDownloadVideo = "0";

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed only for layout params; attachToRoot is false because RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attach_pdf_sel_new_lay, parent, false);
        return new NewSelectedPdfDisplayAdapter.ViewHolder(view);
    }

    public NewSelectedPdfDisplayAdapter(Activity context, ArrayList<AttachModel> attachList, AttachmentsDeleteListener mListener) {
        this.context = context;
        this.attachList = attachList;
        this.mListener = mListener;
        // Read once from the current child record kept by Shared; a null value is replaced by "0".
        shareDownloadVideo = new Shared().getCurrentChiled(context).getShareDownloadVideo();
        if (shareDownloadVideo == null) {
            shareDownloadVideo = "0";
        }

    }

    @Override
    public void onBindViewHolder(@NonNull NewSelectedPdfDisplayAdapter.ViewHolder holder, int position) {
        // Kept final so the click listeners below capture this row's item; listeners are set again
        // on every bind, so a recycled holder does not act on its previous item.
        final AttachModel model = attachList.get(position);
        String fileName = null;

        // A type other than pdf, audio or video sets no icon and leaves fileName null, so the row's
        // text is not replaced.
        switch (model.getType()) {
            case "pdf":
                if (model.getPath().startsWith("https") || model.getPath().startsWith("http")){
                    fileName = model.getPath().split("CHECK")[1];
                }else {
                    // Non-http paths are parsed as a Uri and FileUtils resolves a display name for
                    // them through the context.
                    fileName = FileUtils.getFileName(Uri.parse(model.getPath()),context);
                }
                holder.fileTypeIcon.setImageResource(R.drawable.ic_attach_pdf_new);
                break;

            case "audio":
                if (model.getPath().startsWith("https") || model.getPath().startsWith("http")){
                    fileName = model.getPath().split("CHECK")[1];
                }else {
                    fileName = FileUtils.getFileName(Uri.parse(model.getPath()),context);
                }
                holder.fileTypeIcon.setImageResource(R.drawable.ic_attach_files_new);
                break;

            case "video":
                if (model.getPath().startsWith("https") || model.getPath().startsWith("http")){
                    String videoUrl = model.getPath();
                    // Remote video names are the last path segment, shown still URL-encoded, e.g.
                    // ".../clip%20one.mp4" shows "clip%20one.mp4".
                    fileName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
                }else {
                    fileName = FileUtils.getFileName(Uri.parse(model.getPath()),context);
                }
                holder.fileTypeIcon.setImageResource(R.drawable.ic_video_thumbnail_new);
                break;
        }
        if (fileName != null) {
            holder.txFileName.setText(fileName);
        }
        // With no listener the row is read-only, so the delete button is removed from layout
        // rather than left inert.
        if (mListener == null) {
            holder.deleteIcon.setVisibility(View.GONE);
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the model is reported; removing it from the list and refreshing the
                    // adapter is left to the listener.
                    mListener.onDelete(model);

                }
            });
        }

        holder.fileTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Icon and name taps run the same dispatch: a video gets its raw path under the
                // "video" key and plays in-app, so openFileFun is reached only for other types.
                if (model.getType().equals("video")) {
                    VideoPlayFragment vp = new VideoPlayFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("video", model.getPath());
                    vp.setArguments(bundle);
                    ((MainActivity) context).replaceFragment(vp);
                }else{
                    Log.d("TAG", "onClick:clicked file icon ");
                    openFileFun(model);
                }
            }
        });

        holder.txFileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.getType().equals("video")) {
                    VideoPlayFragment vp = new VideoPlayFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("video", model.getPath());
                    vp.setArguments(bundle);
                    ((MainActivity) context).replaceFragment(vp);
                }else{
                    Log.d("TAG", "onClick:clicked file name ");
                    openFileFun(model);
                }
            }
        });
    }
    /**
     * Asks for permissions by API level before opening. Below Q, read and write external storage
     * are requested at runtime from M on, and below M the file opens at once because permissions
     * are granted at install. With a listener, Q to 32 request READ_EXTERNAL_STORAGE, while 33 and
     * up request READ_MEDIA_AUDIO or READ_MEDIA_VIDEO and skip the request for pdf.
     */
    private void openFileFun(AttachModel model) {
        if (mListener == null){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Runtime permission requests exist only from API 23 (M).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    ((MainActivity) context).requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106, new PermissionListener() {
                        @Override
                        public void onGranted(int requestCode) {
                            // The callback goes on only when the returned code matches the 106
                            // passed with the request; onDenied is empty, so a denial drops the
                            // tap with no message.
                            if (requestCode == 106) {

                                goToOpenFile(model);

                            }
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {

                        }
                    });
                } else {
                    goToOpenFile(model);
                }
            } else {
                // From Q the download is written through a MediaStore insert into Downloads, which
                // needs no storage permission for the app's own entries.
                goToOpenFile(model);
            }
        }else {



            // With a listener the file is opened from its own path, so only read access is asked
            // for, chosen by type.
            if (model.getType().equals("audio")) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        ((MainActivity) context).requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106, new PermissionListener() {
                            @Override
                            public void onGranted(int requestCode) {
                                if (requestCode == 106) {

                                    goToOpennativeFile(model);

                                }
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }
                        });
                    } else {
                        goToOpennativeFile(model);
                    }
                } else {
                    // From API 33 storage reads are split by media kind, so audio asks for
                    // READ_MEDIA_AUDIO; Q to 32 still use READ_EXTERNAL_STORAGE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                        ((MainActivity) context).requestPermissions(context, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, 106, new PermissionListener() {
                            @Override
                            public void onGranted(int requestCode) {
                                if (requestCode == 106) {

                                    goToOpennativeFile(model);

                                }
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }
                        });
                    } else {
                        ((MainActivity) context).requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 106, new PermissionListener() {
                            @Override
                            public void onGranted(int requestCode) {
                                if (requestCode == 106) {

                                    goToOpennativeFile(model);

                                }
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }
                        });
                    }

                }
            } else if (model.getType().equals("video")) {

                // Video follows the same API ladder as audio, with READ_MEDIA_VIDEO from 33 on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        ((MainActivity) context).requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106, new PermissionListener() {
                            @Override
                            public void onGranted(int requestCode) {
                                if (requestCode == 106) {

                                    goToOpennativeFile(model);

                                }
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }
                        });
                    } else {
                        goToOpennativeFile(model);
                    }
                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                        ((MainActivity) context).requestPermissions(context, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, 106, new PermissionListener() {
                            @Override
                            public void onGranted(int requestCode) {
                                if (requestCode == 106) {

                                    goToOpennativeFile(model);

                                }
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }
                        });
                    } else {
                        ((MainActivity) context).requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 106, new PermissionListener() {
                            @Override
                            public void onGranted(int requestCode) {
                                if (requestCode == 106) {

                                    goToOpennativeFile(model);

                                }
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }
                        });
                    }

                }

            } else if (model.getType().equals("pdf")) {
                // Pdf uses the same ladder below Q and from Q to 32, but differs from 33 on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        ((MainActivity) context).requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106, new PermissionListener() {
                            @Override
                            public void onGranted(int requestCode) {
                                if (requestCode == 106) {

                                    goToOpennativeFile(model);

                                }
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }
                        });
                    } else {
                        goToOpennativeFile(model);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33, READ_EXTERNAL_STORAGE is always refused and no media permission
                    // covers documents, so the pdf opens without asking.
                    goToOpennativeFile(model);
                } else {
                    ((MainActivity) context).requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 106, new PermissionListener() {
                        @Override
                        public void onGranted(int requestCode) {
                            if (requestCode == 106) {

                                goToOpennativeFile(model);

                            }
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {

                        }
                    });

                }

            }
        }
    }

    private void goToOpennativeFile(AttachModel model) {
        // The stored path is parsed as is, with no copy or download; any exception from FileOpen,
        // such as no app handling the type, becomes a toast.
        Uri uri = Uri.parse(model.getPath());

        try {

            FileOpen.openFile(context, uri, model.getType());
        } catch (Exception e) {
            e.printStackTrace();
            AppController.getInstance().setToast("No app found to play this file");
        }
    }

    /**
     * Downloads the remote file into Downloads/Kriyo/<type folder> and opens it when done. The
     * type must be audio, video or pdf. Any other type leaves fileName null, and the name handling
     * below then fails.
     */
    private void goToOpenFile(AttachModel model) {
        OutputStream fos = null;
        String fileName = null;
        if (model.getType().equals("audio")){
            // The greedy pattern removes everything up to the last "Audios/", then the text after
            // "CHECK" is kept: ".../Audios/aCHECKtalk.m4a" gives "talk.m4a".
            fileName = model.getPath().trim().replaceAll(".*Audios/","").split("CHECK")[1];
        }else if (model.getType().equals("video")){
            String videoUrl = model.getPath();
            fileName = videoUrl.substring(videoUrl.lastIndexOf('/') + 1);
            // Decoding turns escapes back into characters, e.g. "clip%20one.mp4" becomes "clip
            // one.mp4".
            fileName = URLDecoder.decode(fileName);
        }else if (model.getType().equals("pdf")){
            // The greedy pattern removes everything up to the last "CHECK" before decoding, so
            // ".../xCHECKmy%20notes.pdf" gives "my notes.pdf".
            fileName = URLDecoder.decode(model.getPath().replaceAll(".*CHECK",""));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues;
            Uri destinationUri;
            //Check file name already contains extension
            String timeStamp = String.valueOf(new Date().getTime());
            // The extension after the last dot is replaced by "_" and the current time in
            // milliseconds, so repeated downloads get distinct names: "notes.pdf" at time t
            // becomes "notes_t", and the type's extension is added below.
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "_" + timeStamp;
            }else {
                fileName = fileName+ "_" + timeStamp;
            }
            // Each type gets a fixed extension, MIME type and subfolder under Downloads/Kriyo,
            // whatever extension the source had.
            if (model.getType().equals("audio")) {
                contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName+ ".M4A");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE,  "audio/M4A");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "Kriyo" + File.separator + "KriyoAudios");
                // The insert creates the Downloads entry and returns its content Uri, which is
                // opened for writing now and handed to the viewer after the download.
                destinationUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                try {
                    // The stream is opened on the main thread and handed to the task, which closes
                    // it when the copy ends or fails.
                    fos = resolver.openOutputStream(destinationUri);
                    DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL(context, fos, model.getType(), destinationUri);
                    // execute runs the copy on a background thread, so this method returns before
                    // the file exists.
                    downloadFileFromURL.execute(model.getPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    AppController.getInstance().setToast("Failed to save image");
                }
            } else if (model.getType().equals("video")) {
                contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".mp4");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "Kriyo" + File.separator + "KriyoVideos");
                destinationUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                try {
                    fos = resolver.openOutputStream(destinationUri);
                    DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL(context, fos, model.getType(), destinationUri);
                    downloadFileFromURL.execute(model.getPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    AppController.getInstance().setToast("Failed to save video");
                }
            }else if (model.getType().equals("pdf")) {
                contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".pdf");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "Kriyo" + File.separator + "KriyoDocuments");
                destinationUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                try {
                    fos = resolver.openOutputStream(destinationUri);
                    DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL(context, fos, model.getType(), destinationUri);
                    downloadFileFromURL.execute(model.getPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    AppController.getInstance().setToast("Failed to save image");
                }
            }
        } else {
            //These for devices running on android < Q
            String timeStamp = String.valueOf(new Date().getTime());
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "_" + timeStamp;
            }else{
                fileName = fileName+ "_" + timeStamp;
            }
            // getName keeps only the part after a final "/" left by decoding, so the file is
            // created directly in the type folder.
            fileName = new File(fileName).getName();
            if (model.getType().equals("audio")) {
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File dir = new File(directory.getAbsolutePath(), "Kriyo");
                // mkdirs returns false when the folder already exists; the result is not checked,
                // and the type subfolder is created the same way.
                dir.mkdirs();
                File audioDir = new File(dir.getAbsolutePath(), "KriyoAudios");
                if (!audioDir.exists()){
                    audioDir.mkdirs();
                }
                File audioFile = new File(audioDir.getAbsolutePath(), fileName+ ".M4A");
                Uri destinationUri = Uri.fromFile(audioFile);
                try {
                    // FileOutputStream creates or truncates the file; if the folder could not be
                    // made it throws FileNotFoundException, which shows a toast and starts no
                    // download.
                    fos = new FileOutputStream(audioFile);
                    DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL(context, fos, model.getType(), destinationUri);
                    downloadFileFromURL.execute(model.getPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    AppController.getInstance().setToast("Failed to save image");
                }
            } else if (model.getType().equals("video")) {

                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File dir = new File(directory.getAbsolutePath(), "Kriyo");
                dir.mkdirs();
                File videoDir = new File(dir.getAbsolutePath(), "KriyoVideos");
                if (!videoDir.exists()) {
                    videoDir.mkdirs();
                }
                File videoFile = new File(videoDir.getAbsolutePath(), fileName + ".mp4");
                Uri destinationUri = Uri.fromFile(videoFile);
                try {
                    fos = new FileOutputStream(videoFile);
                    DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL(context, fos, model.getType(), destinationUri);
                    downloadFileFromURL.execute(model.getPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    AppController.getInstance().setToast("Failed to save video");
                }
            } else if (model.getType().equals("pdf")) {

                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File dir = new File(directory.getAbsolutePath(), "Kriyo");
                dir.mkdirs();
                File documentsDir = new File(dir.getAbsolutePath(), "KriyoDocuments");
                if (!documentsDir.exists()) {
                    documentsDir.mkdirs();
                }
                File pdfFile = new File(documentsDir.getAbsolutePath(), fileName + ".pdf");
                Uri destinationUri = Uri.fromFile(pdfFile);
                try {
                    fos = new FileOutputStream(pdfFile);
                    DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL(context, fos, model.getType(), destinationUri);
                    downloadFileFromURL.execute(model.getPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    AppController.getInstance().setToast("Failed to save image");
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so it tracks the caller's changes after
        // they notify the adapter.
        return attachList.size();
    }

    /**
     * Looks up the three row views once per inflated row, so binding only sets text, icons and
     * listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txFileName;
        private ImageView deleteIcon;
        private ImageView fileTypeIcon;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            deleteIcon = itemView.findViewById(R.id.delete_icon);
            fileTypeIcon = itemView.findViewById(R.id.file_type_icon);
            txFileName = itemView.findViewById(R.id.file_name);
        }
    }

    /**
     * Holds the activity through a WeakReference so a pending download does not keep a closed
     * activity alive. The result string is the destination Uri on success or null on any failure,
     * and onPostExecute branches on it.
     */
    private static class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private WeakReference<Activity> context;
        private OutputStream os;
        private String type;
        private Uri destinationUri;

        DownloadFileFromURL(Activity context, OutputStream os, String type, Uri destinationUri) {
            this.context = new WeakReference<>(context);
            this.os = os;
            this.destinationUri = destinationUri;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is up for the whole copy.
            MyProgressDialog.show(context.get(), R.string.downlod_msg);
        }

        @Override
        protected String doInBackground(String... f_url) {
            InputStream input = null;
            try {
                // Only the first URL argument is used.
                URL url = new URL(f_url[0]);
                // This connection supplies only the content length; the bytes are read from a
                // second stream opened with url.openStream.
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = connection.getContentLength();
                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);
                // Copies in 1024-byte chunks read through an 8192-byte buffered stream.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // The running total is a long so total * 100 cannot overflow: 512000 bytes of
                    // 1024000 gives 51200000 / 1024000 = 50 percent.
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    // writing data to file
                    os.write(data, 0, count);
                }
                // flushing output
                os.flush();
                // closing streams
                os.close();
                // The finally block closes both streams again on every exit, so they are released
                // even when the copy throws.
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed download returns null, so the post step shows an error and opens nothing.
                return null;
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    // The output stream was handed in by goToOpenFile, and this task closes it.
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return String.valueOf(destinationUri);
        }

        /**
         * Published percentages are ignored; the dialog shows only a fixed message.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
        }
        @Override
        protected void onPostExecute(String data) {
            // dismiss the dialog after the file was downloaded
            if (context.get() != null) {
                // Runs only while the activity is still reachable; if it was collected, no dialog
                // call, toast or open happens.
                MyProgressDialog.dismiss();
                if (data != null) {
                    Uri fileUri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        String path = Uri.parse(data).getPath();
                        File file = new File(path);
                        fileUri = FileProvider.getUriForFile(context.get(), "com.lorrelix.kriyo.fileprovider", file);
                    } else {
                        fileUri = Uri.parse(data);
                    }
                    try {

                        // FileOpen picks the viewer by type; if it throws, for example with no app
                        // for the type, a toast is shown.
                        FileOpen.openFile(context.get(), fileUri, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppController.getInstance().setToast("No app found to play this file");
                    }

                } else {
                    // A null result means doInBackground caught an exception.
                    AppController.getInstance().setToast("Sorry, some problem was occurred .Please try again!");
                }
            }
        }

    }
}
