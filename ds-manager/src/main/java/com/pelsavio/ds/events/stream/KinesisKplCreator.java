/*
 * Listens for store actions and, for each settings-change action, builds a new Kinesis producer
 * from the action's parameters and installs it on the stream producer. Success or failure goes
 * back through the store as a KPL_CREATION_SUCCESS or KPL_CREATION_ERROR action, and other action
 * types are ignored. Actions are handled one at a time on this consumer's own thread.
 */
package com.pelsavio.ds.events.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Consume Kinesis setting change actions and set the new Kinesis producer (KPL) on
 * KinesisStreamProducer with the new settings values.
 */
public class KinesisKplCreator extends KinesisProducerActionConsumer {
  private KinesisProducerFactory kpf;
  private KinesisStreamProducer ksp;
  private KinesisProducerStore store;

  public KinesisKplCreator(KinesisProducerFactory kpf, KinesisStreamProducer ksp, KinesisProducerStore store) {
    this.kpf = kpf;
    this.ksp = ksp;
    this.store = store;
  }

  @Override
  protected void consumeAction(KinesisProducerAction action) {
    if (action.type.equals(KinesisProducerAction.Type.KINESIS_SETTING_CHANGE)) {
      try {
        createKplWithNewSettings(action.additionalParams);
      } catch (Exception e) {
        sendErrorAction(e);
      }
    }
  }

  private void createKplWithNewSettings(Map<String, Object> actionParams) {
    long kplRateLimit = (Long) actionParams.get("settings.configuration.eventStreamKplRateLimit");
    long kplRecordMaxBufferedTime = (Long) actionParams.get("settings.configuration.eventStreamKplRecordMaxBufferedTime");
    long kplRecordTtl = (Long) actionParams.get("settings.configuration.eventStreamKplRecordTtl");
    String streamRegion = (String) actionParams.get("settings.configuration.eventsStreamRegion");

    // The swap happens before success is dispatched, so listeners hear of success only after the
    // new producer is in place.
    ksp.setKpl(kpf.getKinesisProducer(streamRegion, kplRateLimit, kplRecordMaxBufferedTime, kplRecordTtl));

    store.dispatchAction(new KinesisProducerAction(KinesisProducerAction.Type.KPL_CREATION_SUCCESS));
  }

  private void sendErrorAction(Exception e) {
    Map<String, Object> params = new HashMap<>();
    params.put("Error", e);
    store.dispatchAction(new KinesisProducerAction(KinesisProducerAction.Type.KPL_CREATION_ERROR, params));
  }
}
