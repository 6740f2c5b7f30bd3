/*
 * Immutable event carrying a push message's title, msg, url and voice_second, all strings set once
 * in the constructor; voice_second needs parsing before any numeric use.
 */
package com.torsaren.yima.pszx.utils;

/**
 * 推送消息：交给页面的 apppush_open
 */
public class JumpNewPageEvent {
    private final String title;
    private final String msg;
    private final String url;
    private final String voice_second;

    public JumpNewPageEvent(String title, String msg, String url, String voice_second) {
        this.title = title;
        this.msg = msg;
        this.url = url;
        this.voice_second = voice_second;
    }

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }

    public String getUrl() {
        return url;
    }

    public String getVoice_second() {
        return voice_second;
    }
}
