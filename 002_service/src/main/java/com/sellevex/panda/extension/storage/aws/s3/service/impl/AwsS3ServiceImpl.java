/*
 * Implements the storage service on Amazon S3 with one client, built once at startup and shared by
 * every method, and picks each bucket by index into the configured bucket-name list. Upload, copy,
 * delete, ACL and metadata methods each wrap a single SDK request and turn SDK failures into a
 * logged false or null instead of throwing. Zipping walks object keys recursively. Keys ending in
 * "/" are listed page by page and expanded, and other keys are streamed into one local zip file
 * whose path is returned. Because the shared client field is set only by init, every other method
 * depends on init having run first.
 */
package com.sellevex.panda.extension.storage.aws.s3.service.impl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.sellevex.panda.extension.storage.aws.s3.prop.AwsS3Properties;
import com.sellevex.panda.extension.storage.aws.s3.service.AwsS3Service;
import com.sellevex.panda.extension.storage.core.model.StorageFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;

@EnableConfigurationProperties(AwsS3Properties.class)
@Service
public class AwsS3ServiceImpl implements AwsS3Service {

	private final static Logger LOGGER = LoggerFactory.getLogger(AwsS3ServiceImpl.class);

	/**
	 * Stays null until the container calls init after injection, and every operation dereferences
	 * it.
	 */
	private AmazonS3 s3client = null;

	@Resource
	private AwsS3Properties awsS3Properties;

