package com.sellevex.panda.extension.sms.core;

import java.util.Map;
import java.util.Set;

/**
 * 消息服务
 */
public interface ISmsService {

  /**
   * 发送短信
   * @param signature 短信签名名称
   * @param templateCode 短信模板ID
   * @param templateParams 短信模板变量对应的实际值
   * @param phones 电话号码
   * @return true-成功，false-失败
   */
  boolean send(String signature, String templateCode, Map<String, String> templateParams, Set<String> phones);

}
