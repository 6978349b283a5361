/*
 * Holds an id and a name; newCategory fills both fields, and the class has no setters.
 */
package com.obralix.ringtonefree.forphone.model;

public class Category {
    private String id;
    private String name;

    public static Category newCategory(String id, String name) {
        Category category = new Category();
        category.id = id;
        category.name = name;
        return category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
