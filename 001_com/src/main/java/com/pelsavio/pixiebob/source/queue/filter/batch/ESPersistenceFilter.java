/*
 * Writes a batch of JSON log events to Elasticsearch in one bulk request and returns only the
 * events that were stored. Each event's category picks the index and type from docTypes. Its log
 * key becomes the document id, which is how failed bulk items are matched back to events. Failed
 * events are counted in statistics and passed to the log collector's error path. A client-level
 * ElasticsearchException instead counts a failure on the status manager and is rethrown as
 * RollbackException.
 */
package com.pelsavio.pixiebob.source.queue.filter.batch;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.exception.RollbackException;
import com.pelsavio.pixiebob.source.queue.filter.LogFilter;
import com.pelsavio.pixiebob.source.service.ElasticSearchStatusManager;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Store json data to ES.
 */
@Component("esPersistenceFilter")
public class ESPersistenceFilter implements LogFilter<List<JsonLogEvent>> {
   /**
    *  Use log4j to log information.
    */
   private Logger logger = LogManager.getLogger(getClass());

   /**
    * Size of once processing data.
    */
   @Value("${log.process.batch.size}")
   private int batchSize;

   /**
    * Category data for storing to ES.
    */
   @Value("#{docTypes}")
   private Map<String, String[]> docTypes;

   /**
    * The client of ES.
    */
   @Autowired
   private TransportClient transportClient;

   /**
    * Manage the failed information of ES.
    */
   @Autowired
   private ElasticSearchStatusManager elasticSearchStatusManager;

   /**
    * Manage statistic data.
    */
   @Autowired
   private StatisticService statisticService;

   /**
    * Collect log data.
    */
   @Qualifier("persistentQueueLogCollector")
   @Autowired
   private LogCollector logCollector;

   @Override
   public List<JsonLogEvent> execute(List<JsonLogEvent> rawInput) {
      try {
         BulkRequestBuilder bulkRequest = transportClient.prepareBulk();

         for (JsonLogEvent event : rawInput) {
            logger.debug("Prepare to insert log, Key: {}, Body: {}", event.getHeader().getLogKey(), event.getPayload());
            addBulk(bulkRequest, event);
         }

         ListenableActionFuture<BulkResponse> action = bulkRequest.execute();
         // actionGet blocks until the bulk response arrives; item failures do not throw here but
         // show up through hasFailures and the per-item responses.
         BulkResponse response = action.actionGet();
         boolean hasFailures = response.hasFailures();
         logger.debug("hasFailures = {}", hasFailures);

         if (hasFailures) {
            int failedCount = 0;
            Set<String> failedIdSet = new HashSet<>();
            Set<String> failureMessageSet = new HashSet<>();

            // Messages go into a set, so the warning shows each distinct message once, while
            // failedCount counts every failed item.
            for (BulkItemResponse bulkItemResponse : response) {
               if (bulkItemResponse.isFailed()) {
                  String failedId = bulkItemResponse.getId();
                  String failureMessage = bulkItemResponse.getFailureMessage();
                  failedIdSet.add(failedId);
                  failureMessageSet.add(failureMessage);
                  failedCount++;
                  logger.error("Failed to insert into ES. Log ID: [{}]. Message: {}", failedId, failureMessage);
               }
            }

            logger.warn("failedCount/fieldMessages = {}/{}", failedCount, failureMessageSet);
            statisticService.addFailedBatchProcessedLog(failedCount);
            List<JsonLogEvent> successList = new ArrayList<>();

            for (JsonLogEvent event : rawInput) {
               String logKey = event.getHeader().getLogKey();

               // Matching is by log key, so if two events in the batch share a key and that
               // document fails, both count as failed.
               if (failedIdSet.contains(logKey)) {
                  logCollector.collectError(event.getHeader().getCategory(), event.getPayload().toString());
               } else {
                  successList.add(event);
               }
            }

            // Replacing rawInput means the caller gets only the stored events, in their original
            // order.
            rawInput = successList;
         } else {
            logger.debug("All JsonLogEvents are persisted to ES. Total count: {}", rawInput.size());
         }

         // With no failures, the input list itself is returned unchanged.
         return rawInput;
      } catch (ElasticsearchException ex) {
         logger.error(ex, ex);
         logger.error("{} was caught", ex);
         elasticSearchStatusManager.addFailureCount(ex);
         // Only ElasticsearchException becomes a rollback; other runtime exceptions, such as one
         // from a missing docTypes entry, pass through unchanged.
         throw new RollbackException(ex.getMessage(), ex);
      }
   }

   /**
    * Create the command of inserting the log data to ES.
    *
    * @param bulkRequest Actions to ES.
    * @param event Log data.
    */
   private void addBulk(BulkRequestBuilder bulkRequest, JsonLogEvent event) {
      // Each category needs a docTypes entry of at least two elements, index then type; a category
      // with no entry leaves sources null and makes this method throw NullPointerException.
      String[] sources = docTypes.get(event.getHeader().getCategory());
      String index = sources[0];
      String type = sources[1];
      // The log key is the document id, so indexing the same key again into the same index and
      // type overwrites the earlier document.
      IndexRequestBuilder irb = transportClient.prepareIndex(index, type, event.getHeader().getLogKey()).setSource(event.getPayload());
      bulkRequest.add(irb);
   }

}
