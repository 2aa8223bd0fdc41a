#!/bin/sh
# Starts the provisioning OSGi runtime (built by `mvn verify` into runtime/<build dir>/runtime) with an
# Equinox application and its arguments, and returns the application's exit code; with -console, it starts
# no application but the Equinox console on stdin (its `close` stops the runtime).
# usage: runtime/provision.sh <application id> [arguments...] | -console
# RUNTIME_DIR names another built runtime folder; JAVA_OPTS is passed to the JVM (e.g. -Dorg.osgi.service.http.port=8081
# for the web server of the web repository, -Dcom.zallador.install.root=<installation> for the provisioning side).
here=$(cd "$(dirname "$0")" && pwd)
rt=${RUNTIME_DIR:-$here/target/runtime}
[ $# -ge 1 ] || { echo "usage: $0 <application id> [arguments...] | -console" >&2; exit 2; }
if [ "$1" = -console ]; then
  JAVA_OPTS="-Declipse.ignoreApp=true -Dosgi.noShutdown=true $JAVA_OPTS"
else
  set -- -application "$@"
fi
mkdir -p "$rt/logs"
exec java -Dcatalina.base="$rt/tomcat" $JAVA_OPTS -cp "$rt/plugins/org.eclipse.equinox.launcher.jar" org.eclipse.equinox.launcher.Main \
  -install "$rt" -configuration "$rt/configuration" -consoleLog "$@"
