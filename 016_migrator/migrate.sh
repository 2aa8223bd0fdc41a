#!/bin/sh
# Starts the command-line migration tool, which migrates the settings of an old installation into
# a new one: java SPMCmdLineToolMigrationDriver [-srcDir <old>] [-destDir <new>] [-silent -importFile <answers>].
# MIGRATOR_BUILD is the module's build folder (default: target beside this script), built with mvn package.
here=$(cd "$(dirname "$0")" && pwd)
build=${MIGRATOR_BUILD:-$here/target}
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" $JAVA_OPTS -cp "$build/classes:$build/lib/*" \
  com.zallador.plm.spm.migrator.cmd.SPMCmdLineToolMigrationDriver "$@"
