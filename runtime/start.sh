#!/usr/bin/env bash
# Starts the container (Apache Felix with every bundle of the build) in the foreground.
# Build first, from the project's root:  mvn -B -DskipTests package   then:  bash runtime/start.sh
#
# Stand-in for the host's watchdog (the device's mbsa.jar): it sets the system property mbs.server.jar to a
# path ending in mbsa.jar, which the code checks for, and starts the framework again whenever it stops (as the
# restart command stops it), until this script is interrupted (Ctrl-C or SIGTERM end it and the framework).
# The tech console switch stops the Web Console's and the JSON-RPC endpoint's bundles before its restart: at each
# restart this watchdog starts them again while the tech console configuration says the console is enabled.
# Web Console: http://localhost:8080/system/console and https://localhost:8443/system/console (admin/admin), with a
# self-signed certificate for localhost made at the first start. Log: target/container/home/logs/machine/machine.log
set -u
CONTAINER="$(cd "$(dirname "$0")" && pwd)/target/container"
if [ ! -f "$CONTAINER/bin/felix.jar" ]; then
  echo "No container at $CONTAINER: build first with 'mvn -B -DskipTests package' at the project's root." >&2
  exit 1
fi
cd "$CONTAINER" || exit 1
# the command delivery stand-in (stubs/host) takes command files from here (org.apache.felix.fileinstall-commands.cfg)
mkdir -p home/commands

child=""
stopping=0
stop() {
  stopping=1
  if [ -n "$child" ]; then kill -TERM "$child" 2>/dev/null; wait "$child" 2>/dev/null; fi
  echo "watchdog: stopped"
  exit 0
}
trap stop INT TERM

# HTTPS (the enrollment page's redirect URI is https://host:port/authcode): a self-signed certificate for localhost
keystore="$CONTAINER/home/security/localhost.p12"
if [ ! -f "$keystore" ]; then
  mkdir -p "$(dirname "$keystore")"
  keytool -genkeypair -noprompt -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$keystore" -storepass changeit || exit 1
fi
https=(-Dorg.apache.felix.https.enable=true -Dorg.osgi.service.http.port.secure=8443
  -Dorg.apache.felix.https.keystore="$keystore" -Dorg.apache.felix.https.keystore.password=changeit
  -Dorg.apache.felix.https.keystore.key.password=changeit)

# the first start lays the bundle cache anew; a restart keeps it, so the bundles the code stopped stay stopped, but
# for the console's, which follow the tech console configuration
restart=()
while [ "$stopping" -eq 0 ]; do
  # the log is written anew at each start: keep the previous run's as machine.log.1
  log=home/logs/machine/machine.log
  [ -s "$log" ] && mv -f "$log" "$log.1"
  echo "watchdog: starting the container in $CONTAINER"
  java ${JAVA_OPTS:-} -Dmbs.server.jar="$CONTAINER/bin/mbsa.jar" "${https[@]}" "${restart[@]}" -jar bin/felix.jar </dev/null &
  child=$!
  wait "$child"
  rc=$?
  child=""
  [ "$stopping" -eq 1 ] && break
  echo "watchdog: the container stopped (exit $rc); starting it again in 2 s"
  restart=(-Dorg.osgi.framework.storage.clean=none -Dfelix.auto.deploy.action=install,update)
  # the console's bundles start again unless the tech console configuration says the console is disabled
  if ! grep -Eq '^com\.ge\.dspmicro\.device\.techconsole\.console\.enabled *= *B?"?false' load/com.ge.dspmicro.device.techconsole.cfg; then
    restart+=("-Dfelix.auto.start.2=$(ls bundle/org.apache.felix.webconsole-[0-9]*.jar bundle/stubs-jsonrpc-*.jar | sed "s#^#file:$CONTAINER/#" | tr '\n' ' ')")
  fi
  sleep 2
done
