/*
 * Exposes administrative HTTP operations on the actuator endpoint with id server, covering
 * throttling, logging, statistics, the scheduler, syslog forwarding and service reloads. Each
 * handler delegates to one injected service and wraps the outcome in ServerResponse. toJson then
 * serializes it, so every reply is pretty-printed JSON with a numeric status of 1 or -1 and a
 * content value. The controller keeps no state of its own; the injected services hold it. The
 * scheduler reset is the one multi-step flow: it rebuilds each trigger in the configured server
 * time zone, refreshes status values, then lists the new fire times.
 */
package com.pelsavio.pixiebob.source.endpoint;

import com.google.gson.GsonBuilder;
import com.pelsavio.pixiebob.source.Reloadable;
import com.pelsavio.pixiebob.source.domain.SyslogForwardServer;
import com.pelsavio.pixiebob.source.forward.ForwardQueueHandler;
import com.pelsavio.pixiebob.source.queue.filter.LogDeduplicationFilter;
import com.pelsavio.pixiebob.source.service.LoggerManager;
import com.pelsavio.pixiebob.source.service.ReloadManager;
import com.pelsavio.pixiebob.source.service.ServerStatService;
import com.pelsavio.pixiebob.source.service.ServerTimeZoneManager;
import com.pelsavio.pixiebob.source.service.SystemSettingManager;
import com.pelsavio.pixiebob.source.service.SystemStatusManager;
import com.pelsavio.pixiebob.source.throttle.ThrottleService;
import com.pelsavio.pixiebob.source.util.FootprintService;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.actuate.endpoint.mvc.EndpointMvcAdapter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Component
public class ServerController extends EndpointMvcAdapter {

    private Logger logger = LogManager.getLogger(this.getClass());

    @Qualifier("statisticService")
    @Autowired
    private StatisticService statisticService;

    @Autowired
    private LoggerManager loggerManager;

    @Autowired
    private FootprintService footprintService;

    @Autowired
    private ThrottleService throttleService;

    @Autowired
    private ServerStatService serverStatService;

    @Autowired
    private Scheduler scheduler;

    @Autowired
    private ForwardQueueHandler forwardQueueHandler;

    @Autowired
    private LogDeduplicationFilter logDeduplicationFilter;

    @Autowired
    private SystemSettingManager systemSettingManager;

    @Autowired
    private SystemStatusManager systemStatusManager;

    @Autowired
    private ReloadManager reloadManager;

    @Autowired
    private ServerTimeZoneManager serverTimeZoneManager;

    /**
     * Spring injects the ServerEndpoint bean, and the adapter takes its id and settings from it,
     * so the mappings below sit under that endpoint's path.
     */
    @Autowired
    public ServerController(ServerEndpoint delegate) {
        super(delegate);
    }

