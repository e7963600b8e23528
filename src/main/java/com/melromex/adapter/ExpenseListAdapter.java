/*
 * Binds team expense entries to list rows and groups them under sticky section headers. Each row
 * shows title, type, status, description, the claimed amount and, when it differs, the approved
 * amount. It also shows an employee picture or a coloured initials tile. Colours come from the
 * app's UI config and from per-expense colour strings parsed with Color.parseColor. Header ids and
 * titles come from each expense's group string, and a tap on a row opens the activity's detail
 * dialog for that expense's id.
 */
package com.melromex.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melromex.BaseActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.CustomImageView;
import com.melromex.model.ExpenseList;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ExpenseListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final List<ExpenseList> expenses;
    private BaseActivity activity;
    /**
     * The application is read once here to reach the app config that sets the description colour.
     */
    private final TrackApplication app;

    public ExpenseListAdapter(final List<ExpenseList> expenses, BaseActivity activity) {
        this.expenses = expenses;
        this.activity = activity;
        app = (TrackApplication) activity.getApplication();
    }

    @Override
    public int getCount() {
        return expenses.size();
    }

    @Override
    public ExpenseList getItem(int i) {
        return expenses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final ExpenseList expense = getItem(i);
        ExpenseViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.team_expanse_item, viewGroup, false);
            viewHolder = new ExpenseViewHolder(view);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ExpenseViewHolder) view.getTag();
        }

        // The description colour depends on the config flag: the header background colour when it
        // is set, the slider colour otherwise.
        if (app.getAppConfig().getUi().isBg()) {
            viewHolder.descriptionView.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        } else {
            viewHolder.descriptionView.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        }

        viewHolder.titleView.setText(expense.getTitle() == null ? "" : expense.getTitle());
        viewHolder.typeView.setText(expense.getType() == null ? "" : expense.getType());
        viewHolder.statusView.setText(expense.getStatus() == null ? "" : expense.getStatus());
        // A status colour from the expense is parsed as a colour string. Without one, the colours
        // captured when the holder was built are restored, so a recycled row does not keep another
        // row's status colour.
        if (expense.getSc() != null) {
            viewHolder.statusView.setTextColor(Color.parseColor(expense.getSc()));
        } else {
            viewHolder.statusView.setTextColor(viewHolder.defaultStatusColors);
        }

        viewHolder.descriptionView.setText(expense.getBottomDesc() != null ? expense.getBottomDesc() : "");
        viewHolder.claimedAmountView.setText(expense.getClaimed());
        // With no approved amount, or one equal to the claim, the claim shows plain and the
        // approved field is hidden. Otherwise, e.g. claimed "500" and approved "450", "500" is
        // struck through and "450" is shown. Both branches set the paint flag explicitly because
        // recycled views keep earlier flags.
        if (expense.getApproved() == null || expense.getClaimed().equals(expense.getApproved())) {
            viewHolder.claimedAmountView.setPaintFlags(viewHolder.claimedAmountView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.approvedAmountView.setVisibility(View.GONE);
        } else {
            viewHolder.claimedAmountView.setPaintFlags(viewHolder.claimedAmountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.approvedAmountView.setVisibility(View.VISIBLE);
            viewHolder.approvedAmountView.setText(expense.getApproved());
        }

        if (expense.getEmpTitle() != null){
            viewHolder.empNameView.setVisibility(View.VISIBLE);
            viewHolder.empNameView.setText(expense.getEmpTitle());
        } else {
            viewHolder.empNameView.setVisibility(View.GONE);
        }
        
        // The picture has three cases. A thumbnail URL loads through Picasso with the user
        // drawable as placeholder. Without a thumbnail but with an employee title, the initials
        // tile shows. With neither, the plain user drawable shows.
        if (expense.getEmpThumb() != null) {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.noIconLayout.setVisibility(View.GONE);
            com.squareup.picasso.RequestCreator picassoRequest = com.squareup.picasso.Picasso.with(activity).load(expense.getEmpThumb());
            picassoRequest.placeholder(activity.getResources().getDrawable(R.drawable.user));
            picassoRequest.into(viewHolder.icon);
        } else if (expense.getEmpTitle() != null) {
            viewHolder.icon.setVisibility(View.GONE);
            viewHolder.noIconLayout.setVisibility(View.VISIBLE);
            if (expense.getEmpColor() != null) {
                // The tile is a rectangle with a 10-pixel corner radius, filled with the employee
                // colour; its letter turns white on a dark fill and black on a light one.
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(Color.parseColor(expense.getEmpColor()));
                gd.setCornerRadius(10);
                viewHolder.noIconLayout.setBackgroundDrawable(gd);
                if (AppUtils.isDarkColor(Color.parseColor(expense.getEmpColor()))) {
                    viewHolder.firstCharView.setTextColor(Color.WHITE);
                } else {
                    viewHolder.firstCharView.setTextColor(Color.BLACK);
                }
            }
            String fc = AppUtils.getInitials(expense.getEmpTitle());
            if (fc != null) {
                viewHolder.firstCharView.setText(fc.toUpperCase());
            }
        } else {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.noIconLayout.setVisibility(View.GONE);
            // Cancels a load left pending from a recycled row so it cannot overwrite the default
            // picture.
            com.squareup.picasso.Picasso.with(activity).cancelRequest(viewHolder.icon);
            viewHolder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.user));
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showTeamExpenseDetailDialog(expense.getId());
            }
        });


        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose group strings are equal get the same id and so share one header, and rows
        // with no group all share id 0. Since ids come from hashCode, two different group strings
        // with the same hash also share a header.
        return expenses != null && expenses.get(position).getGroup() != null ? expenses.get(position).getGroup().hashCode() : 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderHolder holder;

        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticky_header, parent, false);
            holder.headerTitle = (FontTextView) convertView.findViewById(R.id.header_title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        // The title is set only when the row has a group.
        if (expenses != null && expenses.get(position).getGroup() != null) {
            holder.headerTitle.setText(expenses.get(position).getGroup());
        }

        return convertView;
    }

    public class HeaderHolder {
        public FontTextView headerTitle;
    }

    public class ExpenseViewHolder {

        CustomImageView icon;
        RelativeLayout noIconLayout;
        FontTextView firstCharView;
        FontTextView titleView,empNameView;
        FontTextView statusView;
        FontTextView typeView;
        FontTextView descriptionView;
        FontTextView claimedAmountView;
        FontTextView approvedAmountView;
        /**
         * Text colours of the status view as inflated, so rows without their own status colour can
         * return to them.
         */
        ColorStateList defaultStatusColors;

        public ExpenseViewHolder(View view) {
            icon = (CustomImageView) view.findViewById(R.id.iv_emp_icon);
            noIconLayout = (RelativeLayout) view.findViewById(R.id.rl_no_icon);
            firstCharView = (FontTextView) view.findViewById(R.id.tv_first_char);
            empNameView = (FontTextView) view.findViewById(R.id.tv_emp_name);
            titleView = (FontTextView) view.findViewById(R.id.tv_title);
            statusView = (FontTextView) view.findViewById(R.id.tv_status);
            // Read before any bind changes the colour, so it holds the layout's own colours.
            defaultStatusColors = statusView.getTextColors();
            descriptionView = (FontTextView) view.findViewById(R.id.tv_description);
            LinearLayout descriptionLayout = (LinearLayout) view.findViewById(R.id.rl_desc);
            approvedAmountView = (FontTextView) view.findViewById(R.id.tv_approved_amount);
            typeView = (FontTextView) view.findViewById(R.id.tv_type);
            claimedAmountView = (FontTextView) view.findViewById(R.id.tv_claimed_amount);
        }
    }
}
