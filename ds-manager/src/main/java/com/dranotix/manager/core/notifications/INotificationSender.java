package com.dranotix.manager.core.notifications;

import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

/**
 * Hands new events to something outside the manager (a syslog server, an SNS topic, a threat
 * intelligence service, ...). The post processor gives each sender the batches of new events of
 * the tagging types it {@link #runOnType runs on}, once their auto tags and summary fields are
 * set.
 */
public interface INotificationSender {

    /**
     * Whether the sender handles events of a tagging type.
     */
    boolean runOnType(int type);

    /**
     * Called once before each batch of a type.
     */
    void preProcess(int type, TNSession session) throws Exception;

    void processList(List<? extends ITagableObject> events, TNSession session) throws Exception;
}
