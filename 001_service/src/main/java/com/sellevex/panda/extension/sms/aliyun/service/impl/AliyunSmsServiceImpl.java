/*
 * Sends SMS messages through the Aliyun SMS API and reports success as a boolean. The client is
 * built once at startup from the injected properties, and every later send call reuses it. If the
 * credentials are blank or client construction fails, the client stays null. Sends then fail and
 * return false.
 */
package com.sellevex.panda.extension.sms.aliyun.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.dysmsapi20170525.models.SendSmsResponse;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.Common;
import com.sellevex.panda.extension.sms.aliyun.prop.AliyunSmsProperties;
import com.sellevex.panda.extension.sms.aliyun.service.AliyunSmsService;

import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;

/**
 * 阿里云消息服务实现
 */
@EnableConfigurationProperties(value = {
    AliyunSmsProperties.class
})
@Service
public class AliyunSmsServiceImpl implements AliyunSmsService {

  private static final Logger LOGGER = LoggerFactory.getLogger(AliyunSmsServiceImpl.class);

  /**
   * 短信服务客户端
   */
  private Client client = null;

  @Resource
  private AliyunSmsProperties aliyunSmsProperties;

  // Runs once after injection. It returns early, leaving the client null, unless both the access
  // key id and the secret are non-blank.
  @PostConstruct
  private void init() {
    LOGGER.info("panda-extension-sms init AliyunSmsService......");
    if (StringUtils.isBlank(aliyunSmsProperties.getAccessKeyId()) || StringUtils.isBlank(aliyunSmsProperties.getAccessKeySecret())) {
      return;
    }
    // 初始化客户端
    Config config = new Config()
        // 您的AccessKey ID
        .setAccessKeyId(aliyunSmsProperties.getAccessKeyId())
        // 您的AccessKey Secret
        .setAccessKeySecret(aliyunSmsProperties.getAccessKeySecret())
        .setRegionId(aliyunSmsProperties.getRegionId())
        .setEndpoint(aliyunSmsProperties.getEndpoint());
    // A construction failure is only logged, so startup continues with a null client.
    try {
      this.client = new Client(config);
    } catch (Exception e) {
      LOGGER.error("AliyunSmsServiceImpl init error: {}", e.getMessage());
    }
  }

  // The phones are joined as "p1,p2" in set iteration order, and the template params are
  // serialized to a JSON object string.
  @Override
  public boolean send(String signature, String templateCode, Map<String, String> templateParams, Set<String> phones) {
    // 1、组装请求参数模型
    SendSmsRequest request = new SendSmsRequest()
        // 电话号码，多个使用,分割
        .setPhoneNumbers(StringUtils.join(phones, ","))
        // 短信签名名称
        .setSignName(signature)
        // 短信模板ID
        .setTemplateCode(templateCode)
        // 短信模板变量对应的实际值
        .setTemplateParam(JSONObject.toJSONString(templateParams));
    // 2、获取response
    SendSmsResponse response = null;
    // Any exception, including the NullPointerException thrown when init left the client null, is
    // logged and reported as false.
    try {
      response = this.client.sendSms(request);
    } catch (Exception e) {
      LOGGER.error("AliyunSmsServiceImpl send error: {}", e.getMessage());
      return false;
    }
    // Only a response code equal to "OK" counts as success. Any other code logs the message and
    // returns false.
    String code = response.body.code;
    // 3.处理返回参数
    if (!Common.equalString(code, "OK")) {
      LOGGER.error("AliyunSmsServiceImpl send fail: {}", response.body.message);
      return false;
    }
    LOGGER.info("AliyunSmsServiceImpl send success, response = {}", JSONObject.toJSONString(response.body));
    return true;
  }

}
