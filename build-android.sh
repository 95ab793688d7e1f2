#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the copied AARs on the class path
# (target/classes), links the example app's resources with the AARs' through Debian's aapt into
# R classes and target/notes.apk (read by Robolectric), and writes the example's BuildConfig with
# the real time of this build.
set -euo pipefail
T=target
GEN=$T/generated-sources/android
rm -rf $T/aar "$GEN"
mkdir -p $T/aar $T/classes "$GEN/com/example/notes/app"
res=() pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M example/AndroidManifest.xml -S example/res "${res[@]}" \
  -A example/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$GEN" -F $T/notes.apk
cat > "$GEN/com/example/notes/app/BuildConfig.java" <<EOF
package com.example.notes.app;

public final class BuildConfig {
  public static final long BUILD_TIME = $(date +%s%3N)L;
}
EOF
