/*
 * Shows the current customer's tag data as rendered form fields inside a reused workflow-entity
 * dialog layout. createView hides that layout's header and loader, shows its scroll root and
 * keeps the host references. initViews and loadData both redraw the tags from
 * customerActivity.getCustomer().
 */
package com.melromex.fragment.workflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.melromex.CallBaseActivity;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.response.CustomerGetResponse;
import com.melromex.trackwick.R;

public class TagsFragment extends BaseFragment {
    private CallBaseActivity customerActivity;
    private FragmentActivity hostActivity;
    private LinearLayout tagsLayout;
    private FormFieldRenderer tagsHelper;

    /**
     * Builds a new renderer each time, and removes the old views first so that repeated reloads do
     * not stack copies of the tags.
     */
    private void showTags(CustomerGetResponse customer) {
        tagsHelper=new FormFieldRenderer(hostActivity);
        tagsLayout.removeAllViews();
        tagsLayout.addView(tagsHelper.buildViewWithoutKey(customer.getTagData(), false, null,null,null));
    }

    @Override
    public void initViews() {
        tagsLayout = (LinearLayout) findView(R.id.ll_tags);
        showTags(customerActivity.getCustomer());
    }

    @Override
    protected void loadData() {
        showTags(customerActivity.getCustomer());
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_workflow_entity, container, false);
        findView(R.id.header_layout).setVisibility(View.GONE);
        findView(R.id.pb_loader).setVisibility(View.GONE);
        findView(R.id.sv_root).setVisibility(View.VISIBLE);
        // The cast throws ClassCastException unless the object is a CallBaseActivity, and
        // initViews needs that reference to get the customer.
        customerActivity = (CallBaseActivity) getActivity();
        hostActivity = getActivity();
    }

}
