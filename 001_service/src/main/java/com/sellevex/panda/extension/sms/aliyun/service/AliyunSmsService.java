package com.sellevex.panda.extension.sms.aliyun.service;

import com.sellevex.panda.extension.sms.core.ISmsService;

/**
 * 阿里云消息服务
 */
public interface AliyunSmsService extends ISmsService {
}
