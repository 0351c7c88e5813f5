package org.jitsi.meet.sdk;

import java.util.Map;

/**
 * Stand-in for the video meeting SDK's listener (stubs/libs): the meeting's events.
 */
public interface JitsiMeetViewListener {
    void onConferenceFailed(Map<String, Object> data);

    void onConferenceJoined(Map<String, Object> data);

    void onConferenceLeft(Map<String, Object> data);

    void onConferenceWillJoin(Map<String, Object> data);

    void onConferenceWillLeave(Map<String, Object> data);

    void onLoadConfigError(Map<String, Object> data);
}
