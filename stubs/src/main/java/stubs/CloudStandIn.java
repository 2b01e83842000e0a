/*
 * STAND-IN, not the real cloud: a plain HTTP server on loopback that answers the instance metadata
 * paths the AWS SDK reads (token, instance id, instance identity document) and the two compute
 * calls the disk task makes (DescribeInstances, ModifyVolume) in the XML the SDK parses. It knows
 * one instance with one EBS volume, keeps the volume's size in memory, and logs each change.
 *
 * Start: java -cp stubs/target/stubs.jar stubs.CloudStandIn <port> <instance-id> <region> <volume-id> <size-gb>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CloudStandIn {

	private static final String XMLNS = "xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"";

	private final String instanceId;
	private final String region;
	private final String volumeId;
	private volatile int volumeSizeGb;
	private final HttpServer server;

	public static void main(String[] args) throws Exception {
		new CloudStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3], Integer.parseInt(args[4]));
	}

	public CloudStandIn(int port, String instanceId, String region, String volumeId, int volumeSizeGb) throws IOException {
		this.instanceId = instanceId;
		this.region = region;
		this.volumeId = volumeId;
		this.volumeSizeGb = volumeSizeGb;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
		log("listening on 127.0.0.1:" + port + ", volume " + volumeId + " of instance " + instanceId + " has " + volumeSizeGb + " GB");
	}

	public int getVolumeSizeGb() {
		return volumeSizeGb;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String reply;
		// Any method gets a token here, and the token is never checked later. The instance
		// metadata service, by contrast, hands out IMDSv2 tokens only for a PUT that carries a TTL
		// header.
		if (path.equals("/latest/api/token")) {
			reply = UUID.randomUUID().toString();
		} else if (path.equals("/latest/meta-data/instance-id")) {
			reply = instanceId;
		} else if (path.equals("/latest/dynamic/instance-identity/document")) {
			reply = "{\"instanceId\":\"" + instanceId + "\",\"region\":\"" + region + "\",\"availabilityZone\":\"" + region + "a\"}";
		} else if (path.equals("/") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String action = form.get("Action");
			if ("DescribeInstances".equals(action) && instanceId.equals(form.get("InstanceId.1"))) {
				reply = "<DescribeInstancesResponse " + XMLNS + "><requestId>" + UUID.randomUUID() + "</requestId><reservationSet><item>"
						+ "<reservationId>r-standin</reservationId><instancesSet><item><instanceId>" + instanceId + "</instanceId>"
						+ "<blockDeviceMapping><item><deviceName>/dev/xvda</deviceName><ebs><volumeId>" + volumeId
						+ "</volumeId><status>attached</status></ebs></item></blockDeviceMapping></item></instancesSet></item></reservationSet>"
						+ "</DescribeInstancesResponse>";
			} else if ("ModifyVolume".equals(action) && volumeId.equals(form.get("VolumeId")) && Integer.parseInt(form.get("Size")) >= volumeSizeGb) {
				int original = volumeSizeGb;
				volumeSizeGb = Integer.parseInt(form.get("Size"));
				log("volume " + volumeId + " grows from " + original + " GB to " + volumeSizeGb + " GB");
				reply = "<ModifyVolumeResponse " + XMLNS + "><requestId>" + UUID.randomUUID() + "</requestId><volumeModification>"
						+ "<volumeId>" + volumeId + "</volumeId><modificationState>modifying</modificationState><targetSize>" + volumeSizeGb
						+ "</targetSize><originalSize>" + original + "</originalSize></volumeModification></ModifyVolumeResponse>";
			} else {
				status = 400;
				reply = "<Response><Errors><Error><Code>InvalidParameterValue</Code><Message>Unknown instance or volume, or a size below "
						+ volumeSizeGb + " GB: " + form + "</Message></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>";
			}
			log(action + " -> " + status);
		} else {
			status = 404;
			reply = "";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static void log(String msg) {
		System.out.println("[cloud stand-in] " + msg);
	}

}
