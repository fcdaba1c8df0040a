-- Tables the receiver reads and writes (PostgreSQL), with the default settings.
-- tb_device_info and tb_syslog_forward_* are filled by the management program; see README.

CREATE TABLE IF NOT EXISTS tb_system_settings (
    key   varchar(128) PRIMARY KEY,
    value text
);

INSERT INTO tb_system_settings (key, value) VALUES
    ('api_key', ''),
    ('timezone', 'UTC'),
    ('log_processing.dedup.enabled', '1'),
    ('vaso.ttl', '{"enabled": true, "ttl_days": 30}'),
    ('psql.storage.min_size_in_mb', '200'),
    ('log_processing.storage.min_size_in_mb', '500')
ON CONFLICT (key) DO NOTHING;

CREATE TABLE IF NOT EXISTS tb_device_info (
    id              bigserial PRIMARY KEY,
    guid            varchar(64) NOT NULL UNIQUE,
    host_name       varchar(255),
    device_ips      varchar(64)[],
    product_type    varchar(64),
    product_version varchar(64),
    components_info json
);

-- device status reported by the logs (DeviceDAO.updateDevicesStatus)
CREATE TABLE IF NOT EXISTS device (
    company_id       bigint NOT NULL DEFAULT 0,
    guid             varchar(64) NOT NULL,
    activated        int NOT NULL DEFAULT 1,
    ip               varchar(64),
    product_name     varchar(64),
    product_version  varchar(64),
    updated_datetime timestamp
);

CREATE TABLE IF NOT EXISTS tb_ioc_data (
    id                  bigserial PRIMARY KEY,
    source              int NOT NULL,
    data                text NOT NULL,
    data_type           int NOT NULL,
    risk_level          int NOT NULL,
    last_detection_time timestamp,
    log_receive_time    timestamp,
    device_guid         varchar(64),
    CONSTRAINT uq_tb_ioc_data_source_data_data_type_risk_level UNIQUE (source, data, data_type, risk_level)
);

CREATE TABLE IF NOT EXISTS tb_journal_log_vaso (
    id               bigserial PRIMARY KEY,
    action           int,
    data             text,
    port             int,
    type             int,
    expiration       int,
    risk_level       int,
    datamd5          varchar(64),
    detectable       int,
    violatedpolicy   text,
    rootfilesha1     varchar(64),
    sourcefilesha1   varchar(64),
    filtercrc        varchar(64),
    sourcesampletype smallint,
    extrainfo        json,
    last_update_time timestamp,
    device_guid      varchar(64)
);

CREATE TABLE IF NOT EXISTS tb_syslog_forward_server (
    id         bigserial PRIMARY KEY,
    name       varchar(255),
    ip         varchar(255) NOT NULL,
    port       int NOT NULL,
    protocol   int NOT NULL,
    format     int NOT NULL,
    is_enabled int NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS tb_syslog_forward_task (
    id        bigserial PRIMARY KEY,
    server_id bigint NOT NULL REFERENCES tb_syslog_forward_server (id) ON DELETE CASCADE,
    type      int NOT NULL DEFAULT 0,
    facility  int NOT NULL,
    severity  int NOT NULL
);
