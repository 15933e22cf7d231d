#!/usr/bin/env bash
# Build step run by the pom in generate-sources: unpacks the AARs that Maven copied to
# target/aars (their classes into target/classes), then makes R and the resource apk with aapt.
# Usage: build-res.sh <target dir> <framework-res.apk>
set -e
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/aar"
res="-S $base/src/main/res"
packages=""
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
    -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" $res \
    -A "$base/src/main/assets" -I "$framework" -F "$target/resources.ap_"
