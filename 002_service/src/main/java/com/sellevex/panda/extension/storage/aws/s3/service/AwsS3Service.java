package com.sellevex.panda.extension.storage.aws.s3.service;

import com.amazonaws.services.s3.model.S3Object;
import com.sellevex.panda.extension.storage.core.IStorageService;

import java.util.List;

/**
 * 支持获取单个S3Object
 *
 */
public interface AwsS3Service extends IStorageService {

    /**
     * 取文件MD5值
     * @param path
     * @return
     */
    default String getFileMD5(String path) {
        // Overloads without a bucket index always use bucket 0, the first configured bucket name.
        return this.getFileMD5(0, path);
    }

    /**
     * 取文件MD5值
     * @param bucketIndex 存储桶下标
     * @param path
     * @return
     */
    String getFileMD5(int bucketIndex, String path);

    /**
     * 获得 S3Object
     * @param path
     * @return
     */
    default S3Object getS3Object(String path) {
        // Returns null when the object cannot be fetched; the caller owns the returned object and
        // its open content stream.
        return this.getS3Object(0, path);
    }

    /**
     * 获得 S3Object
     * @param bucketIndex 存储桶下标
     * @param path
     * @return
     */
    S3Object getS3Object(int bucketIndex, String path);

    /**
     * 文件公开访问
     * @param path
     * @return
     */
    default boolean publicFile(String path) {
        // Grants public read on bucket 0; false on any S3 or client failure.
        return this.publicFile(0, path);
    }

    /**
     * 文件公开访问
     * @param bucketIndex 存储桶下标
     * @param path
     * @return
     */
    boolean publicFile(int bucketIndex, String path);

    /**
     * 文件压缩
     * @param zipTempPath 压缩临时文件目录
     * @param currentPath 当前路径
     * @param filePath S3相对路径
     * @return String 压缩文件的路径
     */
    default String zipFile(String zipTempPath, String currentPath, List<String> filePath) {
        // Each path in filePath must start with currentPath, since that prefix is cut off to form
        // the entry name inside the archive.
        return this.zipFile(0, zipTempPath, currentPath, filePath);
    }

    /**
     * 文件压缩
     * @param bucketIndex 存储桶下标
     * @param zipTempPath 压缩临时文件目录
     * @param currentPath 当前路径
     * @param filePath S3相对路径
     * @return String 压缩文件的路径
     */
    String zipFile(int bucketIndex, String zipTempPath, String currentPath, List<String> filePath);
}
