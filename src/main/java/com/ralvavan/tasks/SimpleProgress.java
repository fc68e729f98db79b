package com.ralvavan.tasks;

/**
 * Progress of one task: a percentage from 0 to 100 (the label and detail message are not shown).
 */
public class SimpleProgress
{
    private final int _progress;

    public SimpleProgress(String title, String message, int progress)
    {
        _progress = progress;
    }

    public int getProgress()
    {
        return _progress;
    }
}
