package com.ralvavan.dp.reader.model.locations;

/**
 * The scene with the given id; the text form is the id.
 */
public class SceneLocation extends ReaderLocation {
    private static final long serialVersionUID = 1L;

    private String sceneId;

    public SceneLocation(String sceneId) {
        this.sceneId = sceneId;
    }

    @Override
    public void setLocation(String location) {
        sceneId = location;
    }

    public String getSceneId() {
        return sceneId;
    }
}