    /**
     * No method is given, so Spring matches any HTTP method here. The same holds for every mapping
     * below that names none.
     */
    @RequestMapping(value = "/throttle/disable", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String disableThrottling() {
        throttleService.disable();
        return toJson(new ServerResponse("Throttling was disabled"));
    }

    @RequestMapping(value = "/throttle/evaluation/disable", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String disableThrottlingEvaluation() {
        throttleService.enableEvaluation(false);
        return toJson(new ServerResponse("Throttling evaluation was disabled"));
    }

	@RequestMapping(value = "/log_dedup/{enable}", produces = "application/json; charset=utf-8")
	@ResponseBody
	public String enableLogDeduplication(@PathVariable("enable")String enable) {
		// Only the text enable, in any letter case, turns de-dup on. Any other value, such as off
		// or yes, turns it off.
		boolean enabled = "Enable".equalsIgnoreCase(enable);
		systemSettingManager.enableLogDeDup(enabled);

		// update the in-memory setting of the filter
		logDeduplicationFilter.reloadSetting();
		return toJson(new ServerResponse("The log de-dup is " + (enabled ? "Enabled":"Disabled") ));
	}

    @RequestMapping(value = "/throttle/enable", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String enableThrottling() {
        throttleService.enable();
        return toJson(new ServerResponse("Throttling was enabled"));
    }

    @RequestMapping(value = "/throttle/evaluation/enable", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String enableThrottlingEvaluation() {
        throttleService.enableEvaluation(true);
        return toJson(new ServerResponse("Throttling evaluation was enabled"));
    }

    @RequestMapping(value = "/log_level", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getLogLevel() {
        String logLevel = loggerManager.getLogLevel();
        // The content is a one-entry map, so the reply reads content.logLevel.
        Map<String, String> response = new HashMap<>();
        response.put("logLevel", logLevel);
        return toJson(new ServerResponse(response));
    }

    @RequestMapping(value = "/scheduler", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getSchedulerJobs() {
        // A read-only listing; see getTriggers for what a scheduler failure returns.
        List<Map> triggers = getTriggers();
        Map<String, List<Map>> result = new HashMap<>();
        result.put("triggers", triggers);
        return toJson(new ServerResponse(result));
    }

    @RequestMapping(value = "/forwarder/reload", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String reloadSyslogForwardSetting() {
        // Any exception from the reload, checked or not, is logged and turned into a FAIL reply
        // carrying the exception message.
        try {
            List<SyslogForwardServer> result = forwardQueueHandler
                    .reloadForwardSetting();
            Map<String, List<SyslogForwardServer>> response = new HashMap<>();
            response.put("settings", result);
            return toJson(new ServerResponse(response));
        } catch (Exception e) {
            logger.error("Reload syslog forward setting failed.", e);
            return toJson(new ServerResponse(ServerResponse.STATUS.FAIL, e.getMessage()));
        }
    }

    @RequestMapping(value = "/timezone/reload", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String reloadTimeZone() {
        // The reply content is the plain time-zone string the manager returns.
        String timezone = serverTimeZoneManager.reloadTimezone();

        logger.debug("reload time zone to {}", timezone);

        return toJson(new ServerResponse(timezone));
    }

    @RequestMapping(value = "/reload/{serviceName}", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String reloadService(@PathVariable("serviceName") String serviceName) {
        // An unknown name yields null, which is answered with FAIL. Otherwise whatever reload
        // returns becomes the SUCCESS content, even null.
        Reloadable reloadable = reloadManager.getReloadable(serviceName);

        if (reloadable != null) {
            Object ret = reloadable.reload();

            logger.debug("reload {} => {}", serviceName, ret);

            return toJson(new ServerResponse(ret));
        }

        return toJson(new ServerResponse(ServerResponse.STATUS.FAIL, "Unable to find the service, " + serviceName));
    }

    @RequestMapping(value = "/scheduler/reset", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String resetScheduler() {
        // Only a SchedulerException from the trigger loop changes this to FAIL. Failures in the
        // status refresh further down leave it SUCCESS.
        ServerResponse.STATUS status = ServerResponse.STATUS.SUCCESS;
        try {
            // Covers every trigger in every group.
            Set<TriggerKey> triggerKeys = scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup());

            logger.debug("triggerKeys = {}", triggerKeys);

            // UTC is the fallback, kept when reading the configured zone throws.
            TimeZone timeZone = TimeZone.getTimeZone("UTC");

            try {
                String timezone = systemSettingManager.getServerTimezone();

                // TimeZone.getTimeZone returns GMT for an unrecognized ID rather than throwing, so
                // the catch below only sees failures from the settings lookup.
                timeZone = TimeZone.getTimeZone(timezone);
            } catch (Exception e) {
                logger.error("Initial timezone failed. Use {} as scheduler timezone.", timeZone);
            }

            for (TriggerKey triggerKey : triggerKeys) {
                Trigger trigger = scheduler.getTrigger(triggerKey);

                logger.debug("trigger.getNextFireTime() = {}", trigger.getNextFireTime());
                logger.debug("trigger = {}", trigger);

                Trigger newTrigger = null;
                // Cron triggers keep their name, job and expression but take the zone chosen
                // above. With startNow, the first fire is the next match of the expression after
                // now.
                if (trigger instanceof CronTrigger) {
                    CronTriggerImpl cronTrigger = (CronTriggerImpl) trigger;

                    // withIdentity is given the name alone, so Quartz places the rebuilt trigger
                    // in its default group.
                    newTrigger = TriggerBuilder.newTrigger()
                            .withIdentity(cronTrigger.getName())
                            .forJob(cronTrigger.getJobName())
                            .startNow()
                            .withSchedule(CronScheduleBuilder.cronSchedule(cronTrigger.getCronExpression()).inTimeZone(timeZone))
                            .build();
                } else if (trigger instanceof SimpleTrigger) {
                    // startNow makes the rebuilt trigger fire at once and then every interval. For
                    // example, a 60000 ms interval fires now and then once a minute. Simple
                    // schedules carry no time zone, so the zone chosen above does not affect them.
                    SimpleTriggerImpl simpleTrigger = (SimpleTriggerImpl) trigger;

                    // The interval and the repeat count are kept.
                    newTrigger = TriggerBuilder.newTrigger()
                            .withIdentity(simpleTrigger.getName())
                            .forJob(simpleTrigger.getJobName())
                            .startNow()
                            .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                    .withIntervalInMilliseconds(simpleTrigger.getRepeatInterval()).withRepeatCount(simpleTrigger.getRepeatCount()))
                            .build();
                }

                // Swaps the trigger stored under the old key for the rebuilt one and returns the
                // new first fire time, which is logged below.
                Date nextFireTime = scheduler.rescheduleJob(triggerKey, newTrigger);

                logger.debug("new nextFireTime = {}", nextFireTime);
            }
        } catch (SchedulerException e) {
            logger.error(e, e);
            status = ServerResponse.STATUS.FAIL;
        }

        //sync ttl of diskusage and message queue status
        try{
            // Runs in its own try, so the status refresh happens even after a scheduler failure.
            // Its own errors are only logged and do not change the reply status.
            logger.debug("reset ttl of  disk usage and message queue status");
            systemStatusManager.updateDiskUsage();
            systemStatusManager.updateMessageQueueStatus();
        }catch (Exception e){
            logger.error(e, e);
        }

        Map<String, List<Map>> result = new HashMap<>();
        // Lists triggers after the reset so the caller sees the rebuilt fire times; status -1 tells
        // that the reset failed part way.
        result.put("triggers", getTriggers());
        return toJson(new ServerResponse(status, result));
    }

    @RequestMapping(value = "/footprint/{enabled}", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String setupFootprint(@PathVariable("enabled") Boolean enabled) {
        // Spring converts the path text to a Boolean before this method runs. Text it cannot
        // convert never reaches here.
        footprintService.setEnableDebugOnly(enabled);
        return toJson(new ServerResponse("DebugOnly flag of FootprintService is " + enabled));
    }

    @RequestMapping(value = "/throttle/network/limit/{value}", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String setupLimit(@PathVariable("value") Long value) {
        // The value goes to the throttle service as given, and the reply only echoes it.
        throttleService.throttleNetwork(value);
        return toJson(new ServerResponse("Throttle by setting network limit to " + value));
    }

    @RequestMapping(value = "/log_level/{level}", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String setupLogLevel(@PathVariable("level") String level) {
        String logLevel = loggerManager.setLevel(level);
        return toJson(new ServerResponse("The log level is " + logLevel));
    }

    @RequestMapping(value = "/stat/{action}", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String setupStat(@PathVariable("action") String action, @RequestParam(value = "formatted", required = false, defaultValue = "true") boolean formatted) {
        String result;
        // enable, disable and reset change the statistics service and then return the full server
        // stats. count returns only the received-log figure, and throughput returns log and report
        // figures. Any other action just returns the stats.
        switch (action) {
            case "enable":
                statisticService.setEnabled(true);
                result = getStat(formatted);

                break;

            case "disable":
                statisticService.setEnabled(false);
                result = getStat(formatted);

                break;

            case "reset":
                statisticService.reset();
                result = getStat(formatted);
                break;

            case "count":
                result = getCount();
                break;

            case "throughput":
                // ListOrderedMap keeps insertion order, so log appears before report in the JSON.
                Map<String, Object> throughputMap = new ListOrderedMap();
                throughputMap.put("log", statisticService.getAllLogThroughput(formatted));
                throughputMap.put("report", statisticService.getAllReportThroughput(formatted));
                result = toJson(new ServerResponse(throughputMap));
                break;
            default:
                result = getStat(formatted);
                break;
        }

        return result;
    }

    @RequestMapping(value = "/throttle/indicator/{indicator}", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String throttleByIndicator(@PathVariable("indicator") long indicator) {
        // The indicator goes to the throttle service unchanged, and the reply echoes it.
        throttleService.throttleByIndicator(indicator);
        return toJson(new ServerResponse("Throttle by setting indicator to " + indicator));
    }

    @RequestMapping(value = "/throttle/level/{level}", produces = "application/json; charset=utf-8")
    @ResponseBody
    public String throttleByLevel(@PathVariable("level") int level) {
        throttleService.throttleByLevel(level);
        return toJson(new ServerResponse("Throttle by setting level to " + level));
    }

    @RequestMapping(value = "/forwarder/verify", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String verifySyslogForwardServer(@RequestBody String postBody) {
        // Gson reads untyped JSON numbers into a Map as Double, hence the casts. For example, port
        // 514 arrives as 514.0 and becomes 514, and 514.9 would truncate to 514. A missing port or
        // protocol key gives null, and unboxing null throws; this method does not catch it.
        Map paramMap = new GsonBuilder().serializeNulls().create().fromJson(postBody, Map.class);
        String ip = (String) paramMap.get("ip");
        Integer port = ((Double) paramMap.get("port")).intValue();
        Integer protocol = ((Double) paramMap.get("protocol")).intValue();
        Map<String, Object> result = forwardQueueHandler.verifySyslogServer(ip, port, protocol);
        return toJson(new ServerResponse(result));
    }

    private String getCount() {
        // The content is whatever the statistics service reports as received logs, with no
        // formatting option.
        return toJson(new ServerResponse(statisticService.getReceivedLogs()));
    }

    private String getStat(boolean formatted) {
        Map stat = serverStatService.getStat(formatted);
        return toJson(new ServerResponse(stat));
    }

    /**
     * Builds one entry per trigger, holding its name and nextFireTime. If the scheduler throws
     * part way, the error is logged and the entries gathered so far are returned, which may be an
     * empty list.
     */
    private List<Map> getTriggers() {
        List<Map> result = new ArrayList<>();
        try {
            Set<TriggerKey> triggerKeys = scheduler.getTriggerKeys(GroupMatcher
                    .anyTriggerGroup());
            for (TriggerKey triggerKey : triggerKeys) {
                Trigger trigger = scheduler.getTrigger(triggerKey);
                Map<String, Object> nextFiredTimeInfo = new HashMap<>();
                nextFiredTimeInfo.put("name", trigger.getKey().getName());
                nextFiredTimeInfo.put("nextFireTime",
                        trigger.getNextFireTime());
                result.add(nextFiredTimeInfo);
            }
        } catch (SchedulerException e) {
            logger.error(e, e);
        }
        return result;
    }

    /**
     * Builds a new Gson on each call. serializeSpecialFloatingPointValues lets NaN or Infinity be
     * written instead of making Gson throw. Nulls are not serialized, so a ServerResponse with
     * null content prints only its status field.
     */
    private String toJson(Object obj) {

        return new GsonBuilder()
                .setPrettyPrinting()
                .serializeSpecialFloatingPointValues().create()
                .toJson(obj);
    }

    /**
     * Gson reads the private fields by reflection, so renaming status or content renames the JSON
     * keys.
     */
    private static class ServerResponse {
        enum STATUS {
            /**
             * Callers see the numeric codes in the status field, not these names.
             */
            SUCCESS(1), FAIL(-1);

            private int code;

            STATUS(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }

        private int status;
        private Object content; // response payload

        /**
         * Stores the code rather than the enum, so the JSON carries a number.
         */
        public ServerResponse(STATUS status, Object content) {
            this.status = status.getCode();
            this.content = content;
        }

        /**
         * Shorthand for a SUCCESS reply.
         */
        public ServerResponse(Object content) {
            this(STATUS.SUCCESS, content);
        }
    }
}
