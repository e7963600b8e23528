/*
 * Removes one entry from a grouped field's draft map after confirmation, then persists and redraws
 * the group.
 */
package com.melromex.helper;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melromex.api.listener.ResultListener;
import com.melromex.model.Draft;
import com.melromex.model.FormDetails;

import java.util.LinkedHashMap;

class ImageDetachCallback implements ResultListener {
    final FormFieldRenderer renderer;
    final LinkedHashMap draftMap;
    final String key;
    final FormDetails details;
    final LinearLayout layout;
    final ImageView imageView;

    ImageDetachCallback(FormFieldRenderer renderer, LinkedHashMap draftMap,
                        String key, FormDetails details,
                        LinearLayout layout, ImageView imageView) {
        this.renderer = renderer;
        this.draftMap = draftMap;
        this.key = key;
        this.details = details;
        this.layout = layout;
        this.imageView = imageView;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        // The map without the key is put back under the field id in groupedDetails. The whole
        // grouped draft is then saved under keyPrefix, and renderGroups redraws the layout from
        // the same map.
        draftMap.remove(key);
        renderer.groupedDetails.put(details.getId(), draftMap);
        renderer.saveDraft(renderer.self.keyPrefix, new Draft(renderer.groupedDetails), renderer.self.keyPrefix, renderer.formValues);
        renderer.renderGroups(layout, draftMap, details, imageView);
    }
}
