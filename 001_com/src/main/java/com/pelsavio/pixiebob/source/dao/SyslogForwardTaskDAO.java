/*
 * Fetches the type 0 forward task attached to a given server id, joining the server table so that
 * a task whose server row is absent is not returned.
 */
package com.pelsavio.pixiebob.source.dao;

import com.pelsavio.pixiebob.source.domain.SyslogForwardTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Component;

@Component("syslogForwardTaskDAO")
public class SyslogForwardTaskDAO {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public SyslogForwardTask findDetectionLogJobByServerID(long serverID) {
        String sql = new StringBuilder()
            .append("select t2.id, t2.type, t2.facility, t2.severity ")
            .append("from tb_syslog_forward_server t1 inner join tb_syslog_forward_task t2 on t1.id = t2.server_id ")
            .append("where t2.server_id = ? and t2.type = 0")
            .toString();
        SqlRowSet rowSet = jdbcTemplate.queryForRowSet(sql, serverID);
        SyslogForwardTask syslogForwardTask = null;
        // Only the first row is used. If a server has several type 0 tasks, the query has no ORDER
        // BY, so the database decides which comes first; null is returned when none match.
        if (rowSet.next()) {
            Long id = rowSet.getLong("id");
            int type = rowSet.getInt("type");
            int facility = rowSet.getInt("facility");
            int severity = rowSet.getInt("severity");
            syslogForwardTask = new SyslogForwardTask();
            syslogForwardTask.setID(id);
            syslogForwardTask.setType(type);
            syslogForwardTask.setFacility(facility);
            syslogForwardTask.setSeverity(severity);
        }
        return syslogForwardTask;
    }
}
