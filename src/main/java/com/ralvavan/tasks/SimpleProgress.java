package com.ralvavan.tasks;

/**
 * Progress of one task: a label, a detail message and a percentage from 0 to 100.
 */
public class SimpleProgress
{
    private final String _title;
    private final String _message;
    private final int _progress;

    public SimpleProgress(String title, String message, int progress)
    {
        _title = title;
        _message = message;
        _progress = progress;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getMessage()
    {
        return _message;
    }

    public int getProgress()
    {
        return _progress;
    }
}
