/*
 * Shows a popup over the current activity with a screenshot taken when it opens, letting the user
 * open the conversation or dismiss it. The screenshot sits in a public static field that outside
 * code can read. The static isShowing and instance fields keep a second popup from being added:
 * show sets both, onCreate sets isShowing again, and onDetach clears them.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import app.util.ImageUtilities;

public class ShakePopupFragment extends Fragment
{
    public static Bitmap screenshot;
    private static ShakePopupFragment instance;
    private static boolean isShowing;

    /**
     * Frees the bitmap's pixels and clears the field, and does nothing when there is no
     * screenshot.
     */
    public static void recycleScreenshot()
    {
        if (screenshot != null) {
            screenshot.recycle();
            screenshot = null;
        }
    }

    public static void show(Activity activity)
    {
        if (isShowing) { return; }

        View decorView = activity.getWindow().getDecorView();
        int orientation = activity.getResources().getConfiguration().orientation;
        // The capture happens before the fragment is added, so the popup itself is not in the
        // image.
        screenshot = ImageUtilities.getInstance().viewToBitmap(decorView, orientation);
        if (screenshot == null) {
            Helpchatter.getInstance().logError("Helpchatter capture screen failed");
            return;
        }

        instance = new ShakePopupFragment();
        // The fragment is laid over the activity's content view under the tag "hcShakePopup".
        // Allowing state loss lets the commit go through even after the activity has saved its
        // state.
        activity.getFragmentManager().beginTransaction()
            .add(android.R.id.content, instance, "hcShakePopup")
            .commitAllowingStateLoss();
        // The flag is set right away because the commit runs later, so a second shake before
        // onCreate cannot add another popup.
        isShowing = true;
    }

    private void dismiss()
    {
        // The static instance is preferred, falling back to this fragment when it has already been
        // cleared.
        ShakePopupFragment target = (instance == null) ? this : instance;
        getActivity().getFragmentManager().beginTransaction()
            .remove(target)
            .commitAllowingStateLoss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isShowing = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_helpchatter_shake_popup, container, false);

        View viewBackground = view.findViewById(R.id.view_background);
        View viewPopup = view.findViewById(R.id.view_shake_popup);
        ImageView imageView = view.findViewById(R.id.image_view_shake_popup);
        Button sendButton = view.findViewById(R.id.button_send_image);
        Button cancelButton = view.findViewById(R.id.button_cancel);

        // The image view is left empty when no screenshot is held.
        if (screenshot != null) {
            imageView.setImageBitmap(screenshot);
        }

        viewBackground.setOnClickListener(dismissListener);
        viewPopup.setOnClickListener(v -> { /* no action, but prevent viewBackground to be triggered */ });
        // Unlike dismissListener, this keeps the screenshot field set before removing the popup.
        sendButton.setOnClickListener(v -> {
            Helpchatter.openConversation();
            dismiss();
        });
        cancelButton.setOnClickListener(dismissListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing both fields here lets the next show call go ahead.
        isShowing = false;
        instance = null;
    }

    // Declining drops the screenshot (not recycled: the popup still shows it), so the chat opened
    // later does not send it.
    View.OnClickListener dismissListener = v -> { screenshot = null; dismiss(); };
}
