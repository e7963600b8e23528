/*
 * Stand-in for broakenmedia's MultiContactPicker, which no registry here serves: builds and
 * starts the contact picker screen for a fragment, and reads the chosen contacts from its result.
 */
package com.wafflecopter.multicontactpicker;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class MultiContactPicker {

    public static final int CHOICE_MODE_MULTIPLE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int LOAD_ASYNC = 0;
    public static final int LOAD_SYNC = 1;
    static final String EXTRA_BUILDER = "builder";
    static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    /** The chosen contacts, empty when there is no result. */
    @SuppressWarnings("unchecked")
    public static List<ContactResult> obtainResult(Intent data) {
        Object result = data == null ? null : data.getSerializableExtra(EXTRA_RESULT_SELECTION);
        return result == null ? new ArrayList<ContactResult>() : (List<ContactResult>) result;
    }

    public static class Builder implements java.io.Serializable {

        private final transient Fragment fragment;
        int theme;
        boolean hideScrollbar = false;
        boolean showTrack = true;
        /** The library's search and fast-scroll colours; the platform list here has none to set. */
        Integer searchIconColor;
        int handleColor, bubbleColor, bubbleTextColor;
        int choiceMode = CHOICE_MODE_MULTIPLE;
        String titleText = "Select Contacts";
        int loadingMode = LOAD_ASYNC;
        LimitColumn columnLimit = LimitColumn.NONE;
        Integer animationOpenEnter, animationOpenExit, animationCloseEnter, animationCloseExit;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder hideScrollbar(boolean hide) {
            hideScrollbar = hide;
            return this;
        }

        public Builder showTrack(boolean show) {
            showTrack = show;
            return this;
        }

        public Builder searchIconColor(Integer color) {
            searchIconColor = color;
            return this;
        }

        public Builder setChoiceMode(int mode) {
            choiceMode = mode;
            return this;
        }

        public Builder handleColor(int color) {
            handleColor = color;
            return this;
        }

        public Builder bubbleColor(int color) {
            bubbleColor = color;
            return this;
        }

        public Builder bubbleTextColor(int color) {
            bubbleTextColor = color;
            return this;
        }

        public Builder setTitleText(String text) {
            titleText = text;
            return this;
        }

        public Builder setLoadingType(int mode) {
            loadingMode = mode;
            return this;
        }

        public Builder limitToColumn(LimitColumn limit) {
            columnLimit = limit;
            return this;
        }

        public Builder setActivityAnimations(Integer openEnter, Integer openExit, Integer closeEnter, Integer closeExit) {
            animationOpenEnter = openEnter;
            animationOpenExit = openExit;
            animationCloseEnter = closeEnter;
            animationCloseExit = closeExit;
            return this;
        }

        /** The chosen contacts arrive in the fragment's onActivityResult under the request code. */
        public void showPickerForResult(int requestCode) {
            Intent intent = new Intent(fragment.requireContext(), MultiContactPickerActivity.class);
            intent.putExtra(EXTRA_BUILDER, this);
            fragment.startActivityForResult(intent, requestCode);
            if (animationOpenEnter != null && animationOpenExit != null) {
                fragment.requireActivity().overridePendingTransition(animationOpenEnter, animationOpenExit);
            }
        }
    }
}
