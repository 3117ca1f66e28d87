package com.sellevex.panda.extension.vms.aliyun.service;

import com.sellevex.panda.extension.vms.core.IVmsService;

/**
 * 阿里云语音通知服务
 */
public interface AliyunVmsService extends IVmsService {

}
