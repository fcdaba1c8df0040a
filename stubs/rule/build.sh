#!/bin/sh
# Stand-in for an outside program: builds the native rule-validation library (librule.so)
# used through JNA, for local runs and tests.  Usage: build.sh [output-folder]  (default stubs/rule/target)
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/target}
mkdir -p "$out"
gcc -O2 -Wall -Wextra -shared -fPIC -o "$out/librule.so" "$here/rule.c"
echo "built $out/librule.so"
