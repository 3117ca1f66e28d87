/*
 * Places text-to-speech voice-notification calls through the Alibaba Cloud Dyvms client. A
 * post-construction hook builds one client from the bound properties, and send reuses it on each
 * call, turning the template parameters into JSON and reporting the outcome as a boolean. If the
 * credentials are blank or client creation fails, the client stays null and send ends in its catch
 * branch, returning false.
 */
package com.sellevex.panda.extension.vms.aliyun.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.dyvmsapi20170525.Client;
import com.aliyun.dyvmsapi20170525.models.SingleCallByTtsRequest;
import com.aliyun.dyvmsapi20170525.models.SingleCallByTtsResponse;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.Common;
import com.sellevex.panda.extension.vms.aliyun.prop.AliyunVmsProperties;
import com.sellevex.panda.extension.vms.aliyun.service.AliyunVmsService;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;

@EnableConfigurationProperties(AliyunVmsProperties.class)
@Service
public class AliyunVmsServiceImpl implements AliyunVmsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AliyunVmsServiceImpl.class);

    /**
     * Stays null until init succeeds, and is shared by every send call.
     */
    private Client client = null;

    @Resource
    private AliyunVmsProperties aliyunVmsProperties;

    @PostConstruct
    private void init() {
        LOGGER.info("panda-extension-vms init AliyunVmsService......");
        // A blank key id or secret skips client creation, so the service still starts but cannot
        // place calls.
        if (StringUtils.isBlank(aliyunVmsProperties.getAccessKeyId()) || StringUtils.isBlank(aliyunVmsProperties.getAccessKeySecret())) {
            return;
        }
        // 实例化client，把鉴权信息传入。
        Config config = new Config()
                .setAccessKeyId(aliyunVmsProperties.getAccessKeyId())
                .setAccessKeySecret(aliyunVmsProperties.getAccessKeySecret())
                .setRegionId(aliyunVmsProperties.getRegionId())
                .setEndpoint(aliyunVmsProperties.getEndpoint());

        try {
            this.client = new Client(config);
        }catch (Exception e){
            // Only the message is logged, and startup continues with a null client.
            LOGGER.error("AliyunVmsServiceImpl init error: {}", e.getMessage());
        }
    }


    /**
     * 发送语音通知 - 阿里云
     * @param playTimes
     * @param templateCode
     * @param templateParams
     * @param phone
     * @return true-成功，false-失败
     */
    @Override
    public boolean send(Integer playTimes, String templateCode, Map<String, String> templateParams, String phone) {
        SingleCallByTtsRequest request = new SingleCallByTtsRequest()
                .setCalledNumber(phone)
                .setTtsCode(templateCode)
                .setTtsParam(JSONObject.toJSONString(templateParams))
                .setPlayTimes(playTimes);
        SingleCallByTtsResponse response = null;
        try {
            // With a null client this throws, and the catch turns it into a false result instead
            // of an exception to the caller.
            response = client.singleCallByTts(request);
        } catch (Exception e) {
            LOGGER.error("AliyunVmsServiceImpl send error: {}", e.getMessage());
            return false;
        }
        String code = response.body.code;
        // Only the exact code "OK" counts as success; any other code logs the provider's message
        // and returns false.
        if(!Common.equalString(code, "OK")){
            LOGGER.error("AliyunVmsServiceImpl send fail: {}", response.body.message);
            return false;
        }
        LOGGER.info("AliyunVmsServiceImpl send success, response = {}", JSONObject.toJSONString(response.body));
        return true;
    }
}
