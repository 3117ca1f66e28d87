/*
 * Runs AliyunVmsService.send inside a Spring Boot context whose endpoint is localhost:8443, where
 * AliyunStub listens. A play count of 2 succeeds, a count of 4 comes back as false, and a context
 * with access-key-secret blanked also comes back as false.
 */
package com.sellevex.panda.extension.vms.aliyun.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;

/**
 * 通过 spring.factories 取得服务，发往 stubs/ 的替身
 */
@SpringBootTest
@TestPropertySource(properties = {
        "panda.extension.vms.aliyun.access-key-id=test-id",
        "panda.extension.vms.aliyun.access-key-secret=test-secret",
        "panda.extension.vms.aliyun.region-id=cn-hangzhou",
        "panda.extension.vms.aliyun.endpoint=localhost:8443"
})
class AliyunVmsServiceTest {

    // @SpringBootTest picks up this nested configuration; the service bean comes only from
    // auto-configuration.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Resource
    private AliyunVmsService aliyunVmsService;

    @Test
    void callsTheNumber() {
        assertTrue(aliyunVmsService.send(2, "TTS_1", Map.of("code", "1234"), "8613800000000"));
    }

    @Test
    void playTimesOutOfRangeIsFalse() {
        // 4 lies outside the 1 to 3 that AliyunStub allows for PlayTimes.
        assertFalse(aliyunVmsService.send(4, "TTS_1", Map.of("code", "1234"), "8613800000000"));
    }

    // Inherits the outer @SpringBootTest and properties and blanks only the secret; changed
    // properties give this class its own context.
    @Nested
    @TestPropertySource(properties = "panda.extension.vms.aliyun.access-key-secret=")
    class WithoutCredentials {

        @Resource
        private AliyunVmsService unsignedVmsService;

        @Test
        void sendIsFalse() {
            assertFalse(unsignedVmsService.send(2, "TTS_1", Map.of("code", "1234"), "8613800000000"));
        }
    }
}
