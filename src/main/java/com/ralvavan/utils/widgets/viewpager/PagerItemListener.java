package com.ralvavan.utils.widgets.viewpager;

/**
 * A pager page that shows one model object.
 */
public interface PagerItemListener<T> {

    public void updateModel(T model);
}
