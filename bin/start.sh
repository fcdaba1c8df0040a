#!/bin/bash
# Starts the services (bin/services.sh) and then the receiver in the foreground on port 8080.
# Build first with `mvn -B install` (or `mvn -B install -DskipTests`).
set -euo pipefail
home=$(cd "$(dirname "$0")/.." && pwd)
data=${PIXIEBOB_DATA:-/tmp/pixiebob}
"$home/bin/services.sh"
cd "$home"
mkdir -p "$data/log/DDI/working"
exec java --add-opens java.base/java.lang=ALL-UNNAMED --add-exports java.base/sun.net.util=ALL-UNNAMED \
    --add-exports java.sql.rowset/com.sun.rowset=ALL-UNNAMED \
    -Djna.library.path=001_com/target/native -Dpixiebob.home="$home" -Dpixiebob.data="$data" \
    -cp "001_com/target/classes:001_com/target/lib/*:geoip" \
    com.pelsavio.pixiebob.source.PixiebobLogReceiver \
    --logReceiverConfig="file:$home/conf/receiver.properties" "$@"
