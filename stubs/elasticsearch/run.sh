#!/bin/sh
# Stand-in for an outside program: starts a real single-node Elasticsearch 5.6 in the foreground,
# for local runs and tests (the caller backgrounds it).
# Usage: run.sh [data-folder] [cluster-name] [transport-port]   (build first: mvn -B -f stubs/elasticsearch/pom.xml package)
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -d "$here/target/classes" ] || [ ! -d "$here/target/lib" ]; then
    echo "run.sh: build first: mvn -B -f $here/pom.xml package" >&2
    exit 1
fi
data=${1:-/tmp/pixiebob/es}
mkdir -p "$data" || exit 1
exec java ${ES_STANDIN_JAVA_OPTS:--Xms256m -Xmx512m} \
    -cp "$here/target/classes:$here/target/lib/*" \
    org.pixiebob.stubs.es.EsNode "$data" "${2:-elasticsearch}" "${3:-9300}"
