/*
 * Robolectric tests of link handling. They cover how YouTubeUrlHelper takes video ids out of
 * watch, embed and short links and builds embed URLs. They also cover how Utilities2 finds URLs in
 * text and turns them into clickable spans.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private final YouTubeUrlHelper youTube = YouTubeUrlHelper.getInstance();

    @Test
    public void youTubeIdsAreTakenFromEachLinkForm() {
        assertEquals("abc", youTube.extractVideoId("https://www.youtube.com/watch?v=abc&t=10"));
        assertEquals("abc", youTube.extractVideoId("https://www.youtube.com/watch?feature=x&v=abc"));
        assertEquals("xyz", youTube.extractVideoId("https://www.youtube-nocookie.com/embed/xyz#t=5"));
        // The short form keeps everything after the slash, query included. The watch and embed
        // forms drop what follows & or #.
        assertEquals("abc?t=5", youTube.extractVideoId("https://youtu.be/abc?t=5"));
        // A link outside YouTube gives an empty id, and getEmbedUrl then returns such a link
        // unchanged.
        assertEquals("", youTube.extractVideoId("https://example.com/watch"));
        assertEquals("http://www.youtube.com/embed/abc?autoplay=1&vq=auto", youTube.getEmbedUrl("https://youtu.be/abc"));
        assertEquals("https://example.com/clip", youTube.getEmbedUrl("https://example.com/clip"));
    }

    @Test
    public void urlsAreFoundOnceAndVideoLinksShowAsLink() {
        Utilities2 utilities = Utilities2.getInstance();
        String text = "Read http://a.com/faq?id=1 and HTTP://a.com/faq?id=1\nthen http://a.com/faq?id=1 or https://youtu.be/abc.";
        // A duplicate is dropped only when its text matches exactly, so the upper-case scheme
        // counts as a new URL. The full stop at the end stays part of the last URL.
        assertEquals(List.of("http://a.com/faq?id=1", "HTTP://a.com/faq?id=1", "https://youtu.be/abc."), utilities.extractUrls(text));
        assertEquals(List.of("file:\\\\c\\clip.mp4"), utilities.extractUrls("at file:\\\\c\\clip.mp4 now"));
        assertEquals(List.of(), utilities.extractUrls("no links, www.a.com"));

        Spanned shown = utilities.linkify("See http://a.com/x\nor http://a.com/clip.mp4");
        // The video file link is shown as the word Link while its span still points at the full
        // URL. The ordinary link keeps its own text.
        assertEquals("See http://a.com/x\nor Link", shown.toString());
        List<String> targets = new ArrayList<>();
        for (URLSpan span : shown.getSpans(0, shown.length(), URLSpan.class)) targets.add(span.getURL());
        assertEquals(List.of("http://a.com/x", "http://a.com/clip.mp4"), targets);
    }
}
