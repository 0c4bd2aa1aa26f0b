#!/usr/bin/env bash
# Starts the app in Robolectric as Android would and prints what the screen shows; each argument
# is a bridge request URL handed to the WebView as the page would send it (README).
set -uo pipefail
cd "$(dirname "$0")"
log=$(mktemp)
if mvn -B -q test -Dtest=AppStart -Dxbc.requests="$*" >"$log" 2>&1; then
  grep -E '^(screen|request|reply):' "$log"
else
  cat "$log"
  exit 1
fi
