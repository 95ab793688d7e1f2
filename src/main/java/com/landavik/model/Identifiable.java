/*
 * Contract for models keyed by a nullable Long; a null id marks a model that is not stored yet.
 */
package com.landavik.model;

/**
 * A model kept in a table whose key is the Long column id.
 */
public interface Identifiable {
    Long getId();

    void setId(Long id);
}
