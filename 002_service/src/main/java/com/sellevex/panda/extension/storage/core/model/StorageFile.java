/*
 * Value holder returned by IStorageService.getStorageFile that pairs an object's relative path and
 * byte size with a stream over its content. The tests check size against the uploaded byte count.
 */
package com.sellevex.panda.extension.storage.core.model;

import java.io.InputStream;

/**
 * 存储文件
 *
 */
public class StorageFile {

    /**
     * 相对路径
     */
    private String path;

    /**
     * 文件大小
     */
    private Long size;

    /**
     * 文件内容，由调用方关闭
     */
    private InputStream inputStream;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Boxed, so it is null until set.
     */
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
