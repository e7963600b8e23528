/*
 * Lists customer or lead notes, each showing optional text, a creation line, a file icon and a
 * delete button. getView binds a recycled row through a view holder. It shows delete only when the
 * owner-specific permission check returns 0, and the delete button reports the note id through the
 * callback. Tapping the icon opens images in ImageViewer and PDF or DOC files through an
 * ACTION_VIEW intent, or toggles audio. All rows share one MediaPlayer, so at most one note plays.
 * playAudio and stopAudio keep that player and the icon showing pause in step.
 */
package com.melromex.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ImageViewer;
import com.melromex.helper.CustomImageView;
import com.melromex.callbacks.TextChangeCallback;
import com.melromex.model.CustomerNotes;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.io.IOException;
import java.util.List;

public class CustomerNotesAdapter extends BaseAdapter {
    /**
     * Chooses which permission string getView checks before showing the delete button.
     */
    public static enum NoteOwner {CUSTOMER, LEAD}

    private List<CustomerNotes> notes;
    private Activity activity;
    /**
     * Remembers, per position, whether each note's text is expanded; ExpandableTextView reads and
     * updates it so the state survives row recycling.
     */
    private final SparseBooleanArray expandStates;
    /**
     * Receives the note id through onTextChanged when delete is tapped; may be null, in which case
     * the tap only stops audio.
     */
    private TextChangeCallback deleteListener;
    /**
     * The single shared player: non-null exactly while a note is playing, after a successful
     * playAudio and until stopAudio.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The icon last switched to pause by playAudio. stopAudio does not clear it, so the audio tap
     * handler can compare against it right after stopping.
     */
    private ImageView playingImageView;
    private NoteOwner ownerType;

    /**
     * Caches row subviews in the row's tag so recycled rows skip findViewById.
     */
    private class NoteViewHolder {
        CustomImageView fileIcon;
        ImageView deleteButton;
        ExpandableTextView noteText;
        FontTextView dateText;
        RelativeLayout dateLayout;
        RelativeLayout textLayout;

        NoteViewHolder(View rootView) {
            fileIcon = (CustomImageView) rootView.findViewById(R.id.iv_file);
            deleteButton = (ImageView) rootView.findViewById(R.id.iv_delete);
            noteText = (ExpandableTextView)rootView.findViewById(R.id.expand_text_view);
            dateText = (FontTextView) rootView.findViewById(R.id.tv_date);
            dateLayout = (RelativeLayout) rootView.findViewById(R.id.rl_date);
            textLayout = (RelativeLayout) rootView.findViewById(R.id.rl_text);
        }
    }

