package com.valmevan.lestorage.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The AI summaries of audio files the device keeps, from Home's AI tool. */
@RunWith(RobolectricTestRunner.class)
public class AudioChatTest extends WithStandIns {
    /** An audio file on the device whose speech (the recognizer's stand-in reads it beside the audio) is given. */
    private static String audio(String name, String speech) throws IOException {
        File dir = new File(folder, "public/disk1/rec");
        dir.mkdirs();
        Files.write(new File(dir, name + ".wav").toPath(), new byte[2048]);
        Files.write(new File(dir, name + ".txt").toPath(), speech.getBytes(StandardCharsets.UTF_8));
        return standIns.device.media.addChat("public/disk1/rec/" + name + ".wav");
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void latestResultHistoryAndPastChat() throws Exception {
        audio("standup", "Tests pass on the main branch. The release waits for the docs.");
        audio("meeting", "We meet on Friday at ten. Bring the slides!");
        MainActivity main = Ui.openDevice();
        main.findViewById(R.id.layout_tool_ai).performClick();
        // the latest task, followed until the device has summarised it
        AudioChatActivity latest = Ui.next(AudioChatActivity.class);
        View screen = latest.getWindow().getDecorView();
        assertTrue(Ui.waitFor(() -> text(screen, R.id.tv_chat_req).length() > 0)
                || Ui.waitFor(() -> text(screen, R.id.tv_chat_req).length() > 0));
        assertEquals("meeting.wav", text(screen, R.id.tv_filename));
        assertEquals("We meet on Friday at ten. Bring the slides!", text(screen, R.id.tv_chat_content));
        assertEquals("We meet on Friday at ten.", text(screen, R.id.tv_chat_req));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_add_file).getVisibility());

        // the history, newest first
        screen.findViewById(R.id.img_search).performClick();
        AudioChatListActivity history = Ui.next(AudioChatListActivity.class);
        RecyclerView rows = history.findViewById(R.id.recycler_view);
        assertTrue(Ui.waitFor(() -> Ui.shows(history, "standup.wav") && Ui.shows(history, "meeting.wav")));
        assertEquals("meeting.wav", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_filename)).getText().toString());

        // a past task by its id, without the add button
        Ui.tapText(rows, "standup.wav");
        AudioChatActivity past = Ui.next(AudioChatActivity.class);
        View pastScreen = past.getWindow().getDecorView();
        assertTrue(Ui.waitFor(() -> text(pastScreen, R.id.tv_chat_req).length() > 0)
                || Ui.waitFor(() -> text(pastScreen, R.id.tv_chat_req).length() > 0));
        assertEquals("standup.wav", text(pastScreen, R.id.tv_filename));
        assertEquals("Tests pass on the main branch.", text(pastScreen, R.id.tv_chat_req));
        assertEquals(View.GONE, pastScreen.findViewById(R.id.btn_add_file).getVisibility());
    }

    /**
     * As far as it goes: under the device's limit the add button opens the audio picker and the picked file
     * goes to the conversion, which the emptied literals stop (a toast, nothing uploaded); with a task running, the
     * button only shows the latest task.
     */
    @Test
    public void uploadStopsInTheConversion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        MainActivity main = Ui.openDevice();
        main.findViewById(R.id.layout_tool_ai).performClick();
        AudioChatActivity chat = Ui.next(AudioChatActivity.class);
        while (shadowOf(chat).getNextStartedActivityForResult() != null) {
            // the screens started so far
        }
        chat.findViewById(R.id.btn_add_file).performClick();
        assertTrue(Ui.waitFor(() -> shadowOf(chat).peekNextStartedActivityForResult() != null));
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());

        File picked = new File(app.getCacheDir(), "memo.m4a");
        Files.write(picked.toPath(), new byte[4096]);
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(Ui.waitFor(() -> chat.getString(R.string.request_error_default).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Files.walk(folder.toPath()).noneMatch(p -> p.toString().contains("/AI/")));

        // a task runs on the device: no picker, the latest task is shown
        audio("call", "Call the plumber.");
        chat.findViewById(R.id.btn_add_file).performClick();
        assertTrue(Ui.waitFor(() -> "call.wav".equals(text(chat.getWindow().getDecorView(), R.id.tv_filename))));
        assertNull(shadowOf(chat).getNextStartedActivityForResult());
    }
}
