/*
 * Spring Boot command-line program that wires in the three extension services and, once the
 * context has started, calls each in turn and prints what it returns.
 */
package com.sellevex.panda.example;

import com.sellevex.panda.extension.sms.aliyun.service.AliyunSmsService;
import com.sellevex.panda.extension.storage.aws.s3.service.AwsS3Service;
import com.sellevex.panda.extension.vms.aliyun.service.AliyunVmsService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Sends an SMS and places a voice call to the number given, then uploads the file given to bucket
 * 0, makes it public and zips it. Usage: PHONE FILE
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {

  @Resource
  private AliyunSmsService aliyunSmsService;

  @Resource
  private AliyunVmsService aliyunVmsService;

  @Resource
  private AwsS3Service awsS3Service;

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  @Override
  public void run(String... args) {
    // Needs at least two arguments; with fewer, this throws ArrayIndexOutOfBoundsException before
    // anything is sent.
    String phone = args[0];
    File file = new File(args[1]);
    // Keeps only the file name under example/, so /tmp/report.pdf becomes example/report.pdf.
    String key = "example/" + file.getName();
    Map<String, String> params = Map.of("code", "1234");
    System.out.println("sms: " + aliyunSmsService.send("示例", "SMS_EXAMPLE", params, Set.of(phone)));
    System.out.println("call: " + aliyunVmsService.send(1, "TTS_EXAMPLE", params, phone));
    // Must run before publicFile and zipFile, which act on the object this call creates under key.
    System.out.println("upload: " + awsS3Service.uploadFile(0, key, file));
    System.out.println("public: " + awsS3Service.publicFile(key));
    // The zip goes into panda-example under the JVM temp directory, and the example/ prefix is
    // stripped from entry names, so the entry for the example above is report.pdf.
    System.out.println("zip: " + awsS3Service.zipFile(System.getProperty("java.io.tmpdir") + "/panda-example", "example/", List.of(key)));
  }
}
