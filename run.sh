#!/bin/sh
# Runs the server start with the given arguments (-setup, -reinitialize, -recovery, ...), from the
# build beside this script; conf/, recovery.dat and the repository stay relative to the working directory.
DIR="$(cd "$(dirname "$0")" && pwd)"
exec java -cp "$DIR/target/classes:$DIR/target/lib/*" com.torrotro.deployit.ServerLauncher "$@"
