/*
 * Sends Amazon SNS query requests as signed, form-encoded POSTs over a plain HttpURLConnection.
 * publish and getTopicAttributes each fill an ordered parameter map and pass it to call. call
 * derives the endpoint and signing region from the topic ARN, has formEncode add the API version,
 * signs with the SDK's version 4 signer, posts, and returns the XML answer or throws IOException.
 * Credentials are resolved anew on every call, and the class holds no mutable state.
 */
package com.dranotix.manager.core.notifications;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calls the Amazon SNS query API (version 2010-03-31) with requests signed by AWS signature 4.
 */
final class SnsPublisher {

    static final String API_VERSION = "2010-03-31";
    static final int TIMEOUT_MILLIS = 30_000;
    /**
     * Both patterns are non-greedy and DOTALL, so each takes the text of the first matching
     * element even across lines, without an XML parser.
     */
    private static final Pattern ERROR_MESSAGE = Pattern.compile("<Message>(.*?)</Message>", Pattern.DOTALL);
    private static final Pattern MESSAGE_ID = Pattern.compile("<MessageId>(.*?)</MessageId>", Pattern.DOTALL);

    private SnsPublisher() {
    }

    /**
     * The region of a topic ARN (arn:aws:sns:REGION:ACCOUNT:NAME).
     *
     * @throws IllegalArgumentException for something that is not an SNS topic ARN
     */
    static String regionOf(String topicArn) {
        // A null ARN becomes an empty array and fails like a malformed one. Example:
        // arn:aws:sns:eu-west-1:ACCOUNT:alerts gives six parts and region eu-west-1. With the name
        // missing and a trailing colon, split drops the empty last part and leaves five, so the
        // ARN is rejected.
        String[] parts = topicArn == null ? new String[0] : topicArn.split(":");
        if (parts.length < 6 || !"arn".equals(parts[0]) || !"sns".equals(parts[2]) || parts[3].isEmpty()) {
            throw new IllegalArgumentException("Not an SNS topic ARN: " + topicArn);
        }
        return parts[3];
    }

    static URI endpointOf(String topicArn) {
        String region = regionOf(topicArn);
        // A region starting with cn- gets .cn appended to the host name, so cn-north-1 ends in
        // amazonaws.com.cn while eu-west-1 ends in amazonaws.com.
        return URI.create("https://sns." + region + ".amazonaws.com" + (region.startsWith("cn-") ? ".cn" : "") + "/");
    }

    static AWSCredentials credentials(String accessKey, String secretKey) {
        // A missing or empty access key falls back to the SDK's default provider chain; when a key
        // is given, a null secret is turned into an empty string.
        if (accessKey == null || accessKey.isEmpty()) {
            return DefaultAWSCredentialsProviderChain.getInstance().getCredentials();
        }
        return new BasicAWSCredentials(accessKey, secretKey == null ? "" : secretKey);
    }

    /**
     * Publishes a message to a topic.
     *
     * @return the message's ID
     */
    static String publish(String topicArn, String accessKey, String secretKey, String subject, String message) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("Action", "Publish");
        parameters.put("TopicArn", topicArn);
        parameters.put("Message", message);
        if (subject != null && !subject.isEmpty()) {
            // A 120-character subject is sent as its first 99 characters; a null or empty subject
            // is left out.
            parameters.put("Subject", subject.length() > 99 ? subject.substring(0, 99) : subject);
        }
        String answer = call(topicArn, accessKey, secretKey, parameters);
        Matcher matcher = MESSAGE_ID.matcher(answer);
        // Returns an empty string, not null, when the answer holds no MessageId.
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Checks that the credentials may use the topic.
     */
    static void getTopicAttributes(String topicArn, String accessKey, String secretKey) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("Action", "GetTopicAttributes");
        parameters.put("TopicArn", topicArn);
        // The answer is ignored: passing means only that call threw no IOException, which is how a
        // denied or missing topic reaches the caller.
        call(topicArn, accessKey, secretKey, parameters);
    }

    static String formEncode(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        // Changes the caller's map, and in a LinkedHashMap Version lands last. Example:
        // Action=Publish and TopicArn give
        // Action=Publish&TopicArn=arn%3Aaws%3Asns%3A...&Version=..., since URLEncoder
        // percent-encodes colons and turns spaces into '+'.
        parameters.put("Version", API_VERSION);
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return sb.toString();
    }

    private static String call(String topicArn, String accessKey, String secretKey, Map<String, String> parameters) throws IOException {
        URI endpoint = endpointOf(topicArn);
        // The same bytes are given to the signer as content and later written to the connection,
        // so the signed payload hash matches what is sent.
        byte[] body = formEncode(parameters).getBytes(StandardCharsets.UTF_8);
        DefaultRequest<Void> request = new DefaultRequest<Void>("sns");
        request.setEndpoint(URI.create(endpoint.getScheme() + "://" + endpoint.getHost()));
        request.setResourcePath("/");
        request.setHttpMethod(HttpMethodName.POST);
        request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        request.setContent(new ByteArrayInputStream(body));
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("sns");
        signer.setRegionName(regionOf(topicArn));
        signer.sign(request, credentials(accessKey, secretKey));

        HttpURLConnection connection = (HttpURLConnection) endpoint.toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            // Host is skipped because HttpURLConnection sets it from the URL; every other header
            // the signer produced is copied.
            if (!"Host".equalsIgnoreCase(header.getKey())) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int code = connection.getResponseCode();
        // Codes of 400 and up are read from the error stream, which may be null; read then gives
        // an empty string.
        String answer = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        if (code >= 300) {
            Matcher matcher = ERROR_MESSAGE.matcher(answer);
            // Codes from 300 up are rejected, with the SNS error's Message text when present, else
            // the raw body.
            throw new IOException("SNS answered " + code + ": " + (matcher.find() ? matcher.group(1) : answer));
        }
        return answer;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
