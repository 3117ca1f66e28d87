/*
 * Exercises AwsS3Service in a Spring Boot context configured with two buckets, panda-test-0 and
 * panda-test-1. It covers upload, copy, existence, size, MD5, public access, deletion and zipping,
 * each test under fresh random keys so tests don't collide. Several tests read the HTTP pool's
 * leased-connection count before and after a call, by reflection into the service's s3client, to
 * show the call releases its connection. The last test swaps in a paging spy and restores the real
 * client in finally.
 */
package com.sellevex.panda.extension.storage.aws.s3.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.http.apache.client.impl.ConnectionManagerAwareHttpClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.S3Object;
import com.sellevex.panda.extension.storage.core.model.StorageFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.pool.ConnPoolControl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 通过 spring.factories 取得服务，存往 stubs/ 的 S3 替身
 */
@SpringBootTest(properties = {
		"panda.extension.storage.aws.s3.access-key=test-key",
		"panda.extension.storage.aws.s3.secret-key=test-secret",
		"panda.extension.storage.aws.s3.use-region=local",
		"panda.extension.storage.aws.s3.bucket-names=panda-test-0,panda-test-1"
})
class AwsS3ServiceTest {

	// @SpringBootTest picks up this nested configuration; the service bean comes only from
	// auto-configuration.
	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class App {
	}

	// Every upload writes these 13 bytes, so the content, size and MD5 checks all compare against
	// them.
	private static final byte[] CONTENT = "panda storage".getBytes(StandardCharsets.UTF_8);

	@Resource
	private AwsS3Service awsS3Service;

	/** 上传一个唯一的键 */
	private String upload(String key) {
		// Asserting here makes a failed upload fail at its source rather than in a later check.
		assertTrue(awsS3Service.uploadInputStream(0, key, new ByteArrayInputStream(CONTENT)));
		return key;
	}

	private String key() {
		return UUID.randomUUID() + "/file.txt";
	}

	/** 客户端连接池中借出未还的连接数 */
	private int leased() {
		// Follows the private fields s3client, client and httpClient by name; if any is renamed,
		// getField throws.
		Object client = ReflectionTestUtils.getField(ReflectionTestUtils.getField(awsS3Service, "s3client"), "client");
		ConnectionManagerAwareHttpClient http = (ConnectionManagerAwareHttpClient) ReflectionTestUtils.getField(client, "httpClient");
		// Counts connections handed out and not yet released; a stream left open keeps its
		// connection leased and raises this number.
		return ((ConnPoolControl<?>) http.getHttpClientConnectionManager()).getTotalStats().getLeased();
	}

	@Test
	void uploadInputStream() throws Exception {
		String key = upload(key());
		// getS3Object takes no bucket index yet reads back what upload put in bucket 0; closing
		// the stream releases its connection.
		try (InputStream in = awsS3Service.getS3Object(key).getObjectContent()) {
			assertArrayEquals(CONTENT, IOUtils.toByteArray(in));
		}
	}

	@Test
	void uploadFile(@TempDir Path dir) throws Exception {
		File file = Files.write(dir.resolve("f.txt"), CONTENT).toFile();
		String key = key();
		assertTrue(awsS3Service.uploadFile(0, key, file));
		assertTrue(awsS3Service.exists(0, key));
	}

	@Test
	void copyFileToTheSecondBucket() {
		String key = upload(key());
		// Copies from bucket index 0 (panda-test-0) to index 1 (panda-test-1) under a new key.
		assertTrue(awsS3Service.copyFile(0, key, 1, key + ".copy"));
		assertTrue(awsS3Service.exists(1, key + ".copy"));
	}

	@Test
	void exists() {
		String key = upload(key());
		int leased = leased();
		assertTrue(awsS3Service.exists(0, key));
		// A leak would leave this second count one higher than the first.
		assertEquals(leased, leased());
		// A missing key yields false, not an exception.
		assertFalse(awsS3Service.exists(0, key + ".absent"));
	}

	@Test
	void getFileMD5() {
		String key = upload(key());
		int leased = leased();
		// Compared as lowercase hex, which is what md5Hex produces.
		assertEquals(DigestUtils.md5Hex(CONTENT), awsS3Service.getFileMD5(key));
		assertEquals(leased, leased());
	}