	/**
	 * Static credentials are used only when both the access key and the secret key are non-blank;
	 * if either one is blank, credentials come from the instance profile instead.
	 */
	@PostConstruct
	private void init() {
		LOGGER.info("panda-extension-storage init AwsS3ServiceImpl......");
		AWSCredentialsProvider awsCredentialsProvider = null;
		if(!StringUtils.isBlank(awsS3Properties.getAccessKey()) && !StringUtils.isBlank(awsS3Properties.getSecretKey())) {
			awsCredentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(awsS3Properties.getAccessKey(), awsS3Properties.getSecretKey()));
		}else {
			// Passing false means credentials are not refreshed on a background thread.
			awsCredentialsProvider = new InstanceProfileCredentialsProvider(false);
		}
		s3client = AmazonS3ClientBuilder.standard().withRegion(awsS3Properties.getUseRegion()).withCredentials(awsCredentialsProvider).build();
	}

	/**
	 * The stream is closed in the finally block whether or not the upload succeeds, so the caller
	 * gives up the stream on every outcome. Null metadata leaves content length and type to the
	 * SDK. A bucket index outside the list fails in the list lookup, which this catch does not
	 * handle.
	 */
	@Override
	public boolean uploadInputStream(int bucketIndex, String path, InputStream inputStream) {
		try {
			s3client.putObject(new PutObjectRequest(awsS3Properties.getBucketNames().get(bucketIndex), path, 
					inputStream, null));
			return true;
		} catch (AmazonClientException e) {
			LOGGER.error("AwsS3ServiceImpl.uploadInputStream error!", e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return false;
	}

	@Override
	public boolean uploadFile(int bucketIndex, String path, File uploadFile) {
		try {
            PutObjectRequest request = new PutObjectRequest(awsS3Properties.getBucketNames().get(bucketIndex), path, uploadFile);
            s3client.putObject(request);
            return true;
        } catch (AmazonServiceException e) {
        	LOGGER.error("AwsS3ServiceImpl.uploadFile error!", e);
        	LOGGER.error("Caught an AmazonServiceException, which means your request made it to Amazon S3, but was rejected with an error response for some reason.");
        	LOGGER.error("Error Message:    " + e.getMessage());
        	LOGGER.error("HTTP Status Code: " + e.getStatusCode());
        	LOGGER.error("AWS Error Code:   " + e.getErrorCode());
        	LOGGER.error("Error Type:       " + e.getErrorType());
        	LOGGER.error("Request ID:       " + e.getRequestId());
			return false;
        } catch (AmazonClientException e) {
        	LOGGER.error("AwsS3ServiceImpl.uploadFile error!", e);
        	LOGGER.error("Caught an AmazonClientException, which means the client encountered an internal error while trying to communicate with S3, such as not being able to access the network.");
        	LOGGER.error("Error Message: " + e.getMessage());
        	return false;
        }
	}

	@Override
	public boolean copyFile(int bucketIndex, String path, int destBucketIndex, String destPath) {
		try {
			s3client.copyObject(new CopyObjectRequest(awsS3Properties.getBucketNames().get(bucketIndex), path, awsS3Properties.getBucketNames().get(destBucketIndex), destPath));
			return true;
		} catch (AmazonServiceException e) {
			LOGGER.error("AwsS3ServiceImpl.copyFile error!", e);
        	LOGGER.error("Caught an AmazonServiceException, which means your request made it to Amazon S3, but was rejected with an error response for some reason.");
        	LOGGER.error("Error Message:    " + e.getMessage());
        	LOGGER.error("HTTP Status Code: " + e.getStatusCode());
        	LOGGER.error("AWS Error Code:   " + e.getErrorCode());
        	LOGGER.error("Error Type:       " + e.getErrorType());
        	LOGGER.error("Request ID:       " + e.getRequestId());
			return false;
		} catch (AmazonClientException e) {
			LOGGER.error("AwsS3ServiceImpl.copyFile error!", e);
        	LOGGER.error("Caught an AmazonClientException, which means the client encountered an internal error while trying to  communicate with S3, such as not being able to access the network.");
        	LOGGER.error("Error Message: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean exists(int bucketIndex, String path) {
		try {
			// Existence is tested by fetching the whole object, aborted at once to free its connection;
			// a 404 means absent, and any other failure is logged and also reported as absent.
			s3client.getObject(new GetObjectRequest(awsS3Properties.getBucketNames().get(bucketIndex), path)).getObjectContent().abort();
			return true;
		} catch (AmazonClientException e) {
			// AmazonS3Exception carries the HTTP status, and 404 is singled out only so that a
			// missing object is not logged as an error.
			if((e instanceof AmazonS3Exception) && ((AmazonS3Exception) e).getStatusCode() == 404) {
				return false;
			}else {
				LOGGER.error("AwsS3ServiceImpl.exists error!", e);
				return false;
			}
		}
	}

	@Override
	public String getFileMD5(int bucketIndex, String path) {
		try {
			// The value returned is the ETag from the object's metadata, and null means the
			// request failed.
			S3Object s3object = s3client.getObject(new GetObjectRequest(awsS3Properties.getBucketNames().get(bucketIndex), path));
			String md5 = s3object.getObjectMetadata().getETag();
			// Aborting drops the body without reading it, which frees the connection taken by
			// getObject.
			s3object.getObjectContent().abort();
			return md5;
		} catch (AmazonClientException e) {
			LOGGER.error("AwsS3ServiceImpl.getFileMD5 error!", e);
		}
		return null;
	}

	@Override
	public Long getFileSize(int bucketIndex, String path) {
		try {
			// The object is fetched only to read its metadata, then aborted to free its connection.
			S3Object s3object = s3client.getObject(new GetObjectRequest(awsS3Properties.getBucketNames().get(bucketIndex), path));
			Long size = s3object.getObjectMetadata().getContentLength();
			s3object.getObjectContent().abort();
			return size;
		} catch (AmazonClientException e) {
			LOGGER.error("AwsS3ServiceImpl.getFileSize error!", e);
		}
		return null;
	}

	@Override
	public StorageFile getStorageFile(int bucketIndex, String path) {
		StorageFile storageFile = null;
		// getS3Object already logs and returns null on an SDK error, so this method returns null
		// in that case as well.
		S3Object s3Object = this.getS3Object(bucketIndex, path);
		if(s3Object != null) {
			storageFile = new StorageFile();
			storageFile.setPath(s3Object.getKey());
			storageFile.setSize(s3Object.getObjectMetadata().getContentLength());
			// The StorageFile takes the open object body, and the connection stays in use until
			// the caller closes that stream.
			storageFile.setInputStream(s3Object.getObjectContent().getDelegateStream());
		}
		return storageFile;
	}

	@Override
	public S3Object getS3Object(int bucketIndex, String path) {
		try {
			return s3client.getObject(new GetObjectRequest(awsS3Properties.getBucketNames().get(bucketIndex), path));
		} catch (AmazonClientException e) {
			LOGGER.error("AwsS3ServiceImpl.getS3Object error!", e);
		}
		return null;
	}

	@Override
	public boolean deleteFiles(int bucketIndex, String... paths) {
		// A null or empty array returns false without any request being sent.
		if(ArrayUtils.isEmpty(paths)) {
			return false;
		}
		List<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<DeleteObjectsRequest.KeyVersion>(paths.length);
		for (String k : paths) {
			keys.add(new DeleteObjectsRequest.KeyVersion(k));
		}
		// All keys go to S3 in one batch delete request against the chosen bucket.
		DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(awsS3Properties.getBucketNames().get(bucketIndex));
		deleteObjectsRequest.setKeys(keys);
		try {
			s3client.deleteObjects(deleteObjectsRequest);
			return true;
		} catch (AmazonClientException e) {
			LOGGER.error("AwsS3ServiceImpl.deleteFiles error!", e);
			return false;
		}
	}

	@Override
	public boolean publicFile(int bucketIndex, String path) {
		try {
			// The current ACL is read only to keep its owner. The new list replaces the old one,
			// so earlier grants are not carried over, and only the AllUsers read grant is added.
			AccessControlList oldACL = s3client.getObjectAcl(awsS3Properties.getBucketNames().get(bucketIndex), path);
			AccessControlList newACL = new AccessControlList();
			newACL.setOwner(oldACL.getOwner());
			newACL.setRequesterCharged(true);
			newACL.grantAllPermissions(new Grant(GroupGrantee.AllUsers, Permission.Read));
			s3client.setObjectAcl(awsS3Properties.getBucketNames().get(bucketIndex), path, newACL);
			return true;
		} catch (AmazonServiceException e) {
			LOGGER.error("AwsS3ServiceImpl.publicFile error!", e);
        	LOGGER.error("Caught an AmazonServiceException, which means your request made it to Amazon S3, but was rejected with an error response for some reason.");
        	LOGGER.error("Error Message:    " + e.getMessage());
        	LOGGER.error("HTTP Status Code: " + e.getStatusCode());
        	LOGGER.error("AWS Error Code:   " + e.getErrorCode());
        	LOGGER.error("Error Type:       " + e.getErrorType());
        	LOGGER.error("Request ID:       " + e.getRequestId());
			return false;
		} catch (AmazonClientException e) {
			LOGGER.error("AwsS3ServiceImpl.publicFile error!", e);
        	LOGGER.error("Caught an AmazonClientException, which means the client encountered an internal error while trying to communicate with S3, such as not being able to access the network.");
        	LOGGER.error("Error Message: " + e.getMessage());
        	return false;
        }
	}

	@Override
	public String zipFile(int bucketIndex, String zipTempPath, String currentPath, List<String> filePath) {
		// A blank temp directory or an empty key list returns null before anything is created.
		if(StringUtils.isBlank(zipTempPath) || CollectionUtils.isEmpty(filePath)) {
			return null;
		}
		File zip = new File(zipTempPath);
		// A failed mkdirs is only logged, and the later file creation then raises IOException,
		// which also ends in null.
		if(!zip.exists() && !zip.mkdirs()) {
			LOGGER.error("AwsS3ServiceImpl zipFile mkdirs failed.");
		}
		if(!zipTempPath.endsWith("/")) {
			zipTempPath = zipTempPath + "/";
		}
		// The name is the current epoch milliseconds, so "/tmp/zip" becomes "/tmp/zip/" plus that
		// number plus ".zip".
		String zipFilePath = zipTempPath + LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + ".zip";
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		zip = new File(zipFilePath);
		try {
			if(!zip.exists() && !zip.createNewFile()) {
				LOGGER.error("AwsS3ServiceImpl zipFile createNewFile failed.");
			}
			fos = new FileOutputStream(zip);
			zos = new ZipOutputStream(fos);
			for(String fp : filePath) {
				// Each key must start with currentPath, because its length is cut off to form the
				// entry name. For example, currentPath "a/" and key "a/b/c.txt" give the entry
				// "b/c.txt".
				this.zip(bucketIndex, zos, fp, fp.substring(currentPath.length()));
			}
			// The finally block still runs before this value reaches the caller, so the zip is
			// closed and complete by then.
			return zipFilePath;
		} catch (IOException e) {
			LOGGER.error("AwsS3ServiceImpl.zipFile error!", e);
		} finally {
			// The zip stream is closed first, because that step writes the central directory into
			// the file.
			IOUtils.closeQuietly(zos);
			IOUtils.closeQuietly(fos);
		}
		return null;
	}

	/**
	 * For a key ending in "/", the slash is stripped to form the folder name fn, and every key
	 * under that prefix is expanded. For example, keyName "a/b/" and fileName "b/" give fn "b".
	 * Key "a/b/x.txt" becomes entry "b/x.txt", and key "a/b/c/y.txt" leads to a recursive call
	 * with "a/b/c/" and "b/c/".
	 */
	private void zip(int bucketIndex, ZipOutputStream out, String keyName, String fileName) throws IOException {
		if (fileName.endsWith("/")) {
			String fn = StringUtils.substringBeforeLast(fileName, "/");
			// Every page of the listing is read, so large directories are not cut short.
			ObjectListing listing = s3client.listObjects(awsS3Properties.getBucketNames().get(bucketIndex), keyName);
			List<S3ObjectSummary> list = new ArrayList<S3ObjectSummary>(listing.getObjectSummaries());
			while (listing.isTruncated()) {
				listing = s3client.listNextBatchOfObjects(listing);
				list.addAll(listing.getObjectSummaries());
			}
			if(CollectionUtils.isNotEmpty(list)) {
				Set<String> set = new HashSet<String>();
				for (S3ObjectSummary so : list) {
					String key = so.getKey();
					// The key equal to the prefix is a directory marker with no content of its
					// own, so it is skipped. A prefix with no other keys adds no entries.
					if(!keyName.equals(key)) {
						String n = key.substring(keyName.length());
						if(StringUtils.contains(n, "/")) {
							// sub directory: recurse once per directory prefix
							n = StringUtils.substringBefore(n, "/");
							// The set ensures each subdirectory is expanded only once, even though
							// many keys share the same first path segment.
							if(!set.contains(n)) {
								this.zip(bucketIndex, out, keyName + n + "/", fn + "/" + n + "/");
								set.add(n);
							}
						}else {
							this.zip(bucketIndex, out, key, fn + "/" + n);
						}
					}
				}
			}
		} else {
			// SDK exceptions here are unchecked, so zipFile's IOException handler does not catch
			// them, and they reach zipFile's caller.
			S3Object f = s3client.getObject(new GetObjectRequest(awsS3Properties.getBucketNames().get(bucketIndex), keyName));
			try {
				out.putNextEntry(new ZipEntry(fileName));
				S3ObjectInputStream objectContent = f.getObjectContent();
				int b;
				// Bytes are copied one at a time until read returns -1 at the end of the object
				// body.
				while ((b = objectContent.read()) != -1) {
					out.write(b);
				}
			} finally {
				// Closing the object releases the HTTP connection, also when reading or writing fails.
				f.close();
			}
		}
	}
}
