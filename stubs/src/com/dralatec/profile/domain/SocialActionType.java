// Stand-in for the maker's profile module (outside code): the kinds of social action; same constants and ids as com.dralatec.highway.Social.ActionType.
package com.dralatec.profile.domain;

public enum SocialActionType {
    UPDATE_STATUS(0),
    UPDATE_STORY(1),
    UPLOAD_IMAGE(2),
    GET_CONTACTS(3),
    GET_FEED(4),
    INVITE(5);

    private final int value;

    SocialActionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
