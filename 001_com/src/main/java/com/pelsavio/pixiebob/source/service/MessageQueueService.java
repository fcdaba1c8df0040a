/*
 * Reports how many entries are currently held in each of five persistent queues. Each queue is a
 * separate bean chosen by qualifier, and each getter simply delegates to getQueueCount on one of
 * them.
 */
package com.pelsavio.pixiebob.source.service;

import com.pelsavio.pixiebob.source.queue.LogstashPersistentQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("messageQueueService")
public class MessageQueueService {

    @Autowired
    @Qualifier("logQueue")
    private LogstashPersistentQueue logQueue;

    @Autowired
    @Qualifier("logBatchQueue")
    private LogstashPersistentQueue batchLogQueue;

    /**
     * The bean qualified "reportQueue" backs getVaReportQueueCount.
     */
    @Autowired
    @Qualifier("reportQueue")
    private LogstashPersistentQueue vaReportQueue;

    @Autowired
    @Qualifier("iocBatchQueue")
    private LogstashPersistentQueue iocBatchQueue;

    @Autowired
    @Qualifier("vasoQueue")
    private LogstashPersistentQueue vasoQueue;

    public long getBatchLogQueueCount() {
        return batchLogQueue.getQueueCount();
    }

    public long getIocQueueCount() {
        return iocBatchQueue.getQueueCount();
    }

    public long getLogQueueCount() {
        return logQueue.getQueueCount();
    }

    public long getVaReportQueueCount() {
        return vaReportQueue.getQueueCount();
    }

    public long getVasoQueueCount() {
        return vasoQueue.getQueueCount();
    }
}
