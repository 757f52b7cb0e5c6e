#!/bin/sh
# The previewer's program file on Linux (LinuxPlatform.getExeFileName): starts the previewer in
# this folder with the books given. A running previewer starts it to open a book in a window of
# its own (Help > Previewer Help, the second and later books dropped on the window); the new
# previewer writes nothing back, so the one that started it goes on at once.
cd "$(dirname "$0")" || exit 1
args=""
for book in "$@"; do
    args="$args \"$book\""
done
exec mvn -q exec:java -Dexec.args="$args" </dev/null >/dev/null 2>&1
