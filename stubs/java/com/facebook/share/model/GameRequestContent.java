// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    public enum ActionType { SEND, ASKFOR, TURN }

    String m_Title;
    String m_Message;
    List<String> m_Recipients;
    ActionType m_ActionType;
    String m_ObjectId;

    public String getTitle() { return m_Title; }
    public String getMessage() { return m_Message; }
    public List<String> getRecipients() { return m_Recipients; }
    public ActionType getActionType() { return m_ActionType; }
    public String getObjectId() { return m_ObjectId; }

    public static final class Builder {
        private final GameRequestContent m_Content = new GameRequestContent();

        public Builder setTitle(String title) { m_Content.m_Title = title; return this; }
        public Builder setMessage(String message) { m_Content.m_Message = message; return this; }
        public Builder setRecipients(List<String> recipients) { m_Content.m_Recipients = recipients; return this; }
        public Builder setActionType(ActionType actionType) { m_Content.m_ActionType = actionType; return this; }
        public Builder setObjectId(String objectId) { m_Content.m_ObjectId = objectId; return this; }
        public GameRequestContent build() { return m_Content; }
    }
}
