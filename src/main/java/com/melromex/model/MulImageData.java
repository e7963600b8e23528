/*
 * Mutable record for one media item: local Uri and path, url and success flag, file and media
 * types, dimensions, byte limit, request and upload ids, geo data, time, and an optional
 * PunchInOut with a removal path. Each constructor fills a different subset of fields and leaves
 * the rest at their defaults. Callers must therefore know which constructor produced an instance
 * before relying on a field. Setters cover most fields afterwards, but maxBytes can only come from
 * the eleven-argument constructor.
 */
package com.melromex.model;

import android.net.Uri;

import com.melromex.request.PunchInOut;

import java.util.LinkedHashMap;

public class MulImageData {

    private String id;
    private String type;
    /**
     * Marked transient, so serializers that honor the modifier leave the Uri out, and it reads
     * null after such a round trip.
     */
    private transient Uri uri;
    private String path;
    private String url;
    private boolean success;
    private String fileType;
    /**
     * Primitive int, so it reads 0 unless the ten- or eleven-argument constructor or setActionType
     * provides a value.
     */
    private int actionType;
    /**
     * Insertion-ordered, so iterating it yields entries in the order they were put. It is also
     * transient and set by no constructor, so it stays null until setFormFieldData is called.
     */
    private transient LinkedHashMap<String, Object> formFieldData;
    private String ext;
    /**
     * Boxed Integers. The two long constructors take int arguments and autobox them, so after
     * those constructors these fields are never null. Every other constructor leaves them null.
     */
    private Integer imgHeight;
    private Integer imgWidth;
    private Geo geo;
    /**
     * Only the eleven-argument constructor sets this and there is no setter, so on every other
     * path getMaxBytes returns null.
     */
    private Long maxBytes;
    private String requestId;
    private String uploadId;
    /**
     * Boxed Boolean, so getUpdate returns null until setUpdate is called, which is distinct from
     * false.
     */
    private Boolean update;
    private boolean table;
    private PunchInOut punchInOut;
    private String pathRemove;
    private Long time;
    private String mediaType;

    public MulImageData() {
    }

    /**
     * The only constructor that sets punchInOut and pathRemove. It leaves uri, path and fileType
     * null.
     */
    public MulImageData(PunchInOut punchInOut, String pathRemove, String url, boolean success) {
        this.punchInOut = punchInOut;
        this.url = url;
        this.success = success;
        this.pathRemove = pathRemove;
    }

    public MulImageData(Uri uri, String path, String url, boolean success) {
        this.uri = uri;
        this.url = url;
        this.success = success;
        this.path = path;
    }

    public MulImageData(Uri uri, String path, String url, boolean success, String fileType) {
        this.uri = uri;
        this.url = url;
        this.success = success;
        this.path = path;
        this.fileType = fileType;
    }

    public MulImageData(Uri uri, String url, boolean success) {
        this.uri = uri;
        this.url = url;
        this.success = success;
    }

    /**
     * Arguments arrive as imgWidth then imgHeight and are assigned by name. A call ending in 640,
     * 480 therefore gives width 640 and height 480.
     */
    public MulImageData(String id, String type, Uri uri, String path, String url, boolean success, String fileType, int actionType, int imgWidth, int imgHeight) {
        this.id = id;
        this.type = type;
        this.uri = uri;
        this.path = path;
        this.url = url;
        this.success = success;
        this.fileType = fileType;
        this.actionType = actionType;
        this.imgHeight = imgHeight;
        this.imgWidth = imgWidth;
    }


    /**
     * Same as the five-argument form plus requestId. The id and type fields stay null here.
     */
    public MulImageData(Uri uri, String path, String url, boolean success, String fileType, String requestId) {
        this.uri = uri;
        this.url = url;
        this.success = success;
        this.path = path;
        this.fileType = fileType;
        this.requestId = requestId;
    }

    /**
     * Identical to the ten-argument form except that it also records maxBytes.
     */
    public MulImageData(String id, String type, Uri uri, String path, String url, boolean success, String fileType, int actionType, int imgWidth, int imgHeight, Long maxBytes) {
        this.id = id;
        this.type = type;
        this.uri = uri;
        this.path = path;
        this.url = url;
        this.success = success;
        this.fileType = fileType;
        this.actionType = actionType;
        this.imgHeight = imgHeight;
        this.imgWidth = imgWidth;
        this.maxBytes = maxBytes;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getActionType() {
        return actionType;
    }

    /**
     * Returns the stored map itself, or null if setFormFieldData was never called.
     */
    public LinkedHashMap<String, Object> getFormFieldData() {
        return formFieldData;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setFormFieldData(LinkedHashMap<String, Object> formFieldData) {
        this.formFieldData = formFieldData;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public Integer getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(Integer imgHeight) {
        this.imgHeight = imgHeight;
    }

    public Integer getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(Integer imgWidth) {
        this.imgWidth = imgWidth;
    }

    public Geo getGeo() {
        return geo;
    }

    public void setGeo(Geo geo) {
        this.geo = geo;
    }

    public Long getMaxBytes() {
        return maxBytes;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public boolean isTable() {
        return table;
    }

    public void setTable(boolean table) {
        this.table = table;
    }

    public PunchInOut getPunchInOut() {
        return punchInOut;
    }

    public void setPunchInOut(PunchInOut punchInOut) {
        this.punchInOut = punchInOut;
    }

    public String getPathRemove() {
        return pathRemove;
    }

    public void setPathRemove(String pathRemove) {
        this.pathRemove = pathRemove;
    }


    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

}
