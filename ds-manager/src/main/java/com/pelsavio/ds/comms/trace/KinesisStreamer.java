/*
 * Sends each buffer it is given as one record to a named Kinesis stream through the async SDK
 * client. put returns once the request is issued. A completion callback later records success or
 * failure. A response counts as a success only when it carries a shard id, a sequence number and
 * an encryption type containing "KMS"; each missing part is logged and counted as a failure. close
 * shuts the shared client, after which put cannot send.
 */
package com.pelsavio.ds.comms.trace;

import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;

import io.netty.buffer.ByteBuf;

import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.kinesis.KinesisAsyncClient;
import software.amazon.awssdk.services.kinesis.model.PutRecordRequest;
import software.amazon.awssdk.services.kinesis.model.PutRecordResponse;

public class KinesisStreamer implements ITraceStreamer {

    private static final Logger logger = LoggerFactory.getLogger(KinesisStreamer.class);
    private final SecureRandom random;

    private final String streamName;
    private KinesisAsyncClient kinesisClient;

    public KinesisStreamer(KinesisAsyncClient kinesisClient, String streamName) throws Exception {
        this.random = new SecureRandom();
        this.streamName = streamName;
        this.kinesisClient = kinesisClient;
    }

    public void close() {
        kinesisClient.close();
    }

    public void put(ByteBuf trace, AgentCommsFacadeMetricsRegistry registry) {
        // A fresh random integer per record gives each record its own partition key, so Kinesis
        // hashes records across shards rather than onto one.
        String partitionKey = Integer.toString(random.nextInt());

        PutRecordRequest putRecordRequest = PutRecordRequest.builder().streamName(streamName)
                .partitionKey(partitionKey)
                .data(SdkBytes.fromByteBuffer(trace.nioBuffer()))
                .build();

        CompletableFuture<PutRecordResponse> putRecordResult = kinesisClient.putRecord(putRecordRequest);
        // Runs when the async call finishes, usually on an SDK thread, so the registry is updated
        // off the caller's thread.
        putRecordResult.whenComplete((putRecordResponse, err) -> {
            if (err != null) {
                logger.error("Failed to put trace record to kinesis: ", err.getCause());
                registry.counter("dscomms.tracer.putRecordFailure").increment();
            } else if (putRecordResponse.shardId() != null && putRecordResponse.sequenceNumber() != null &&
                    putRecordResponse.encryptionType() != null && putRecordResponse.encryptionTypeAsString().contains("KMS")) {

                // Success path: all three response fields are present and the encryption type
                // mentions KMS.
                logger.trace("Put trace record to kinesis, shardId={}, sequenceNum={}",
                        putRecordResponse.shardId(), putRecordResponse.sequenceNumber());
                registry.counter("dscomms.tracer.putRecordSuccess").increment();
            } else if (putRecordResponse.shardId() == null) {
                logger.error("Failed to put trace record to kinesis: No ShardId returned");
                registry.counter("dscomms.tracer.putRecordFailure").increment();
            } else if (putRecordResponse.sequenceNumber() == null) {
                logger.error("Failed to put trace record to kinesis: No sequence number identifier returned");
                registry.counter("dscomms.tracer.putRecordFailure").increment();
            } else if (putRecordResponse.encryptionTypeAsString() == null ||
                    !putRecordResponse.encryptionTypeAsString().equals("KMS")) {

                // Reached when the encryption type is absent or is anything other than exactly
                // "KMS".
                logger.error("Failed to put trace record to kinesis: Encryption used in the PutRecords is not KMS");
                registry.counter("dscomms.tracer.putRecordFailure").increment();
            }
        });
    }
}
