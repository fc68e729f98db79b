package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * One step of guided reading: the scene to show and how long the move to it lasts.
 */
public class ReadingMotion implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sceneId;
    private long duration;

    public ReadingMotion(String sceneId, long duration) {
        this.sceneId = sceneId;
        this.duration = duration;
    }

    public String getSceneId() {
        return sceneId;
    }

    public long getDuration() {
        return duration;
    }
}
