/*
 * Plain holder of three strings, each null until its setter runs. Being Serializable lets a
 * category travel in an Intent or Bundle extra. LiveStreamDb reads its id, name and type when it
 * stores the category.
 */
package com.zenvizo.xtreamproiptv.models;

import java.io.Serializable;

/**
 * A provider category: its name, id and type ("live", "movie", "series", "tv_archive", "playlist").
 */
public final class CategoryModel implements Serializable {
    private String name;
    private String categoryId;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
