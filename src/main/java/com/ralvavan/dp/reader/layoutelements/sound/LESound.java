package com.ralvavan.dp.reader.layoutelements.sound;

/**
 * An element that plays a sound on the sound actions.
 */
public interface LESound
{
    void playSound();

    void stopSound();

    void pauseSound();
}