    /**
     * Keeps the notes list, activity, delete callback and owner type; the expand-state map starts
     * empty.
     */
    public CustomerNotesAdapter(List<CustomerNotes> notes, Activity mActivity,
                                TextChangeCallback mniListener, NoteOwner ownerType) {
        this.notes = notes;
        TrackApplication trackApplication = (TrackApplication) mActivity.getApplicationContext();
        this.activity = mActivity;
        expandStates = new SparseBooleanArray();
        deleteListener = mniListener;
        this.ownerType = ownerType;
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public CustomerNotes getItem(int position) {
        return notes.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CustomerNotes note = getItem(position);

        NoteViewHolder holder;

        // Inflates a new row with its holder only when there is no recycled view; otherwise the
        // holder stored in the tag is reused, so every field below must be set on both paths.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.customer_notes_item, parent, false);
            holder = new NoteViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (NoteViewHolder) convertView.getTag();
        }
        if (note.getNote() != null) {
            holder.textLayout.setVisibility(View.VISIBLE);
            // Passing the shared state map and position lets the text restore its expanded or
            // collapsed state for this note.
            holder.noteText.setText(note.getNote(), expandStates, position);
        } else {
            holder.textLayout.setVisibility(View.GONE);
        }
        if (note.getCreated() != null) {
            holder.dateLayout.setVisibility(View.VISIBLE);
            // With an author the line reads created followed by the author in parentheses; without
            // one, only the created value is shown.
            if (note.getCreatedBy() == null){
                holder.dateText.setText(note.getCreated());
            } else {
                holder.dateText.setText(note.getCreated() + " (" + note.getCreatedBy() + ")");
            }
        } else {
            holder.dateLayout.setVisibility(View.GONE);
        }
        // the delete button is shown only when the permission check returns 0
        boolean hasDeletePermission = false;
        // A null ownerType matches neither branch, leaving delete hidden.
        if (ownerType == NoteOwner.CUSTOMER &&
                AppUtils.checkPermission(activity,
                        activity.getResources().getString(R.string.customer_notes_delete)) == 0){
            hasDeletePermission = true;
        } else if (ownerType == NoteOwner.LEAD &&
                AppUtils.checkPermission(activity,
                        activity.getResources().getString(R.string.lead_notes_delete)) == 0){
            hasDeletePermission = true;
        }
        if(hasDeletePermission) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops any playing note first, so its pause icon is reset before the listener
                    // runs.
                    stopAudio();
                    if (deleteListener != null) {
                        deleteListener.onTextChanged(note.getId());
                    }
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        // A final copy of the holder so the click listener below can reach this row's icon.
        final NoteViewHolder viewHolderFinal = holder;

        holder.fileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both attachment and type must be present; otherwise the tap does nothing. Type
                // strings are matched exactly and are case-sensitive.
                if (note.getAttachment() != null && note.getType() != null) {
                    if (note.getType().equals("IMAGE")) {
                        stopAudio();
                        Intent intent = new Intent(activity, ImageViewer.class);
                        intent.putExtra("data", note.getAttachment());
                        activity.startActivity(intent);
                    } else if (note.getType().equals("PDF")) {
                        stopAudio();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Lets the receiving viewer read the attachment URI.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(Uri.parse(note.getAttachment()), "application/pdf");
                            activity.startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                            ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLocalizedText(activity, activity.getResources()
                                    .getString(R.string.no_doc_viewer_found)), Toast.LENGTH_SHORT);
                        }
                    } else if (note.getType().equals("DOC")) {
                        stopAudio();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(Uri.parse(note.getAttachment()), "application/msword");
                            activity.startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                            ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLocalizedText(activity, activity.getResources()
                                    .getString(R.string.no_doc_viewer_found)), Toast.LENGTH_SHORT);
                        }
                    } else if (note.getType().equals("AUDIO")) {
                        // a tap on the playing note only stops it
                        if (mediaPlayer != null) {
                            stopAudio();
                            // Rows are recycled, so the comparison is by icon view rather than by
                            // note. Example: note A is playing and B is tapped; A stops and its
                            // icon returns to play, then B starts. Tapping A again only stops it.
                            if (viewHolderFinal.fileIcon != playingImageView) {
                                playAudio(note.getAttachment(), viewHolderFinal.fileIcon);
                            }

                        } else {
                            playAudio(note.getAttachment(), viewHolderFinal.fileIcon);
                        }
                    }
                }
            }
        });

        // Picks a type-specific placeholder. IMAGE, PDF, DOC and AUDIO show the icon; any other
        // type, or no type, hides it.
        if (note.getType() != null) {
            Drawable placeholder = this.activity.getResources().getDrawable(R.drawable.ic_file_attach);
            if (note.getType().equals("IMAGE")) {
                placeholder = this.activity.getResources().getDrawable(R.drawable.ic_image_file);
            } else if (note.getType().equals("PDF")) {
                placeholder = this.activity.getResources().getDrawable(R.drawable.ic_pdf_file);
            } else if (note.getType().equals("DOC")) {
                placeholder = this.activity.getResources().getDrawable(R.drawable.ic_word_file);
            }else if (note.getType().equals("AUDIO")) {
                placeholder = this.activity.getResources().getDrawable(R.drawable.ic_play);
            }

            if (note.getType().equals("IMAGE") || note.getType().equals("PDF")
                    || note.getType().equals("DOC") || note.getType().equals("AUDIO")) {
                holder.fileIcon.setVisibility(View.VISIBLE);
                if (note.getAttachment() != null) {
                    // Loads the attachment into the icon, scaled to fit and centre-cropped,
                    // showing the placeholder until the load completes.
                    RequestCreator request = Picasso.with(this.activity).load(note.getAttachment());
                    request.fit();
                    request.centerCrop();
                    request.placeholder(placeholder);
                    request.into(holder.fileIcon);
                } else {
                    // Cancelling any pending load stops an earlier row's image from arriving in
                    // this recycled icon after the placeholder is set.
                    Picasso.with(this.activity).cancelRequest(holder.fileIcon);
                    holder.fileIcon.setImageDrawable(placeholder);
                }
            } else {
                holder.fileIcon.setVisibility(View.GONE);
            }
        } else {
            holder.fileIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Creates a fresh player for the URL. If setting the source or preparing throws IOException,
     * the player is released and nulled, and the icon and playingImageView stay as they were.
     * prepare() is synchronous, so start() can follow directly.
     */
    private void playAudio(String url, ImageView voiceNoteImageView) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(activity, Uri.parse(url));
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.start();
        // Recorded only after playback starts, so a failed attempt never becomes the playing icon.
        playingImageView = voiceNoteImageView;
        voiceNoteImageView.setImageDrawable(activity.getResources()
                .getDrawable(R.drawable.ic_pause));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does nothing when no player exists. Otherwise it stops, resets and releases the player, then
     * nulls it so the next tap creates a new one, and puts the play icon back on the last playing
     * view.
     */
    public void stopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            if (playingImageView != null) {
                playingImageView.setImageDrawable(activity.getResources()
                        .getDrawable(R.drawable.ic_play));
            }
        }
    }
}
