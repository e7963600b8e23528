/*
 * Describes one form field as a mutable bean with many optional settings: display text and limits,
 * option lists, dependencies, image and geo data, and a nested sub-form table. Getters and setters
 * pass references without copying. The conditions map links a key to further FormDetails lists, so
 * fields can nest to any depth. makeCopyOf builds a new field from an existing one and rebuilds
 * that conditions tree recursively, while the other lists and objects stay shared between the
 * original and the copy.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormDetails {

    private String apiUrl;
    private boolean appendId;
    private boolean bottom;
    private Conditional condition;
    private boolean create;
    private String dUri;
    private List<String> dependChild;
    private String dependsOn;
    private String dependsT;
    private String end;
    private String formula;
    private boolean gallery;
    private MapModel geoData;
    private boolean geoManual;
    private boolean hidden;
    private String id;
    /**
     * imgHeight, imgWidth, order and textLimit are ints, so they read as 0 until set.
     */
    private int imgHeight;
    private int imgWidth;
    /**
     * maxBytes is a boxed Long, so unlike the int fields it is null until set.
     */
    private Long maxBytes;
    private List<String> mimes;
    private MulImageData mulImageData;
    private List<MulImageData> mulImageDataList;
    private boolean multiple;
    private boolean notEditable;
    private boolean numberType;
    private boolean o;
    private OnChangeApi onChangeApi;
    private boolean operate;
    private int order;
    private String param;
    private boolean phonebook;
    private List<PictureData> picturesGeo;
    private String placeholder;
    private FormDateRange range;
    private String start;
    private FormFieldTable subFormField;
    private int textLimit;
    private boolean thumb;
    private String title;
    private String type;
    private String value;
    /**
     * The list and map fields from here on start empty. dependChild, mimes, picturesGeo and
     * mulImageDataList above start null, so on a fresh object only those earlier lists can be
     * null.
     */
    private List<String> options = new ArrayList<>();
    private List<String> values = new ArrayList<>();
    private List<String> option = new ArrayList<>();
    private List<KeyValue> keyValues = new ArrayList<>();
    /**
     * Maps a key to a list of nested FormDetails, each of which may hold its own conditions,
     * forming a tree.
     */
    private Map<String, List<FormDetails>> conditions = new HashMap<>();
    private List<String> operateOn = new ArrayList<>();
    private List<OperationTab> operation = new ArrayList<>();
    private List<KeyValue> listData = new ArrayList<>();

    /**
     * Returns a new map with the same keys, each list replaced by a new list of makeCopyOf copies,
     * so the whole nested tree is duplicated. makeCopyOf calls back here for every nested field,
     * and the recursion stops at fields whose conditions map is empty. For example, {"a": [X, Y]}
     * becomes {"a": [copy of X, copy of Y]} with the key strings shared. A null map, a null list
     * or a null element throws NullPointerException.
     */
    private static Map<String, List<FormDetails>> copyInnerObj(Map<String, List<FormDetails>> txts) {
        Map<String, List<FormDetails>> formDetails = new HashMap<>();
        for (Map.Entry<String, List<FormDetails>> txtKey : txts.entrySet()) {
            List<FormDetails> lstCp = new ArrayList<>();
            for (FormDetails formDetail: txtKey.getValue()) {
                lstCp.add(FormDetails.makeCopyOf(formDetail));
            }
            formDetails.put(txtKey.getKey(), lstCp);
        }
        return formDetails;
    }

    /**
     * Builds a fresh FormDetails and copies values across. Only conditions is rebuilt deeply.
     * Every other list or object, such as options, keyValues, subFormField, geoData and operation,
     * is assigned by reference, so adding to the copy's options also changes the source. hidden,
     * maxBytes, mulImageData, mulImageDataList, picturesGeo, range and values are not set here and
     * keep the new object's defaults: false, null, or an empty values list. A null argument throws
     * NullPointerException at the first getter.
     */
    public static FormDetails makeCopyOf(FormDetails copy) {
        FormDetails formDetails = new FormDetails();
        formDetails.setId(copy.getId());
        formDetails.setTitle(copy.getTitle());
        formDetails.setType(copy.getType());
        formDetails.setO(copy.isO());
        formDetails.setOptions(copy.getOptions());
        formDetails.setOrder(copy.getOrder());
        formDetails.setTextLimit(copy.getTextLimit());
        formDetails.setdUri(copy.getdUri());
        formDetails.setOption(copy.getOption());
        formDetails.setOrder(copy.getOrder());
        // The recursive copy gives the new field its own conditions tree, so adding or removing
        // nested entries on one leaves the other unchanged.
        formDetails.setConditions(FormDetails.copyInnerObj(copy.getConditions()));
        formDetails.setSubFormField(copy.getSubFormField());
        formDetails.setGeoData(copy.getGeoData());
        formDetails.setStart(copy.getStart());
        formDetails.setEnd(copy.getEnd());
        formDetails.setCondition(copy.getCondition());
        formDetails.setApiUrl(copy.getApiUrl());
        formDetails.setParam(copy.getParam());
        formDetails.setImgHeight(copy.getImgHeight());
        formDetails.setImgWidth(copy.getImgWidth());
        formDetails.setGallery(copy.isGallery());
        formDetails.setPlaceholder(copy.getPlaceholder());
        formDetails.setBottom(copy.isBottom());
        formDetails.setMultiple(copy.isMultiple());
        formDetails.setKeyValues(copy.getKeyValues());
        formDetails.setAppendId(copy.isAppendId());
        formDetails.setCreate(copy.isCreate());
        formDetails.setPhonebook(copy.isPhonebook());
        formDetails.setListData(copy.getListData());
        formDetails.setNotEditable(copy.isNotEditable());
        formDetails.setOperate(copy.isOperate());
        formDetails.setNumberType(copy.isNumberType());
        formDetails.setOperateOn(copy.getOperateOn());
        formDetails.setFormula(copy.getFormula());
        formDetails.setOperation(copy.getOperation());
        formDetails.setMimes(copy.getMimes());
        formDetails.setDependsOn(copy.getDependsOn());
        formDetails.setDependsT(copy.getDependsT());
        formDetails.setValue(copy.getValue());
        formDetails.setDependChild(copy.getDependChild());
        formDetails.setThumb(copy.isThumb());
        // These two are written straight into the fields; the OnChangeApi object is shared by
        // reference, like the other objects.
        formDetails.onChangeApi = copy.getOnChangeApi();
        formDetails.geoManual = copy.isGeoManual();
        return formDetails;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public Conditional getCondition() {
        return condition;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this field's conditions.
     * makeCopyOf gives an independent tree.
     */
    public Map<String, List<FormDetails>> getConditions() {
        return conditions;
    }

    public List<String> getDependChild() {
        return dependChild;
    }

    public String getDependsOn() {
        return dependsOn;
    }

    public String getDependsT() {
        return dependsT;
    }

    public String getEnd() {
        return end;
    }

    public String getFormula() {
        return formula;
    }

    public MapModel getGeoData() {
        return geoData;
    }

    public String getId() {
        return id;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public List<KeyValue> getKeyValues() {
        return keyValues;
    }

    public List<KeyValue> getListData() {
        return listData;
    }

    public Long getMaxBytes() {
        return maxBytes;
    }

    public List<String> getMimes() {
        return mimes;
    }

    public MulImageData getMulImageData() {
        return mulImageData;
    }

    public List<MulImageData> getMulImageDataList() {
        return mulImageDataList;
    }

    public OnChangeApi getOnChangeApi() {
        return onChangeApi;
    }

    public List<String> getOperateOn() {
        return operateOn;
    }

    public List<OperationTab> getOperation() {
        return operation;
    }

    public List<String> getOption() {
        return option;
    }

    public List<String> getOptions() {
        return options;
    }

    public int getOrder() {
        return order;
    }

    public String getParam() {
        return param;
    }

    /**
     * May return null, since picturesGeo starts null and makeCopyOf does not set it.
     */
    public List<PictureData> getPicturesGeo() {
        return picturesGeo;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public FormDateRange getRange() {
        return range;
    }

    public String getStart() {
        return start;
    }

    public FormFieldTable getSubFormField() {
        return subFormField;
    }

    public int getTextLimit() {
        return textLimit;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public List<String> getValues() {
        return values;
    }

    public String getdUri() {
        return dUri;
    }

    public boolean isAppendId() {
        return appendId;
    }

    public boolean isBottom() {
        return bottom;
    }

    public boolean isCreate() {
        return create;
    }

    public boolean isGallery() {
        return gallery;
    }

    public boolean isGeoManual() {
        return geoManual;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public boolean isNotEditable() {
        return notEditable;
    }

    public boolean isNumberType() {
        return numberType;
    }

    public boolean isO() {
        return o;
    }

    public boolean isOperate() {
        return operate;
    }

    public boolean isPhonebook() {
        return phonebook;
    }

    public boolean isThumb() {
        return thumb;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setAppendId(boolean appendId) {
        this.appendId = appendId;
    }

    public void setBottom(boolean bottom) {
        this.bottom = bottom;
    }

    public void setCondition(Conditional condition) {
        this.condition = condition;
    }

    /**
     * Stores the given map itself. If it is null, a later makeCopyOf of this object throws when it
     * reaches copyInnerObj.
     */
    public void setConditions(Map<String, List<FormDetails>> conditions) {
        this.conditions = conditions;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public void setDependChild(List<String> dependChild) {
        this.dependChild = dependChild;
    }

    public void setDependsOn(String dependsOn) {
        this.dependsOn = dependsOn;
    }

    public void setDependsT(String dependsT) {
        this.dependsT = dependsT;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setGallery(boolean gallery) {
        this.gallery = gallery;
    }

    public void setGeoData(MapModel geoData) {
        this.geoData = geoData;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public void setKeyValues(List<KeyValue> keyValues) {
        this.keyValues = keyValues;
    }

    public void setListData(List<KeyValue> listData) {
        this.listData = listData;
    }

    public void setMimes(List<String> mimes) {
        this.mimes = mimes;
    }

    public void setMulImageData(MulImageData mulImageData) {
        this.mulImageData = mulImageData;
    }

    public void setMulImageDataList(List<MulImageData> mulImageDataList) {
        this.mulImageDataList = mulImageDataList;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setNumberType(boolean numberType) {
        this.numberType = numberType;
    }

    public void setO(boolean o) {
        this.o = o;
    }

    public void setOperate(boolean operate) {
        this.operate = operate;
    }

    public void setOperateOn(List<String> operateOn) {
        this.operateOn = operateOn;
    }

    public void setOperation(List<OperationTab> operation) {
        this.operation = operation;
    }

    public void setOption(List<String> option) {
        this.option = option;
    }

    /**
     * List setters keep the caller's list, so later changes the caller makes show through this
     * object.
     */
    public void setOptions(List<String> options) {
        this.options = options;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setPhonebook(boolean phonebook) {
        this.phonebook = phonebook;
    }

    public void setPicturesGeo(List<PictureData> picturesGeo) {
        this.picturesGeo = picturesGeo;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setRange(FormDateRange range) {
        this.range = range;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setSubFormField(FormFieldTable subFormField) {
        this.subFormField = subFormField;
    }

    public void setTextLimit(int textLimit) {
        this.textLimit = textLimit;
    }

    public void setThumb(boolean thumb) {
        this.thumb = thumb;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public void setdUri(String dUri) {
        this.dUri = dUri;
    }
}
