/*
 * Mutable bean pairing text content with an image url; both fields are null until set.
 */
package com.torsaren.yima.pszx.model;

/**
 * 打印 / 客显的内容：文字与图片地址
 */
public class DYJModel {
    private String content;
    private String url;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
