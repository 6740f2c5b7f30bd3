package com.torsaren.yima.pszx.utils;

/**
 * 提示音下载完成，可以播放
 */
public class UploadCompleteEvent {
}
