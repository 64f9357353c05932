#!/bin/sh
# Maven runs this before compiling (pom.xml). It unpacks the AARs that copy-dependencies put in
# target/aar (the app's) and target/aar-test (the tests'), puts their classes into target/classes
# and target/aar-test/classes, and compiles src/main/res with the app's AARs' res/ through aapt
# into target/resources.ap_ for Robolectric, writing the R classes of the AARs' packages. The
# app's own R.java stays as given.
# Usage: android-build.sh AAPT FRAMEWORK_RES_APK TARGET_DIR
set -e
aapt=$1 framework=$2 out=$3

unpack() {  # AAR_DIR CLASSES_DIR
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        mkdir -p "${aar%.aar}"
        (cd "${aar%.aar}" && jar xf "$aar")
        (cd "$2" && jar xf "${aar%.aar}/classes.jar")
    done
}
unpack "$out/aar" "$out/classes"
unpack "$out/aar-test" "$out/aar-test/classes"

res="-S src/main/res" pkgs=""
for d in "$out"/aar/*; do
    [ -d "$d/res" ] || continue
    res="$res -S $d/res"
    pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
mkdir -p "$out/generated-sources/r"
"$aapt" package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I "$framework" \
    --extra-packages "$pkgs" -J "$out/generated-sources/r" -F "$out/resources.ap_"
rm -f "$out/generated-sources/r/com/alriza/panel/R.java"
