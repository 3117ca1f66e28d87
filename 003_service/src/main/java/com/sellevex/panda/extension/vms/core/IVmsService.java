package com.sellevex.panda.extension.vms.core;

import java.util.Map;

/**
 * 语音通知服务
 */
public interface IVmsService {

    /**
     * 发送语音通知
     * @param playTimes 播放次数
     * @param templateCode 语音模板ID
     * @param templateParams 语音模板变量对应的实际值
     * @param phone 被叫号码
     * @return true-成功，false-失败
     */
    boolean send(Integer playTimes, String templateCode, Map<String, String> templateParams, String phone);
}
