/*
 * A dynamic template is kept only when it contains a view tagged as the call to action; otherwise
 * the end card falls back to its own layout. A loaded image is shown at once, and a blurred,
 * downscaled copy follows asynchronously. A shake produces a click only when enabled and not
 * blocked, and under the China locale also only while the view is visible.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.video.dynview.DynamicView;
import com.mbridge.msdk.video.dynview.error.DynamicViewError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Plays the ad SDK's part: its template renderer, image loader and shake sensor call the callbacks.
@RunWith(RobolectricTestRunner.class)
public class MBridgeNativeEndCardViewTest {
    /**
     * Saved so tearDown can restore the JVM-wide default locale, which the shake test changes.
     */
    private final Locale locale = Locale.getDefault();
    private Activity activity;
    private MBridgeNativeEndCardView view;
    private final List<float[]> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MBridgeNativeEndCardView(activity);
        view.campaign = new CampaignEx();
        view.clickListener = (type, x, y) -> clicks.add(new float[] {type, x, y});
        // Attaching the view to a shown activity makes it visible, which the shake checks under
        // the China locale depend on.
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void templateImageAndShakeCallbacksUpdateTheEndCard() throws InterruptedException {
        FrameLayout template = new FrameLayout(activity);
        Button cta = new Button(activity);
        cta.setTag(MBridgeNativeEndCardView.CTA_TAG);
        template.addView(cta);
        view.isDynamicTemplate = true;
        // The template holds a Button tagged CTA_TAG; the success path finds that tag inside the
        // template and keeps the Button as ctaView.
        new MBridgeNativeEndCardView$10(view).onSuccess(new DynamicView(template, true));
        assertSame(template, view.getChildAt(0));
        assertSame(cta, view.ctaView);
        assertTrue(view.campaign.isECTemplateRenderSucc());

        new MBridgeNativeEndCardView$10(view).onFailed(new DynamicViewError("no template"));
        // A failure only logs, under the base view's tag, and leaves the current template in
        // place.
        assertEquals("errorMsg:no template", ShadowLog.getLogsForTag("MBridgeBaseView").get(0).msg);
        assertSame(template, view.getChildAt(0));

        // This template has no CTA-tagged view, so the render counts as failed. The template flags
        // are cleared and the view falls back to a three-child default layout with ctaView last.
        new MBridgeNativeEndCardView$10(view).onSuccess(new DynamicView(new FrameLayout(activity), true));
        assertFalse(view.templateRenderSucc);
        assertFalse(view.isDynamicTemplate);
        assertFalse(view.campaign.isECTemplateRenderSucc());
        assertEquals(3, view.getChildCount());
        assertSame(view.ctaView, view.getChildAt(2));

        Bitmap image = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        new MBridgeNativeEndCardView$11(view).onSuccessLoad(image, "https://ads.invalid/a.png");
        assertSame(image, ((BitmapDrawable) view.imageView.getDrawable()).getBitmap());
        // The blurred copy arrives asynchronously, so the loop sleeps and idles the main looper,
        // for up to about five seconds.
        for (int i = 0; i < 500 && view.blurBackgroundView.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap blurred = ((BitmapDrawable) view.blurBackgroundView.getDrawable()).getBitmap();
        // The 64x32 source comes back as 8x4, one eighth of each side.
        assertEquals(8, blurred.getWidth());
        assertEquals(4, blurred.getHeight());

        view.isShakeEnabled = true;
        view.clickX = 12f;
        new MBridgeNativeEndCardView$6(view, 10, 1000).onShake();
        // Worked trace: a permitted shake sets the trigger click source to 5 and calls the
        // listener once with type 4 and x 0, not the stored clickX of 12.
        assertEquals(5, view.campaign.getTriggerClickSource());
        assertEquals(1, clicks.size());
        assertEquals(4f, clicks.get(0)[0], 0f);
        assertEquals(0f, clicks.get(0)[1], 0f);
    }

    @Test
    public void shakeClicksOnlyWhenUnblockedEnabledAndAllowedInChina() {
        MBridgeNativeEndCardView$6 shake = new MBridgeNativeEndCardView$6(view, 10, 1000);
        shake.onShake();
        view.isShakeEnabled = true;
        view.isClickBlocked = true;
        shake.onShake();
        assertEquals(0, clicks.size());

        view.isClickBlocked = false;
        Locale.setDefault(Locale.CHINA);
        // Under the China locale an invisible view gets no click and a visible one does; under the
        // US locale visibility is not checked, so the invisible view still clicks.
        view.setVisibility(android.view.View.INVISIBLE);
        shake.onShake();
        assertEquals(0, clicks.size());
        view.setVisibility(android.view.View.VISIBLE);
        shake.onShake();
        assertEquals(1, clicks.size());

        Locale.setDefault(Locale.US);
        view.setVisibility(android.view.View.INVISIBLE);
        shake.onShake();
        assertEquals(2, clicks.size());
    }
}
