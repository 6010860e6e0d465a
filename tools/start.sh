#!/bin/bash
# Starts the app: the stand-ins in stubs/ and MainActivity under Robolectric (stubs/.../AppHost.kt), with
# remote-control keys read from standard input, one a line (see AppHost.kt). Screens go to target/screens/.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
fifo=target/host-input
rm -f "$fifo"; mkfifo "$fifo"
# The key writer: explicit <&0 (a background command of a script otherwise reads /dev/null); ended with the script.
cat <&0 > "$fifo" &
trap 'kill $! 2>/dev/null || true' EXIT
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dapp.input="$PWD/$fifo" "$@" < /dev/null # the keys are for the app only
