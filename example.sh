#!/usr/bin/env bash
# The start: ./example.sh SERVER_URL fileDownload|filePick|imagePick JSON [FILE...]
# Runs example/ContentsExample.kt under Robolectric: the plug-in's real answer, and what was saved.
set -e
cd "$(dirname "$0")"
if [ $# -lt 3 ]; then
  echo "usage: ./example.sh SERVER_URL fileDownload|filePick|imagePick JSON [FILE...]"
  exit 2
fi
mkdir -p target
args=("$1" "$2" "$3")
for f in "${@:4}"; do args+=("$(realpath "$f")"); done
printf '%s\0' "${args[@]}" > target/example.args
mvn -q -B -Dstyle.color=never test -Dtest=ContentsExample -Dsurefire.failIfNoSpecifiedTests=false
