/*
 * Describes a geographic target area with a title, categories, user, customer and vendor ids, and
 * a shape held as a circle or a polygon tagged by a GeoTargetType. It also keeps sets of entry and
 * exit asset ids. It is a plain mutable bean whose setters store collections by reference.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeoTarget {
   private List<String> category = new ArrayList<>();
   private GeoTargetCircle circle;
   private String customerId;
   /**
    * Sets keep each asset id once, so adding the same id twice leaves one entry; both sets start
    * empty.
    */
   private Set<String> entryAssets = new HashSet<>();
   private Set<String> exitAssets = new HashSet<>();
   private boolean globalGeo;
   private String mid;
   private GeoTargetPolygon polygon;
   private String title;
   /**
    * titleNoCase is stored separately and setTitle does not update it, so the two can differ
    * unless both are set.
    */
   private String titleNoCase;
   /**
    * Nothing here checks that type matches whichever of circle and polygon is set, so both shape
    * fields may be filled, or both null, whatever the type.
    */
   private GeoTargetType type;
   private String userId;
   private String vendorId;

    public List<String> getCategory() {
        return this.category;
    }

    public GeoTargetCircle getCircle() {
        return this.circle;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public Set<String> getEntryAssets() {
        return this.entryAssets;
    }

    public Set<String> getExitAssets() {
        return this.exitAssets;
    }

    public String getMid() {
        return this.mid;
    }

    public GeoTargetPolygon getPolygon() {
        return this.polygon;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTitleNoCase() {
        return this.titleNoCase;
    }

    public GeoTargetType getType() {
        return this.type;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getVendorId() {
        return this.vendorId;
    }

    public boolean isGlobalGeo() {
        return this.globalGeo;
    }

    /**
     * Setters keep the passed collection itself and accept null, which replaces the empty default.
     */
    public void setCategory(List<String> category) {
        this.category = category;
    }

    public void setCircle(GeoTargetCircle circle) {
        this.circle = circle;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setEntryAssets(Set<String> entryAssets) {
        this.entryAssets = entryAssets;
    }

    public void setExitAssets(Set<String> exitAssets) {
        this.exitAssets = exitAssets;
    }

    public void setGlobalGeo(boolean globalGeo) {
        this.globalGeo = globalGeo;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setPolygon(GeoTargetPolygon polygon) {
        this.polygon = polygon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleNoCase(String titleNoCase) {
        this.titleNoCase = titleNoCase;
    }

    public void setType(GeoTargetType type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
