/*
 * Carries the access key pair, region and endpoint that Spring Boot binds from properties under
 * panda.extension.sms.aliyun, where relaxed binding maps names such as access-key-id onto
 * accessKeyId. A field whose property is unset stays null.
 */
package com.sellevex.panda.extension.sms.aliyun.prop;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 阿里云消息服务配置
 */
@ConfigurationProperties(prefix = "panda.extension.sms.aliyun")
public class AliyunSmsProperties {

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

  /**
   * Binding fills fields through these setters, so a field without one would never be set from
   * properties.
   */
  public void setAccessKeyId(String accessKeyId) {
    this.accessKeyId = accessKeyId;
  }

  public String getAccessKeySecret() {
    return accessKeySecret;
  }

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
