package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatTestBase {

    @Test
    public void emptyChatShowsTheWelcomeMessage() throws Exception {
        ActivityController<HelpchatterActivity> chat = Robolectric.buildActivity(HelpchatterActivity.class).setup();
        RecyclerView list = chat.get().findViewById(R.id.recycler_view_message_list);
        waitFor("welcome message", () -> texts(list).contains("Hello! How can we help?"));
        System.out.println(server.paths());
        System.out.println(texts(list));
    }
}
