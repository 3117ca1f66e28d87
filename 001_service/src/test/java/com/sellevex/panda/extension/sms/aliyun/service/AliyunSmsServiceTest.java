/*
 * Runs AliyunSmsService.send inside a Spring Boot context whose endpoint is localhost:8443, where
 * AliyunStub listens. Two well-formed numbers succeed, a malformed number comes back as false, and
 * a context with access-key-id blanked also comes back as false.
 */
package com.sellevex.panda.extension.sms.aliyun.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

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
    "panda.extension.sms.aliyun.access-key-id=test-id",
    "panda.extension.sms.aliyun.access-key-secret=test-secret",
    "panda.extension.sms.aliyun.region-id=cn-hangzhou",
    "panda.extension.sms.aliyun.endpoint=localhost:8443"
})
class AliyunSmsServiceTest {

  // @SpringBootTest picks up this nested configuration; it declares no beans, so the service bean
  // comes only from auto-configuration.
  @SpringBootConfiguration
  @EnableAutoConfiguration
  static class App {
  }

  @Resource
  private AliyunSmsService aliyunSmsService;

  @Test
  void sendsToEveryNumber() {
    assertTrue(aliyunSmsService.send("签名", "SMS_1", Map.of("code", "1234"), Set.of("8613800000000", "8613900000000")));
  }

  @Test
  void refusedNumberIsFalse() {
    // 138-0000 holds a hyphen, which AliyunStub's number pattern \d+(,\d+)* refuses.
    assertFalse(aliyunSmsService.send("签名", "SMS_1", Map.of("code", "1234"), Set.of("138-0000")));
  }

  // The nested class inherits the outer @SpringBootTest and properties and blanks only the key id;
  // changed properties give it a context of its own.
  @Nested
  @TestPropertySource(properties = "panda.extension.sms.aliyun.access-key-id=")
  class WithoutCredentials {

    @Resource
    private AliyunSmsService unsignedSmsService;

    @Test
    void sendIsFalse() {
      assertFalse(unsignedSmsService.send("签名", "SMS_1", Map.of("code", "1234"), Set.of("8613800000000")));
    }
  }
}
