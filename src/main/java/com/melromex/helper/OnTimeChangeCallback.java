/*
 * Receives the on-change API response for a date-and-time field sent by TimeSetHandler. It reaches
 * the field context through owner.owner, the DateSetHandler. Dependent text fields from the
 * response are filled and drafted. Then the picked moment is stored as epoch millis, drafted and
 * fed to computeFormulas. Only a null RequestInfo triggers any of this.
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

class OnTimeChangeCallback implements OnChangeView {
    final TimeSetHandler owner;

    final Calendar calendar;

    OnTimeChangeCallback(TimeSetHandler owner, Calendar calendar) {
        this.owner = owner;
        this.calendar = calendar;
    }

    @Override
    public void onChangeResponse(OnChangeResponse response, RequestInfo requestInfo) {
        if (requestInfo == null) {
            // Fill the dependent text fields returned by the on-change API
            for (IdValue item : response.getDependValues()) {
                FormDetails dependDetails = (FormDetails) owner.owner.detailsMap.get(item.getId());
                // Skips ids missing from the details map or whose type is not "text". A found
                // field is updated only if its layout and et_right_text view both exist.
                if (dependDetails == null || !dependDetails.getType().equals("text"))
                    continue;

                View layout = owner.owner.renderer.fieldLayouts.get(item.getId());
                if (layout != null) {
                    AutoValidationEditText tv =
                            (AutoValidationEditText) layout.findViewById(R.id.et_right_text);
                    if (tv != null) {
                        tv.setText(item.getValue());

                        owner.owner.values.put(item.getId(), tv);
                        owner.owner.renderer.saveDraft(owner.owner.renderer.keyPrefix + item.getId(),
                                new Draft(item.getValue()), item.getId(), owner.owner.values, owner.owner.detailsMap);
                    }
                }
            }
            // There is no "day" branch, because in this code TimeSetHandler is created only for
            // "date_time" fields. The stored value and the draft string are both the millis.
            owner.owner.values.put(owner.owner.key, calendar.getTimeInMillis());
            owner.owner.renderer.saveDraft(owner.owner.renderer.keyPrefix + owner.owner.key,
                    new Draft(String.valueOf(calendar.getTimeInMillis())), owner.owner.key, owner.owner.values, owner.owner.detailsMap);
            owner.owner.renderer.computeFormulas(owner.owner.key, owner.owner.values);
        }
    }

    @Override
    public Context getContext() {
        return owner.owner.renderer.activity;
    }
}
