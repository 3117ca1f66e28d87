/*
 * Carries the S3 access key pair, region name and an ordered list of bucket names, which Spring
 * Boot binds from properties under panda.extension.storage.aws.s3.
 */
package com.sellevex.panda.extension.storage.aws.s3.prop;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * AWS S3 配置
 *
 */
@ConfigurationProperties(prefix = "panda.extension.storage.aws.s3")
public class AwsS3Properties {

    private String accessKey;

    private String secretKey;

    /**
     * 区域名称
     */
    private String useRegion;

    /**
     * 存储桶名称，按下标取用
     */
    private List<String> bucketNames;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getUseRegion() {
        return useRegion;
    }

    public void setUseRegion(String useRegion) {
        this.useRegion = useRegion;
    }

    /**
     * A comma-separated value such as panda-test-0,panda-test-1 binds as a two-element list, so
     * index 0 names panda-test-0 and index 1 names panda-test-1. The stored list is returned as
     * is, and it is null while unset.
     */
    public List<String> getBucketNames() {
        return bucketNames;
    }

    public void setBucketNames(List<String> bucketNames) {
        this.bucketNames = bucketNames;
    }
}
