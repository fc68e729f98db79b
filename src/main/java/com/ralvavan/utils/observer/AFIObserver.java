package com.ralvavan.utils.observer;

/** Gets the changed model from an AFIObservable. */
public interface AFIObserver
{
    void updateModel(Object model);
}
