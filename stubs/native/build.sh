#!/bin/sh
# Builds the native stand-ins into lib/ under the project root (where the program loads them
# from when it runs there): lib/fontlib.jni, lib/fontlibDX.jni, lib/iphonelib.jni and the renderer
# lib/touchLibs/webreader.exe.
# Usage: build.sh PROJECT_ROOT JAVA_HOME
set -e
root="$1"
jdk="$2"
mkdir -p "$root/lib/touchLibs"
for lib in fontlib fontlibDX; do
    gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$root/lib/$lib.jni" "$root/stubs/native/fontlib.c"
done
gcc -shared -fPIC -o "$root/lib/iphonelib.jni" "$root/stubs/native/iphonelib.c"
gcc -o "$root/lib/touchLibs/webreader.exe" "$root/stubs/native/webreader.c"
