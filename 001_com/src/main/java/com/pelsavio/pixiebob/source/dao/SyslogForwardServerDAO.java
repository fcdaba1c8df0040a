/*
 * Loads the enabled syslog forward servers that have at least one task of type 0 and marks each
 * with whether IPv6 is configured on the host. The IPv6 check reads the properties file named by
 * ip.config.path on every call to findEnabledDetectionLogSettings. Its single result is then
 * copied onto every server built from the query.
 */
package com.pelsavio.pixiebob.source.dao;

import com.pelsavio.pixiebob.source.domain.SyslogForwardServer;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Component;

@Component("syslogForwardServerDAO")
public class SyslogForwardServerDAO {

    private Logger logger = LogManager.getLogger(this.getClass());

    @Value("${ip.config.path}")
    private String ipConfigFile;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<SyslogForwardServer> findEnabledDetectionLogSettings(){
        // The inner join repeats a server once per matching task, so distinct keeps one row per
        // server.
        String sql = new StringBuilder()
            .append("select distinct t1.id, t1.name, t1.ip, t1.port, t1.protocol, t1.format, t1.is_enabled ")
            .append("from tb_syslog_forward_server t1 inner join tb_syslog_forward_task t2 on t1.id = t2.server_id ")
            .append("where t1.is_enabled = 1 and t2.type = 0")
            .toString();
        SqlRowSet rowSet = jdbcTemplate.queryForRowSet(sql);
        // Evaluated once per call, before the rows are read.
        boolean iPv6Enabled = isIPv6Enabled();
        logger.debug("iPv6Enabled = {}", iPv6Enabled);
        List<SyslogForwardServer> syslogForwardServerList = new ArrayList<SyslogForwardServer>();
        while(rowSet.next()) {
            Long id = rowSet.getLong("id");
            String name = rowSet.getString("name");
            String ip = rowSet.getString("ip");
            int port = rowSet.getInt("port");
            int protocol = rowSet.getInt("protocol");
            int format = rowSet.getInt("format");
            boolean isEnabled = rowSet.getBoolean("is_enabled");
            SyslogForwardServer server = new SyslogForwardServer();
            server.setID(id);
            server.setName(name);
            server.setHost(ip);
            server.setPort(port);
            server.setProtocol(protocol);
            server.setFormat(format);
            server.setEnabled(isEnabled);
            server.setPreferIPv6(iPv6Enabled);
            syslogForwardServerList.add(server);
        }
        return syslogForwardServerList;
    }

    /**
     * Returns true only when both IPV6ADDR and IPV6_DEFAULTGW are non-blank; for example, an
     * address with an empty gateway gives false. A missing or unreadable file is logged and also
     * gives false.
     */
    private boolean isIPv6Enabled() {
    	boolean ipv6Enabled = false;
        try {
            Properties properties = new Properties();
            // try-with-resources closes the reader even if load fails.
            try(FileReader fileReader = new FileReader(ipConfigFile)) {
                properties.load(fileReader);
            }
            String ipv6Addr = properties.getProperty("IPV6ADDR");
            String ipv6DefaultGw = properties.getProperty("IPV6_DEFAULTGW");
            ipv6Enabled = StringUtils.isNotBlank(ipv6Addr) && StringUtils.isNotBlank(ipv6DefaultGw);
        } catch (IOException e) {
            logger.error(e, e);
        }
        return ipv6Enabled;
    }
}
