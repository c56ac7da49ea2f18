// Stand-in for the MBridge ad SDK's native end card (the SDK is not served): the view shown after
// a video ad, holding the state that its callbacks MBridgeNativeEndCardView$6, $10, $11 and $13
// (in src/main) read and set. A template's views are found by their tags; clicks are reported to
// the host's EndCardClickListener. No anonymous classes here: javac would number them $1, $2...
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mbridge.msdk.foundation.entity.CampaignEx;

public class MBridgeNativeEndCardView extends FrameLayout {
    public static final String CTA_TAG = "cta";
    public static final String IMAGE_TAG = "image";
    public static final String BLUR_TAG = "blur";
    static final int CLICK_CTA = 1;

    public interface EndCardClickListener {
        void onEndCardClick(int clickType, float x, float y);
    }

    CampaignEx campaign;
    EndCardClickListener clickListener;
    boolean templateRenderSucc;
    boolean isDynamicTemplate;
    boolean isClickBlocked;
    boolean isShakeEnabled;
    float clickX;
    float clickY;
    View ctaView;
    ImageView imageView;
    ImageView blurBackgroundView;
    Bitmap blurredBitmap;

    public MBridgeNativeEndCardView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        clickX = event.getRawX();
        clickY = event.getRawY();
        return super.dispatchTouchEvent(event);
    }

    boolean ctaViewCanGet(View view, boolean rendered) {
        return rendered && view != null && findCtaView(view) != null;
    }

    private View findCtaView(View template) {
        return template.findViewWithTag(CTA_TAG);
    }

    /** Uses the rendered template's own image views, and its CTA (already taken) for clicks. */
    void setupTemplateView() {
        imageView = findViewWithTag(IMAGE_TAG);
        blurBackgroundView = findViewWithTag(BLUR_TAG);
        ctaView.setOnClickListener(v -> click(CLICK_CTA));
    }

    /** Replaces whatever was added with the plain layout: blurred background, image and a CTA. */
    void setupDefaultView() {
        removeAllViews();
        blurBackgroundView = new ImageView(getContext());
        blurBackgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        blurBackgroundView.setBackgroundColor(Color.DKGRAY);
        addView(blurBackgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView = new ImageView(getContext());
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Button cta = new Button(getContext());
        cta.setText("Install");
        addView(cta, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        ctaView = cta;
        ctaView.setOnClickListener(v -> click(CLICK_CTA));
    }

    /** A cheap blur: the bitmap shrunk eight times, which the background view scales back up. */
    Bitmap blurBitmap(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 8),
                Math.max(1, bitmap.getHeight() / 8), true);
    }

    /** Under China's rules a shake may only click an end card that is on screen. */
    boolean checkChinaShakeState() {
        return !isShown();
    }

    private void click(int clickType) {
        if (clickListener != null) clickListener.onEndCardClick(clickType, clickX, clickY);
    }

    static View access$30600(MBridgeNativeEndCardView view, View template) {
        return view.findCtaView(template);
    }

    /** Blurs the loaded image off the UI thread for the background view. */
    static void access$32700(MBridgeNativeEndCardView view, Bitmap bitmap) {
        new Thread(new MBridgeNativeEndCardView$13(view, bitmap)).start();
    }

    static void access$32800(MBridgeNativeEndCardView view, int clickType) {
        view.click(clickType);
    }
}
