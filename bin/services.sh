#!/bin/bash
# Starts what the receiver needs on this machine: PostgreSQL (a cluster under $PIXIEBOB_DATA/pg,
# database pixiebob with conf/schema.sql loaded) and the Elasticsearch stand-in on 127.0.0.1:9300.
# Run after `mvn -B install` (or `-DskipTests`).
# Stop with: bin/services.sh stop
set -euo pipefail
home=$(cd "$(dirname "$0")/.." && pwd)
data=${PIXIEBOB_DATA:-/tmp/pixiebob}
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
pgdata=$data/pg
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ "${1:-}" = stop ]; then
    [ -f "$data/es.pid" ] && kill "$(cat "$data/es.pid")" 2>/dev/null || true
    as_pg "$pgbin/pg_ctl" -D "$pgdata" stop -m fast || true
    exit 0
fi

mkdir -p "$data"
if [ ! -f "$pgdata/PG_VERSION" ]; then
    mkdir -p "$pgdata"
    [ "$(id -u)" = 0 ] && chown postgres "$pgdata"
    as_pg "$pgbin/initdb" -D "$pgdata" -U postgres -A trust >/dev/null
fi
if ! as_pg "$pgbin/pg_ctl" -D "$pgdata" status >/dev/null; then
    as_pg "$pgbin/pg_ctl" -D "$pgdata" -w -l "$pgdata/server.log" \
        -o "-c listen_addresses=127.0.0.1 -p 5432 -k /tmp" start >/dev/null
fi
psql_pg() { psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -q "$@"; }
psql_pg -tc "SELECT 1 FROM pg_roles WHERE rolname = 'pixiebob'" | grep -q 1 \
    || psql_pg -c "CREATE ROLE pixiebob LOGIN PASSWORD 'pixiebob'"
psql_pg -tc "SELECT 1 FROM pg_database WHERE datname = 'pixiebob'" | grep -q 1 \
    || psql_pg -c "CREATE DATABASE pixiebob OWNER pixiebob"
PGPASSWORD=pixiebob psql -h 127.0.0.1 -U pixiebob -d pixiebob -v ON_ERROR_STOP=1 -q -f "$home/conf/schema.sql"

if ! (exec 3<>/dev/tcp/127.0.0.1/9300) 2>/dev/null; then
    nohup "$home/stubs/elasticsearch/run.sh" "$data/es" > "$data/es.log" 2>&1 &
    echo $! > "$data/es.pid"
    for _ in $(seq 1 120); do
        grep -q "ES stand-in started" "$data/es.log" && break
        sleep 1
    done
    grep -q "ES stand-in started" "$data/es.log" || { cat "$data/es.log"; exit 1; }
fi

echo "PostgreSQL on 127.0.0.1:5432 (database pixiebob), Elasticsearch stand-in on 127.0.0.1:9300"
