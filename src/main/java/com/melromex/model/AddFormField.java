/*
 * Mutable description of one form field. It holds display data such as title, type, value and
 * options, plus a text limit, a FormDateRange, GeoData, image and picture lists, and links to
 * sub-forms. It nests further AddFormField instances through a single reference, a sub-field list
 * and a map of field lists keyed by string, so one instance can root a tree of fields. Collection
 * fields are exposed directly: getters return the stored collection, and setters swap in the
 * caller's object without copying it.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddFormField {
    private String id;
    private String type;
    private String title;
    private String value;
    private boolean bottom;
    /**
     * Boxed Long, so it stays null until set; unboxing getTextLimit() into a long while it is
     * unset throws NullPointerException.
     */
    private Long textLimit;
    private GeoData geoData;
    private boolean listUpdate;
    private String start;
    private String end;
    /**
     * Starts empty. setOptions replaces the list object rather than filling it, and getOptions
     * returns that same object, so edits made through the getter change this field.
     */
    private List<String> options = new ArrayList<>();
    /**
     * An int that defaults to 0 when never set, so unset fields all tie at 0 when compared by this
     * value.
     */
    private int order;
    private String param;
    /**
     * Unlike most list fields here it has no initialiser and is null until setMulImageDataList is
     * called.
     */
    private List<MulImageData> mulImageDataList;
    private String entityId;
    private String fieldId;
    private String subFormId;
    private String uniqueId;
    private String status;
    private KeyValue subForm;
    private boolean o;
    private String apiUrl;
    private boolean gallery;
    private FormDateRange range;
    private FormFieldType fieldType;
    private String dUri;
    private FormFieldTable subFormField;
    /**
     * A second list kept apart from options; each has its own getter and setter, and neither is
     * derived from the other.
     */
    private List<String> option = new ArrayList<>();
    /**
     * Maps a string key to a list of further AddFormField instances, so each key can carry its own
     * nested fields; it starts as an empty HashMap.
     */
    private Map<String, List<AddFormField>> conditions = new HashMap<>();
    /**
     * Has no initialiser, so it is null until assigned.
     */
    private List<PictureData> picturesGeo;
    private List<String> values = new ArrayList<>();
    private MulImageData mulImageData;
    private ConditionalForm condition;
    /**
     * A single reference to another field of the same type; with conditions and subFields it lets
     * instances form a tree, and a recursive walk over them follows all three links.
     */
    private AddFormField addFormField;
    /**
     * Starts empty; setSubFields replaces it with the caller's list, including null.
     */
    private List<AddFormField> subFields = new ArrayList<>();

    public AddFormField getAddFormField() {
        return addFormField;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public ConditionalForm getCondition() {
        return condition;
    }

    public Map<String, List<AddFormField>> getConditions() {
        return conditions;
    }

    public String getEnd() {
        return end;
    }

    public FormFieldType getFieldType() {
        return fieldType;
    }

    public GeoData getGeoData() {
        return geoData;
    }

    public String getId() {
        return id;
    }

    public MulImageData getMulImageData() {
        return mulImageData;
    }

    public List<MulImageData> getMulImageDataList() {
        return mulImageDataList;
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

    public List<PictureData> getPicturesGeo() {
        return picturesGeo;
    }

    public FormDateRange getRange() {
        return range;
    }

    public String getStart() {
        return start;
    }

    public String getStatus() {
        return status;
    }

    public List<AddFormField> getSubFields() {
        return subFields;
    }

    public KeyValue getSubForm() {
        return subForm;
    }

    public FormFieldTable getSubFormField() {
        return subFormField;
    }

    public String getSubFormId() {
        return subFormId;
    }

    public Long getTextLimit() {
        return textLimit;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUniqueId() {
        return uniqueId;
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

    public boolean isBottom() {
        return bottom;
    }

    public boolean isGallery() {
        return gallery;
    }

    public boolean isListUpdate() {
        return listUpdate;
    }

    public boolean isO() {
        return o;
    }

    public void setAddFormField(AddFormField addFormField) {
        this.addFormField = addFormField;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setBottom(boolean bottom) {
        this.bottom = bottom;
    }

    public void setCondition(ConditionalForm condition) {
        this.condition = condition;
    }

    /**
     * Accepts null, after which getConditions returns null instead of the initial empty map.
     */
    public void setConditions(Map<String, List<AddFormField>> conditions) {
        this.conditions = conditions;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setFieldType(FormFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public void setGeoData(GeoData geoData) {
        this.geoData = geoData;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setListUpdate(boolean listUpdate) {
        this.listUpdate = listUpdate;
    }

    public void setMulImageData(MulImageData mulImageData) {
        this.mulImageData = mulImageData;
    }

    public void setMulImageDataList(List<MulImageData> mulImageDataList) {
        this.mulImageDataList = mulImageDataList;
    }

    public void setO(boolean o) {
        this.o = o;
    }

    public void setOption(List<String> option) {
        this.option = option;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setRange(FormDateRange range) {
        this.range = range;
    }

    public void setStart(String start) {
        this.start = start;
    }


    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubFields(List<AddFormField> subFields) {
        this.subFields = subFields;
    }

    public void setSubForm(KeyValue subForm) {
        this.subForm = subForm;
    }

    public void setSubFormField(FormFieldTable subFormField) {
        this.subFormField = subFormField;
    }

    public void setSubFormId(String subFormId) {
        this.subFormId = subFormId;
    }

    public void setTextLimit(Long textLimit) {
        this.textLimit = textLimit;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Replaces the initial empty list with the caller's object as is; passing null makes getValues
     * return null.
     */
    public void setValues(List<String> values) {
        this.values = values;
    }

    public void setdUri(String dUri) {
        this.dUri = dUri;
    }
}
