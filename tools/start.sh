#!/bin/bash
# Starts the app: the stand-ins in stubs/ and MainActivity under Robolectric (stubs/.../AppHost.kt), with
# remote-control keys read from standard input, one a line (see AppHost.kt). Screens go to target/screens/.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
fifo=target/host-input
rm -f "$fifo"; mkfifo "$fifo"
# The key writer: explicit <&0 (a background command of a script otherwise reads /dev/null); it keeps no other
# inherited descriptor (a caller's lock) while it waits on the fifo, and is ended with the script.
( for fd in $(ls /proc/$BASHPID/fd); do [ "$fd" -gt 2 ] && eval "exec $fd>&-"; done; exec cat > "$fifo" ) <&0 &
trap 'kill $! 2>/dev/null || true' EXIT
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dapp.input="$PWD/$fifo" "$@" < /dev/null # the keys are for the app only
