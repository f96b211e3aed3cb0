#!/usr/bin/env bash
# Builds the project and starts the example host: stubs/host/start.sh [run-folder] [key=value ...]; one action a line on standard input.
set -e
cd "$(dirname "$0")/../.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
mvn -q -DskipTests install >&2
exec "$JAVA_HOME/bin/java" -Djdk.net.hosts.file=stubs/host/hosts -Djavax.net.ssl.trustStore=stubs/host/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "stubs/host/target/classes:$(cat stubs/host/target/classpath.txt)" dev.valnetro.host.Launcher "$@"
