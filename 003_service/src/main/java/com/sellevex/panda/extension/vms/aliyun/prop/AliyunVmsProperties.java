/*
 * Carries the access key pair, region and endpoint for the voice-call service. Spring Boot binds
 * them from properties under panda.extension.vms.aliyun, and relaxed binding maps
 * access-key-secret onto accessKeySecret.
 */
package com.sellevex.panda.extension.vms.aliyun.prop;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 阿里云语音通知服务配置
 */
@ConfigurationProperties(prefix = "panda.extension.vms.aliyun")
public class AliyunVmsProperties {

    private String accessKeyId;

    private String accessKeySecret;

    private String regionId;

    /**
     * Host and port with no scheme, as the tests' localhost:8443 shows.
     */
    private String endpoint;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    /**
     * Binding fills fields through these setters; a field whose property is missing stays null.
     */
    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

}
