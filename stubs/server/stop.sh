#!/bin/sh
# Stops the stand-in web API server that start.sh started (its pid is in the runtime dir).
# Env: YOSAR_STUB_DIR (default <repo>/target/stub).
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${YOSAR_STUB_DIR:-$(cd "$HERE/../.." && pwd)/target/stub}
if [ -f "$DIR/server.pid" ]; then
    kill "$(cat "$DIR/server.pid")" 2>/dev/null && echo "stub server stopped" || echo "stub server was not running"
    rm -f "$DIR/server.pid"
else
    echo "no $DIR/server.pid"
fi
