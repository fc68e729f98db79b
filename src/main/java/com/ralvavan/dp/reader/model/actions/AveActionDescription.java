package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;

import java.io.Serializable;
import java.util.Map;

/**
 * An action run by the reader (a link, a page jump, a media command...). The type code picks the behaviour; the
 * targets are the element contentID ("self" = the element that triggered it), else the group, else the channel.
 * Codes without own members (803 reset, 806, 807, 813-815 media, 818-819 animation, 822-824 sound, 831 close,
 * -23 ignored, -24/-25 quit nested/all) use this class itself.
 */
public class AveActionDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum TriggerType { Tap, FinishedGoToArticlePage }

    private int type;
    private String contentID;
    private String groupID;
    private int channel = -1;
    private TriggerType triggerType = TriggerType.Tap;

    public AveActionDescription(int type) {
        this.type = type;
    }

    /**
     * The action for the attributes of a document's action tag: "type" (the code) and its members by name.
     * Files are relative to documentPath.
     */
    public static AveActionDescription fromAttributes(Map<String, String> a, String documentPath) {
        int type = Integer.parseInt(a.get("type").trim());
        AveActionDescription action;
        switch (type) {
            case 800: action = new AveActionGoToWeb(); break;
            case 801: action = new AveActionGoToArticle(); break;
            case 802: action = new AveActionChangeContentIndex(); break;
            case 804: action = new AveActionHideElement(); break;
            case 805: action = new AveActionShowPopup(); break;
            case 809: action = new AveActionSimpleDraw(); break;
            case 810: action = new AveActionReadModalAVE(); break;
            case 812: action = new AveActionStartGame(); break;
            case 816: action = new AveActionQuit(); break;
            case 817: action = new AveActionSendMail(); break;
            case 820: action = new AveActionGoToAnchor(); break;
            case 821: action = new AveActionBroadcastNotification(); break;
            case 825: action = new AveActionStartGallery(); break;
            case 832: action = new AveActionPhotoCapture(); break;
            case -1: action = new AveGenAction(); break;
            case -20: action = new AveActionMediaGoTo(); break;
            case -21: action = new AveActionGoToMarker(); break;
            case -22: action = new AveActionMapGoToLocation(); break;
            case -27: action = new AveActionSetImageFileSource(); break;
            default: action = new AveActionDescription(type);
        }
        action.contentID = a.get("contentId");
        action.groupID = a.get("groupId");
        if (a.containsKey("channel"))
            action.channel = Integer.parseInt(a.get("channel").trim());
        if (a.containsKey("trigger"))
            action.triggerType = TriggerType.valueOf(a.get("trigger"));
        action.readAttributes(a, documentPath);
        return action;
    }

    /** Reads the subclass members from the action tag's attributes. */
    protected void readAttributes(Map<String, String> a, String documentPath) {
    }

    static String get(Map<String, String> a, String key, String def) {
        String v = a.get(key);
        return v == null ? def : v;
    }

    static int getInt(Map<String, String> a, String key, int def) {
        String v = a.get(key);
        return v == null ? def : Integer.parseInt(v.trim());
    }

    static double getDouble(Map<String, String> a, String key, double def) {
        String v = a.get(key);
        return v == null ? def : Double.parseDouble(v.trim());
    }

    static boolean getBoolean(Map<String, String> a, String key, boolean def) {
        String v = a.get(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    public int getType() {
        return type;
    }

    public String getContentID() {
        return contentID;
    }

    public void setContentId(String contentID) {
        this.contentID = contentID;
    }

    public String getGroupID() {
        return groupID;
    }

    public int getChannel() {
        return channel;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }
}
