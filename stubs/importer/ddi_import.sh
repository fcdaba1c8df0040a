#!/bin/sh
# Stand-in for an outside program: the import program that the application runs on each rolled
# incoming log file, for local runs and tests.  Usage: ddi_import.sh <log-file>
# Appends the file's lines (JSON log events, one per line) to $PIXIEBOB_IMPORTED_DIR/<file name>
# (default /tmp/pixiebob/imported) and prints how many lines it imported.
in=$1
dir=${PIXIEBOB_IMPORTED_DIR:-/tmp/pixiebob/imported}
if [ -z "$in" ] || [ ! -f "$in" ] || [ ! -r "$in" ]; then
    echo "ddi_import: cannot read log file '$in'" >&2
    exit 1
fi
mkdir -p "$dir" || { echo "ddi_import: cannot create $dir" >&2; exit 2; }
lines=$(grep -c "" "$in") # a last line without newline counts too (and gets one below)
sed '$a\' "$in" >> "$dir/$(basename "$in")" || { echo "ddi_import: cannot write to $dir" >&2; exit 3; }
echo "imported $lines lines from $in"
exit 0
