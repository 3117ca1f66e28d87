package com.sellevex.panda.extension.storage.core;

import com.sellevex.panda.extension.storage.core.model.StorageFile;

import java.io.File;
import java.io.InputStream;

/**
 * 存储服务
 *
 */
public interface IStorageService {

    /**
     * 上传输入流
     * @param bucketIndex 存储桶下标
     * @param path 存储相对路径
     * @param inputStream
     * @return
     */
    boolean uploadInputStream(int bucketIndex, String path, InputStream inputStream);

    /**
     * 上传文件
     * @param bucketIndex 存储桶下标
     * @param path 存储相对路径
     * @param uploadFile
     * @return
     */
    boolean uploadFile(int bucketIndex, String path, File uploadFile);

    /**
     * 复制文件
     * @param bucketIndex 源存储桶下标
     * @param path 源相对路径
     * @param destBucketIndex 目标存储桶下标
     * @param destPath 目标相对路径
     * @return
     */
    boolean copyFile(int bucketIndex, String path, int destBucketIndex, String destPath);

    /**
     * 文件是否存在
     * @param bucketIndex 存储桶下标
     * @param path
     * @return
     */
    boolean exists(int bucketIndex, String path);

    /**
     * 取文件大小
     * @param bucketIndex 存储桶下标
     * @param path
     * @return
     */
    Long getFileSize(int bucketIndex, String path);

    /**
     * 取文件
     * @param bucketIndex 存储桶下标
     * @param path
     * @return
     */
    StorageFile getStorageFile(int bucketIndex, String path);

    /**
     * 删除文件
     * @param bucketIndex 存储桶下标
     * @param paths
     * @return
     */
    boolean deleteFiles(int bucketIndex, String... paths);
}