	@Test
	void getFileSize() {
		String key = upload(key());
		int leased = leased();
		assertEquals(CONTENT.length, awsS3Service.getFileSize(0, key));
		assertEquals(leased, leased());
	}

	@Test
	void getStorageFile() throws Exception {
		String key = upload(key());
		StorageFile file = awsS3Service.getStorageFile(0, key);
		assertEquals(key, file.getPath());
		assertEquals(CONTENT.length, file.getSize());
		try (InputStream in = file.getInputStream()) {
			assertArrayEquals(CONTENT, IOUtils.toByteArray(in));
		}
	}

	@Test
	void getS3Object() throws Exception {
		String key = upload(key());
		try (S3Object object = awsS3Service.getS3Object(key)) {
			assertEquals(key, object.getKey());
			assertEquals(CONTENT.length, object.getObjectMetadata().getContentLength());
		}
		// A missing key yields null rather than throwing.
		assertNull(awsS3Service.getS3Object(key + ".absent"));
	}

	@Test
	void deleteFiles() {
		String key = upload(key());
		assertTrue(awsS3Service.deleteFiles(0, key));
		assertFalse(awsS3Service.exists(0, key));
		// With no paths given, deleteFiles reports false.
		assertFalse(awsS3Service.deleteFiles(0));
	}

	@Test
	void publicFile() {
		String key = upload(key());
		assertTrue(awsS3Service.publicFile(key));
		AmazonS3 s3client = (AmazonS3) ReflectionTestUtils.getField(awsS3Service, "s3client");
		// The check goes through the raw client on panda-test-0, which shows that publicFile, with
		// no index, acts on bucket 0 and grants READ to the AllUsers group.
		assertTrue(s3client.getObjectAcl("panda-test-0", key).getGrantsAsList()
				.contains(new Grant(GroupGrantee.AllUsers, Permission.Read)));
	}

	@Test
	void zipFile(@TempDir Path dir) throws Exception {
		String root = UUID.randomUUID() + "/";
		upload(root + "docs/a.txt");
		upload(root + "docs/sub/b.txt");
		upload(root + "docs/sub/c.txt");
		upload(root + "top.txt");
		// Arguments are the output directory, the prefix stripped from entry names, and keys or
		// folder prefixes; a prefix ending in / takes everything beneath it, nested folders
		// included.
		String zip = awsS3Service.zipFile(dir.toString(), root, List.of(root + "docs/", root + "top.txt"));
		Set<String> names = new TreeSet<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				names.add(entry.getName());
				assertArrayEquals(CONTENT, IOUtils.toByteArray(zipFile.getInputStream(entry)));
			}
		}
		assertEquals(Set.of("docs/a.txt", "docs/sub/b.txt", "docs/sub/c.txt", "top.txt"), names);
		// A blank directory (a single space) makes zipFile return null instead of a path.
		assertNull(awsS3Service.zipFile(" ", root, List.of(root + "top.txt")));
	}

	@Test
	void zipFileReadsEveryListingPage(@TempDir Path dir) throws Exception {
		String root = UUID.randomUUID() + "/";
		upload(root + "docs/a.txt");
		upload(root + "docs/b.txt");
		// 列表每页只返回一个键，如存储桶分页时那样
		AmazonS3 s3client = (AmazonS3) ReflectionTestUtils.getField(awsS3Service, "s3client");
		// The spy wraps the real client, so every call other than the stubbed listObjects still
		// reaches it.
		AmazonS3 paged = Mockito.spy(s3client);
		// Reissues listObjects(bucket, prefix) with maxKeys 1, so a zipFile that read only the
		// first page would hold one entry instead of two.
		Mockito.doAnswer(i -> s3client.listObjects(new ListObjectsRequest(i.getArgument(0), i.getArgument(1), null, null, 1)))
				.when(paged).listObjects(Mockito.anyString(), Mockito.anyString());
		ReflectionTestUtils.setField(awsS3Service, "s3client", paged);
		try (ZipFile zipFile = new ZipFile(awsS3Service.zipFile(dir.toString(), root, List.of(root + "docs/")))) {
			assertEquals(2, zipFile.size());
		} finally {
			// The Spring context, and so this bean, is shared by the class's tests, so the real
			// client must go back even when an assertion fails.
			ReflectionTestUtils.setField(awsS3Service, "s3client", s3client);
		}
	}
}
