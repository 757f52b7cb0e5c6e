#!/bin/sh
# Builds the native stand-ins into lib/ under the project root (where the program loads them
# from when it runs there): lib/fontlib.jni, lib/fontlibDX.jni, lib/iphonelib.jni, lib/k4alib.jni, the
# book SDK lib/androidsdk.jni and the renderer lib/touchLibs/webreader.exe; the book converter's stand-in
# lib/kindlegen (a script, from stubs/kindlegen); and blank placeholders for the previewer's font files, which
# FontMaps names under lib/touchLibs/etc/fonts/fonts/c/a/r but which are not part of this project
# (the FreeType glue stand-in then draws with a Debian font).
# Usage: build.sh PROJECT_ROOT JAVA_HOME
set -e
root="$1"
jdk="$2"
mkdir -p "$root/lib/touchLibs"
for lib in fontlib fontlibDX; do
    gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" $(pkg-config --cflags freetype2 fontconfig) \
        -o "$root/lib/$lib.jni" "$root/stubs/native/fontlib.c" $(pkg-config --libs freetype2 fontconfig)
done
fonts="$root/lib/touchLibs/etc/fonts/fonts/c/a/r"
sed -n 's/.*new String("\([^"]*\)" + File.separator + "\([^"]*\)").*/\1\/\2/p' \
    "$root/002_com/src/main/java/com/amazon/epub/reader/font/resources/FontMaps.java" | while read -r font; do
    mkdir -p "$fonts/$(dirname "$font")"
    [ -e "$fonts/$font" ] || : > "$fonts/$font"
done
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$root/lib/iphonelib.jni" "$root/stubs/native/iphonelib.c"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$root/lib/androidsdk.jni" "$root/stubs/native/androidsdk.c"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$root/lib/k4alib.jni" "$root/stubs/native/k4alib.c"
gcc -o "$root/lib/touchLibs/webreader.exe" "$root/stubs/native/webreader.c"
cp "$root/stubs/kindlegen/kindlegen" "$root/lib/kindlegen"
chmod +x "$root/lib/kindlegen"
