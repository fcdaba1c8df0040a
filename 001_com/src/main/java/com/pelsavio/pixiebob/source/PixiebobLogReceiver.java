/*
 * Boots the Spring application that takes logs over HTTP and builds its beans: an Elasticsearch
 * transport client, a Gson instance, a UTF-8 string converter, an embedded Jetty factory and a set
 * of servlet filters. Requests on the log and vaso paths pass through ValidationFilter instances
 * ordered 1, 2 and 3. Each filter runs its checks in turn and answers with a JSON error from
 * responseError at the first one that fails. The Jetty factory bean also subscribes a LogConsumer
 * per topic on the Reactor. That consumer hands each queued AsyncMessage to the matching
 * LogHandler and adds the Result counts back onto the message.
 */
package com.pelsavio.pixiebob.source;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelsavio.pixiebob.source.domain.Device;
import com.pelsavio.pixiebob.source.endpoint.ServerController;
import com.pelsavio.pixiebob.source.service.ChallengeAuthManager;
import com.pelsavio.pixiebob.source.service.DatabaseStatusManager;
import com.pelsavio.pixiebob.source.service.DeviceRepository;
import com.pelsavio.pixiebob.source.service.ElasticSearchStatusManager;
import com.pelsavio.pixiebob.source.service.SystemStatusManager;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.context.embedded.FilterRegistrationBean;
import org.springframework.boot.context.embedded.jetty.JettyEmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.jetty.JettyServerCustomizer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.PropertySource;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import reactor.core.Reactor;
import reactor.event.Event;
import reactor.event.selector.Selectors;
import reactor.function.Consumer;
import reactor.spring.context.config.EnableReactor;

@Configuration
@EnableAutoConfiguration(exclude = {RabbitAutoConfiguration.class})
@EnableAsync
@ComponentScan("com.pelsavio.pixiebob")
@PropertySource(value = "${logReceiverConfig}")
@ImportResource("classpath*:applicationContext-*.xml")
@EnableReactor("luwak_default")
@EnableTransactionManagement
public class PixiebobLogReceiver {

    // Static, so the static nested LogConsumer, which has no outer instance, can log through it as
    // well.
    private static Logger logger = LogManager.getLogger(PixiebobLogReceiver.class);

