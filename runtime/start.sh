#!/usr/bin/env bash
# Starts the container (Apache Felix with every bundle of the build) in the foreground.
# Build first, from the project's root:  mvn -B -DskipTests package   then:  bash runtime/start.sh
#
# Stand-in for the host's watchdog (the device's mbsa.jar): it sets the system property mbs.server.jar to a
# path ending in mbsa.jar, which the code checks for, and starts the framework again whenever it stops (as the
# restart command stops it), until this script is interrupted (Ctrl-C or SIGTERM end it and the framework).
# Web Console: http://localhost:8080/system/console (admin/admin). Log: target/container/home/logs/machine/machine.log
set -u
CONTAINER="$(cd "$(dirname "$0")" && pwd)/target/container"
if [ ! -f "$CONTAINER/bin/felix.jar" ]; then
  echo "No container at $CONTAINER: build first with 'mvn -B -DskipTests package' at the project's root." >&2
  exit 1
fi
cd "$CONTAINER" || exit 1

child=""
stopping=0
stop() {
  stopping=1
  if [ -n "$child" ]; then kill -TERM "$child" 2>/dev/null; wait "$child" 2>/dev/null; fi
  echo "watchdog: stopped"
  exit 0
}
trap stop INT TERM

# the first start lays the bundle cache anew; a restart keeps it, so the bundles the code stopped (the tech console
# switch stops the console's bundles before it restarts) stay stopped
restart=""
while [ "$stopping" -eq 0 ]; do
  # the log is written anew at each start: keep the previous run's as machine.log.1
  log=home/logs/machine/machine.log
  [ -s "$log" ] && mv -f "$log" "$log.1"
  echo "watchdog: starting the container in $CONTAINER"
  java ${JAVA_OPTS:-} -Dmbs.server.jar="$CONTAINER/bin/mbsa.jar" $restart -jar bin/felix.jar </dev/null &
  child=$!
  wait "$child"
  rc=$?
  child=""
  [ "$stopping" -eq 1 ] && break
  echo "watchdog: the container stopped (exit $rc); starting it again in 2 s"
  restart="-Dorg.osgi.framework.storage.clean=none -Dfelix.auto.deploy.action=install,update"
  sleep 2
done
