package com.ralvavan.utils.adapter;

/**
 * An item view that shows one model object.
 */
public interface AFIGenItem<T> {

    public void updateModel(T model);
}
