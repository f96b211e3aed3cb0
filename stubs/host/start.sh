#!/usr/bin/env bash
# Builds the project and starts the example host: stubs/host/start.sh [run-folder] [key=value ...]; one action a line on standard input.
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
(cd "$root" && mvn -q -DskipTests install >&2)
exec "$JAVA_HOME/bin/java" -Djdk.net.hosts.file="$root/stubs/host/hosts" -Djavax.net.ssl.trustStore="$root/stubs/host/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "$root/stubs/host/target/classes:$(cat "$root/stubs/host/target/classpath.txt")" dev.valnetro.host.Launcher "${1:-run}" "mojang-keystore=$root/stubs/host/services.p12" "${@:2}"
