#!/bin/sh
# Start or stop the stand-in for the MoMe app's cloud (server.js) in the background.
#   ./run.sh start   install packages if needed, start, wait until HTTP answers (max ~20 s)
#   ./run.sh stop    stop the server started by "start" (pid file)
# Output goes to server.log next to this script. Ports: MOME_STUB_PORT (3300),
# MOME_STUB_GRPC_PORT (3301).
cd "$(dirname "$0")" || exit 1
PORT=${MOME_STUB_PORT:-3300}
PIDFILE=server.pid

running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

case "$1" in
start)
  if running; then echo "already running (pid $(cat "$PIDFILE"))"; exit 0; fi
  if [ ! -d node_modules ]; then npm ci --no-audit --no-fund || exit 1; fi
  nohup node server.js > server.log 2>&1 &
  echo $! > "$PIDFILE"
  i=0
  while [ $i -lt 40 ]; do
    if curl -s -o /dev/null "http://127.0.0.1:$PORT/_stub/statuses"; then
      echo "started (pid $(cat "$PIDFILE")), http://127.0.0.1:$PORT/"; exit 0
    fi
    running || break
    sleep 0.5; i=$((i + 1))
  done
  echo "server did not answer on port $PORT; see $(pwd)/server.log" >&2
  running && kill "$(cat "$PIDFILE")"
  rm -f "$PIDFILE"; exit 1
  ;;
stop)
  if running; then kill "$(cat "$PIDFILE")"; echo "stopped (pid $(cat "$PIDFILE"))"; else echo "not running"; fi
  rm -f "$PIDFILE"
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2
  ;;
esac
