#!/bin/bash
# Unpack the AARs that maven-dependency-plugin copied to target/aars/{main,test}, put their
# classes on the classpath (target/classes resp. target/test-classes), and compile app + all
# library resources in ONE aapt run, so every library's R class matches app-resources.ap_.
# usage: android-res.sh <project basedir> <project build dir>
set -euo pipefail
shopt -s nullglob
base=$1 out=$2
x=$out/aar-unpacked
rm -rf "$x" && mkdir -p "$x" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

res=(-S "$base/src/main/res")   # first -S wins on conflicts: app before libraries
pkgs=""
for aar in "$out"/aars/main/*.aar; do
  d=$x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  case ":$pkgs:" in *":$pkg:"*) ;; *) pkgs=${pkgs:+$pkgs:}$pkg ;; esac
done
# test-scope AARs (Robolectric's androidx.test:monitor, espresso-idling-resource): classes only
for aar in "$out"/aars/test/*.aar; do
  d=$x/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/test-classes"
  done
done
rm -rf "$out/aars"   # re-copied next build; no stale AAR versions after a version bump

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -A "$base/src/main/assets" \
  "${res[@]}" \
  --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" \
  -F "$out/app-resources.ap_"