    // resetScheduler is called on the ServerController bean only after app.run has returned with a
    // started context. The shutdown hook does nothing but log a warning when the JVM exits.
    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(PixiebobLogReceiver.class);
        ConfigurableApplicationContext ctx = app.run(args);
        ctx.getBean(ServerController.class).resetScheduler();
        Runtime.getRuntime().addShutdownHook(new Thread(()->{
            logger.warn("Log Receiver shutdown... ");
        }));
    }

    // Registered under the name hadoopConfiguration and built with the no-argument constructor, so
    // it loads Hadoop's default resources from the classpath.
    @Bean(name = "hadoopConfiguration")
    public org.apache.hadoop.conf.Configuration configuration(){
        return new org.apache.hadoop.conf.Configuration();
    }

    // es.hosts is resolved as one host name and paired with es.port. With sniffing on, the client
    // learns the other cluster nodes from that node, and ignore_cluster_name skips the
    // cluster-name check. A host that cannot be resolved throws UnknownHostException here, which
    // fails context startup.
    @Bean
    public TransportClient getTransportClient(@Value("${es.hosts}") String host, @Value("${es.port}") int port) throws UnknownHostException {
        Settings settings = Settings.builder().put("client.transport.sniff", true)
        .put("client.transport.ignore_cluster_name", true)
        .build();
        TransportClient transportClient = new PreBuiltTransportClient(settings);
            return transportClient.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(host), port));
    }

    // serializeNulls keeps null fields, such as an unset data, in the output. The registered
    // adapter writes every ReturnCode as an object holding only code and message.
    @Bean
    public Gson gson() {
        return new GsonBuilder().serializeNulls()
                .registerTypeAdapter(ResponseWrapper.ReturnCode.class, ResponseWrapper.ReturnCode.getSerializer())
                .create();
    }

    // setWriteAcceptCharset(false) stops the converter from adding an Accept-Charset header that
    // lists every available charset to string responses.
    @Bean
    public StringHttpMessageConverter httpMessageConverter() {
        StringHttpMessageConverter converter = new StringHttpMessageConverter(Charset.forName("UTF-8"));
        converter.setWriteAcceptCharset(false);
        return converter;
    }

    // Besides building the Jetty factory, this method subscribes the log consumers. Each of the
    // topics JSON, VA_REPORT and VASO is bound by its name to a LogConsumer that wraps the
    // LogHandler stored under that same name in the logHandlers map.
    @Bean
    public JettyEmbeddedServletContainerFactory jettyEmbeddedServletContainerFactory(@Value("${server.port}") int port,
                                                                                    @Value("${jetty.threadPool.maxThreads}") int maxThreads,
                                                                                    @Value("${jetty.threadPool.minThreads}") int minThreads,
                                                                                    @Value("${jetty.threadPool.idleTimeout}") int idleTimeout,
                                                                                    @Value("#{logHandlers}") Map<String, LogHandler> logHandlerMap,
                                                                                    Reactor reactor) {
        String jsonTopic = LuwakLog.JSON.getName();
        reactor.on(Selectors.$(jsonTopic), new LogConsumer(logHandlerMap.get(jsonTopic)));

        String vaReportTopic = LuwakLog.VA_REPORT.getName();
        reactor.on(Selectors.$(vaReportTopic), new LogConsumer(logHandlerMap.get(vaReportTopic)));

        String vasoTopic = LuwakLog.VASO.getName();
        reactor.on(Selectors.$(vasoTopic), new LogConsumer(logHandlerMap.get(vasoTopic)));

        JettyEmbeddedServletContainerFactory jettyFactory = new JettyEmbeddedServletContainerFactory(port);
        jettyFactory.addServerCustomizers(new JettyServerCustomizer() {

            @Override
            public void customize(Server server) {
                // Every top-level handler must be a ServletContextHandler whose security handler
                // is a ConstraintSecurityHandler, or the casts throw ClassCastException when the
                // server is built.
                for (Handler handler : server.getHandlers()) {
                    Constraint constraint = new Constraint();
                    constraint.setName("Disable TRACE");
                    // TRACE requests matching path spec / are made to require authentication
                    // instead of being served directly.
                    constraint.setAuthenticate(true);
                    ConstraintMapping mapping = new ConstraintMapping();
                    mapping.setConstraint(constraint);
                    mapping.setMethod("TRACE");
                    mapping.setPathSpec("/");
                    ((ConstraintSecurityHandler)((ServletContextHandler) handler).getSecurityHandler()).addConstraintMapping(mapping);
                }

                // Retunes the server's own QueuedThreadPool with the configured limits instead of
                // installing a new pool. The idle timeout is in milliseconds.
                QueuedThreadPool threadPool = server.getBean(QueuedThreadPool.class);
                threadPool.setMaxThreads(maxThreads);
                threadPool.setMinThreads(minThreads);
                threadPool.setIdleTimeout(idleTimeout);

                //expose jetty beans over JMX
                MBeanContainer mBeanContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
                server.addBean(mBeanContainer);

            }
        });

        return jettyFactory;
    }

    // Order 3 on /v1/log/ddi and /v1/log/dddna: rejects with ExceedLogQueueLimit when the log
    // queue is full. Filters with a lower order run first, so this check is reached only after
    // validationFilter (1) and logValidationFilter (2) have passed.
    @Bean
    public FilterRegistrationBean logPersistentQueueValidationFilter(Gson gson, ApplicationContext context) {
        FilterRegistrationBean validationFilterRegistration = new FilterRegistrationBean();
        validationFilterRegistration.setFilter(new ValidationFilter(gson, request ->
                context.getBean(SystemStatusManager.class).isLogQueueFull() ? ResponseWrapper.ReturnCode.ExceedLogQueueLimit:null
                ));
        validationFilterRegistration.setDispatcherTypes(EnumSet.allOf(DispatcherType.class));
        validationFilterRegistration.setUrlPatterns(Arrays.asList("/v1/log/ddi", "/v1/log/dddna"));
        validationFilterRegistration.setName("logPersistentQueueValidationFilter");
        // This later setDispatcherTypes call replaces the all-types set, so the filter applies
        // only to REQUEST dispatches. The same holds for the other filter beans.
        validationFilterRegistration.setDispatcherTypes(DispatcherType.REQUEST);
        validationFilterRegistration.setOrder(3);
        return validationFilterRegistration;
    }


    // Order 2 on the ddi, va_report and dddna log paths: checks log disk space first, then
    // Elasticsearch health, and stops at the first failure.
    @Bean
    public FilterRegistrationBean logValidationFilter(Gson gson, ApplicationContext context) {
        FilterRegistrationBean validationFilterRegistration = new FilterRegistrationBean();
        validationFilterRegistration.setFilter(new ValidationFilter(gson,
                request ->
                        context.getBean(SystemStatusManager.class).isLogDiskFull() ? ResponseWrapper.ReturnCode.ExceedLogDiskLimit : null,
                request -> !context.getBean(ElasticSearchStatusManager.class).isHealthy() ? ResponseWrapper.ReturnCode.ElasticSearchIsUnhealthy : null
        ));
        validationFilterRegistration.setDispatcherTypes(EnumSet.allOf(DispatcherType.class));
        validationFilterRegistration.setUrlPatterns(Arrays.asList("/v1/log/ddi", "/v1/log/va_report", "/v1/log/dddna"));
        validationFilterRegistration.setName("logValidationFilter");
        validationFilterRegistration.setDispatcherTypes(DispatcherType.REQUEST);
        validationFilterRegistration.setOrder(2);
        return validationFilterRegistration;
    }

    // Order 3 on /v1/log/va_report only, checking the report queue. A full report queue also
    // answers ExceedLogQueueLimit, which is code 1004 with HTTP 509.
    @Bean
    public FilterRegistrationBean reportPersistentQueueValidationFilter(Gson gson, ApplicationContext context) {
        FilterRegistrationBean validationFilterRegistration = new FilterRegistrationBean();
        validationFilterRegistration.setFilter(new ValidationFilter(gson, request ->
                context.getBean(SystemStatusManager.class).isReportQueueFull() ? ResponseWrapper.ReturnCode.ExceedLogQueueLimit:null

        ));
        validationFilterRegistration.setDispatcherTypes(EnumSet.allOf(DispatcherType.class));
        validationFilterRegistration.setUrlPatterns(Collections.singletonList("/v1/log/va_report"));
        validationFilterRegistration.setName("reportPersistentQueueValidationFilter");
        validationFilterRegistration.setDispatcherTypes(DispatcherType.REQUEST);
        validationFilterRegistration.setOrder(3);
        return validationFilterRegistration;
    }

    // Order 1, so it runs before every other validation filter on all four paths. Its checks run
    // in this order: shutdown, device, challenge, then queue liveness. Example: a request with a
    // blank X-Pixiebob-DeviceGUID sent during shutdown gets SystemIsGoingToShutdown, not
    // InvalidDevice. Managers are fetched from the context on each call instead of being injected.
    @Bean
    public FilterRegistrationBean validationFilter(Gson gson, ApplicationContext context) {

        FilterRegistrationBean validationFilterRegistration = new FilterRegistrationBean();
        validationFilterRegistration.setFilter(new ValidationFilter(gson,
            request -> SystemStatusManager.isShutdown() ? ResponseWrapper.ReturnCode.SystemIsGoingToShutdown : null,
            request -> {
                // Checked before the GUID header is read, so stale device info answers
                // UnableToReloadDeviceInfo (HTTP 500) even for a request that has no GUID.
                if (!context.getBean(SystemStatusManager.class).isDeviceInfoFresh()) {
                    return ResponseWrapper.ReturnCode.UnableToReloadDeviceInfo;
                }

                // A blank or absent GUID and an unknown GUID both give InvalidDevice, with HTTP
                // 401.
                final String guid = request.getHeader("X-Pixiebob-DeviceGUID");
                if (StringUtils.isBlank(guid)) {
                    return ResponseWrapper.ReturnCode.InvalidDevice;
                }
                Device device = context.getBean(DeviceRepository.class).findDeviceByGUID(guid);
                if(device == null) {
                    return ResponseWrapper.ReturnCode.InvalidDevice;
                }

                // Only /v1/vaso requires the device's vaso-source flag. Devices posting to the log
                // paths pass whatever that flag holds.
                if (request.getServletPath().equals("/v1/vaso") && !device.isAsVasoSource()){
                    return ResponseWrapper.ReturnCode.UnsupportedDevice;
                }
                return null;
            },
            request -> {
                // A header missing from the request arrives as null and is passed to
                // verifyChallenge as is.
                String challenge = request.getHeader("X-Pixiebob-Challenge");
                String ts = request.getHeader("X-Pixiebob-Timestamp");
                String guid = request.getHeader("X-Pixiebob-DeviceGUID");
                boolean isValid = context.getBean(ChallengeAuthManager.class).verifyChallenge(challenge,
                        ts, guid);
                return isValid ? null: ResponseWrapper.ReturnCode.InvalidChallenge;
            },
            request -> context.getBean(SystemStatusManager.class).isQueueAlive() ? null : ResponseWrapper.ReturnCode.QueueIsNotReady
        ));
        validationFilterRegistration.setDispatcherTypes(EnumSet.allOf(DispatcherType.class));
        validationFilterRegistration.setUrlPatterns(Arrays.asList("/v1/log/ddi", "/v1/log/va_report", "/v1/vaso", "/v1/log/dddna"));
        validationFilterRegistration.setName("validationFilter");
        validationFilterRegistration.setDispatcherTypes(DispatcherType.REQUEST);
        validationFilterRegistration.setOrder(1);
        return validationFilterRegistration;
    }

    // Order 2 on /v1/vaso only. It checks database disk, log disk, database health and vaso queue
    // size, and each check runs only if the previous one passed.
    @Bean
    public FilterRegistrationBean vasoValidationFilter(Gson gson, ApplicationContext context) {
        FilterRegistrationBean validationFilterRegistration = new FilterRegistrationBean();
        validationFilterRegistration.setFilter(new ValidationFilter(gson,
                request -> context.getBean(SystemStatusManager.class).isDbDiskFull() ? ResponseWrapper.ReturnCode.ExceedDbDiskLimit : null,
                request -> context.getBean(SystemStatusManager.class).isLogDiskFull() ? ResponseWrapper.ReturnCode.ExceedLogDiskLimit : null,
                request -> !context.getBean(DatabaseStatusManager.class).isHealthy() ? ResponseWrapper.ReturnCode.DatabaseIsUnhealthy : null,
                request -> context.getBean(SystemStatusManager.class).isVasoQueueFull()?ResponseWrapper.ReturnCode.ExceedLogQueueLimit:null
        ));
        validationFilterRegistration.setDispatcherTypes(EnumSet.allOf(DispatcherType.class));
        validationFilterRegistration.setUrlPatterns(Collections.singletonList("/v1/vaso"));
        validationFilterRegistration.setName("vasoValidationFilter");
        validationFilterRegistration.setDispatcherTypes(DispatcherType.REQUEST);
        validationFilterRegistration.setOrder(2);
        return validationFilterRegistration;
    }


    // Reactor consumer that runs one topic's LogHandler on every event. It is a static nested
    // class, so it holds no reference to the configuration instance.
    private static class LogConsumer implements Consumer<Event<AsyncMessage>> {

        private LogHandler logHandler;

        public LogConsumer(LogHandler logHandler) {
            this.logHandler = logHandler;
        }

        @Override
        public void accept(Event<AsyncMessage> event) {
            AsyncMessage asyncMessage = event.getData();
            try {
                // Tags the log lines written during handling with the message's client through the
                // Log4j thread context. The finally block clears that context so the dispatcher
                // thread does not carry the tag into the next event.
                ThreadContext.put("client", asyncMessage.getClient());
                Object data = asyncMessage.getMessage();
                Result result = logHandler.handle(data);

                // Adds this handler's counts to those already on the AsyncMessage instead of
                // replacing them. The input count from the Result is not carried over.
                asyncMessage.addSucceededCount(result.getSucceededCount());
                asyncMessage.addOtherFailedCount(result.getOtherFailedCount());
                asyncMessage.addUnsupportedLogCount(result.getUnsupportedLogCount());
                asyncMessage.addInvalidDeviceCount(result.getInvalidDeviceCount());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Any exception from handling counts as exactly one other failure, whatever the
                // message held.
                asyncMessage.addOtherFailedCount(1);
            } finally {
                ThreadContext.clearAll();
            }
        }
    }

    // Writes the JSON error body with the HTTP status taken from the ReturnCode. For example,
    // QueueIsNotReady gives 500 and ExceedLogDiskLimit gives 509. Closing the writer ends the
    // body, so nothing later can append to it.
    private void responseError(HttpServletResponse response, Gson gson, ResponseWrapper.ReturnCode code) throws IOException {
        ResponseWrapper responseWrapper = new ResponseWrapper();
        responseWrapper.setReturnCode(code);
        String content = gson.toJson(responseWrapper);
        response.setStatus(code.getHttpResponseCode());
        response.setContentType("application/json;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.setContentLength(content.length());
        response.getWriter().write(content);
        response.getWriter().close();
        logger.warn("Http Response Code: {}, Content: {}", code.getHttpResponseCode(), content);
    }

    // A check returns null to let the request pass, or the ReturnCode to reject it with.
    private interface ValidationFilterHandler {
        ResponseWrapper.ReturnCode validate(HttpServletRequest httpServletRequest);
    }

    // An inner, non-static class, so doFilter can call the enclosing configuration instance's
    // responseError. That is why it is built inside the bean methods.
    public class ValidationFilter implements Filter {

        private ValidationFilterHandler[] handlers;

        private Gson gson;

        /**
         * Handlers run in the order given here; with no handlers, every request goes through.
         */
        ValidationFilter(Gson gson, ValidationFilterHandler... handlers) {
            this.handlers = handlers;
            this.gson = gson;
        }

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response,
                             FilterChain chain) throws IOException, ServletException {
            // Non-HTTP requests skip all checks and go straight down the chain.
            if (request instanceof HttpServletRequest) {
                HttpServletRequest httpRequest = (HttpServletRequest) request;
                try {
                    // Stops at the first handler that returns a code; the handlers after it are
                    // not called.
                    for (ValidationFilterHandler handler : handlers) {
                        ResponseWrapper.ReturnCode code = handler.validate(httpRequest);
                        if (code != null) {
                            logger.debug("result: {}", code);

                            //drain the request body (for up to 30s) before sending the error response
                            final ServletInputStream inputStream = httpRequest.getInputStream();
                            // Reads and discards the rest of the body before replying. The
                            // deadline is checked only after each read returns, so a single
                            // blocking read can run past 30000 ms. A failure while draining is
                            // logged at debug level, and the error reply is still sent.
                            if (!inputStream.isFinished()) {
                                logger.debug("try to read all data of request.");
                                try {
                                    final long timeoutMillis = 30000;
                                    final long endTime = System.currentTimeMillis() + timeoutMillis;
                                    final byte[] buffer = new byte[1024];
                                    while (inputStream.read(buffer) != -1) {
                                        if (System.currentTimeMillis() > endTime) {
                                            logger.debug("unable to read all data of request during {}ms", timeoutMillis);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.debug("unable to read all data of request due to exception: {}", e.getMessage());
                                }
                            }

                            // Returning without chain.doFilter keeps a rejected request from
                            // reaching later filters or the controller.
                            responseError((HttpServletResponse) response, gson, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // An exception from any handler, such as a failed bean lookup, is answered
                    // with InternalError, which is code 1999 with HTTP 500.
                    logger.error(e, e);
                    responseError((HttpServletResponse) response, gson, ResponseWrapper.ReturnCode.InternalError);
                    return;
                }
            }
            chain.doFilter(request, response);
        }

        @Override
        public void destroy() {
        }

    }

}
