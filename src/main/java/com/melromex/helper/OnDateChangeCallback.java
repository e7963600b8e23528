/*
 * Receives the on-change API response for a date field sent by DateSetHandler. It fills the
 * dependent text fields named in the response. Then it stores the picked date, saves drafts and
 * recomputes formulas, the same steps DateSetHandler takes when no API is configured. A response
 * that arrives with a non-null RequestInfo causes no change at all.
 */
package com.melromex.helper;

import android.content.Context;
import android.view.View;

import com.melromex.commons.RequestInfo;
import com.melromex.network.listener.OnChangeView;
import com.melromex.model.Draft;
import com.melromex.model.FormDetails;
import com.melromex.response.IdValue;
import com.melromex.response.OnChangeResponse;
import com.melromex.trackwick.R;
import com.melromex.views.AutoValidationEditText;

import java.util.Calendar;

class OnDateChangeCallback implements OnChangeView {
    final DateSetHandler owner;
    final Calendar calendar;

    OnDateChangeCallback(DateSetHandler owner, Calendar calendar) {
        this.owner = owner;
        this.calendar = calendar;
    }

    @Override
    public void onChangeResponse(OnChangeResponse response, RequestInfo requestInfo) {
        if (requestInfo == null) {
            // Fill the dependent text fields returned by the on-change API
            for (IdValue item : response.getDependValues()) {
                FormDetails dependDetails = (FormDetails) owner.detailsMap.get(item.getId());
                // Only ids found in the details map with type "text" are filled; all others are
                // skipped.
                if (dependDetails == null || !dependDetails.getType().equals("text"))
                    continue;

                // The edit text is looked up inside the field's layout. If the layout or the view
                // is missing, the value is neither shown nor saved.
                View layout = owner.renderer.fieldLayouts.get(item.getId());
                if (layout != null) {
                    AutoValidationEditText tv =
                            (AutoValidationEditText) layout.findViewById(R.id.et_right_text);
                    if (tv != null) {
                        tv.setText(item.getValue());

                        owner.values.put(item.getId(), tv);
                        owner.renderer.saveDraft(owner.renderer.keyPrefix + item.getId(),
                                new Draft(item.getValue()), item.getId(), owner.values, owner.detailsMap);
                    }
                }
            }

            // Same split as DateSetHandler: "day" keeps the formatted date, and other types keep
            // the epoch millis of the calendar the request was sent with.
            if (owner.dateType.equals("day")) {
                owner.values.put(owner.key, DateFormats.dateFormat.format(calendar.getTime()));
                owner.renderer.saveDraft(owner.renderer.keyPrefix + owner.key,
                        new Draft(DateFormats.dateFormat.format(calendar.getTime())), owner.key, owner.values, owner.detailsMap);
            } else {
                owner.values.put(owner.key, calendar.getTimeInMillis());
                owner.renderer.saveDraft(owner.renderer.keyPrefix + owner.key,
                        new Draft(String.valueOf(calendar.getTimeInMillis())), owner.key, owner.values, owner.detailsMap);
            }
            owner.renderer.computeFormulas(owner.key, owner.values);
        }
    }

    @Override
    public Context getContext() {
        return owner.renderer.activity;
    }
}
