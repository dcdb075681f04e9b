package com.priletra.android.tools.base;

/**
 * One row of the home screen. The id marks the kind of row (negative ids are the special rows);
 * a new Category has id 0.
 */
public class Category {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
