/*
 * Feeds a RecyclerView chat list from a caller-owned list of Message2 items. getItemViewType sorts
 * each message into one of nine view types by placeholder flag, rating, survey, sender and
 * attachment. onCreateViewHolder inflates the layout mapped to that type and builds the matching
 * holder, and onBindViewHolder fills it in. Sent photo and sent video holders are also remembered
 * per message, so refreshItem can later rewrite just their time label, posting the change to the
 * UI thread and throttling repeated calls. The holders start viewer activities, send survey
 * ratings through ServerApiHelper and offer copy-link context menus built from the URLs found at
 * bind time.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ImageUtilities;
import app.util.Utilities2;
import ui.TextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends RecyclerView.Adapter {
    // View types of the message list
    private static final int TypeDateTitle = 1;
    /**
     * The values are grouped by tens: 1 to 3 for special rows, 10 to 12 for messages the client
     * sent and 20 to 22 for received ones. Each one must have an entry in layoutIdByViewType, or
     * onCreateViewHolder returns null for it.
     */
    private static final int TypeAskRating = 2;
    private static final int TypeChatSurvey = 3;
    private static final int TypeSentText = 10;
    private static final int TypeSentPhoto = 11;
    private static final int TypeSentVideo = 12;
    private static final int TypeReceivedText = 20;
    private static final int TypeReceivedPhoto = 21;
    private static final int TypeReceivedVideo = 22;

    /**
     * Used as the loop bound for wiring the star buttons, so it has to match the five buttons that
     * ChatSurveyHolder collects.
     */
    private static final int MessageSentStarCount = 5;

    /**
     * Used for resources and for starting the app store, photo and video activities from click
     * handlers.
     */
    private Context context;
    private HelpchatterActivity activity;
    /**
     * The caller's list is kept by reference, not copied. Changes the caller makes are seen on the
     * next bind, but the RecyclerView only redraws after a notify call.
     */
    private List<Message2> items;
    private Map<Integer, Integer> layoutIdByViewType;
    /**
     * Sent photo and sent video rows only, so refreshItem can find the live holder of a message
     * without a position lookup.
     */
    private Map<Message2, RecyclerView.ViewHolder> holdersByMessage;
    /**
     * Time in SystemClock.elapsedRealtime milliseconds of the last refresh that was let through; 0
     * means none has happened yet.
     */
    private long lastRefreshTime;

    /**
     * Both list-related maps are built here, so every view type has a layout before the
     * RecyclerView asks for its first holder.
     */
    public MessageListAdapter(Context context, HelpchatterActivity activity, List<Message2> list) {
        this.context = context;
        this.activity = activity;
        items = list;
        lastRefreshTime = 0;
        holdersByMessage = new HashMap<>();

        layoutIdByViewType = new HashMap<>();
        layoutIdByViewType.put(TypeDateTitle, R.layout.item_date_title);
        layoutIdByViewType.put(TypeAskRating, R.layout.item_ask_rating);
        layoutIdByViewType.put(TypeChatSurvey, R.layout.item_chat_survey);
        layoutIdByViewType.put(TypeSentText, R.layout.item_message_sent);
        layoutIdByViewType.put(TypeSentPhoto, R.layout.item_image_sent);
        layoutIdByViewType.put(TypeSentVideo, R.layout.item_video_sent);
        layoutIdByViewType.put(TypeReceivedText, R.layout.item_message_received);
        layoutIdByViewType.put(TypeReceivedPhoto, R.layout.item_image_received);
        layoutIdByViewType.put(TypeReceivedVideo, R.layout.item_video_received);
    }

    /**
     * Rewrites the time label of an on-screen sent photo or video. With onlyUpdateTitle it shows
     * the processing text and always runs; otherwise it is dropped if the last accepted call was
     * under 1000 ms ago. For example, calls at 5000 ms and 5600 ms: the second returns early. A
     * dropped call is not queued, so its label waits for the next accepted call or a rebind.
     */
    public void refreshItem(Message2 message, boolean onlyUpdateTitle) {
        if (lastRefreshTime != 0 && !onlyUpdateTitle) {
            long diff = SystemClock.elapsedRealtime() - lastRefreshTime;
            if (diff < 1000) return;
        }
        // Title-only calls also reset the clock, so a normal update that follows within a second
        // of one is skipped.
        lastRefreshTime = SystemClock.elapsedRealtime();

        // The view changes are posted to the UI thread, so callers may invoke this from a
        // background thread. The lookup is done inside the posted block and sees the map as it is
        // when the block runs.
        HelpchatterActivity.getActivity().runOnUiThread(() -> {
            // These checks follow the same order as the sent branch of getItemViewType. The cast
            // therefore matches the holder stored for this message, as long as the message's image
            // and video state has not changed since it was bound.
            if (message.hasImage()) {
                PhotoSentHolder photoSentHolder = (PhotoSentHolder) holdersByMessage.get(message);
                // A null holder means this message was never bound or its row now shows another
                // message, so there is nothing to update.
                if (photoSentHolder != null) {
                    photoSentHolder.updateProgress(message, onlyUpdateTitle);
                }
            } else if (message.hasVideoAttachment() || message.hasVideo()) {
                VideoSentHolder videoSentHolder = (VideoSentHolder) holdersByMessage.get(message);
                if (videoSentHolder != null) {
                    videoSentHolder.updateProgress(message, onlyUpdateTitle);
                }
            }
        });
    }

    /**
     * The row count always equals the size of the shared list, including placeholder, rating and
     * survey rows.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The order of the checks decides the type when a message matches several tests. A placeholder
     * always becomes a date title, even if it also carries a rating. A rating beats a survey, and
     * both beat the sender checks.
     */
    @Override
    public int getItemViewType(int position) {
        Message2 m = items.get(position);
        if (m.isPlaceholderMessage()) {
            return TypeDateTitle;
        } else if (m.hasRating()) {
            return TypeAskRating;
        } else if (m.hasChatSurvey()) {
            return TypeChatSurvey;
        } else if (m.getSource() == Message2.MessageSource.Client) {
            if (m.hasImage()) {
                return TypeSentPhoto;
            } else if (m.hasVideoAttachment() || m.hasVideo()) {
                return TypeSentVideo;
            } else {
                return TypeSentText;
            }
        } else {
            if (m.hasImage()) {
                return TypeReceivedPhoto;
            } else if (m.hasVideo()) {
                return TypeReceivedVideo;
            } else {
                return TypeReceivedText;
            }
        }
    }

    /**
     * The holder's own view type picks the cast instead of recomputing the type from the message.
     * This keeps the cast in step with the holder class that onCreateViewHolder built for that
     * type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Message2 m = items.get(position);
        switch (holder.getItemViewType()) {
            case TypeDateTitle:
                ((DateTitleHolder) holder).bind(m);
                break;
            case TypeAskRating:
                ((AskRatingHolder) holder).bind(m);
                break;
            case TypeChatSurvey:
                ((ChatSurveyHolder) holder).bind(m);
                break;
            case TypeSentText:
                ((TextSentHolder) holder).bind(m);
                break;
            case TypeSentPhoto:
                // Only sent photos and sent videos are recorded, because refreshItem only looks
                // these two types up. An entry is overwritten whenever the same message is bound
                // again, and a recycled holder's entry for its earlier message is removed first.
                holdersByMessage.values().remove(holder);
                holdersByMessage.put(m, holder);
                ((PhotoSentHolder) holder).bind(m);
                break;
            case TypeSentVideo:
                holdersByMessage.values().remove(holder);
                holdersByMessage.put(m, holder);
                ((VideoSentHolder) holder).bind(m);
                break;
            case TypeReceivedText:
                ((ReceivedTextHolder) holder).bind(m);
                break;
            case TypeReceivedPhoto:
                ((PhotoMessageHolder) holder).bind(m);
                break;
            // Received videos are bound with TextMessageHolder, which shows the text or link next
            // to a video thumbnail.
            case TypeReceivedVideo:
                ((TextMessageHolder) holder).bind(m);
                break;
        }
    }

    /**
     * Returns null for any view type that has no layout entry or no matching case; the layout map
     * is checked first so nothing is inflated for it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (!layoutIdByViewType.containsKey(viewType)) {
            return null;
        }
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false for attachToRoot lets the RecyclerView attach the row itself, while the
        // parent still supplies the layout parameters.
        final View view = inflater.inflate(layoutIdByViewType.get(viewType), parent, false);
        switch (viewType) {
            case TypeDateTitle:
                return new DateTitleHolder(view);
            case TypeAskRating:
                return new AskRatingHolder(view);
            case TypeChatSurvey:
                // Only the survey holder needs the activity, because its star and new-conversation
                // clicks call refreshMessage on it.
                ChatSurveyHolder chatSurveyHolder = new ChatSurveyHolder(view);
                chatSurveyHolder.setActivity(activity);
                return chatSurveyHolder;
            case TypeSentText:
                return new TextSentHolder(view);
            case TypeSentPhoto:
                return new PhotoSentHolder(view);
            case TypeSentVideo:
                return new VideoSentHolder(view);
            case TypeReceivedText:
                return new ReceivedTextHolder(view);
            case TypeReceivedPhoto:
                return new PhotoMessageHolder(view);
            case TypeReceivedVideo:
                return new TextMessageHolder(view);
            default:
                return null;
        }
    }

    private class DateTitleHolder extends RecyclerView.ViewHolder {
        TextView dateText;

        DateTitleHolder(View v) {
            super(v);
            dateText = v.findViewById(R.id.text_date_title);
        }

        /**
         * The date comes from the placeholder message's timestamp and is formatted by Utilities2.
         */
        void bind(Message2 m) {
            dateText.setText(Utilities2.getInstance().formatDate(m.getTimestamp()));
        }
    }

    private class AskRatingHolder extends RecyclerView.ViewHolder {
        TextView bodyText;
        Button reviewButton;

        AskRatingHolder(View v) {
            super(v);
            bodyText = v.findViewById(R.id.text_message_body);
            reviewButton = v.findViewById(R.id.button_review);
        }

        /**
         * The body is read back from the TextView and the {app_name} token is replaced there.
         * After the first bind the token is gone, so a rebind of the same view leaves the text as
         * it is. A rating of 1 gets the blue button; any other value gets a gray button with the
         * camera-icon text color.
         */
        void bind(Message2 m) {
            Helpchatter h = Helpchatter.getInstance();
            String appName = h.getAppName();
            String s = bodyText.getText().toString();
            s = s.replace("{app_name}", appName);
            bodyText.setText(s);
            if (m.getRating() == 1) {
                reviewButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
            } else {
                Resources resources = context.getResources();
                int textColor = resources.getColor(R.color.colorCameraIcon);
                reviewButton.setTextColor(textColor);
                reviewButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
            }
            // The click first checks for an empty store link; in that case it logs and does
            // nothing else, so the rating is not changed.
            View.OnClickListener listener = view -> {
                Helpchatter helpchatter = Helpchatter.getInstance();
                String appStoreLink = helpchatter.getAppStoreLink();
                if (appStoreLink.isEmpty()) {
                    helpchatter.logError("MessageListAdapter.AskRatingMessageHolder: Open app store error! appStoreLink=null");
                    return;
                }

                // The _default_rating event is tagged only while the rating is still 1. Later
                // clicks, after it becomes 2, open the store without tagging again.
                if (m.getRating() == 1) {
                    ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
                }

                // Setting the rating to 2 and removing the saved copy happen before the store
                // opens. notifyDataSetChanged then rebinds every row, so this one comes back with
                // the gray button.
                m.setRating(2);
                MessageManager.getInstance().removeSavedMessage(m);
                notifyDataSetChanged();

                // ACTION_VIEW on the parsed link lets the system choose the app that handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
                context.startActivity(intent);
            };
            reviewButton.setOnClickListener(listener);
        }
    }

    private class ChatSurveyHolder extends RecyclerView.ViewHolder {
        /**
         * Set through setActivity right after construction. A holder created any other way would
         * leave it null for the click handlers.
         */
        HelpchatterActivity activity;
        List<ImageButton> starButtons;
        TextView bodyText;
        TextView resultText;
        Button feedbackButton;
        Space spacer;
        ConstraintLayout rateUsLayout;
        Button rateUsButton;
        Button newConversationButton;

        ChatSurveyHolder(View v) {
            super(v);
            starButtons = new ArrayList<>();
            bodyText = v.findViewById(R.id.text_message_body);
            // The buttons are added in order star1 to star5. List index i is therefore the star
            // for rating i + 1, which both the click loop and the fill loop in updateStars rely
            // on.
            starButtons.add(v.findViewById(R.id.button_star1));
            starButtons.add(v.findViewById(R.id.button_star2));
            starButtons.add(v.findViewById(R.id.button_star3));
            starButtons.add(v.findViewById(R.id.button_star4));
            starButtons.add(v.findViewById(R.id.button_star5));
            resultText = v.findViewById(R.id.text_star_result);
            feedbackButton = v.findViewById(R.id.button_feedback);
            spacer = v.findViewById(R.id.space_conversation);
            rateUsLayout = v.findViewById(R.id.layout_rate_us);
            rateUsButton = v.findViewById(R.id.button_rate_us);
            newConversationButton = v.findViewById(R.id.button_new_conversation);
        }

        public void setActivity(HelpchatterActivity activity) {
            this.activity = activity;
        }

        /**
         * Each bind replaces every click listener, so the handlers always act on the message
         * currently shown in this recycled row.
         */
        void bind(Message2 m) {
            Helpchatter h = Helpchatter.getInstance();
            String appName = h.getAppName();
            String s = bodyText.getText().toString();
            s = s.replace("{app_name}", appName);
            bodyText.setText(s);
            updateStars(m);

            for (int i = 0; i < MessageSentStarCount; i++) {
                final int rating = i + 1;
                ImageButton button = starButtons.get(i);
                button.setOnClickListener(view -> {
                    // Stars are locked once the survey is marked shown. Until then the user can
                    // change the rating and it is sent again on each tap.
                    if (m.isSurveyShown()) return;

                    m.setChatSurvey(rating);
                    // The row is refreshed before the server replies, so the stars change at once.
                    // A failed request is only logged, and the local rating stays as chosen.
                    activity.refreshMessage(m);

                    ServerApiHelper.getInstance().ratingConversation(m.getChatSurvey(), m.getTimestamp(), (success, data) -> {
                        if (!success) {
                            Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: buttonStarListener failed! chatSurvey=" + m.getChatSurvey() + ",data=" + data);
                        }
                    });
                });
            }

            rateUsButton.setOnClickListener(view -> {
                Helpchatter helpchatter = Helpchatter.getInstance();
                String appStoreLink = helpchatter.getAppStoreLink();
                if (appStoreLink.isEmpty()) {
                    helpchatter.logError("MessageListAdapter.ChatSurveyHolder: Open app store error! appStoreLink=null");
                    return;
                }

                // The event is tagged only while the survey is not yet marked shown; the store
                // opens in both cases.
                if (!m.isSurveyShown()) {
                    ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
                context.startActivity(intent);
            });

            // Shared by the feedback and new-conversation buttons, and acts only once per message.
            // markSurveyShown runs before the request, so a second tap is ignored even while the
            // first is still in flight. The row is refreshed only on success; after a failure the
            // survey stays marked shown and the buttons keep their old colors until the next
            // rebind.
            View.OnClickListener newConversationButtonListener = view -> {
                if (!m.isSurveyShown()) {
                    m.markSurveyShown();

                    ServerApiHelper.getInstance().ratingConversation(m.getChatSurvey(), m.getTimestamp(), (success, data) -> {
                        if (!success) {
                            Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: newConversationButtonListener failed! chatSurvey=" + m.getChatSurvey() + ",data=" + data);
                        } else {
                            activity.refreshMessage(m);
                        }
                    });
                }
            };
            feedbackButton.setOnClickListener(newConversationButtonListener);
            newConversationButton.setOnClickListener(newConversationButtonListener);
        }

        /**
         * Sets the result text, button visibility, star images and button colors from the
         * message's survey flags. Values 1 to 5 each get their own layout. Any value other than 1
         * to 5 or 8 leaves visibility as the previous bind set it.
         */
        void updateStars(Message2 m) {
            Utilities2 u = Utilities2.getInstance();
            int rating = m.getChatSurveyFlags();
            // 8 is handled like having no stars: every optional part is hidden, and n below
            // becomes 0 so all stars are drawn empty.
            if (rating == 8) {
                resultText.setVisibility(View.GONE);
                feedbackButton.setVisibility(View.GONE);
                spacer.setVisibility(View.GONE);
                rateUsLayout.setVisibility(View.GONE);
            } else if (rating == 1 || rating == 2) {
                resultText.setVisibility(View.VISIBLE);
                resultText.setText(u.getString(R.string.hc_chat_survey_star1_2));
                feedbackButton.setVisibility(View.VISIBLE);
                spacer.setVisibility(View.VISIBLE);
                rateUsLayout.setVisibility(View.GONE);
            } else if (rating == 3 || rating == 4 || rating == 5) {
                resultText.setVisibility(View.VISIBLE);
                resultText.setText(u.getString(R.string.hc_chat_survey_star3_4_5));
                feedbackButton.setVisibility(View.GONE);
                if (rating == 3 || rating == 4) {
                    spacer.setVisibility(View.GONE);
                } else {
                    spacer.setVisibility(View.VISIBLE);
                }
                if (rating == 5) {
                    rateUsLayout.setVisibility(View.VISIBLE);
                } else {
                    rateUsLayout.setVisibility(View.GONE);
                }
            }

            // Stars with an index below n are filled. For example, rating 3 gives n = 3, so
            // indexes 0, 1 and 2 are filled and 3 and 4 are empty.
            int n = rating == 8 ? 0 : rating;
            for (int i = 0; i < starButtons.size(); i++) {
                ImageButton button = starButtons.get(i);
                int imageId = i < n ? R.drawable.star_rate_filled : R.drawable.star_rate_empty;
                button.setImageResource(imageId);
            }

            // After the survey is marked shown, both buttons turn gray with camera-icon text;
            // before that they are blue with star-colored text.
            boolean shown = m.isSurveyShown();
            Resources resources = context.getResources();
            int textColor = resources.getColor(shown ? R.color.colorCameraIcon : R.color.colorStar);
            // The feedback button is restyled only for ratings 1 and 2, the only ones where it is
            // visible.
            if (rating == 1 || rating == 2) {
                feedbackButton.setTextColor(textColor);
                int resToggle = shown ? R.drawable.rounded_rectangle_gray_button : R.drawable.rounded_rectangle_blue_button;
                feedbackButton.setBackgroundResource(resToggle);
            }

            newConversationButton.setTextColor(textColor);
            int resToggle = shown ? R.drawable.rounded_rectangle_gray_button : R.drawable.rounded_rectangle_blue_button;
            newConversationButton.setBackgroundResource(resToggle);
        }
    }

    /**
     * Builds a bubble for text the client sent. It colors links white and marks pending messages
     * with an offline background and a resend icon.
     */
    private class TextSentHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        TextView bodyText;
        TextView timeText;
        ImageView resendIcon;
        /**
         * Holds the URLs found in the text at the last bind. The context menu reads it when it
         * opens, so each menu matches the message currently shown.
         */
        List<String> links;

        TextSentHolder(View v) {
            super(v);
            links = new ArrayList<>();
            bodyText = v.findViewById(R.id.text_message_body);
            timeText = v.findViewById(R.id.text_message_time);
            resendIcon = v.findViewById(R.id.image_view_resend);
            v.setOnCreateContextMenuListener(this);
        }

        void bind(Message2 m) {
            String s = m.getText();
            Utilities2 u = Utilities2.getInstance();
            bodyText.setText(u.linkify(s));
            // LinkMovementMethod is what makes the links produced by linkify respond to taps.
            bodyText.setMovementMethod(LinkMovementMethod.getInstance());
            bodyText.setLinkTextColor(Color.WHITE);
            if (m.isPending()) {
                bodyText.setBackgroundResource(R.drawable.rounded_rectangle_offline_sent);
                resendIcon.setVisibility(View.VISIBLE);
            } else {
                bodyText.setBackgroundResource(R.drawable.rounded_rectangle_sent);
                resendIcon.setVisibility(View.GONE);
            }
            // The URLs are taken from the raw text, not from the linkified one, and in the order
            // extractUrls returns them, which sets the numbering in the context menu.
            links = u.extractUrls(s);
            timeText.setText(m.getTimeLabel());
        }

        /**
         * Adds one copy item per stored URL. A single URL gets the plain copy-link label; with
         * several, each label is numbered from 1. For example, with two links the items read as
         * numbers 1 and 2. If there are no links, no items are added.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            Utilities2 u = Utilities2.getInstance();
            for (int i = 0; i < links.size(); i++) {
                String label = links.size() == 1 ?
                        u.getString(R.string.hc_message_list_copy_link)
                        : String.format(u.getString(R.string.hc_message_list_copy_link_n), i + 1);
                // The index is copied to a final local so the lambda captures this item's URL
                // index and not the loop variable.
                final int j = i;
                MenuItem item = menu.add(Menu.NONE, v.getId(), 0, label);
                item.setOnMenuItemClickListener(menuitem -> {
                    Utilities2.getInstance().copyToClipboard(links.get(j));
                    return true;
                });
            }
        }
    }

    private class PhotoSentHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        ImageButton photoButton;
        ImageView resendIcon;

        PhotoSentHolder(View v) {
            super(v);
            timeText = v.findViewById(R.id.text_message_time);
            photoButton = v.findViewById(R.id.image_message_photo);
            resendIcon = v.findViewById(R.id.image_view_resend);
        }

        /**
         * The thumbnail goes straight into the photo button. A tap hands the message to
         * PhotoViewActivity through its static pendingPhoto field, set just before the activity
         * starts, rather than through the intent.
         */
        void bind(Message2 m) {
            timeText.setText(m.getTimeLabel());
            ImageUtilities.getInstance().loadThumbnail(context, m, photoButton, 1);
            photoButton.setOnClickListener(view -> {
                Intent intent = new Intent(context, PhotoViewActivity.class);
                PhotoViewActivity.pendingPhoto = m;
                context.startActivity(intent);
            });
            if (m.isPending()) {
                resendIcon.setVisibility(View.VISIBLE);
            } else {
                resendIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Called only from refreshItem. The processing text replaces the time while
         * onlyUpdateTitle is set, and a later call without it puts the time label back.
         */
        public void updateProgress(Message2 m, boolean onlyUpdateTitle) {
            if(onlyUpdateTitle) {
                timeText.setText(R.string.hc_processing_text);
            } else {
                timeText.setText(m.getTimeLabel());
            }
        }
    }

    /**
     * Builds the row for a photo from the other side. It adds a "sender | company" name line and
     * has no pending or resend state.
     */
    private class PhotoMessageHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView nameText;
        ImageButton photoButton;

        PhotoMessageHolder(View v) {
            super(v);
            timeText = v.findViewById(R.id.text_message_time);
            nameText = v.findViewById(R.id.text_message_name);
            photoButton = v.findViewById(R.id.image_message_photo);
        }

        void bind(Message2 m) {
            timeText.setText(m.getTimeLabel());
            Helpchatter h = Helpchatter.getInstance();
            String companyName = h.getCompanyName();
            TextHolder sender = m.getSender();
            // The name line joins the sender text and the company name with a vertical bar, for
            // example "Anna | Shop".
            nameText.setText(String.format("%s | %s", sender.getText(), companyName));
            ImageUtilities.getInstance().loadThumbnail(context, m, photoButton, 1);
            photoButton.setOnClickListener(view -> {
                Intent intent = new Intent(context, PhotoViewActivity.class);
                PhotoViewActivity.pendingPhoto = m;
                context.startActivity(intent);
            });
        }
    }

    private class VideoSentHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        TextView bodyText;
        TextView timeText;
        ImageButton videoButton;
        ImageView resendIcon;
        /**
         * The thumbnail load started for the message bound last. It is kept so a rebind can cancel
         * it before the row shows another message.
         */
        ThumbnailLoadTask thumbnailTask;
        List<String> links;

        VideoSentHolder(View v) {
            super(v);
            links = new ArrayList<>();
            bodyText = v.findViewById(R.id.text_message_body);
            timeText = v.findViewById(R.id.text_message_time);
            videoButton = v.findViewById(R.id.image_message_video);
            resendIcon = v.findViewById(R.id.image_view_resend);
            v.setOnCreateContextMenuListener(this);
        }

        /**
         * A pending video shows the fixed "(video)" text, an upload icon, and no click handler or
         * links.
         */
        void bind(Message2 m) {
            Utilities2 u = Utilities2.getInstance();
            if (m.isPending()) {
                String s = "(video)";
                bodyText.setText(s);
                // A new empty list is used, so a rebind of a recycled holder does not keep
                // copy-link items from the message it showed before.
                links = new ArrayList<>();
            } else {
                String s = m.getText();
                // The literal "(video)" text is swapped for the video URL or link, so the bubble
                // shows something the user can open and copy.
                if (s.equals("(video)")) {
                    s = m.getVideoUrlOrLink();
                }
                bodyText.setText(u.linkify(s));
                links = u.extractUrls(s);
                bodyText.setMovementMethod(LinkMovementMethod.getInstance());
                bodyText.setLinkTextColor(Color.WHITE);
            }
            timeText.setText(m.getTimeLabel());
            // Cancelling the earlier load, with interruption allowed, keeps an older message's
            // thumbnail from arriving in a row that now shows a new message. The pending branch
            // below starts no new load.
            if(thumbnailTask != null)
               thumbnailTask.cancel(true);
            if (m.isPending()) {
                Resources resources = context.getResources();
                int bgColor = resources.getColor(android.R.color.background_dark);
                videoButton.setBackgroundColor(bgColor);
                // A pending video gets the system upload icon on a dark background. Clearing the
                // listener stops a tap from opening a video that is not ready.
                videoButton.setImageResource(android.R.drawable.stat_sys_upload);
                videoButton.setOnClickListener(null);
            } else {
                // THREAD_POOL_EXECUTOR lets thumbnail loads for several rows run in parallel
                // instead of one after another on AsyncTask's serial default executor.
                thumbnailTask = (ThumbnailLoadTask) (new ThumbnailLoadTask(context, videoButton))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m);
                videoButton.setOnClickListener(view -> {
                    Intent intent = new Intent(context, VideoViewActivity.class);
                    // Like the photo holders, the message is handed over through a static field
                    // set just before the activity starts.
                    VideoViewActivity.videoInfo = m;
                    context.startActivity(intent);
                });
            }
            if (m.isPending()) {
                bodyText.setBackgroundResource(R.drawable.rounded_rectangle_offline_sent);
                resendIcon.setVisibility(View.VISIBLE);
            } else {
                bodyText.setBackgroundResource(R.drawable.rounded_rectangle_sent);
                resendIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Same behavior as PhotoSentHolder.updateProgress; refreshItem picks this one for messages
         * with a video or video attachment.
         */
        public void updateProgress(Message2 m, boolean onlyUpdateTitle) {
            if(onlyUpdateTitle) {
                timeText.setText(R.string.hc_processing_text);
            } else {
                timeText.setText(m.getTimeLabel());
            }
        }

        /**
         * Same menu rules as the sent text bubble: one copy item per link from the last bind,
         * numbered only when there is more than one.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            Utilities2 u = Utilities2.getInstance();
            for (int i = 0; i < links.size(); i++) {
                String label = links.size() == 1 ?
                        u.getString(R.string.hc_message_list_copy_link)
                        : String.format(u.getString(R.string.hc_message_list_copy_link_n), i + 1);
                final int j = i;
                MenuItem item = menu.add(Menu.NONE, v.getId(), 0, label);
                item.setOnMenuItemClickListener(menuitem -> {
                    Utilities2.getInstance().copyToClipboard(links.get(j));
                    return true;
                });
            }
        }
    }

    /**
     * Builds the row for a received video. It combines linkified text, a "sender | company" name
     * line and a video thumbnail that opens VideoViewActivity.
     */
    private class TextMessageHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        TextView bodyText;
        TextView timeText;
        TextView nameText;
        ImageButton videoButton;
        ThumbnailLoadTask thumbnailTask;
        List<String> links;

        TextMessageHolder(View v) {
            super(v);
            links = new ArrayList<>();
            bodyText = v.findViewById(R.id.text_message_body);
            timeText = v.findViewById(R.id.text_message_time);
            nameText = v.findViewById(R.id.text_message_name);
            videoButton = v.findViewById(R.id.image_message_video);
            v.setOnCreateContextMenuListener(this);
        }

        void bind(Message2 m) {
            Utilities2 u = Utilities2.getInstance();
            String s = m.getText();
            // Both branches linkify and extract from s. The only difference is that the "(video)"
            // placeholder is first replaced by the video URL or link.
            if (s.equals("(video)")) {
                s = m.getVideoUrlOrLink();
                bodyText.setText(u.linkify(s));
                links = u.extractUrls(s);
            } else {
                bodyText.setText(u.linkify(s));
                links = u.extractUrls(s);
            }
            bodyText.setMovementMethod(LinkMovementMethod.getInstance());
            // Received bubbles color their links blue, while sent bubbles use white.
            bodyText.setLinkTextColor(Color.BLUE);
            timeText.setText(m.getTimeLabel());
            Helpchatter h = Helpchatter.getInstance();
            String companyName = h.getCompanyName();
            TextHolder sender = m.getSender();
            nameText.setText(String.format("%s | %s", sender.getText(), companyName));
            // Any earlier thumbnail load is cancelled before a new one starts, so only the load
            // for the current message can set the image.
            if(thumbnailTask != null)
               thumbnailTask.cancel(true);
            thumbnailTask = (ThumbnailLoadTask) (new ThumbnailLoadTask(context, videoButton))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m);
            videoButton.setOnClickListener(view -> {
                Intent intent = new Intent(context, VideoViewActivity.class);
                VideoViewActivity.videoInfo = m;
                context.startActivity(intent);
            });
        }

        /**
         * Copy items come from links stored at the last bind, one per URL, with numbered labels
         * only when there are several.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            Utilities2 u = Utilities2.getInstance();
            for (int i = 0; i < links.size(); i++) {
                String label = links.size() == 1 ?
                        u.getString(R.string.hc_message_list_copy_link)
                        : String.format(u.getString(R.string.hc_message_list_copy_link_n), i + 1);
                final int j = i;
                MenuItem item = menu.add(Menu.NONE, v.getId(), 0, label);
                item.setOnMenuItemClickListener(menuitem -> {
                    Utilities2.getInstance().copyToClipboard(links.get(j));
                    return true;
                });
            }
        }
    }

    /**
     * Static because it never uses the adapter's context or activity. It shows received text with
     * blue links and a "sender | company" name line.
     */
    private static class ReceivedTextHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        TextView bodyText;
        TextView timeText;
        TextView nameText;
        List<String> links;

        ReceivedTextHolder(View v) {
            super(v);
            links = new ArrayList<>();
            bodyText = v.findViewById(R.id.text_message_body);
            timeText = v.findViewById(R.id.text_message_time);
            nameText = v.findViewById(R.id.text_message_name);
            v.setOnCreateContextMenuListener(this);
        }

        /**
         * Unlike the video holder, the text is used as it is, with no "(video)" substitution.
         */
        void bind(Message2 m) {
            Utilities2 u = Utilities2.getInstance();
            String s = m.getText();
            bodyText.setText(u.linkify(s));
            bodyText.setMovementMethod(LinkMovementMethod.getInstance());
            bodyText.setLinkTextColor(Color.BLUE);
            links = u.extractUrls(s);
            timeText.setText(m.getTimeLabel());
            Helpchatter h = Helpchatter.getInstance();
            String companyName = h.getCompanyName();
            TextHolder sender = m.getSender();
            nameText.setText(String.format("%s | %s", sender.getText(), companyName));
        }

        /**
         * Builds the same copy-link items as the other text holders from the URLs found at the
         * last bind.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            Utilities2 u = Utilities2.getInstance();
            for (int i = 0; i < links.size(); i++) {
                String label = links.size() == 1 ?
                        u.getString(R.string.hc_message_list_copy_link)
                        : String.format(u.getString(R.string.hc_message_list_copy_link_n), i + 1);
                final int j = i;
                MenuItem item = menu.add(Menu.NONE, v.getId(), 0, label);
                item.setOnMenuItemClickListener(menuitem -> {
                    Utilities2.getInstance().copyToClipboard(links.get(j));
                    return true;
                });
            }
        }
    }
}
