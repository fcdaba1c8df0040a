/*
 * Indexes a report's extension map into Elasticsearch under the configured index and document
 * type, with the report ID as document ID. Each kind of failure is turned into a status on the
 * report. Validation, argument and unexpected errors only set that status, and the report is
 * returned. Elasticsearch errors also raise the failure count in the status manager and throw
 * RollbackException, so the caller sees the failure.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.source.exception.RollbackException;
import com.pelsavio.pixiebob.source.report.JsonReportSource;
import com.pelsavio.pixiebob.source.service.ElasticSearchStatusManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.UnavailableShardsException;
import org.elasticsearch.client.transport.TransportClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("esPersistenceReportFilter")
public class ESPersistenceReportFilter implements LogFilter<JsonReportSource> {

    private Logger logger = LogManager.getLogger(this.getClass());

    @Value("${es.index.report.name}")
    private String indexName;

    @Value("${es.docType.ddi.report.vaReport}")
    private String documentType;

    @Autowired
    private TransportClient transportClient;

    @Autowired
    private ElasticSearchStatusManager elasticSearchStatusManager;

    @Override
    public JsonReportSource execute(JsonReportSource report) {
        try {
            // get() blocks until the index response arrives, so failures surface here as
            // exceptions.
            transportClient
                    .prepareIndex(indexName, documentType, report.getReportID())
                    .setSource(report.getExtension())
                    .get();
        } catch (ActionRequestValidationException e) {
            // A request validation failure is put down to the report ID; the report is returned,
            // not rethrown.
            report.setStatus(JsonReportSource.JsonReportStatus.InvalidReportID);
            logger.error("Report ID is invalid.", e);
        } catch (IllegalArgumentException e) {
            report.setStatus(JsonReportSource.JsonReportStatus.IllegalArgument, e.getMessage());
            logger.error("Some fields in report are invalid.", e);
        } catch (ElasticsearchException e) {
            report.setStatus(JsonReportSource.JsonReportStatus.FailedToInsertIntoES);
            // Both branches set FailedToInsertIntoES before throwing, so the report carries that
            // status even though processing is aborted. The shard-unavailable branch throws
            // without the cause and logs no stack trace, while the other branch keeps the cause.
            if (e instanceof UnavailableShardsException) {
                String msg = "UnavailableShardsException occured. Skip dump report content.";
                logger.error(msg);
                elasticSearchStatusManager.addFailureCount(e);
                throw new RollbackException(msg);
            } else {
                logger.error(e, e);
                logger.error("{} was caught", e.getMessage());
                elasticSearchStatusManager.addFailureCount(e);
                throw new RollbackException(e.getMessage(), e);
            }
        } catch (Throwable e) {
            // Anything else, Errors included, only becomes InternalError. A RollbackException
            // thrown from the branch above is not caught here, because sibling catch clauses do
            // not catch each other's exceptions.
            report.setStatus(JsonReportSource.JsonReportStatus.InternalError, e.getMessage());
            logger.error("Internal error.", e);
        }
        return report;
    }
}
