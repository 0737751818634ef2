#!/usr/bin/env bash
# Runs Apache Cassandra (cassandra-all from Maven Central) on 127.0.0.1, CQL port 19042, for the
# tests and the example.
#   server.sh start       starts it in the background and waits until its CQL port answers
#   server.sh stop        stops the server that start started, by its pid
#   server.sh run CMD...  starts it, runs CMD and stops it again, passing on CMD's exit code
set -eu
here=$(cd "$(dirname "$0")" && pwd)
work=$here/work
port=19042

start() {
   mkdir -p "$work"
   [ -s "$work/classpath" ] || mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/classpath"
   rm -rf "$work/data" "$work/commitlog" "$work/saved_caches" "$work/hints" "$work/cdc_raw"
   sed "s#WORK#$work#g" "$here/cassandra.yaml" > "$work/cassandra.yaml"
   java -Xmx1g --add-exports java.base/jdk.internal.ref=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
      --add-opens java.base/java.io=ALL-UNNAMED -Dcassandra.config="file://$work/cassandra.yaml" -Dcassandra-foreground=yes \
      -cp "$(cat "$work/classpath")" org.apache.cassandra.service.CassandraDaemon > "$work/server.log" 2>&1 &
   echo $! > "$work/pid"
   for _ in $(seq 120); do
      if (echo > "/dev/tcp/127.0.0.1/$port") 2> /dev/null; then
         echo "Cassandra answers on 127.0.0.1:$port"
         return 0
      fi
      kill -0 "$(cat "$work/pid")" 2> /dev/null || break
      sleep 1
   done
   tail -n 30 "$work/server.log"
   stop
   echo "Cassandra did not start; its log: $work/server.log" >&2
   return 1
}

stop() {
   [ -f "$work/pid" ] || return 0
   local pid
   pid=$(cat "$work/pid")
   kill "$pid" 2> /dev/null || true
   while kill -0 "$pid" 2> /dev/null; do sleep 1; done
   rm -f "$work/pid"
}

case "${1:-}" in
   start) start ;;
   stop) stop ;;
   run)
      shift
      start
      status=0
      "$@" || status=$?
      stop
      exit $status ;;
   *) echo "usage: $0 start | stop | run CMD..." >&2; exit 2 ;;
esac
