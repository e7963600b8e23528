/*
 * Fills a vertical container with one inflated row per AddInfoResponse, each row holding a left
 * and a right half. populateAddInfo drives the loop and passes each non-null half's InfoData to
 * bindInfoData. bindInfoData shows or hides that half's two icons and its text, depending on
 * whether each value is non-empty. Icons load asynchronously through Picasso, so they can appear
 * after the row has been added.
 */
package com.melromex.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.melromex.commons.AppUtils;
import com.melromex.model.AddInfoResponse;
import com.melromex.model.InfoData;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.List;

public class AddInfoViewHelper {

    public static void populateAddInfo(final Context context, LinearLayout container, List<AddInfoResponse> list) {
        // A null or empty list hides the container and leaves its old rows in place.
        if (list != null && !list.isEmpty()) {
            container.setVisibility(View.VISIBLE);
            // Clearing first makes a repeated call replace the rows rather than append to them, so
            // two calls with three items leave three rows, not six.
            container.removeAllViews();
            for (AddInfoResponse addInfoResponse : list) {
                View rowView = LayoutInflater.from(context).inflate(R.layout.ll_reff_add_details, null);
                RelativeLayout leftContainer = (RelativeLayout) rowView.findViewById(R.id.rl_left);
                ImageView ivLeftRight = (ImageView) rowView.findViewById(R.id.iv_left_right_icon);
                ImageView ivLeftLeft = (ImageView) rowView.findViewById(R.id.iv_left_left_icon);
                FontTextView tvLeftMid = (FontTextView) rowView.findViewById(R.id.tv_left_text);
                RelativeLayout rightContainer = (RelativeLayout) rowView.findViewById(R.id.rl_right);
                ImageView ivRightRight = (ImageView) rowView.findViewById(R.id.iv_right_right_icon);
                ImageView ivRightLeft = (ImageView) rowView.findViewById(R.id.iv_right_left_icon);
                FontTextView tvRightMid = (FontTextView) rowView.findViewById(R.id.tv_right_text);
                // A half whose data is null is not bound and keeps the visibility it was inflated
                // with.
                if (addInfoResponse.getLeft() != null) {
                    bindInfoData(leftContainer, ivLeftLeft, ivLeftRight, tvLeftMid, addInfoResponse.getLeft(), context);
                }
                if (addInfoResponse.getRight() != null) {
                    bindInfoData(rightContainer, ivRightLeft, ivRightRight, tvRightMid, addInfoResponse.getRight(), context);
                }
                container.addView(rowView);
            }
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Serves both halves, so the parameters named Left also receive the right half's views. Each
     * icon and the text is shown only when its value passes AppUtils.isNotEmpty. Otherwise it is
     * set to GONE and takes no space.
     */
    private static void bindInfoData(RelativeLayout container, ImageView ivLeftLeft, ImageView ivLeftRight
            , FontTextView tvLeftMid, InfoData data, Context context) {
        container.setVisibility(View.VISIBLE);

        if (AppUtils.isNotEmpty(data.getlIcon())) {
            ivLeftLeft.setVisibility(View.VISIBLE);
            Picasso.with(context).load(data.getlIcon()).into(ivLeftLeft);
        } else {
            ivLeftLeft.setVisibility(View.GONE);
        }
        if (AppUtils.isNotEmpty(data.getrIcon())) {
            ivLeftRight.setVisibility(View.VISIBLE);
            Picasso.with(context).load(data.getrIcon()).into(ivLeftRight);
        } else {
            ivLeftRight.setVisibility(View.GONE);
        }
        if (AppUtils.isNotEmpty(data.getText())) {
            tvLeftMid.setVisibility(View.VISIBLE);
            tvLeftMid.setText(data.getText());
        } else {
            tvLeftMid.setVisibility(View.GONE);
        }
    }

}
