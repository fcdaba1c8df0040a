/*
 * Writes IoC records into tb_ioc_data as one batch of PostgreSQL upserts keyed on source, data,
 * data type and risk level. Callers build IocData values from the nested DataType and IocSource
 * enums, which become the integers stored in the table. upsertIocData sorts the caller's list in
 * place on the key fields, then binds each item into SQL_INSERT_IOC. On a key conflict only the
 * two time columns move forward, and only when the new detection time is later.
 */
package com.pelsavio.pixiebob.source.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class IocDAO {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * ORIGINAL aliases the existing row and EXCLUDED the proposed one. When the WHERE fails, as
     * with an older or equal detection time, the row stays as it is and its batch count is 0.
     */
    private static final String SQL_INSERT_IOC =
                    "INSERT INTO tb_ioc_data AS ORIGINAL (\n"
                    + "    source, data, data_type, risk_level, last_detection_time, log_receive_time, device_guid\n"
                    + ")\n"
                    + "VALUES (\n"
                    + "    ?, ?, ?, ?, ?, ?, ?\n"
                    + ")\n"
                    + "ON CONFLICT ON CONSTRAINT uq_tb_ioc_data_source_data_data_type_risk_level\n"
                    + "    DO UPDATE SET last_detection_time = EXCLUDED.last_detection_time, log_receive_time = EXCLUDED.log_receive_time\n"
                    + "        WHERE EXCLUDED.last_detection_time > ORIGINAL.last_detection_time;";

    /**
     * 1. Upsert Ioc Data to table - tb_ioc_data. Upsert SQL : {@link IocDAO#SQL_INSERT_IOC}.
     * 2. Return upsertResult.
     *
     * @param iocDatas data to upsert, sorted in place
     * @return upsertResult
     */
    public int[][] upsertIocData (List<IocData> iocDatas){
        // Sort iocDatas by the unique key columns before the batch upsert
        iocDatas.sort((IocData iocData1, IocData iocData2) -> new CompareToBuilder()
                .append(iocData1.source, iocData2.source)
                .append(iocData1.data, iocData2.data)
                .append(iocData1.dataType, iocData2.dataType)
                .append(iocData1.riskLevel, iocData2.riskLevel).build());
        // The batch size equals the list size, so every item goes in one batch. The result holds a
        // single inner array with one count per item, in sorted order.
        int[][] upsertResult = jdbcTemplate.batchUpdate(SQL_INSERT_IOC,
                                                        iocDatas,
                                                        iocDatas.size(),
                                                        (PreparedStatement ps, IocData iocData) -> {
                                                            ps.setInt(1, iocData.getSource());
                                                            ps.setString(2, iocData.getData());
                                                            // The data_type column receives the DataType's
                                                            // soType rather than its value; for example, DOMAIN
                                                            // stores 3 and URL stores 1.
                                                            ps.setInt(3, iocData.getSoType());
                                                            ps.setInt(4, iocData.getRiskLevel());
                                                            ps.setTimestamp(5, iocData.getLastDetectionTime());
                                                            ps.setTimestamp(6, iocData.getLogReceiveTime());
                                                            ps.setString(7, iocData.getDeviceGUID());
                                                        });
        return upsertResult;
    }

    /**
     * Holds one IoC row and has only getters; the enum inputs are flattened to integers at
     * construction.
     */
    public static class IocData {
        private Integer source;
        private String data;
        private Integer dataType;
        private Integer riskLevel;
        private Timestamp lastDetectionTime;
        private Timestamp logReceiveTime;
        private Integer soType;
        private String deviceGUID;

        /**
         * source and dataType must be non-null because their getters are called here. dataType
         * supplies both the dataType and soType fields.
         */
        public IocData(IocSource source, String data, DataType dataType, Integer riskLevel, Timestamp lastDetectionTime, Timestamp logReceiveTime, String deviceGUID) {
            this.source = source.getValue();
            this.data = data;
            this.dataType = dataType.getValue();
            this.soType = dataType.getSoType();
            this.riskLevel = riskLevel;
            this.lastDetectionTime = lastDetectionTime;
            this.logReceiveTime = logReceiveTime;
            this.deviceGUID = deviceGUID;
        }

        public String getData() {
            return data;
        }

        public Integer getDataType() {
            return dataType;
        }

        public Timestamp getLastDetectionTime() {
            return lastDetectionTime;
        }

        public Timestamp getLogReceiveTime(){
            return logReceiveTime;
        }

        public Integer getRiskLevel() {
            return riskLevel;
        }

        public Integer getSoType() {return soType;}

        public Integer getSource() {
            return source;
        }

        public String getDeviceGUID(){
            return deviceGUID;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("source", source)
                    .append("data", data)
                    .append("dataType", dataType)
                    .append("riskLevel", riskLevel)
                    .append("lastDetectionTime", lastDetectionTime)
                    .append("logReceiveTime", logReceiveTime)
                    .append("soType", soType)
                    .append("deviceGUID", deviceGUID)
                    .toString();
        }

        /**
         * Each constant carries a value, used by valueOf(int) and by the sort, and a soType, which
         * upsertIocData writes to the data_type column.
         */
        public enum DataType {
            IP(0, 0),
            DOMAIN(1, 3),
            URL(2, 1);

            private Integer value;
            private Integer soType;

            DataType(Integer dataType, Integer soType){
                this.value = dataType;
                this.soType = soType;
            }

            /**
             * Overloads the generated valueOf(String) and maps by value only, so 1 gives DOMAIN
             * even though DOMAIN's soType is 3. Any other number throws IllegalArgumentException.
             */
            public static DataType valueOf(int dataType){
                switch (dataType){
                    case 0:
                        return IP;
                    case 1:
                        return DOMAIN;
                    case 2:
                        return URL;
                    default:
                        throw new IllegalArgumentException("Unknown data type");
                }
            }

            public Integer getSoType() {return soType;}

            public Integer getValue() {
                return value;
            }
        }

        /**
         * Stored in the source column as 0 for CNC and 1 for URL.
         */
        public enum IocSource {
            CNC(0),
            URL(1);

            private Integer value;

            IocSource(Integer source){
                this.value = source;
            }

            public Integer getValue() {
                return value;
            }
        }
    }
}
