/*
 * Each test uses its own bucket name, because the proxy and its store are shared by the whole
 * class. The tests drive AwsCloudStorageInstance through the same S3 client that they then use to
 * inspect the bucket.
 */
package com.appdynamics.cloud.modern.cloud.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.net.URI;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against S3Proxy on loopback, serving the S3 API from jclouds' in-memory store.
 */
class AwsCloudStorageInstanceTest {

	private static S3Proxy s3Proxy;
	private static AmazonS3 s3;

	@BeforeAll
	static void startS3Proxy() throws Exception {
		BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials("identity", "credential").build(BlobStoreContext.class);
		// Port 0 lets the proxy take a free port, read back later with getPort. The proxy accepts
		// only the access and secret pair the client is built with.
		s3Proxy = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret").build();
		s3Proxy.start();
		// Waits until the proxy reports STARTED before the client is built against its port.
		while (!s3Proxy.getState().equals("STARTED")) {
			Thread.sleep(10);
		}
		s3 = AmazonS3ClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + s3Proxy.getPort(), "us-east-1"))
				.withPathStyleAccessEnabled(true)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("access", "secret"))).build();
	}

	@AfterAll
	static void stopS3Proxy() throws Exception {
		s3Proxy.stop();
	}

	@Test
	void addRecordLeavesTheBucketEmpty() throws Exception {
		s3.createBucket("records");
		new AwsCloudStorageInstance(s3, "records").addRecord("lab1", "hello");
		assertEquals(0, s3.listObjects("records").getObjectSummaries().size());
	}

	@Test
	void deleteAllRecordsEmptiesABucketLongerThanOnePage() throws Exception {
		s3.createBucket("many");
		// 1005 keys exceed the 1000 that one ListObjects page returns, so deleteAllRecords has to
		// follow the truncated listing; the next assertion confirms the first page is truncated.
		for (int i = 0; i < 1005; i++) {
			s3.putObject("many", "record-" + i, "contents");
		}
		assertEquals(true, s3.listObjects("many").isTruncated());
		new AwsCloudStorageInstance(s3, "many").deleteAllRecords();
		assertEquals(0, s3.listObjects("many").getObjectSummaries().size());
	}

	@Test
	void addRecordToAMissingBucketThrows() {
		// No bucket named missing is created, so the S3 error has to surface as
		// CloudStorageException.
		assertThrows(CloudStorageException.class, () -> new AwsCloudStorageInstance(s3, "missing").addRecord("lab1", "hello"));
	}

}
