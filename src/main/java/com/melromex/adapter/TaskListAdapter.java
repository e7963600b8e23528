/*
 * Binds a list of tasks into the rows of a sticky-header list, and groups the rows under headers
 * built from each task's group string. Each row is inflated once with a view holder that caches
 * its child views. getView then refills every part of the row on each call, showing or hiding
 * sections by which task fields are non-null. It also wires the taps that open lead or customer
 * screens, map directions, tooltips and contact actions. A per-status list of task times is drawn
 * as a small timeline by addTimeViews. Selection taps write into the fragment's selected set and
 * redraw the list, and row taps go to the listener set through setOnTaskClickListener.
 */
package com.melromex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.fragment.TaskFragment;
import com.melromex.helper.AddInfoViewHelper;
import com.melromex.helper.ContactActionHelper;
import com.melromex.model.TaskList;
import com.melromex.model.TaskTime;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TaskListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

  /**
   * Kept by reference, not copied. getCount, getItem and both header methods read it directly, so
   * positions follow the list's order at the time of each call.
   */
  private final List<TaskList> tasks;
  /**
   * Supplies the draft manager and the config that getView and addTimeViews read for status names
   * and header colours.
   */
  private final TrackApplication app;

  /**
   * Called on every row tap. It stays null until setOnTaskClickListener is called.
   */
  private OnTaskClickListener listener;

    /**
     * May be null. Then the selection icon stays hidden and a tap on it only redraws the list.
     */
    private TaskFragment fragment;

    @Override
    public int getCount() {
        return tasks.size();
    }

  @Override
  public TaskList getItem(int position) {
    return tasks.get(position);
  }

    /**
     * Used to start activities, read resources, load images and inflate the timeline entries.
     */
    private Context context;

    /**
     * The position doubles as the id, so ids shift whenever the list changes.
     */
    @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * The fragment argument controls whether selection icons show and owns the set of selected ids.
   */
  public TaskListAdapter(Context context, List<TaskList> tasks, TrackApplication app, TaskFragment fragment) {
      this.tasks = tasks;
      this.app = app;
      this.fragment = fragment;
      this.context = context;
  }


  @Override
  public View getView(int position, View view, ViewGroup parent) {
    TaskViewHolder holder = null;
    View v;
    final TaskList task = getItem(position);
    // Inflating with the parent but without attaching lets the row keep its layout params while
    // the list adds the row itself. The holder is stored as the view's tag so a recycled row skips
    // the view lookups.
    if (view == null) {
      v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_item, parent, false);
      holder = new TaskViewHolder(v);
      v.setTag(holder);
    } else {
      holder = (TaskViewHolder) view.getTag();
      v = view;
    }
      // The draft marker shows only when the draft manager holds a draft under this task's id.
      if (app.draftManager.getDraftTask(task.getId()) != null) {
          holder.draftIcon.setVisibility(View.VISIBLE);
      } else {
          holder.draftIcon.setVisibility(View.GONE);
      }

      // A null title clears the recycled row's previous title.
      if (task.getTitle() != null) {
          holder.title.setText(task.getTitle());
      } else {
          holder.title.setText("");
      }
      // The click handler is set again on every bind, so a recycled row opens the lead of the task
      // it now shows.
      if (task.getLeadId() != null) {
          holder.leadDetailText.setVisibility(View.VISIBLE);
          holder.leadDetailText.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  Intent intent = new Intent(context, LeadDetailActivity.class);
                  intent.putExtra("data", task.getLeadId());
                  context.startActivity(intent);
              }
          });
      } else {
          holder.leadDetailText.setVisibility(View.GONE);
      }
      if (task.getEmpCustId() != null) {
          holder.custDetailText.setVisibility(View.VISIBLE);
          holder.custDetailText.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  Intent intent = new Intent(context, CustomerDetailActivity.class);
                  intent.putExtra("data", task.getEmpCustId());
                  context.startActivity(intent);
              }
          });
      } else {
          holder.custDetailText.setVisibility(View.GONE);
      }

      // Unlike the other fields, the form title also hides when it is empty, not only when it is
      // null.
      if (AppUtils.isNotEmpty(task.getFormTitle())) {
          holder.formTitleText.setVisibility(View.VISIBLE);
          holder.formTitleText.setText(task.getFormTitle());
      } else {
          holder.formTitleText.setVisibility(View.GONE);
      }

      // The tint is cleared when no colour is present, so a row without one drops the previous
      // tint. Color.parseColor throws on a malformed string.
      if (task.getPriorityColor() != null) {
          holder.priorityIcon.setColorFilter(Color.parseColor(task.getPriorityColor()));
      } else {
          holder.priorityIcon.clearColorFilter();
      }
      // Visibility depends only on the priority text; the colour handled above only tints the
      // icon.
      if (task.getPriority() != null) {
          holder.priorityLayout.setVisibility(View.VISIBLE);
      } else {
          holder.priorityLayout.setVisibility(View.GONE);
      }
      // Selection icons appear only once the fragment reports that drafts are loaded.
      if (fragment != null && fragment.isDraftsLoaded()) {
          holder.selectionIcon.setVisibility(View.VISIBLE);
      } else {
          holder.selectionIcon.setVisibility(View.GONE);
      }
      // The drawable is set on every bind whether or not the icon is visible, so a recycled row
      // never shows a stale selection.
      if (task.isSelected()) {
          holder.selectionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_locator_selected));
      } else {
          holder.selectionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_locator));
      }
      // The extra details are rebuilt by the helper on each bind, only when the list has entries.
      if (task.getAddDetails() != null && !task.getAddDetails().isEmpty()) {
          holder.addDetailsLayout.setVisibility(View.VISIBLE);
          AddInfoViewHelper.populateAddInfo(context, holder.addDetailsLayout, task.getAddDetails());
      } else {
          holder.addDetailsLayout.setVisibility(View.GONE);
      }
      // The label is the config's display name for the status code when the status map has one.
      // Otherwise it is the raw code; for example "PENDING" with no map entry shows "PENDING".
      if (task.getStatus() != null) {
          holder.statusLayout.setVisibility(View.VISIBLE);
          if (app.getConfig() != null && app.getConfig().getTaskStatusMap() != null && app.getConfig().getTaskStatusMap().get(task.getStatus()) != null)
              holder.statusText.setText(app.getConfig().getTaskStatusMap().get(task.getStatus()));
          else
              holder.statusText.setText(task.getStatus());

          // The colour comes from the task's own status colour string first. Otherwise it is the
          // header background colour when the UI's isBg flag is set, or the slider colour when it
          // is not.
          if (task.getStatusCC() != null) {
              holder.statusText.setTextColor(Color.parseColor(task.getStatusCC()));
          } else {
              if (app.getConfig().getUi().isBg())
                  holder.statusText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
              else
                  holder.statusText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
          }
      } else {
          holder.statusLayout.setVisibility(View.GONE);
      }
      // The row shows when either address field is set, and the plain address wins over the maps
      // address when both are present.
      if (task.getAddress() != null || task.getGmapAddr() != null) {
          holder.addressLayout.setVisibility(View.VISIBLE);
          holder.locationIcon.setColorFilter(context.getResources().getColor(R.color.black));
          if (task.getAddress() != null)
              holder.addressText.setText(task.getAddress());
          else
              holder.addressText.setText(task.getGmapAddr());
          // The directions icon needs both coordinates or a maps address. It is tinted with the
          // same header colour choice used for the status text.
          if ((task.getLat() != null && task.getLng() != null) || task.getGmapAddr() != null) {
              holder.mapDirIcon.setVisibility(View.VISIBLE);
              if (app.getConfig().getUi().isBg()) {
                  holder.mapDirIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
              } else {
                  holder.mapDirIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
              }
              holder.mapDirIcon.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      // Coordinates take precedence over the address. The built URI carries api=1
                      // and destination "lat,lng", for example destination=12.9,77.6.
                      if (task.getLat() != null && task.getLng() != null) {
                          Uri.Builder builder = new Uri.Builder();
                          builder.scheme("https")
                                  .authority("www.google.com").appendPath("maps")
                                  .appendPath("dir").appendPath("")
                                  .appendQueryParameter("api", "1")
                                  .appendQueryParameter("destination", task.getLat() + ","
                                          + task.getLng());

                          String url = builder.build().toString();
                          Intent i = new Intent(Intent.ACTION_VIEW);
                          i.setData(Uri.parse(url));
                          context.startActivity(i);
                      } else {
                          // Any exception from encoding the address or starting the activity is
                          // caught, and the tap then does nothing.
                          try {
                              // The address is URL-encoded into a geo: query. The intent is pinned
                              // to the maps app package, and unpinned when that app is absent.
                              Uri mapUri = Uri.parse("geo:0,0?q=" + URLEncoder.encode(task.getGmapAddr(), "UTF-8"));
                              Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                              mapIntent.setPackage("com.google.android.apps.maps");
                              if (mapIntent.resolveActivity(context.getPackageManager()) == null) {
                                  mapIntent.setPackage(null);
                              }
                              context.startActivity(mapIntent);
                          } catch (Exception e) {

                          }

                      }
                  }
              });
          } else {
              holder.mapDirIcon.setVisibility(View.GONE);
          }

      } else {
          holder.addressLayout.setVisibility(View.GONE);
      }
      // The tooltip shows only for tasks with a priority; other tasks keep the handler but a tap
      // does nothing.
      holder.priorityIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              if (task.getPriority() != null) {
                  AppUtils.showTooltip(v, task.getPriority(), context, app);
              }
          }
      });
    // The creator line hides when the task has no creator.
    if (task.getCreator() != null) {
      holder.createdByText.setVisibility(View.VISIBLE);
      holder.createdByText.setText(task.getCreator());
    } else {
      holder.createdByText.setVisibility(View.GONE);
    }
      // The whole row forwards the bound task to the listener, so the listener must be set before
      // a row can be tapped.
      v.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
          listener.onTaskClick(task);
      }
    });
    // The layout needs both values. Each value gets a " : " prefix, so a distance "5 km" shows as
    // " : 5 km". A tap shows the task's hint as a tooltip when there is one.
    if (task.getDistance() != null && task.getDuration() != null) {
      holder.distanceDurationLayout.setVisibility(View.VISIBLE);
        holder.distanceDurationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (task.getHint() != null) {
                    AppUtils.showTooltip(v, task.getHint(), context, app);
                }
            }

            ;
        });
        holder.distanceText.setText(" : " + task.getDistance());
      holder.durationText.setText(" : " + task.getDuration());
    } else {
      holder.distanceDurationLayout.setVisibility(View.GONE);
    }

    // The list is built fresh on each bind, in fixed order. PENDING gives START then END,
    // INPROGRESS gives START then STARTED, and COMPLETED gives START, STARTED, COMPLETED. Entries
    // with a null time are left out, and any other status gives no entries.
    List<TaskTime> timeList = new ArrayList<>();
    if (task.getStatus() != null) {
      if (task.getStatus().equals("PENDING")) {
        if (task.getStart() != null) {
          timeList.add(new TaskTime(AppUtils.getDisplayText(context, context.getResources().getString(R.string.task_start)), TrackApplication.dateTimeFormat.format(new Date(task.getStart())), "START"));
        }
          if (task.getEnd() != null) {
            timeList.add(new TaskTime(AppUtils.getDisplayText(context, context.getResources().getString(R.string.task_end)), TrackApplication.dateTimeFormat.format(new Date(task.getEnd())), "END"));
          }
      } else if (task.getStatus().equals("INPROGRESS")) {
          if (task.getStart() != null) {
            timeList.add(new TaskTime(AppUtils.getDisplayText(context, context.getResources().getString(R.string.task_start)), TrackApplication.dateTimeFormat.format(new Date(task.getStart())), "START"));
          }

          if (task.getStarted() != null) {
            timeList.add(new TaskTime(AppUtils.getDisplayText(context, context.getResources().getString(R.string.task_started)), TrackApplication.dateTimeFormat.format(new Date(task.getStarted())), "STARTED"));
          }

      } else if (task.getStatus().equals("COMPLETED")) {

          if (task.getStart() != null) {
            timeList.add(new TaskTime(AppUtils.getDisplayText(context, context.getResources().getString(R.string.task_start)), TrackApplication.dateTimeFormat.format(new Date(task.getStart())), "START"));
          }


          if (task.getStarted() != null) {
            timeList.add(new TaskTime(AppUtils.getDisplayText(context, context.getResources().getString(R.string.task_started)), TrackApplication.dateTimeFormat.format(new Date(task.getStarted())), "STARTED"));
          }


          if (task.getComplete() != null) {
              timeList.add(new TaskTime(AppUtils.getDisplayText(context, context.getResources().getString(R.string.task_completed)), TrackApplication.dateTimeFormat.format(new Date(task.getComplete())), "COMPLETED"));
          }

      }
    }
      // Late completion passes 1 to addTimeViews, which highlights the COMPLETED entry. For
      // example, complete at 10:30 and end at 10:00 gives 1, and equal times give 0.
      if (task.getComplete() != null && task.getEnd() != null) {
          Calendar completeTime = toCalendar(task.getComplete());
          Calendar endTime = toCalendar(task.getEnd());
          if (completeTime.after(endTime)) {
              addTimeViews(timeList, holder.dateLayout, 1, task.getStatus());
          } else {
              addTimeViews(timeList, holder.dateLayout, 0, task.getStatus());
          }
      } else
      addTimeViews(timeList, holder.dateLayout, 0, task.getStatus());

      // The icon image is loaded from the action's image source. A tap with one value runs the
      // action at once, several values open a chooser dialog, and no values or no type does
      // nothing.
      if (task.getAction() != null) {
          holder.actionIcon.setVisibility(View.VISIBLE);
          Picasso.with(context).load(task.getAction().getImg()).into(holder.actionIcon);
          holder.actionIcon.setOnClickListener(view13 -> {
              if (task.getAction().getType() != null && !task.getAction().getValues().isEmpty()) {
                  if (task.getAction().getValues().size() > 1) {
                      ContactActionHelper.getInstance().showListDialog(context, task.getAction().getType(), task.getAction().getValues(), task.getAction().isShowKey());
                  } else {
                      ContactActionHelper.getInstance().performAction(context, task.getAction().getType(), task.getAction().getValues().get(0));
                  }
              }
          });
      } else {
          holder.actionIcon.setVisibility(View.GONE);
          // The handler is cleared so a hidden, recycled icon keeps no earlier task's action.
          holder.actionIcon.setOnClickListener(null);
      }

      // A tap flips the task's flag and adds or removes its id in the fragment's selected set.
      // notifyDataSetChanged then redraws every row, so the icon shows its new drawable.
      holder.selectionIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (fragment != null) {
                if (task.isSelected()) {
                    task.setSelected(false);
                    fragment.getSelectedStatuses().remove(task.getId());
                } else {
                    task.setSelected(true);
                    fragment.getSelectedStatuses().add(task.getId());
                }
            }
              notifyDataSetChanged();
          }
      });

    return v;
  }




  /**
   * Must be called before any row is tapped, since the row handler calls the listener directly.
   */
  public void setOnTaskClickListener(OnTaskClickListener listener) {
    this.listener = listener;
  }

  /**
   * Rows whose group strings are equal share one header through the string's hash code. Tasks with
   * no group all get id 0.
   */
  @Override
  public long getHeaderId(int i) {
    if (tasks.get(i).getGroup() != null) {
      return tasks.get(i).getGroup().hashCode();
    }
    return 0;
  }

  /**
   * A task with a group gets an inflated header, or a reused one when the recycled view's tag is a
   * HeaderViewHolder. A bare placeholder view has no tag and fails that check, so it is never
   * reused as a header. A task with no group gets a new empty View every time.
   */
  @Override
  public View getHeaderView(int i, View view, ViewGroup viewGroup) {
    HeaderViewHolder holder = null;
    View v;
    if (tasks.get(i).getGroup() != null) {
      if (view == null || !(view.getTag() instanceof HeaderViewHolder)) {
        holder = new HeaderViewHolder();
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sticky_header_task, viewGroup, false);
        holder.title = (FontBoldTextView) v.findViewById(R.id.header_title);
        v.setTag(holder);
      } else {
        // A recycled view reaching here is a header from this method, so its tag is the holder.
        holder = (HeaderViewHolder) view.getTag();
        v = view;
      }
      if (holder != null && holder.title != null) {
        // The theme colour is reapplied on every bind, so recycled headers follow the current
        // theme.
        holder.title.setTextColor(TrackApplication.themeColor);
        String date = tasks.get(i).getGroup();
        holder.title.setText(date);
      }
      return v;
    } else {
      return new View(viewGroup.getContext());
    }
  }
  /**
   * Wraps epoch milliseconds in a Calendar in the default time zone. getView uses it only to
   * compare the complete and end times.
   */
  public Calendar toCalendar(long timestamp) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(timestamp);
    return cal;
  }
  /**
   * Receives the bound task when a row is tapped.
   */
  public interface OnTaskClickListener {
    void onTaskClick(TaskList taskList);
  }

  /**
   * Looks up each child view once per inflated row and is kept as the row's tag for reuse.
   */
  public class TaskViewHolder {


    FontBoldTextView title;
    ImageView priorityIcon, mapDirIcon,locationIcon,actionIcon;
    FontTextView createdByText,formTitleText;
    FontTextView distanceText, durationText,statusText;
    RelativeLayout priorityLayout,statusLayout,addressLayout;
    LinearLayout distanceDurationLayout,dateLayout,addDetailsLayout;
    FontTextView addressText,leadDetailText,custDetailText;
    ImageView selectionIcon,draftIcon;

    public TaskViewHolder(View itemView) {
      title = (FontBoldTextView) itemView.findViewById(R.id.tv_title);
      priorityIcon = (ImageView) itemView.findViewById(R.id.iv_priority);
      statusText=(FontTextView)itemView.findViewById(R.id.tv_status);
      ImageView empIcon=(ImageView)itemView.findViewById(R.id.iv_emp_icon);
      createdByText = (FontTextView) itemView.findViewById(R.id.tv_created_by);
      locationIcon=(ImageView)itemView.findViewById(R.id.iv_location_icon);
      addressText=(FontTextView)itemView.findViewById(R.id.tv_address);
      formTitleText=(FontTextView)itemView.findViewById(R.id.tv_form_title);
      priorityLayout=(RelativeLayout)itemView.findViewById(R.id.rl_priority);
      statusLayout=(RelativeLayout)itemView.findViewById(R.id.rl_status);
      dateLayout=(LinearLayout)itemView.findViewById(R.id.ll_date);
      distanceText=(FontTextView)itemView.findViewById(R.id.tv_distance);
      durationText=(FontTextView)itemView.findViewById(R.id.tv_duration);
      distanceDurationLayout=(LinearLayout)itemView.findViewById(R.id.ll_distance_duration);
      selectionIcon=(ImageView)itemView.findViewById(R.id.iv_selection);
      addressLayout=(RelativeLayout)itemView.findViewById(R.id.rl_address);
      mapDirIcon=(ImageView)itemView.findViewById(R.id.iv_map_dir);
      draftIcon=(ImageView)itemView.findViewById(R.id.iv_draft);
      addDetailsLayout = (LinearLayout) itemView.findViewById(R.id.ll_add_details);
      actionIcon=(ImageView)itemView.findViewById(R.id.iv_action);
      leadDetailText = (FontTextView) itemView.findViewById(R.id.tv_lead_detail);
      custDetailText = (FontTextView) itemView.findViewById(R.id.tv_cust_detail);
    }
  }

  /**
   * Cached header title, stored as the header view's tag.
   */
  public class HeaderViewHolder {
    public FontBoldTextView title;
  }

    /**
     * Replaces the layout's contents with one inflated entry per time, in list order. status 1
     * marks a completion later than the end time. taskStatus picks which entry is drawn as the
     * current step.
     */
    private void addTimeViews(List<TaskTime> times,LinearLayout layout,int status,String taskStatus) {
      // Clearing first keeps a recycled row from stacking entries from earlier binds.
      layout.removeAllViews();
      if(times.size()>0){
        // The count starts at 1 so the last entry, where the count equals the list size, hides its
        // connecting line. With three entries, only the first two show a line.
        int timeCount=1;
        Iterator it=times.iterator();
          while(it.hasNext()){
            TaskTime time = (TaskTime) it.next();
            // Inflated with no parent, so the layout params come from addView's defaults.
            View view = LayoutInflater.from(context).inflate(R.layout.task_time_view, null);
            ImageView dot=(ImageView)view.findViewById(R.id.iv_dot);
            ImageView line=(ImageView)view.findViewById(R.id.iv_line);
            TextView timeText=(TextView)view.findViewById(R.id.tv_time);
            TextView titleText=(TextView)view.findViewById(R.id.tv_title);
            RelativeLayout animateLayout=(RelativeLayout)view.findViewById(R.id.rl_animate);
            ImageView animateIcon=(ImageView)view.findViewById(R.id.iv_animate);
            RelativeLayout contentLayout = (RelativeLayout) view.findViewById(R.id.rl_container);
            timeText.setText(time.getDate());
            titleText.setText(" (" + time.getTitle() + ")");
            if(times.size()==timeCount){
              line.setVisibility(View.GONE);
            }else{
              line.setVisibility(View.VISIBLE);
            }
            // The indicator icon takes the header background colour when isBg is set, otherwise
            // the slider colour.
            if(app.getConfig().getUi().isBg())
              animateIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
              else
              animateIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
              // Only the COMPLETED entry of a late task is coloured with the header colour.
              // Tapping its content then shows the completed-after-expiry tooltip, while every
              // other entry is drawn in black.
              if (status == 1 && time.getTimeType().equals("COMPLETED")) {
                  if (app.getConfig().getUi().isBg()) {
                      timeText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                      titleText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                  } else {
                      timeText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                      titleText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                  }
                  contentLayout.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          AppUtils.showTooltip(v, AppUtils.getDisplayText(context, context.getResources().getString(R.string.task_completed_after_expire)), context, app);
                      }
                  });
              } else {
                  timeText.setTextColor(context.getResources().getColor(R.color.black));
                  titleText.setTextColor(context.getResources().getColor(R.color.black));
                  timeText.setOnClickListener(null);
              }
              // The active step replaces its dot with the indicator: START while pending, STARTED
              // while in progress, COMPLETED once completed. Only the first two start the blinking
              // animation, and a completed task shows a still icon.
              if (taskStatus != null) {
                  if (taskStatus.equals("PENDING") && time.getTimeType() != null && time.getTimeType().equals("START")) {
                      dot.setVisibility(View.GONE);
                      animateLayout.setVisibility(View.VISIBLE);
                      Animation startAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), // Application Context
                              R.anim.blinking_animation);
                      animateIcon.startAnimation(startAnimation);
                  } else if (taskStatus.equals("INPROGRESS") && time.getTimeType() != null && time.getTimeType().equals("STARTED")) {
                      dot.setVisibility(View.GONE);
                      animateLayout.setVisibility(View.VISIBLE);
                      Animation startAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), // Application Context
                              R.anim.blinking_animation);
                      animateIcon.startAnimation(startAnimation);
                  } else if (taskStatus.equals("COMPLETED") && time.getTimeType() != null && time.getTimeType().equals("COMPLETED")) {
                      dot.setVisibility(View.GONE);
                      animateLayout.setVisibility(View.VISIBLE);
                  }
              }
            // timeCount advances after each add, so the size check above finds the last entry.
            layout.addView(view);
          timeCount=timeCount+1;
        }
      }
    }
}
