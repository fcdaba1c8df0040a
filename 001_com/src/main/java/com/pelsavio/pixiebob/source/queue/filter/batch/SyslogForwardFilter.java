/*
 * Copies log events whose category is enabled for forwarding into every subscribed persistent
 * queue as JSON, and passes the batch on unchanged. At startup this filter is handed to the
 * forward queue handler, which then reloads its forward settings; queues join and leave through
 * subscribe and unsubscribe.
 */
package com.pelsavio.pixiebob.source.queue.filter.batch;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.forward.ForwardQueueHandler;
import com.pelsavio.pixiebob.source.queue.JsonLogEventTransformer;
import com.pelsavio.pixiebob.source.queue.PersistentQueue;
import com.pelsavio.pixiebob.source.queue.filter.LogFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.ConcurrentHashSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component("syslogForwardFilter")
@DependsOn("logProcessorConfiguration")
public class SyslogForwardFilter implements LogFilter<List<JsonLogEvent>>{

	@Value("${log.logger.syslogForward}")
    private String loggerName;
    
	private Logger logger;
	
	@Autowired
	private ForwardQueueHandler queueHandler;
	
	@Autowired
	private JsonLogEventTransformer logEventTransformer;

	@Value("${ackedqueue.maxSize.forward}")
	private int maxQueueSize;
	
	@Value("#{forwardTypes}")
	private Map<String, Boolean> forwardTypes;
	
	private Set<PersistentQueue> queueSet = new ConcurrentHashSet<PersistentQueue>();	
    
    @PostConstruct
    public void init() {
    	logger = LogManager.getLogger(loggerName);
    	// Registration comes before the reload, so the handler already holds this filter while it
    	// applies settings.
    	queueHandler.setSyslogForwardFilter(this);
    	queueHandler.reloadForwardSetting();
    }
	
	@Override
	public List<JsonLogEvent> execute(List<JsonLogEvent> logEventList) {
		
		List<JsonLogEvent> forwardLogEventList = new ArrayList<JsonLogEvent>();
		for(JsonLogEvent jsonLogEvent: logEventList){
			// Enablement is looked up by the event's header category; a value of false leaves the
			// event out of the forward list.
			if(forwardTypes.get(jsonLogEvent.getHeader().getCategory())){
				forwardLogEventList.add(jsonLogEvent);
			}
		}
		
		if(forwardLogEventList.size() > 0){
			
			for(PersistentQueue queue : queueSet){
				long queueCount = queue.getQueueCount();
				// Example: with maxQueueSize 1000, a queue already holding 1000 entries gets
				// drop(3) before a batch of 3 forwarded events is put.
				if(queueCount >= maxQueueSize) {
					logger.error("Forward queue is full. Queue Size: {}", queueCount);
					queue.drop(forwardLogEventList.size());
				}
			}

			for(JsonLogEvent jsonLogEvent: forwardLogEventList){
				// Each event is serialized once and the same string goes to every queue, so all
				// queues receive identical content in the same order.
				String json = logEventTransformer.toJson(jsonLogEvent);
				
				for(PersistentQueue queue : queueSet){
					queue.put(json);
				}
			}
			
		}
		
		
		return logEventList;
	}

	public void subscribe(PersistentQueue queue){
		queueSet.add(queue);
	}
	
	public void unsubscribe(PersistentQueue queue){
		queueSet.remove(queue);
	}
}
