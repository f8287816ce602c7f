#!/usr/bin/env bash
# The start: builds the plug-ins and runs the host's PluginsManager with a verb and its arguments.
# Usage: ./start.sh [VERB [ARGUMENTS...]]   (README lists the verbs)
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java --add-exports jdk.compiler/com.sun.tools.javac.util=ALL-UNNAMED \
    --add-exports java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED \
    --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED \
    -cp "target/classes:$(cat target/classpath.txt)" com.velrino.management.plugins_manager.PluginsManager "$@"
