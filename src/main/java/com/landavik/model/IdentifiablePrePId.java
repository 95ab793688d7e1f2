/*
 * Lets a model choose its next id from the largest stored id; Note adds one.
 */
package com.landavik.model;

/**
 * A model whose id is worked out before the insert, from the largest id stored so far.
 */
public interface IdentifiablePrePId extends Identifiable {
    long calculateId(long maxId);
}
