/*
 * Tests two RecyclerView adapters on a MainActivity reached by a real sign-in against the API
 * server that AppRun starts and points the app at. signIn prepares four attachments: three files
 * the server serves, and one pdf written to external storage and exposed through a FileProvider
 * content Uri. stopServer shuts the server after each test. Each test hosts its adapter in a
 * RecyclerView laid out inside the fragment container, taps rows, and checks names and icons, the
 * delete callback, video playback, media-store downloads and the permission prompt.
 */
package com.lorrelix.kriyo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;

import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.NewSelectedPdfDisplayAdapter;
import com.lorrelix.kriyo.adapters.ViewAssSubSubjectAdapter;
import com.lorrelix.kriyo.fragments.VideoPlayFragment;
import com.lorrelix.kriyo.models.AssessmentModel;
import com.lorrelix.kriyo.models.AttachModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The attachment and assessment lists in a RecyclerView on MainActivity, after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    private ApiServer server;
    private MainActivity main;
    private AttachModel pdf, audio, video, local;

    @Before
    public void signIn() throws Exception {
        server = AppRun.server();
        Activity login = AppRun.launch(null);
        // submit performs the sign-in and follows the screen it opens; two more follows reach
        // MainActivity.
        main = (MainActivity) AppRun.follow(AppRun.follow(AppRun.submit(login, R.id.btn_login, "IN", "9876543210", "sunrise42")));
        // The paths name files under stubs/server/files, which the download test compares with the
        // saved bytes.
        pdf = new AttachModel("pdf", server.base() + "/files/hw1CHECKhomework.pdf");
        audio = new AttachModel("audio", server.base() + "/files/Audios/a1CHECKsong.m4a");
        video = new AttachModel("video", server.base() + "/files/clip%20one.mp4");
        // FileProvider caches its roots statically, and each test has its own storage folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        File report = new File(Environment.getExternalStorageDirectory(), "Download/report card.pdf");
        report.getParentFile().mkdirs();
        Files.writeString(report.toPath(), "%PDF-1.1");
        // The authority must match the app's FileProvider, which then yields a content Uri that
        // reports the file's display name.
        local = new AttachModel("pdf", FileProvider.getUriForFile(main, "com.lorrelix.kriyo.fileprovider", report).toString());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        list.setAdapter(adapter);
        ((ViewGroup) main.findViewById(R.id.fragment_container)).addView(list);
        // Without an explicit measure and layout, the RecyclerView binds no rows and getChildAt
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(RecyclerView list, int position, int id) {
        // A child's index matches its adapter position only while no row has scrolled beyond the
        // laid-out height.
        return list.getChildAt(position).findViewById(id);
    }

    @Test
    public void rowsShowNameAndTypeIconAndDeleteWithAListener() {
        List<AttachModel> deleted = new ArrayList<>();
        RecyclerView list = list(new NewSelectedPdfDisplayAdapter(main, new ArrayList<>(Arrays.asList(pdf, audio, video, local)), deleted::add));
        // The expected names keep only what follows CHECK in the served file names, leave %20
        // undecoded, and use the provider's display name, space included, for the local pdf.
        String[] names = {"homework.pdf", "song.m4a", "clip%20one.mp4", "report card.pdf"};
        // Both pdfs share an icon, and the audio file gets the generic files icon.
        int[] icons = {R.drawable.ic_attach_pdf_new, R.drawable.ic_attach_files_new, R.drawable.ic_video_thumbnail_new, R.drawable.ic_attach_pdf_new};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(list, i, R.id.file_name)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row(list, i, R.id.file_type_icon)).getDrawable()).getCreatedFromResId());
        }
        // Deleting row 1 must hand exactly the audio model to the listener.
        row(list, 1, R.id.delete_icon).performClick();
        assertEquals(Arrays.asList(audio), deleted);

        // With a null listener, the delete icon is hidden.
        list = list(new NewSelectedPdfDisplayAdapter(main, new ArrayList<>(Arrays.asList(pdf)), null));
        assertEquals(View.GONE, row(list, 0, R.id.delete_icon).getVisibility());
    }

    @Test
    public void tappingAVideoPlaysItInMain() {
        RecyclerView list = list(new NewSelectedPdfDisplayAdapter(main, new ArrayList<>(Arrays.asList(video)), null));
        row(list, 0, R.id.file_name).performClick();
        // replaceFragment commits asynchronously, so the main looper must run before the fragment
        // can be found.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof VideoPlayFragment);
        // The URI reaches the VideoView exactly as the attachment path, %20 included.
        assertEquals(video.getPath(), shadowOf((VideoView) shown.getView()).getVideoURIString());
    }

    @Test
    public void downloadsIntoTheTypesFolderUnderATimestampedNameThenOpens() throws Exception {
        // AsyncTask work runs inline on the calling thread, so each download completes within its
        // click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric's fake media store refuses MIME types that its MimeTypeMap lacks, as audio/M4A,
        // where a phone's takes them: without it the resolver records inserts and streams as they come.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowContentResolver.class, "providers")).remove(MediaStore.AUTHORITY);
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        RecyclerView list = list(new NewSelectedPdfDisplayAdapter(main, new ArrayList<>(Arrays.asList(pdf, audio)), null));
        // For each download: the display-name pattern (base name, underscore, digits, extension,
        // upper-cased for audio), the MIME type, the folder under the media store, and the served
        // file to compare against.
        String[][] expected = {
                {"homework_\\d+\\.pdf", "application/pdf", "Download/Kriyo/KriyoDocuments", "hw1CHECKhomework.pdf"},
                {"song_\\d+\\.M4A", "audio/M4A", "Download/Kriyo/KriyoAudios", "Audios/a1CHECKsong.m4a"},
        };
        for (int i = 0; i < expected.length; i++) {
            resolver.setNextDatabaseIdForInserts(10 * i);
            // The next insert takes the id one above the one set, so download i lands at id
            // 10·i+1, for example 11 for the audio.
            Uri saved = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 10 * i + 1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Captures what the app writes to that Uri.
            resolver.registerOutputStream(saved, bytes);
            row(list, i, R.id.file_type_icon).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(main).getNextStartedActivity();
            // The viewer opens on the media-store row that was just created, not on the server
            // URL.
            assertEquals(saved, opened.getData());

            // Inserts accumulate, so the i-th recorded insert belongs to download i.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(expected[i][0]));
            assertEquals(expected[i][1], values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals(expected[i][2], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/" + expected[i][3]).toPath()), bytes.toByteArray());
            // Whatever dialog the download showed last is closed again by the time the file opens.
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        }
        // Writing through the media store asked for no runtime permission.
        assertNull(shadowOf(main).getLastRequestedPermission());

        resolver.setNextDatabaseIdForInserts(50);
        // A stream is ready at id 51, so the failure can be put down to the stopped server rather
        // than a missing stream.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 51), new ByteArrayOutputStream());
        server.stop();
        row(list, 0, R.id.file_type_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed download opens nothing and reports itself in a toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Sorry, some problem was occurred .Please try again!", ShadowToast.getTextOfLatestToast());
    }

    /** Answers the permission request that the activity made last, as the system does. */
    private void answer(String permission, int result) {
        Intent request = shadowOf(main).getNextStartedActivity();
        // Robolectric's activity shadow records the permission prompt as a started activity that
        // carries this action and the requested names.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(new String[]{permission}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Delivered as an activity result, which reaches MainActivity.onRequestPermissionsResult
        // and through it the waiting listener.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void withAListenerAsksForThePermissionThenOpensInPlace() {
        // With a listener set, tapping the audio name asks for READ_MEDIA_AUDIO before opening the
        // file.
        RecyclerView list = list(new NewSelectedPdfDisplayAdapter(main, new ArrayList<>(Arrays.asList(local, audio)), model -> { }));
        row(list, 1, R.id.file_name).performClick();
        answer(Manifest.permission.READ_MEDIA_AUDIO, PackageManager.PERMISSION_DENIED);
        // After a refusal, nothing opens.
        assertNull(shadowOf(main).getNextStartedActivity());

        // From Android 13 no storage permission reaches documents: the pdf opens without asking.
        row(list, 0, R.id.file_type_icon).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(local.getPath()), opened.getData());
        assertEquals("application/pdf", opened.getType());
        // The read grant must be among the flags, whatever other flags are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void assessmentRowsShowEachSubSubjectsNameAndValue() {
        RecyclerView list = list(new ViewAssSubSubjectAdapter(main, new ArrayList<>(Arrays.asList(
                new AssessmentModel.SubSubjects("Reading", "A"), new AssessmentModel.SubSubjects("Writing", "B+")))));
        // Rows follow list order, so row 1 holds the second pair.
        assertEquals("Writing", ((TextView) row(list, 1, R.id.tx_sub_subj_name)).getText().toString());
        assertEquals("B+", ((TextView) row(list, 1, R.id.tx_sub_subj_val)).getText().toString());
        assertEquals("A", ((TextView) row(list, 0, R.id.tx_sub_subj_val)).getText().toString());
    }
}
