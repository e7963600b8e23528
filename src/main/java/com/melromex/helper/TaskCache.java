/*
 * Process-wide offline cache for tasks. As an UploadView it receives network responses and writes
 * the successful ones as JSON into AppPreferences, and its getters parse them back for use without
 * a connection. The request code picks what is stored: 1 task types, 2 the pending list, 3 the
 * in-progress list, 4 a single task detail. The list cases also store each task's detail under
 * that task's id, so getCachedTaskDetail can serve tasks seen only in a list.
 */
package com.melromex.helper;

import android.content.Context;

import com.google.gson.Gson;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.TaskList;
import com.melromex.model.TaskType;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.TaskDetailResponse;
import com.melromex.response.TaskListResponse;
import com.melromex.response.TaskTypeResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TaskCache implements UploadView {

    /**
     * Created lazily by getInstance and never reset.
     */
    private static TaskCache instance;
    private TrackApplication application;
    private Gson gson;
    private AppPreferences prefs;

    /**
     * Keeps only the application context, so the caller's context is not retained.
     */
    private TaskCache(Context context) {
        new HashSet<String>();
        application = (TrackApplication) context.getApplicationContext();
        prefs = new AppPreferences(application);
        gson = new Gson();
    }

    /**
     * Not synchronized; the context matters only on the first call.
     */
    public static TaskCache getInstance(Context context) {
        if (instance == null)
            instance = new TaskCache(context);
        return instance;
    }

    /**
     * status is the key suffix; for example "PENDING" reads task_list_cache_PENDING, written for
     * code 2. Returns null when nothing is cached, because Gson parses null to null.
     */
    public GenericResponse getCachedTaskList(String status) {
        String task_list_cache = prefs.getString(String.format("task_list_cache_%s", status));
        return gson.fromJson(task_list_cache, TaskListResponse.class);
    }

    @Override
    public boolean isReady() {
        return application != null;
    }

    /**
     * Only types marked for offline creation are returned; returns null when nothing is cached.
     */
    public GenericResponse getCachedTaskTypes() {
        String form_list_cache = prefs.getString("cache_form_list");
        // Filters the parsed copy; the stored JSON keeps every type.
        TaskTypeResponse resp = gson.fromJson(form_list_cache, TaskTypeResponse.class);
        if (resp == null) {
            return null;
        }
        List<TaskType> filteredTypes = new ArrayList<TaskType>();
        for (TaskType taskType : resp.getData()) {
            if (taskType.isCreateOffline()) {
                filteredTypes.add(taskType);
            }
        }
        resp.setData(filteredTypes);
        return resp;
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int attemptNumber) {

    }

    @Override
    public Context getContext() {
        return application;
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestCode) {
        switch (requestCode) {
            case 1:
                // task types
                if (response != null && response.isS()) {
                    TaskTypeResponse taskTypeResponse = (TaskTypeResponse) response;
                    prefs.putString("cache_form_list", gson.toJson(taskTypeResponse));
                }
                break;
            case 2:
                // pending task list
                if (response != null && response.isS()) {
                    TaskListResponse taskListResponse = (TaskListResponse) response;
                    prefs.putString(String.format("task_list_cache_%s", "PENDING"), gson.toJson(taskListResponse));
                    for (TaskList task : taskListResponse.getData()) {
                        prefs.putString(String.format("task_detail_cache_%s", task.getId()), gson.toJson(task.getDetail()));
                    }
                }
                break;
            case 3:
                // in-progress task list
                if (response != null && response.isS()) {
                    // Storing null removes the key each time an in-progress list arrives.
                    prefs.putString("task_id_pending_detail", null);
                    TaskListResponse taskListResponse = (TaskListResponse) response;
                    prefs.putString(String.format("task_list_cache_%s", "INPROGRESS"), gson.toJson(taskListResponse));
                    for (TaskList task : taskListResponse.getData()) {
                        prefs.putString(String.format("task_detail_cache_%s", task.getId()), gson.toJson(task.getDetail()));
                    }
                }
                break;
            case 4:
                // task detail
                if (response != null && response.isS()) {
                    TaskDetailResponse taskDetailResponse = (TaskDetailResponse) response;
                    // Keyed by the id inside the detail, the same key form the list cases use.
                    prefs.putString(String.format("task_detail_cache_%s", taskDetailResponse.getDetails().getId()), gson.toJson(taskDetailResponse));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when the task was never cached.
     */
    public GenericResponse getCachedTaskDetail(String taskId) {
        String task_detail_cache = prefs.getString(String.format("task_detail_cache_%s", taskId));
        return gson.fromJson(task_detail_cache, TaskDetailResponse.class);
    }
}
